package se.telsatia.map.com.bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes an image as a 24-bit Windows bitmap (BMP) file.
 */
public class BmpEncoder {

	/**
	 * Draws the image scaled to the given size on white and writes it to the file.
	 */
	public void saveBitmap(File file, Image image, int width, int height) throws IOException {
		BufferedImage bitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bitmap.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.white);
		// The white fill comes first, so transparent parts come out white; the 24-bit file has no
		// alpha.
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		// ImageIO.write returns false when no writer for the format is found.
		if (!ImageIO.write(bitmap, "bmp", file)) {
			throw new IOException("No BMP writer");
		}
	}
}
