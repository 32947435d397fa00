/*
 * Standard normal variate correction shifts each row by its own mean and divides it by its own
 * sample standard deviation, so the row ends up with zero mean and unit spread.
 * applyTransformationLocal rewrites the working matrix in place and splits rows across Threader
 * workers. transformValue handles single values and caches the current row's mean and deviation
 * between calls; cleanUpChild resets that cache. The other members identify the transform to the
 * framework and support cloning and loading from a stream.
 */
package se.telsatia.map.datasetcontainer.transform.snv;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class SnvTransform extends AbstractDataTransform {

	public static final String Name = "Standard Normal Variate correction";

	/**
	 * Holds the mean at index 0 and the standard deviation at index 1 for the row named by
	 * cacheRow and cacheMatrix.
	 */
	private final double[] cacheResult = new double[2];
	private int cacheRow;
	private AbstractDataMatrix cacheMatrix;

	public SnvTransform(AbstractDataInfo info, boolean isRowTransform) {
		super(info, isRowTransform);
	}

	public SnvTransform(RandomInputStream in, MapProperty p) throws IOException {
		super(in, p);
	}

	public SnvTransform(Transformations transformations, AbstractDataTransform t) {
		super(transformations, t);
	}

	@Override
	public boolean appliesToY() {
		return false;
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix s, Matrix matrix,
			final ProgressManager manager)
			throws Exception {

		final int[] missing;
		final int ncols = s.getK();
		// Reciprocals for the fast path: div1 turns the row sum into a mean, and div2 applies the
		// n-1 sample-variance divisor.
		final double div1 = 1.0 / ncols;
		final double div2 = 1.0 / (ncols - 1);
		final int nrows = s.getN();
		final byte[] include = this.getIncludedData();
		missing = s.getMissingCountForRows(false);
		// The fast path is taken only when the matrix has no missing values and no user-defined
		// values are set; it then reads all ncols columns of each row.
		final boolean noMissing = !s.hasMissing() && !hasUserdefinedValues();

		new Threader() {
			@Override
			protected void doOp(boolean highPriority, int start, int end) {

				if (noMissing) {
					for (int row = start; row < end; row++) {
						double sum = 0;
						for (int k = 0; k < ncols; k++)
							sum += matrix.get(row, k);

						final double mean = sum * div1;
						sum = 0.0;
						double temp;

						for (int k = 0; k < ncols; k++) {
							temp = mean - matrix.get(row, k);
							sum += temp * temp;
						}
						// Example: row [1, 2, 3] has mean 2 and squared deviations 1 + 0 + 1 = 2.
						// Times div2 = 1/2 that gives 1, whose square root is 1, so the row
						// becomes [-1, 0, 1].
						sum = Math.sqrt(sum * div2);
						// A zero deviation means a constant row, which is left unchanged instead
						// of being divided by zero.
						if (sum != 0.0) {
							sum = 1.0 / sum;

							for (int k = 0; k < ncols; k++) {
								matrix.set(row, k, (matrix.get(row, k) - mean) * sum);
							}
						}
						if (null != manager) {
							manager.incStep(ncols);
						}
					}
				} else {
					for (int i = start; i < end; i++) {
						// The row's missing count decides whether the per-cell missing check is
						// needed; with no count array, every row is treated as complete.
						int missingInRow = missing != null ? missing[i] : 0;
						double mean = 0.0;
						int count = 0;

						// - - - Mean Calculation - - -
						if (missingInRow > 0) {
							for (int j = 0; j < ncols; j++) {
								if (include == null || include[j] > 0) {
									if (!SnvTransform.this.isMissing(i, j)) {
										mean += matrix.get(i, j);
										count++;
									}
								}
							}
						} else {
							for (int j = 0; j < ncols; j++) {
								if (include == null || include[j] > 0) {
									mean += matrix.get(i, j);
									count++;
								}
							}
						}
						// The divisor counts only the included, non-missing columns that were
						// summed.
						mean = mean / count;
						// mean is now set
						double sum = 0.0;

						// - - - Variance Standard Deviation Calculation - - -
						if (missingInRow > 0) {
							double temp;
							for (int j = 0; j < ncols; j++) {
								if (include == null || include[j] > 0) {
									if (!SnvTransform.this.isMissing(i, j)) {
										temp = mean - matrix.get(i, j);
										sum += temp * temp;
									}
								}
							}
						} else {
							double temp;
							for (int j = 0; j < ncols; j++) {
								if (include == null || include[j] > 0) {
									temp = mean - matrix.get(i, j);
									sum += temp * temp;
								}
							}
						}
						// Sample variance over the included non-missing values; a row with fewer
						// than two of them gives a zero or negative divisor.
						sum = Math.sqrt(sum / (count - 1));

						// - - - Scaling - - -
						if (sum != 0.0) {
							for (int j = 0; j < ncols; j++) {
								if (include == null || include[j] > 0) {
									if (missingInRow == 0 || !s.isMissing(i, j))
										matrix.set(i, j, (matrix.get(i, j) - mean) / sum);
								}
							}
						}
						if (null != manager) {
							manager.incStep(ncols);
						}
					}
				}
			}
		}

				.execute(nrows);
		return s;
	}

	@Override
	public void cleanUpChild() {
		super.cleanUpChild();
		// Dropping the matrix reference makes the next transformValue call recompute its cached
		// statistics.
		cacheMatrix = null;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations transformations) {
		return new SnvTransform(transformations, this);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public int getDefaultPriority() {
		return 150;
	}

	@Override
	public String getShortName() {
		return "SNV";
	}

	@Override
	public Type getTransformationType() {
		return Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 11;
	}

	@Override
	public double transformValue(AbstractDataMatrix s, int i, int n, int l, int j, double value) {
		if (isIncluded(j)) {
			// Statistics are recomputed only when the matrix or row differs from the previous
			// call, so consecutive values of one row share one mean and deviation; columns that
			// are not included pass through unchanged.
			if (s != cacheMatrix || i != cacheRow) {
				cacheMatrix = s;
				cacheRow = i;
				InnerColumnBoolean ic = (InnerColumnBoolean) this.ic;
				double mean = s.getRowMean(i, ic, this);
				double std = s.calculateStd(i, mean, ic, this);
				cacheResult[0] = mean;
				cacheResult[1] = std;
			}
			value = value - cacheResult[0];
			value = value / cacheResult[1];
		}
		return value;
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected String getWorkflowName() {
		return "SNV";
	}

}
