package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredDescriptor.TableRetrainDescriptor;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.pp.wizard.ImportFromEvince;
import se.telsatia.map.common.NiceDataFormat;

/**
 * The model behind a BreezeTablePanel. Each row keeps the object it was made from, so rows can be
 * found, selected and reused by their object; column classes come from the values, so the table
 * picks the renderer of each column's type.
 */
public class DynamicTableModel extends DefaultTableModel implements BreezeTableModel {
    /**
     * May be null or shorter than the header; such columns get no header colour.
     */
    private final Vector headerColor;
    private boolean editable;

    /**
     * A row of values together with the object it shows.
     */
    public static class ObjectVector extends Vector {
        /**
         * May be null; indexOf still finds a null object, since it compares with Objects.equals.
         */
        public final Object object;

        public ObjectVector(Object object, Vector values) {
            super(values);
            this.object = object;
        }
    }

    /**
     * Starts with no rows; every later row must come through addRow(entry, vector) so it is an
     * ObjectVector.
     */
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
        // Scans from the first row on every call, skipping rows too short for the column and null
        // cells, so the class follows the first real value.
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
        // The count is taken before clearing so the delete event covers the old rows; an empty
        // model fires no event.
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
        // An index outside the rows gives null instead of throwing.
        if (row < 0 || row >= dataVector.size()) {
            return null;
        }
        // Every row must be an ObjectVector; a plain Vector row added by another path fails this
        // cast.
        return ((ObjectVector) dataVector.get(row)).object;
    }

    /**
     * The row values by their object, so a rebuilt table can reuse the rows it already has.
     */
    @Override
    public HashMap<Object, Vector> getObjectVector() {
        // When two rows hold equal objects, the later row wins.
        HashMap<Object, Vector> objectVector = new HashMap<>();
        for (Object row : dataVector) {
            ObjectVector values = (ObjectVector) row;
            objectVector.put(values.object, values);
        }
        return objectVector;
    }

    @Override
    public int indexOf(Object object) {
        // Linear search; the first matching row is returned, -1 when none matches.
        for (int row = 0; row < dataVector.size(); row++) {
            if (Objects.equals(((ObjectVector) dataVector.get(row)).object, object)) {
                return row;
            }
        }
        return -1;
    }

    /**
     * A text set on a cell is applied to what the cell shows, and the cell stays: on a value cell
     * its number goes to the cell's setValue; on a variable, class (a new class is added to its
     * factor) or identifier cell it is the value of the row's sample, with recursive also of its
     * child samples as an import sets them, and saved; on a model's cell "train", "test" and
     * "exclude" set the sample's inclusion in the model's analyse and "update" copies the
     * prediction into the analyse's variable. Any other value takes the cell's place.
     */
    @Override
    public void setValueAt(Object object, int rowIndex, int columnIndex, boolean recursive) {
        // The cell is read before anything changes, since the branches below act on the cell
        // object itself.
        Object cell = getValueAt(rowIndex, columnIndex);
        Sample sample = Sample.getSample(getObjectAt(rowIndex));
        // A value cell takes the number even when the row has no sample.
        if (object instanceof String text && cell instanceof ValueCellInterface valueCell) {
            valueCell.setValue(NiceDataFormat.toNumber(text));
        } else if (!(object instanceof String text) || sample == null) {
            setValueAt(object, rowIndex, columnIndex);
        } else {
            if (cell instanceof Factor factor && recursive) {
                ImportFromEvince.setFactorValueRecursive(factor, text, sample);
            } else if (cell instanceof Factor factor) {
                factor.setValue(text, sample);
            } else if (cell instanceof Identifier identifier && recursive) {
                ImportFromEvince.setIdentifierValueRecursive(identifier, text, sample);
            } else if (cell instanceof Identifier identifier) {
                sample.setID(identifier, text);
            } else if (cell instanceof FunctionResult result && result.getFunction() instanceof TableRetrainDescriptor) {
                // Exact, case-sensitive words: "update", "train", "test" and "exclude".
                if (text.equals("update")) {
                    result.setPredictionValueToFactor(sample);
                } else {
                    // An included sample is a test sample unless the last flag (train) is set.
                    result.setValue(sample, !text.equals("exclude"), text.equals("train"));
                }
            } else {
                // Other cell types return here, so nothing is saved and no update event fires.
                setValueAt(object, rowIndex, columnIndex);
                return;
            }
            // Saved after every single edit, so setValuesAt over n rows saves n times.
            sample.measurement().save();
            // A category value may add a class to its factor, so the workflow is saved as well.
            if (cell instanceof CategoryFactor) {
                sample.measurement().getWorkflow().save();
            }
            // The cell object was changed in place, which fires no event of its own, so the row is
            // reported here.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    @Override
    public boolean isSorting() {
        return false;
    }

    @Override
    public void setValuesAt(Object aValue, int[] rows, int column) {
        for (int row : rows) {
            // Edits over several rows always go recursive.
            setValueAt(aValue, row, column, true);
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
