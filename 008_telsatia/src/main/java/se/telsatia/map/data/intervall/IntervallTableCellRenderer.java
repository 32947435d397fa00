package se.telsatia.map.data.intervall;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell of an interval table; an included cell of a bar column shows a bar that joins
 * the bars of the included cells above and below.
 */
public class IntervallTableCellRenderer extends JLabel implements TableCellRenderer {
	protected final AbstractIntervalTable intervalTable;
	private final Color barColor;

	/** true when the bar is shown instead of the text */
	protected boolean paintBars = true;
	/** false for a row that is excluded as a whole */
	protected boolean isIncluded = true;
	/** the cell, the cell above and the cell below are included */
	protected boolean inc, uinc, linc;
	protected boolean firstRow, lastRow;

	public IntervallTableCellRenderer(AbstractIntervalTable table) {
		// Default bar color is translucent blue, alpha 100 of 255.
		this(table, new Color(0, 0, 255, 100));
	}

	public IntervallTableCellRenderer(AbstractIntervalTable table, Color c) {
		this.intervalTable = table;
		this.barColor = c;
		// Opaque so the background chosen in setColors is filled before the bar is drawn.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int vColIndex) {
		// Boolean cells draw a bar and no text; any other value shows as text and no bar.
		if (value instanceof Boolean) {
			setText(null);
			paintBars = true;
		} else {
			setText(String.valueOf(value));
			paintBars = false;
		}
		setColors(table, isSelected, row, vColIndex);
		return this;
	}

	protected void setColors(JTable table, boolean isSelected, int row, int vColIndex) {
		if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}
		// row and vColIndex are view indices, which is what isCellIncluded expects.
		inc = intervalTable.isCellIncluded(row, vColIndex);
		// At the table edges the neighbour is not asked and counts as excluded.
		firstRow = row <= 0;
		uinc = !firstRow && intervalTable.isCellIncluded(row - 1, vColIndex);
		lastRow = row >= table.getRowCount() - 1;
		linc = !lastRow && intervalTable.isCellIncluded(row + 1, vColIndex);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (paintBars && inc) {
			int w = getWidth();
			int h = getHeight();
			// Bar width is a quarter of the cell, at least 4 pixels: w 40 gives 10, w 12 gives 4.
			int barWidth = Math.max(4, w / 4);
			// The bar runs to the cell edge where the neighbour is included too, so an interval
			// reads as one bar.
			int top = uinc ? 0 : h / 4;
			// Example h 20: a lone cell has a bar from 5 to 15; with both neighbours included it
			// runs 0 to 20.
			int bottom = linc ? h : h - h / 4;
			g.setColor(isIncluded ? barColor : barColor.darker());
			// The bar is centred across the cell width.
			g.fillRect((w - barWidth) / 2, top, barWidth, bottom - top);
		}
	}
}
