/*
 * Renders each cell of a table backed by an ExtendTableModel as a left-aligned opaque label
 * showing the value's text. Cells that cannot be edited get a darker background, whether selected
 * or not.
 */
package se.telsatia.map.simpletableeditor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class ExtendTableRenderer extends JLabel implements TableCellRenderer {
	public ExtendTableRenderer() {
		setHorizontalAlignment(SwingConstants.LEFT);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// The cast fails for a table whose model is not an ExtendTableModel.
		final ExtendTableModel model = (ExtendTableModel) table.getModel();
		if (value != null)
			setText(value.toString());
		else
			setText("");
		// Editability is read from the model when selected and from the table otherwise; text
		// colors come from the Tree look-and-feel keys.
		if (isSelected) {
			if (model.isCellEditable(row, column))
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getSelectionBackground().darker());
			setForeground(UIManager.getColor("Tree.selectionForeground"));
		} else {
			if (table.isCellEditable(row, column))
				setBackground(table.getBackground());
			else
				setBackground(table.getBackground().darker());
			setForeground(UIManager.getColor("Tree.textForeground"));
		}

		return this;
	}

}
