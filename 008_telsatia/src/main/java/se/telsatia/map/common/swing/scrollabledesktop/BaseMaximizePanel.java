/*
 * Row of small flat buttons shown above the content of a maximized BaseInternalFrame, replacing
 * the title bar controls the frame hides in that state. Each button calls back into the frame and
 * ignores vetoes. BaseInternalFrame builds it and adds it to its host panel through
 * activateFrameBar.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.main.Main_GUI;

public class BaseMaximizePanel extends JPanel
{
    private final BaseInternalFrame frame;
    
    public BaseMaximizePanel( BaseInternalFrame frame )
    {
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
        this.frame = frame;
        
        // Icons are loaded as resources relative to the Main_GUI class.
        ImageIcon minIcon = new ImageIcon( Main_GUI.class.getResource( "button/minimize.gif" ) );
        ImageIcon normalIcon = new ImageIcon( Main_GUI.class.getResource( "button/normal.gif" ) );
        ImageIcon closeIcon = new ImageIcon( Main_GUI.class.getResource( "button/close.gif" ) );

        JFlatButton minButton = new JFlatButton( 16, 16, false );
        minButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        minButton.setIcon( minIcon );
        minButton.setToolTipText( "Minimize Window" );
        // Minimize iconifies the frame; the frame's setIcon override first leaves the maximized
        // state.
        minButton.addActionListener( (ActionEvent e) -> { tryMinimize(); } );

        JFlatButton normalButton = new JFlatButton( 16, 16, false );
        normalButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        normalButton.setIcon( normalIcon );
        normalButton.setToolTipText( "Restore Window Downwards" );
        // Restore un-maximizes the frame, which also takes this panel out of the host panel
        // through activateFrameBar.
        normalButton.addActionListener( (ActionEvent e) -> {  tryMaximize(); } );

        add( minButton, null );
        add( normalButton, null );

        // Checked once at construction, so later changes to closability do not add or remove the
        // button.
        if( frame.isClosable() )
        {
            JFlatButton closeButton = new JFlatButton( 16, 16, false );
            closeButton.setMargin( new Insets( 0, 0, 0, 0 ) );
            closeButton.setIcon( closeIcon );
            closeButton.setToolTipText( "Close Window" );
            closeButton.addActionListener( (ActionEvent e) -> { tryClose(); } );
            add( closeButton, null );
        }
    }
    
    private void tryClose()
    {
        try{
            // Closing goes through the frame's vetoable listener, which notifies its GUI.
            frame.setClosed( true );
        } catch( PropertyVetoException pvetoe )  {}
    }
    
    private void tryMaximize()
    {
        try{
            frame.setMaximum( false );
        } catch( PropertyVetoException pvetoe )  {}        
    }
    
    private void tryMinimize()
    {
        try{
            frame.setIcon( true );
        } catch( PropertyVetoException pvetoe )  {}  
    }
}
