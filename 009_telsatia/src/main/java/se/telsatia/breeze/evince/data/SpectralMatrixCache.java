/*
 * Builds and caches reference matrices (dark and white averages, intensity matrices,
 * reflectance-target-adjusted white) for one measurement at a time. The public
 * getMatrix(Measurement, String) parses a type string into index, end type and options, then the
 * four-argument getMatrix clears all state when the measurement changes and fills each field
 * lazily on first need. X-ray data takes a separate path that builds FrameMatrix objects straight
 * from reference raw files. The private getMatrix finally picks a field: index 0 means dark, any
 * other index means white, and "line" asks for the one-row average instead of the intensity
 * matrix.
 */
package se.telsatia.breeze.evince.data;

import java.util.ArrayList;
import java.util.List;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.TelopsReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class SpectralMatrixCache {

	/**
	 * Measurement all cached fields belong to. It is compared with equals on every call, and a
	 * different one clears everything.
	 */
	private Measurement m;
	private FrameMatrix darkMatrixXray;
	private AbstractDataMatrix darkMatrixIntensity;
	private AverageFrame darkMatrixAvgFrame;
	private MVmatrix darkMatrixAvg;
	private AbstractDataMatrix whiteMatrixIntensity;
	private MVmatrix whiteMatrixAvg;
	private MVmatrix whiteMatrixRefAvg;
	/**
	 * Per band and pixel reciprocal of the white reference frame, indexed [band][pixel]. It is
	 * built once per measurement and shared by the dark and white intensity matrices.
	 */
	private float reMatrixInv[][];

	public AbstractDataMatrix getMatrix(Measurement m, String type) {
		if (m.hasReferences()) {
			// Example: "x_1_line_reftarget" gives index 1, end type "line" and options
			// "reftarget". A type without underscores gives index 0 and empty end type and
			// options.
			String prms[] = type.split("_");
			int index = prms.length > 1 ? RtDataFormat.toNumberInt(prms[1]) : 0;
			String endType = prms.length > 2 ? prms[2] : "";
			String options = prms.length > 3 ? prms[3] : "";
			return getMatrix(m, index, endType, options);
		} else {
			return null;
		}
	}

	public AbstractDataMatrix getMatrix(Measurement m, int index, String type /* full or line */, String options) {
		// Switching measurement drops every cached matrix first, so no field can mix data from two
		// measurements.
		if (!m.equals(this.m)) {
			clear();
			this.m = m;
		}

		if (!m.hasData()) {
			return null;
		}

		RawHeader header = m.rawFile().header();
		MaxSignal maxSignal = m.getMaxSignal();
		// X-ray data returns here, before any of the spectral fields below are touched.
		if (m.isXrayData()) {
			return getXrayReference(m, index, type, header);
		}

		SpectralReference white = getWhiteReference(m);
		// The inverse matrix is built before the intensity matrices because both calls below take
		// it as input.
		if (reMatrixInv == null) {
			reMatrixInv = getReMatrixInv(m);
		}

		// The dark reference goes first because its average frame is passed into the white
		// intensity matrix. If the dark reference is absent, darkMatrixAvgFrame stays null and the
		// white matrix is built without it.
		if (darkMatrixIntensity == null) {
			SpectralReference dark = getDarkReference(m);
			if (dark != null && dark.exits()) {
				darkMatrixAvgFrame = new AverageFrame(dark.readFrames());
				darkMatrixAvg = getAverage(dark, List.of(darkMatrixAvgFrame));
			}
			darkMatrixIntensity = IntensityMatrixUtils.createIntensityMatrix(dark, null, reMatrixInv, maxSignal);
		}

		if (whiteMatrixIntensity == null) {
			whiteMatrixAvg = getAverage(white);
			whiteMatrixIntensity = IntensityMatrixUtils.createIntensityMatrix(white, darkMatrixAvgFrame, reMatrixInv,
					maxSignal);
		}

		if (white instanceof SpectralReference.WhiteReference) {
			RtReferenceTarget refTarget = ((SpectralReference.WhiteReference) white).getReferenceTarget();
			// The target-adjusted white average is built only once, on the first request whose
			// options contain "reftarget" while a reference target exists. It uses the dark
			// average, so it needs the dark block above to have run.
			if (whiteMatrixRefAvg == null && refTarget != null && options.contains("reftarget")) {
				whiteMatrixRefAvg = adjustReflectanceTarget(whiteMatrixAvg, darkMatrixAvg, refTarget, header.bandNames());
			}
		}

		// With a dark average but no white average, a cleared clone of the dark average stands in,
		// so a white "line" request still gets a matrix of the same shape.
		if (darkMatrixAvg != null && whiteMatrixAvg == null) {
			whiteMatrixAvg = (MVmatrix) darkMatrixAvg.clone();
			whiteMatrixAvg.clearContent();
		}

		// Only an end type of exactly "line" selects the averages. Any other value, including
		// empty, selects the intensity matrices.
		return getMatrix(index, options, type.equals("line"));
	}

	public static SpectralReference getDarkReference(Measurement m) {
		if (m.isTelopsCamera()) {
			return new TelopsReference.TelopsLowReference(m);
		} else {
			return m.darkReference();
		}
	}

	public static SpectralReference getWhiteReference(Measurement m) {
		if (m.isTelopsCamera()) {
			return new TelopsReference.TelopsHighReference(m);
		} else {
			return m.whiteReference();
		}
	}

	/**
	 * Each entry is 1/re from the white reference frame, e.g. re 0.5 gives 2.0. Where re is 0, or
	 * no frame could be read, the entry is 1.0, so multiplying by it leaves values unchanged.
	 */
	private static float[][] getReMatrixInv(Measurement m) {
		RawHeader header = m.rawFile().header();
		int K2 = header.pixelWidth().value;
		int K1 = header.bandCount().value;
		float[][] reMatrixInv = new float[K1][K2];
		SpectralReference r = getWhiteReference(m);
		DoubleFrame reFrame = getReFrame(r);
		for (int i = 0; i < K2; i++) {
			for (int j = 0; j < K1; j++) {
				if (reFrame != null) {
					float re = (float) reFrame.getFrameValueNative(j, i);
					if (re != 0f) {
						reMatrixInv[j][i] = 1.0f / re;
					} else {
						reMatrixInv[j][i] = 1.0f;
					}
				} else {
					reMatrixInv[j][i] = 1.0f;
				}
			}
		}
		return reMatrixInv;
	}

	private static DoubleFrame getReFrame(SpectralReference r) {
		if (r != null && r.exits()) {
			return HySpexHelper.getReFrame(r.rawFile().file());
		} else {
			return null;
		}
	}

	public static MVmatrix getAverage(SpectralReference r) {
		if (r != null && r.exits()) {
			return getAverage(r, r.readFrames());
		} else {
			return null;
		}
	}

	/**
	 * The average spectrum is copied into a 1 x bandCount matrix whose row and column descriptions
	 * carry the band names.
	 */
	private static MVmatrix getAverage(SpectralReference r, List<RawFrame> frames) {
		RawHeader header = r.header();
		int K1 = header.bandCount().value;
		float[] avgSpec = AverageFrame.computeAverageSpectrum(frames);
		MVmatrix avg = createAvgMatrix(K1, header.bandNames());
		// RtThreader splits the range 0..K1 into from/to chunks. Each chunk writes distinct
		// columns, so the chunks never touch the same cell.
		new RtThreader() {
			@Override
			protected void doOp(boolean multiThreaded, int from, int to) {
				for (int i = from; i < to; i++) {
					avg.setValue(0, i, avgSpec[i]);
				}
			}
		}.execute(K1);
		return avg;
	}

	/**
	 * The same Description serves as both row and column description. Column i is labelled with
	 * band name i under "Wavelength".
	 */
	private static MVmatrix createAvgMatrix(int K1, BandNames bandNames) {
		MVmatrix avg = new MVmatrix(1, K1);
		Description rd = new Description(K1);
		rd.addStringColumn("Wavelength");
		avg.setRowDescription(rd);
		avg.setColumnDescription(rd);
		for (int i = 0; i < K1; i++) {
			rd.setValue(i, 0, bandNames.get(i));
		}
		return avg;
	}

	public static class SpectralIntensityMatrix extends MVmatrix {
		public final SpectralReference reference;

		public SpectralIntensityMatrix(SpectralReference reference, int N, int K, String name) {
			super(N, K, name);
			this.reference = reference;
		}
	}

	/**
	 * Returns whatever the field holds, which can be null if that reference could not be built.
	 */
	private AbstractDataMatrix getMatrix(int index, String options, boolean avgOnly) {
		if (index == 0) {
			if (avgOnly) {
				return darkMatrixAvg;
			} else {
				return darkMatrixIntensity;
			}
		} else {
			if (avgOnly) {
				if (options.contains("reftarget") && whiteMatrixRefAvg != null) {
					return whiteMatrixRefAvg;
				} else {
					return whiteMatrixAvg;
				}
			} else {
				return whiteMatrixIntensity;
			}
		}
	}

	public void clear() {
		m = null;
		reMatrixInv = null;
		darkMatrixXray = null;
		darkMatrixIntensity = null;
		darkMatrixAvgFrame = null;
		darkMatrixAvg = null;
		whiteMatrixIntensity = null;
		whiteMatrixAvg = null;
		whiteMatrixRefAvg = null;
	}

	public static FrameMatrix createMatrix(RawFile rawFile) {
		return createMatrix(rawFile, rawFile.header());
	}

	/**
	 * Each band becomes dark + tInv * (white - dark). For example white 100, dark 20 and tInv 0.5
	 * give 60. Without both averages the white average is returned unchanged.
	 */
	private static MVmatrix adjustReflectanceTarget(MVmatrix whiteMatrixAvg, MVmatrix darkMatrixAvg,
			RtReferenceTarget refTarget, BandNames bandNames) {
		if (whiteMatrixAvg != null && darkMatrixAvg != null) {
			MVmatrix refMatrix = createAvgMatrix(whiteMatrixAvg.getK(), bandNames);
			float[] ti = refTarget.getValuesInv();
			Matrix refM = refMatrix.getInternalMatrixPublic();
			Matrix whiteAvg = whiteMatrixAvg.getInternalMatrixPublic();
			Matrix darkAvg = darkMatrixAvg.getInternalMatrixPublic();
			for (int i = 0; i < whiteMatrixAvg.getK(); i++) {
				float tii = ti[i];
				double darkVal = darkAvg.get(0, i);
				refM.set(0, i, tii * (whiteAvg.get(0, i) - darkVal) + darkVal);
			}
			return refMatrix;
		} else {
			return whiteMatrixAvg;
		}
	}

	/**
	 * Dark (index 0) and white X-ray matrices are built from the reference raw files on first use.
	 * The white one reuses the whiteMatrixIntensity field.
	 */
	private AbstractDataMatrix getXrayReference(Measurement m, int index, String type, RawHeader header) {
		if (index == 0) {
			if (darkMatrixXray == null) {
				darkMatrixXray = createMatrix(getDarkReference(m), header);
			}
			// A "line" request for dark returns a freshly computed per-pixel average each time.
			// Only the full frame matrix is cached.
			if (type.equals("line") && darkMatrixXray != null) {
				return getXrayAverageForAllPixels(darkMatrixXray);
			} else {
				return darkMatrixXray;
			}
		} else {
			if (whiteMatrixIntensity == null) {
				whiteMatrixIntensity = createMatrix(getWhiteReference(m), header);
			}
			if (type.equals("line")) {
			}
			return whiteMatrixIntensity;
		}
	}

	/**
	 * Returns null when no frames could be read. Otherwise each band's sub-matrix is named after
	 * its band and the "Wavelength" column lists the band names in header order.
	 */
	private static FrameMatrix createMatrix(RawFile rawFile, RawHeader header) {
		List<RawFrame> frames = getFrames(rawFile, 1);
		if (frames != null && !frames.isEmpty()) {
			FrameMatrix frameMatrix = new FrameMatrix(frames);
			frameMatrix.setName(FileHelper.getFileName(rawFile.file()));

			Description columnDesc = new Description(header.bandCount().value);
			columnDesc.setID(0);
			frameMatrix.setColumnDescription(columnDesc);
			InnerColumnString columnString = columnDesc.addStringColumn("Wavelength");

			int i = 0;
			for (String bandName : header.bandNames()) {
				AbstractDataMatrix m = frameMatrix.getMatrixAt(i);
				if (m != null) {
					m.setName(bandName);
				}
				columnString.setValue(i++, bandName);
			}
			return frameMatrix;
		} else {
			return null;
		}
	}

	/**
	 * Any exception while reading yields null. A list shorter than minFrames is padded by
	 * repeating each frame in place, e.g. 3 frames with minFrames 4 gives repeat 2 and 6 frames
	 * (f1, f1, f2, f2, f3, f3). An empty list yields an empty list.
	 */
	private static List<RawFrame> getFrames(RawFile rawFile, int minFrames) {
		try {
			List<RawFrame> frames = rawFile.readFrames();
			if (frames.size() >= minFrames) {
				return frames;
			}

			ArrayList<RawFrame> newFrames = new ArrayList<RawFrame>();

			int repeat = (int) Math.ceil((float) minFrames / frames.size());
			for (RawFrame frame : frames) {
				for (int i = 0; i < repeat; i++) {
					newFrames.add(frame);
				}
			}
			return newFrames;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The output has one row and N*K1 columns, column index i*N + x for band i and pixel x. For
	 * example, with N 3 the second band's third pixel is column 5. Each value is the mean of that
	 * pixel's column over all rows of the band's sub-matrix.
	 */
	private static AbstractDataMatrix getXrayAverageForAllPixels(FrameMatrix darkMatrix) {
		int N = darkMatrix.getFoldK();
		int K1 = darkMatrix.getK();
		MVmatrix avg = new MVmatrix(1, N * K1);
		Description rd = new Description(avg.getK());
		rd.addStringColumn("Wavelength");
		avg.setRowDescription(rd);
		avg.setColumnDescription(rd);

		int rdIndex = 0;
		for (int i = 0; i < K1; i++) {
			AbstractDataMatrix m = darkMatrix.getMatrixAt(i);
			for (int x = 0; x < N; x++, rdIndex++) {
				// Labels combine band name and pixel description as "band:pixel".
				rd.setValue(rdIndex, 0, m.getName() + ":" + m.getColumnDescription(x, 0));
				int K = m.getN();
				if (K > 0) {
					for (int j = 0; j < K; j++) {
						avg.setValue(0, rdIndex, avg.getValue(0, rdIndex) + m.getValue(j, x));
					}
					// A band with no rows is left at the initial cell value instead of being
					// divided by zero.
					avg.setValue(0, rdIndex, avg.getValue(0, rdIndex) / (double) K);
				}
			}
		}

		return avg;
	}

}
