package se.telsatia.map.common.mtj;

import java.util.Arrays;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.Matrix;

/**
 * A dense matrix of shorts, stored column by column in data (row i, column j at
 * i + j * numRows). An unsigned matrix reads its cells as 0 to 65535, a signed one as the short
 * values; set stores the low bits of the value either way.
 */
public class DenseMatrixShort extends AbstractMatrix {
	public final short[] data;
	private final boolean unsigned;

	public DenseMatrixShort(int numRows, int numColumns, boolean unsigned) {
		super(numRows, numColumns);
		this.unsigned = unsigned;
		data = new short[numRows * numColumns];
	}

	public boolean isUnsigned() {
		return unsigned;
	}

	@Override
	public double get(int row, int column) {
		short value = data[row + column * numRows];
		// Masking reads a stored -1 as 65535 when unsigned.
		return unsigned ? value & 0xFFFF : value;
	}

	/**
	 * @return the stored bits of the cell
	 */
	public short getShort(int row, int column) {
		// Gives the raw bits, so an unsigned 65535 comes back as -1.
		return data[row + column * numRows];
	}

	@Override
	public void set(int row, int column, double value) {
		// Cuts fractions and keeps the low 16 bits, e.g. 70000 stores 4464.
		data[row + column * numRows] = (short) (int) value;
	}

	/**
	 * Goes through get and set, so sums wrap, e.g. unsigned 65535 + 1 stores 0.
	 */
	@Override
	public void add(int row, int column, double value) {
		set(row, column, get(row, column) + value);
	}

	@Override
	public Matrix copy() {
		DenseMatrixShort copy = new DenseMatrixShort(numRows, numColumns, unsigned);
		System.arraycopy(data, 0, copy.data, 0, data.length);
		return copy;
	}

	@Override
	public Matrix zero() {
		Arrays.fill(data, (short) 0);
		return this;
	}
}
