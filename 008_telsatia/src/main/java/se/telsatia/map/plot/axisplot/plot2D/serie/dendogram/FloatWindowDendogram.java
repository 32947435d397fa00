/*
 * Draws a dendrogram series in a 2D plot window. Each visible, ready DendogramLayer supplies a
 * root ZoneMST node through getLastNode, and its binary tree is drawn recursively as horizontal
 * joins and vertical drops placed on screen by the plot ground. Before painting, preparePaint
 * walks the leaves in order to fill serieList with thinned-out x-axis labels, using the steppos
 * and steplength counters it shares with the x-axis class, and it derives text scale factors from
 * label widths and axis sizes. The x-axis then paints those labels rotated, rectangle selection
 * gathers visible subtrees, and tooltip and info text describe a node, adding the merge distance
 * for inner nodes.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractFloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst.ZoneMST;

public class FloatWindowDendogram extends AbstractFloatWindowSerie {
	/**
	 * Counts leaves visited since the last label was taken; preparePaint resets it before each
	 * label collection.
	 */
	private int steppos;
	/**
	 * Only every steplength-th leaf gets an x-axis label; preparePaint keeps it at least 1.
	 */
	private int steplength;

	protected class PlotXserieAxis extends FloatWindowPlot2D.PlotXaxis {
		public PlotXserieAxis(Color color, double MinScreen, double MaxScreen) {
			super(color, MinScreen, MaxScreen);
		}

		/**
		 * Walks depth-first, left before right, so leaves are met in their left-to-right order.
		 * Because preparePaint starts steppos at steplength, the first leaf is always labelled;
		 * with steplength 3, leaves 1, 4 and 7 get labels. A null node adds nothing.
		 */
		public void collectDescriptions(ZoneMST Node) {
			if (Node != null) {
				if (Node.hasChildren()) {
					collectDescriptions((ZoneMST) Node.getLeft());
					collectDescriptions((ZoneMST) Node.getRight());
				} else {
					steppos++;
					if (steppos >= steplength) {
						// Only the screen x of the leaf is used as the label position.
						double Pos[] = plotGround.translateToScreenDouble(Node.getX(), Node.getY(), 0);
						serieList.add(new TickInfo(Pos[0], Node.getDescription()));
						steppos = 0;
					}
				}
			}
		}

		@Override
		public void paint(Graphics2D g, byte flags, double textRelative) {
			if (!serieList.isEmpty()) {
				Iterator i = serieList.iterator();
				// The label font comes from the first layer, cast to DendogramLayer, when any
				// layer exists; otherwise the axis font is used.
				if (plotAxisLayerPanel.getLayerCount() > 0) {
					g.setFont(((DendogramLayer) plotAxisLayerPanel.getLayerAtIndex(0)).getLabelFont());
				} else {
					g.setFont(AxisFont);
				}
				g.setStroke(axisStroke);

				// A short tick from the axis line down 3 * textRelative, placed at x = 0 and moved
				// to each label by translating the graphics.
				Line2D.Double marker = new Line2D.Double(0, origoY + 3 * textRelative, 0, origoY);
				TickInfo info;
				int x;
				AffineTransform old;
				while (i.hasNext()) {
					info = (TickInfo) i.next();

					x = (int) info.pos;
					// Labels exactly on or outside the horizontal edges of the plot ground are
					// skipped.
					if ((x > plotGround.getOrigoX()) && (x < plotGround.getOrigoX() + plotGround.getWidth())) {
						// Restoring the saved transform after each label keeps the translate and
						// rotate calls from adding up across labels.
						old = g.getTransform();
						g.translate(x, 0);

						g.setColor(gridColor);
						g.draw(marker);
						g.setColor(axisColor);
						g.translate(0, origoY + 5 * textRelative);
						// A quarter turn makes the text run downward from just below the tick.
						g.rotate(Math.PI / 2);
						g.drawString(info.text, 0, 0);
						g.setTransform(old);
					}
				}
				g.setPaint(Color.black);
			}
		}

		@Override
		public void SaveProperty(RandomOutputStream fos) throws IOException {
			// Not to be implemented
		}
	}

	private class PlotDendogram extends FloatWindowPlot2D.PlotGrid {
		/**
		 * Inner class to hold data of drawn nodes of a tree
		 */
		private class DrawNodeClass {
			/**
			 * Colour and selection state of an already drawn subtree, passed up to its parent.
			 */
			public Color color;
			public boolean selected;

			public DrawNodeClass(Color color, boolean selected) {
				this.color = color;
				this.selected = selected;
			}
		}

		public PlotDendogram(double x, double y, Color color) {
			super(color, x, y);
		}

		/**
		 * Method to draw a node of a dendogram
		 *
		 * @param g
		 *            Graphics2D to draw to
		 * @param flags
		 *            Flags to use when painting
		 * @param node
		 *            Node to draw
		 * @return Return a struct with information about color and selected
		 */
		public DrawNodeClass drawNode(Graphics2D g, byte flags, ZoneMST node) {
			// Draws post-order: both children first, then this node's three lines. A subtree takes
			// its children's colour when both share one, otherwise the node's own colour, and it
			// counts as selected only when both children are selected.
			DrawNodeClass rNode, lNode;
			Color color;

			color = node.getColor();
			if (node.hasChildren()) {
				// Draw the horizontal joining line, then the two vertical lines
				ZoneMST Left = (ZoneMST) node.getLeft();
				ZoneMST Right = (ZoneMST) node.getRight();
				lNode = drawNode(g, flags, Left);
				rNode = drawNode(g, flags, Right);
				boolean selected = lNode.selected && rNode.selected;
				if (lNode.color.equals(rNode.color)) {
					color = lNode.color;
				}

				// Width 2 with butt caps, so the lines end exactly at the computed points.
				g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, null, 0.00f));
				double[] pos1 = plotGround.translateToScreenDouble(Left.getX(), Left.getY(), 0);
				double[] pos2 = plotGround.translateToScreenDouble(Right.getX(), Right.getY(), 0);

				if (selected) {
					g.setColor(Color.orange);
				} else {
					g.setColor(color);
				}

				double[] pos0 = plotGround.translateToScreenDouble(node.getX(), node.getY(), 0);

				// Horizontal join at the parent's height, from the left child's x to the right
				// child's x.
				g.drawLine((int) pos1[0], (int) pos0[1], (int) pos2[0], (int) pos0[1]);

				if (lNode.selected) {
					g.setColor(Color.orange);
				} else {
					g.setColor(lNode.color);
				}
				// Each vertical drop uses its own child's colour or selection state, so one
				// selected branch shows orange while its sibling does not.
				g.drawLine((int) pos1[0], (int) pos1[1], (int) pos1[0], (int) pos0[1]);

				if (rNode.selected) {
					g.setColor(Color.orange);
				} else {
					g.setColor(rNode.color);
				}
				g.drawLine((int) pos2[0], (int) pos2[1], (int) pos2[0], (int) pos0[1]);
				// The left child's record is no longer read after its line is drawn, so it is
				// reused as this subtree's result.
				lNode.color = color;
				lNode.selected = selected;
				return lNode;
			} else {
				// no child
				return new DrawNodeClass(color, ((flags & 2) == 2) && node.isSelected());
			}
		}

		/**
		 * Method to paint tree on screen
		 *
		 * @param g
		 *            Graphics2D to draw to
		 * @param flags
		 *            Flags to use when painting
		 * @param textRelative
		 *            Relative height of text
		 */
		@Override
		public void paint(Graphics2D g, byte flags, double textRelative) {
			DendogramLayer layer;
			int i, count;
			// With flag bit 1 the base grid is painted first; without it, painting stops early
			// when nothing is selected.
			if ((flags & 1) == 1) {
				super.paint(g, flags, textRelative);
			} else {
				if (selectionList.isEmpty()) {
					return;
				}
			}
			if (plotAxisLayerPanel.visibleMainLayers() > 0) {
				AxisRange x = getRange(0, 0);
				AxisRange y = getRange(1, 0);
				// p1 is the minimum corner and p2 the maximum, so screen y is larger at p1.
				// Example: p1 = (50, 400) and p2 = (450, 100) give a clip at x 50, y 100, width
				// 400 and height 300.
				int p1[] = translateToScreenInt(x.getMin(), y.getMin());
				int p2[] = translateToScreenInt(x.getMax(), y.getMax());
				g.setClip(p1[0], p2[1], p2[0] - p1[0], p1[1] - p2[1]);
				g.setFont(AxisFont);
				g.setStroke(axisStroke);

				count = plotAxisLayerPanel.getMainLayerCount();

				// Only main layers are drawn here, each from its root node.
				for (i = 0; i < count; i++) {
					layer = (DendogramLayer) plotAxisLayerPanel.getMainLayer(i);
					if (layer.isLayerReady()) {
						if (layer.isLayerVisible()) {
							drawNode(g, flags, layer.getLastNode());
						}
					}
				}
				g.setColor(Color.black);
			}
		}

		/**
		 * Method to collect nodes of tree that is inside area defined
		 *
		 * @param min
		 *            Min coordinate of collection area
		 * @param max
		 *            Max coordinate of collection area
		 * @param mustBeFilled
		 *            Ignored by this implementation
		 * @return The collection
		 */
		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] min, double[] max, boolean mustBeFilled) {
			DendogramLayer layer;
			LinkedList<ZoneLeaf> selected = new LinkedList<ZoneLeaf>();
			int i;
			// Searches every layer by index, not only main layers as paint does.
			int count = plotAxisLayerPanel.getLayerCount();
			for (i = 0; i < count; i++) {
				layer = (DendogramLayer) plotAxisLayerPanel.getLayerAtIndex(i);
				if (layer.isLayerVisible() && layer.isLayerReady()) {
					addToCollection(selected, min, max, layer.getLastNode());
				}
			}
			return selected;
		}

		/**
		 * Method to recursively traverse a tree and to collect the node that is
		 * inside the defined area
		 *
		 * @param selected
		 *            Collection holding nodes that is inside
		 * @param min
		 *            Min coordinate of collection area
		 * @param max
		 *            Max coordinate of collection area
		 * @param Node
		 *            Current node to investigate
		 */
		private void addToCollection(LinkedList<ZoneLeaf> selected, double[] min, double[] max, ZoneMST Node) {

			float x = Node.getX();
			float y = Node.getY();

			// A node below the area's lower y bound ends the search in this branch without
			// visiting its children.
			if (min[1] > y) {
				return;
			}

			// A node inside the x span and not above the upper y bound adds its whole visible
			// subtree at once.
			if ((min[0] <= x) && (max[0] >= x) && (max[1] >= y)) {
				addToCollection(selected, Node);
				return;
			}

			if (Node.getLeft() != null) {
				addToCollection(selected, min, max, (ZoneMST) Node.getLeft());
			}
			if (Node.getRight() != null) {
				addToCollection(selected, min, max, (ZoneMST) Node.getRight());
			}

		}

		/**
		 * Method to recursively traverse a tree and to collect all visible
		 * nodes
		 *
		 * @param selected
		 *            Collection holding nodes that is inside
		 * @param Node
		 *            Current node to investigate
		 */
		private void addToCollection(LinkedList<ZoneLeaf> selected, ZoneMST Node) {
			// Pre-order collection; an invisible node is skipped together with everything under
			// it.
			if (Node != null) {
				if (Node.isVisible()) {
					selected.add(Node);
					if (Node.getLeft() != null) {
						addToCollection(selected, (ZoneMST) Node.getLeft());
					}
					if (Node.getRight() != null) {
						addToCollection(selected, (ZoneMST) Node.getRight());
					}
				}
			}
		}
	}

	public FloatWindowDendogram(AbstractPlotBaseWindow frame, PlotInit plotInit, double xPos, double yPos,
			double width, double height) {
		super(frame, plotInit, xPos, yPos, width, height);
		// Sets the minimum factor of the y range (axis 1, index 0) to 0.
		AxisRange range = getRange(1, 0);
		range.setMinFactor(0.0d);
	}

	public FloatWindowDendogram(RandomInputStream dis, MapProperty prop) throws IOException {
		super(dis, prop);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit plotInit, int type) {
		return new DendogramLayer(this, plotInit, null, null, type);
	}

	@Override
	protected FloatWindowPlot2D.PlotGrid createPlotGround() {
		return new PlotDendogram(0, 0, Color.white);
	}

	@Override
	protected FloatWindowPlot2D.PlotXaxis createXaxis() {
		// Minimum height 75 for the x-axis, which holds the rotated leaf labels.
		FloatWindowPlot2D.PlotXaxis xAxis = new PlotXserieAxis(Color.white, 0, 0.15);
		xAxis.setMinHeight(75);
		return xAxis;
	}

	@Override
	protected void preparePaint(Graphics2D g, double textRelative) {
		FontMetrics fm;
		int i, count;
		AbstractAxisLayer layer;
		List<TickInfo> v;
		Iterator<TickInfo> it;
		TickInfo ip;
		double relNeed;
		double spaceOnScreen, stringMaxLength, length, scale2;
		this.textXaxisRelative = 1.0;

		g.setFont(AxisFont);
		g.setStroke(axisStroke);
		fm = g.getFontMetrics();
		if (plotXaxis != null) {
			serieList.clear();
			if (plotAxisLayerPanel.visibleLayers() > 0) {
				// Pixels per x unit. Example: width 500 over an x range of 1000 gives 0.5, so
				// steplength = 10 / 0.5 = 20; over a range of 20 it gives 25, and 10 / 25
				// truncates to 0, which the max below raises to 1.
				spaceOnScreen = plotGround.getWidth() / getRange(0, 0).getAbs();
				steplength = (int) (10.0 / spaceOnScreen);
				steplength = Math.max(steplength, 1);
				steppos = steplength;
				count = plotAxisLayerPanel.getLayerCount();
				stringMaxLength = 0;
				for (i = 0; i < count; i++) {
					layer = plotAxisLayerPanel.getLayerAtIndex(i);
					if (layer.isLayerVisible() && layer.isLayerReady()) {
						((PlotXserieAxis) plotXaxis).collectDescriptions(((DendogramLayer) layer).getLastNode());
						// The widest text is measured over the tick list of the y range, which is
						// locked while it is iterated.
						v = getRange(1, 0).getTickList();
						synchronized (v) {
							it = v.iterator();
							while (it.hasNext()) {
								ip = it.next();
								length = fm.stringWidth(ip.text);
								if (stringMaxLength < length) {
									stringMaxLength = length;
								}
							}
						}
					}
				}
				// Scale the x axis text to fit both the label spacing and the axis height
				length = plotXaxis.getHeight() - 3 * textRelative;
				// The x text scale is the smaller of two fits: label spacing over font height, and
				// axis height over the widest text, each with a 0.9 margin. Example: spacing 25
				// and font height 12 give 1.875, height 72 and width 60 give 1.08, so 1.08 is
				// used. A widest text of 0 makes scale2 infinite, so relNeed wins.
				relNeed = spaceOnScreen * 0.9 / fm.getHeight();
				scale2 = length * 0.9 / stringMaxLength;
				if (relNeed > scale2) {
					this.textXaxisRelative = scale2;
				} else {
					this.textXaxisRelative = relNeed;
				}
				// The x text scale never drops below 0.9.
				if (this.textXaxisRelative < 0.9) {
					this.textXaxisRelative = 0.9;
				}
			}
		}
		this.textRelative = this.textXaxisRelative;
		if (plotYaxis != null) {
			stringMaxLength = 0;
			v = getRange(1, 0).getTickList();
			synchronized (v) {
				it = v.iterator();
				while (it.hasNext()) {
					ip = it.next();
					length = fm.stringWidth(ip.text);
					if (stringMaxLength < length) {
						stringMaxLength = length;
					}
				}
			}
			// Limit the text size to what fits in the y axis width
			length = plotYaxis.getWidth() - 5 * textRelative;
			// The y-axis width, less a 5 * textRelative margin, caps the scale with a 0.97 margin.
			scale2 = length * 0.97 / stringMaxLength;
			if (this.textRelative > scale2) {
				this.textRelative = scale2;
			}
		}

		// The caller's textRelative caps the result, but the floor of 1.2 is applied last and
		// wins; a caller value of 1.0 still ends at 1.2.
		if (this.textRelative > textRelative) {
			this.textRelative = textRelative;
		}

		if (this.textRelative < 1.2) {
			this.textRelative = 1.2;
		}
	}

	@Override
	public int getHandWidth() {
		return 3;
	}

	@Override
	public byte getTreeType() {
		return 9;
	}

	@Override
	protected String getToolTip(ZoneLeaf leaf) {
		// Builds an HTML table with the layer name, its comment, the description and, for inner
		// nodes, the distance taken from Y; leaves that are not ZoneMST get null.
		if (leaf instanceof ZoneMST) {
			ZoneMST mst = (ZoneMST) leaf;
			StringBuilder info = new StringBuilder(10);
			info.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
			AbstractAxisLayer source = leaf.getLayer();
			if (source != null) {
				info.append("<tr><th colspan=\"2\">").append(source).append("</th></tr>");
				String str = source.getComment(leaf, "<br>");
				if (str != null) {
					info.append("<tr><td colspan=\"2\">").append(str).append("</td></tr>");
				}
			}
			info.append("<tr><td>Descr:</td><td>").append(leaf.getDescription()).append("</td></tr>");
			if (mst.hasChildren()) {
				info.append("<tr><td>Distance:</td><td>").append(NiceDataFormat.toString(mst.getY()));
				info.append("</td></tr>");
			}
			info.append("</table></html>");
			return info.toString();
		} else {
			return null;
		}
	}

	@Override
	public String getInfoAtCords(AbstractAxisLayer layer, int x, int y) {
		// Falls back to the first layer when no layer is given.
		if (layer == null) {
			layer = getLayer(0);
		}
		ZoneMST leaf = (ZoneMST) getLeafAtIndex(layer, x, y);
		StringBuilder info = new StringBuilder(20);
		// Only nodes of type 0 produce text; any other hit, or no hit, returns an empty string.
		if ((leaf != null) && (leaf.getType() == 0)) {
			if (layer != null) {
				info.append(layer).append("\n");
				String str = layer.getComment(leaf);
				if (str != null) {
					info.append(str).append("\n");
				}
				info.append("Descr: ").append(leaf.getDescription()).append("\n");
			}
			if (leaf.hasChildren()) {
				info.append("Distance: ").append(NiceDataFormat.toString(leaf.getY())).append("\n");
			}
			// X and Y are read with getValue, indices 0 and 1.
			info.append("X: ").append(NiceDataFormat.toString(leaf.getValue((byte) 0))).append("\n");
			info.append("Y: ").append(NiceDataFormat.toString(leaf.getValue((byte) 1))).append("\n");
		}
		return info.toString();
	}

	@Override
	public void translateToScreenInt(ZoneLeaf point, int[] data, int width) {
		// Maps the node's own X and Y through the plot ground into the caller's int array.
		plotGround.translateToScreenInt(data, ((ZoneMST) point).getX(), ((ZoneMST) point).getY(), width);
	}
}
