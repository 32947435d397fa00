/*
 * Installs keyboard navigation on a JTable through its input and action maps, with enableTabAction
 * as the entry point. Tab and Shift-Tab step the selection to the next or previous row, cell or
 * column, depending on which selection mode the table uses. Enter searches the cells row by row
 * and column by column, wrapping round, for the next editable cell, then selects it and starts its
 * editor. selectNextEditableCell runs the same wrapping search from a position the caller gives
 * but only changes the selection. The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they
 * also fire while a cell editor inside the table has focus.
 */
package se.telsatia.map.common.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class TableAction {

    /***
     * Adds Tab and Enter key actions to move to the next cell, Enter also
     * activating the editor of the next editable cell
     * @param table
     */
    public static void enableTabAction(JTable table) {
        // Input and action maps are Swing state, so they are changed on the event dispatch thread.
        // Off that thread the work is queued, and this method returns before the bindings exist.
        if (SwingUtilities.isEventDispatchThread()) {
            setTabAction(table);
            setEnterAction(table);
        } else {
            SwingUtilities.invokeLater(
                    () -> {
                        setTabAction(table);
                        setEnterAction(table);
                    }
            );
        }
    }

    /**
     * Binds the Enter key to jump to the next editable cell in the table
     * @param table
     */
    private static void setEnterAction(JTable table) {
        // A binding in the table's own input map takes precedence over the look-and-feel's Enter
        // binding for the same map.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "move-to-next-editable-cell");

        table.getActionMap().put("move-to-next-editable-cell", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The source is the table, because the action is looked up in that table's action
                // map.
                JTable tbl = (JTable) e.getSource();
                int row, column;


                if (tbl.isEditing()) {
                    // Get the cell currently being edited
                    row = tbl.getEditingRow();
                    // While editing, the search starts one column past the edited cell. If that
                    // equals the column count, the column loop is skipped and the search goes on
                    // at the next row.
                    column = tbl.getEditingColumn() + 1;
                } else {
                    // When the table is not editing, the search starts at the anchor cell itself,
                    // so an editable selected cell is edited where it is.
                    row = tbl.getSelectionModel().getAnchorSelectionIndex();
                    if (row == -1 && tbl.getRowCount() == 0) {
                        return;
                    }

                    column = tbl.getColumnModel().getSelectionModel().
                            getAnchorSelectionIndex();
                    if (column == -1 && tbl.getColumnCount() == 0) {
                        return;
                    }

                    // Columns only move when cell selection is enabled. Otherwise
                    // column is always 0.
                    if (!tbl.getCellSelectionEnabled()) {
                        // This overrides the anchor column, so the whole row is searched from its
                        // first column.
                        column = 0;
                    }
                }

                int rowCount = tbl.getRowCount();
                int columnCount = tbl.getColumnCount();
                boolean firstTime = true;
                // rowStart marks where the search began, so it stops the second time it reaches
                // that row. With 3 rows and 2 columns and the cell (1,1) being edited, the cells
                // checked are (2,0), (2,1), then after wrapping (0,0) and (0,1), and the search
                // stops on returning to row 1.
                int rowStart = Math.max(row, 0);
                boolean finished = false;

                mainloop:
                while (!finished) {
                    while (row < rowCount) {
                        if (row == rowStart) {
                            if (!firstTime) {
                                break mainloop;
                            } else {
                                firstTime = false;
                            }
                        }

                        while (column < columnCount) {
                            if (tbl.isCellEditable(row, column)) {
                                // After the selection is cleared, toggling the cell selects it, so
                                // it is left as the only selected cell. The editor is then started
                                // and focus goes back to the table so keys keep reaching these
                                // bindings.
                                tbl.clearSelection();
                                tbl.changeSelection(row, column, true, false);
                                tbl.editCellAt(row, column);
                                tbl.requestFocus();
                                finished = true;
                                break mainloop;
                            }
                            column++;
                        }
                        column = 0;
                        row++;
                    }
                    // Past the last row the search wraps to the top-left cell and goes on until it
                    // meets rowStart again.
                    row = 0;
                    column = 0;
                }
            }
        });
    }

    /**
     * Adds Tab key action to move between cells
     *
     * @param table the table
     */
    private static void setTabAction(JTable table) {
        // Tab and Shift-Tab share one action, which reads the direction from the event's
        // modifiers.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "move-to-next-valid-cell");
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK),
                "move-to-next-valid-cell");

        table.getActionMap().put("move-to-next-valid-cell",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JTable tbl = (JTable) e.getSource();

                        // next row select
                        if (tbl.getRowSelectionAllowed()
                                && !tbl.getColumnModel().getColumnSelectionAllowed()) {
                            ListSelectionModel sm = tbl.getSelectionModel();
                            int newRow = 0;
                            if (e.getModifiers() == KeyEvent.SHIFT_MASK) {
                                // previous row
                                if (sm.getAnchorSelectionIndex() > 0) {
                                    newRow = sm.getAnchorSelectionIndex() - 1;
                                } else {
                                    newRow = tbl.getRowCount() - 1;
                                }
                            } else {
                                if (sm.getAnchorSelectionIndex() < tbl.getRowCount() - 1) {
                                    newRow = sm.getAnchorSelectionIndex() + 1;
                                }
                            }
                            sm.setSelectionInterval(newRow, newRow);
                            // Column 0 is used only to get the row's rectangle for scrolling it
                            // into view.
                            tbl.scrollRectToVisible(tbl.getCellRect(newRow, 0, true));
                        }

                        // cell select
                        else if (tbl.getCellSelectionEnabled()) {
                            int row = tbl.getSelectionModel()
                                    .getAnchorSelectionIndex();
                            if (row == -1) {
                                if (tbl.getRowCount() == 0) {
                                    return;
                                } else {
                                    row = 0;
                                }
                            }

                            int column = tbl.getColumnModel().getSelectionModel()
                                    .getAnchorSelectionIndex();
                            if (column == -1) {
                                if (tbl.getColumnCount() == 0) {
                                    return;
                                } else {
                                    column = 0;
                                }
                            }

                            int rowCount = tbl.getRowCount();
                            int columnCount = tbl.getColumnCount();


                            // Each inner while returns on its first pass, so it acts as a test.
                            // Shift-Tab at (2,0) in a 3-column table gives column -1, then moves
                            // to (1,2). Shift-Tab at (0,0) runs out of rows and selects the last
                            // cell.
                            if (e.getModifiers() == KeyEvent.SHIFT_MASK) {
                                column = column - 1;
                                while (row > -1) {
                                    while (column > -1) {
                                        // changeSelection moves the anchor to this cell, which is
                                        // where the next Tab or Enter starts.
                                        tbl.changeSelection(row, column, true, false);
                                        tbl.requestFocus();
                                        return;
                                    }
                                    column = columnCount - 1;
                                    row = row - 1;
                                }
                                tbl.changeSelection(rowCount - 1, columnCount - 1, true, false);
                            } else {
                                // Tab at (1,2) in a 3-column table gives column 3, which fails the
                                // test, so it moves to (2,0). Tab on the last cell runs out of
                                // rows and selects (0,0).
                                column = column + 1;
                                while (row < rowCount) {
                                    while (column < columnCount) {
                                        tbl.changeSelection(row, column, true, false);
                                        tbl.requestFocus();
                                        return;
                                    }
                                    column = 0;
                                    row = row + 1;
                                }
                                tbl.changeSelection(0, 0, true, false);
                            }
                        }

                        // column select
                        else {
                            // Column mode works like row mode but on the column selection model,
                            // wrapping between the first and last column. Row 0 is used only to
                            // find the column's rectangle for scrolling.
                            ListSelectionModel sm = tbl.getColumnModel()
                                    .getSelectionModel();
                            int newColumn = 0;
                            if (e.getModifiers() == KeyEvent.SHIFT_MASK) {
                                // previous column
                                if (sm.getAnchorSelectionIndex() > 0) {
                                    newColumn = sm.getAnchorSelectionIndex() - 1;
                                } else {
                                    newColumn = tbl.getColumnCount() - 1;
                                }
                            } else {
                                if (sm.getAnchorSelectionIndex() < tbl.getColumnCount() - 1) {
                                    newColumn = sm.getAnchorSelectionIndex() + 1;
                                }
                            }
                            sm.setSelectionInterval(newColumn, newColumn);
                            tbl.scrollRectToVisible(tbl.getCellRect(0, newColumn, true));
                        }
                    }
                });

    }

    /**
     * Sets the selected cell according to current state
     *
     * @param table  the table element
     * @param rowIn  current row index
     * @param colIn  current col index
     */
    public void selectNextEditableCell(JTable table, int rowIn, int colIn) {

        // Runs the same wrapping search as the Enter action, starting from the row and column the
        // caller gives. It does not start an editor or request focus; the first editable cell
        // found becomes the only selected cell.
        int row, column;
        row = rowIn;
        // Stops when there is no row and the table has no rows to search.
        if (row == -1 && table.getRowCount() == 0) {
            return;
        }

        column = colIn;
        // Any column other than -1 moves one step right, so the given cell itself is not checked
        // on the first pass through its row.
        if (column == -1) {
            if (table.getColumnCount() == 0) {
                return;
            }
        } else {
            column = column + 1;
        }

        // Columns only move when cell selection is enabled. Otherwise
        // column is always 0.
        if (!table.getCellSelectionEnabled()) {
            // This also discards the one-column step above, so the search starts at column 0 of
            // the given row.
            column = 0;
        }


        int rowCount = table.getRowCount();
        int columnCount = table.getColumnCount();
        boolean firstTime = true;
        int rowStart = Math.max(row, 0);
        boolean finished = false;

        // With 2 rows and 3 columns where only (0,1) is editable, a call with (1,2) starts at
        // column 3. Row 1 yields nothing, the search wraps to row 0, skips (0,0) and selects
        // (0,1).
        mainloop:
        while (!finished) {
            while (row < rowCount) {
                if (row == rowStart) {
                    if (!firstTime) {
                        break mainloop;
                    } else {
                        firstTime = false;
                    }
                }

                while (column < columnCount) {
                    if (table.isCellEditable(row, column)) {
                        // With toggle and extend both false, the selection is replaced by this
                        // single cell and the anchor moves to it.
                        table.changeSelection(row, column, false, false);
                        finished = true;
                        break mainloop;
                    }
                    column++;
                }
                column = 0;
                row++;
            }
            row = 0;
            column = 0;
        }
    }

}
