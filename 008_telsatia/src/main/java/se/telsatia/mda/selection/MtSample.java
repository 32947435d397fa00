/*
 * Holds one row's values together with its row index, its position in the distance table and its
 * bin coordinates. The grid index is an empty array until setGridIdx is called, and the values
 * array is stored as given, not copied.
 */
package se.telsatia.mda.selection;

public class MtSample {
    float[] data;
    private final int idx;
    private int distIdx;
    private int[] gridIdx;


    public MtSample(int idx, float[] data) {
        this.idx = idx;
        this.data = data;
        gridIdx = new int[0];
    }

    public int getDistIdx() {
        return distIdx;
    }

    public int[] getGridIdx() {
        return gridIdx;
    }

    public int getIdx() {
        return idx;
    }

    public int getNrOfValues() {
        return data.length;
    }

    public double getValue(int idx) {
        return data[idx];
    }

    public float[] getValues() {
        return data;
    }

    public void setDistIdx(int distIdx) {
        this.distIdx = distIdx;
    }

    public void setGridIdx(Bin gridBin1) {
        gridIdx = gridBin1.getIdxArr();
    }


    public void setGridIdx(int[] ints) {
        this.gridIdx = ints;
    }

    @Override
    public String toString() {
        return Integer.toString(idx);
    }
}
