/*
 * Adds copy and paste between a JTable and the system clipboard, from the keyboard and from a
 * context menu. The constructor binds key strokes for whichever of copy and paste are enabled, and
 * those strokes reach actionPerformed. addToPopupMenu adds matching menu entries. Keyboard
 * commands pass -1 as the column, so the table's own selected column is used, while menu entries
 * pass the column reported by the menu. Copy joins the selected rows into newline-separated,
 * tab-separated text read through the table's BreezeTableModel. Paste splits clipboard text the
 * same way and writes it into cells starting at the selected cell.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Main_GUI;

public class BreezeTableActions implements ActionListener {

    /**
     * Fetched once in the constructor and used for both copying and pasting.
     */
    private final Clipboard system;
    /**
     * These flags control both the key bindings and actionPerformed, so a command whose direction
     * is disabled is ignored.
     */
    private final boolean cancopy;
    private final boolean canpaste;
    private final JTable table;

    public BreezeTableActions(JTable extendsScrollTable, boolean cancopy, boolean canpaste) {
        system = Toolkit.getDefaultToolkit().getSystemClipboard();
        table = extendsScrollTable;
        this.cancopy = cancopy;
        this.canpaste = canpaste;
        if (cancopy) {
            // "Copy" is bound to Ctrl+C and "CopyColumn" to Ctrl+Shift+C; a later registration for
            // the same stroke would replace the earlier one.
            table.registerKeyboardAction(this, "Copy", Main_GUI.getCtrlStroke(KeyEvent.VK_C),
                    JComponent.WHEN_FOCUSED);
            table.registerKeyboardAction(this, "CopyColumn",
                    KeyStroke.getKeyStroke(KeyEvent.VK_C, Main_GUI.getCntrKey() | InputEvent.SHIFT_DOWN_MASK),
                    JComponent.WHEN_FOCUSED);
        }
        if (canpaste) {
            table.registerKeyboardAction(this, "Paste", Main_GUI.getCtrlStroke(KeyEvent.VK_V),
                    JComponent.WHEN_FOCUSED);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (cancopy && event.getActionCommand().compareTo("Copy") == 0) {
            copySelectionToClipboard(false, -1);
        } else if (cancopy && event.getActionCommand().compareTo("CopyColumn") == 0) {
            copySelectionToClipboard(true, -1);
        } else if (canpaste && event.getActionCommand().compareTo("Paste") == 0) {
            copyFromClipboardIntoTable(-1);
        }
    }

    public void addToPopupMenu(BreezeContextMenu popupDialog) {
        // The separator is only added when the menu already has items, so the menu never starts
        // with a separator.
        if ((cancopy || canpaste) && popupDialog.getItems() > 0) {
            popupDialog.addSeparator();
        }
        if (cancopy) {
            popupDialog.addButtonCloseClick("Copy", () -> {
                copySelectionToClipboard(false, popupDialog.getSelectedColumn());
            });
            popupDialog.addButtonCloseClick("Copy Column", () -> {
                copySelectionToClipboard(true, popupDialog.getSelectedColumn());
            });
        }
        if (canpaste) {
            popupDialog.addButtonCloseClick("Paste", () -> {
                copyFromClipboardIntoTable(popupDialog.getSelectedColumn());
            });
        }
    }

    @SneakyThrows
    private void copyFromClipboardIntoTable(int selectedColumn) {
        // Interpret the clipboard and put the values into the table
        int startRow = table.getSelectedRow();
        // A negative column, as sent by the keyboard path, falls back to the table's selected
        // column. Without a selected row and column there is no anchor cell, and the paste does
        // nothing.
        int startCol = selectedColumn >= 0 ? selectedColumn : table.getSelectedColumn();

        if ((startRow >= 0) && (startCol >= 0)) {
            Transferable contents;
            // AWT throws IllegalStateException while the clipboard is unavailable, so the read is
            // retried once after 50 ms. A second failure propagates, and @SneakyThrows lets the
            // checked exceptions from getTransferData pass without being declared.
            try {
                contents = system.getContents(null);
            } catch (IllegalStateException ignored) {
                ThreadUtil.sleep(50L);
                contents = system.getContents(null);
            }
            // Non-text content is reported to the user as an information message, not written into
            // the table.
            if ((contents == null) || (!contents.isDataFlavorSupported(DataFlavor.stringFlavor))) {
                throw new ErrorHandler.InformationMessageException("Contents in clip board not applicable");
            }
            String tstring = "";
            String rowstring, value;
            tstring = (String) contents.getTransferData(DataFlavor.stringFlavor);

            // Example: pasting "1,5\t2\n3" at row 2, column 1 sets (2,1)="1.5", (2,2)="2" and
            // (3,1)="3". Commas become dots, and values that fall past the last row or column are
            // skipped.
            String[] linebreakStringArray = tstring.split("\n");

            String[] tabbedStringArray;

            for (int rowCounter = startRow; rowCounter < startRow + linebreakStringArray.length; rowCounter++) {
                rowstring = linebreakStringArray[rowCounter - startRow];
                tabbedStringArray = rowstring.split("[\t]");

                for (int colCounter = startCol; colCounter < startCol + tabbedStringArray.length; colCounter++) {
                    value = tabbedStringArray[colCounter - startCol].replace(",", ".");

                    if (rowCounter < table.getRowCount() && colCounter < table.getColumnCount()) {
                        table.setValueAt(value, rowCounter, colCounter);
                    }
                }
            }
        }
    }

    private void copySelectionToClipboard(boolean useSelectedColumn, int selectedColumn) {
        int[] rows = table.getSelectedRows();
        int[] columns = getColumnsToCopy(table, useSelectedColumn, selectedColumn);

        if ((rows.length >= 0) && (columns.length >= 0)) {
            StringBuilder sbf = new StringBuilder();

            // The static overload builds the text, and this method only publishes it.
            copySelectionToClipboard(sbf, table, rows, columns);

            StringSelection stsel = new StringSelection(sbf.toString());
            // The same StringSelection is passed as both the contents and the clipboard owner.
            system.setContents(stsel, stsel);
        }
    }

    /**
     * With useSelectedColumn this returns one column: the given column if it is non-negative,
     * otherwise the table's selected column, or an empty array if there is none. Without it, every
     * column index from 0 to the column count minus one is returned.
     */
    private int[] getColumnsToCopy(JTable source, boolean useSelectedColumn, int column) {
        if (useSelectedColumn) {
            if (column >= 0) {
                return new int[]{column};
            }
            int selectedColumn = table.getSelectedColumn();
            if (selectedColumn < 0) {
                return new int[]{};
            }
            return new int[]{selectedColumn};
        }
        int[] columns = new int[source.getColumnCount()];
        for (int i = 0; i < source.getColumnCount(); i++) {
            columns[i] = i;
        }
        return columns;
    }

    /**
     * The model must implement BreezeTableModel, or the cast throws ClassCastException. A newline
     * goes before every row after the first, even when the row is skipped, so a row with a null
     * entry object appears as an empty line. A null cell leaves an empty field between tabs.
     * Example: rows {0,2} and columns {0,1} give "a\tb\nc\td".
     */
    private static void copySelectionToClipboard(StringBuilder output, JTable source, int[] rows, int[] columns) {
        BreezeTableModel model = (BreezeTableModel) source.getModel();
        Object objectAt;
        for (int r = 0; r < rows.length; r++) {
            if (r > 0) {
                output.append("\n");
            }
            objectAt = model.getObjectAt(rows[r]);
            if (objectAt == null) {
                continue;
            }
            for (int c = 0; c < columns.length; c++) {
                if (c > 0) {
                    output.append("\t");
                }
                Object obj = source.getValueAt(rows[r], columns[c]);
                if (obj != null) {
                    // Values of rows whose entry object resolves to a Sample are formatted by
                    // ReportUtils. Other values use String.valueOf.
                    Sample sample = Sample.getSample(objectAt);
                    String value;
                    if (sample != null) {
                        value = ReportUtils.getStringValue(obj, sample);
                    } else {
                        value = String.valueOf(obj);
                    }
                    if (value != null && value.length() != 0) {
                        output.append(value);
                    }
                }
            }
        }
    }
}
