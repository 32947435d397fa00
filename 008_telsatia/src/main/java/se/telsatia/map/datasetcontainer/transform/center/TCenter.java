/*
 * Centers selected columns by subtracting a per-column mean. calculateIntermediateMatrix fills the
 * intermediate matrix with the column means of the input. applyTransformationLocal reads those
 * means back through getIntermediateData and subtracts them from X, and reverseTransformationLocal
 * adds the same values back onto the input matrix. Both passes split the columns across a
 * Threader, skip columns whose included flag is zero, and leave missing cells untouched.
 * scaleValue and transformValue handle single values outside these bulk passes.
 */
package se.telsatia.map.datasetcontainer.transform.center;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanScaleWithClasses;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

/**
 * A transformation that performs centering by subtracting the column means.
 */
public class TCenter extends AbstractDataTransform {
	public static final String Name = "Center";

	public TCenter(AbstractDataInfo inf, boolean extraKF) {
		super(inf, extraKF);
	}

	public TCenter(RandomInputStream input, MapProperty mapProperty) throws IOException {
		super(input, mapProperty);
	}

	public TCenter(Transformations parent, TCenter toClone) {
		super(parent, toClone);
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix input, Matrix X,
			ProgressManager pman) throws Exception {
		// Column k of X is shifted by data[k], so data must hold at least K entries here;
		// includedData, when present, is indexed by column in the same way.
		final int K = input.getK();
		final int N = input.getN();
		final double[] data = getIntermediateData();
		final byte[] includedData = getIncludedData();

		// Handle missing values
	    final int[] MV_Knr = input.getMissingCountForColumns(false);
	    // The missing counts let columns, and rows, that have no missing cell skip the per-cell
	    // isMissing lookup.
	    final int[] MV_Nnr = input.getMissingCountForRows(false);

		Threader tr = new Threader() {
			@Override
			protected void doOp(boolean doAll, int sk, int ek) {

				// Each call handles the columns from sk up to, but not including, ek.
				for (int k = sk; k < ek; k++) {
					if (includedData == null || includedData[k] > 0) {
						// Check for missing values
						if (MV_Knr!=null && MV_Knr[k] != 0) {
							for (int n = 0; n < N; n++) {
								// Check row for missing values
								if(MV_Nnr[n]==0 || !input.isMissing(n, k)) {
									X.add(n, k, -data[k]);
								}
							}
						} else {
							for (int n = 0; n < N; n++) {
								X.add(n, k, -data[k]);
							}
						}
					}
					// Progress advances by N for every column, excluded ones included, so one pass
					// reports N * K steps.
					if (pman != null) {
						pman.incStep(N);
					}
				}
			}
		};
		tr.execute(K);

		// The centered values are written into X; the input matrix object itself is returned.
		return input;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parent) {
		return new TCenter(parent, this);
	}

	@Override
	public AbstractInnerColumn<Boolean> createInnerColumn(String name, Transformations parent) {
		return new InnerColumnBooleanScaleWithClasses(name, parent, null, -1);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public String getShortName() {
		return "Center";
	}

	@Override
	public AbstractTransform.Type getTransformationType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public byte getTreeType() {

		return 0;
	}

	@Override
	public boolean isScale() {
		return true;
	}

	@Override
	public void reverseTransformationLocal(AbstractDataMatrix input, Matrix X,
			boolean intermediateOnly) throws Exception {
		final double[] data = getIntermediateData();
		final byte[] includedData = getIncludedData();
		// Only columns that have a stored mean are restored, so any extra columns of a wider input
		// stay unchanged.
		int K = Math.min(input.getK(), data.length);
		final int N = input.getN();

		// Handle missing values
	    final int[] MV_Knr = input.getMissingCountForColumns(false);

		Threader tr = new Threader() {
			@Override
			protected void doOp(boolean doAll, int sk, int ek) {

				for (int k = sk; k < ek; k++) {
					if (includedData == null || includedData[k] > 0) {
						// Check for missing values
						if (MV_Knr!=null && MV_Knr[k] != 0) {
							for (int n = 0; n < N; n++) {
								// Check row for missing values
								if(!input.isMissing(n, k)) {
									// The restore writes into the input matrix rather than into X.
									input.addToValue(n, k, data[k]);
								}
							}
						} else {
							for (int n = 0; n < N; n++) {
								input.addToValue(n, k, data[k]);
							}
						}
					}
				}
			}
		};
		tr.execute(K);
	}

	@Override
	public double scaleValue(AbstractDataMatrix input, int n, int k, double val) {
		if (isIncluded(k))
			return val - input.getColumnMean(k, input.getMissingCountForColumn(k));
		return val;
	}

	@Override
	public double transformValue(AbstractDataMatrix input, int n, int origN, int nIndex, int k, double val) {
		// Only when origN is below the intermediate row count and column k is included is the
		// value at row origN, column 0, subtracted; otherwise val is returned unchanged.
		if (origN < intermediateMatrix.getN() && isIncluded(k)) {
			return val - intermediateMatrix.getValue(origN, 0);
		}
		return val;
	}

	@Override
	protected void calculateIntermediateMatrix(ProgressManager pmanager,
			AbstractDataMatrix inputMatrix, boolean reCalculate) throws Exception {
		int K = inputMatrix.getK();
		int N = inputMatrix.getN();

		// Check size of intermediate matrix
		if (reCalculate || intermediateMatrix == null || intermediateMatrix.getN() < K) {

			createIntermediateMatrix(inputMatrix, "Mean values of " + inputMatrix);

			inputMatrix.calculateColumnMean(pmanager, intermediateMatrix);
		} else {
			// Without a rebuild the progress manager is still advanced by N * K steps, even though
			// nothing is computed.
			if (pmanager != null) {
				pmanager.incStep(N * K);
			}
		}
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected String getWorkflowName() {

		return Name;
	}

	@Override
	protected String getWorkflowTransformName() {
		return "centervalues";
	}
}
