/*
 * Checks StatisticHelper.transBmult, taken here as x times the transpose of y, on non-square
 * inputs.
 */
package se.telsatia.statistical.manova;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import no.uib.cipr.matrix.DenseMatrix;

public class StatisticHelperTest {

    /** A 1x2 times the transpose of a 3x2 gives a 1x3. */
    @Test
    public void transBmultOfNonSquareMatrices() {
        DenseMatrix x = new DenseMatrix(new double[][] { { 1, 2 } });
        DenseMatrix y = new DenseMatrix(new double[][] { { 1, 0 }, { 0, 1 }, { 1, 1 } });
        DenseMatrix result = StatisticHelper.transBmult(x, y);
        assertEquals(3, result.numColumns());
        // Entry (0, 2) is the row {1, 2} dotted with {1, 1}: 1 + 2 = 3.
        assertEquals(3, result.get(0, 2), 1e-12);
    }
}
