package se.telsatia.map.common.mtj;

import java.util.Arrays;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.Matrix;

/**
 * A dense matrix of floats, stored column by column in data (row i, column j at
 * i + j * numRows), for large data at half the memory of doubles.
 */
public class DenseMatrixFloat extends AbstractMatrix {
	public final float[] data;

	public DenseMatrixFloat(int numRows, int numColumns) {
		super(numRows, numColumns);
		data = new float[numRows * numColumns];
	}

	@Override
	public double get(int row, int column) {
		// The float is widened to double.
		return data[row + column * numRows];
	}

	public float getFloat(int row, int column) {
		return data[row + column * numRows];
	}

	@Override
	public void set(int row, int column, double value) {
		// Rounds to float precision, about 7 significant digits.
		data[row + column * numRows] = (float) value;
	}

	@Override
	public void add(int row, int column, double value) {
		// The sum is formed in double and rounded to float once.
		data[row + column * numRows] = (float) (data[row + column * numRows] + value);
	}

	@Override
	public Matrix copy() {
		DenseMatrixFloat copy = new DenseMatrixFloat(numRows, numColumns);
		// The copy has the same size and its own data array.
		System.arraycopy(data, 0, copy.data, 0, data.length);
		return copy;
	}

	@Override
	public Matrix zero() {
		Arrays.fill(data, 0f);
		return this;
	}
}
