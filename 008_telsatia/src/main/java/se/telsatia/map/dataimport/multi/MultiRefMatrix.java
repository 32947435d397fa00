package se.telsatia.map.dataimport.multi;

import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;

/**
 * The <code>MultiRefMatrix</code> class wraps a data matrix in a referenced
 * matrix with row and column offsets.
 *
 */
public class MultiRefMatrix extends ReferenceMatrix {

	/**
	 * The row offset
	 */
	private final int sn;

	/**
	 * The column offset
	 */
	private final int sk;

	/**
	 * The layer offset
	 */
	private final int sl;

	/**
	 * The total number of layers in the multi-matrix
	 */
	private final int L;

	/**
	 * Creates a new reference matrix over the given data matrix.
	 *
	 * @param refMatrix the referenced data matrix
	 * @param sN        the starting row offset
	 * @param sK        the starting column offset
	 * @param sL        the starting layer offset
	 * @param N         the total number of rows in the multi-matrix
	 * @param K         the total number of columns in the multi-matrix
	 * @param L         the total number of layers in the multi-matrix
	 */
	public MultiRefMatrix(AbstractDataMatrix refMatrix, int sN, int sK, int sL, int N, int K, int L) {
		super(refMatrix);
		this.sn = sN;
		this.sk = sK;
		this.sl = sL;
		this.N = N;
		this.K = K;
		this.L = L;
	}

	/**
	 * Sub-matrices are wrapped again with the same offsets and sizes so they map into the same
	 * region of the combined matrix.
	 */
	@Override
	public AbstractDataMatrix getMatrixAt(int index) {
		return new MultiRefMatrix(super.getMatrixAt(index), sn, sk, sl, N, K, L);
	}

	/**
	 * Left empty so the wrapper does not reset or recompute the min and max values.
	 */
	@Override
	public void resetMinMax() {
		// do nothing
	}

	@Override
	public void setLayerMinMax() {
		// do nothing
	}

	/**
	 * Adds this block's column offset; e.g. with sk = 5, column 2 maps to 7.
	 */
	@Override
	protected int getReferenceK(int k) {
		return k + sk;
	}

	/**
	 * Adds this block's row offset; e.g. with sn = 30, row 0 maps to 30.
	 */
	@Override
	protected int getReferenceN(int n) {
		return n + sn;
	}
}
