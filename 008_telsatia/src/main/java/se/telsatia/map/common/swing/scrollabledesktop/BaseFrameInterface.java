/*
 * Contract for a control that lists internal frames: items are added, removed and selected,
 * listeners and a popup attached, and getAssociatedFrame reads the frame behind the selection,
 * with clean-up inherited from CleanUpInterface.
 */
package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;

import se.telsatia.map.common.cleanup.CleanUpInterface;

public interface BaseFrameInterface extends CleanUpInterface
{
    public void addActionListener( ActionListener listener );
    public void addItem( Object item );
    public void addItemListener( ItemListener listener );
    public void addPopupMenu( MouseAdapter adapter );
    
    public BaseInternalFrame getAssociatedFrame();
    
    public Object getSelectedItem();
    public Color getCellBackground();
    
    public void removeItem( Object item );
    public void setSelectedItem( Object item );
}
