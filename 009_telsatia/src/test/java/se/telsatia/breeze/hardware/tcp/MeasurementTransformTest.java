/*
 * Runs transform, mask, smooth, merge and reference averaging on measurements through the shared
 * runtime, which BreezeRuntimeStartTest's static methods start and close for the class. Before
 * each test, a new workflow in a fresh temporary folder gives a default group, so every test
 * creates its own measurements. measurement() writes a uint16 BIL cube whose values encode line,
 * band, sample and offset through value(). Each test reads the rewritten file back and computes
 * the expected number for every position from value().
 */
package se.telsatia.breeze.hardware.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeStartTest;
import se.telsatia.breeze.util.raw.RawHelper;

/**
 * The Measurement menu's jobs that the runtime does on a measurement's files, on the runtime
 * stand-in: Transform (rotate, with its backup reverted; mask wavelengths; smooth), Merge, and the
 * References tab's Reference averaging (the runtime started as BreezeRuntimeStartTest starts it).
 */
public class MeasurementTransformTest extends AbstractStartTest {
	/**
	 * With these sizes a cube is 4 × 3 × 2 × 2 = 48 bytes.
	 */
	private static final int SAMPLES = 4, LINES = 3, BANDS = 2;
	private Group group;

	@BeforeClass
	public static void startRuntime() {
		BreezeRuntimeStartTest.startRuntime();
	}

	@AfterClass
	public static void closeRuntime() {
		BreezeRuntimeStartTest.closeRuntime();
	}

	@Before
	public void createGroup() throws Exception {
		Workflow flow = new Workflow("Flow", Files.createTempDirectory("transform").toFile());
		flow.setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo.None);
		flow.save();
		group = flow.createDefaultGroup();
	}

	/** The value of line y, band b, sample x of the cubes written here. */
	private static int value(int y, int b, int x, int offset) {
		// For example, value(2, 1, 3, 1000) = 1213. Each position gets its own value while x and b
		// stay below 10. The largest value written, about 2213, fits in an unsigned 16-bit sample.
		return offset + 100 * y + 10 * b + x;
	}

	/** A measurement with a BIL uint16 cube of the given size and first wavelength. */
	private Measurement measurement(String name, int samples, int lines, int offset) throws Exception {
		Measurement measurement = group.addChild(new Measurement(name, group));
		measurement.save();
		// The buffer is little-endian to match byte order 0 in the header. The loops write each
		// line band by band, which is BIL order.
		ByteBuffer data = ByteBuffer.allocate(samples * lines * BANDS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < lines; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < samples; x++) {
					data.putShort((short) value(y, b, x, offset));
				}
			}
		}
		// The offset is also used as the first wavelength, so cubes with different offsets get
		// different band names, for example 1000 and 1005 against 2000 and 2005.
		writeCube(measurement, "measurement", data.array(), samples, lines, offset);
		return measurement;
	}

	private static void writeCube(Measurement measurement, String name, byte[] data, int samples, int lines, int wavelength) throws Exception {
		Files.write(new File(measurement.getFolder(), name + ".raw").toPath(), data);
		Files.writeString(new File(measurement.getFolder(), name + ".hdr").toPath(), "ENVI\nsamples = " + samples + "\nlines = " + lines + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\nwavelength = {" + wavelength + ", " + (wavelength + 5) + "}\n");
	}

	private static ByteBuffer raw(Measurement measurement) throws Exception {
		// This reads whatever file rawFile() currently names, so callers clear the files cache
		// first when a header may have changed.
		return ByteBuffer.wrap(Files.readAllBytes(measurement.rawFile().file().toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test(timeout = 60000)
	public void rotateLeftTurnsTheImageAndRevertFromBackupRestoresIt() throws Exception {
		Measurement measurement = measurement("Sample", SAMPLES, LINES, 1000);
		byte[] original = Files.readAllBytes(measurement.rawFile().file().toPath());

		// A backup is requested only when the measurement does not have one yet.
		TcpManager.getInstance().transformData(BreezeProgressImpl.createEmpty(), List.of(measurement), Camera.TransformAlgorithm.RotateLeft, !measurement.hasBackup(), "", "");

		// The measurement is reloaded and its file cache cleared so the header read next describes
		// the rotated file.
		measurement.reload(true);
		measurement.clearFilesCache();
		// A quarter turn swaps the dimensions: the width becomes LINES (3) and the frame count
		// becomes SAMPLES (4).
		assertEquals(LINES, measurement.rawFile().header().pixelWidth().value);
		assertEquals(SAMPLES, measurement.rawFile().header().frameCount().value);
		ByteBuffer rotated = raw(measurement);
		// a quarter turn to the left: the right column of the image becomes its top line
		for (int y = 0; y < SAMPLES; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < LINES; x++) {
					assertEquals(value(x, b, SAMPLES - 1 - y, 1000), rotated.getShort() & 0xffff);
				}
			}
		}
		assertTrue(measurement.hasBackup());

		// Reverting must restore the original bytes exactly and consume the backup.
		RawHelper.revertBackup(BreezeProgressManager.createEmpty(), measurement, measurement.rawFile());

		assertArrayEquals(original, Files.readAllBytes(measurement.rawFile().file().toPath()));
		assertFalse(measurement.hasBackup());
	}

	@Test(timeout = 60000)
	public void maskWavelengthsSetsTheChosenBandsToZero() throws Exception {
		Measurement measurement = measurement("Sample", SAMPLES, LINES, 1000);

		// The expected result has band index 1 (wavelength 1005) set to 0 and band 0 left
		// unchanged.
		TcpManager.getInstance().transformDataMaskSpectrum(BreezeProgressImpl.createEmpty(), List.of(measurement), !measurement.hasBackup(), "1");

		ByteBuffer masked = raw(measurement);
		for (int y = 0; y < LINES; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < SAMPLES; x++) {
					assertEquals(b == 1 ? 0 : value(y, b, x, 1000), masked.getShort() & 0xffff);
				}
			}
		}
	}

	@Test(timeout = 60000)
	public void smoothTakesEachBandsMeanOverTheKernel() throws Exception {
		Measurement measurement = measurement("Sample", SAMPLES, LINES, 1000);

		TcpManager.getInstance().transformDataSmooth(BreezeProgressImpl.createEmpty(), List.of(measurement), !measurement.hasBackup(), 2);

		ByteBuffer smoothed = raw(measurement);
		for (int y = 0; y < LINES; y++) {
			for (int b = 0; b < BANDS; b++) {
				for (int x = 0; x < SAMPLES; x++) {
					// the kernel of 2 x 2 pixels from x - 1, y - 1, those inside the image
					double sum = 0;
					int count = 0;
					for (int j = Math.max(0, y - 1); j <= y; j++) {
						for (int i = Math.max(0, x - 1); i <= x; i++) {
							sum += value(j, b, i, 1000);
							count++;
						}
					}
					assertEquals(Math.round(sum / count), smoothed.getShort() & 0xffff);
				}
			}
		}
	}

	@Test(timeout = 60000)
	public void referenceAveragingKeepsTheMeanFrameOfEachReference() throws Exception {
		Measurement measurement = measurement("Sample", SAMPLES, LINES, 1000);
		// the frames of the dark reference: the cube's three lines
		writeCube(measurement, "darkref_measurement", Files.readAllBytes(measurement.rawFile().file().toPath()), SAMPLES, LINES, 1000);
		assertFalse(measurement.darkReference().isCompressed());

		TcpManager.getInstance().transformData(BreezeProgressImpl.createEmpty(), null, List.of(measurement), Camera.TransformAlgorithm.CompressReferences, false, "", "",
				RtFramePredictor.ReferenceConvertTo.None);

		// The cache is cleared so darkReference() sees the compressed file and not the one cached
		// before.
		measurement.clearFilesCache();
		assertTrue(measurement.darkReference().isCompressed());
		// The averaged reference is read as little-endian floats, one frame ordered band by band.
		// Each value is the mean of the three lines, offset + 100 + 10 b + x; for example, 1100
		// for band 0, sample 0.
		ByteBuffer average = ByteBuffer.wrap(Files.readAllBytes(measurement.darkReference().file().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		for (int b = 0; b < BANDS; b++) {
			for (int x = 0; x < SAMPLES; x++) {
				assertEquals((value(0, b, x, 1000) + value(1, b, x, 1000) + value(2, b, x, 1000)) / 3.0, average.getFloat(), 0.0001);
			}
		}
	}

	@Test(timeout = 60000)
	public void mergeGivesOneMeasurementWithTheBandsOfAll() throws Exception {
		// C is half as wide (2 samples) with offset 3000, so it checks merging cubes of different
		// widths.
		Measurement first = measurement("A", SAMPLES, LINES, 1000), second = measurement("B", SAMPLES, LINES, 2000), small = measurement("C", SAMPLES / 2, LINES, 3000);
		// One runtime workflow, built from A and B, drives both merges.
		File workflow = ApplyChanges.createRuntimeWorkflow(BreezeProgressImpl.createEmpty(), ApplyChanges.createWorkflow(List.of(first, second), false));

		TcpManager.getInstance().merge(BreezeProgressImpl.createEmpty(), workflow, List.of(first, second), Camera.MultiCameraMode.ScaleDown.name(), new File(group.getFolder(), "Merged"));
		TcpManager.getInstance().merge(BreezeProgressImpl.createEmpty(), workflow, List.of(first, small), Camera.MultiCameraMode.ScaleDown.name(), new File(group.getFolder(), "Merged small"));

		// Syncing is expected to yield just the two merged results, with "Merged" first.
		List<Measurement> merged = group.syncToExisting(BreezeProgressManager.createEmpty());
		assertEquals(2, merged.size());
		Measurement both = merged.get(0);
		// The band names are the wavelengths of A's bands followed by B's.
		assertEquals(List.of("1000", "1005", "2000", "2005"), both.getBandNames().getList());
		ByteBuffer data = raw(both);
		for (int y = 0; y < LINES; y++) {
			for (int b = 0; b < 2 * BANDS; b++) {
				for (int x = 0; x < SAMPLES; x++) {
					assertEquals(value(y, b % BANDS, x, b < BANDS ? 1000 : 2000), data.getShort() & 0xffff);
				}
			}
		}
		// In ScaleDown mode the merge of A and C takes C's smaller width of 2 samples and keeps
		// all 4 bands.
		assertEquals(SAMPLES / 2, merged.get(1).rawFile().header().pixelWidth().value);
		assertEquals(2 * BANDS, merged.get(1).rawFile().header().bandCount().value);
	}
}
