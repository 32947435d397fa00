/*
 * Builds a minimal file with a marker, a size block and two pixel bytes at a fixed offset, parses
 * it, and checks the width and both pixel values.
 */
package se.telsatia.map.dataimport.image.sif;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.map.common.progress.ProgressManager;

public class SifDataSourceTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/** The size block after the marker and the pixels after that block are read as written. */
	@Test
	public void readsSizeAndPixels() throws Exception {
		// The buffer holds 8 marker bytes, then a 512-byte block whose first 19 bytes the test
		// fills, then the two pixel bytes at offset 520.
		ByteBuffer bb = ByteBuffer.allocate(8 + 512 + 2);
		// After the marker come four ints and three text bytes. The rest of the 512-byte block
		// stays zero.
		bb.put("SS1.6.MD".getBytes()).putInt(2).putInt(1).putInt(1).putInt(255).put("500".getBytes());
		bb.position(8 + 512);
		bb.put((byte) 7).put((byte) 9);
		File file = tempFolder.newFile("a.sif");
		Files.write(file.toPath(), bb.array());

		SifDataSource.SifImage image = SifDataSource.parse(ProgressManager.createEmpty(), file, true);

		assertEquals(2, image.width);
		assertEquals(7, image.pixels[0][0][0]);
		assertEquals(9, image.pixels[0][1][0]);
	}
}
