package se.telsatia.breeze.common.util.image;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.breeze.common.util.type.RtThreader;

public class RtMatrixExtensions {

    /**
     * Matrix-vector multiplication y = A * x
     *
     * @param vector result vector
     * @param xx vector to multiply
     * @return The result vector
     */
    public static final DenseVector mult(DenseVector vector, final Matrix mat, DenseVector xx) {

        // Writes directly into the result vector's backing array; the result must not be the same
        // vector as xx, or rows read already overwritten inputs.
        final double[] yd = vector.getData();
        final double[] xd = xx.getData();
        final int yiMax = yd.length;
        final int xiMax = xd.length;
        
        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                // Each row is computed independently, so rows can be split across threads.
                for (int yi = begin; yi < end; ++yi) {
                    double sum = 0.0;
                    for (int xi = 0; xi < xiMax; ++xi) {
                        sum += mat.get(yi, xi) * xd[xi];
                    }
                    yd[yi] = sum;
                }
            }
        }.execute(yiMax);
        return vector;
    }

    /**
     * Transpose matrix-vector multiplication y = A^t * x
     *
     * @param vector result vector
     * @param xx vector to multiply
     * @return The result vector
     */
    public static final DenseVector transMult(DenseVector vector, final Matrix mat, DenseVector xx) {
        // Row count of mat must equal the length of xx, and its column count must cover the result
        // length.
        final double[] yd = vector.getData();
        final double[] xd = xx.getData();
        final int xiMax = xd.length;
        final int yiMax = yd.length;
        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                for (int yi = begin; yi < end; ++yi) {
                    double sum = 0.0;
                    for (int xi = 0; xi < xiMax; ++xi) {
                        sum += mat.get(xi, yi) * xd[xi];
                    }
                    yd[yi] = sum;
                }
            }
        }.execute(yiMax);
        return vector;
    }

}
