/*
 * Tree cell renderer that shows a node's own icon and tooltip and outlines nodes a DataBrowser
 * reports as marked. For an AbstractComponentNode with no icon it paints the node's AbstractPaint
 * as a scaled preview. getTreeCellRendererComponent stores per-row state in fields that the
 * following paintComponent call reads.
 */
package se.telsatia.map.components.tree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.BrowserElement;
import se.telsatia.map.main.DataBrowser;

@SuppressWarnings("serial")
public class CustomNodeRenderer extends DefaultTreeCellRenderer {

	public static final float dash1[] = {5.0f};
	public static final BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f,
			dash1, 0.0f);
	public static final BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f);

	private AbstractComponentNode componentNode;

	private boolean expanded = false;
	private boolean leaf = false;

	private byte marked = 0;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// For a BrowserElement the data item's own leaf flag replaces the tree's, and the default
		// icon is then chosen from it.
		if (leaf && (value instanceof BrowserElement)) {
			DataTreeInterface dti = ((BrowserElement) value).getDataTreeInterface();
			if (dti != null) {
				leaf = dti.isLeaf(); // Overwrite leaf here when browser
										// is enabled
			}
		}

		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (tree instanceof DataBrowser) {
			marked = ((DataBrowser) tree).isMarked((BrowserElement) value);
			// A mark of 1 is dropped on expanded rows; 0 means no outline.
			if (marked == 1 && expanded)
				marked = 0;
		} else {
			marked = 0;
		}

		this.componentNode = null;
		this.expanded = expanded;
		this.leaf = leaf;
		setFont(tree.getFont());

		if (value instanceof CustomNodeInterface) {
			if (value instanceof AbstractComponentNode)
				this.componentNode = (AbstractComponentNode) value;

			ImageIcon icon = ((CustomNodeInterface) value).getIcon((byte) (expanded ? 1 : 0));
			if (icon != null) {
				setIcon(icon);
				// The icon wins, so the paint preview is drawn only when the node supplies no
				// icon.
				componentNode = null;
			}
			setToolTipText(((CustomNodeInterface) value).getToolTipText());

		}
		return this;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (marked > 0) {
			Graphics2D g2d = (Graphics2D) g;

			// Mark 1 gets a dashed red border; other positive marks use the Graphics' current
			// stroke.
			if (marked == 1)
				g2d.setStroke(dashed);
			g.setColor(Color.red);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}

		if (componentNode != null) {
			AbstractPaint paint = componentNode.getPaint();
			if (paint != null) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Dimension dim = paint.getDimension();

				double yScale = 1;
				double top = 5.0;
				double scale = 0.5;
				double left = 3.0;

				if (expanded && !leaf) {
					yScale = 0.8;
					top = 7.0;
				}
				if (leaf) {
					scale = 0.8;
					top = 0;
					left = 0;
					if (getBackground() != null) {
						g2d.setColor(Color.white);
						g2d.fillRect(0, 0, 20, getHeight());
					}
				}

				// x holds the paint's height and y its width; the larger side is scaled to the row
				// height, and a wider shape is reduced by 0.85. A paint 20 wide and 10 high in a
				// 16 pixel row gives max 17 and scale 0.5*16/17, about 0.47, or about 0.75 for a
				// leaf.
				double x = dim.height;
				double y = dim.width;

				double max = (x > y) ? x : y * 0.85;
				scale *= getHeight() / max;

				// The transform is restored after painting so the translation and scaling do not
				// carry into later drawing.
				AffineTransform at = g2d.getTransform();
				g2d.translate(left, top);
				g2d.scale(scale, scale * yScale);

				paint.paintComponent(g2d);
				g2d.setTransform(at);
			}
		}
	}
}
