package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;

import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;

/**
 * Draws the thumbnail image of a cell scaled to fit the cell, on the row background. A thumbnail
 * that cannot be rendered leaves the cell empty.
 */
public class ThumbnailCellRenderer extends BreezeTableCellRenderer {
	private Thumbnail thumbnail;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col) {
		// Kept for paintComponent, which runs after this call; any other value clears it so an
		// earlier cell's image is not drawn here.
		thumbnail = value instanceof Thumbnail t ? t : null;
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// When render returns null nothing is drawn, leaving only the background.
		if (thumbnail != null && thumbnail.render(null) != null) {
			thumbnail.draw((Graphics2D) g, getWidth(), getHeight());
		}
	}
}
