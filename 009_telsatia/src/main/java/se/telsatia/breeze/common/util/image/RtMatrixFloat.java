/*
 * Stores an N x K matrix of float values with a parallel boolean mask in which true marks a
 * missing cell.
 */
package se.telsatia.breeze.common.util.image;

import java.util.Arrays;

public class RtMatrixFloat implements RtMatrixInterface {

    private final int N;
    private final int K;
    private final float[][] data;
    private final boolean[][] mask;

    /**
     * The new mask is all false, so no cell starts missing.
     */
    public RtMatrixFloat(int N, int K) {
        this(N, K, new boolean[N][K]);

    }

    public RtMatrixFloat(int N, int K, boolean[][] mask) {
        this.N = N;
        this.K = K;
        // The mask is kept by reference and must be at least N x K.
        this.mask = mask;
        data = new float[N][K];
    }

    /**
     * Sets every mask cell to true, marking the whole matrix missing.
     */
    public void resetMask() {

        for (int i = 0; i < getN(); i++) {
            Arrays.fill(mask[i], true);
        }
    }

    @Override
    public final int getK() {
        return K;
    }

    @Override
    public final int getN() {
        return N;
    }

    @Override
    public boolean hasMissing() {
        // Reports true regardless of the mask contents.
        return true;
    }

    @Override
    public boolean isMissing(int n, int k) {
        return mask[n][k];
    }

    @Override
    public final double getValue(int n, int k) {

        return data[n][k];
    }

    @Override
    public final void setValue(int n, int k, double value) {

        // Values are narrowed to float, so double precision is lost.
        data[n][k] = (float) value;
    }

    @Override
    public void setValue(int n, int k, double value, boolean missing) {

        data[n][k] = (float) value;
        mask[n][k] = missing;
    }

    @Override
    public void removeMissing(int n, int k) {

        mask[n][k] = false;
    }

    public boolean[][] getMask() {
        return mask;
    }

}
