/*
 * Renders table header cells as bevelled labels, with an up or down arrow on the sorted column, or
 * on every column when all are sorted. One instance serves every header cell, so each call resets
 * the icon, text, border, colour and tooltip. The state comes from setSelectedColumn and
 * setPressedColumn. A column is drawn lowered when it is pressed or when it is the owning table's
 * current column.
 */
package se.telsatia.map.simpletableeditor.sortable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import se.telsatia.map.common.swing.specialswing.BlankIcon;

public class SortButtonRenderer extends JLabel implements TableCellRenderer {
	public static final int NONE = 0;
	public static final int DOWN = 1;
	public static final int UP = 2;
	private final Border raisedBorder = BorderFactory
	        .createRaisedBevelBorder();
	private final Border loweredBorder = BorderFactory
	        .createLoweredBevelBorder();
	int pushedColumn;
	boolean sortAll = false;
	int sortColumn = -1;
	/**
	 * Stays NONE, showing no arrow, until setSelectedColumn is first called.
	 */
	int buttonstate = NONE;
	BevelArrowIcon downIcon = new BevelArrowIcon(1,
	        false, false);
	BevelArrowIcon upIcon = new BevelArrowIcon(0, false,
	        false);
	
    public SortButtonRenderer() {
        pushedColumn = -1;
        setHorizontalTextPosition(SwingConstants.LEFT);
        setHorizontalAlignment(SwingConstants.LEFT);
        
       // The first render replaces the blank icon with an arrow or with no icon.
       setIcon(new BlankIcon());        
       
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value,
	        boolean isSelected, boolean isFocused, int row, int column) {
        
      Icon icon = null;
	    // Other columns get a null icon, which removes any arrow left from the last cell drawn.
	    if((sortAll ||column==sortColumn)){
	    	 if(buttonstate == DOWN)
	    		 icon = downIcon;
	    	 else if( buttonstate == UP)
	    		 icon = upIcon;
	    }
	    
	    setIcon(icon);
	    setText(value == null ? "" :value.toString());
	    boolean press = column==pushedColumn;
	     // The table's current column also counts as pressed, so the last clicked column stays
	     // lowered after the button is released.
	     if( !press && table instanceof ExtendSortableScrollTable)
	     	press = ( column == ((ExtendSortableScrollTable)table).getCurrentColumnIndex());
	    
        if (press) {
            setBorder(loweredBorder);
          
        }else {
            setBorder(raisedBorder);
            
        }
        

        if (isSelected) {
            // Colours come from the look and feel's tree keys, so header text follows the current
            // theme.
            setForeground(UIManager.getColor("Tree.selectionForeground"));
        } else {
        	
            setForeground(UIManager.getColor("Tree.textForeground"));
        }
        setToolTipText(value == null ? null :  value.toString());
        return this;
    }
    public void setPressedColumn(int col) {
        pushedColumn = col;
    }
    public void setSelectedColumn(boolean sortAll, int col, boolean ascending) {
        this.sortAll = sortAll;
        sortColumn = col;
       // Once this runs, the state is always UP or DOWN, never NONE again.
       if(ascending)
        	buttonstate = UP;
        else
        	buttonstate = DOWN;
    }
    
}
