/*
 * Records, per column block of an RtFrame, the row and column of every value above zero, and
 * provides fixed row-neighbour lists. initiate sizes the per-block arrays from the frame's block
 * assignment. addFromFrame then fills each block's list and stores its length as that block's
 * reset index. Points added later are appended after those entries, and reset(c) drops them again.
 */
package se.telsatia.breeze.backend.realtime;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.frame.RtFrame;

public class ValueCorrectionPixels{
    /**
     * Positions inside one stored point: index 0 holds the row (or incIdxArray position) and index
     * 1 holds the column.
     */
    public static int W = 0, P = 1;
    private int[] resetIndex, indexPerThread;
    private int[][][] point;
    private int[][] neighbours;
    private int[] incIdxArray;
    public int[][] saturated;
    public final boolean applyValueCorrection;

    public ValueCorrectionPixels(RtFrame frame) {
        this(frame, true);
    }
    public ValueCorrectionPixels(RtFrame frame, boolean applyValueCorrection) {
        this.applyValueCorrection = applyValueCorrection;
        this.initiate(frame, null);
    }

    public void initiate(RtFrame frame, int[] incIdxArray) {
        this.incIdxArray = incIdxArray;
        int k;
        this.point = new int[frame.blocks][][];
        this.saturated = new int[frame.blocks][];
        for (int c = 0; c < frame.blocks; c++) {
            k = 0;
            // k counts the entries of frame.block equal to c, which is the number of columns
            // assigned to block c.
            for (int b:frame.block) {
                if (b == c) {
                    k++;
                }
            }
            // Room for twice as many points as block c has cells, so a full block can be recorded
            // and then extended by as many points again.
            this.point[c] = new int[ frame.rows.value * k * 2][2];
            this.saturated[c] = new int[k];
        }
        this.neighbours = new int[frame.rows.value][];
        // Inner rows list the row above and the row below; the first row lists only row 1, and the
        // last row lists only the row above.
        for (int r = 0; r < this.neighbours.length; r++) {
            if (r > 0 && r < this.neighbours.length - 1) {
                this.neighbours[r] = new int[]{r - 1, r + 1};
            } else if (r > 0) {
                this.neighbours[r] = new int[]{r - 1};
            } else {
                this.neighbours[r] = new int[]{r + 1};
            }
        }
        this.resetIndex = new int[frame.blocks];
        this.indexPerThread = new int[frame.blocks];
    }

    /**
     * Appends to block c without a bounds check, so the total stored per block must stay within
     * the capacity set in initiate.
     */
    public final void add(int c, int r, int p) {
        this.point[c][this.indexPerThread[c]][W] = r;
        this.point[c][this.indexPerThread[c]][P] = p;
        this.indexPerThread[c]++;
    }

    public int resetIndex(int blockNumber){
        return this.resetIndex[blockNumber];
    }

    public int size(int c) {
        return this.indexPerThread[c];
    }

    public int[] get(int c, int i) {
        return this.point[c][i];
    }

    public int[] getNeighbours(int r) {
        return this.neighbours[r];
    }

    /**
     * Rewinds block c to the points found by the last addFromFrame. For example, with 3 found
     * points and 2 added later, size is 5, and after reset it is 3.
     */
    public void reset(int c) {
        this.indexPerThread[c] = this.resetIndex[c];

    }

    /**
     * Each block's list restarts from zero. A value above zero is recorded as a point; zero and
     * negative values are skipped.
     */
    public void addFromFrame(RtFrame frame) {
        for (int c = 0; c < frame.blocks; c++) {
            this.indexPerThread[c] = 0;
            FloatMatrix matrix = frame.getMatrix(c);
            for (int p = 0; p < matrix.columns; p++) {
                // When a row subset is given, only those rows are scanned, and the stored value is
                // the position i in incIdxArray, not the matrix row.
                if (this.incIdxArray != null){
                    for (int i = 0; i < incIdxArray.length; i++){
                        if(matrix.get(this.incIdxArray[i],p) > 0){
                            this.add(c, i, p);
                        }
                    }
                } else {
                    for (int r = 0; r < matrix.rows; r++){
                        if (matrix.get(r,p) > 0){
                            this.add(c, r, p);
                        }
                    }
                }
            }
            this.resetIndex[c] = this.indexPerThread[c];
        }
    }
}
