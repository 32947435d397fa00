/*
 * Desktop area that hosts internal frames, paints its area name in grey in the middle of the
 * background and hands placement work to a FramePositioning helper. New frames pass through
 * initAndAddFrame, which puts them in a layer, places level-0 frames by the current auto mode,
 * selects them and then re-tiles if the mode calls for it. Its BaseDesktopManager calls back into
 * removeAssociatedComponents and resizeDesktop when a frame closes. Removal of a frame's companion
 * controls is forwarded to the DesktopMediator when one was given.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.AbstractGUI;

public class BaseDesktopPane extends JDesktopPane
{
    // Color and font used for the area name drawn on the background
    private final static Color BG_TEXT_COLOR = new Color( 118, 118, 118 );
    private final static Font BG_TEXT_FONT = new Font( "Times", Font.BOLD, 20 );

    /**
     * May be null; removeAssociatedComponents then does nothing.
     */
    private final DesktopMediator desktopMediator;
    private final FramePositioning positioning;
    private final String areaName;

    public BaseDesktopPane( String areaName, DesktopMediator desktopMediator )
    {
        this.desktopMediator = desktopMediator;
        positioning = new FramePositioning( this );
        this.areaName = areaName;
        this.setBackground( Color.GRAY );
        // The manager keeps this pane for the visible rectangle, the frame list and the close-time
        // clean-up calls.
        this.setDesktopManager( new BaseDesktopManager( this ) );
        // While dragging, only an outline moves; the frame is repositioned when the mouse is
        // released.
        this.setDragMode( JDesktopPane.OUTLINE_DRAG_MODE );
    }
    
    public void add( DesktopListener listener, JInternalFrame iFrame,  int x, int y )
    {
        // The frame always goes in at level 0, so it takes part in auto placement when x or y is
        // -1.
        iFrame.addComponentListener( listener );
        initAndAddFrame( iFrame, x, y, 0 );
    }

    public BaseInternalFrame add( DesktopListener listener, String frameName, ImageIcon icon, AbstractGUI frameGUI, boolean closable, int x, int y, JPanel framePanel, int level )
    {
        BaseInternalFrame baseFrame = createInternalFrame( listener, frameName, icon, frameGUI, closable, framePanel, level );
        
        initAndAddFrame( baseFrame, x, y, level );
        
        return baseFrame;
    }

    public Point cascadeInternalFrame( JInternalFrame iF )
    {
        return positioning.cascadeInternalFrame( iF );
    }

    public void cascadeInternalFrames()
    {
        positioning.cascadeInternalFrames();
    }

    public void cleanUp()
    {
        if( positioning != null )
            positioning.cleanUp();
    }

    public void closeSelectedFrame()
    {
        JInternalFrame frame = getSelectedFrame();
        
        if( frame != null )
        {
            try
            {
                frame.setClosed( true );
            }
            catch( PropertyVetoException pveto )  {}
        }
    }

    public BaseInternalFrame createInternalFrame( DesktopListener listener, String frameName, ImageIcon icon, AbstractGUI frameGUI, boolean closable, JPanel framePanel, int level )
    {
        BaseInternalFrame baseFrame = new BaseInternalFrame( frameName, icon, frameGUI, closable, framePanel, level );
        baseFrame.addComponentListener( listener );
        return baseFrame;
    }

    public void flagContentsChanged( JInternalFrame frame )
    {
        // Only frames in the background are marked; the selected frame's button is left as it is.
        // The associated button must be set and be a BaseToggleButton.
        if( getSelectedFrame() != frame )
        {
            if( frame instanceof BaseInternalFrame )
            {
                BaseInternalFrame baseFrame = (BaseInternalFrame)frame;
                BaseToggleButton associatedButton = (BaseToggleButton)baseFrame.getAssociatedButton();
                associatedButton.flagContentsChanged( true );
            }
        }
    }

    public byte getAutoMode()
    {
        return positioning.getAutoMode();
    }

    public boolean getAutoTile()
    {
        // Modes 0 and 3 count as auto-tiling; modes 1 and 2 are handled in initAndAddFrame as
        // cascade and maximize.
        return (positioning.getAutoMode() == 0 || positioning.getAutoMode() == 3);
    }

    public Dimension getDesktopSize()
    {
        return getPreferredSize();
    }

    public int getNumberOfFrames()
    {
        // Counts every child component, unlike hasFrames, which looks only at internal frames.
        return getComponentCount();
    }

    public Rectangle getScrollPaneRectangle()
    {
        return getVisibleRect();
    }

    public boolean hasFrames()
    {
        return getAllFrames().length > 0;
    }

    @Override
    public boolean isOpaque()
    {
        return false;
    }

    public void maximumInternalFrame( JInternalFrame iFrame, boolean maximum )
    {
        positioning.maximumInternalFrame( iFrame, maximum );
    }

    public void maximumInternalFrames( boolean maximum )
    {
        positioning.maximumInternalFrames( maximum );
    }

    @Override
    public void paint( Graphics g )
    {
        Rectangle paintRect = g.getClipBounds();
        Color bg = getBackground();

        if( bg == null )
            bg = Color.lightGray;
        
        g.setFont( BG_TEXT_FONT );
        FontMetrics fontMetrics = g.getFontMetrics();

        int fontWidth = fontMetrics.stringWidth( areaName );

        g.setColor( bg );

        // With no clip the whole pane is filled, otherwise only the clipped area.
        if( paintRect == null )
            g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        else
            g.fillRect( paintRect.x, paintRect.y, paintRect.width, paintRect.height );

        g.setColor( BG_TEXT_COLOR );
        // The name is centred horizontally with its baseline at mid-height: for a 600-pixel-wide
        // pane and a 200-pixel-wide name it starts at x = 200. super.paint runs last so the frames
        // draw on top.
        g.drawString( areaName, ((getWidth() - fontWidth) / 2), (getHeight() / 2 ));

        super.paint( g );
    }

    public void removeAssociatedComponents( BaseInternalFrame baseFrame )
    {
        if( desktopMediator != null )
            desktopMediator.removeAssociatedComponents( baseFrame );
    }

    public void resizeDesktop()
    {
        // Tiling is skipped while a frame is maximized so that frame keeps covering the desktop.
        if( getAutoTile() && !positioning.isOneFrameMaximized() )
        {
            positioning.tileInternalFrames();
        }
    }

    public void selectNextFrame()
    {
        JInternalFrame frames[] = getAllFrames();

        if( frames.length > 0 )
        {
            // Selects the first entry getAllFrames returns; a veto is only logged.
            JInternalFrame iFrame = frames[0];
            
            try
            {
                iFrame.setSelected( true );
            }
            catch( PropertyVetoException ex )
            {
                Logg.error( "Bean veto", ex.getMessage() );
            }
        }
    }

    public void setAllFramesMaximum( boolean maximum )
    {
        maximumInternalFrames( maximum );
    }

    public void setAutoMode( byte mode, boolean update )
    {
        positioning.setAutoMode( mode, update );
    }

    // Resize of internal JDesktopPane
    public void setDesktopSize( Dimension pane )
    {
        // revalidate makes the enclosing layout, such as a scroll pane, pick up the new preferred
        // size.
        setPreferredSize( pane );
        revalidate();
    }

    @Override
    public void setSelectedFrame( JInternalFrame frame )
    {
        super.setSelectedFrame( frame );

        // Selection also syncs the frame's toggle button, selector entry and menu item.
        if( frame instanceof BaseInternalFrame )
             ((BaseInternalFrame)frame).selectFrameAndAssociatedButtons();
    }

    public void tileInternalFrames()
    {
        positioning.tileInternalFrames();
    }

    /**
     * Only level-0 frames are auto-placed; other layers keep their default location unless x and y
     * are given. x or y of -1 asks for automatic placement. In mode 2 an auto-placed level-0 frame
     * is pre-maximized before it is added, so it never shows its border or title bar; the cast
     * requires a BaseInternalFrame there.
     */
    private void initAndAddFrame( JInternalFrame baseFrame, int x, int y, int level )
    {
        if( level == 0 )
        {
            if( positioning.getAutoMode() == 2 && (x == -1 || y == -1) )
                ((BaseInternalFrame) baseFrame).preSetMaximum( true );
        }

        // the Integer constraint places the frame in the given layer
        add( baseFrame, Integer.valueOf( level ) );

        // An explicit position wins over any auto mode.
        if( x != -1 && y != -1 )
            baseFrame.setLocation( x, y );
        else if( level == 0 )
        {
            // Mode 1 cascades and mode 2 maximizes; other modes leave the frame where add put it
            // and rely on resizeDesktop.
            switch( positioning.getAutoMode() )
            {
                case 1:
                    baseFrame.setLocation( cascadeInternalFrame( baseFrame ) );
                    break;

                case 2:
                    positioning.maximumInternalFrame( baseFrame, true );
                    break;

                default:
                    break;
            }
        }

        try
        {
            // A veto leaves the new frame unselected without notice.
            baseFrame.setSelected( true );
        }
        catch( PropertyVetoException pveto )  {}
        
        // In modes 0 and 3 this tiles all frames, the new one included, unless one is maximized.
        resizeDesktop();
    }
}
