/*
 * Lets a mouse press in the blank area to the right of a tree row select that row, imitating
 * plain, Ctrl and Shift clicks. Presses on the node's own bounds are returned from without
 * changes, so the tree's normal handling deals with them.
 */
package se.telsatia.map.common.swing.tree;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

/**
 * Enables tree node selection from mouse-event to the right of the tree node
 */
public class WideMouseListener extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
        if (!(e.getSource() instanceof JTree)) {
            return;
        }

        JTree tree = (JTree)e.getSource();
        // With x fixed at 0, any height maps to the nearest row, so a press below the last row
        // still picks the last row.
        int row = tree.getClosestRowForLocation(0, e.getY());
        Rectangle cellRectangle = tree.getPathBounds(tree.getPathForRow(row));

        // Without bounds for the row there is nothing to compare the press position against.
        if (cellRectangle == null) {
            return;
        }

        if (e.getX() > (cellRectangle.x + cellRectangle.width)) {
            if (e.isControlDown()) {
                if (tree.isRowSelected(row)) {
                    tree.removeSelectionRow(row);
                } else {
                    tree.addSelectionRow(row);
                }
            } else if (e.isShiftDown()) {
                // Shift on a row that is already selected reduces the selection to that row.
                // Otherwise the range is filled between the clicked row and the array's first or
                // last entry. With rows [3,4,5], clicking row 1 adds rows 1 and 2, and clicking
                // row 8 adds rows 6, 7 and 8.
                int[] rows = tree.getSelectionRows();
                if (rows == null || rows.length == 0) {
                    tree.setSelectionRow(row);
                } else {
                    if (tree.isRowSelected(row)) {
                        for (int r : rows) {
                            if (r != row) {
                                tree.removeSelectionRow(r);
                            }
                        }
                    } else {
                        for (int i = row; i < rows[0]; i++) {
                            tree.addSelectionRow(i);
                        }
                        for (int i = rows[rows.length - 1] + 1; i <= row; i++) {
                            tree.addSelectionRow(i);
                        }
                    }
                }
            } else {
                tree.setSelectionRow(row);
            }
            // The event is consumed only when the press fell right of the node, marking it as
            // handled for listeners that check isConsumed.
            e.consume();
        }
    }
}
