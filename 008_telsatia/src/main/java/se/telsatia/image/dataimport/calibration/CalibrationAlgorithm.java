/*
 * Converts raw image intensities into reflectance or pseudo-absorbance by interpolating each value
 * between two reference cubes held as CubeClass tree children. performCalibration is the entry
 * point; applyModifier first collects those children in tree order. It then calibrates either line
 * by line on worker threads or layer by layer in the model's data order. After that it can replace
 * noisy sensor pixels with neighbour medians and subtract a per-line baseline. The missing and
 * capped counters and the mode flags are shared across runs and are saved and restored through
 * matching property keys.
 */
package se.telsatia.image.dataimport.calibration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.image.hdr.ReferenceTarget;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.simpletableeditor.CMModifierInterface;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Acts as a table modifier node: it holds the reference cubes as children and registers itself as
 * a post modifier after each calibration.
 */
public class CalibrationAlgorithm extends DataTreeClass implements
		CellIdentifier, DataTreeExtLibInterface, CMModifierInterface {

	/**
	 * Immutable holder for the spike-removal switch and the two p-values that getPixelMask turns
	 * into t thresholds.
	 */
	public final static class AdjustPixelSettings {
		private final boolean enabled;
		private final double stDevPvalue, wlPvalue;

		public AdjustPixelSettings(boolean enabled, double stDevPvalue,
				double wlPvalue) {
			this.enabled = enabled;
			this.stDevPvalue = stDevPvalue;
			this.wlPvalue = wlPvalue;
		}

		/**
		 * @return the stDevPvalue
		 */
		public double getStDevPvalue() {
			return stDevPvalue;
		}

		/**
		 * @return the wlPvalue
		 */
		public double getWlPvalue() {
			return wlPvalue;
		}

		/**
		 * @return the enabled
		 */
		public boolean isEnabled() {
			return enabled;
		}

	}

	/**
	 * Accumulates flagged (variable, line) sensor positions across all reference cubes, together
	 * with the standard deviation matrix of the most recently analysed cube.
	 */
	private static class FilterMask {
		private boolean[][] mask;
		private double[][] stdevMatrix;
		/**
		 * Holds each flagged position once, in the order it was flagged, for medianAdjustPixels to
		 * iterate.
		 */
		private ArrayList<int[]> idxs;

		public FilterMask() {
		}

		public FilterMask(int k, int n) {
			this.init(k, n);
		}

		public void addStdevMatrix(double[][] stdev) {
			stdevMatrix = stdev;
		}

		/**
		 * Allocates only on the first call and returns false afterwards, so masks from several
		 * cubes accumulate in one array.
		 */
		public boolean init(int k, int n) {

			if (mask != null)
				return false; // already initialized

			mask = new boolean[k][n];
			idxs = new ArrayList<int[]>();

			for (int r = 0; r < k; r++)
				for (int c = 0; c < n; c++)
					mask[r][c] = false;

			return true;

		}

		/**
		 * Writes 1 at flagged cells only; all other cells keep the MVmatrix default.
		 */
		private void addMaskMatrixToInterface(DataContainer container) {
			MVmatrix mvMaskMatrix = new MVmatrix(mask.length, mask[0].length,
					"Binary mask");
			for (int r = 0; r < mask.length; r++) {
				for (int c = 0; c < mask[0].length; c++) {
					if (mask[r][c]) {
						mvMaskMatrix.setValue(r, c, 1);
					}
				}
			}
			container.addTreeNode(mvMaskMatrix);
		}

		/**
		 * The mask check keeps idxs free of duplicates when both the stdev test and the jump test
		 * flag the same cell.
		 */
		private void addPosition(int k, int n) {
			if (!mask[k][n]) {
				mask[k][n] = true;
				idxs.add(new int[] { k, n });
			}
		}

		/**
		 * Copies the current stdevMatrix, so it must be called before the next cube's
		 * addStdevMatrix replaces it.
		 */
		private void addStdevMatrixToInterface(Object percentage,
				DataContainer container) {
			MVmatrix mvStdevMaskmatrix = new MVmatrix(stdevMatrix.length,
					stdevMatrix[0].length, "Stdev mask (" + percentage + "%)");
			for (int r = 0; r < stdevMatrix.length; r++) {
				for (int c = 0; c < stdevMatrix[0].length; c++) {
					mvStdevMaskmatrix.setValue(r, c, stdevMatrix[r][c]);
				}
			}
			container.addTreeNode(mvStdevMaskmatrix);
		}

		private ArrayList<int[]> getIdxs() {
			return idxs;
		}

		private boolean[][] getMask() {
			return mask;
		}

		private double[][] getStdevMatrix() {
			return stdevMatrix;
		}

		private void setIdxs(ArrayList<int[]> idxs) {
			this.idxs = idxs;
		}

		private void setMask(boolean[][] mask) {
			this.mask = mask;
		}
	}

	/**
	 * Multiplying a natural log by 1/ln(10) gives log10; for example, -ln(0.1)·toLog10 = 1.
	 */
	private final double toLog10 = 1.0 / Math.log(10);
	/**
	 * These counters are only incremented in this class and are persisted, so totals accumulate
	 * across runs.
	 */
	private int nrmissing = 0;
	private int nrexceed = 0;
	private double[] badcoords;
	private CubeClass[] cubeClasses;
	private boolean doline = true;
	private boolean doreflectance = true;
	private boolean capReflectance = false;
	private boolean adjustpixels = false;
	private boolean subtractlines = false;
	/**
	 * Built with adjustpixels still false; performCalibration tests the adjustpixels field, not
	 * isEnabled.
	 */
	private AdjustPixelSettings adjustPixelSettings = new AdjustPixelSettings(
			adjustpixels, 0.01, 0.0001);

	public CalibrationAlgorithm() {
		super("Unit Conversion");
	}

	/**
	 * Restores the flags and counters written by SavePropertyLocal; adjustPixelSettings keeps its
	 * defaults because it is not saved.
	 */
	public CalibrationAlgorithm(RandomInputStream is, MapProperty p)
			throws IOException {
		super(is, p);
		nrmissing = p.getPropertyInt("nomv");
		nrexceed = p.getPropertyInt("nrexceed");
		doline = p.getPropertyBoolean("line", true);
		doreflectance = p.getPropertyBoolean("refl", true);
		capReflectance = p.getPropertyBoolean("cap", false);
		adjustpixels = p.getPropertyBoolean("adjpix", false);
		subtractlines = p.getPropertyBoolean("sublns", false);

	}

	/**
	 * Rebuilds cubeClasses from the current children in tree order before every run, because
	 * calibrate reads indices 0 and 1.
	 */
	public void applyModifier(ProgressManager pmanager,
			CellIdentifierModel cIndex, AbstractDataMatrix matrix) {
		int nitem = 0;
		int pos = 0;
		for (int i = 0; i < getTreeNodeCount(); i++) {
			if (getTreeNodeAt(i) instanceof CubeClass)
				nitem++;
		}
		cubeClasses = new CubeClass[nitem];
		for (int i = 0; i < getTreeNodeCount(); i++) {
			if (getTreeNodeAt(i) instanceof CubeClass)
				cubeClasses[pos++] = (CubeClass) getTreeNodeAt(i);
		}
		performCalibration(pmanager, cIndex, matrix);
	}

	public void closeConnections() {
		if (cubeClasses != null) {
			for (CubeClass cc : cubeClasses) {
				cc.closeConnections();
			}
		}

	}

	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	/**
	 * Reference rows are listed only after cubeClasses has been set by applyModifier or
	 * setCubeClasses.
	 */
	public String getInformation() {
		StringBuilder sb = new StringBuilder(
				"<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		sb.append("<TR><TD>Convertion unit:</TD><TD>").append(
				doreflectance ? "Reflection" : "Pseudo-Absorbance").append(
				"</TD></TR>");
		sb.append("<TR><TD>Acquisition type:</TD><TD>").append(
				doline ? "Line" : "Layer").append("</TD></TR>");
		sb.append("<TR><TD>Cap reflectance:</TD><TD>").append(
				capReflectance ? "Yes" : "No").append("</TD></TR>");
		if (cubeClasses != null) {
			sb.append("<TR></TR><TR><TD colspan=\"2\"><B>Image references:</B></TD><TD>");
			for (int i = 0; i < cubeClasses.length; i++) {
				sb.append("<TR><TD>Reference (" + (i + 1) + "):</TD><TD>")
						.append(cubeClasses[i].getPercentage()
								+ " % Reflectance").append("</TD></TR>");
			}
		}
		sb.append("</TABLE></BODY></HTML>");
		return sb.toString();
	}

	public byte getNodeType() {
		return 5;
	}

	public byte getTreeType() {
		return 11;
	}

	/**
	 * A development license forces the node visible regardless of the inherited rule.
	 */
	@Override
	public boolean isVisibleInTree() {
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense())
			return true;
		return super.isVisibleInTree();
	}

	/**
	 * Runs calibration, optional pixel adjustment and optional line subtraction between
	 * beginCalculations and endCalculations, then returns a summary of the missing and capped
	 * counts, or null when both are zero.
	 */
	public String performCalibration(ProgressManager pmanager,
			final CellIdentifierModel cIndex, final AbstractDataMatrix matrix) {
		matrix.resetMinMax();

		Case c = matrix.getCase();
		if (c != null) {
			// Records the unit on the case, with 2 for reflectance and 1 for absorbance.
			c.setCalibrationType(doreflectance ? (byte) 2 : (byte) 1);
			c.setCalibrationCap(capReflectance);
		}

		matrix.beginCalculations();

		if (doline) {
			int size = matrix.getMatrixSize();

			// progress also covers the mean frame calculation of the references
			int nvar = cIndex.analyzeVar();
			int nline = cIndex.analyzeLayer();
			for (CubeClass cc : this.cubeClasses) {
				size += nvar * nline * cc.getRowCount();
			}

			pmanager.setMaximumAndReset(size);
			// Mean frames are computed once per cube and reused when hasMeanLine already reports
			// one.
			for (CubeClass cc : this.cubeClasses) {
				if (!cc.hasMeanLine())
					cc.calcMeanFrame(pmanager, cIndex);
			}

			pmanager.setInfoText("Performing unit conversion per line");
			// Threader splits the nline lines into ranges; each range loops from its second to its
			// third int, exclusive, and lines without a matrix are skipped.
			new Threader() {
				@Override
				protected void doOp(boolean progress, int dummy, int layer) {
					for (int line = dummy; line < layer; line++) {
						AbstractDataMatrix dkM = matrix.getMatrixAt(line);
						if (dkM == null)
							continue;
						int n = dkM.getN();
						int var = dkM.getK();
						for (int i = 0; i < var; i++) {
							for (int j = 0; j < n; j++) {
								calibrate(cubeClasses, j, i, line, dkM, j, i);
							}
							pmanager.incStep(n);
						}
					}
				}
			}.execute(nline);

		} else {
			// Layer mode nests the three dimensions in cIndex.getDataOrder(); data holds model
			// indices and pos counts only the data entries, giving the index into the calibrated
			// sub-matrices.
			pmanager.setMaximumAndReset(matrix.getMatrixSize());
			pmanager.setInfoText("Performing spectral unit conversion per layer");
			int[] dataOrder = cIndex.getDataOrder();
			int[] pos = new int[3];
			int[] data = new int[3];
			AbstractDataMatrix[] dkM = matrix.getMatrixArray();

			int tt = dataOrder[2];
			pos[tt] = 0;
			int n = cIndex.getCount(tt);
			for (int zt = 0; zt < n; zt++) {
				if (cIndex.isTypeData(tt, zt)) {
					data[tt] = zt;

					int mm = dataOrder[1];
					// Resetting the inner counter on each outer item restarts its output position
					// for the next block.
					pos[mm] = 0;

					int f = cIndex.getCount(mm);
					for (int z = 0; z < f; z++) {
						if (cIndex.isTypeData(mm, z)) {
							data[mm] = z;

							int tp = dataOrder[0];
							pos[tp] = 0;
							int m = cIndex.getCount(tp);
							for (int ut = 0; ut < m; ut++) {
								if (cIndex.isTypeData(tp, ut)) {
									data[tp] = ut;
									// Sets the current layer before calibrate, presumably so the
									// reference lookup for that layer resolves against it.
									cIndex.setCurrentLayer(data[2]);
									calibrate(cubeClasses, data[0], data[1],
											data[2], dkM[pos[2]], pos[0],
											pos[1]);
									pmanager.incStep();
									pos[tp]++;
								}
							}
							pos[mm]++;
						}
					}
					pos[tt]++;
				}
			}
		}

		// Each cube is loaded if needed and analysed into one shared FilterMask. The per-cube
		// stdev matrices, then the combined binary mask, are added under a new "Sensor info"
		// container before the flagged pixels are replaced.
		if (adjustpixels) {
			pmanager.setInfoText("Adjusting pixels");
			DataContainer matrixContainer = new DataContainer("Sensor info",
					(byte) -1);
			FilterMask containeMaskList = new FilterMask();
			for (CubeClass cc : cubeClasses) {
				if (!cc.isLoaded()) {
					try {
						cc.loadDataFromDisk(pmanager, cIndex);
					} catch (Exception e1) {
						ErrorHandler.logAndReportException(e1);
					}
				}
				getPixelMask(cIndex, matrix, cc,
						adjustPixelSettings.getStDevPvalue(),
						adjustPixelSettings.getWlPvalue(), containeMaskList);
				containeMaskList.addStdevMatrixToInterface(cc.getPercentage(),
						matrixContainer);
			}
			containeMaskList.addMaskMatrixToInterface(matrixContainer);
			this.addTreeNode(matrixContainer);
			medianAdjustPixels(cIndex, matrix, containeMaskList);
		}

		// Baseline per line and variable is the mean of rows 0 to 4, so every line matrix needs at
		// least five rows. For example, rows 2, 4, 6, 8, 10 give 6, which is then subtracted from
		// every row, including those five.
		if (subtractlines) {
			pmanager.setInfoText("Subtracting lines");
			AbstractDataMatrix dk = matrix.getMatrixAt(0);
			int n = dk.getN();
			// Reference lines counted by getReferenceValues are excluded from the subtraction.
			int nline = matrix.getMatrixCount() - cIndex.getReferenceValues();
			int k = dk.getK();
			double[][] avgmatrix = new double[k][nline];
			int nominline = 5;
			for (int i = 0; i < nline; i++) {
				AbstractDataMatrix dkM = matrix.getMatrixAt(i);
				for (int avgj = 0; avgj < k; avgj++) {
					for (int avgi = 0; avgi < nominline; avgi++) {
						avgmatrix[avgj][i] += dkM.getValue(avgi, avgj);
					}
					avgmatrix[avgj][i] /= nominline;
				}
			}

			for (int k1 = 0; k1 < nline; k1++) {
				AbstractDataMatrix dk1M = matrix.getMatrixAt(k1);
				for (int i = 0; i < n; i++) {
					for (int j = 0; j < k; j++) {

						dk1M.setValue(i, j, dk1M.getValue(i, j)
								- avgmatrix[j][k1]);
					}
				}
			}

		}

		matrix.endCalculations();
		matrix.setLayerMinMax();

		// Registered after calibration so the model can call applyModifier again later.
		cIndex.addPostModifier(this);

		closeConnections();
		if (nrmissing > 0 || nrexceed > 0) {
			StringBuilder sb = new StringBuilder();
			if (nrmissing > 0)
				sb.append(nrmissing).append(" non-valid values set to missing. ");
			if (nrexceed > 0)
				sb.append(nrexceed).append(
						" values exceeded and has been set to 100% reflectance. ");
			return sb.toString();
		} else
			return null;
	}

	public void setAbsorbance() {
		doreflectance = false;
	}

	/**
	 * Replaces the settings with the default p-values of 0.01 and 0.0001.
	 */
	public void setAdjustPixels(boolean adjustPixel) {
		this.adjustpixels = adjustPixel;
		this.adjustPixelSettings = new AdjustPixelSettings(adjustPixel, 0.01,
				0.0001);
	}

	/**
	 * Reads the three script keys first; if any read throws, the error is reported and neither
	 * field changes.
	 */
	public void setAdjustPixels(Properties prop) {
		try {
			boolean spikeremoval = ScriptHelper.getPropertyBool(prop,
					"spikeremoval");
			double stdevPvalue = ScriptHelper.getPropertyDouble(prop,
					"stdev_pvalue");
			double wlPvalue = ScriptHelper.getPropertyDouble(prop, "wl_pvalue");
			this.adjustPixelSettings = new AdjustPixelSettings(spikeremoval,
					stdevPvalue, wlPvalue);
			adjustpixels = spikeremoval;
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}

	}

	public void setCapReflectance(boolean capRefl) {
		this.capReflectance = capRefl;
	}

	/**
	 * Also adds each cube as a child, which is where applyModifier later finds them.
	 */
	public void setCubeClasses(CubeClass[] cubeClasses) {
		this.cubeClasses = cubeClasses;
		if (cubeClasses != null) {
			for (CubeClass cc : cubeClasses) {
				this.addTreeNode(cc);
			}
		}

	}

	public void setLine() {
		doline = true;
	}

	public void setPixel() {
		doline = false;
	}

	public void setReflectance() {
		doreflectance = true;
	}

	/**
	 * @param subtractlines
	 *            the subtractlines to set
	 */
	public void setSubtractLines(boolean subtractlines) {
		this.subtractlines = subtractlines;
	}

	/**
	 * Closes the cube connections before dropping the array, since closeConnections needs it.
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		badcoords = null;
		closeConnections();
		cubeClasses = null;
	}

	/**
	 * Key names must match those read in the stream constructor.
	 */
	@Override
	protected void SavePropertyLocal(RandomOutputStream os) throws IOException {
		os.writePropertyInt("nomv", nrmissing);
		os.writePropertyInt("nrexceed", nrexceed);
		os.writePropertyBoolean("line", doline);
		os.writePropertyBoolean("refl", doreflectance);
		os.writePropertyBoolean("cap", capReflectance);
		os.writePropertyBoolean("adjpix", adjustpixels);
		os.writePropertyBoolean("sublns", subtractlines);

	}

	/**
	 * Adds a binary mask and a stdev matrix filled only at flagged cells directly under this node.
	 */
	private MVmatrix addMaskMatrixes(FilterMask maskContainer) {
		MVmatrix maskMatrix = new MVmatrix(maskContainer.getMask().length,
				maskContainer.getMask()[0].length, "binary mask");
		for (int r = 0; r < maskContainer.getMask().length; r++) {
			for (int c = 0; c < maskContainer.getMask()[0].length; c++) {
				if (maskContainer.getMask()[r][c]) {
					maskMatrix.setValue(r, c, 1);
				}
			}
		}
		this.addTreeNode(maskMatrix);
		MVmatrix mvStdevMaskmatrix = new MVmatrix(maskContainer.getMask().length,
				maskContainer.getMask()[0].length, "stdev mask");
		for (int r = 0; r < maskContainer.getMask().length; r++) {
			for (int c = 0; c < maskContainer.getMask()[0].length; c++) {
				if (maskContainer.getMask()[r][c]) {
					mvStdevMaskmatrix.setValue(r, c, maskContainer
							.getStdevMatrix()[r][c]);
				}
			}
		}
		this.addTreeNode(mvStdevMaskmatrix);
		return maskMatrix;
	}

	/**
	 * Maps one intensity linearly through two reference points, (imin, darkPercentage) and (imax,
	 * whitePercentage), taken at the aligned position. Invalid results are stored as missing
	 * through the true flag of setValueMinMax.
	 */
	private void calibrate(CubeClass[] cubeClasses, int alignX, int alignY,
			int alignLayer, AbstractDataMatrix dk, int x, int line) {
		double intensity = dk.getValue(x, line);
		double imin = cubeClasses[0].getDoubleAt(alignX, alignY, alignLayer);
		double darkPercentage = cubeClasses[0].getPercentage() / 100.0;
		double imax = cubeClasses[1].getDoubleAt(alignX, alignY, alignLayer);
		double whitePercentage = cubeClasses[1].getPercentage() / 100.0;
		ReferenceTarget cls1 = cubeClasses[1].getReferenceTarget();
		// Swapping keeps the lower intensity paired with its own percentage, so cube order need
		// not match dark and white.
		if (imin > imax) {
			double temp = imin;
			imin = imax;
			imax = temp;

			temp = darkPercentage;
			darkPercentage = whitePercentage;
			whitePercentage = temp;

		}
		// Example: imin 100 at 2% and imax 900 at 99% give an interval of 800/0.97 ≈ 824.7 per
		// unit of reflectance.
		double interval = (imax - imin) / (whitePercentage - darkPercentage);
		if (interval == 0) {
			// non-valid
			dk.setValueMinMax(x, line, 0, true);
			nrmissing++;
			return;
		}
		// Continuing that example, the offset is 100 − 824.7·0.02 ≈ 83.5, so intensity 500 gives
		// (500 − 83.5)/824.7 ≈ 0.505.
		double refl = (intensity - (imin - interval * darkPercentage))
				/ interval;
		if (refl < 0) {
			// missing
			dk.setValueMinMax(x, line, 0, true);
			nrmissing++;
			return;
		}

		// Without capping, values above 1 pass through unchanged and are not counted.
		if (refl > 1) {
			if (capReflectance) {
				// ok, exceed
				nrexceed++;
				refl = 1.0f;
			}
		}

		// Scales by the white cube's reference target value at column alignX, when that cube has
		// one.
		if (cls1 != null) {
			refl *= cls1.getValue(alignX);
		}

		if (doreflectance) {
			dk.setValueMinMax(x, line, refl);
		} else if (refl == 0) {
			dk.setValueMinMax(x, line, 0, true);
		} else {
			// Pseudo-absorbance is −log10(refl), so reflectance 0.505 gives about 0.297; zero was
			// handled above because its log is infinite.
			dk.setValueMinMax(x, line, -Math.log(refl) * toLog10);
		}

	}

	/**
	 * Sorts the list in place and returns the element at size/2; for [3, 5, 7, 9] that is 7, the
	 * upper middle value.
	 */
	private double getMedian(ArrayList<Double> arrayList) {
		Collections.sort(arrayList);
		return (arrayList.get(arrayList.size() / 2));
	}

	/**
	 * Flags sensor cells whose replicate frames vary too much relative to their mean, or not at
	 * all, and, for bright references, cells at outlying jumps between adjacent lines.
	 */
	private ArrayList<int[]> getPixelMask(CellIdentifierModel cIndex,
			AbstractDataMatrix matrix, CubeClass cc, double stdevPvalue,
			double wlPvalue, FilterMask maskMatrix) {
		double[][] meanMatrix = cc.getMeanFrame();
		// The third dimension of the frame cube is the number of repeated frames per cell; ndup of
		// 1 makes the divisor below zero.
		final int ndup = cc.getFrameCube()[0][0].length;
		int nline = cIndex.analyzeLayer();
		int nvar = cIndex.analyzeVar();
		maskMatrix.init(nvar, nline);
		double[][] stdevMatrix = new double[nvar][nline];
		for (int i = 0; i < meanMatrix.length; i++) {
			for (int ii = 0; ii < meanMatrix[0].length; ii++) {
				stdevMatrix[i][ii] = 0;
				for (int l = 0; l < ndup; l++) {
					stdevMatrix[i][ii] += Math.pow((cc.getFrameCube()[i][ii][l]
							- meanMatrix[i][ii]), 2);
				}

				// Uses the sample variance; for example, frames 10, 12, 14 give a squared sum of
				// 8, then 8/2 = 4 and a stdev of 2.
				stdevMatrix[i][ii] = stdevMatrix[i][ii] / (ndup - 1);

				stdevMatrix[i][ii] = Math.sqrt(stdevMatrix[i][ii]);
			}
		}

		maskMatrix.addStdevMatrix(stdevMatrix);

		boolean[][] mask = new boolean[nvar][nline];
		// The p-value is turned into a t value that bounds the coefficient of variation, for
		// example 2/12 ≈ 0.167 in the case above.
		double stdevT = AbstractModel.calculateTvalue(stdevPvalue);
		// find and map against standard deviation
		ArrayList<int[]> errIdxs = new ArrayList<int[]>();
		for (int i = 0; i < nvar; i++) {
			for (int ii = 0; ii < nline; ii++) {
				if (stdevMatrix[i][ii] / meanMatrix[i][ii] > stdevT
						|| stdevMatrix[i][ii] == 0) {
					maskMatrix.addPosition(i, ii);
					errIdxs.add(new int[] { i, ii });
					mask[i][ii] = true;
				}
			}
		}

		// white reference: flag pixels with outlying jumps between neighbouring lines
		if (cc.getPercentage() > 50 && wlPvalue < 1.0) {
			double meanDiff;
			double maxDiff;
			// The threshold is the mean absolute neighbour difference plus wlT standard deviations
			// of those differences, computed separately for each variable.
			double wlT = AbstractModel.calculateTvalue(wlPvalue);
			for (int i = 0; i < nvar; i++) {
				meanDiff = 0;
				maxDiff = 0;
				for (int ii = 1; ii < nline; ii++) {
					meanDiff += Math.abs(meanMatrix[i][ii]
							- meanMatrix[i][ii - 1]);
				}
				meanDiff = meanDiff / (nline - 1);
				double wlStdev = 0;
				for (int ii = 1; ii < nline; ii++) {
					wlStdev += Math.pow(Math.abs(meanMatrix[i][ii]
							- meanMatrix[i][ii - 1])
							- meanDiff, 2);
				}
				wlStdev = Math.sqrt(wlStdev / (nline - 1));
				maxDiff = meanDiff + wlT * wlStdev;
				for (int ii = 1; ii < nline; ii++) {
					// A jump is skipped when the earlier cell is already masked; otherwise the
					// brighter side of the jump is flagged.
					if (Math.abs(meanMatrix[i][ii] - meanMatrix[i][ii - 1]) > maxDiff
							&& !maskMatrix.mask[i][ii - 1]) {
						if (meanMatrix[i][ii - 1] > meanMatrix[i][ii]) {
							errIdxs.add(new int[] { i, ii - 1 });
							maskMatrix.addPosition(i, ii - 1);
						} else {
							errIdxs.add(new int[] { i, ii });
							maskMatrix.addPosition(i, ii);
						}
					}

				}
			}

		}
		return errIdxs;
	}

	/**
	 * For each row and each flagged cell, takes the median of up to two lines on either side,
	 * clipped to the valid line range. Flagged lines are excluded, so replacement order cannot
	 * feed adjusted values back in; a cell with no usable neighbours is left unchanged.
	 */
	private void medianAdjustPixels(CellIdentifierModel cIndex,
			AbstractDataMatrix matrix, FilterMask maskContainer) {
		int nline2 = cIndex.analyzeLayer();
		AbstractDataMatrix matrix1 = matrix.getMatrixAt(0);
		int n = matrix1.getN();
		int nwin = 5; // 5 window
		int asym = (nwin - 1) / 2;
		int pos = 0;
		double medVal;
		int spos;
		int epos;
		ArrayList<Double> neighbours = new ArrayList<Double>();
		for (int i = 0; i < n; i++) {
			for (int[] p : maskContainer.getIdxs()) {
				neighbours.clear();
				pos = p[0];
				spos = Math.max(0, p[1] - asym);
				epos = Math.min(p[1] + asym, nline2 - 1);
				for (int t = spos; t <= epos; t++) {
					if (!maskContainer.getMask()[pos][t] && t != p[1]) {
						neighbours.add(Double.valueOf(matrix.getMatrixAt(t)
								.getValue(i, pos)));
					}
				}
				if (neighbours.size() > 0) {
					medVal = getMedian(neighbours);
					matrix.getMatrixAt(p[1]).setValue(i, p[0], medVal);
				}

			}
		}
	}

	/**
	 * Slides a five-line window across each variable's mean frame and flags cells whose mean
	 * divided by the window variance exceeds 100.
	 */
	private void slidingWindowFiltering(FilterMask maskMatrix, CubeClass cc) {
		double meanVal = 0;
		double meanSum = 0;
		double stdevSum = 0;
		double noVal = 0;
		double[][] meanMatrix = cc.getMeanFrame();
		int nvar = meanMatrix.length;
		int nline = meanMatrix[0].length;
		int nwin = 5;
		for (int i = 0; i < nvar; i++) {
			// Window starts run from 1 to nline − 6, so the covered lines span 1 to nline − 2.
			for (int ii = 1; ii < nline - nwin; ii++) {
				stdevSum = 0;
				meanSum = 0;
				for (int t = 0; t < nwin; t++) {
					meanSum += meanMatrix[i][ii + t];
				}
				meanVal = meanSum / nwin;
				for (int t = 0; t < nwin; t++) {
					stdevSum += Math.pow(meanMatrix[i][ii + t] - meanVal, 2);
				}
				// Despite its name, stdevSum holds the sample variance here; no square root is
				// taken.
				stdevSum = stdevSum / (nwin - 1);
				for (int t = 0; t < nwin; t++) {
					if (meanMatrix[i][ii + t] / stdevSum > 100) {
						maskMatrix.addPosition(i, ii + t);
					}
				}
			}
		}

	}
}
