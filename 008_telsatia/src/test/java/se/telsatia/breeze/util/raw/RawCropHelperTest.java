package se.telsatia.breeze.util.raw;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;

/**
 * Measurement › Crop into a new measurement: its raw is the chosen rows and columns of the
 * original, and its white reference is cut to the same columns.
 */
public class RawCropHelperTest extends MockBreezePropertiesAndMasterCache {
	/**
	 * Samples stay below 16, so 16 * line + sample never repeats within a band and every cell of
	 * the cube is distinct.
	 */
	private static final int SAMPLES = 10, LINES = 8, BANDS = 3;

	@Test
	public void cropIntoANewMeasurementKeepsTheChosenRowsAndColumns() throws Exception {
		Group group = new Workflow("Crops", tempFolder.getRoot()).createDefaultGroup();
		Measurement measurement = new Measurement("cube", group);
		measurement.save();
		write(measurement.getFolder(), "measurement", LINES);
		// The white reference has only two lines but the same columns as the measurement.
		write(measurement.getFolder(), "whiteref_measurement", 2);

		Measurement cropped = RawCropHelper.createMeasurement(measurement, group.getChildList(), "cube_crop");
		// left 2, top 1, right 7, bottom 6, as the Crop dialog passes them
		RawCropHelper.cropImage(BreezeProgressManager.createEmpty(), 2, 1, 7, 6, measurement, cropped);

		assertArrayEquals(cube(1, 6, 2, 7), Files.readAllBytes(new File(cropped.getFolder(), "measurement.raw").toPath()));
		assertArrayEquals(cube(0, 2, 2, 7), Files.readAllBytes(new File(cropped.getFolder(), "whiteref_measurement.raw").toPath()));
	}

	/** BIL 16-bit lines top..bottom, columns left..right of value 1000 * band + 16 * line + sample. */
	private static byte[] cube(int top, int bottom, int left, int right) {
		// Two bytes per sample, so the full measurement is 8 x 3 x 10 x 2 = 480 bytes.
		ByteBuffer data = ByteBuffer.allocate((bottom - top) * BANDS * (right - left) * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int line = top; line < bottom; line++) {
			for (int band = 0; band < BANDS; band++) {
				for (int sample = left; sample < right; sample++) {
					// The largest value, 1000 * 2 + 16 * 7 + 9 = 2121, fits in a short.
					data.putShort((short) (1000 * band + 16 * line + sample));
				}
			}
		}
		return data.array();
	}

	private static void write(File folder, String name, int lines) throws Exception {
		// The header has to agree with cube: 16-bit samples, band-interleaved by line,
		// little-endian byte order.
		Files.writeString(new File(folder, name + ".hdr").toPath(), "ENVI\nsamples = " + SAMPLES + "\nlines = " + lines + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		Files.write(new File(folder, name + ".raw").toPath(), cube(0, lines, 0, SAMPLES));
	}
}
