/*
 * Solves non-negative least squares problems, min ||Z x − y|| with x ≥ 0, using an active-set
 * method, and unmixes a frame by solving one such problem for each column. initialize must be
 * called first: for every non-empty subset of the columns it caches the pseudo-inverse of the
 * matching block of Zᵀ Z, keyed by a 0/1 mask. nnls moves indices between a passive set P and an
 * active set R, and updateS looks up the inverse for the current P instead of solving again. Any
 * solve that breaks an iteration limit or a step check returns null, which unmixFrame turns into a
 * zero column and counts.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.util.HashMap;

import org.jblas.FloatMatrix;
import org.jblas.Solve;

public class NonNegativeLeastSquares {

    /**
     * Outer iterations allowed before nnls gives up and returns null.
     */
    private final int maxIterOuterLoop;
    /**
     * Threshold below which coefficients are set to zero after each inner step.
     */
    private final float tolerance;

    /**
     * Maps a 0/1 column-vector mask of length M to the pseudo-inverse of the Zᵀ Z block on the
     * selected rows and columns. Lookups by P rely on FloatMatrix equality of the mask contents.
     */
    private HashMap<FloatMatrix, FloatMatrix> _zCrossInv;

    private FloatMatrix _zTr;
    private FloatMatrix _zCross;

    public NonNegativeLeastSquares(
            int maxIterOuterLoop,
            float tolerance
    ) {
        this.maxIterOuterLoop = maxIterOuterLoop;
        this.tolerance = tolerance;
    }

    static class AnalysisOutput {
        private final int count;
        private final FloatMatrix abundances;

        public AnalysisOutput(FloatMatrix abundances, int count) {
            this.count = count;
            this.abundances = abundances;
        }

        public FloatMatrix getA() {
            return abundances;
        }

        public int getCount() {
            return count;
        }
    }

    public void initialize(FloatMatrix z) {

        // Keeps the transpose and Zᵀ Z of the matrix given here; each cached block is copied from
        // the latter.
        this._zTr = z.transpose();
        this._zCross = this._zTr.mmul(z);

        int M = this._zCross.rows;

        this._zCrossInv = new HashMap();

        //This goes from 1 to 2^M - 1, one binary mask per subset of columns
        String binString;
        int i = 1;
        char[] binstring_split = new char[]{};
        while (true) {
            // The mask's first character is the most significant bit, so with M = 3, i = 5 gives
            // "101" and selects columns 0 and 2. The loop ends at i = 2^M, whose string has M + 1
            // characters.
            binString = Integer.toBinaryString(i);

            while (binString.length() < M) {
                binString = "0" + binString;
            }
            binstring_split = binString.toCharArray();

            if (binstring_split.length > M) {
                break;
            }

            float[] _intMatrix = new float[M];

            for (int n = 0; n < M; n++) {
                _intMatrix[n] = Integer.parseUnsignedInt(Character.toString(binstring_split[n]), 10);
            }

            FloatMatrix intMatrix = new FloatMatrix(_intMatrix);

            //keep only the rows and columns selected by the mask
            boolean[] bool_var = new boolean[intMatrix.getLength()];
            int nonzeros = 0;

            for (int n = 0; n < intMatrix.getLength(); n++) {
                if (intMatrix.get(n) != 0.0f) {
                    bool_var[n] = true;
                    nonzeros++;
                }
            }

            FloatMatrix zeroDiagonal = FloatMatrix.zeros(nonzeros, nonzeros);

            int row_ind = 0;
            int col_ind = 0;

            for (int a = 0; a < bool_var.length; a++) {
                if (bool_var[a]) {
                    col_ind = 0;
                    for (int b = 0; b < bool_var.length; b++) {
                        if (bool_var[b]) {
                            zeroDiagonal.put(row_ind, col_ind++, this._zCross.get(a, b));
                        }
                    }
                    row_ind++;
                }

            }

            // The pseudo-inverse is also defined when the selected block is singular.
            FloatMatrix pinv = Solve.pinv(zeroDiagonal);

            this._zCrossInv.put(intMatrix, pinv);
            i++;
        }
    }

    /**
     * Returns the coefficient vector, or null when an iteration limit is exceeded or alpha falls
     * outside (0, 1). P and R are complementary 0/1 indicator vectors, and w holds the gradient
     * Zᵀ(y − Z x).
     */
    public FloatMatrix nnls(FloatMatrix Z, FloatMatrix y) throws ArithmeticException {
        int M = Z.columns;
        FloatMatrix P = FloatMatrix.zeros(M);
        FloatMatrix R = FloatMatrix.ones(M);
        FloatMatrix x = FloatMatrix.zeros(M, 1);
        FloatMatrix s = FloatMatrix.zeros(M, 1);
        FloatMatrix ZTr = Z.transpose();
        FloatMatrix ZTZ = ZTr.mmul(Z);
        FloatMatrix ZTy = ZTr.mmul(y);
        FloatMatrix w = ZTy.sub(ZTZ.mmul(x));
        // Last position of the sorting permutation, which is where the largest gradient entry
        // sits.
        int ind = w.length - 1;

        int outerloop = 0;

        // Continues while some index is still active and the largest gradient among the active
        // indices is positive.
        while (((int) R.max() == 1) && (w.get(this.whereNonZero(R)).max() > 0)) {

            outerloop += 1;

            if (outerloop > maxIterOuterLoop) {
                return null;
            }

            // The permutation sorts w in ascending order, so walking down from the end finds the
            // active index with the largest gradient. For example, w = [0.3, −0.1, 0.5] and R =
            // [1, 1, 0] give [1, 0, 2], and index 2 is skipped in favour of index 0.
            int[] sPerm = w.sortingPermutation();
            int k = ind;
            int t = sPerm[k];

            while ((int) R.get(t) == 0) {
                k -= 1;
                t = sPerm[k];
            }

            P.put(t, 1);
            R.put(t, 0);

            s = this.updateS(s, ZTZ, ZTy, P, R);

            // If the newly freed coefficient is not positive, the solve stops and returns the
            // current x.
            if (s.get(t) <= 0) {
                w.put(t, 0);
                break;
            }

            // Inner iterations are capped at the passive-set size at this point minus one.
            int innerloop = (int) P.sum() - 1;
            int counter_innerloop = 0;

            while (s.get(this.whereNonZero(P)).min() <= 0) {
                counter_innerloop++;
                if (counter_innerloop > innerloop) {
                    return null;
                }

                // Collects the passive indices whose trial coefficient is zero or negative.
                int[] whereNeg = this.whereNonZero(this.intArray2FloatMatrix(this.FloatMatrix2intArray(P.and(s.le(0)))));

                // The step fraction for each index is x/(x − s). For example, x = 0.4 and s = −0.2
                // give 0.667. The smallest fraction is the longest step that keeps every passive
                // coefficient non-negative.
                FloatMatrix c = x.get(whereNeg).div(x.get(whereNeg).sub(s.get(whereNeg)));

                c.sorti();

                float alpha = c.get(0);


                if (alpha <= 0 || alpha >= 1) {
                    return null;
                }
                // Moves x in place toward s by alpha.
                x.addi(s.sub(x).mul(alpha));

                // Values below tolerance are zeroed, negatives included. Every index left at zero
                // or below then moves from P to R.
                int[] indicesNotCloseToZero = this.whereNonZero(x.lt(tolerance));
                x.put(indicesNotCloseToZero, 0);
                int[] toUncheckP = this.whereNonZero(x.le(0));

                P.put(toUncheckP, 0);
                R.put(toUncheckP, 1);
                s = this.updateS(s, ZTZ, ZTy, P, R);
            }
            // Copied because updateS overwrites s in place, and an alias would change x.
            x = s.dup();
            w = ZTy.sub(ZTZ.mmul(x));
        }
        return x;
    }

    /**
     * Each column of rString is one spectrum; its coefficients become the same column of A, and
     * failures are zero-filled and counted.
     */
    public AnalysisOutput unmixFrame(FloatMatrix Z, FloatMatrix rString) {
        int B = rString.columns;
        FloatMatrix A = FloatMatrix.zeros(Z.columns, B);

        int defects = 0;

        for (int j = 0; j < B; j++) {
            FloatMatrix a = this.nnls(Z, rString.getColumn(j));
            if (a != null) {
                A.putColumn(j, a);
            } else {
                A.putColumn(j, FloatMatrix.zeros(Z.columns));
                defects += 1;
            }
        }
        return new AnalysisOutput(A, defects);
    }

    private int[] FloatMatrix2intArray(FloatMatrix floatMatrix) {
        int[] out = new int[floatMatrix.length];
        for (int a = 0; a < floatMatrix.length; a++) {
            out[a] = (int) floatMatrix.get(a);
        }
        return out;

    }

    private FloatMatrix intArray2FloatMatrix(int[] array) {
        int length = array.length;
        FloatMatrix out = new FloatMatrix(length);

        for (int a = 0; a < length; a++) {
            out.put(a, array[a]);
        }

        return out;
    }

    /**
     * Gathers Zᵀy at the passive indices in ascending order and multiplies by the cached inverse
     * for mask P. The result is scattered back and active entries are set to zero. For example, P
     * = [1, 0, 1] gives s = [t0, 0, t1].
     */
    private FloatMatrix updateS(FloatMatrix s, FloatMatrix ZTZ, FloatMatrix ZTy, FloatMatrix P, FloatMatrix R) {

        boolean[] bool_var = new boolean[P.length];
         int nonzeros = 0;

         for (int n = 0; n < P.length; n++) {
             if (P.get(n) != 0.0f) {
                 bool_var[n] = true;
                nonzeros++;
            }
        }

        FloatMatrix nnindex = FloatMatrix.zeros(nonzeros, 1);
         int ind = 0;

        for (int n = 0; n < bool_var.length; n++) {
            if (bool_var[n]) {
                nnindex.put(ind, ZTy.get(n));
                ind++;
            }
        }

        FloatMatrix sTemp = this._zCrossInv.get(P).mmul(nnindex);
        int ind2 = 0;
         for (int n = 0; n < P.length; n++) {
            if (R.get(n) == 1) {
                 s.put(n, 0.0f);
            } else if (P.get(n) == 1) {
                 s.put(n, sTemp.get(ind2));
                 ind2++;
            }
        }
         return s;
    }

    /**
     * Returns the indices of nonzero entries in ascending order, counting them first to size the
     * array.
     */
    private int[] whereNonZero(FloatMatrix matrix) {
        int lengthOriginal = matrix.length;
        int count = 0;
        for (int a = 0; a < lengthOriginal; a++) {
            if (matrix.get(a) != 0) {
                count++;
            }
        }

        int[] out = new int[count];

        int counter = 0;

        for (int b = 0; b < lengthOriginal; b++) {
            if (matrix.get(b) != 0) {
                out[counter] = b;
                counter++;
            }
        }

        return out;
    }
}
