package se.telsatia.map.common.jama;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.mtj.DenseMatrixFloat;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;

public class MatrixExtensions
{
	/**
	 * Divides a matrix element-wise with an equal sized matrix
	 *
	 * E.g.
	 *
	 *  | 1 2 |   | 1 1 |   | 1 2 |
	 *  | 3 4 | / | 3 2 | = | 1 2 |
	 *
	 * @param a
	 * @param b
	 * @return A new matrix with the result
	 */
	public static final DenseMatrix arrayRightDivide (DenseMatrix a, DenseMatrix b)
	{
		// Copy first so a is not changed; b must hold at least as many values as a, and a zero in
		// b gives Infinity or NaN, not an exception.
		DenseMatrix C = new DenseMatrix (a);
		double [] x = C.getData();
		double [] y = b.getData();
		arrayRightDivide (x, y);
		return C;
	}

	/**
	 * Divides a vector element-wise with an equal sized vector
	 *
	 * E.g.
	 *
	 *  | 1 | / | 1 | = |1|
	 *  | 3 |   | 3 |   |1|
	 *
	 * @param xv1
	 * @param xv2
	 * @return A new vector with the result
	 */
	public static final DenseVector arrayRightDivide (DenseVector xv1, DenseVector xv2)
	{
		DenseVector result = new DenseVector(xv1);
		double[] d1 = result.getData();
		double[] d2 = xv2.getData();
		arrayRightDivide (d1, d2);
		return result;
	}

	public static final void minusEqualsTimesTransposeOf (AbstractMVmatrix a, DenseVector d1, DenseVector d2)
	{
		plusEqualsTimesTransposeOf(a, d1, d2, -1);
	}

	/**
	 * Computes result = m * xv in place and returns result; result must have m's row count and xv
	 * m's column count.
	 */
	public static final DenseVector mult (DenseVector result, Matrix m, DenseVector xv)
	{
		final double [] y = result.getData();
		final double [] x = xv.getData();
		final int len1 = y.length;
		final int len2 = x.length;
		if (m instanceof DenseMatrixFloat) {
			// Column-major float storage is read directly
			final float[] data = ((DenseMatrixFloat)m).data;
			// Rows are split across threads; each thread writes only its own range of y, so no
			// locking is needed.
			new Threader()
			{
				protected void doOp (boolean p, int from, int to) {
					for (int i=from; i < to; i++) {
						double sum = 0;
						int index = 0;
						for (int j = 0; j < len2; j++, index += len1) {
							final double a = data[i+index];
							final double b = x[j];
							sum += a*b;
						}
						y[i] = sum;
					}
				}
			}.execute(len1);
		}
		else {
			new Threader()
			{
				protected void doOp (boolean p, int from, int to) {
					for (int i=from; i < to; i++) {
						double sum = 0;
						for (int j = 0; j < len2; j++) {
							sum += m.get(i, j) * x[j];
						}
						y[i] = sum;
					}
				}
			}.execute(len1);
		}
		return result;
	}

	public static final void plusEqualsTimesTransposeOf (AbstractMVmatrix a, DenseVector d1, DenseVector d2)
	{
		plusEqualsTimesTransposeOf(a, d1, d2, 1);
	}

	/**
	 * Adds scale * d1 * d2' to a, skipping cells that a's missing matrix flags; d1 covers the rows
	 * and d2 the columns.
	 */
	public static final void plusEqualsTimesTransposeOf (AbstractMVmatrix a, DenseVector d1, DenseVector d2, final double scale)
	{
		final int rows = a.getN();
		final int cols = a.getK();
		final Matrix dest = a.getInternalMatrixPublic();
		final boolean [][] missingmatrix = a.getMissingMatrix();
		final double [] aData = d1.getData();
		final double [] bData = d2.getData();
		// Columns are split across threads so no two threads add into the same cell.
		new Threader()
		{
			protected void doOp (boolean p, int from, int to) {
				if (missingmatrix != null) {
					for (int j = from; j < to; j++) {
						for (int i = 0; i < rows; i++) {
							if (!missingmatrix[i][j])
								dest.add(i, j, scale*aData[i]*bData[j]);
						}
					}
				}
				else {
					for (int j = from; j < to; j++) {
						for (int i = 0; i < rows; i++) {
							dest.add(i, j, scale*aData[i]*bData[j]);
						}
					}
				}
			}
		}.execute(cols);
		// Called after all threads finish so a's state is marked changed only once the update is
		// complete.
		a.setUpdated();
	}

	/**
	 * Computes m1 * m2'
	 *
	 * @param m1
	 * @param m2
	 * @return A new matrix with the result
	 */
	public static final DenseMatrix timesTransposeOf (DenseMatrix m1, DenseMatrix m2)
	{
		DenseMatrix result = new DenseMatrix (m1.numRows(), m2.numRows());
		return (DenseMatrix)m1.transBmult(m2, result);
	}

	/**
	 * Computes the outer product xv1 * xv2'
	 *
	 * @param xv1
	 * @param xv2
	 * @return A new matrix with the result
	 */
	public static final DenseMatrix timesTransposeOf (DenseVector xv1, DenseVector xv2)
	{
		DenseMatrix result = new DenseMatrix (xv1.size(), xv2.size());
		// The vectors are wrapped as single-column matrices without copying, so xv1 * xv2' is the
		// n1 x n2 outer product.
		final DenseMatrix m1 = new DenseMatrix(xv1, false);
		final DenseMatrix m2 = new DenseMatrix(xv2, false);
		return (DenseMatrix)m1.transBmult(m2, result);
	}

	/**
	 * Same as the other timesTransposeOf only it uses the internal storage of MatrixContainer to minimize memory allocations.
	 * 
	 * @param cont
	 * @param matrixIndex
	 * @param m1
	 * @param m2
	 * @return The container's matrix holding the result
	 */
	public static final DenseMatrix timesTransposeOf (MatrixContainer cont, int matrixIndex, DenseMatrix m1, DenseMatrix m2)
	{
		MVmatrix mv;
		// Adds a matrix when matrixIndex is past the end; this assumes matrixIndex is at most the
		// current count, or the new matrix lands at a different index.
		if (cont.getMatrixCount() <= matrixIndex)
			mv = cont.addMatrix(new DenseMatrix(m1.numRows(), m2.numRows()));
		else
			mv = (MVmatrix)cont.getMatrixAt(matrixIndex);
		// The stored matrix is resized to m1 rows by m2 rows before it takes the result, so its
		// old contents are overwritten.
		mv.resize(m1.numRows(), m2.numRows());
		DenseMatrix result = mv.getDoubleMatrix();
		return (DenseMatrix)m1.transBmult(m2, result);
	}

	/**
	 * Same as the other timesTransposeOf only it uses the internal storage of MatrixContainer to minimize memory allocations.
	 * 
	 * @param cont
	 * @param matrixIndex
	 * @param xv1
	 * @param xv2
	 * @return The container's matrix holding the result
	 */
	public static final DenseMatrix timesTransposeOf (MatrixContainer cont, int matrixIndex, DenseVector xv1, DenseVector xv2)
	{
		MVmatrix mv;
		if (cont.getMatrixCount() <= matrixIndex)
			mv = cont.addMatrix(new DenseMatrix(xv1.size(), xv2.size()));
		else
			mv = (MVmatrix)cont.getMatrixAt(matrixIndex);
		mv.resize(xv1.size(), xv2.size());
		DenseMatrix result = mv.getDoubleMatrix();
		final DenseMatrix m1 = new DenseMatrix(xv1, false);
		final DenseMatrix m2 = new DenseMatrix(xv2, false);
		return (DenseMatrix)m1.transBmult(m2, result);
	}

	/**
	 * Computes
	 *
	 * m' * xv2
	 *
	 * . The first argument is used to store the result.
	 *
	 * @param result
	 * @param m
	 * @param xv2
	 * @return
	 */
	public static final DenseVector transMult (DenseVector result, Matrix m, DenseVector xv2)
	{
		// For m with n rows and k columns, xv2 has n entries and result k; each y[i] is the dot
		// product of column i with xv2.
		final double [] y = result.getData();
		final double [] x = xv2.getData();
		final int len1 = x.length;
		final int len2 = y.length;
		new Threader()
		{
			protected void doOp (boolean p, int from, int to) {
				for (int i=from; i < to; i++) {
					double sum = 0;
					for (int j = 0; j < len1; j++) {
						sum += m.get(j, i) * x[j];
					}
					y[i] = sum;
				}
			}
		}.execute(len2);
		return result;
	}

	/**
	 * Computes matrix1' * matrix2
	 *
	 * @param matrix1
	 * @param matrix2
	 * @return A new matrix with the result
	 */
	public static final DenseMatrix transposedTimes (DenseMatrix matrix1, DenseMatrix matrix2)
	{
		DenseMatrix result = new DenseMatrix (matrix1.numColumns(), matrix2.numColumns());
		return (DenseMatrix)matrix1.transAmult(matrix2, result);
	}


	// -------------------------------------------------------------------------------


	private static final void arrayRightDivide (final double [] x, final double [] y)
	{
		// Divides x by y in place, splitting the indices across threads.
		new Threader()
		{
			protected void doOp (boolean p, int from, int to) {
				for (int i=from; i < to; i++)
					x[i] = x[i]/y[i];
			}
		}.execute(x.length);
	}

	/**
	 * Holds only static helpers and is not meant to be instantiated.
	 */
	private MatrixExtensions() {}
}
