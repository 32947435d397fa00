/*
 * Borderless combo-box cell whose selected entry, when it can name a frame, gives the window this
 * control refers to; the cell background comes from the inner combo box.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Color;

import javax.swing.BorderFactory;

import se.telsatia.map.common.swing.JComboButtonCell;

public class BaseComboBox extends JComboButtonCell
    implements FrameAccessorInterface, BaseFrameInterface
{
    public BaseComboBox()
    {
        super();
        setBorder( BorderFactory.createEmptyBorder() );
        button.setToolTipText( "Show Window Properties" );    
    }

    @Override
    public BaseInternalFrame getAssociatedFrame()
    {
        // Null when nothing is selected or the selected item cannot supply a frame.
        if( getSelectedItem() instanceof FrameAccessorInterface )
        {
            return ((FrameAccessorInterface)getSelectedItem()).getAssociatedFrame();
        }
        
        return null;
    }
    
    @Override
    public void setAssociatedFrame( BaseInternalFrame baseFrame )
    {
    }

    @Override
    public Color getCellBackground()
    {
        return getComboBox().getBackground();
    }
}
