/*
 * Smooths or differentiates each observation row across its selected variables with a
 * Savitzky-Golay filter. calculateIntermediateMatrix fits a least-squares polynomial over a window
 * of left+right+1 positions and stores the resulting weights as a one-column MVmatrix. The used*
 * fields record the settings those weights were built for. applyTransformationLocal slides the
 * weight column along every row in place, and transformValue computes the same weighted sum for a
 * single value. Settings live in the SavitzkySettingsPanel and are saved and restored as short
 * property keys.
 */
package se.telsatia.map.datasetcontainer.transform.savitzky;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.util.Properties;

import no.uib.cipr.matrix.DenseLU;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class Savitzky extends AbstractDataTransform {
	public static final int Version = 2;
	public static final String Name = "Savitzky-Golay";
	private SavitzkySettingsPanel settingsPanel = new SavitzkySettingsPanel(this);
	/**
	 * Settings the current coefficient column was built for; -1 until calculateIntermediateMatrix
	 * first runs, and transformValue returns 0.0 while any of them is still negative.
	 */
	private int usedLeft = -1;
	private int usedRight = -1;
	private int usedPolyOrder = -1;
	private int usedDerivativeOrder = -1;
	private int usedVersion = Version;

	public Savitzky(AbstractDataInfo parentdata, boolean includeConstructor) {
		super(parentdata, includeConstructor);
	}

	/**
	 * The u* keys restore the settings of the last calculation and the s* keys the panel values,
	 * whose defaults (15, 15, 4, 0) equal the panel's own; a stream without "vr" loads as version
	 * 1.
	 */
	public Savitzky(RandomInputStream fis, MapProperty property) throws IOException {
		super(fis, property);
		usedLeft = property.getPropertyInt("ul", -1);
		usedRight = property.getPropertyInt("ur", -1);
		usedPolyOrder = property.getPropertyInt("upo", -1);
		usedDerivativeOrder = property.getPropertyInt("udo", -1);
		usedVersion = property.getPropertyInt("vr", 1);
		settingsPanel.setLeft(property.getPropertyInt("sl", 15));
		settingsPanel.setRight(property.getPropertyInt("sr", 15));
		settingsPanel.setPolynomOrder(property.getPropertyInt("spo", 4));
		settingsPanel.setDerivativeOrder(property.getPropertyInt("sdo", 0));

	}

	/**
	 * Used by cloneThis; d must be a Savitzky or the cast throws ClassCastException.
	 */
	public Savitzky(Transformations parentTransform, AbstractDataTransform d) {
		super(parentTransform, d);
		Savitzky p = (Savitzky) d;
		usedLeft = p.usedLeft;
		usedRight = p.usedRight;
		usedPolyOrder = p.usedPolyOrder;
		usedDerivativeOrder = p.usedDerivativeOrder;
		usedVersion = p.usedVersion;
		settingsPanel.setLeft(p.settingsPanel.getLeft());
		settingsPanel.setRight(p.settingsPanel.getRight());
		settingsPanel.setPolynomOrder(p.settingsPanel.getPolynomOrder());
		settingsPanel.setDerivativeOrder(p.settingsPanel.getDerivativeOrder());
		settingsPanel.setVersion(p.settingsPanel.getVersion());
	}

	@Override
	public boolean appliesToY() {
		return false;
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix transformedData, Matrix b,
			ProgressManager progressManager) throws Exception {
		int k = transformedData.getK();
		int n = transformedData.getN();
		intermediateMatrix.beginCalculations();
		byte[] selection = getIncludedData();

		boolean inMemory = !intermediateMatrix.isInDiskMode();
		Matrix mem = inMemory ? intermediateMatrix.getInternalMatrixPublic() : null;
		// A null selection means every variable takes part.
		int numSelectedVariables = 0;
		for (int i = 0; i < k; i++) {
			if (selection == null || selection[i] > 0) {
				numSelectedVariables++;
			}
		}
		// Row buffer: the selected values start at offset usedLeft, with usedLeft padding slots
		// before them and usedRight after, so every window stays in range.
		DenseVector interm = new DenseVector(numSelectedVariables + usedLeft + usedRight);

		for (int i = 0; i < n; i++) {
			int ptr = usedLeft;
			for (int j = 0; j < k; j++) {
				if (selection == null || selection[j] > 0) {
					interm.set(ptr++, transformedData.getValue(i, j));
				}
			}

			// Edge padding repeats the first and last selected values; with left = right = 2 and
			// selected values 5, 6, 7 the buffer becomes 5, 5, 5, 6, 7, 7, 7.
			double value = interm.get(usedLeft);
			for (int j = 0; j < usedLeft; j++) {
				interm.set(j, value);
			}
			value = interm.get(ptr - 1);
			for (int j = 0; j < usedRight; j++) {
				interm.set(ptr + j, value);
			}
			// ptr2 counts selected columns only, so the window for the ptr2-th selected value
			// starts at buffer index ptr2 and is centred on ptr2 + usedLeft.
			int ptr2 = 0;
			for (int j = 0; j < k; j++) {
				if (selection != null && selection[j] == 0) {
					continue;
				}

				double summ = 0;
				if (inMemory) {
					double[] inter_ = interm.getData();
					for (int ii = 0; ii < mem.numRows(); ii++) {
						summ += mem.get(ii, 0) * inter_[ptr2 + ii];
					}
				} else {
					for (int ii = 0; ii < intermediateMatrix.getN(); ii++) {
						summ += intermediateMatrix.getValue(ii, 0) * interm.get(ptr2 + ii);
					}
				}
				// Writing in place does not disturb later windows because the whole row was copied
				// into the buffer first; unselected columns are left unchanged.
				transformedData.setValue(i, j, summ);
				ptr2++;
			}
		}
		
		intermediateMatrix.endCalculations();
		return transformedData;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parent) {
		return new Savitzky(parent, this);
	}

	@Override
	public String getName() {
		return Name;

	}

	@Override
	public int getDefaultPriority() {
		return 200;
	}

	@Override
	public String getShortName() {
		return Name;
	}

	@Override
	public Type getTransformationType() {
		return Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 10;
	}

	@Override
	public void SaveProperty(RandomOutputStream output) throws IOException {
		super.SaveProperty(output);
		output.writePropertyInt("ul", usedLeft);
		output.writePropertyInt("ur", usedRight);
		output.writePropertyInt("upo", usedPolyOrder);
		output.writePropertyInt("udo", usedDerivativeOrder);
		output.writePropertyInt("sl", settingsPanel.getLeft());
		output.writePropertyInt("sr", settingsPanel.getRight());
		output.writePropertyInt("spo", settingsPanel.getPolynomOrder());
		output.writePropertyInt("sdo", settingsPanel.getDerivativeOrder());
		// Always writes the current Version, not usedVersion.
		output.writePropertyInt("vr", Version);
	}

	@Override
	public void setExtraArgument(Properties args) {
		// Non-null arguments go to the panel, null goes to the superclass; when the UpdateHelper
		// product check is true, settings are validated at once, so a bad combination throws
		// IllegalArgumentException here rather than at calculation.
		if (args != null) {
			settingsPanel.setProperties(args);
		} else {
			super.setExtraArgument(args);
		}
		if (UpdateHelper.Product.isRunningProductBreeze()) {
			checkParameters();
		}
	}

	@Override
	public double transformValue(AbstractDataMatrix oldData, int i, int var, int internal, int lastCalc, double value) {
		if (usedLeft < 0 || usedRight < 0 || usedPolyOrder < 0 || usedDerivativeOrder < 0) {
			return 0.0;
		}
		int k = oldData.getK();

		if (isIncluded(lastCalc)) {
			int[] kref = oldData.getKref();
			
			// Window with value at index usedLeft; neighbours are read with getValueBefore from
			// the same row, skipping variables that are not included.
			DenseVector interm = new DenseVector(usedLeft + 1 + usedRight);
			interm.set(usedLeft, value);
			int ptr = usedLeft + 1;

			for (int j = var + 1; j < k && ptr < interm.size(); j++) {
				if (isIncluded(kref, j)) {
					interm.set(ptr++, oldData.getValueBefore(this, i, j));
				}
			}
			// Too few included variables on the right: the remaining slots repeat the last one
			// found, or value itself if none was found; the left side below is filled the same
			// way.
			if (ptr < interm.size()) {
				double val = interm.get(ptr - 1);
				for (int j = ptr; j < interm.size(); j++) {
					interm.set(j, val);
				}

			}
			ptr = usedLeft - 1;
			for (int j = var - 1; j >= 0 && ptr >= 0; j--) {
				if (isIncluded(kref, j)) {
					interm.set(ptr--, oldData.getValueBefore(this, i, j));
				}
			}

			if (ptr >= 0) {
				
				double val = interm.get(ptr + 1);
				for (int j = 0; j <= ptr; j++) {
					interm.set(j, val);
				}
			}
			double summ = 0;
			ptr = 0;
			for (int j = 0; j < interm.size(); j++) {
				summ += intermediateMatrix.getValue(j, 0) * interm.get(j);
			}
			
			return summ;
		}

		return value;
	}

	private void checkParameters() {
		checkParameters(settingsPanel.getLeft(), settingsPanel.getRight(), settingsPanel.getDerivativeOrder(),
				settingsPanel.getPolynomOrder());
	}

	/**
	 * A degree-p fit needs at least p+1 points for the normal-equation matrix to be invertible,
	 * and a derivative above p would be zero.
	 */
	private static void checkParameters(int left, int right, int derivativeOrder, int polyOrder) {
		if (derivativeOrder > polyOrder) {
			throw new IllegalArgumentException(
					"Savitzky-Golay: Derivative order cannot exceed polynomial order.");
		}
		if (left + right + 1 <= polyOrder) {
			throw new IllegalArgumentException(
					"Savitzky-Golay: Window size (left + right + 1) must be strictly greater than polynomial order.");
		}
	}

	@Override
	protected void calculateIntermediateMatrix(ProgressManager progressManager, AbstractDataMatrix transformedData,
			boolean wasResolved) throws Exception {
		int left = settingsPanel.getLeft();
		int right = settingsPanel.getRight();
		int derivative = settingsPanel.getDerivativeOrder();
		int poly = settingsPanel.getPolynomOrder();
		
		// Validation runs before the cache check, so invalid panel values throw even when cached
		// weights exist.
		checkParameters();
		if (!wasResolved && usedLeft == left && usedRight == right && usedDerivativeOrder == derivative
				&& usedPolyOrder == poly && intermediateMatrix != null) {
			return;
		}
		createIntermediateMatrix(transformedData, left, right);

		// For polynomfitting.
		DenseMatrix lls = new DenseMatrix(poly + 1, poly + 1);
		// Builds the normal-equation matrix whose entry (a, b) is the sum of x^(a+b) over window
		// positions x = -left..right; each power sum i is computed once and written to every cell
		// with a + b = i, and x = 0 adds 1 only for i = 0.
		for (int i = 0; i <= poly * 2; i++) {
			
			double val = i == 0 ? 1 : 0;
			
			for(int j = 1; j <= right; j++) {
				val += Math.pow(j, i);
			}
			for(int j = 1; j <= left; j++) {
				val += Math.pow(-j, i);
			}

			// jj walks the anti-diagonal: for poly = 2 and i = 3 it runs from -1 to 1, filling
			// cells (1, 2) and (2, 1).
			for (int jj = -Math.min(i, 2 * poly - i); jj <= Math.min(i, 2 * poly - i); jj = jj + 2) {
				lls.set((i + jj) / 2, (i - jj) / 2, val);
			}
		}
		// Solving against the unit vector at the derivative order yields that column of the
		// inverse, c_0..c_poly.
		DenseMatrix rhs = new DenseMatrix(poly + 1, 1);
		rhs.set(derivative, 0, 1);
		DenseLU.factorize(lls).solve(rhs);

		int index = 0;
		// The weight at position x is c_0 + c_1 x + ... + c_poly x^poly, with ii holding x^p.
		// Example with left = right = 1, poly = 1: the matrix is [[3, 0], [0, 2]]; derivative 0
		// gives c = (1/3, 0) and weights 1/3, 1/3, 1/3, while derivative 1 gives c = (0, 1/2) and
		// weights -1/2, 0, 1/2.
		for (int i = -left; i <= right; i++, index++) {
			double sum = rhs.get(0, 0);
			double ii = i;
			for (int p = 1; p <= poly; ++p, ii *= i) {
				sum += rhs.get(p, 0) * ii;
			}
			intermediateMatrix.setValue(index, 0, sum);
		}

		// Recorded only after the weights are written, so the cache check and transformValue see
		// settings that match the stored column.
		usedLeft = left;
		usedRight = right;
		usedDerivativeOrder = derivative;
		usedPolyOrder = poly;
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// After this, methods that read the panel, such as getProperties or SaveProperty, fail on
		// the null.
		settingsPanel = null;
	}

	protected void createIntermediateMatrix(AbstractDataMatrix transformedData, int left, int right) {
		// The previous coefficient matrix is detached and released because its size depends on
		// left and right.
		if (intermediateMatrix != null) {
			removeTreeNode(intermediateMatrix);
			intermediateMatrix.cleanUp();
		}
		intermediateMatrix = new MVmatrix(left + right + 1, 1, this + " interm");
		intermediateMatrix.setName("Savitzky-Golay coefficients");
		
		intermediateMatrix.setMatrixDataSetContainer(transformedData.getCase());
		intermediateMatrix.setRowDescription(null);
		intermediateMatrix.setColumnDescription(null);
		

		addTreeNode(intermediateMatrix);
	}

	@Override
	protected void initiateGUILocal() {
		mainPanel.add(settingsPanel, 
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.1D, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}

	public int getUsedLeft() {
		return usedLeft;
	}

	public int getUsedRight() {
		return usedRight;
	}

	public int getUsedPolyOrder() {
		return usedPolyOrder;
	}
	
	public int getUsedDerivativeOrder() {
		return usedDerivativeOrder;
	}

	public int getUsedVersion() {
		return usedVersion;
	}
	
	@Override
	public Properties getProperties() {
		return settingsPanel.getProperties();
	}
	
	/**
	 * Before any calculation all used values are -1, and the window check (-1 + -1 + 1 <= -1)
	 * throws IllegalArgumentException.
	 */
	public double[] createVector() {
		return createVector(usedLeft, usedRight, usedPolyOrder, usedDerivativeOrder);
	}

	/**
	 * Computes the same weights as calculateIntermediateMatrix into a plain array, index 0 being
	 * position -left.
	 */
	public static double[] createVector(int left, int right, int poly, int derivative) {
		checkParameters(left, right, derivative, poly);
		double[] result = new double[left + right + 1];

		// For polynomfitting.
		DenseMatrix lls = new DenseMatrix(poly + 1, poly + 1);
		for (int i = 0; i <= poly * 2; i++) {
			
			double val = i == 0 ? 1 : 0;
			
			for(int j = 1; j <= right; j++) {
				val += Math.pow(j, i);
			}
			for(int j = 1; j <= left; j++) {
				val += Math.pow(-j, i);
			}

			for (int jj = -Math.min(i, 2 * poly - i); jj <= Math.min(i, 2 * poly - i); jj = jj + 2) {
				lls.set((i + jj) / 2, (i - jj) / 2, val);
			}
		}
		DenseMatrix rhs = new DenseMatrix(poly + 1, 1);
		rhs.set(derivative, 0, 1);
		DenseLU.factorize(lls).solve(rhs);

		int index = 0;
		for (int i = -left; i <= right; i++, index++) {
			double sum = rhs.get(0, 0);
			double ii = i;
			for (int p = 1; p <= poly; ++p, ii *= i) {
				sum += rhs.get(p, 0) * ii;
			}
			result[index] = sum;
		}
		return result;
	}

}
