/*
 * Filters each matrix column in place by sliding a coefficient window over it, repeating the first
 * and last values to pad left rows above and right rows below. apply keeps one scratch buffer per
 * block index b.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.map.datasetcontainer.transform.savitzky.Savitzky;

public class SavitzkyGolayRtModule implements RtModule {
	
	private final int left;
	private final int right;
	private final double[] coefficients;

	/**
	 * Indexed by block b and allocated on first use, so its length r + left + right is fixed by
	 * the first matrix seen for that block.
	 */
	private final float[][] rowValuesBlock;
	
	public SavitzkyGolayRtModule(int left, int right, int order, int derivative, int blocks) {
		this(left, right, Savitzky.createVector(left, right, order, derivative), blocks);
	}
	
	public SavitzkyGolayRtModule(int left, int right, double[] coefficients, int blocks) {
		this.left = left;
		this.right = right;
		this.coefficients = coefficients;
		
		rowValuesBlock = new float[blocks][];
	}
	
	public SavitzkyGolayRtModule(RtModelParameters.RtModuleSetup setup, int blocks) {
		this((int) setup.getScalar("left"), (int) setup.getScalar("right"), setup.getVector("vector"), blocks);
	}
	
	@Override
	public void apply(FloatMatrix m, int b) {
		int r = m.getRows();
		int c = m.getColumns();
		
		if (rowValuesBlock[b] == null)
			rowValuesBlock[b] = new float[r + left + right];
		
		float[] rowValues = rowValuesBlock[b];
		// With r = 5, left = 2 and right = 2 the buffer holds 9 values: indices 0-1 repeat row 0,
		// 2-6 hold rows 0-4, and 7-8 repeat row 4.
		int firstRightIndex = r + left;
		
		//For each column.
		for (int c2 = 0; c2 < c; c2++) {
			
			//Row and pad with left and right values.
			for (int r2 = 0; r2 < r; r2++)
				rowValues[r2 + left] = m.get(r2, c2);
			
			//LEFT
			float firstValue = m.get(0, c2);
			for (int r2 = 0; r2 < left; r2++)
				rowValues[r2] = firstValue;
			
			//RIGHT
			float lastValue = m.get(r - 1, c2);
			for (int r2 = 0; r2 < right; r2++)
				rowValues[firstRightIndex + r2] = lastValue;
			
			//Apply filter.
			for (int r2 = 0; r2 < r; r2++) {
				
				float value = 0;
				// Output row r2 reads buffer indices r2 to r2 + coefficients.length - 1, so at
				// most left + right + 1 coefficients fit.
				for (int i = 0; i < coefficients.length; i++) 
					value += coefficients[i] * rowValues[r2 + i];
				
				// Overwriting m is fine because the window reads only the buffer copy.
				m.put(r2, c2, value);
			}
			
		}
	}

	@Override
	public String toString() {
		return "Savitzky-Golay";
	}

	public int getLeft() {
		return left;
	}
	public int getRight() {
		return right;
	}
	public double[] getCoefficients() {
		return coefficients;
	}
	
}
