/*
 * A panel that lays out child components in an inner GridBagLayout panel, which is either wrapped
 * in a scroll pane or placed directly. showEntry, beginUpdate, endUpdate, cleanUp and contentReady
 * are passed on to each child that is an AbstractViewPanel; other components are skipped. Action
 * listener calls go only to the last such child. By default, a child gets a 15 pixel gap above it
 * unless it is in row 0 and a 15 pixel gap to its left unless it is in column 0.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.visualization.AbstractVisualizationPanel;

public class ViewContainer extends AbstractViewPanel {

    /**
     * When non-null, every component added through addViewPanel is given this preferred size.
     */
    private Dimension defaultsize;
    private final JPanel viewPanel;

    public ViewContainer() {
        this(false);
    }

    public ViewContainer(boolean wrapInScroll) {
        this(null, false);
    }

    /**
     * Passing true keeps the scroll pane around the inner panel; passing false puts the inner
     * panel directly into this one.
     */
    public ViewContainer(BreezeMainPanel mainPanel, boolean nowrapInScroll) {
        super(mainPanel);

        BreezeScrollPane scrollPane = new BreezeScrollPane();

        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());
        setLayout(new BorderLayout());

        scrollPane.setBackground(theme.getPanelBackground());
        scrollPane.setBorder(null);

        viewPanel = new JPanel();
        viewPanel.setBackground(theme.getPanelBackground());
        viewPanel.setLayout(new GridBagLayout());

        scrollPane.setViewportView(viewPanel);

        add(scrollPane, BorderLayout.CENTER);

        if (!nowrapInScroll) {
            // removeAll takes out the scroll pane, and adding viewPanel to this panel moves it out
            // of the scroll pane's viewport.
            removeAll();
            add(viewPanel, BorderLayout.CENTER);
        }

    }

    @Override
    public void addActionListener(ActionListener l) {
        AbstractViewPanel viewPanel = getLastPanel();
        if (viewPanel != null)
            viewPanel.addActionListener(l);
    }

    /**
     * Passes the main panel to each AbstractViewPanel child and to the inner view panel of each
     * MainViewPanel child; other components are left out.
     */
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        for (int i = 0; i < viewPanel.getComponentCount(); i++) {
            Component cmp = viewPanel.getComponent(i);
            if (cmp instanceof AbstractViewPanel) {
                AbstractViewPanel panel = (AbstractViewPanel) cmp;
                panel.addComponent(mainPanel);
            } else if (cmp instanceof MainViewPanel) {
                MainViewPanel panel = (MainViewPanel) cmp;
                panel.getViewPanel().addComponent(mainPanel);
            }
        }
    }

    public void addViewPanel(Component component) {
        // Uses the current child count as gridx in row 0, so successive calls place children left
        // to right; the third call gets gridx 2.
        addViewPanel(component, viewPanel.getComponentCount(), 0);
    }

    public void addViewPanel(Component component, int gridx, int gridy) {
        addViewPanel(component, gridx, gridy, 1, 1);
    }

    public void addViewPanel(Component component, int gridx, int gridy, int gridwidth, int gridheight) {
        addViewPanel(component, gridx, gridy, gridwidth, gridheight, null);
    }

    public void addViewPanel(Component component, int gridx, int gridy, int gridwidth, int gridheight, Insets insets) {
        addViewPanel(component, gridx, gridy, gridwidth, gridheight, insets, 1D, 1D);
    }

    public void addViewPanel(Component component, int gridx, int gridy, int gridwidth, int gridheight, Insets insets,
                             double weightx, double weighty) {
        if (defaultsize != null) {
            component.setPreferredSize(defaultsize);
        }
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        if (insets == null)
            insets = new Insets((gridy > 0 ? 15 : 0), (gridx > 0 ? 15 : 0), 0, 0);
        constraints.insets = insets;
        viewPanel.add(component, constraints);
        // Each child takes this container's background colour.
        component.setBackground(this.getBackground());
        if (component instanceof AbstractVisualizationPanel) {
            AbstractVisualizationPanel vPanel = (AbstractVisualizationPanel) component;
            // Visualization panels get a reference back to this container.
            vPanel.setViewPanel(this);
        }
    }

    public void removeViewPanels() {
        viewPanel.removeAll();
    }

    public void removeViewPanel(Component component) {
        viewPanel.remove(component);
    }

    @Override
    public String getType() {
        return "Container";
    }

    @Override
    public boolean hasActionListener() {
        AbstractViewPanel viewPanel = getLastPanel();
        if (viewPanel != null)
            return viewPanel.hasActionListener();
        else
            return false;
    }

    @Override
    public void removeActionListener(ActionListener l) {
        AbstractViewPanel viewPanel = getLastPanel();
        if (viewPanel != null)
            viewPanel.removeActionListener(l);
    }

    @Override
    public void setBgColor(Color color) {
        super.setBgColor(color);
        viewPanel.setBackground(color);
    }

    // ******************************************************************
    // ********** Overrides methods in AbstractViewPanel ****************
    // ******************************************************************

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        // Hidden children are skipped, so they get no data.
        for (int i = 0; i < viewPanel.getComponentCount(); i++) {
            if (!(viewPanel.getComponent(i) instanceof AbstractViewPanel))
                continue;
            AbstractViewPanel component = (AbstractViewPanel) viewPanel.getComponent(i);
            if (component.isVisible())
                component.showEntry(entrydata, viewdata);
        }
    }

    @Override
    public void beginUpdate() {
        for (int i = 0; i < viewPanel.getComponentCount(); i++) {
            if (!(viewPanel.getComponent(i) instanceof AbstractViewPanel))
                continue;
            AbstractViewPanel component = (AbstractViewPanel) viewPanel.getComponent(i);
            component.beginUpdate();
        }
    }

    @Override
    public void endUpdate() {
        for (int i = 0; i < viewPanel.getComponentCount(); i++) {
            if (!(viewPanel.getComponent(i) instanceof AbstractViewPanel))
                continue;
            AbstractViewPanel component = (AbstractViewPanel) viewPanel.getComponent(i);
            component.endUpdate();
        }
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // Children are cleaned up from the last added to the first.
        for (int i = viewPanel.getComponentCount() - 1; i >= 0; i--) {
            if (!(viewPanel.getComponent(i) instanceof AbstractViewPanel))
                continue;
            AbstractViewPanel component = (AbstractViewPanel) viewPanel.getComponent(i);
            component.cleanUp();
        }
    }

    /**
     * Returns the highest-index AbstractViewPanel child, or null if there is none.
     */
    private AbstractViewPanel getLastPanel() {
        for (int i = viewPanel.getComponentCount() - 1; i >= 0; i--) {
            Component component = viewPanel.getComponent(i);
            if (component instanceof AbstractViewPanel) {
                return (AbstractViewPanel) viewPanel.getComponent(i);
            }
        }
        return null;
    }

    /**
     * Counts every component, not only AbstractViewPanel ones.
     */
    public int getViewPanelCount() {
        return viewPanel.getComponentCount();
    }

    public AbstractViewPanel getViewPanelAt(int index) {
        // An index at or past the child count gives null.
        if (index < viewPanel.getComponentCount())
            return (AbstractViewPanel) viewPanel.getComponent(index);
        else
            return null;
    }

    @Override
    public boolean contentReady() {
        // True when there are no children; hidden children and non-panel components are ignored,
        // and the first visible child that is not ready makes the result false.
        for (int i = 0; i < getViewPanelCount(); i++) {
            if (!(viewPanel.getComponent(i) instanceof AbstractViewPanel))
                continue;
            AbstractViewPanel panel = getViewPanelAt(i);
            if (panel.isVisible() && !panel.contentReady()) {
                return false;
            }
        }
        return true;
    }

}
