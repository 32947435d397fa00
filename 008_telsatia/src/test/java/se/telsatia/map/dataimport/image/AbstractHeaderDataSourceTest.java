/*
 * Writes small ENVI header and raw float images into a temporary folder and drives them through
 * the import code. One test crops an image that has white and dark companion images and reads the
 * first sample of each cropped reference file. The other reads one three-band pixel with the
 * flipwavelength property set and checks that layer indexes run backwards over the bands.
 * writeImage builds the inputs and firstSample reads the outputs.
 */
package se.telsatia.map.dataimport.image;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.image.hdr.HdrDataSource;
import se.telsatia.map.main.script.ImportClass;
import se.telsatia.map.main.script.LoadHelper;

public class AbstractHeaderDataSourceTest extends EvinceTestSetUp {

	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards, so file names can repeat
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/** Cropping an image crops its white reference into the whiteref file and its dark one into the darkref file. */
	@Test
	public void cropKeepsWhiteAndDarkReferences() throws Exception {
		// The image holds 0, the white reference 100 and the dark one 5, so each output file shows
		// which source it was cropped from.
		File hdr = writeImage("S", 0);
		writeImage("S_white", 100);
		writeImage("S_dark", 5);
		File out = new File(tempFolder.getRoot(), "out/S.raw");
		ProgressManager pm = ProgressManager.createEmpty();

		// The crop goes through the same chain as an import: the import info for the header, its
		// panel, the panel's cell model, then crop into out.
		LoadHelper.getImportInfo(null, hdr).getImportPanel(pm, new ImportClass(new File[]{hdr}, (byte) 0, false, false), null)
				.getCellIdentifierModel(pm, false).crop(pm, out, 0, 0, 2, 2);

		// firstSample reads a little-endian short, so the cropped references are expected as
		// 16-bit integers holding 100 and 5.
		assertEquals(100, firstSample(new File(out.getParentFile(), "whiteref_S.raw")));
		assertEquals(5, firstSample(new File(out.getParentFile(), "darkref_S.raw")));
	}

	/** With flipped wavelengths layer 0 is the last band and the last layer is band 0. */
	@Test
	public void flippedLayersMapToTheBandsInReverse() throws Exception {
		File hdr = new File(tempFolder.getRoot(), "F.hdr");
		// One sample, one line and three bands of data type 4 (32-bit float) with byte order 0
		// (little-endian) make a 12-byte raw file.
		Files.writeString(hdr.toPath(), "ENVI\nsamples = 1\nlines = 1\nbands = 3\nheader offset = 0\n"
				+ "file type = ENVI Standard\ndata type = 4\ninterleave = bsq\nbyte order = 0\n");
		ByteBuffer bb = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// Bands 0, 1 and 2 hold 10, 11 and 12, so the value read shows which band a layer lands
		// on.
		bb.putFloat(10).putFloat(11).putFloat(12);
		File raw = new File(tempFolder.getRoot(), "F.raw");
		Files.write(raw.toPath(), bb.array());
		HdrDataSource source = new HdrDataSource(new File[]{raw}, (byte) 0);
		Properties properties = new Properties();
		properties.setProperty("flipwavelength", "true");
		source.setProperties(properties);

		// Layer 0 must read 12, the last band, and layer 2 must read 10, band 0.
		source.setCurrentLayer(0);
		assertEquals(12, source.getDirectDoubleAtNoMissing(0, 0), 0);
		source.setCurrentLayer(2);
		assertEquals(10, source.getDirectDoubleAtNoMissing(0, 0), 0);
	}

	private File writeImage(String name, float value) throws Exception {
		File hdr = new File(tempFolder.getRoot(), name + ".hdr");
		Files.writeString(hdr.toPath(), "ENVI\nsamples = 2\nlines = 2\nbands = 1\nheader offset = 0\n"
				+ "file type = ENVI Standard\ndata type = 4\ninterleave = bsq\nbyte order = 0\n");
		// Four floats of four bytes fill the 2 by 2 single-band image.
		ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			bb.putFloat(value);
		}
		Files.write(new File(tempFolder.getRoot(), name + ".raw").toPath(), bb.array());
		return hdr;
	}

	private static int firstSample(File file) throws Exception {
		// Only the first two bytes are read, as one little-endian short.
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}
}
