package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;

/**
 * Matrix node backed by a dense double matrix
 */
public class MVmatrix extends AbstractMVmatrix {
	/**
	 * Create a matrix based on the matrix given as argument
	 * 
	 * @param a_Data Data to use a matrix content (NxK double)
	 */
	public MVmatrix(double[][] a_Data) {
		// Takes the column count from the first row, so an empty outer array throws.
		this(a_Data, a_Data.length, a_Data[0].length);
	}

	/**
	 * Create a matrix based on the matrix given as argument
	 * 
	 * @param a_Data Data to use a matrix content (NxK double)
	 * @param N rows in a_Data
	 * @param K columns in a_Data
	 */
	public MVmatrix(double[][] a_Data, int N, int K) {
		super("Matrix[matrix," + N + "," + K + "]");
		// A matrix built from raw arrays is not attached to a data set container.
		dataSetContainer = null;
		init(new DenseMatrix(a_Data));
	}

	/**
	 * Constructor
	 * 
	 * @param n
	 *            Number of observations
	 * @param k
	 *            Number of variables
	 */
	public MVmatrix(int n, int k) {
		super(n, k, true, "Matrix[none," + n + "," + k + "]");
	}

	/**
	 * Create an Double Matrix with size N,K
	 * 
	 * @param n
	 *            Number of observations
	 * @param k
	 *            Number of variables
	 * @param name
	 *            Data matrix description
	 */
	public MVmatrix(int n, int k, String name) {
		super(n, k, true, name);
	}

	/**
	 * Create a matrix based on the matrix given as argument
	 * 
	 * @param a_Data Data to use a matrix content (NxK double)
	 * @param doubleData true if using the given array (a potential performance
	 *            gain)
	 */
	public MVmatrix(Matrix a_Data, boolean doubleData) {
		this(a_Data, doubleData, "Matrix");
	}

	/**
	 * Create a matrix based on the matrix given as argument
	 * 
	 * @param a_Data Data to use a matrix content (NxK double)
	 * @param doubleData true if using the given array (a potential performance
	 *            gain)
	 * @param name name inJTree
	 */
	public MVmatrix(Matrix a_Data, boolean doubleData, String name) {
		super(a_Data, doubleData, name);
	}

	/**
	 * Create an abstract Double Matrix Node
	 * 
	 * @param ds
	 *            Data input stream
	 * @param ps
	 *            Properties
	 * @throws IOException
	 *             File io exception
	 */
	public MVmatrix(RandomInputStream ds, MapProperty ps) throws IOException {
		super(ds, ps);
	}

	/**
	 * Create a matrix placeholder
	 * 
	 * @param name Name in tree
	 */
	public MVmatrix(String name) {
		super(name);
	}

	/**
	 * Get matrix used internally
	 * 
	 * @return Matrix in use
	 */
	public DenseMatrix getDoubleMatrix() {
		return (DenseMatrix) getInternalMatrix();
	}

	public int getPrimitiveDataType() {
		return 5;
	}

	public byte getTreeType() {
		return 0;
	}

	/**
	 * Load data into memory (data holds the content of all values, empty if not
	 * needed)
	 * 
	 * @param s
	 *            Data input stream
	 * @throws IOException
	 *             File io exception
	 */
	public void LoadDataMatrixLocal(RandomInputStream s) throws IOException {
		DenseMatrix matrix = (DenseMatrix) getInternalMatrix();
		// Reads row by row using the N and K fields; the stream must hold exactly N * K doubles in
		// that order.
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < K; j++) {
				double val = s.ReadBlockDouble();
				matrix.set(i, j, val);
			}
		}
	}

	/**
	 * Save matrix data to disk
	 * 
	 * @param s
	 *            Data output stream
	 * @throws IOException
	 *             File io exception
	 */
	public void SaveDataMatrixLocal(RandomOutputStream s) throws IOException {
		DenseMatrix matrix = (DenseMatrix) getInternalMatrix();
		// Writes in the same row-major order LoadDataMatrixLocal reads, so saved files load back
		// unchanged.
		for (int i = 0, n = getN(); i < n; i++) {
			for (int j = 0, k = getK(); j < k; j++) {
				s.WriteBlockDouble(matrix.get(i, j));
			}
		}
	}

	protected Matrix createInternalMatrix(int N, int K) {
		return new DenseMatrix(N, K);
	}
}
