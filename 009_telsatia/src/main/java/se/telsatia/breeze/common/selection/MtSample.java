/*
 * Holds one sample's score values together with its original row index, its slot in the current
 * distance table and its bin coordinates in a grid.
 */
package se.telsatia.breeze.common.selection;

public class MtSample {
	
	private final int idx;

	/**
	 * Set by calcAllDistances to the sample's position in the triangular distance table; it is 0
	 * until then.
	 */
	private int distIdx;
	
	/**
	 * Empty until the sample is placed in a bin.
	 */
	private int[] gridIdx;
	
	/**
	 * getValues returns this same array, so a change through either is seen by the distance
	 * calculations.
	 */
	float[] data;


	public MtSample(int idx, float[] data) {
		this.idx = idx;
		
		this.data = data;
		this.gridIdx = new int[0];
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
	
	/**
	 * Returns the float array holding the values of this sample
	 * @return
	 */
	public float[] getValues() {
		return data;
	}

	public void setDistIdx(int distIdx) {
		this.distIdx = distIdx;
	}

	public void setGridIdx(Bin bin) {
		this.gridIdx = bin.getIdxArr();
	}
	
	public void setGridIdx(int[] idxArr) {
		this.gridIdx = idxArr;
	}

	@Override
	public String toString() { 
		return Integer.toString(idx);
	}
}
