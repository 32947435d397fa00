/*
 * Shows a selectable list of plot shapes, where each row paints its shape beside its description.
 * The backing vector always starts with 14 built-in shapes, and the image resources of the
 * resource node are appended after them. updateResources rebuilds those appended entries whenever
 * the node reports a change. For every entry, the list position equals the shape-type byte, so
 * resource i sits at position 14 + i.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;

public class ShapeRenderingList extends JList {

	/**
	 * One renderer instance is reused for every row. It keeps the current row's ZoneLeaf so that
	 * paintComponent can draw that shape over the label text.
	 */
	class myListCellRenderer extends JLabel implements ListCellRenderer {
		private ZoneLeaf zoneLeaf = null;

		public myListCellRenderer() {
			super();

			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			zoneLeaf = (ZoneLeaf) value;
			// The leading spaces push the description to the right, leaving the left part of the
			// row free for the painted shape.
			setText("          " + zoneLeaf.getDescription());

			return this;
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;

			int h = getHeight();
			if(zoneLeaf != null) {
				// The shape size follows the row height minus 4; for example, a 20-pixel row gives
				// a size of 16.
				zoneLeaf.setSize((byte)(h > 255 ? 255 : h - 4));
			
				// Computing h2 * 2 rounds an odd height down, so a height of 21 passes {20, 10}.
				int h2 = h / 2;
	
				g2.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
	
				PlotImages.draw(resourceNode, g2, zoneLeaf, new int[] { h2 * 2, h2 }, 1.0, true);
			}
		}
	}

	private final Vector<ZoneLeaf> shapeVector = new Vector<ZoneLeaf>();
	
	private ResourceNode resourceNode;

	public ShapeRenderingList(ResourceNode resourceNode) {
		super();

		// The first 14 entries are the built-in shapes; image resources follow them
		for (int i = 0; i < 14; i++) {
			ZoneLeaf tmp = new ZoneLeaf(Color.orange, (byte) i, i, i, null);
			tmp.setDescription(PlotImages.getImageDescription(i));
			shapeVector.addElement(tmp);
		}

		setListData(shapeVector);
		setCellRenderer(new myListCellRenderer());
		
		setResourceNode(resourceNode);
	}

	public ShapeRenderingList(ResourceNode resourceNode, int shapeIndex) {
		this(resourceNode);
		
		setCurrentShape(shapeIndex);
	}

	public int getCurrentShape() {
		return getSelectedIndex();
	}

	public ZoneLeaf getShape(int index) {
		return shapeVector.elementAt(index);
	}

	public void setCurrentShape(int index) {
		// The modulo wraps indices past the end; for example, index 15 in a list of 14 entries
		// selects entry 1.
		setSelectedIndex(index % shapeVector.size());
	}
	
	/**
	 * Registers a listener that keeps the resource entries in step with the node, then fills those
	 * entries once right away.
	 */
	public void setResourceNode(ResourceNode resourceNode) {
		this.resourceNode = resourceNode;
		
		if(this.resourceNode != null) {
			this.resourceNode.addDataTreeChangeListener(new DataTreeListener() {
				@Override
				public void eventFinished(DataTreeEvent event) {
				}
	
				@Override
				public void nodeReplaced(DataTreeEvent event) {
				}
	
				@Override
				public void propertyChanged(DataTreeEvent event) {
					// Property 0 renames a resource; any other property rebuilds the list,
					// and property 1 also selects the last entry
					if(event.getProperty() == 0) {
						if(ShapeRenderingList.this.resourceNode != null) {
							for(int i = 0; i < ShapeRenderingList.this.resourceNode.getTreeNodeCount(); i++) {
								if((ImageResource)ShapeRenderingList.this.resourceNode.getTreeNodeAt(i) == event.getDataTreeInterface()) {
									// Resource i is stored at list position 14 + i, after the
									// built-in shapes.
									ZoneLeaf tmp = shapeVector.get(14 + i);
									
									if(tmp != null)
										tmp.setDescription(event.getName());
									
									break;
								}
							}
						}
						
						// A rename changes only a description, so a repaint is enough and the list
						// is not rebuilt.
						repaint();
					}
					else {
						updateResources();
						if (event.getProperty() == 1)
							setSelectedIndex(ShapeRenderingList.this.shapeVector.size()-1);
					}
				}
			});
		}
		
		updateResources();
	}
	private void updateResources() {
		// The selection is saved first because setListData clears it. It is restored if it is
		// still in range; otherwise the first shape is selected.
		int selected = getSelectedIndex();
		
		// Removes entries from the end back to index 14, so the built-in shapes always remain.
		for (int i = shapeVector.size() - 1; i >= 14; i--) {
			shapeVector.removeElementAt(i);
		}
		
		if(resourceNode != null) {
			for(int i = 0; i < resourceNode.getTreeNodeCount(); i++) {
				ImageResource res = (ImageResource)resourceNode.getTreeNodeAt(i);
				ZoneLeaf tmp = new ZoneLeaf(Color.orange, (byte)(14+i), i, i, null);
				tmp.setDescription(res.toString());
				shapeVector.addElement(tmp);
			}
		}
		
		setListData(shapeVector);
		
		if(selected < 0 || selected >= shapeVector.size())
			setSelectedIndex(0);
		else
			setSelectedIndex(selected);
	}
}
