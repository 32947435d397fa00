/*
 * Starts the runtime, creates a measurement whose workflow converts to reflectance, and writes its
 * sample, dark and white cubes. It then runs what the PCA switch does, adding the descriptor to
 * the analysis tree and applying changes. Next it repeats the PCA by hand with jblas on the
 * converted frames and compares the two largest components' scores with the prediction layers
 * pixel by pixel, up to sign. RuntimeSampleModelTest also uses writeCube and
 * reflectanceMeasurement.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.jblas.DoubleMatrix;
import org.jblas.Eigen;
import org.junit.Test;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameListForBand;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeStartTest;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;

/**
 * The spectral viewer's PCA switch on a measurement with references: the runtime stand-in's Apply
 * Changes fits the PCA on the pixels' spectra converted to reflectance and writes each pixel's
 * scores in the layers the scatter plot and the image read.
 */
public class SpectralViewerPcaTest extends AbstractStartTest {
	/**
	 * A pixel index p maps to line p / SAMPLES and sample p % SAMPLES both here and in the
	 * comparison below.
	 */
	private static final int SAMPLES = 6, LINES = 5, BANDS = 4;

	/**
	 * Writes a little-endian 16-bit cube in BIL order (per line, per band, per sample) plus its
	 * header. With step 0 a value is offset + 50 * b + x; with step 1 a term from 0 to 699 is
	 * added. For example, offset 200, step 1, y 0, x 1, b 0 gives 17 * 3 * 13 % 700 = 663, so the
	 * value is 200 + 663 + 0 + 1 = 864.
	 */
	public static void writeCube(File folder, String name, int offset, int step) throws Exception {
		// Each value takes 2 bytes, so the buffer holds 6 * 5 * 4 * 2 = 240 bytes.
		ByteBuffer data = ByteBuffer.allocate(SAMPLES * LINES * BANDS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < LINES; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < SAMPLES; x++) {
					data.putShort((short) (offset + step * ((y * 31 + x * 17) * (b + 3) * 13 % 700) + 50 * b + x));
				}
			}
		}
		Files.write(new File(folder, name + ".raw").toPath(), data.array());
		Files.writeString(new File(folder, name + ".hdr").toPath(), "ENVI\nsamples = " + SAMPLES + "\nlines = " + LINES + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
	}

	/** A new measurement of a new workflow that converts its data to reflectance. */
	public static Measurement reflectanceMeasurement() throws Exception {
		// Reflectance conversion is set and saved on the workflow, in a fresh temporary folder,
		// before its group and measurement are created.
		Workflow flow = new Workflow("Flow", Files.createTempDirectory("flow").toFile());
		flow.setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo.Reflectance);
		flow.save();
		Group group = flow.createDefaultGroup();
		Measurement measurement = group.addChild(new Measurement("Sample", group));
		measurement.save();
		return measurement;
	}

	@Test(timeout = 120000)
	public void theScoresOfEachPixelAreThoseOfAPcaOfItsReflectance() throws Exception {
		BreezeRuntimeStartTest.startRuntime();
		// closeRuntime runs even when an assertion fails, so a started runtime does not carry over
		// into other tests.
		try {
			Measurement measurement = reflectanceMeasurement();
			writeCube(measurement.getFolder(), "measurement", 200, 1);
			// The references use step 0, so dark is 5 + 50b + x and white is 1500 + 50b + x. This
			// gives a white-minus-dark of 1495 in every band and pixel.
			writeCube(measurement.getFolder(), "darkref_measurement", 5, 0);
			writeCube(measurement.getFolder(), "whiteref_measurement", 1500, 0);

			// what the PCA switch does: the descriptor into the analysis tree, then Apply Changes
			FunctionTreeNode node = SpectralViewerHelper.updateAnalysisTree(null, measurement, new PcaQuantificationDescriptor.Info(), true);
			SpectralViewerHelper.applyChanges(BreezeProgressImpl.createEmpty(), measurement, () -> {});

			// the PCA by hand: the eigenvectors of the covariance of the pixels' reflectance
			FrameMatrix converted = FrameMatrix.readReferenceOrRawFrameMatrix(BreezeProgressImpl.createEmpty(), measurement, measurement.getRefSettings(null));
			// Rows are pixels and columns are bands, filled from band b's matrix at line p /
			// SAMPLES, sample p % SAMPLES.
			DoubleMatrix x = new DoubleMatrix(LINES * SAMPLES, BANDS);
			for (int b = 0; b < BANDS; b++) {
				for (int p = 0; p < LINES * SAMPLES; p++) {
					x.put(p, b, converted.getMatrixAt(b).getValue(p / SAMPLES, p % SAMPLES));
				}
			}
			// Centring is done in place, so x holds centred data both for the covariance and for
			// the scores below.
			x.subiRowVector(x.columnMeans());
			// The covariance divides by 30 - 1 = 29. eigen[0] holds the eigenvectors as columns
			// and eigen[1] a diagonal matrix of eigenvalues.
			DoubleMatrix[] eigen = Eigen.symmetricEigenvectors(x.transpose().mmul(x).div(LINES * SAMPLES - 1));
			// sortingPermutation orders the eigenvalues ascending, so order[BANDS - 1 - k] picks
			// the k-th largest component.
			int[] order = eigen[1].diag().sortingPermutation();

			BasicAnalyse analyse = node.getAnalyse();
			RawHeader header = new RawHeader(measurement.getPredictionHdrFile());
			for (int k = 0; k < 2; k++) {
				// The scores of component k for all 30 pixels are the centred data projected on
				// its eigenvector.
				DoubleMatrix scores = x.mmul(eigen[0].getColumn(order[BANDS - 1 - k]));
				// The k-th property factor of the analysis selects the band layer of the
				// prediction file that holds component k.
				FrameListForBand layer = PredictionDataCache.getPredictionDataLayer(measurement,
						ThumbnailHelper.getBandLayer(header.bandNames(), analyse, analyse.getPropertyFactors().get(k)));
				// An eigenvector is only defined up to sign, so the sign of the first layer value
				// times the first score aligns the layer with the hand-made scores.
				double sign = Math.signum(layer.getFrame(0)[0] * scores.get(0));
				for (int p = 0; p < LINES * SAMPLES; p++) {
					// The tolerance is 1e-4 of the largest absolute score of that component.
					assertEquals(scores.get(p), sign * layer.getFrame(p / SAMPLES)[p % SAMPLES], 1e-4 * scores.normmax());
				}
			}
		} finally {
			BreezeRuntimeStartTest.closeRuntime();
		}
	}
}
