/*
 * Edits a depth-interval parameter as a two-column table of start and interval values, with file
 * import and export plus add and delete actions. IntervalTableModel holds the rows. It is loaded
 * from the parameter's interval rules and serialises the rows back to a
 * "start:interval;start:interval" string, which goes through the change callback after each edit,
 * add or delete. Imports bypass the table: the file is converted to the same string form, stored
 * in the parameter, and the table is then reloaded from the parameter's rules. Exports write the
 * rows as a tab-separated table with a header line.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class DepthIntervalInputPanel extends JPanel {

    private final IntervalTableModel tableModel;
    private final JTable intervalTable;

    public DepthIntervalInputPanel(Component parentComponent, Workflow workflow,
                                   DepthIntervalSegmentation.DepthIntervalParameter parameter,
                                   FunctionParameter.ChangeCallback callback) {

        super(new GridBagLayout());
        setOpaque(false);
        // The file field serves as the trigger for an open dialog. Its callback imports the chosen
        // file, and the dialog offers txt and csv filters plus all-supported and all-files
        // choices.
        final FileInputField fileInputFiled = new FileInputField(parentComponent, "Import intervals", "",
                fse -> importIntervals(parameter, callback, fse.getFile()), true) {
            @Override
            protected void customizeDialog(jopensaveDialog dialog) {
                dialog.addExtension("txt", "Text format");
                dialog.addExtension("csv", "CSV format");
                dialog.addAllSupported();
                dialog.addAllFiles();
            }
        };
        // Hiding the path text field means no path is shown. The empty label added in column 1
        // with weight 1 takes up the spare horizontal space.
        fileInputFiled.getInputField().getTextField().setVisible(false);
        fileInputFiled.getInputField().setLabelWidth(100);
        fileInputFiled.getInputField().add(new JLabel(""),
                new GridBagConstraints(1, 0, 1, 1, 1, 1,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(fileInputFiled, GridBagHelper.create(getComponentCount(), new Insets(6, 0, 0, 0)));
        add(new BreezeSeparator(), GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));

        final String unit = workflow.getDefaultUnit().getUnit();
        tableModel = new IntervalTableModel(unit, parameter, callback);

        // --- JTable Setup ---
        // 1. Create JTable and apply style before adding to scrollpane
        intervalTable = new JTable(tableModel) {
            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                // Selecting all text is deferred with invokeLater so it runs after the editor has
                // been installed and the click that started editing has been handled; typing then
                // replaces the old value.
                Component c = super.prepareEditor(editor, row, column);
                if (c instanceof JTextField txt) {
                    SwingUtilities.invokeLater(txt::selectAll); // select all when editing by clicking
                }
                return c;
            }
        };
        intervalTable.setRowHeight(20);
        final BreezeTheme theme = BreezeTheme.getInstance();
        intervalTable.setBackground(theme.getPanelBackground());
        intervalTable.setForeground(theme.getLabelForeground());
        intervalTable.setSelectionForeground(theme.getLabelForeground()); // no color then selected
        intervalTable.setSelectionBackground(theme.getSelectionBackground());
        intervalTable.setGridColor(theme.getTableGridColor());
        intervalTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        intervalTable.setFillsViewportHeight(true);
        intervalTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        intervalTable.setPreferredScrollableViewportSize(new Dimension(100, 400));
        final DecimalRenderer renderer = new DecimalRenderer();
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        // Both columns are drawn through DecimalRenderer, right-aligned.
        intervalTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        intervalTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        // 2. Set up Delete key binding
        setupDeleteKeyBinding(parameter, callback);

        // 3. Create the scroll pane and wrap the styled table

        final GridBagConstraints constraints = GridBagHelper.create(getComponentCount(), new Insets(6, 0, 0, 0));
        // Weights of 1 with BOTH fill let the scroll pane grow into the spare space in both
        // directions.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        add(new BreezeScrollPane.VerticalOnly(intervalTable), constraints);
        // The table starts with the rules already stored in the parameter.
        updateList(parameter.getIntervalRules());

        // --- Button Panel ---

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        final Border matteBorder = BorderFactory.createMatteBorder(
                2, 0, 0, 0, BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        panel.setBorder(matteBorder);
        panel.setOpaque(false);

        panel.add(EntryMainHelper.createButton("Add", "add", () -> handleAddAction(parameter, callback)));
        panel.add(EntryMainHelper.createButton("Delete Selected", "delete",
                () -> handleDeleteAction(parameter, callback)));
        // Export uses the same file field's save dialog, with a default name built from the
        // workflow name. The file is overwritten rather than appended to, and any write failure is
        // rethrown as an unchecked RuntimeException. The written text is the tab-separated form
        // with a header, using the workflow's default unit.
        panel.add(EntryMainHelper.createButton("Export", "file_save", () -> fileInputFiled.save(parentComponent,
                "Export intervals", workflow.getName() + "_Depth_Intervals.txt", file -> {
                    try (final BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                        writer.append(tableModel.getIntervals(workflow));
                    } catch (Exception err) {
                        throw new RuntimeException(err);
                    }
                })));

        panel.add(new BreezeSeparator());
        add(panel, GridBagHelper.createLast(getComponentCount(), new Insets(12, 0, 0, 0)));
    }

    /**
     * Appends a 0, 0 row and reports the new interval string through the callback. It then selects
     * the new row and scrolls it into view so it can be edited straight away.
     */
    private void handleAddAction(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback callback) {
        // 1. Add the default row data
        final double defaultStart = 0.0;
        final double defaultInterval = 0.0;
        tableModel.addRow(defaultStart, defaultInterval);

        // 2. Update the parameter/callback
        callback.changed(parameter, tableModel.getIntervals(), false);

        // 3. Select and scroll to the newly added row
        int newRowIndex = tableModel.getRowCount() - 1;
        if (newRowIndex >= 0) {
            selectAndScrollToRow(newRowIndex);
        }
    }

    /**
     * Deletes every selected row, reports the new string, then selects a nearby remaining row. An
     * empty selection does nothing. Example: with five rows and rows 2 and 3 selected, three rows
     * remain and row 1 is selected; deleting row 0 selects the new row 0.
     */
    private void handleDeleteAction(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback callback) {
        int[] selectedRows = intervalTable.getSelectedRows();

        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        // 1. Convert view indices to model indices and collect them
        List<Integer> modelIndices = new ArrayList<>();
        for (int viewRow : selectedRows) {
            // The table is built without a row sorter, so this conversion returns the same index.
            // It still keeps the deletion on model rows if a sorter is ever installed.
            modelIndices.add(intervalTable.convertRowIndexToModel(viewRow));
        }
        // 2. Sort in descending order for safe removal
        modelIndices.stream().distinct().sorted(Collections.reverseOrder()) // use distinct to be safe
                .forEach(tableModel::removeRow);
        // 3. Update the parameter/callback with the new interval string
        callback.changed(parameter, tableModel.getIntervals(), false);
        // 4. Restore selection
        int newRowCount = tableModel.getRowCount();
        if (newRowCount > 0) {
            // modelIndices still holds the indices from before deletion, so min gives the first
            // deleted row.
            int firstDeletedIndex = modelIndices.stream().min(Integer::compareTo).orElse(0);
            // Select the row before the first deleted one
            int newSelectedRow = Math.max(0, firstDeletedIndex - 1);
            // Ensure the index is valid
            if (newSelectedRow >= newRowCount) {
                newSelectedRow = newRowCount - 1;
            }
            selectAndScrollToRow(newSelectedRow);
        }
    }

    /**
     * Using the same start and end selects exactly one row and replaces any earlier selection; the
     * cell rectangle of column 0 in that row is then scrolled into view. rowIndex must lie between
     * 0 and rowCount - 1, or setRowSelectionInterval throws IllegalArgumentException.
     */
    private void selectAndScrollToRow(int rowIndex) {
        // 1. Select the row
        intervalTable.setRowSelectionInterval(rowIndex, rowIndex);
        // 2. Scroll to the row
        Rectangle cellRect = intervalTable.getCellRect(rowIndex, 0, true);
        intervalTable.scrollRectToVisible(cellRect);
    }

    private void setupDeleteKeyBinding(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback callback) {
        // Map the delete key to the row deletion action
        final int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        final InputMap inputMap = intervalTable.getInputMap(condition);
        final ActionMap actionMap = intervalTable.getActionMap();

        final KeyStroke deleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        inputMap.put(deleteKey, "DeleteIntervalRow");

        actionMap.put("DeleteIntervalRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleDeleteAction(parameter, callback);
            }
        });
    }

    /**
     * Converts a text file into the parameter's "start:interval;" string, stores it, reloads the
     * table from the parameter's rules and reports it with true. The delimiter is taken from the
     * first line, and the number of fields on that line chooses the mode. A first line whose first
     * field is text is treated as a header and skipped. An empty file returns with no change.
     * Unlike getIntervals, this writes each entry with a trailing ";".
     */
    private void importIntervals(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback callback, File file) {
        StringBuilder sb = new StringBuilder();
        String currRow1 = null;
        int FormatMode = -1;
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            if (lines.isEmpty()) return;
            currRow1 = lines.getFirst().trim(); // Get first line
            String sep = Reference.getDelimiter(currRow1); // Find separator
            FormatMode = currRow1.split(sep).length; // Split first row on separator
            if (FormatMode > 2) return;
            boolean skipFirstRow = false;
            if (RtDataFormat.isText(currRow1.split(sep)[0])) { // if the first item in first row is text
                skipFirstRow = true; // Do not read first row in for loop below
            }
            String[] rowValues = null;
            for (int i = skipFirstRow ? 1 : 0; i < lines.size(); i++) {
                String currRow = lines.get(i);
                currRow = currRow.trim();
                String[] values = currRow.split(sep); // Split read line on separator
                // Two columns are copied as given; a line with fewer values is skipped. A first
                // line with more than 2 columns leaves the parameter unchanged.
                if (FormatMode == 2) {
                    if (values.length < 2) continue;
                    sb.append(values[0].trim());
                    sb.append(":");
                    sb.append(values[1].trim());
                    sb.append(";");

                } else if (FormatMode == 1) {
                    // One-column files list starts only. Each interval is the next start minus the
                    // previous one, so an entry is written when the following row is read.
                    // Example: starts 0, 10 and 25 give an entry for 0 with interval 10 and one
                    // for 10 with interval 15; the last start has no next value and gets no entry.
                    if (rowValues != null) {
                        String done = rowValues[0].trim();
                        double fst = RtDataFormat.toNumber(done);
                        double snd = RtDataFormat.toNumber(values[0].trim());
                        sb.append(done);
                        sb.append(":");
                        sb.append(RtDataFormat.toStringAll(snd - fst));
                        sb.append(";");
                    }
                    rowValues = values;
                }
            }


        } catch (IOException e) {
            // Read failures are rethrown unchecked. Parse errors such as bad numbers are not
            // caught here.
            throw new RuntimeException(e);
        }

        // The table is reloaded from the parameter after setValueStr, not from the lines read
        // here.
        final String text = sb.toString();
        parameter.setValueStr(text);
        updateList(parameter.getIntervalRules());
        callback.changed(parameter, text, true);
    }

    private void updateList(List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> intervalRules) {
        tableModel.setRules(intervalRules);
    }

    /**
     * Custom TableModel to hold the 'Start' and 'Interval' data
     */
    private static class IntervalTableModel extends AbstractTableModel {

        /**
         * The unit is fixed at construction and used only in the column headers.
         */
        private final String unit;
        private final DepthIntervalSegmentation.DepthIntervalParameter parameter;
        private final FunctionParameter.ChangeCallback changeCallback;
        /**
         * The table's only row store; its indices are model row indices. setValueAt edits each
         * RowData in place.
         */
        private final List<RowData> dataList = new ArrayList<>();

        private static class RowData {
            double start;
            double interval;

            RowData(double start, double interval) {
                this.start = start;
                this.interval = interval;
            }
        }

        public IntervalTableModel(String unit, DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
            this.unit = unit;
            this.parameter = parameter;
            this.changeCallback = changeCallback;
        }

        /**
         * Replaces all rows with the rules' startingFrom and magnitudePerInterval values and fires
         * a full data change. It does not notify the callback.
         */
        public void setRules(List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> rules) {
            dataList.clear();
            for (DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule rule : rules) {
                dataList.add(new RowData(rule.startingFrom(), rule.magnitudePerInterval()));
            }
            fireTableDataChanged();
        }

        public void addRow(double start, double interval) {
            dataList.add(new RowData(start, interval));
            fireTableRowsInserted(dataList.size() - 1, dataList.size() - 1);
        }

        /**
         * Indices outside 0 to size - 1 are ignored, so a stale index does not throw here.
         */
        public void removeRow(int row) {
            if (row >= 0 && row < dataList.size()) {
                dataList.remove(row);
                fireTableRowsDeleted(row, row);
            }
        }

        @Override
        public int getRowCount() {
            return dataList.size();
        }

        @Override
        public int getColumnCount() { // Start and Interval
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Start (" + unit + ")" : "Interval (" + unit + ")";
        }

        @Override
        public Object getValueAt(int row, int column) {
            RowData rowData = dataList.get(row);
            return column == 0 ? rowData.start : rowData.interval;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true; // Both columns are editable
        }

        /**
         * Input is parsed with Double.parseDouble, which accepts surrounding whitespace and forms
         * such as 1e3. Text that does not parse leaves the cell unchanged with no message. On
         * success the whole row list is serialised again, stored in the parameter and reported
         * with false.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            try {
                // Use Double.parseDouble for mathematical value
                double newValue = Double.parseDouble(aValue.toString());
                RowData rowData = dataList.get(row);

                if (column == 0) {
                    rowData.start = newValue;
                } else {
                    rowData.interval = newValue;
                }
                fireTableCellUpdated(row, column);
                final String intervals = getIntervals();
                parameter.setValueStr(intervals);
                changeCallback.changed(parameter, intervals, false);
            } catch (NumberFormatException e) {
                // Ignore invalid input
            }
        }

        private String getIntervals() {
            return getIntervals(null);
        }

        private String getIntervals(Workflow workflowOrNull) {
            // Without a workflow: "start:interval;start:interval"; with one: a tab-separated table with a header
            StringBuilder sb = new StringBuilder();
            final boolean rowDelimiter = workflowOrNull != null;
            if (rowDelimiter) {
                // The export header reads the unit from the workflow again rather than using the
                // unit field.
                final String unit = workflowOrNull.getDefaultUnit().getUnit();
                sb.append("Start (").append(unit).append(")\t");
                sb.append("Interval (").append(unit).append(")\n");
            }
            // Example: rows (0, 10.5) and (5, 2) give "0.0:10.5;5.0:2.0" without a workflow,
            // because getValueAt returns boxed doubles that print through Double.toString. The
            // separator is written before every row except the first, so there is none at the end.
            for (int i = 0; i < getRowCount(); i++) {
                if (i > 0) {
                    sb.append(rowDelimiter ? "\n" : ";");
                }
                sb.append(getValueAt(i, 0));
                sb.append(rowDelimiter ? "\t" : ":");
                sb.append(getValueAt(i, 1));
            }
            return sb.toString();
        }
    }

    /**
     * Formats numeric cells with RtDataFormat.
     */
    private static class DecimalRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Number values are replaced by the string from RtDataFormat.toString(d, 10) before
            // the default renderer handles them; other values are drawn unchanged.
            if (value instanceof Number number) {
                double d = number.doubleValue();
                value = RtDataFormat.toString(d, 10);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
