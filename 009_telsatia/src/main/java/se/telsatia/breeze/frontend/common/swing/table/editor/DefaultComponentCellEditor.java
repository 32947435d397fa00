package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;

/**
 * Base of the table editors that edit through a component of their own. A subclass prepares its
 * component and hands it to getTableCellEditorComponent; the subclass writes the edited value to
 * the row itself, so the cell keeps its value when editing stops.
 */
public class DefaultComponentCellEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * Remembered from the last getTableCellEditorComponent, so getCellEditorValue can read the
     * cell back.
     */
    private JTable table;
    private int row;
    private int column;
    // Mouse clicks needed to start editing, as in DefaultCellEditor.
    private int clickCountToStart = 1;

    public void setClickCountToStart(int count) {
        clickCountToStart = count;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        if (event instanceof MouseEvent mouseEvent) {
            // Set the count to 2 for double-click editing; keyboard and other events always start
            // editing.
            return mouseEvent.getClickCount() >= clickCountToStart;
        }
        return true;
    }

    /**
     * The value passed is the component to edit with; null gives no editor.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        this.row = row;
        this.column = column;
        // A value that is not a component, including null, gives no editor.
        return value instanceof Component component ? component : null;
    }

    @Override
    public Object getCellEditorValue() {
        // The table may have shrunk since editing began; a row or column that is now gone gives
        // null.
        if (table == null || row >= table.getRowCount() || column >= table.getColumnCount()) {
            return null;
        }
        // Reads the cell's current value back, so stopping the edit writes that same value again.
        return table.getValueAt(row, column);
    }

    /**
     * The sample shown in a row, or null when the row holds none.
     */
    protected Sample getSampleAtRow(JTable table, int row) {
        return BreezeTableCellRenderer.getSampleAt(table, row);
    }
}
