/*
 * Builds a split pane with no outer border and a divider tinted with the theme's setting-panel
 * background. The nested legend variant starts with a hidden right component and a zero divider
 * size, then shows or hides the legend on the event thread and restores the width the user last
 * dragged it to. That width is held in a static field, so every legend pane in the process reads
 * and writes the same value. setLegend must run before showLegend, because showLegend dereferences
 * the stored legend.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class BreezeSplitPane extends JSplitPane {

    public BreezeSplitPane() {
        this(JSplitPane.HORIZONTAL_SPLIT);
    }

    public BreezeSplitPane(int newOrientation) {
        super(newOrientation);
        init();
    }

    public BreezeSplitPane(int orientation, Component left, Component right) {
        // Continuous layout follows the look-and-feel default read from UIManager.
        super(orientation, UIManager.getBoolean("SplitPane.continuousLayout"), left, right);
        init();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder());
        BreezeTheme theme = BreezeTheme.getInstance();

        BasicSplitPaneDivider divider = getDivider();
        divider.setBackground(theme.getSettingPanelBackground());
        divider.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Scans the child components for the divider the split-pane UI installs, and returns the first
     * match, or null when none is present.
     */
    public BasicSplitPaneDivider getDivider() {
        for (int t = 0; t < getComponentCount(); t++) {
            if (getComponent(t) instanceof BasicSplitPaneDivider d) {
                return d;
            }
        }
        return null;
    }

    public static class BreezeLegendSplitPane extends BreezeSplitPane {

        private static int legendLastDividerSize;
        private Component legend;

        public BreezeLegendSplitPane(int legendDividerSize) {
            super();
            legendLastDividerSize = legendDividerSize;
            // A resize weight of 1.0 gives all extra width to the left component, so the legend
            // keeps its width when the pane grows.
            setResizeWeight(1.0);
            setDividerSize(0);

        }

        public void showLegend(boolean show) {
            SwingUtilities.invokeLater(() -> {
                if (show) {
                    legend.setVisible(true);
                    // The stored width is measured from the right edge: a pane 800 wide with a
                    // stored 200 gives a divider location of 600.
                    int size = getSize().width - legendLastDividerSize;
                    setDividerLocation(size);
                    setDividerSize(5);

                } else {
                    legend.setVisible(false);
                    setDividerSize(0);
                    // Integer.MAX_VALUE asks for a location beyond any pane width, so the left
                    // side keeps the whole pane.
                    setDividerLocation(Integer.MAX_VALUE);
                }
            });
        }

        public void setLegend(Component component) {
            this.legend = component;
            component.setPreferredSize(new Dimension(legendLastDividerSize, 100));
            component.setMinimumSize(new Dimension(100, 100));
            setRightComponent(component);
            // Remember the legend width while it is shown
            addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, evt -> {
                if (component.isVisible()) {
                    // A pane 800 wide with the divider dragged to 550 stores 250, which the next
                    // showLegend reuses. showLegend hides the legend before it moves the divider,
                    // so that jump is not recorded.
                    legendLastDividerSize = getSize().width - getDividerLocation();
                }
            });
            component.setVisible(false);
        }
    }

}
