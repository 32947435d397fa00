/*
 * Renders ModelCompare cells as a bar in the compare's colour, scaled by normalised(), drawn
 * behind the text; a value of 0 shows empty text. getTableCellRendererComponent stores the compare
 * in a field that paintComponent reads when the returned component is painted.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

import se.telsatia.breeze.frontend.main.model.table.BreezeModelCompareTableModel.ModelCompare;

public class CompareCellRenderer extends BreezeTableCellRenderer {

	private ModelCompare compare = null;
	
	public CompareCellRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(
			final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
			final int col)
	{

		Object propValue = value;
		// Reset on every call so that a non-ModelCompare cell does not draw the previous cell's
		// bar.
		compare = null;
		if (value instanceof ModelCompare) {
			compare = (ModelCompare) value;
			if(compare.value == 0) {
				propValue = "";
			}
		}
		
		return super.getTableCellRendererComponent(table, propValue, isSelected, hasFocus, row, col);
	}
	
	@Override
	protected void paintComponent(final Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0,0,getWidth(),getHeight());
		if(compare != null) {
			// A 120x40 cell with normalised() 0.5 gets a bar 50 px wide and 20 px high at (10,10).
			final int offset = 10;
			final int w = getWidth() - 2*offset;
			final int h = getHeight() - 2*offset;
			g.setColor(compare.color);
			g.fillRect(offset,offset,(int)(w * compare.normalised()),h);
		}
		// Text is painted last so it stays on top of the bar.
		getUI().paint(g, this);
	}
}
