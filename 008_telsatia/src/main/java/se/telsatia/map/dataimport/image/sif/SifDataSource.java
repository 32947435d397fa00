/*
 * Reads a SIF image cube into memory and serves it as a multi-layer table source. parse checks an
 * 8-byte marker, then reads a 512-byte block holding width, height, depth, maximum value and
 * semicolon-separated wavelength labels. It then reads pixel rows of 1- or 2-byte samples, with
 * the size chosen by the maximum value. init parses once and caches the image; the getters index
 * pixels as [row][column][layer].
 */
package se.telsatia.map.dataimport.image.sif;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.SortedMap;
import java.util.TreeMap;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;

/**
 * .SIF spectral image file format importer
 * 
 */
public class SifDataSource extends AbstractDataSource {

	private SifImage image;
	private int currentLayer;

	private final File file;

	public SifDataSource(File[] files, byte dataOrder) {
		super(dataOrder);
		this.file = files[0];
		setForceMultiLayer(true);
	}

	@Override
	public void init(final ProgressManager pm) {
		if (image != null) {
			return;
		}
		image = parse(pm, file, true);
		rows = image.height;
		columns = image.width;
		// 1-byte samples (maxval up to 255) and 2-byte samples map to different dataType codes.
		if (image.getDataSize() == 1) {
			dataType = 0;
		} else {
			dataType = 1;
		}
	}

	@Override
	public String getInformation() {
		return null;
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 17;
	}

	@Override
	public String getName() {
		return "SIF";
	}

	@Override
	public void refreshDataSourceLocal(final ProgressManager pm) throws IOException {
	}

	@Override
	public Object getValueAt_Transpose(int row, int column) {
		return null;
	}

	@Override
	public FastDecimal getDoubleAt_Transpose(int row, int column, final FastDecimal temp) {
		return temp.setValue(image.pixels[row][column][currentLayer]);
	}

	@Override
	public double getDirectDoubleAtNoMissing(int row, int column, int layer) {
		return image.pixels[row][column][layer];
	}

	@Override
	public final void setCurrentLayer(final int layer) {
		this.currentLayer = layer;
	}

	@Override
	public int[] getDataOrder() {
		return new int[] { 0, 1, 2 };
	}

	@Override
	public final int getLayerCount() {
		return image.depth;
	}

	@Override
	public String getLayerName(int layer) {
		if (image.wavelength != null && layer < image.wavelength.length) {
			return image.wavelength[layer];
		}
		return NiceDataFormat.toString(layer + 1);
	}

	@Override
	public int[] getDefaultBand() {
		return image.defaultband;
	}

	@Override
	public void setDefaultBand(final int[] defaultband) {
		this.image.defaultband = defaultband;
	}

	@Override
	public boolean hasMissing() {
		return false;
	}

	@Override
	public boolean supportMultiThread() {
		return true;
	}

	public static SifImage parse(ProgressManager pm, File f, boolean data) {

		try (FileChannel channel = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {

			ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
			StringBuilder headerBuilder = new StringBuilder();

			long headerLength = 0;
			boolean headerFound = false;
			// Only the first 8 bytes of the file are compared, so the marker must open the file,
			// and headerLength is 8 once it matches. Without a match, the whole file is consumed
			// before the error below.
			while (channel.read(buffer) > 0 && !headerFound) {
				buffer.flip();

				while (buffer.hasRemaining()) {
					char c = (char) buffer.get();
					headerLength++;
					headerBuilder.append(c);
					if (headerBuilder.length() >= 8) {
						String s = headerBuilder.substring(0, 8);
						if (s.equals("SS1.6.MD")) {
							headerFound = true;
							break;
						}
					}
				}

				if (!headerFound) {
					// Every byte was consumed, so compact just empties the buffer for the next
					// read.
					buffer.compact();
				}
			}

			if (!headerFound) {
				throw new IOException("Invalid file format. Expected header 'SS1.6.MD' not found.");
			}

			SifImage image = new SifImage();

			ByteBuffer buffer2 = ByteBuffer.allocate(512);
			// An explicit seek is needed because the scan read a whole chunk past the marker.
			channel.position(headerLength);
			// A ByteBuffer is big-endian by default, so the four ints below are read big-endian.
			channel.read(buffer2);
			buffer2.flip();
			image.width = buffer2.getInt();
			image.height = buffer2.getInt();
			image.depth = buffer2.getInt();
			image.maxval = buffer2.getInt();
			byte[] wl = new byte[256];
			buffer2.get(wl);

			// Up to 256 bytes are trimmed and split on ';'. getLayerName uses these labels and
			// falls back to 1-based numbers beyond their count.
			image.wavelength = new String(wl).trim().split(";");

			if (image.width <= 0 || image.height <= 0 || image.depth < 0) {
				throw new IOException("Invalid image dimensions");
			}

			// Depth becomes the larger of the header value and what the remaining bytes can hold.
			// Example: 100x50 pixels, 2-byte samples and 1000000 bytes after the block give
			// 1000000/100/50/2 = 100 bands.
			image.depth = (int) Math.max(image.depth,
					(f.length() - headerLength - 512) / image.width / image.height / image.getDataSize());

			if (data) {
				long available = f.length() - headerLength - 512;
				// Rejects a cube larger than the bytes after the block, or a row buffer too large
				// for an int size.
				if ((long) image.width * image.depth > available / image.getDataSize() / image.height
						|| (long) image.width * image.depth * image.getDataSize() > Integer.MAX_VALUE) {
					throw new IOException("Image data exceeds file size");
				}
				pm.setInfoText("Reading data");

				image.pixels = new int[image.height][image.width][image.depth];
				// Pixel rows are read from just after the 512-byte block that follows the header.
				channel.position(headerLength + 512);

				// Uses the same threshold as getDataSize, so the sample width matches the row
				// buffer size.
				final boolean is8Bit = image.maxval <= 255;

				pm.setMaximumAndReset(image.height);
				// One row holds width*depth samples, with all bands of a pixel stored together.
				ByteBuffer buffer4 = ByteBuffer.allocate(image.width * image.depth * image.getDataSize());
				for (int r = 0; r < image.height; r++) {
					int[][] pix = image.pixels[r];
					buffer4.clear();
					channel.read(buffer4);
					buffer4.flip();
					for (int c = 0; c < image.width; c++) {
						int[] pix2 = pix[c];
						for (int i = 0; i < image.depth; i++) {
							if (is8Bit) {
								// Masking keeps samples unsigned: byte 0xFF reads as 255 and short
								// 0xFFFF as 65535.
								pix2[i] = buffer4.get() & 0xFF;
							} else {
								pix2[i] = buffer4.getShort() & 0xFFFF;
							}
						}
					}
					pm.incStep();
				}
			}

			return image;

		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * pixels is [height][width][depth]. metadata starts empty, and its entries are listed in the
	 * preview.
	 */
	public static class SifImage {
		public int width;
		public int height;
		public int depth;
		public int maxval;
		public int[][][] pixels;
		public SortedMap<String, String> metadata = new TreeMap<>();
		public int[] defaultband;
		public String[] wavelength;

		public int getDataSize() {
			// Bytes per sample: 1 when maxval fits in 8 bits, 2 otherwise.
			return maxval <= 255 ? 1 : 2;
		}
	}

	static void main() {

		File file = new File("Z:\\Upload\\SIF file format (sample)\\IR.sif");
		SifImage image = SifDataSource.parse(ProgressManager.createEmpty(), file, true);
		System.out.println("Width: " + image.width);
		System.out.println("Height: " + image.height);
		System.out.println("Depth: " + image.depth);
	}
}
