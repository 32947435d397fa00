package se.telsatia.map.simpletableeditor.sortable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class TableSorterTest {

    /**
     * Sorting a column of a matrix table by its own values puts the rows in ascending order.
     */
    @Test
    public void sortsMatrixColumnAscending() {
        final MVmatrix matrix = new MVmatrix(new double[][] { { 3 }, { 1 }, { 2 } });
        SimpleTableModel model = new SimpleTableModel(matrix, 3, 1, false) {
            @Override
            protected int getColumnDescriptionCountInternal() {
                return 0;
            }

            @Override
            protected int getRowDescriptionCountInternal() {
                return 0;
            }

            @Override
            public Object getValueAt_Sort(int row, int col) {
                return matrix.getValue(row, col);
            }

            @Override
            public void setValueAt_Sort(Object val, int row, int col) {
            }
        };
        model.sortByColumn(false, 0, true, null);
        assertEquals(1.0, model.getDoubleAt(0, 0).getValue(), 0);
        assertEquals(2.0, model.getDoubleAt(1, 0).getValue(), 0);
        assertEquals(3.0, model.getDoubleAt(2, 0).getValue(), 0);
    }
}
