package se.telsatia.breeze.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import no.uib.cipr.matrix.DenseMatrix;

/**
 * A PCA of two centered spectra, fewer rows than bands, gives finite loadings.
 */
public class BreezePcaTest {

    @Test
    public void twoSpectraGiveFiniteLoadings() {
        DenseMatrix x = new DenseMatrix(new double[][] {{1, 2, 3}, {3, 2, 1}});
        BreezePca.centerMatrix(x);

        BreezePca pca = new BreezePca(x);

        for (double v : pca.getP().getData()) {
            assertFalse(Double.isNaN(v) || Double.isInfinite(v));
        }
    }

    @Test
    public void scoresOfAllComponentsFromMoreSpectraThanBands() {
        DenseMatrix x = new DenseMatrix(new double[][] {{1, 2}, {3, 1}, {2, 6}});
        BreezePca.centerMatrix(x);

        BreezePca pca = new BreezePca(x);
        DenseMatrix scores = pca.getT(0, pca.getComponents());

        // Three spectra of two bands give two components, so the scores are 3 x 2.
        assertEquals(3, scores.numRows());
        assertEquals(2, scores.numColumns());
    }
}
