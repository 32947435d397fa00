/*
 * Desktop manager that keeps a single frame selected at a time and ties closing to clean-up of the
 * frame's companion controls followed by re-tiling. Maximized frames are fitted to the part of the
 * desktop currently on screen rather than to the whole pane. Restoring a BaseInternalFrame puts it
 * back at the rectangle it recorded when created, not at the bounds the superclass kept.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.JInternalFrame;

import se.telsatia.map.common.error.Logg;

public class BaseDesktopManager extends DefaultDesktopManager
{
    private final BaseDesktopPane desktopPane;
    
    public BaseDesktopManager( BaseDesktopPane desktopPane )
    {
        super();
        this.desktopPane = desktopPane;
    }

    /**
     * Deselects all other frames when a frame is activated
     */
    @Override
    public void activateFrame( JInternalFrame selectedFrame )
    {
        super.activateFrame (selectedFrame);
        
        JInternalFrame allFrames[] = desktopPane.getAllFrames ();
        
        for( JInternalFrame frame : allFrames )
        {
            // Frames that veto deselection stay selected without notice.
            try
            {
                if( frame != selectedFrame && frame.isSelected() )
                    frame.setSelected( false );
            }
            catch( PropertyVetoException pve ) {}
        }
        // The frame's toggle button, selector entry and menu item are then synced to it.
        if( selectedFrame instanceof BaseInternalFrame )
            ((BaseInternalFrame)selectedFrame).selectFrameAndAssociatedButtons();
    }

    @Override
    public void closeFrame( JInternalFrame frame )
    {
        super.closeFrame(frame);
        
        if( frame instanceof BaseInternalFrame )
            desktopPane.removeAssociatedComponents( (BaseInternalFrame)frame );
        
        // Re-tiles the remaining frames when auto-tiling is on and no frame is maximized.
        desktopPane.resizeDesktop();
    }

    @Override
    public void maximizeFrame( JInternalFrame frame )
    {
        super.maximizeFrame( frame );
        
        Rectangle desktopVisibleRect = desktopPane.getScrollPaneRectangle();

        frame.setNormalBounds( frame.getBounds() );
        // The visible rectangle replaces the full parent bounds the superclass applied, so a frame
        // on a scrolled desktop fills what is on screen.
        setBoundsForFrame( frame, desktopVisibleRect.x, desktopVisibleRect.y, desktopVisibleRect.width, desktopVisibleRect.height );
        try{
            frame.setSelected( true );
        } catch( PropertyVetoException pvetoee) {
            Logg.error(pvetoee.getMessage());
        }
        removeIconFor( frame );
    }

    @Override
    public void minimizeFrame( JInternalFrame frame )
    {
        super.minimizeFrame( frame );
        
        if( frame instanceof BaseInternalFrame )
        {
            BaseInternalFrame baseInternalFrame = (BaseInternalFrame)frame;
            
            Rectangle initialRectangle = baseInternalFrame.getInitialRectangle();
            // Uses the location and size saved by BaseInternalFrame instead of the bounds the
            // superclass restored.
            setBoundsForFrame( frame, initialRectangle.x, initialRectangle.y, initialRectangle.width, initialRectangle.height );
        }
    }
}
