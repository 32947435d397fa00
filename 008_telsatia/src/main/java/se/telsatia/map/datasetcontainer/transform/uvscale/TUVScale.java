/*
 * Performs unit-variance or Pareto scaling of variables. calculateIntermediateMatrix must run
 * first: it stores one factor per variable, 1/sd for UV or 1/sqrt(sd) for Pareto, with 0 marking a
 * variable that is not scaled. applyTransformationLocal multiplies each included column by its
 * factor in parallel, reverseTransformationLocal divides by the same factor to undo it, and
 * transformValue applies it to single values. The pareto flag selects the mode and the names;
 * SaveProperty writes it and the stream constructor reads it back.
 */
package se.telsatia.map.datasetcontainer.transform.uvscale;

import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanScaleWithClasses;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class TUVScale extends AbstractDataTransform {

	public static final String Name = "UV Scale";
	private boolean ispareto = false;

	public TUVScale(AbstractDataInfo info, boolean isRowTransform, boolean pareto) {
		super(info, isRowTransform);
		this.ispareto = pareto;
		setLayerName(getName());
	}

	public TUVScale(RandomInputStream in, MapProperty p) throws IOException {
		super(in, p);
		this.ispareto = p.getPropertyBoolean("pareto");
	}

	public TUVScale(Transformations transformations, AbstractDataTransform t, boolean ispareto) {
		super(transformations, t);
		this.ispareto = ispareto;
		setLayerName(getName());
	}
	
	@Override
	public AbstractDataMatrix applyTransformationLocal(final AbstractDataMatrix s, Matrix matrix,
			final ProgressManager manager) throws Exception {
		final int ncols = s.getK();
		final int nrows = s.getN();

		if (ncols > 0 && nrows > 0) {
			intermediateMatrix.beginCalculations();
			final byte[] includedData = getIncludedData();
			new Threader() {
				@Override
				protected void doOp(boolean highPriority, int start, int end) {
					int missing;
					// Factors are read from the backing array by column number, so entry col is
					// the factor for variable col.
					final double[] matrix = intermediateMatrix.getDoubleMatrix().getData();
					for (int col = start; col < end; col++) {
						// A zero factor marks a variable whose deviation was not positive, and
						// such columns are left untouched, as excluded ones are; progress still
						// advances by 2 * nrows, so every column accounts for the same number of
						// steps.
						if (matrix[col] == 0.0 || (includedData != null && includedData[col] <= 0)) {
							if (highPriority && (null != manager))
								manager.incStep(2 * nrows);
						} else {
							missing = s.getMissingCountForColumn(col);

							for (int l = 0; l < nrows; ++l) {
								// The per-cell missing check is skipped when the column has no
								// missing values; missing cells keep their value.
								if ((missing == 0 || !s.isMissing(l, col))
										&& col < matrix.length) {
									s.multValue(l, col, matrix[col]);
								}
								if (highPriority && (null != manager))
									manager.incStep(2);
							}
						}
					}
				}
			}.execute(ncols);
			intermediateMatrix.endCalculations();
		}

		return s;
	}
	
	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations transformations) {
		return new TUVScale(transformations, this, ispareto);
	}

	@Override
	public AbstractInnerColumn<Boolean> createInnerColumn(String name, Transformations tr) {
		return new InnerColumnBooleanScaleWithClasses(name, tr, null, -1);
	}

	@Override
	public String getName() {
		return this.ispareto ? "Pareto" : Name;
	}

	@Override
	public String getShortName() {
		return this.ispareto ? "Pareto" : "UV";
	}

	@Override
	public Type getTransformationType() {
		return Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 1;
	}

	@Override
	public boolean isScale() {
		return true;
	}

	@Override
	public void reverseTransformationLocal(AbstractDataMatrix s, Matrix matrix, boolean newToOldSpace) throws Exception {
		final double[] matr = intermediateMatrix.getDoubleMatrix().getData();
		// Clamping to the factor array length keeps column indexes within the stored factors.
		final int ncols = Math.min(s.getK(), matr.length);
		final int nrows = s.getN();
		final byte[] includedData = getIncludedData();

		new Threader() {
			@Override
			protected void doOp(boolean highPriority, int start, int end) {
				double m;
				for (int col = start; col < end; col++) {
					// Uses the same skip rule as the forward pass, so only multiplied columns are
					// divided back; for example, a factor of 0.25 turned 8 into 2, and dividing by
					// 0.25 restores 8.
					if (matr[col] == 0.0 || (includedData != null && includedData[col] <= 0))
						continue;

					for (int l = 0; l < nrows; ++l) {
						if (!s.isMissing(l, col)) {
							m = s.getValue(l, col);
							s.setValue(l, col, m / matr[col]);
						}
					}
				}
			}
		}.execute(ncols);
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		// Written after the parent's properties, under the key the stream constructor reads.
		out.writePropertyBoolean("pareto", ispareto);
	}

	@Override
	public double scaleValue(AbstractDataMatrix s, int i, int col, double value) {
		// Computes the divisor from the column's standard deviation instead of the stored factor;
		// a zero deviation returns the value unchanged.
		if (isIncluded(col)) {
			double d = s.getVariableStandardDeviation(col);
			if (d != 0.0) {
				if (ispareto)
					d = Math.sqrt(d);
				return value / d;
			}
		}
		return value;
	}

	/*
	 * Transforms individual values
	 */
	@Override
	public double transformValue(AbstractDataMatrix s, int i, int n, int l, int col, double value) {
		// Reads the factor from row n of the intermediate matrix; the value is returned unchanged
		// when n is past its rows, the column is excluded, or the factor is zero.
		if (n < intermediateMatrix.getN() && isIncluded(col)) {
			double d = intermediateMatrix.getValue(n, 0);
			if (d != 0.0)
				return value * d;
		}
		return value;
	}

	@Override
	protected void calculateIntermediateMatrix(ProgressManager manager, AbstractDataMatrix s, boolean reversedTransform)
			throws Exception {
		int nVars = s.getK();
		// Factors are rebuilt for a reversed transform, when none exist, or when fewer are stored
		// than there are variables; otherwise the stored factors are reused.
		if (reversedTransform || intermediateMatrix == null || intermediateMatrix.getN() < nVars) {
			createIntermediateMatrix(s);
			if (ispareto)
				intermediateMatrix.setName("1/sqrt(standard deviation of " + s + ")");
			else
				intermediateMatrix.setName("1/(standard deviation of " + s + ")");
			s.getVariableStandardDeviation(manager, intermediateMatrix);
			StringBuilder names = null;
			for (int i = 0; i < nVars; ++i) {
				double d = intermediateMatrix.getValue(i, 0);
				// Example: a deviation of 4 gives 1/4 = 0.25 for UV, or 1/sqrt(4) = 0.5 for
				// Pareto; a deviation of zero or less stores 0, so later passes skip that column.
				if (d > 0.0) {
					if (ispareto)
						d = Math.sqrt(d);
					d = 1.0 / d;
					intermediateMatrix.setValue(i, 0, d);

					// Factors below 1e-25 add their column descriptions to a comma-separated list,
					// which is shown in a warning dialog after the loop.
					if (d < 1.0E-25)
						if (names == null)
							names = new StringBuilder(s.getColumnDescription(i, 0));
						else
							names.append(", ").append(s.getColumnDescription(i, 0));
				} else {
					intermediateMatrix.setValue(i, 0, 0.0);
				}
			}

			if (names != null) {
				JOptionPane pane = new JOptionPane(
						"When UV-scaling, very small scales for the following variables were found:\n" + names +
								"\nIt is recommended you exclude them and recalculate the model.",
						JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION) {
					@Override
					public int getMaxCharactersPerLineCount() {
						return 60;
					}
				};

				// The warning takes its parent window from the progress manager.
				JDialog dialog = pane.createDialog(manager.getWindow(), "Warning");
				dialog.setVisible(true);
			}
		}
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected void initiateGUILocal() {
		super.initiateGUILocal();
		mainPanel.setBorder(EvinceBorderFactory.createEvinceBorder(getName()));
	}
}
