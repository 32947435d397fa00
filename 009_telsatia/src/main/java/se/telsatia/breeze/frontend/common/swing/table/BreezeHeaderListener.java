/*
 * Turns mouse presses and drags on a row header (a JList) or on the table's column header into
 * selections on one ListSelectionModel. At the same time it selects the whole other axis, so that
 * entire rows or entire columns are highlighted. The isrow flag chooses which header is used and
 * which dimension is indexed. The keydown flag links a press to the drags that follow it, and key
 * presses are passed on to the table. An optional header model can supply the row and column
 * counts in place of the table.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class BreezeHeaderListener extends MouseAdapter implements MouseMotionListener, KeyListener {
    private final BreezeTable table;
    private final JList rowHeader;
    /**
     * Set on any press that hits a valid index and cleared only by a left-button release; drags
     * extend the selection only while it is true.
     */
    private boolean keydown = false;
    private final ListSelectionModel selection;
    private final ListSelectionModel oppositeselection;
    private final boolean isrow;
    private TableModel headerModel = null;

    /**
     * $selection is the model for the axis this header selects, and $oppositeselection is the
     * model for the other axis, which is filled completely on every pick.
     */
    public BreezeHeaderListener(BreezeTable $table, JList $rowHeader, boolean row, ListSelectionModel $selection, ListSelectionModel $oppositeselection) {
        table = $table;
        rowHeader = $rowHeader;
        selection = $selection;
        oppositeselection = $oppositeselection;
        isrow = row;
    }

    public void keyPressed(KeyEvent e) {
        table.processEvent(e);
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * A left drag after a press extends the range from the anchor to the index under the pointer,
     * as a shift-click does. It then scrolls the row (at column 0) or the column (at row 0) into
     * view.
     */
    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && keydown) {
            int index = getIndexFromPoint(e.getPoint());
            if (index == -1) {
                return;
            }
            keydown = true;
            selectInterval(index, true, false);
            Rectangle rect = table.getCellRect(isrow ? index : 0, isrow ? 0 : index, true);
            table.scrollRectToVisible(rect);
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        int index = getIndexFromPoint(e.getPoint());
        if (index == -1) {
            return;
        }
        keydown = true;
        // A left click always selects. Other buttons change the selection only when they land on
        // an unselected index, so a right click inside an existing multi-selection keeps it.
        if (SwingUtilities.isLeftMouseButton(e) || !selection.isSelectedIndex(index)) {
            selectInterval(index, e.isShiftDown(), e.isControlDown());
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            keydown = false;
        }
    }

    /**
     * Applies a plain, shift or control selection at index and returns the index after clamping.
     */
    public int selectInterval(int index, boolean shift, boolean cntr) {
        int count;
        int max;
        // For a row header, count is the number of columns (the opposite axis) and max is the
        // number of rows; for a column header the two are swapped.
        if (headerModel == null) {
            count = table.getColumnCount();
            max = table.getRowCount();
            if (!isrow) {
                count = table.getRowCount();
                max = table.getColumnCount();
            }
        } else {
            count = headerModel.getColumnCount();
            max = headerModel.getRowCount();
            if (!isrow) {
                count = headerModel.getRowCount();
                max = headerModel.getColumnCount();
            }
        }
        // Clamps to 0..max-1; for example, with max = 5 an index of 7 becomes 4.
        if (index < 0) {
            index = 0;
        }
        if (index >= max) {
            index = max - 1;
        }
        if (count != 0) {
            oppositeselection.setSelectionInterval(0, count - 1);
        }
        // Shift with no anchor acts as a plain click. Otherwise the old anchor-to-lead range is
        // undone and the anchor-to-index range is given the anchor's state. Example: anchor 2
        // selected, lead 5, index 3 removes 2..5 and then adds 2..3.
        if (shift) {
            int anchor = selection.getAnchorSelectionIndex();
            int lead = selection.getLeadSelectionIndex();
            if (anchor == -1) {
                selection.setSelectionInterval(index, index);
            } else {
                // While valueIsAdjusting is true, listeners can treat the remove and add as one
                // change; the previous flag is put back afterwards.
                boolean oldValue = selection.getValueIsAdjusting();
                selection.setValueIsAdjusting(true);
                boolean anchorSelected = selection.isSelectedIndex(anchor);
                if (lead != -1) {
                    if (anchorSelected) {
                        selection.removeSelectionInterval(anchor, lead);
                    } else {
                        selection.addSelectionInterval(anchor, lead);
                    }
                }
                if (anchorSelected) {
                    selection.addSelectionInterval(anchor, index);
                } else {
                    selection.removeSelectionInterval(anchor, index);
                }
                selection.setValueIsAdjusting(oldValue);
            }
        } else if (cntr) {
            // Control toggles the single index without touching the rest of the selection.
            if (selection.isSelectedIndex(index)) {
                selection.removeSelectionInterval(index, index);
            } else {
                selection.addSelectionInterval(index, index);
            }
        } else {
            selection.setSelectionInterval(index, index);
        }
        return index;
    }

    public void setHeaderModel(TableModel $headerModel) {
        headerModel = $headerModel;
    }

    /**
     * Returns -1 when selection on this axis is turned off, and callers then ignore the event.
     * Rows are located through the row-header list and columns through the table header.
     */
    private int getIndexFromPoint(Point p) {
        if (isrow) {
            if (!table.getRowSelectionAllowed()) {
                return -1;
            }
            return rowHeader.locationToIndex(p);
        }
        JTableHeader header = table.getTableHeader();
        TableColumnModel columns = header.getColumnModel();
        if (!columns.getColumnSelectionAllowed()) {
            return -1;
        }
        return header.columnAtPoint(p);
    }
}
