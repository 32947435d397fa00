/*
 * Edits a depth interval parameter as a two-column table of start depth and interval length, with
 * column headers in the workflow's default unit. IntervalTableModel holds the rows and, after each
 * cell edit, writes them back to the parameter as text of the form start:interval joined by
 * semicolons and reports that text through the change callback. The Add, Delete Selected and
 * Delete-key actions change only the model rows and report the new text. Import reads a text or
 * CSV file into the same text form, stores it on the parameter and reloads the rows from the
 * parameter's parsed rules; Export writes the rows tab-separated under a header line. A hidden
 * FileInputField supplies the file dialogs for both.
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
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
    /**
     * Row data of the table; also produces the interval text reported after each change.
     */
    private final IntervalTableModel tableModel;
    private final JTable intervalTable;

    public DepthIntervalInputPanel(Component owner, Workflow workflow, DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
        super(new GridBagLayout());

        setOpaque(false);

        // The field's text box and the field itself are hidden below, so it serves only to open
        // the file dialogs behind the Import and Export buttons; a chosen import file goes to
        // importIntervals.
        FileInputField importIntervals = new FileInputField(owner, "Import intervals", "", e -> importIntervals(parameter, changeCallback, e.getFile()), true) {
            @Override
            protected void customizeDialog(jopensaveDialog dialog) {
                dialog.addExtension("txt", "Text format");
                dialog.addExtension("csv", "CSV format");
                dialog.addAllSupported();
                dialog.addAllFiles();
            }

             };
        importIntervals.getInputField().getTextField().setVisible(false);
        importIntervals.getInputField().setLabelWidth(100);
        // An empty label with horizontal weight in column 1 takes up the space left by the hidden
        // text field.
        importIntervals.getInputField().add(new JLabel(""),
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        importIntervals.setVisible(false);

        add(importIntervals, GridBagHelper.create(getComponentCount(), new Insets(6, 0, 0, 0)));
        add(new BreezeSeparator(), GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));

        String unit = workflow.getDefaultUnit().getUnit();
        tableModel = new IntervalTableModel(unit, parameter, changeCallback);
        // Selecting all text is queued with invokeLater so it runs after the editor is set up,
        // letting typed digits replace the old value instead of being appended to it.
        intervalTable = new JTable(tableModel) {
            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                Component comp = super.prepareEditor(editor, row, column);
                if (comp instanceof JTextField) {
                    SwingUtilities.invokeLater(((JTextField) comp)::selectAll);
                }
                return comp;
            }
        };
        intervalTable.setRowHeight(20);
        BreezeTheme theme = BreezeTheme.getInstance();
        intervalTable.setBackground(theme.getPanelBackground());
        intervalTable.setForeground(theme.getLabelForeground());
        intervalTable.setSelectionForeground(theme.getLabelForeground());
        intervalTable.setSelectionBackground(theme.getSelectionBackground());
        intervalTable.setGridColor(theme.getTableGridColor());
        // Multiple selection lets Delete Selected and the Delete key remove several rows at once.
        intervalTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        intervalTable.setFillsViewportHeight(true);
        intervalTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        intervalTable.setPreferredScrollableViewportSize(new Dimension(100, 400));

        // Both columns share one renderer that formats numbers through RtDataFormat instead of
        // Double's default text.
        DecimalRenderer renderer = new DecimalRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        intervalTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        intervalTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        setupDeleteKeyBinding(parameter, changeCallback);

        GridBagConstraints constraints = GridBagHelper.create(getComponentCount(), new Insets(6, 0, 0, 0));
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(new BreezeScrollPane.VerticalOnly(intervalTable), constraints);

        // Fills the table from the rules currently stored on the parameter.
        updateList(parameter.getIntervalRules());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        buttonPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        buttonPanel.setOpaque(false);
        buttonPanel.add(EntryMainHelper.createButton("Add", "add", () -> handleAddAction(parameter, changeCallback)));
        buttonPanel.add(EntryMainHelper.createButton("Delete Selected", "delete", () -> handleDeleteAction(parameter, changeCallback)));

        buttonPanel.add(new BreezeSeparator(), GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));
        // Import clicks the hidden field's browse button, which opens its file dialog.
        buttonPanel.add(EntryMainHelper.createButton("Import", "file_import", () -> importIntervals.getBrowseButton().doClick()));
        // Export suggests the file name <workflow name>_Depth_Intervals.txt, overwrites the chosen
        // file with the header and tab-separated rows, and rethrows any write failure as an
        // unchecked exception.
        buttonPanel.add(EntryMainHelper.createButton("Export", "file_save", () -> importIntervals.save(owner, "Export intervals", workflow.getName() + "_Depth_Intervals.txt", file -> {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                writer.append(tableModel.getIntervals(workflow));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })));

        buttonPanel.add(new BreezeSeparator());
        add(buttonPanel, GridBagHelper.createLast(getComponentCount(), new Insets(12, 0, 0, 0)));
    }

    /**
     * Appends a row with start 0.0 and interval 0.0 at the end, reports the new interval text with
     * the flag false, then selects the new row and scrolls to it.
     */
    private void handleAddAction(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
        tableModel.addRow(0.0, 0.0);
        changeCallback.changed(parameter, tableModel.getIntervals(), false);

        int newRowIndex = tableModel.getRowCount() - 1;
        if (newRowIndex >= 0) {
            selectAndScrollToRow(newRowIndex);
        }
    }

    /**
     * Does nothing without a selection. View rows are converted to model rows so the right data is
     * removed even if view order and model order differ.
     */
    private void handleDeleteAction(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
        int[] selectedViewRows = intervalTable.getSelectedRows();
        if (selectedViewRows == null || selectedViewRows.length == 0) {
            return;
        }

        List<Integer> selectedModelRows = new ArrayList<>();
        for (int viewRow : selectedViewRows) {
            selectedModelRows.add(intervalTable.convertRowIndexToModel(viewRow));
        }

        // Rows are removed from the highest index down so earlier removals do not shift later
        // ones: with rows 1 and 3 selected, row 3 goes first, then row 1, whereas removing row 1
        // first would move the old row 3 to index 2.
        selectedModelRows.stream()
                .distinct()
                .sorted(Collections.reverseOrder())
                .forEach(tableModel::removeRow);

        // The remaining rows are reported as one interval text, with the flag false.
        changeCallback.changed(parameter, tableModel.getIntervals(), false);

        final int rowCount = tableModel.getRowCount();
        if (rowCount > 0) {
            int lowestModelRowDeleted = selectedModelRows.stream()
                    .min(Integer::compareTo)
                    .orElse(0);

            // Selection moves to the row just above the lowest deleted one: deleting rows 2 and 3
            // selects row 1, deleting row 0 selects the new row 0. The clamp below keeps the index
            // inside the shrunken table.
            int newSelectionModelIndex = Math.max(0, lowestModelRowDeleted - 1);

            if (newSelectionModelIndex >= rowCount) {
                newSelectionModelIndex = rowCount - 1;
            }

            selectAndScrollToRow(newSelectionModelIndex);
        }
    }

    /**
     * Selects exactly this one row and scrolls the table until its first cell is visible; the
     * index is passed to the table as a view index.
     */
    private void selectAndScrollToRow(int rowIndex) {
        intervalTable.setRowSelectionInterval(rowIndex, rowIndex);
        Rectangle cellRect = intervalTable.getCellRect(rowIndex, 0, true);
        intervalTable.scrollRectToVisible(cellRect);
    }

    /**
     * Binds the Delete key to the same handler as the Delete Selected button; the binding applies
     * while the table or a component inside it has focus.
     */
    private void setupDeleteKeyBinding(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
        KeyStroke deleteKeyStroke = KeyStroke.getKeyStroke("DELETE");

        InputMap inputMap = intervalTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = intervalTable.getActionMap();

        inputMap.put(deleteKeyStroke, "DeleteIntervalRow");

        actionMap.put("DeleteIntervalRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleDeleteAction(parameter, changeCallback);
            }
        });
    }

    /**
     * Builds the parameter text from a file. An empty file, or a first line with more than two
     * columns, returns without changing anything, and a read failure is rethrown unchecked. The
     * delimiter is taken from the first line through Reference.getDelimiter and used to split
     * every line.
     */
    private void importIntervals(DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback, File importFile) {
        StringBuilder sb = new StringBuilder();
        try {
            List<String> lines = Files.readAllLines(importFile.toPath());
            if (lines.isEmpty()) {
                return;
            }

            String headerLine = lines.getFirst().trim();
            String separator = Reference.getDelimiter(headerLine);
            String[] headerColumns = headerLine.split(separator);
            if (headerColumns.length > 2) {
                return;
            }

            // Treat the first line as a header if its first column is text
            boolean firstIsHeader = RtDataFormat.isText(headerColumns[0]);

            String prevStart = null;
            for (int lineNumber = firstIsHeader ? 1 : 0; lineNumber < lines.size(); lineNumber++) {
                String[] splitLine = lines.get(lineNumber).trim().split(separator);

                // In two-column files each line maps straight to start:interval; lines with fewer
                // than two fields are skipped, and field texts are copied without being parsed.
                if (headerColumns.length == 2) {
                    if (splitLine.length < 2) {
                        continue;
                    }
                    sb.append(splitLine[0].trim()).append(":").append(splitLine[1].trim()).append(";");
                } else if (headerColumns.length == 1) {
                    // Single column: each start gets the distance to the next start as its interval
                    if (prevStart != null) {
                        String previousStart = prevStart.trim();
                        double start = RtDataFormat.toNumber(previousStart);
                        double end = RtDataFormat.toNumber(splitLine[0].trim());
                        // Example: starts 0, 10 and 25 give start 0 with interval 10 and start 10
                        // with interval 15; the last start has no next start and yields no rule.
                        sb.append(previousStart).append(":").append(RtDataFormat.toStringAll(end - start)).append(";");
                    }
                    // The current start is kept untrimmed and is trimmed when the next line uses
                    // it.
                    prevStart = splitLine[0];
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The file's text replaces the parameter value; the table is then rebuilt from the rules
        // parsed out of that value rather than from the lines read, and the change is reported
        // with the flag true.
        String intervalsStr = sb.toString();
        parameter.setValueStr(intervalsStr);
        updateList(parameter.getIntervalRules());
        changeCallback.changed(parameter, intervalsStr, true);
    }

    private void updateList(List<DepthIntervalSegmentation.DepthIntervalParameter.DepthIntervalSegmentationRule> rules) {
        tableModel.setRules(rules);
    }

    /**
     * Keeps the table rows in dataList, apart from the parameter: setRules reloads them from
     * parsed rules, adding and removing rows changes only this list, and cell edits also write the
     * serialized rows back to the parameter.
     */
    private static class IntervalTableModel extends AbstractTableModel {
        private final String unit;
        private final DepthIntervalSegmentation.DepthIntervalParameter parameter;
        private final FunctionParameter.ChangeCallback changeCallback;

        /**
         * One table row; both fields are changed in place by setValueAt.
         */
        private static class RowData {
            double start;
            double interval;
            RowData(double start, double interval) {
                this.start = start;
                this.interval = interval;
            }
        }
        private final List<RowData> dataList = new ArrayList<>();

        public IntervalTableModel(String unit, DepthIntervalSegmentation.DepthIntervalParameter parameter, FunctionParameter.ChangeCallback changeCallback) {
            this.unit = unit;
            this.parameter = parameter;
            this.changeCallback = changeCallback;
        }

        /**
         * Replaces all rows with the rules' start and interval values and tells the table to
         * redraw everything.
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
         * Indexes outside the current rows are ignored.
         */
        public void removeRow(int rowIndex) {
            if (rowIndex >= 0 && rowIndex < dataList.size()) {
                dataList.remove(rowIndex);
                fireTableRowsDeleted(rowIndex, rowIndex);
            }
        }

        @Override
        public int getRowCount() {
            return dataList.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0 is the start, column 1 the interval; with the unit m the headers read
            // "Start (m)" and "Interval (m)".
            return column == 0 ? "Start (" + unit + ")" : "Interval (" + unit + ")";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            RowData data = dataList.get(rowIndex);
            return columnIndex == 0 ? data.start : data.interval;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                double value = Double.parseDouble(aValue.toString());
                RowData data = dataList.get(rowIndex);

                if (columnIndex == 0) {
                    data.start = value;
                } else {
                    data.interval = value;
                }

                fireTableCellUpdated(rowIndex, columnIndex);

                String newIntervals = getIntervals();
                parameter.setValueStr(newIntervals);

                changeCallback.changed(parameter, newIntervals, false);

            } catch (NumberFormatException e) {
            }
        }

        /**
         * Interval text in the stored form, without a header.
         */
        private String getIntervals() {
            return getIntervals(null);
        }

        /**
         * With a workflow the text is the export form: a header naming both columns in the
         * workflow's default unit, then one tab-separated row per line. Without one, rows are
         * start:interval joined by semicolons with no trailing separator; start 0 with interval
         * 2.5 and start 10 with interval 5 give "0.0:2.5;10.0:5.0", since the boxed doubles are
         * appended as Double text.
         */
        private String getIntervals(Workflow workflow) {
            StringBuilder sb = new StringBuilder();
            boolean export = workflow != null;
            if (export) {
                final String unit = workflow.getDefaultUnit().getUnit();
                sb.append("Start (").append(unit).append(")").append("\t").append("Interval (").append(unit).append(")").append("\n");
            }
            for (int row = 0; row < getRowCount(); row++) {
                if (row > 0) {
                    sb.append(export ? "\n" : ";");
                }

                sb.append(getValueAt(row, 0)).append(export ? "\t" : ":").append(getValueAt(row, 1));
            }
            return sb.toString();
        }
    }

    /**
     * Formats numeric cell values through RtDataFormat.toString with the argument 10 before the
     * default rendering; other values pass through unchanged.
     */
    private static class DecimalRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Number num) {
                value = RtDataFormat.toString(num.doubleValue(), 10);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
