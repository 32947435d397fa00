package se.telsatia.breeze.frontend.common.swing.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table model that passes every request on to the model it wraps, and its change events on to
 * its own listeners. Subclasses change the mapping, such as the row order of a sorter.
 */
public class TableMap extends AbstractTableModel implements TableModelListener {
    protected DynamicTableModel model;

    public DynamicTableModel getModel() {
        return model;
    }

    public void setModel(DynamicTableModel model) {
        this.model = model;
        // Registers this map so changes in the model reach the map's own listeners; a null model
        // throws here.
        model.addTableModelListener(this);
    }

    @Override
    public Object getValueAt(int aRow, int aColumn) {
        // Rows pass straight through; a subclass that reorders rows must map aRow in its own
        // overrides.
        return model.getValueAt(aRow, aColumn);
    }

    @Override
    public void setValueAt(Object aValue, int aRow, int aColumn) {
        model.setValueAt(aValue, aRow, aColumn);
    }

    @Override
    public int getRowCount() {
        // Zero before a model is set, so a table can hold the map while empty; the other calls
        // need a model.
        return (model == null) ? 0 : model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return (model == null) ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int aColumn) {
        return model.getColumnName(aColumn);
    }

    @Override
    public Class<?> getColumnClass(int aColumn) {
        return model.getColumnClass(aColumn);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, column);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // The event is passed on as it is, so its row indexes are those of the wrapped model.
        fireTableChanged(e);
    }
}
