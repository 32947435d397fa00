package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.main.window.WindowToolbar;

/**
 * Ties the parts of a JScrollableDesktopPane together: the desktop with its frames (in a scroll
 * pane), the status bar listing the frames, the window toolbar and the window menu.
 */
public class DesktopMediator extends CleanUpClass implements DesktopConstants
{
    private BaseDesktopPane desktopPane;
    private DesktopStatusBar statusBar;
    private WindowToolbar windowToolbar;
    private JScrollPane scrollPane;
    private final DesktopListener listener = new DesktopListener( this );
    private byte lastMode = TILEHORIZONTAL;

    /**
     * @param addScrollPanel true to show the desktop in a scroll pane, so frames may lie outside
     *                       the visible area
     */
    public DesktopMediator( JScrollableDesktopPane scrollableDesktop, AbstractWindow_GUI windowGUI, boolean addScrollPanel )
    {
        // A null GUI or a null name gives an empty area name.
        String areaName = windowGUI != null && windowGUI.getGUI_Name() != null ? windowGUI.getGUI_Name() : "";
        desktopPane = new BaseDesktopPane( areaName, this );
        statusBar = new DesktopStatusBar( areaName, this );
        windowToolbar = new WindowToolbar( scrollableDesktop, windowGUI );

        // Without a scroll pane, scrollPane stays null and updateDesktopSize does nothing.
        if( addScrollPanel )
        {
            scrollPane = new JScrollPane( desktopPane );
            scrollableDesktop.add( scrollPane, BorderLayout.CENTER );
        }
        else
            scrollableDesktop.add( desktopPane, BorderLayout.CENTER );

        // On a resize the frames are arranged again first, and then the desktop is sized to the
        // new viewport. The null check covers events after cleanUpChild.
        scrollableDesktop.addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentResized( ComponentEvent e )
            {
                if( desktopPane != null )
                {
                    desktopPane.resizeDesktop();
                    updateDesktopSize();
                }
            }
        } );
    }

    /**
     * Puts a Window menu, with the ways to arrange the frames, into the menu bar at the position.
     */
    public void registerMenuBar( JMenuBar menuBar, byte position )
    {
        JMenu windowMenu = new JMenu( "Window" );
        addModeItem( windowMenu, "Tile Horizontally", TILEHORIZONTAL );
        addModeItem( windowMenu, "Tile Vertically", TILEVERTICAL );
        addModeItem( windowMenu, "Cascade", CASCADE );
        addModeItem( windowMenu, "Maximize", MAXIMUM );
        // The position is clamped to 0 through the menu count. With 5 menus, -1 becomes 0 and 99
        // becomes 5, the end.
        menuBar.add( windowMenu, Math.min( Math.max( position, 0 ), menuBar.getMenuCount() ) );
    }

    private void addModeItem( JMenu menu, String text, byte mode )
    {
        JMenuItem item = new JMenuItem( text );
        item.addActionListener( e -> setAutoMode( mode ) );
        menu.add( item );
    }

    /**
     * Adds a new frame showing the GUI to the desktop and to the status bar.
     *
     * @param width  the frame's width, or -1 for its preferred size
     * @param height the frame's height, or -1 for its preferred size
     * @param level  the layer of the frame; frames above layer 0 float over the others and are
     *               not listed
     */
    public JInternalFrame add( String title, ImageIcon icon, AbstractGUI gui, boolean scrollbarVisible, int width, int height, JPanel panel, int level )
    {
        // The desktop listener is handed over at creation here and not again to add below. Frames
        // made by createInternalFrame get it in showFrame instead.
        BaseInternalFrame frame = desktopPane.createInternalFrame( listener, title, icon, gui, true, panel, level );
        // A width or height that is not positive, -1 included, leaves the size the frame was
        // created with.
        if( width > 0 && height > 0 )
            frame.setSize( width, height );
        // Only frames on layer 0 are listed. showFrame lists none.
        if( level == 0 )
            statusBar.addFrame( frame );
        desktopPane.add( null, frame, -1, -1 );
        // The new frame may lie outside the visible area.
        updateDesktopSize();
        return frame;
    }

    /**
     * Creates a frame for the GUI without showing it; showFrame puts it on the desktop.
     */
    public JInternalFrame createInternalFrame( String title, ImageIcon icon, AbstractGUI gui, boolean scrollbarVisible, JPanel child, int level )
    {
        return desktopPane.createInternalFrame( null, title, icon, gui, true, child, level );
    }

    public void showFrame( JInternalFrame frame )
    {
        desktopPane.add( listener, frame, -1, -1 );
        updateDesktopSize();
    }

    public void hideFrame( JInternalFrame frame )
    {
        // Without the listener, a hidden frame no longer resizes the desktop.
        frame.removeComponentListener( listener );
        desktopPane.remove( frame );
        // The repaint clears the area where the frame was.
        desktopPane.repaint();
        updateDesktopSize();
    }

    /**
     * Called when a frame has closed: it leaves the status bar and the next frame is selected.
     */
    public void removeAssociatedComponents( BaseInternalFrame frame )
    {
        frame.removeComponentListener( listener );
        // statusBar is null after cleanUpChild.
        if( statusBar != null )
            statusBar.removeFrame( frame );
        desktopPane.selectNextFrame();
        updateDesktopSize();
    }

    /**
     * Makes the desktop as large as the visible area, or larger where frames lie outside it, so
     * the scroll pane reaches them.
     */
    public void updateDesktopSize()
    {
        // Nothing is sized without a scroll pane or after cleanup.
        if( desktopPane == null || scrollPane == null )
            return;

        // The size starts from the visible area, so the desktop is never smaller than it. With an
        // 800 by 600 viewport and a frame at x 700 that is 300 wide, the width becomes 1000.
        Dimension size = scrollPane.getViewport().getExtentSize();
        int width = size.width;
        int height = size.height;

        // While getAutoTile is true, frame bounds are not counted and the desktop matches the
        // visible area.
        if( !desktopPane.getAutoTile() )
        {
            for( JInternalFrame frame : desktopPane.getAllFrames() )
            {
                // Hidden and iconified frames do not widen the desktop.
                if( frame.isVisible() && !frame.isIcon() )
                {
                    width = Math.max( width, frame.getX() + frame.getWidth() );
                    height = Math.max( height, frame.getY() + frame.getHeight() );
                }
            }
        }

        Dimension newSize = new Dimension( width, height );
        // Only a changed size is set, so repeated events do not set the same size again.
        if( !newSize.equals( desktopPane.getPreferredSize() ) )
            desktopPane.setDesktopSize( newSize );
    }

    /**
     * Arranges the frames again in the current mode, when that is a tiling mode.
     */
    public void autoTitle()
    {
        desktopPane.resizeDesktop();
    }

    public void cascadeInternalFrames()
    {
        desktopPane.cascadeInternalFrames();
    }

    public void tileInternalFrames()
    {
        desktopPane.tileInternalFrames();
    }

    public void closeSelectedFrame()
    {
        desktopPane.closeSelectedFrame();
    }

    public void flagContentsChanged( JInternalFrame frame )
    {
        if( frame instanceof BaseInternalFrame baseFrame && baseFrame.getAssociatedButton() != null )
            desktopPane.flagContentsChanged( frame );
    }

    public JInternalFrame[] getAllFrames()
    {
        return desktopPane.getAllFrames();
    }

    public boolean hasFrames()
    {
        return desktopPane.hasFrames();
    }

    public BaseInternalFrame getSelectedFrame()
    {
        JInternalFrame frame = desktopPane.getSelectedFrame();
        return frame instanceof BaseInternalFrame ? (BaseInternalFrame) frame : null;
    }

    public void setSelectedFrame( JInternalFrame frame )
    {
        if( frame == null )
            return;
        // The desktop's choice is made first. A veto from the frame is only logged and leaves that
        // choice in place.
        desktopPane.setSelectedFrame( frame );
        try
        {
            frame.setSelected( true );
        }
        catch( PropertyVetoException e )
        {
            Logg.debug( "Frame selection vetoed: " + e.getMessage() );
        }
    }

    public byte getAutoMode()
    {
        return desktopPane.getAutoMode();
    }

    /**
     * Arranges the frames in the mode; the mode before it is kept for setLastMode.
     */
    public void setAutoMode( byte mode )
    {
        byte current = desktopPane.getAutoMode();
        // maximizing a frame sets the mode again while the frames are maximized
        if( mode == MAXIMUM && current == MAXIMUM )
            return;
        // Only a different mode is recorded, so choosing the same mode twice keeps the one before
        // it.
        if( current != mode )
            lastMode = current;
        desktopPane.setAutoMode( mode, true );
        updateDesktopSize();
    }

    /**
     * Goes back to the mode before the frames were maximized.
     */
    public void setLastMode()
    {
        // A recorded MAXIMUM falls back to CASCADE, so going back never maximizes again.
        byte mode = lastMode == MAXIMUM ? CASCADE : lastMode;
        // The current mode becomes the recorded one, so two calls in a row swap between the two
        // modes.
        lastMode = desktopPane.getAutoMode();
        desktopPane.setAutoMode( mode, true );
        updateDesktopSize();
    }

    public void setAllFramesMaximum( boolean maximum )
    {
        desktopPane.setAllFramesMaximum( maximum );
    }

    public Component getDesktopComponentBar()
    {
        return statusBar;
    }

    public WindowToolbar getWindowToolbar()
    {
        return windowToolbar;
    }

    /**
     * A button or item that stands for a frame selects that frame.
     */
    public void actionPerformed( ActionEvent e )
    {
        // Sources without a frame are ignored.
        if( e.getSource() instanceof FrameAccessorInterface accessor && accessor.getAssociatedFrame() != null )
            setSelectedFrame( accessor.getAssociatedFrame() );
    }

    /**
     * Choosing a frame in the status bar selects it on the desktop.
     */
    public void itemStateChanged( ItemEvent e )
    {
        // A frame that is already selected on the desktop is not selected again.
        if( e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof BaseInternalFrame frame
                && desktopPane != null && desktopPane.getSelectedFrame() != frame )
            setSelectedFrame( frame );
    }

    @Override
    protected void cleanUpChild()
    {
        // Each part is cleaned once and then set to null. The null checks in the other methods
        // rely on this.
        if( statusBar != null )
        {
            statusBar.cleanUp();
            statusBar = null;
        }
        if( desktopPane != null )
        {
            desktopPane.cleanUp();
            desktopPane = null;
        }
        windowToolbar = null;
        scrollPane = null;
    }
}
