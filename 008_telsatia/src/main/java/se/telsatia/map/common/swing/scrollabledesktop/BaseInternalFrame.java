/*
 * Internal frame that wraps an AbstractGUI and keeps its companion controls, a toggle button, a
 * selector entry and a radio menu item, in step whenever it is selected. When a host panel was
 * given, maximizing strips the border and title bar and shows a BaseMaximizePanel of buttons in
 * that panel instead. The initial rectangle is recorded for BaseDesktopManager to restore to.
 * Title and closability are read from the GUI until a close, when a vetoable listener on the frame
 * itself notifies the GUI and drops it.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.AbstractMainGUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class BaseInternalFrame extends JInternalFrame implements VetoableChangeListener, FrameAccessorInterface
{
    /**
     * Expected to be a BaseToggleButton, which setAssociatedButtonsAndTitle casts it to.
     */
    private JToggleButton associatedButton;
    private BaseFrameInterface associatedFrameInterface;
    private JRadioButtonMenuItem associatedMenuButton;
    /**
     * Built only when a host panel is passed to the GUI constructor; activateFrameBar does nothing
     * without it.
     */
    private BaseMaximizePanel baseMaxmimizePanel = null;
    private JPanel framePanel;
    
    /**
     * Location and size recorded by saveSize and returned by getInitialRectangle.
     */
    private int initialX;
    private int initialY;
    private int initialWidth;
    private int initialHeight;
    /**
     * Level given at construction; getLayer returns it instead of the layered pane's own value.
     */
    private int layer;
    private int tileIndex;

    /**
     * Border and title pane captured at construction so preSetMaximum can put them back after a
     * maximize.
     */
    private Border normalBorder;
    private JComponent northPane;
    private AbstractGUI frameGUI = null;

    public BaseInternalFrame()
    {
        super();
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String Name )
    {
        super( Name );
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String Name, boolean fixed )
    {
        super( Name, fixed );
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String Name, boolean fixed, boolean closeable )
    {
        super( Name, fixed, closeable );
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String Name, boolean fixed, boolean closeable, boolean maximum )
    {
        super( Name, fixed, closeable, maximum );
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String Name, boolean fixed, boolean closeable, boolean maximum, boolean iconized )
    {
        super( Name, fixed, closeable, maximum, iconized );
        addVetoableChangeListener( this );
        saveSize();
    }

    public BaseInternalFrame( String frameName, ImageIcon icon, AbstractGUI frameGUI, boolean closeable, JPanel framePanel, int level )
    {
        // Resizable, maximizable and iconifiable are always on; closeability comes from the
        // caller.
        super( frameName, true, closeable, true, true );
        this.layer = level;
        if( frameGUI instanceof AbstractMainGUI )
            setClosable( false );
        
        // Assigned before the maximize panel and setTitle run, since both reach the GUI, through
        // isClosable and the setTitle override.
        this.frameGUI = frameGUI;
           
        if( framePanel != null )
            baseMaxmimizePanel = new BaseMaximizePanel( this );
          
        // frameGUI must be non-null here; an empty name keeps the title passed to the superclass.
        if( this.frameGUI.getGUI_Name().length() > 0)
            setTitle( this.frameGUI.getGUI_Name() );
        
        addVetoableChangeListener( this );

        this.framePanel = framePanel;
        normalBorder = getBorder();

        // The cast requires a look and feel whose frame UI derives from BasicInternalFrameUI.
        northPane = ((BasicInternalFrameUI)getUI()).getNorthPane();
        this.setBackground( Color.white );
        this.setForeground( Color.blue );
        
        if( icon != null )
            this.setFrameIcon(icon);
        else
        {
            // An empty 1-by-1 image is set so no look-and-feel default icon shows.
            BufferedImage img = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
            this.setFrameIcon( new ImageIcon(img) );
        }

        getContentPane().add( frameGUI );
        // pack sizes the frame to the GUI before saveSize records it as the initial rectangle.
        pack();
        
        saveSize();
        setVisible( true );
    }
    
    @Override
    public void addNotify()
    {
        super.addNotify();
        
        // Only fills in a size that was still zero, as the plain constructors record before any
        // packing, so an earlier size is not overwritten.
        if( initialWidth == 0 && initialHeight == 0 )
            saveSize();
    }
    
    public void cleanUp()
    {
        frameGUI = null;
        associatedFrameInterface = null;
        
        if( framePanel != null )
        {
            framePanel.removeAll();
            framePanel = null;
        }
        
        removeAll();
    }

    public JToggleButton getAssociatedButton()
    {
        return associatedButton;
    }

    @Override
    public BaseInternalFrame getAssociatedFrame()
    {
        return this;
    }
    
    public JRadioButtonMenuItem getAssociatedMenuButton()
    {
        return associatedMenuButton;
    }

    public AbstractGUI getFrameGUI()
    {
        return frameGUI;
    }

    public Dimension getInitialDimensions()
    {
        return new Dimension( initialWidth, initialHeight );
    }

    public Rectangle getInitialRectangle()
    {
        return new Rectangle( initialX, initialY, initialWidth, initialHeight );
    }

    @Override
    public int getLayer()
    {
        return layer;
    }

    public int getTileIndex()
    {
        return tileIndex;
    }
    
    @Override
    public String getTitle()
    {
        // After a close frameGUI is null and the stored title is used; toString relies on this so
        // lists and combo boxes show the name.
        if( frameGUI != null )
            return frameGUI.getGUI_Name();
        else
            return super.getTitle();
    }

    @Override
    public boolean isClosable()
    {
        if( frameGUI != null )
            return frameGUI.isClosable();
        else
            return true;
    }

    public void preSetMaximum( boolean maximum )
    {
        // Does nothing without a host panel or when the state would not change, so a repeated call
        // leaves the border alone.
        if( framePanel != null && maximum != isMaximum() )
        {
            BasicInternalFrameUI ui = (BasicInternalFrameUI)getUI();
            if( maximum ) // set as maximized!
            {
                // Removing the border and title bar lets the content fill the frame while the
                // maximize panel offers the window buttons.
                setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
                ui.setNorthPane( null );
            }
            else
            {
                setBorder( normalBorder );
                // With root pane checking on, the add done while installing the title pane would
                // go into the content pane; turning it off for this call attaches the pane to the
                // frame itself.
                setRootPaneCheckingEnabled( false );
                ui.setNorthPane( northPane );
                setRootPaneCheckingEnabled( true );
            }
        }
    }

    public void selectFrameAndAssociatedButtons()
    {
        if( frameGUI == null )
            return;

        setAssociatedButtonsAndTitle();

        try
        {
            setSelected( true );
            setIcon( false );
        }
        catch( PropertyVetoException ex )
        {
            Logg.error( ex.getMessage() );
        }

        // The GUI is told after selection, then the maximize bar is rebuilt for the current state.
        frameGUI.selectedFrameUpdated( this );
        activateFrameBar();
        setVisible( true );
    }

    public void setAssociatedButton( JToggleButton newButton )
    {
        this.associatedButton = newButton;
    }

    public void setAssociatedButtonsAndTitle()
    {
        if( associatedButton != null )
        {
            // Clears the changed marker that BaseDesktopPane.flagContentsChanged sets on
            // background frames.
            associatedButton.setSelected( true );
            ((BaseToggleButton)associatedButton).flagContentsChanged( false );
        }

        // Set only when different, so a selector that already matches gets no extra selection
        // change.
        if( associatedFrameInterface != null && associatedFrameInterface.getSelectedItem() != this )
            associatedFrameInterface.setSelectedItem( this );

        if( associatedMenuButton != null )
            associatedMenuButton.setSelected( true );
    }

    @Override
    public void setAssociatedFrame( BaseInternalFrame baseFrame )
    {
    }
    
    public void setAssociatedFrameInterface( BaseFrameInterface associatedFrameInterface )
    {
        this.associatedFrameInterface = associatedFrameInterface;
    }

    public void setAssociatedMenuButton( JRadioButtonMenuItem newMenuButton )
    {
        this.associatedMenuButton = newMenuButton;
    }

    public void setFramePanel( JPanel framePanel )
    {
        this.framePanel = framePanel;
    }

    @Override
    public void setIcon( boolean iconify ) throws PropertyVetoException
    {
        // Leaving the maximized state first brings back the border and title bar and removes the
        // maximize bar before the frame is iconified.
        if( iconify )
            setMaximum( false );
        
        super.setIcon( iconify );
    }

    @Override
    public void setMaximum( boolean maximum ) throws PropertyVetoException
    {
        // Border and title bar change before the superclass resizes, so the maximized layout is
        // computed without them.
        preSetMaximum( maximum );
        
       super.setMaximum( maximum );
        
        if( frameGUI instanceof AbstractWindow )
        {
            AbstractWindow_GUI windowGui = ((AbstractWindow)frameGUI).getWindowGui();
            if( windowGui != null )
            {
                JScrollableDesktopPane desktop = windowGui.getDesktop();
                // Maximizing a window's frame puts its desktop in mode 2 after the GUI is told of
                // the size change; restoring while in mode 2 calls setLastMode.
                if( maximum )
                {
                     frameGUI.windowChangeSizeEvent();
                    desktop.setAutoMode( (byte) 2 );
                }
                else if( desktop.getAutoMode() == 2 )
                    desktop.setLastMode();
            }
        }

        activateFrameBar();
    }

    public void setTileIndex( int newSetTileIndex )
    {
        tileIndex = newSetTileIndex;
    }
    
    @Override
    public void setTitle( String title )
    {
        super.setTitle( title );
        // Every title change is reported to the GUI, so frameGUI must be set before the first
        // call.
        frameGUI.selectedFrameUpdated( this );
    }
    
    @Override
    public String toString()
    {
        return getTitle();
    }
    
    @Override
    public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
    {
        // Never vetoes; on a close it calls the GUI's closing hook once and releases the GUI,
        // after which getTitle and isClosable fall back and selectFrameAndAssociatedButtons
        // returns early.
        if( evt.getPropertyName().equals( "closed" ) )
        {
            if( ((Boolean)evt.getNewValue()).booleanValue() && frameGUI != null  )
            {
                frameGUI.closing();
                frameGUI = null;
            }
        }
    }

    private void activateFrameBar()
    {
        if( baseMaxmimizePanel != null )
        {
            if( framePanel != null )
            {
                // The host panel is emptied each time, so it must hold nothing but the bar; the
                // bar goes at the north edge only while maximized, and updateUI refreshes the
                // panel.
                framePanel.removeAll();

                if( isMaximum() )
                    framePanel.add( baseMaxmimizePanel, BorderLayout.NORTH );

                framePanel.updateUI();
            }
        }
    }

    private void saveSize()
    {
        initialX = getLocation().x;
        initialY = getLocation().y;
        initialWidth = getWidth();
        initialHeight = getHeight();
    }
}
