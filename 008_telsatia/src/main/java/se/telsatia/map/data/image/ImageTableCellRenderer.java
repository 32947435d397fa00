/*
 * Paints the image that belongs to a table row. Each time a cell is prepared, the view row is
 * mapped to a data row, the resource node's child at that index is kept in a field when it is an
 * ImageResource, and paintComponent then draws that image over the whole label. One label serves
 * every cell, so the field only ever holds the image of the cell prepared last.
 */
package se.telsatia.map.data.image;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * Renders the image of a row of an image column, scaled into the cell; the images are the nodes
 * of the column's resource node, one a data row.
 */
public class ImageTableCellRenderer extends JLabel implements TableCellRenderer {
	private final SimpleTableModel model;
	private final ResourceNode resourceNode;
	/**
	 * Image of the cell prepared last, or null when its row has no image child; shared by every
	 * cell the label paints.
	 */
	private ImageResource image;

	public ImageTableCellRenderer(SimpleTableModel model, ResourceNode resourceNode) {
		this.model = model;
		this.resourceNode = resourceNode;
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Cleared first so that a row without an image never shows the image of the row rendered
		// before it.
		image = null;
		int dataRow = model.getDataRow(row);
		// A negative data row, or one past the last child, leaves the image null; with 5 children,
		// data row 5 draws nothing.
		if (dataRow >= 0 && dataRow < resourceNode.getTreeNodeCount()) {
			DataTreeInterface node = resourceNode.getTreeNodeAt(dataRow);
			if (node instanceof ImageResource) {
				image = (ImageResource) node;
			}
		}
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setToolTipText(image != null ? image.toString() : null);
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			// The image is drawn into the label's current size, so it follows the cell's width and
			// height.
			image.draw(g, getWidth(), getHeight());
		}
	}
}
