package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The model behind a BreezeTablePanel. Each row keeps the object it was made from, so rows can be
 * found, selected and reused by their object; column classes come from the values, so the table
 * picks the renderer of each column's type.
 */
public class DynamicTableModel extends DefaultTableModel implements BreezeTableModel {
    private final Vector headerColor;
    private boolean editable;

    /**
     * A row of values together with the object it shows.
     */
    public static class ObjectVector extends Vector {
        public final Object object;

        public ObjectVector(Object object, Vector values) {
            super(values);
            this.object = object;
        }
    }

    public DynamicTableModel(Vector header, Vector headerColor, boolean editable) {
        super(header, 0);
        this.headerColor = headerColor;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return editable;
    }

    /**
     * The class of the first value in the column, or Object when the column has none.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        for (Object row : dataVector) {
            Vector values = (Vector) row;
            if (column < values.size() && values.get(column) != null) {
                return values.get(column).getClass();
            }
        }
        return Object.class;
    }

    @Override
    public void removeAllRows() {
        int rows = getRowCount();
        dataVector.clear();
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }

    @Override
    public void addRow(Object entry, Vector vector) {
        addRow(new ObjectVector(entry, vector));
    }

    @Override
    public Object getObjectAt(int row) {
        if (row < 0 || row >= dataVector.size()) {
            return null;
        }
        return ((ObjectVector) dataVector.get(row)).object;
    }

    /**
     * The row values by their object, so a rebuilt table can reuse the rows it already has.
     */
    @Override
    public HashMap<Object, Vector> getObjectVector() {
        HashMap<Object, Vector> objectVector = new HashMap<>();
        for (Object row : dataVector) {
            ObjectVector values = (ObjectVector) row;
            objectVector.put(values.object, values);
        }
        return objectVector;
    }

    @Override
    public int indexOf(Object object) {
        for (int row = 0; row < dataVector.size(); row++) {
            if (Objects.equals(((ObjectVector) dataVector.get(row)).object, object)) {
                return row;
            }
        }
        return -1;
    }

    @Override
    public void setValueAt(Object object, int rowIndex, int columnIndex, boolean recursive) {
        setValueAt(object, rowIndex, columnIndex);
    }

    @Override
    public boolean isSorting() {
        return false;
    }

    @Override
    public void setValuesAt(Object aValue, int[] rows, int column) {
        for (int row : rows) {
            setValueAt(aValue, row, column);
        }
    }

    @Override
    public Color getHeaderColor(int column) {
        if (headerColor != null && column >= 0 && column < headerColor.size()) {
            return (Color) headerColor.get(column);
        }
        return null;
    }
}
