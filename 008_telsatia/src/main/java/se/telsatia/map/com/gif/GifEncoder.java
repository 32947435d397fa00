package se.telsatia.map.com.gif;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Writes an image as a GIF file; a GIF holds at most 256 colors.
 */
public class GifEncoder {

	/**
	 * Thrown when the image has more colors than a GIF can hold.
	 */
	public static class ColorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ColorException(String message) {
			super(message);
		}
	}

	private final BufferedImage image;

	/**
	 * @throws AWTException when the pixels of the image cannot be read
	 * @throws ColorException when the image has more than 256 colors
	 */
	public GifEncoder(Image source) throws AWTException, ColorException {
		// The image must be loaded, since getWidth returns -1 while the size is unknown.
		int width = source.getWidth(null);
		int height = source.getHeight(null);
		int[] pixels = new int[width * height];
		// Fills pixels with default ARGB ints, row by row, with a scan width of width.
		PixelGrabber grabber = new PixelGrabber(source, 0, 0, width, height, pixels, 0, width);
		try {
			if (!grabber.grabPixels()) {
				throw new AWTException("Grabber returned false: " + grabber.status());
			}
		} catch (InterruptedException e) {
			throw new AWTException("Interrupted while reading the image");
		}
		Set<Integer> colors = new HashSet<Integer>();
		for (int pixel : pixels) {
			colors.add(pixel);
			// Stops at the 257th distinct value without scanning the rest. Values include alpha,
			// so one RGB at two alphas counts twice.
			if (colors.size() > 256) {
				throw new ColorException("Too many colors");
			}
		}
		// ARGB keeps the alpha that was grabbed.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
	}

	/**
	 * Writes the GIF to the stream.
	 */
	public void Write(OutputStream output) throws IOException {
		// ImageIO.write returns false when no GIF writer is found.
		if (!ImageIO.write(image, "gif", output)) {
			throw new IOException("No GIF writer");
		}
	}
}
