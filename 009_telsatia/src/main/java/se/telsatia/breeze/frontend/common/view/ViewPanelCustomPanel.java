/*
 * Hosts an AbstractViewPanel as dialog content by wrapping it in a MainViewPanel. It can also add
 * a bottom button bar taken from a helper EntryMainPanel that is registered with the view. When
 * the dialog is shown, onShow hands the stored entry data to the view. The result is always null,
 * Enter is not bound, and there are no side insets, so the dialog only displays and edits through
 * the view itself.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;

public class ViewPanelCustomPanel extends AbstractBreezeCustomPanel {

    private final AbstractViewPanel viewPanel;
    private final Object entrydata;

    /**
     * Without an explicit flag, the button bar is requested only when the view is a
     * DepthRegistrationPanel.
     */
    public ViewPanelCustomPanel(AbstractViewPanel viewPanel, Object entrydata, double relativeSize) {
        this(viewPanel, entrydata, relativeSize, viewPanel instanceof DepthRegistrationPanel);
    }

    public ViewPanelCustomPanel(AbstractViewPanel viewPanel, Object entrydata, double relativeSize, boolean withButtons) {
        this.viewPanel = viewPanel;
        this.entrydata = entrydata;
        setLayout(new BorderLayout());
        MainViewPanel view = new MainViewPanel(viewPanel);

        add(view, BorderLayout.CENTER);
        if(withButtons) {
            // The entry panel is created as an empty anonymous subclass typed as Project with an
            // empty name and passed to the view through addComponent; afterwards only its right
            // button panel is used here.
            EntryMainPanel entryPanel = new EntryMainPanel(viewPanel.getFrame(), BreezeType.Project, "", false, false) {};
            viewPanel.addComponent(entryPanel);
            JPanel rightButtonPanel = entryPanel.getRightButtonPanel();
            // The 65 px bar is added only when the right button panel holds at least one
            // component, so no empty strip appears.
            if(rightButtonPanel.getComponentCount() > 0) {
                BreezeTheme theme = BreezeTheme.getInstance();
                BreezeGradientPanel buttonPanel = new BreezeGradientPanel();
                buttonPanel.setPreferredSize(new Dimension(0, 65));
                buttonPanel.setMinimumSize(new Dimension(0, 65));
                buttonPanel.setBackground(theme.getPanelGradientBackground1());
                buttonPanel.setForeground(theme.getPanelGradientBackground2());
                buttonPanel.add(rightButtonPanel, GridBagHelper.createLeft(0, new Insets(0, 10, 0, 10)));
                add(buttonPanel, BorderLayout.SOUTH);
            }
        }

        // Applied last, after the centre view and optional button bar have been added.
        BreezeFrame.setRelativeSize(this, relativeSize);
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public void onShow() {
        // The same entry data object is passed as both arguments.
        viewPanel.showEntry(entrydata, entrydata);
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public boolean registerEnterAction() {
        return false;
    }

    @Override
    public int getLeftRightInsets(int size) {
        return 0;
    }
}
