/*
 * Computes the spectral angle in radians between a reference spectrum and the observations of a
 * data matrix, either for a single observation or for all of them at once, writing the results
 * into a new one-column matrix.
 */
package se.telsatia.image.sam;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.Threader;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class SamAlgorithm {

    /**
     * Fills row i of a new N-by-1 matrix with the angle of observation i. The fold setting is
     * copied from the source matrix, and the index range 0..N-1 is handed to Threader, whose doOp
     * covers [firstCase, lastCase).
     */
    public static AbstractDataMatrix createSamMatrix(AbstractDataMatrix matrix, final DenseVector f) {
        final AbstractDataMatrix samMatrix = new MVmatrix(matrix.getN(), 1);
        final AbstractDataMatrix m = matrix;
        samMatrix.beginCalculations();
        samMatrix.setFoldN(matrix.getFoldN());
        new Threader() {
            @Override
            protected void doOp(boolean bln, int firstCase, int lastCase) {
                for (int i = firstCase; i < lastCase; i++) {
                    samMatrix.setValue(i, 0, SamAlgorithm.getSam(m, i, f));
                }
            }
        }.execute(m.getN());
        samMatrix.endCalculations();

        return samMatrix;
    }

    /**
     * Takes acos of the normalized dot product over the first f.size() variables; for a model
     * matrix, observations are columns. Example: f=(1,0) and data (1,1) give top 1, left 1 and
     * right 2, so acos(1/sqrt 2) = PI/4. An all-zero vector gives 0/0 = NaN.
     */
    public static double getSam(AbstractDataMatrix m, int observation, DenseVector f) {
        double top = 0;
        double left = 0;
        double right = 0;
        boolean isModel = m.isModel();
        for (int i = 0; i < f.size(); i++) {
            double a = f.get(i);
            double b = isModel ? m.getValue(i, observation) : m.getValue(observation, i);
            top += a * b;
            left += a * a;
            right += b * b;
        }
        return Math.acos(top / Math.sqrt(left * right));
    }

    private SamAlgorithm() {
    }
}
