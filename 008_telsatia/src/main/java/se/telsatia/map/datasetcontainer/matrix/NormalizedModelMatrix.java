/*
 * Rescales each value of a matrix so that every row (or every column when normalizeRows is false)
 * has the same largest absolute value as the matching row or column of refMatrix. normalize stores
 * both maxima per row or column in maxabs, and getValue scales each value by them when it is read.
 * A listener on referenceMatrix reruns normalize on each matrix change. Saving writes refMatrix,
 * maxabs and the flag; loading reads them back without calling normalize.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;

public class NormalizedModelMatrix extends ReferenceMatrix {

	// per row or column: [0] max abs value of the wrapped matrix, [1] max abs value of refMatrix
	private double[][] maxabs;
	/**
	 * Matrix that supplies the target magnitudes; it is only read, never listened to, so its
	 * changes are not picked up until the next recompute.
	 */
	private final AbstractDataMatrix refMatrix;
	private DataMatrixListener referenceListener = null;
	/**
	 * True keys maxabs by row index, false by column index.
	 */
	private final boolean normalizeRows;

	public NormalizedModelMatrix(AbstractDataMatrix matrix, AbstractDataMatrix refMatrix) {
		this(matrix, refMatrix, true);
	}

	public NormalizedModelMatrix(AbstractDataMatrix matrix, AbstractDataMatrix refMatrix, boolean normalizeRows) {
		super(matrix);
		this.refMatrix = refMatrix;
		this.normalizeRows = normalizeRows;

		// normalize runs before init, so maxabs is filled before the listener can trigger a
		// recompute.
		normalize();
		init();
	}

	public NormalizedModelMatrix(RandomInputStream in, MapProperty p) throws IOException {
		super(in, p);
		refMatrix = (AbstractDataMatrix) p.resolveNodeFromName(in, "refMatrix");
		// The saved maxima are used as they are until referenceMatrix next reports a change.
		maxabs = p.getPropertyDoubleArray2d("maxabs", null);
		normalizeRows = p.getPropertyBoolean("normrows");
		init();
	}

	@Override
	public String getColumnDescription(int i, int j) {
		// The suffix marks the axis whose entries are scaled: columns here, rows in
		// getRowDescription.
		if (!normalizeRows) {
			return super.getColumnDescription(i, j) + " (Normalized)";
		} else {
			return super.getColumnDescription(i, j);
		}
	}

	@Override
	public int getColumnDescriptionCount() {
		if (referenceMatrix != null) {
			return referenceMatrix.getColumnDescriptionCount();
		}
		return super.getColumnDescriptionCount();
	}

	@Override
	public String getColumnDescriptionTitle(int i) {
		if (referenceMatrix != null) {
			return referenceMatrix.getColumnDescriptionTitle(i);
		}
		return super.getColumnDescriptionTitle(i);
	}

	@Override
	public int[] getKref() {
		if (referenceMatrix != null) {
			return referenceMatrix.getKref();
		}
		return super.getKref();
	}

	@Override
	public int[] getNref() {
		if (referenceMatrix != null) {
			return referenceMatrix.getNref();
		}
		return super.getNref();
	}

	@Override
	public String getRowDescription(int i, int j) {
		if (normalizeRows) {
			return super.getRowDescription(i, j) + " (Normalized)";
		} else {
			return super.getRowDescription(i, j);
		}
	}

	@Override
	public int getRowDescriptionCount() {
		if (referenceMatrix != null) {
			return referenceMatrix.getRowDescriptionCount();
		}
		return super.getRowDescriptionCount();
	}

	@Override
	public byte getTreeType() {
		return 15;
	}

	@Override
	public double getValue(int i, int j) {
		double value = super.getValue(i, j);
		if (normalizeRows) {
			// Example: row max 4, refMatrix row max 2, value -3 gives -3 / 4 * 2 = -1.5. A row
			// whose values are all zero gives 0 / 0, which is NaN for doubles.
			return (value / this.maxabs[i][0]) * this.maxabs[i][1];
		} else {
			return (value / this.maxabs[j][0]) * this.maxabs[j][1];
		}

	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("refMatrix", refMatrix);
		out.writePropertyDoubleArray("maxabs", maxabs);
		out.writePropertyBoolean("normrows", normalizeRows);
	}

	@Override
	protected void cleanUpChild() {
		// Detaches the listener before the parent cleanup, so it is not left registered on
		// referenceMatrix.
		if (referenceMatrix != null && referenceListener != null) {
			referenceMatrix.removeDataTreeChangeListener(referenceListener);
			referenceListener = null;
		}
		super.cleanUpChild();
	}

	@Override
	protected int getReferenceK(int k) {
		// Indices map one to one onto referenceMatrix, as values are only rescaled.
		return k;
	}

	@Override
	protected int getReferenceN(int n) {
		return n;
	}

	private void init() {
		referenceListener = new DataMatrixListener() {
			@Override
			public void eventFinished(DataTreeEvent e) {
			}
			@Override
			public void matrixChanged(DataMatrixEvent e) {
				normalize();
			}
			@Override
			public void nodeReplaced(DataTreeEvent e) {
			}
			@Override
			public void propertyChanged(DataTreeEvent e) {
			}
		};
		referenceMatrix.addDataTreeChangeListener(referenceListener);
	}

	private void normalize() {

		// Updates are bracketed by beginUpdate and endUpdate so listeners see one change after K,
		// N and maxabs are all set.
		beginUpdate();
		K = referenceMatrix.getK();
		N = referenceMatrix.getN();

		if (this.normalizeRows) {
			maxabs = new double[N][2];
		} else {
			maxabs = new double[K][2];
		}

		// New array entries start at 0, so each stored max is at least 0.
		for (int n = 0; n < N; n++) {
			for (int k = 0; k < K; k++) {
				double val = Math.abs(referenceMatrix.getValue(n, k));
				if (normalizeRows ) {
					if (maxabs[n][0] < val) {
						maxabs[n][0] = val;
					}
				} else {
					if (maxabs[k][0] < val) {
						maxabs[k][0] = val;
					}
				}
			}
		}

		// Example: rows normalized, refMatrix has 3 rows and this matrix has 5, so Ng is 3. Rows 3
		// and 4 keep a target max of 0, and getValue returns 0 for them.
		int Kg = normalizeRows ? refMatrix.getK() : Math.min(refMatrix.getK(), K);
		int Ng = normalizeRows ? Math.min(refMatrix.getN(), N) : refMatrix.getN();
		// refMatrix may differ in size; its rows or columns beyond those of the wrapped matrix
		// are skipped.
		for (int n = 0; n < Ng; n++) {
			for (int k = 0; k < Kg; k++) {
				double val = Math.abs(refMatrix.getValue(n, k));
				if (normalizeRows) {
					if (maxabs[n][1] < val) {
						maxabs[n][1] = val;
					}
				} else {
					if (maxabs[k][1] < val) {
						maxabs[k][1] = val;
					}
				}
			}
		}

		endUpdate(true, true);
	}
}
