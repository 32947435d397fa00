package se.telsatia.map.common.mtj;

import java.util.Arrays;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.Matrix;

/**
 * A dense matrix of bytes, stored column by column in data (row i, column j at
 * i + j * numRows). An unsigned matrix reads its cells as 0 to 255, a signed one as the byte
 * values; set stores the low bits of the value either way.
 */
public class DenseMatrixByte extends AbstractMatrix {
	public final byte[] data;
	private final boolean unsigned;

	public DenseMatrixByte(int numRows, int numColumns, boolean unsigned) {
		super(numRows, numColumns);
		this.unsigned = unsigned;
		data = new byte[numRows * numColumns];
	}

	public boolean isUnsigned() {
		return unsigned;
	}

	@Override
	public double get(int row, int column) {
		byte value = data[row + column * numRows];
		// Masking reads a stored -1 as 255 when unsigned.
		return unsigned ? value & 0xFF : value;
	}

	/**
	 * @return the cells, column by column
	 */
	public byte[] getByteData() {
		// Returns the backing array itself, so writes to it change the matrix.
		return data;
	}

	/**
	 * @return the stored bits of the cell
	 */
	public byte getByte(int row, int column) {
		return data[row + column * numRows];
	}

	@Override
	public void set(int row, int column, double value) {
		// The cast through int cuts fractions toward zero and keeps the low 8 bits, e.g. 300
		// stores 44.
		data[row + column * numRows] = (byte) (int) value;
	}

	/**
	 * Goes through get and set, so sums wrap, e.g. unsigned 250 + 10 stores 4.
	 */
	@Override
	public void add(int row, int column, double value) {
		set(row, column, get(row, column) + value);
	}

	@Override
	public Matrix copy() {
		DenseMatrixByte copy = new DenseMatrixByte(numRows, numColumns, unsigned);
		// The copy keeps the unsigned flag.
		System.arraycopy(data, 0, copy.data, 0, data.length);
		return copy;
	}

	@Override
	public Matrix zero() {
		Arrays.fill(data, (byte) 0);
		return this;
	}
}
