/*
 * A tree cell renderer that paints the selection highlight across the full visible width of the
 * tree, not just behind the node label. Each call for a cell stores the tree so that
 * paintComponent can reach the viewport holding it. The renderer is non-opaque with null
 * backgrounds, so only this custom fill is drawn behind the label.
 */
package se.telsatia.map.common.swing.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;

import javax.swing.JTree;
import javax.swing.JViewport;

import se.telsatia.map.components.tree.CustomNodeRenderer;

/**
 * Enables selection to cover the entire width of the tree
 */
public class WideNodeRenderer extends CustomNodeRenderer {

    /**
     * This is set by every getTreeCellRendererComponent call before painting, and paintComponent
     * reads it.
     */
    private JTree tree;

    public WideNodeRenderer() {
        super();
        setOpaque(false);
        setBackground(null);
        setBackgroundNonSelectionColor(null);
    }

    @Override
    public Color getBackground() {
        // Always null, so the renderer reports no background colour of its own behind the label.
        return null;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                  boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        this.tree = tree;
        return super.getTreeCellRendererComponent(tree, value, isSelected,
                isExpanded, isLeaf, row, hasFocus);
    }

    @Override
    public void paintComponent(Graphics g) {

        if (selected) {
            Color bColor = getBackgroundSelectionColor();
            if (bColor != null) {
                Shape clip = g.getClip();
                // The tree must sit directly inside a JViewport, as it does inside a JScrollPane,
                // or this cast fails.
                JViewport vp = (JViewport) tree.getParent();
                Point p = vp.getViewPosition();

                int cx = (int) clip.getBounds().getX();
                // The clip is widened to the viewport's right edge in renderer coordinates. With a
                // viewport 300 wide, the renderer at x 40, view position 0 and clip x 0, the width
                // is 260, reaching the tree's x 300.
                g.setClip(cx, 0, vp.getWidth() - this.getX() + (int) p.getX() - cx, (int)clip.getBounds().getHeight());
                g.setColor(bColor);
                g.fillRect(0, 0, tree.getWidth(), getHeight());
                // The original clip is restored so the label below is drawn within its usual
                // bounds.
                g.setClip(clip);
            }
        }

        // Finally draw the content
        super.paintComponent(g);
    }

}
