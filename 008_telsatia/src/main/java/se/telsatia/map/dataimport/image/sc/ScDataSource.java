/*
 * Reads a hyperspectral cube from an SC file into memory and serves it to the import framework as
 * a multi-layer table source. parse checks the fixed file header, then reads the table of payload
 * descriptors that follows it. For each descriptor whose type marks image data, it seeks to that
 * payload, reads the payload's header and fills one ScImage that all data payloads share. init
 * parses the file once and caches the result; rows, columns, layer count and cell values then all
 * come from that image, so init must run before those getters. getDoubleAt_Transpose reads from
 * the layer last given to setCurrentLayer.
 */
package se.telsatia.map.dataimport.image.sc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;

/**
 * SC spectral data importer
 * 
 */
public class ScDataSource extends AbstractDataSource {

	/**
	 * Compared against the first 16 header bytes after trim, which strips trailing spaces and NUL
	 * padding, so a padded identifier still matches.
	 */
	private static final String FILE_IDENTIFIER = "TELOPS_HSI_FILE";

	/**
	 * Null until init runs; the size, layer and pixel getters all dereference it.
	 */
	private ScImage image;
	/**
	 * Band index used by getDoubleAt_Transpose; it starts at 0 until setCurrentLayer changes it.
	 */
	private int currentLayer;

	private final File file;

	public ScDataSource(File[] files, byte dataOrder) {
		super(dataOrder);
		// Only the first file is read; an empty array throws ArrayIndexOutOfBoundsException here.
		this.file = files[0];
		setForceMultiLayer(true);
	}

	@Override
	public void init(final ProgressManager pm) {
		// This guard means repeated init calls reuse the cached cube instead of re-reading the
		// file.
		if (image != null) {
			return;
		}
		// parse wraps any failure in a RuntimeException, so a malformed file makes init throw.
		image = parse(pm, file, true);
		rows = image.height;
		columns = image.width;
		dataType = 4;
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
		return 16;
	}

	@Override
	public String getName() {
		return "SC";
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
		// Pixels are stored as [row][column][band], so row runs over image height and column over
		// image width.
		return temp.setValue(image.pixels[row][column][currentLayer]);
	}

	@Override
	public double getDirectDoubleAtNoMissing(int row, int column, int layer) {
		// NaN samples were already replaced by 0 during parse, which matches hasMissing returning
		// false.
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
		return image.numBands;
	}

	@Override
	public String getLayerName(int layer) {
		// Labels share the band order of the pixel cube; past the end of the labels, layers get a
		// 1-based number instead.
		if (image.wavelength != null && layer < image.wavelength.length) {
			return image.wavelength[layer];
		}
		return NiceDataFormat.toString(layer + 1);
	}

	@Override
	public int[] getDefaultBand() {
		// Null unless setDefaultBand was called, because parse never sets it.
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

	/**
	 * When data is false, only headers and dimensions are read and pixels stays null; the preview
	 * uses this mode.
	 */
	public static ScImage parse(ProgressManager pm, File fileName, boolean data) {

		/*
		 * The file consists of a generic header followed by payload descriptors, each
		 * pointing to its payload
		 */
		try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {

			// Multi-byte values are stored in Little Endian format
			byte[] fileIdentifier = new byte[16];
			// A file shorter than 16 bytes raises EOFException here, which the catch below
			// rethrows as a RuntimeException.
			in.readFully(fileIdentifier);
			String id = new String(fileIdentifier).trim();
			if (!id.equals(FILE_IDENTIFIER)) {
				throw new IOException("Invalid file format");
			}

			// The skipped bytes and unused fields must still be consumed so the file pointer stays
			// on the fixed header layout.
			in.readByte();
			in.readByte();
			in.readByte();
			// readInt reads big-endian, so reversing the bytes yields the little-endian value the
			// file stores.
			@SuppressWarnings("unused")
			int headerSize = Integer.reverseBytes(in.readInt());

			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();

			@SuppressWarnings("unused")
			long fileDate = Long.reverseBytes(in.readLong());

			// The header read so far spans 16+3+4+6+8+4 = 41 bytes; skipping 23 more puts the
			// pointer at byte 64, where readPayloadInfos starts reading descriptors.
			int nPayloads = Integer.reverseBytes(in.readInt()); // number of payloads

			in.skipBytes(23);

			ScImage ret = null;
			// All descriptors are read before any seek, because the loop below moves the file
			// pointer away from the table.
			List<PayloadInfo> payloads = readPayloadInfos(in, nPayloads);
			for (PayloadInfo pi : payloads) {
				if (!pi.isData()) {
					continue;
				}
				// payloadStart is treated as an absolute offset from the start of the file.
				in.seek(pi.payloadStart()); // position at the payload header

				@SuppressWarnings("unused")
				byte payloadType = in.readByte();
				@SuppressWarnings("unused")
				byte reserved1 = in.readByte();
				@SuppressWarnings("unused")
				byte reserved2 = in.readByte();
				@SuppressWarnings("unused")
				byte reserved3 = in.readByte();
				@SuppressWarnings("unused")
				int comment = Integer.reverseBytes(in.readInt());
				@SuppressWarnings("unused")
				long spacetime = Long.reverseBytes(in.readLong());
				// Doubles are decoded by reversing the 8 raw bytes, then reinterpreting the bits.
				double minwn = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
				double avgsp = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
				int nspectral = Integer.reverseBytes(in.readInt());
				@SuppressWarnings("unused")
				int nfocalplane = Integer.reverseBytes(in.readInt());
				// Short.reverseBytes gives a signed value, so a width or height above 32767 comes
				// out negative and fails the dimension check.
				int width = Short.reverseBytes(in.readShort());
				int height = Short.reverseBytes(in.readShort());
				@SuppressWarnings("unused")
				short currentPixel = Short.reverseBytes(in.readShort());
				@SuppressWarnings("unused")
				short currentFrame = Short.reverseBytes(in.readShort());
				byte sampleFormat = in.readByte();
				@SuppressWarnings({ "unused" })
				byte gps_status = in.readByte();
				@SuppressWarnings({ "unused" })
				byte spectral_status = in.readByte();
				@SuppressWarnings({ "unused" })
				byte autoflat_status = in.readByte();

				// The payload header totals 52 read bytes plus these 12, so pixel rows start right
				// after it.
				in.skipBytes(12);

				if (width <= 0 || height <= 0 || nspectral <= 0) {
					throw new IOException("Invalid image dimensions");
				}
				// sample format 0 is float, otherwise double
				long rowBytes = (long) width * nspectral * (sampleFormat == 0 ? 4 : 8);
				// Example: 320 pixels wide, 200 bands and float samples give 320*200*4 = 256000
				// bytes per row. A row must fit an int-sized array, and all rows must fit in the
				// bytes left in the file.
				if (rowBytes > Integer.MAX_VALUE || rowBytes * height > in.length() - in.getFilePointer()) {
					throw new IOException("Image data exceeds file size");
				}

				// Size and wavelength labels come only from the first data payload. Later payloads
				// write into the same pixels array, so their dimensions must not exceed it.
				if (ret == null) {
					ret = new ScImage();
					ret.width = width;
					ret.height = height;
					ret.numBands = nspectral;
					ret.wavelength = new String[ret.numBands];
					// Wavenumbers rise from minwn in steps of avgsp but are stored from the last
					// index down. Example: minwn 2000, avgsp 1 and 3 bands put 2000, 2001 and 2002
					// at indices 2, 1 and 0, and index 2 is labelled 1e7/2000 = 5000 nm.
					double wa = minwn;
					for (int i = 0; i < ret.numBands; i++) {
						ret.wavelength[nspectral - i - 1] = NiceDataFormat
								.toString(convertWavenumberToWavelength(wa), 8);
						wa = wa + avgsp;
					}
				}

				if (data) {
					// The cube is allocated once, so every data payload overwrites the same cells
					// and the last one read wins.
					if (ret.pixels == null) {
						ret.pixels = new float[height][width][nspectral];
					}

					int rowLen = (int) rowBytes;
					byte[] rowB = new byte[rowLen];
					// Each row is copied into a reusable little-endian buffer; clear, put and flip
					// reset the position to 0 and the limit to rowLen before decoding.
					ByteBuffer bb = ByteBuffer.allocate(rowLen).order(ByteOrder.LITTLE_ENDIAN);

					for (int y = 0; y < height; y++) {
						in.readFully(rowB);
						bb.clear();
						bb.put(rowB);
						bb.flip();

						for (int x = 0; x < width; x++) {
							float[] band = ret.pixels[y][x];
							// Bands are filled from the last index down, matching the reversed
							// labels, so band i and label i describe the same wavenumber.
							for (int i = nspectral - 1; i >= 0; i--) {
								if (sampleFormat == 0) {
									band[i] = bb.getFloat();
								} else {
									// Double samples are narrowed to float to fit the shared float
									// cube.
									band[i] = (float) bb.getDouble();
								}
								// NaN becomes 0, so later readers never meet a missing value.
								if (Double.isNaN(band[i])) {
									band[i] = 0;
								}
							}
						}
					}
				}
			}

			// This is null when no descriptor had a data type.
			return ret;

		} catch (Exception e) {
			// Every failure, including the format checks above, reaches callers as an unchecked
			// RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}
	}

	public static double convertWavenumberToWavelength(double wavenumberCm) {
		// Wavenumber in cm^-1 becomes wavelength in nm as 1e7 / wn; for example, 2500 gives 4000,
		// and 0 gives Infinity.
		double wavelengthNm = 1e7 / wavenumberCm;
		return wavelengthNm;
	}

	/**
	 * Holder filled by parse: pixels is [height][width][numBands], and wavelength has one entry
	 * per band.
	 */
	public static class ScImage {
		public int width;
		public int height;
		public int numBands;
		public float[][][] pixels;
		public int[] defaultband;
		public String[] wavelength;
	}

	/** Record to hold payload descriptor information */
	private static record PayloadInfo(byte payloadType, int payloadSize, int payloadStart) {
		/**
		 * Only descriptors of types 101, 103 and 104 are parsed for image data; parse skips all
		 * others.
		 */
		public boolean isData() {
			// Payload types that hold image data
			return payloadType == 101 || payloadType == 103 || payloadType == 104;
		}
	}

	/**
	 * Each descriptor is 9 bytes: a type byte, then the little-endian size and start offset.
	 */
	private static List<PayloadInfo> readPayloadInfos(RandomAccessFile in, int nPayloads) throws IOException {
		List<PayloadInfo> payloads = new ArrayList<>();
		for (int i = 0; i < nPayloads; i++) {
			byte type = in.readByte();
			int size = Integer.reverseBytes(in.readInt());
			int start = Integer.reverseBytes(in.readInt());
			payloads.add(new PayloadInfo(type, size, start));
		}
		return payloads;
	}

	/**
	 * Prints the dimensions and the first and last band labels, so the file needs at least one
	 * data payload and one band.
	 */
	public static void main(String[] args) throws InterruptedException {
		File file = new File(
				"E:\\Telops\\MWIR data\\Telops_ActualTarget_PostProcessedSpectralReflectance.radiance.sc");

		ScImage image = ScDataSource.parse(ProgressManager.createEmpty(), file, true);
		System.out.println("Width: " + image.width);
		System.out.println("Height: " + image.height);
		System.out.println("Number of Bands: " + image.numBands);
		System.out.println("Wavelength: " + image.wavelength[0] + " - " + image.wavelength[image.numBands - 1]);
		if (image.pixels != null) { // Only non-null if data was loaded
			System.out.println("Spectral Data at (0, 0, 0): " + image.pixels[0][0][0]);
		}
	}
}
