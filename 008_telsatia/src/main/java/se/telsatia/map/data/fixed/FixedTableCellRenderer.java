/*
 * Renderer that paints every cell in a single type color, with a darker shade for selected cells.
 * Text is black unless the cell is selected, and it is left-aligned.
 */
package se.telsatia.map.data.fixed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class FixedTableCellRenderer extends DefaultTableCellRenderer{

	protected Color typecolor;

	protected Color selectedtypecolor;

	public FixedTableCellRenderer() {
		this(Color.white);
	}

	protected FixedTableCellRenderer(Color inTypeColor) {

		setTypeColor(inTypeColor);

	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object object, boolean isSelected, boolean hasFocus, int row,
			int column) {

		Component ret = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);

		// This background always replaces the one chosen by the superclass, for selected and
		// unselected cells alike.
		ret.setBackground(getColor(table, row, column, isSelected));

		if(isSelected)
			ret.setForeground(table.getSelectionForeground());
		else
			ret.setForeground(Color.black);
		setHorizontalAlignment(SwingConstants.LEFT);
		return ret;
	}

	public void setTypeColor(Color inTypeColor) {
		typecolor= inTypeColor;
		// The darker shade is computed once here, so the color must not be null.
		selectedtypecolor =inTypeColor.darker();
	}

	protected Color getColor(JTable table, int row, int col, boolean isSelected) {
		if(isSelected)
			return selectedtypecolor;
		else
			return typecolor;
	}

}
