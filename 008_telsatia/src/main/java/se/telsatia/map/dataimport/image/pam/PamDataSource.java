package se.telsatia.map.dataimport.image.pam;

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
 * The Class PamDataSource.
 */
public class PamDataSource extends AbstractDataSource {

	/** The image. */
	private PAMImage image;

	/** The current layer. */
	private int currentLayer;

	/** The file. */
	private final File file;

	/**
	 * Instantiates a new pam data source.
	 *
	 * @param file the file
	 * @param dataType the data type
	 */
	public PamDataSource(final File[] file, final byte dataType) {
		super(dataType);
		this.file = file[0];
		setForceMultiLayer(true);
	}

	/**
	 * Inits the data source.
	 *
	 * @param progressManager the progress manager
	 */
	@Override
	public void init(final ProgressManager progressManager) {
		// Parsing happens once; later calls keep the first result.
		if (image != null) {
			return;
		}
		image = parse(progressManager, file, true);
		rows = image.height;
		columns = image.width;

		// One-byte samples (maxVal up to 255) select data type 0, two-byte samples select 1.
		if (image.getDataSize() == 1) {
			dataType = 0;
		} else {
			dataType = 1;
		}
	}

	/**
	 * Gets the information.
	 *
	 * @return the information
	 */
	@Override
	public String getInformation() {
		return null;
	}

	/**
	 * Gets the node type.
	 *
	 * @return the node type
	 */
	@Override
	public byte getNodeType() {
		return 5;
	}

	/**
	 * Gets the tree type.
	 *
	 * @return the tree type
	 */
	@Override
	public byte getTreeType() {
		return 15;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	@Override
	public String getName() {
		return "PAM";
	}

	/**
	 * Refresh data source.
	 *
	 * @param progressManager the progress manager
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public void refreshDataSourceLocal(ProgressManager progressManager) throws IOException {

	}

	/**
	 * Gets the value at.
	 *
	 * @param row the row
	 * @param col the col
	 * @return the value at
	 */
	@Override
	public Object getValueAt_Transpose(final int row, final int col) {
		return null;
	}

	/**
	 * Gets the double at.
	 *
	 * @param row     the row
	 * @param col     the col
	 * @param decimal the decimal
	 * @return the double at
	 */
	@Override
	public FastDecimal getDoubleAt_Transpose(final int row, final int col, final FastDecimal decimal) {
		// Reads from the layer chosen by setCurrentLayer rather than taking it as an argument.
		return decimal.setValue(image.pixels[row][col][currentLayer]);
	}

	/**
	 * Get value at.
	 *
	 * @param row   the row
	 * @param col   the col
	 * @param layer the layer
	 * @return the value at
	 */
	@Override
	public double getDirectDoubleAtNoMissing(final int row, final int col, final int layer) {
		return image.pixels[row][col][layer];
	}

	/**
	 * Sets the current layer.
	 *
	 * @param currentLayer the new current layer
	 */
	@Override
	public final void setCurrentLayer(final int currentLayer) {
		this.currentLayer = currentLayer;
	}

	/**
	 * Gets the dimension order.
	 *
	 * @return the dimension order
	 */
	@Override
	public int[] getDataOrder() {
		return new int[] { 0, 1, 2 };
	}

	/**
	 * Gets the layers.
	 *
	 * @return the layers
	 */
	@Override
	public final int getLayerCount() {
		return image.depth;
	}

	/**
	 * Gets the the layer name.
	 *
	 * @param i the i
	 * @return the layer name
	 */
	@Override
	public String getLayerName(final int i) {
		if (image.wavelength != null && i < image.wavelength.length) {
			return image.wavelength[i];
		}
		return NiceDataFormat.toString(i + 1);
	}

	/**
	 * Gets the default band.
	 *
	 * @return the default band
	 */
	@Override
	public int[] getDefaultBand() {
		return image.defaultBand;
	}

	/**
	 * Sets the default band.
	 *
	 * @param defaultBand the new default band
	 */
	@Override
	public void setDefaultBand(final int[] defaultBand) {
		image.defaultBand = defaultBand;
	}

	/**
	 * Checks for missing.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean hasMissing() {
		return false;
	}

	/**
	 * Checks if multiple threads are supported.
	 *
	 * @return true, if supported
	 */
	@Override
	public boolean supportMultiThread() {
		return true;
	}

	/**
	 * Parse.
	 *
	 * @param progressManager the progress manager
	 * @param file            the file
	 * @param loadData        the load data
	 * @return the PAM image
	 */
	public static PAMImage parse(final ProgressManager progressManager, final File file, final boolean loadData) {
		try (FileChannel source = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			ByteBuffer bb = ByteBuffer.allocateDirect(1024);
			StringBuilder sb = new StringBuilder();
			boolean found = false;
			boolean inComment = false;
			long headerSize = 0;
			String format = "";
			// The loop reads 1 KB at a time; headerSize counts every byte seen up to the end of
			// the header, so it gives the offset of the pixel data.
			while (source.read(bb) > 0 && !found) {
				bb.flip();
				while (bb.hasRemaining()) {
					char c = (char) bb.get();
					headerSize++;

					// P5 comments run from '#' to the end of the line and are not kept.
					if (inComment) {
						if (c != '\n' && c != '\r') {
							continue;
						}
						inComment = false;
					} else if (c == '#' && sb.indexOf("P5") == 0) {
						inComment = true;
						continue;
					}
					sb.append(c);
					// P5 headers end when four whitespace-separated tokens ("P5 width height
					// maxval") are followed by a line break.
					if (sb.indexOf("P5") == 0) {
						format = "P5";
						int len = sb.toString().split("\\s+").length;
						if (len == 4 && (sb.toString().endsWith("\r\n") || sb.toString().endsWith("\n"))) {
							found = true;
							break;
						}

					} else if (sb.indexOf("P7") == 0) {
						format = "P7";
						// P7 headers end at the line "ENDHDR".
						if (sb.toString().endsWith("ENDHDR\r\n") || sb.toString().endsWith("ENDHDR\n")) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					bb.compact();
				}
			}
			PAMImage image = new PAMImage();
			if (format.equals("P5")) {
				String[] value = sb.toString().trim().split("\\s+");
				image.width = Integer.parseInt(value[1]);
				image.height = Integer.parseInt(value[2]);
				image.maxVal = Integer.parseInt(value[3]);
				image.depth = 1;
			} else if (format.equals("P7")) {
				String[] v = sb.toString().split("\n");
				for (String line : v) {
					String[] value = line.split("\\s+");
					switch (value[0]) {
					case "WIDTH":
						image.width = Integer.parseInt(value[1]);
						break;
					case "HEIGHT":
						image.height = Integer.parseInt(value[1]);
						break;
					case "DEPTH":
						image.depth = Integer.parseInt(value[1]);
						break;
					case "MAXVAL":
						image.maxVal = Integer.parseInt(value[1]);
						break;
					case "ENDHDR":
						break;
					case "WAVELENGTH":
						image.wavelength = value[1].split(";");
						break;
					default:
						// Unknown P7 keys are kept for the preview; a key with no value is stored
						// as "".
						image.metadata.put(value[0], value.length > 1 ? value[1] : "");
					}
				}
			} else {
				throw new RuntimeException("Invalid PAM (P5 or P7) file");
			}

			if (image.width <= 0 || image.height <= 0) {
				throw new RuntimeException("Invalid PAM image size");
			}
			long available = file.length() - headerSize;
			// Depth is raised to however many full width*height frames the rest of the file holds,
			// e.g. 100x50 8-bit with 15000 bytes left gives depth 3.
			image.depth = (int) Math.max(image.depth,
					available / image.width / image.height / image.getDataSize());
			if (image.depth < 0) {
				throw new RuntimeException("Invalid PAM image size");
			}
			if (loadData) {
				long frameSize = (long) image.width * image.height * image.getDataSize();
				long lineSize = (long) image.width * image.depth * image.getDataSize();
				// Checks keep each read buffer within int range and keep the declared frames
				// within the bytes present.
				if (frameSize > Integer.MAX_VALUE || lineSize > Integer.MAX_VALUE
						|| (image.depth > 0 && frameSize > available / image.depth)) {
					throw new RuntimeException("Invalid PAM image size");
				}
				progressManager.setInfoText("Reading data");
				image.pixels = new int[image.height][image.width][image.depth];
				source.position(headerSize);
				// Samples above 255 are read as 16-bit big-endian values, ByteBuffer's default
				// order.
				boolean is8bit = image.maxVal <= 255;
				if (format.equals("P5")) {

					// P5 data is read one full frame (band) at a time, band-sequential.
					progressManager.setMaximumAndReset(image.depth);
					ByteBuffer raw = ByteBuffer.allocate(image.width * image.height * image.getDataSize());
					for (int i = 0; i < image.depth; i++) {
						raw.clear();
						source.read(raw);
						raw.flip();

						for (int j = 0; j < image.height; j++) {
							int[][] hs2 = image.pixels[j];
							for (int k = 0; k < image.width; k++) {
								if (is8bit) {
									hs2[k][i] = raw.get() & 0xFF;
								} else {
									hs2[k][i] = raw.getShort() & 0xFFFF;
								}
							}
						}
						progressManager.incStep();
					}

				} else {
					// P7 data is read one image line at a time, with all bands for a pixel stored
					// together.
					progressManager.setMaximumAndReset(image.height);
					ByteBuffer raw = ByteBuffer.allocate(image.width * image.depth * image.getDataSize());
					for (int j = 0; j < image.height; j++) {
						int[][] hs2 = image.pixels[j];
						raw.clear();
						source.read(raw);
						raw.flip();

						for (int k = 0; k < image.width; k++) {
							int[] hs = hs2[k];
							for (int i = 0; i < image.depth; i++) {
								if (is8bit) {
									hs[i] = raw.get() & 0xFF;
								} else {
									hs[i] = raw.getShort() & 0xFFFF;
								}
							}
						}

						progressManager.incStep();
					}
				}
			}
			return image;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public static class PAMImage {
		public int width;
		public int height;
		public int depth;
		public int maxVal;
		public int[][][] pixels;
		public SortedMap<String, String> metadata = new TreeMap<>();

		public int[] defaultBand;
		public String[] wavelength;

		public int getDataSize() {
			// Bytes per sample, from the largest sample value.
			return maxVal <= 255 ? 1 : 2;
		}

	}
}
