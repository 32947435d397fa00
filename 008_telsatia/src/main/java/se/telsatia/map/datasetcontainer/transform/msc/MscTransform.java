/*
 * Applies multiplicative scatter correction to X variables. Each row is regressed against a
 * reference spectrum, the column means held in intermediateMatrix, and every included, non-missing
 * value becomes (value minus offset) divided by slope. calculateIntermediateMatrix fills that
 * reference, which the apply, reverse and per-value paths all read. The bulk path fits each row
 * with its own QR least squares over row blocks, while transformValue and
 * reverseTransformationLocal fit through polyFitRow.
 */
package se.telsatia.map.datasetcontainer.transform.msc;

import java.io.IOException;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.QR;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class MscTransform extends AbstractDataTransform {

	/**
	 * Fit cached by transformValue: index 0 is the slope against the reference, index 1 the
	 * offset.
	 */
	private final double[] cacheResult = new double[2];
	/**
	 * Sample index and matrix of the cached fit; -1 matches no row, so the first call always fits.
	 */
	private int cacheRow = -1;
	private AbstractDataMatrix cacheMatrix;

	public MscTransform(AbstractDataInfo parent, boolean onX) {
		super(parent, onX);
	}

	public MscTransform(RandomInputStream in, MapProperty clPr) throws IOException {
		super(in, clPr);
	}

	public MscTransform(Transformations trans, AbstractDataTransform from) {
		super(trans, from);
	}

	@Override
	public boolean appliesToY() {
		return false;
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix sourceMatrix, Matrix m,
			ProgressManager progress) throws Exception {
		final int n = sourceMatrix.getN();
		final int k = sourceMatrix.getK();
		// Per-row missing counts, or null; a row with zero missings skips the per-cell isMissing
		// check below.
		final int[] missingCounts = sourceMatrix.getMissingCountForRows(false);
		// Null means every variable is corrected; otherwise only variables with a positive flag
		// are.
		final byte[] useVar = getIncludedData();

		(new Threader() {

			@Override
			protected void doOp(boolean firstRun, int startRow, int stopRow) {
				// Scratch matrices are made once per doOp call and reused for each row in its
				// range.
				final DenseMatrix A = new DenseMatrix(k, 2);
				final DenseMatrix res = new DenseMatrix(2, 1);
				final DenseMatrix b = new DenseMatrix(k, 1);
				for (int i = startRow; i < stopRow; i++) {
					int missings = 0;
					if (missingCounts != null)
						missings = missingCounts[i];

					// Column 1 is set to ones, then column 0 becomes reference value times one,
					// giving the regressors for slope and offset.
					for (int j = 0; j < k; j++)
						A.set(j, 1, 1.0);
					for (int j = A.numColumns() - 2; j >= 0; j--) {
						for (int r = 0; r < k; r++)
							A.set(r, j, intermediateMatrix.getValue(r, 0) * A.get(r, j + 1));
					}
					if (k > 1) {
						QR QR = null;
						synchronized (this) {
							QR = QR.factorize(A);
						}
						DenseMatrix Qj = QR.getQ();
						DenseMatrix Rj = new DenseMatrix(QR.getR());

						int colCount = Qj.numColumns();
						DenseMatrix Q1 = new DenseMatrix(colCount, 1);
						int rowCount = Qj.numRows();
						double q1Val;
						// Projects row i of m onto each column of Q; solving R against this
						// projection gives the least-squares slope and offset.
						for (int j = 0; j < colCount; j++) {
							q1Val = 0;
							for (int r = 0; r < rowCount; r++)
								q1Val += Qj.get(r, j) * m.get(i, r);
							Q1.set(j, 0, q1Val);
						}

						try {
							Rj.solve(Q1, res);
						} catch (Exception e) {
							System.out.println("MSC transform, cannot solve: " + e.getMessage());
						}
					} else {
						// With at most one variable, the row is solved directly against A instead
						// of through QR.
						for (int j = 0; j < k; j++) {
							b.set(j, 0, m.get(i, j));
						}
						A.solve(b, res);
					}
					double[] x = res.getData();
					double val = Double.NaN;
					for (int j = 0; j < k; j++) {
						if (useVar != null && useVar[j] <= 0)
							continue;
						if (missings == 0 || !sourceMatrix.isMissing(i, j)) {
							val = m.get(i, j);
							// Example: reference [1,2,3] and row [3,5,7] fit as 1 + 2*reference,
							// so b1=1 and b2=2, and the row becomes [1,2,3].
							double b1 = x[1];
							double b2 = x[0];
							val = val - b1;
							// An exact zero slope sets the value to 0 instead of dividing by zero.
							if (Double.compare(b2, 0) == 0) {
								val = 0;
							} else {
								val = val / b2;
							}

							m.set(i, j, val);
						}
					}
					if (progress != null) {
						progress.incStep(k);
					}
				}
			}
		}).execute(n);
		return sourceMatrix;
	}

	@Override
	public void cleanUpChild() {
		super.cleanUpChild();
		// Dropping the matrix reference makes the next transformValue call refit.
		cacheMatrix = null;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations trans) {
		return new MscTransform(trans, this);
	}

	@Override
	public String getName() {
		return "MSC Transform";
	}

	@Override
	public int getDefaultPriority() {
		return 150;
	}

	@Override
	public String getShortName() {
		return "MSC";
	}

	@Override
	public Type getTransformationType() {
		return Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 8;
	}

	/**
	 * Undoes the correction per row: a fresh fit gives slope res[0] and offset res[1], and each
	 * included, non-missing value becomes value*slope + offset.
	 */
	public void reverseTransformationLocal(AbstractDataMatrix dataIO, boolean onX) throws Exception {
		int colCount = dataIO.getK();
		int rowCount = dataIO.getN();
		byte[] includedCols = getIncludedData();
		for (int i = 0; i < rowCount; i++) {
			int missCount = dataIO.getMissingCountForRow(i);
			double[] res = dataIO.polyFitRow(i, intermediateMatrix, 1, null);
			for (int j = 0; j < colCount; j++) {
				if (includedCols == null || includedCols[j] > 0)
					if (missCount == 0 || !dataIO.isMissing(i, j)) {
						double value = dataIO.getValue(i, j);
						value *= res[0];
						value += res[1];

						dataIO.setValue(i, j, value);
					}
			}
		}
	}

	@Override
	public double transformValue(AbstractDataMatrix dataIO, int sampleIx, int columnIx, int row, int colIx, double value) {
		if (isIncluded(colIx)) {
			// Cache the fit result for each row
			if (dataIO != cacheMatrix || sampleIx != cacheRow) {
				cacheMatrix = dataIO;
				cacheRow = sampleIx;
				double[] res = dataIO.polyFitRow(sampleIx, intermediateMatrix, 1, this);
				cacheResult[0] = res[0];
				cacheResult[1] = res[1];
			}
			return (value - cacheResult[1]) / cacheResult[0];
		} else
			return value;
	}

	@Override
	protected void calculateIntermediateMatrix(ProgressManager progress, AbstractDataMatrix mat, boolean isX)
			throws Exception {
		int k = mat.getK();
		// if forced, if number of variables increase or if intermediate is null
		// calculate column mean otherwise leave it
		if (isX || intermediateMatrix == null || intermediateMatrix.getN() < k) {
			createIntermediateMatrix(mat, "Mean spectrum of X Training");
			mat.calculateColumnMean(progress, intermediateMatrix);
		}
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected String getWorkflowName() {
		return "MSC";
	}

	@Override
	protected String getWorkflowTransformName() {
		return "centervalues";
	}
}
