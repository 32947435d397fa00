package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.main.window.WindowToolbar;

/**
 * A desktop pane holding internal frames. All operations are delegated
 * to its DesktopMediator.
 */
public class JScrollableDesktopPane extends CleanUpPanel implements DesktopConstants {

    /** The count. */
    private static int count = 0;

    /** The desktop mediator. */
    private DesktopMediator desktopMediator;


    /**
     * Creates the desktop pane and registers the menu bar.
     *
     * @param windowGUI      the gui
     * @param menuBar        the menu bar
     * @param addScrollPanel the add scroll panel
     * @param position       the position
     */
    public JScrollableDesktopPane(AbstractWindow_GUI windowGUI,
                                  JMenuBar menuBar,
                                  boolean addScrollPanel,
                                  byte position) {

        // The mediator must exist before the menu bar is registered, since registration goes
        // through it.
        super(new BorderLayout());
        desktopMediator = new DesktopMediator(this, windowGUI, addScrollPanel);
        desktopMediator.registerMenuBar(menuBar, position);

    }


    /**
     * Adds an internal frame titled "Untitled" followed by a running number.
     * For details, see add(String, ImageIcon, AbstractGUI, boolean, int, int, JPanel, int).
     *
     * @param gui      the gui
     * @param icon      the icon
     * @param child      The JComponent attached to the JScrollableDesktopPane
     * @param dividerLocation the divider location
     * @return the j internal frame
     * @see JInternalFrame
     */
    public JInternalFrame add(AbstractGUI gui, ImageIcon icon, JPanel child, int dividerLocation) {
        // The counter is static, so numbering runs on across every desktop pane and is shared with
        // createInternalFrame. Each call uses up one number. Width and height are passed as -1,
        // and the mediator decides what that means.
        return add("Untitled " + count++, icon, gui, true, -1, -1, child, dividerLocation);
    }


    /**
     * Adds an internal frame.
     *
     * @param title            The title of the internal frame.
     * @param icon            The icon to be displayed in frame decorations
     * @param gui            The AbstractGUI associated with this InternalFrame.
     * @param scrollbarVisible boolean value indicating whether or not the Scrollbar should
     *            be visible initially.
     * @param width            the width
     * @param height           the height
     * @param panel         The JComponent attached to the JScrollableDesktopPane
     * @param dividerLocation the divider location
     * @return the j internal frame
     */
    public JInternalFrame add(String title, ImageIcon icon, AbstractGUI gui,
                              boolean scrollbarVisible, int width, int height, JPanel panel,
                              int dividerLocation) {

        return desktopMediator.add(title, icon, gui, scrollbarVisible, width, height, panel, dividerLocation);

    }


    /**
     * Automatically tiles the internal frames.
     */
    public void autoTile() {
        // Delegates to the mediator's autoTitle.
        desktopMediator.autoTitle();
    }


    /**
     * Cascades the internal frames.
     */
    public void cascadeInternalFrames() {
        desktopMediator.cascadeInternalFrames();
    }


    /**
     * Closes the selected frame.
     */
    public void closeSelectedFrame() {
        desktopMediator.closeSelectedFrame();
    }

    /**
     * Contains.
     *
     * @param frame the frame
     * @return true, if successful
     */
    public boolean contains(JInternalFrame frame) {

        // Matches by equals against the mediator's frames, giving the same answer as hasFrame. A
        // null argument returns false.
        JInternalFrame internalArray[] = desktopMediator.getAllFrames();
        for (JInternalFrame internalFrame : internalArray) {
            if (internalFrame.equals(frame)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Creates the internal frame.
     *
     * @param gui      the gui
     * @param icon      the icon
     * @param child      The JComponent attached to the JScrollableDesktopPane
     * @param dividerLocation the divider location
     * @return the j internal frame
     * @see JInternalFrame
     */
    public JInternalFrame createInternalFrame(AbstractGUI gui, ImageIcon icon, JPanel child, int dividerLocation) {
        // Draws from the same static counter as add, so titles from both methods never repeat a
        // number within one run.
        return createInternalFrame("Untitled " + count++, icon, gui, true, child, dividerLocation);
    }


    /**
     * Creates the internal frame.
     *
     * @param title            The title of the internal frame.
     * @param icon            The icon to be displayed in frame decorations
     * @param gui            The AbstractGUI associated with this InternalFrame.
     * @param scrollbarVisible boolean value indicating whether or not the Scrollbar should
     *            be visible initially.
     * @param child            The JComponent attached to the JScrollableDesktopPane
     * @param dividerLocation the divider location
     * @return the j internal frame
     * @see JInternalFrame
     */
    public JInternalFrame createInternalFrame(String title, ImageIcon icon, AbstractGUI gui,
                                              boolean scrollbarVisible, JPanel child, int dividerLocation) {

        return desktopMediator.createInternalFrame(title, icon, gui, scrollbarVisible, child, dividerLocation);

    }


    /**
     * Flag contents changed.
     *
     * @param frame the frame
     */
    public void flagContentsChanged(JInternalFrame frame) {
        desktopMediator.flagContentsChanged(frame);
    }


    /**
     * Gets the all frames.
     *
     * @return the all frames
     */
    public JInternalFrame[] getAllFrames() {
        return desktopMediator.getAllFrames();
    }

    /**
     * Gets the auto mode.
     *
     * @return the auto mode
     */
    public byte getAutoMode() {
        return desktopMediator.getAutoMode();
    }

    /**
     * Gets the desktop component bar.
     *
     * @return the desktop component bar
     */
    public Component getDesktopComponentBar() {
        return desktopMediator.getDesktopComponentBar();
    }

    /**
     * Gets the selected frame.
     *
     * @return the selected frame
     */
    public BaseInternalFrame getSelectedFrame() {
        return desktopMediator.getSelectedFrame();
    }

    /**
     * Gets the window toolbar.
     *
     * @return the window toolbar
     */
    public WindowToolbar getWindowToolbar() {
        return desktopMediator.getWindowToolbar();
    }

    /**
     * Checks whether the given frame is on this desktop.
     *
     * @param frame            The frame.
     * @return true, if has frame
     */
    public boolean hasFrame(JInternalFrame frame) {

        // Uses getAllFrames, so the result is the same as contains.
        JInternalFrame frames[] = getAllFrames();

        for (JInternalFrame eachFrame : frames) {
            if (eachFrame.equals(frame)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Checks whether the desktop has frames.
     *
     * @return true, if it has frames
     */
    public boolean hasFrames() {
        return desktopMediator.hasFrames();
    }

    /**
     * Hides the given frame.
     *
     * @param frame the frame
     */
    public void hideFrame(JInternalFrame frame) {
        desktopMediator.hideFrame(frame);
    }


    /**
     * Maximize all internal frames.
     */
    public void maximumInternalFrames() {
        // Maximizes every frame through the mediator, not through the auto mode.
        desktopMediator.setAllFramesMaximum(true);
    }


    /**
     * Prints the selected window for printer.
     */
    public void printSelectedWindow() {

        // Nothing is printed without a selected frame or when its GUI is not an AbstractWindow.
        if (getSelectedFrame() == null) {
            return;
        }

        AbstractGUI gui = getSelectedFrame().getFrameGUI();

        if (gui instanceof AbstractWindow) {
            ((AbstractWindow) gui).printNow();
        }

    }


    /**
     * Removes the given frame by disposing it.
     *
     * @param frame The InternalFrame that will be removed.
     */
    public void remove(JInternalFrame frame) {
        // Removal only disposes the frame. Dispose hides, deselects and closes it, firing
        // INTERNAL_FRAME_CLOSED if it was still open. A null frame throws NullPointerException.
        frame.dispose();
    }


    /**
     * A switch to automatically position internal frames.
     *
     * @param newValue the new auto mode
     */
    public void setAutoMode(byte newValue) {
        desktopMediator.setAutoMode(newValue);
    }


    /**
     * Sets the last mode.
     */
    public void setLastMode() {
        // Switching back to the previous mode is entirely the mediator's job.
        desktopMediator.setLastMode();
    }


    /**
     * Selects the given child.
     *
     * @param selectedChild the new selected frame
     */
    public void setSelectedFrame(JInternalFrame selectedChild) {
        desktopMediator.setSelectedFrame(selectedChild);
    }


    /**
     * Shows the given frame.
     *
     * @param frame the frame
     */
    public void showFrame(JInternalFrame frame) {
        desktopMediator.showFrame(frame);
    }


    /**
     * Tiles the internal frames.
     */
    public void tileInternalFrames() {
        desktopMediator.tileInternalFrames();
    }


    /* (non-Javadoc)
     * @see se.telsatia.map.common.cleanup.CleanUpPanel#cleanUpChild()
     */
    protected void cleanUpChild() {

        // The guard makes repeated cleanup harmless. Every delegating method above throws
        // NullPointerException once the mediator is cleared.
        if (desktopMediator != null) {
            desktopMediator.cleanUp();
            desktopMediator = null;
        }

    }


}
