/*
 * Combo box of shapes: 14 built-in ZoneLeaf items (0–13), a separator at index 14, and then one
 * item per child of a resource node. The renderer draws each item as an icon through PlotImages.
 * Resource items are rebuilt whenever the node reports a non-zero property change, so the indexes
 * after the separator follow the node's current children.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JSeparator;

import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.common.swing.ComboBoxRenderer;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;

/**
 * Selects desired shape. Creates a rendering box specifically for the list of
 * available shapes.
 */
public class ShapeRenderingBox extends JComboBoxCell {

	/**
	 * Shape renderer.
	 */
	class myListCellRenderer extends ComboBoxRenderer {


		/**
		 * Set by getListCellRendererComponent and read by paintComponent; one renderer serves all
		 * cells, so it holds the leaf of the cell configured last.
		 */
		private ZoneLeaf zoneLeaf = null;

		/**
		 * Default constructor. Sets the alignment of the rendered cells.
		 */
		public myListCellRenderer() {

			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		/**
		 * Default implementation for rendering cells in the box list. In case
		 * of shapes, we need to create a small square icon. This is then built
		 * specifically for this special task.
		 */
		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {

			// Separators are rendered by default
			final Component defaultComponent = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			if (defaultComponent instanceof JSeparator) {
				return defaultComponent;
			}

			// Blank text gives the cell a non-empty label, leaving room for the painted icon.
			setText("    ");

			if (value instanceof ZoneLeaf)
				zoneLeaf = (ZoneLeaf) value;
			else
				zoneLeaf = null;

			return this;
		}

		@Override
		public void paintComponent(final Graphics comp) {
			super.paintComponent(comp);
			final Graphics2D comp2d = (Graphics2D) comp;
			final int boxheight = getHeight();

			if (zoneLeaf != null) {
				// The icon size is the cell height minus 4, or 255 for taller cells; a 20-pixel
				// cell gives 16.
				zoneLeaf.setSize((byte) (boxheight > 255 ? 255 : boxheight - 4));
				// The icon is drawn at (2c, c); a 20-pixel cell gives c = 10 and the point (20,
				// 10), centred vertically.
				final int c = boxheight / 2;

				comp2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				comp2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				PlotImages.draw(ShapeRenderingBox.this.resourceNode, comp2d, zoneLeaf, new int[] { c * 2, c }, 1.0,
						true);
			}

		}
	}

	private ResourceNode resourceNode;

	public ShapeRenderingBox(ResourceNode resourceRoot) {
		super(true);
		setBorder(BorderFactory.createLoweredBevelBorder());

		int shapeType;

		// Built-in entries sit at indexes 0–13, and their shape numbers equal their indexes.
		for (int i = 0; i < 14; i++) {
			Color color = new Color(0x55, 0x80, 0xaa);
			shapeType = i;

			final ZoneLeaf shapeItem = new ZoneLeaf(color, (byte) i, shapeType, i, null);
			shapeItem.setDescription(PlotImages.getImageDescription(i));
			addItem(shapeItem);

		}
		addItem(new ComboItem("%SEPARATOR#", 0));

		setRenderer(new myListCellRenderer());
		// Also fills the resource items after the separator.
		setResourceNode(resourceRoot);

	}

	public ShapeRenderingBox(ResourceNode resourceRoot, byte currentShape) {
		this(resourceRoot);
		setCurrentShape(currentShape);
	}

	public final String getCurrentName() {
		ZoneLeaf zone = getSelectedShape();

		if (zone == null)
			return null;

		return zone.getDescription();
	}

	public final byte getCurrentShape() {
		ZoneLeaf zone = getSelectedShape();

		// Returns -1 when the selection is the separator or not a ZoneLeaf.
		if (zone == null)
			return -1;
		return zone.getShapeType();
	}

	public ZoneLeaf getSelectedShape() {
		return getShape(getSelectedIndex());
	}

	public ZoneLeaf getShape(int index) {
		Object item = getItemAt(index);

		if (item instanceof ZoneLeaf) {
			return (ZoneLeaf) item;
		} else
			return null;
	}

	/**
	 * Matches ignoring case against descriptions with spaces removed; the argument is compared as
	 * given. Returns the matching item's shape type, or -1.
	 */
	public int getShapeByName(String shape) {
		Object item;
		int size = getItemCount();
		ZoneLeaf zone;

		for (int i = 0; i < size; i++) {
			item = getItemAt(i);
			if (item instanceof ZoneLeaf) {
				zone = (ZoneLeaf) item;

				if (shape.equalsIgnoreCase(EvinceScriptCommands.removeSpace(zone.getDescription()))) {
					return zone.getShapeType();
				}
			}
		}

		return -1;
	}

	/**
	 * For example, with 14 built-ins, the separator and 3 resource items (18 items), 15 becomes
	 * 16, the second resource item, and 20 becomes 21 % 18 = 3.
	 */
	public final void setCurrentShape(int desired) {
		// Skip the separator that follows the built-in shapes
		if (desired >= 14)
			desired++;

		setSelectedIndex(desired % getItemCount());
	}

	public final void setResourceNode(ResourceNode root) {
		this.resourceNode = root;

		// Each call registers another listener on the given node.
		if (root != null) {
			root.addDataTreeChangeListener(new DataTreeListener() {

				@Override
				public void eventFinished(DataTreeEvent event) {

				}

				@Override
				public void nodeReplaced(DataTreeEvent event) {

				}

				@Override
				public void propertyChanged(DataTreeEvent event) {
					if (event.getProperty() != 0) {
						updateResources();
					}

				}

			});
		}

		updateResources();

	}

	/**
	 * Item z takes z+14 as its byte argument, continuing the numbering after built-ins 0–13; with
	 * no resource node, only the built-ins and the separator remain.
	 */
	private void updateResources() {
		removeAllItemsAfterSeparator();

		Color color = new Color(0x55, 0x80, 0xaa);
		ZoneLeaf zoneLeaf;

		if (resourceNode != null) {
			for (int z = 0; z < resourceNode.getTreeNodeCount(); z++) {
				zoneLeaf = new ZoneLeaf(color, (byte) (z + 14), z, z, null);
				addItem(zoneLeaf);
			}
		}
	}
}
