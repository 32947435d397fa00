package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * Status bar panel holding one combo box of the desktop's internal frames. Item changes from the
 * combo box are forwarded to the desktop mediator.
 */
public class DesktopStatusBar extends CleanUpPanel implements DesktopConstants, ActionListener, ItemListener {

    /** The frame interface component. */
    private BaseFrameInterface frameInterface;

    /** The desktop mediator. */
    private DesktopMediator desktopMediator;


    /**
     * Instantiates a new desktop status bar.
     *
     * @param title            the title
     * @param desktopMediator the desktop mediator
     */
    public DesktopStatusBar(String title, final DesktopMediator desktopMediator) {

        super(title);

        this.desktopMediator = desktopMediator;
        frameInterface = new BaseComboBox();

        frameInterface.addItemListener(this);

        // Activating the combo box shows the properties of the window behind the associated frame.
        // Nothing happens when no frame is associated or its GUI is not an AbstractWindow.
        final ActionListener actionListener = e -> {

            BaseInternalFrame frame = frameInterface.getAssociatedFrame();

            if (frame == null) {
                return;
            }

            AbstractGUI frameGUI = frame.getFrameGUI();

            if (frameGUI instanceof AbstractWindow) {
                ((AbstractWindow) frameGUI).showProperties();
            }

        };

        frameInterface.addActionListener(actionListener);

        final JComponent comboBox = (JComponent)frameInterface;

        // A zero minimum size keeps the combo box from raising the minimum size that BorderLayout
        // reports for the status bar.
        comboBox.setMinimumSize(new Dimension(0, 0));
        setLayout(new BorderLayout());
        add(comboBox, BorderLayout.CENTER);

    }

    /**
     * Action performed.
     *
     * @param e the e
     */
    public void actionPerformed(ActionEvent e) {
        desktopMediator.actionPerformed(e);
    }

    /**
     * Adds the frame.
     *
     * @param frame the frame
     */
    public void addFrame(BaseInternalFrame frame) {

        // Selecting the new frame right after adding it fires item events that reach the mediator.
        // The frame is then told which combo box lists it.
        frameInterface.addItem(frame);
        frameInterface.setSelectedItem(frame);
        frame.setAssociatedFrameInterface(frameInterface);

    }

    /**
     * Adds the popup menu.
     *
     * @param mouseAdapter the mouse adapter
     */
    public void addPopupMenu(MouseAdapter mouseAdapter) {
        frameInterface.addPopupMenu(mouseAdapter);
    }

    /**
     * Gets the frame interface.
     *
     * @return the frame interface
     */
    public BaseFrameInterface getFrameInterface() {
        return frameInterface;
    }

    /**
     * Item state changed.
     *
     * @param e the e
     */
    public void itemStateChanged(ItemEvent e) {
        // The mediator is null after cleanUpChild, so late item events are dropped.
        if (desktopMediator!=null){
            desktopMediator.itemStateChanged(e);
        }
    }

    /**
     * Removes the frame.
     *
     * @param frame the frame
     */
    public void removeFrame(BaseInternalFrame frame) {

        // Does nothing after cleanup or for a null frame.
        if (frameInterface != null && frame != null) {
            frameInterface.removeItem(frame);
        }

    }

    /* (non-Javadoc)
     * @see se.telsatia.map.common.cleanup.CleanUpPanel#cleanUpChild()
     */
    protected void cleanUpChild() {

        // The guard makes repeated cleanup harmless.
        if (frameInterface!=null){
            frameInterface.cleanUp();
            frameInterface=null;
        }
        desktopMediator=null;
    }



}
