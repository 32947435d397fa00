/*
 * Writes a synthetic cube of 6 samples, 5 lines and 6 bands, plus flat dark and white references,
 * into a reflectance measurement. It adds a Spectral angle mapper node that reads end members A
 * and B from a CSV file, applies changes with the runtime running, and compares the output per
 * pixel with its own SNV angle calculation. Each pixel's class must be 1 in columns 0-2, 2 in
 * columns 3-4 and 0 in the mixed column 5. The first rule layer must match the angle to A within
 * 1e-5. Expected angles are computed from reflectance read back through FrameMatrix, not from the
 * formula that wrote the cube.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.SpectralViewerHelper;
import se.telsatia.breeze.SpectralViewerPcaTest;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameListForBand;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeStartTest;

/**
 * A Spectral angle mapper node under Measurement, on the end members of an end member file as
 * Export > End Member writes it, with SNV: Apply Changes gives each pixel the end member of the
 * smallest spectral angle of its reflectance (within the threshold 0.1, else none), the rule image
 * of each end member its angle, and the sample the class of most of its pixels.
 */
public class SpectralAngleMapperTest extends AbstractStartTest {
	private static final int SAMPLES = 6, LINES = 5, BANDS = 6;
	/**
	 * The two end members; the same numbers go into the cube and into the end member file.
	 */
	private static final double[] A = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6}, B = {0.5, 0.2, 0.4, 0.3, 0.6, 0.1};

	/** Columns 0-2 are A, 3-4 B and 5 half of each, in reflectance (dark 100, white 1100), with a little noise. */
	private static void writeCube(File folder, String name, int reference) throws Exception {
		// Two bytes per value in little endian order, matching "data type = 12" and "byte order =
		// 0" in the header.
		ByteBuffer data = ByteBuffer.allocate(SAMPLES * LINES * BANDS * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The loop order line, band, sample lays the data out as BIL, as the header declares.
		for (int y = 0; y < LINES; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < SAMPLES; x++) {
					// Column 5 is the mean of A and B.
					double member = x < 3 ? A[b] : x < 5 ? B[b] : (A[b] + B[b]) / 2;
					// Each line scales the member by 0.8 to 1.2 (y 0 to 4) and adds noise of
					// -0.015, -0.005, 0.005 or 0.015. For example, y=0, x=0, b=0 gives 0.1*0.8 -
					// 0.015 = 0.065. SNV removes the scale, so only the noise moves a pure pixel's
					// angle away from 0.
					double reflectance = member * (0.8 + 0.1 * y) + 0.01 * ((y * 7 + x * 3 + b * 5) % 4 - 1.5);
					// Reference cubes pass a constant, 100 for dark and 1100 for white, so (raw -
					// dark) / (white - dark) gives back the reflectance rounded to 0.001. The
					// pixel above is written as 100 + 65 = 165.
					data.putShort((short) (reference > 0 ? reference : 100 + Math.round(1000 * reflectance)));
				}
			}
		}
		Files.write(new File(folder, name + ".raw").toPath(), data.array());
		Files.writeString(new File(folder, name + ".hdr").toPath(), "ENVI\nsamples = " + SAMPLES + "\nlines = " + LINES + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\nwavelength = {400, 450, 500, 550, 600, 650}\n");
	}

	/**
	 * Subtracts the mean and divides by the sample standard deviation, using n - 1. A constant
	 * spectrum has zero variance and yields NaN everywhere.
	 */
	private static double[] snv(double[] x) {
		double mean = 0, var = 0;
		for (double v : x) {
			mean += v / x.length;
		}
		for (double v : x) {
			var += (v - mean) * (v - mean) / (x.length - 1);
		}
		double[] result = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			result[i] = (x[i] - mean) / Math.sqrt(var);
		}
		return result;
	}

	/**
	 * The angle in radians between the SNV forms of x and r: acos of their normalized dot product,
	 * 0 for the same shape. snv returns new arrays, so the caller's arrays are not changed.
	 */
	private static double angle(double[] x, double[] r) {
		x = snv(x);
		r = snv(r);
		double xr = 0, xx = 0, rr = 0;
		for (int i = 0; i < x.length; i++) {
			xr += x[i] * r[i];
			xx += x[i] * x[i];
			rr += r[i] * r[i];
		}
		return Math.acos(xr / Math.sqrt(xx * rr));
	}

	@Test(timeout = 120000)
	public void eachPixelIsTheEndMemberOfTheSmallestAngleWithinTheThreshold() throws Exception {
		// The runtime is started before anything else and closed in finally whatever the outcome.
		BreezeRuntimeStartTest.startRuntime();
		try {
			Measurement measurement = SpectralViewerPcaTest.reflectanceMeasurement();
			writeCube(measurement.getFolder(), "measurement", 0);
			writeCube(measurement.getFolder(), "darkref_measurement", 100);
			writeCube(measurement.getFolder(), "whiteref_measurement", 1100);
			File endMembers = new File(measurement.getFolder(), "endmembers.csv");
			// The column names A and B name the end members; the last assertion expects the class
			// named A.
			StringBuilder text = new StringBuilder("ENVI ASCII Plot File [Mon Jan 01 00:00:00 CET 2024]\nColumn 1: Wavelength\nColumn 2: A\nColumn 3: B\n");
			for (int b = 0; b < BANDS; b++) {
				// Wavelengths run from 400 to 650 in steps of 50, the same as in the cube header.
				text.append("   ").append(400 + 50 * b).append("   ").append(A[b]).append("   ").append(B[b]).append('\n');
			}
			Files.writeString(endMembers.toPath(), text);

			DescriptorTreeNode node = (DescriptorTreeNode) SpectralViewerHelper.updateAnalysisTree(null, measurement, new SpectralAngleMapperDescriptor.Info(), true);
			// Parameters set by name: the end member file, SNV as transformation, and rule output
			// on, which produces the per-member angle layers read below.
			node.getFunction().getParameterByName("endMember1").setValueStr(endMembers.getPath());
			node.getFunction().getParameterByName("transformations").setValueStr("SNV");
			node.getFunction().getParameterByName("rule").setValueStr("true");
			// Runs the analysis and writes the prediction files read below.
			ApplyChanges.applyChanges(BreezeProgressImpl.createEmpty(), measurement);

			// Reads the measurement converted with its reference settings, giving the reflectance
			// each expected angle is computed from.
			FrameMatrix converted = FrameMatrix.readReferenceOrRawFrameMatrix(BreezeProgressImpl.createEmpty(), measurement, measurement.getRefSettings(null));
			BasicAnalyse analyse = node.getAnalyse();
			RawHeader header = new RawHeader(measurement.getPredictionHdrFile());
			// The class layer is the band of the category factor; the rule layer for A, next line,
			// is the band of the first property factor.
			FrameListForBand classes = PredictionDataCache.getPredictionDataLayer(measurement, ThumbnailHelper.getBandLayer(header.bandNames(), analyse, analyse.getCategoryFactor()));
			FrameListForBand ruleA = PredictionDataCache.getPredictionDataLayer(measurement, ThumbnailHelper.getBandLayer(header.bandNames(), analyse, analyse.getPropertyFactors().get(0)));
			for (int y = 0; y < LINES; y++) {
				for (int x = 0; x < SAMPLES; x++) {
					double[] spectrum = new double[BANDS];
					for (int b = 0; b < BANDS; b++) {
						spectrum[b] = converted.getMatrixAt(b).getValue(y, x);
					}
					// Class 1 for A and 2 for B; the mixed column gets 0 because its angle to both
					// members exceeds the threshold.
					assertEquals(x < 3 ? 1 : x < 5 ? 2 : 0, classes.getFrame(y)[x], 0);
					// Compared with this file's own SNV angle to A, within 1e-5.
					assertEquals(angle(spectrum, A), ruleA.getFrame(y)[x], 1e-5);
				}
			}
			// The root sample's descriptor value is a class index, and it must be A: A covers 15
			// of the 30 pixels (columns 0-2 over 5 lines) against 10 for B and 5 for none.
			assertEquals("A", analyse.getCategoryFactor().getClassByValueIdx((int) measurement.getRootSample().getDescriptorValue(node)).getName());
		} finally {
			BreezeRuntimeStartTest.closeRuntime();
		}
	}
}
