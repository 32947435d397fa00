/*
 * Assembles a minimal little-endian TIFF in memory and checks that two 16-bit gray samples are
 * decoded to the expected 8-bit gray shades.
 */
package se.telsatia.image.dataimport.tiff;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TiffImageReaderTest {

	@Test
	public void readsSixteenBitGrayWithoutRowsPerStrip() throws Exception {
		// 2 x 1 pixels, one 16-bit sample each; no rows-per-strip tag, so one strip holds the image
		short[][] entries = { {256, 2}, {257, 1}, {258, 16}, {273, 74}, {277, 1} };
		// The 78 bytes are an 8-byte header, a 2-byte entry count, five 12-byte entries and a
		// 4-byte next-directory offset, which puts the two samples at offset 74.
		ByteBuffer tiff = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries.length);
		for (short[] entry : entries) {
			tiff.putShort(entry[0]).putShort(entry[0] == 273 ? (short) 4 : (short) 3).putInt(1).putInt(entry[1]);
		}
		tiff.putInt(0).putShort((short) 0x4000).putShort((short) 0x8000);

		TiffImageReader reader = new TiffImageReader(null);
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.array())));
		BufferedImage image = reader.read(0, null);

		// 0x4000 is a quarter of the 16-bit range and becomes gray 0x40 in each channel, and
		// 0x8000 becomes 0x80.
		assertEquals(0x404040, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0x808080, image.getRGB(1, 0) & 0xffffff);
	}
}
