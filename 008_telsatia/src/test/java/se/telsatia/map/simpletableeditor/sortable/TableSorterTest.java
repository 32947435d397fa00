package se.telsatia.map.simpletableeditor.sortable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.map.data.sparsetable.SparseModel;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;

public class TableSorterTest {

    /**
     * Sorting a column of a matrix table by its own values puts the rows in ascending order.
     */
    @Test
    public void sortsMatrixColumnAscending() {
        SparseMatrix matrix = new SparseMatrix(3, 1, "m");
        matrix.setValue(0, 0, 3.0);
        matrix.setValue(1, 0, 1.0);
        matrix.setValue(2, 0, 2.0);
        // The model is given the same 3 rows and 1 column as the matrix it wraps.
        SparseModel model = new SparseModel(matrix, 3, 1, false);
        model.sortByColumn(false, 0, true, null);
        // Before sorting the column read 3, 1, 2; afterwards rows 0 to 2 must read 1, 2, 3.
        assertEquals(1.0, model.getDoubleAt(0, 0).getValue(), 0);
        assertEquals(2.0, model.getDoubleAt(1, 0).getValue(), 0);
        assertEquals(3.0, model.getDoubleAt(2, 0).getValue(), 0);
    }
}
