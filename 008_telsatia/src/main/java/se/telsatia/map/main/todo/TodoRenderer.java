/*
 * Draws every table cell with one reused left-aligned label showing the value's text, or nothing
 * for null, on a darkened table background.
 */
package se.telsatia.map.main.todo;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class TodoRenderer extends JLabel implements TableCellRenderer {
	public TodoRenderer() {
		super();
		setHorizontalAlignment(JLabel.LEFT);
		// A JLabel paints no background unless opaque, so the colors set below would not show.
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (value != null)
			setText(value.toString());
		else
			setText("");

		if (isSelected) {
			setBackground(table.getSelectionBackground().darker());
			setForeground(UIManager.getColor("Tree.selectionForeground"));
		} else {
			setBackground(table.getBackground().darker());
			setForeground(UIManager.getColor("Tree.textForeground"));
		}
		return this;
	}
}
