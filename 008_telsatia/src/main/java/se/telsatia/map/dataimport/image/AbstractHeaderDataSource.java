/*
 * Reads samples from raw multi-layer image files whose layout comes from header fields: it
 * computes a byte offset from row, column and current layer according to the interleave, reads
 * through a 4096-byte window cache, and decodes the value by data type and byte order. Subclasses
 * fill the layout fields through readHeader. The property constructor restores them from the keys
 * written by SavePropertyLocal. Callers must set a layer with setCurrentLayer before reading. crop
 * uses the same path to write a little-endian 16-bit copy with an ENVI header, then crops any
 * white and dark reference files the same way.
 */
package se.telsatia.map.dataimport.image;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.breeze.Interleave;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ImportClass;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.main.script.ScriptHelper;

/**
 * A base class for reading image files. Specializations are made for hdr, ENVI
 * and similar formats use raw binary data combined with header info. The
 * binary raw data must consist of one layer for each wavelength.
 */
public abstract class AbstractHeaderDataSource extends AbstractDataSource implements DataTreeExtLibInterface {

	/**
	 * Adds writeLine, which writes the text followed by the platform line separator from
	 * BufferedWriter.newLine.
	 */
	private class CustomBufferedWriter extends BufferedWriter {

		public CustomBufferedWriter(Writer writer) {
			super(writer);
		}

		public void writeLine(String text) throws Exception {
			write(text);
			newLine();
		}
	}

	protected String description;
	/**
	 * When true, the first byte in the file is the least significant one (little endian), as the
	 * correctByteOrder helpers show.
	 */
	protected boolean swapByteOrder = true;
	protected byte[] bytes = new byte[8];
	/**
	 * Stays BSQ_COL when a restored interleave value is outside 0 to 3.
	 */
	protected Interleave interleave = Interleave.BSQ_COL;
	protected String interleaveString;
	/**
	 * Byte offset of the first sample; it is added to every computed position.
	 */
	protected long imageStart;
	protected int imageWidth;
	protected int imageHeight;
	protected int layerCount = 0;
	protected byte fileDataType;
	protected File headerFile;
	/**
	 * Bytes per sample; it scales every offset and must match the width that fileDataType decodes.
	 */
	protected int sampleSize;
	/**
	 * Starts at -1, so setCurrentLayer must run before any read, since every offset formula uses
	 * it.
	 */
	protected int currentLayer = -1;
	protected int[] defaultband;
	protected double[] wavelength; // The center wavelength for each layer. 0 if
									// none.
	protected String[] bandnames;
	protected boolean fileUnsigned = true;
	protected File file;
	/**
	 * These are 2^8, 2^16 and 2^32, added to a negative signed value to read it as unsigned; for
	 * example, byte -1 + 256 = 255.
	 */
	private final double maxbyte = 256;
	private final double maxshort = 65536;
	private final long maxinteger = 4294967296l;
	/**
	 * Long.MAX_VALUE makes the first read always miss, so the window is loaded before use.
	 */
	private long cacheStart = Long.MAX_VALUE;
	private final int cacheLength = 4096;
	private final byte[] cache = new byte[cacheLength];
	// Controls reading.
	protected RandomInputStream inStream;
	/**
	 * Set only through setProperties; shiftwavelength is applied after the flip.
	 */
	private boolean flipwavelength = false; // If true wavelength index is
											// flipped when using.
	protected int shiftwavelength = 0;

	/**
	 * Opens the input stream on the file at once; the layout fields keep their defaults here.
	 */
	public AbstractHeaderDataSource(File inputFile, byte dataSouceType) throws IOException {
		super(dataSouceType);
		this.file = inputFile;
		openConnections();
		setForceMultiLayer(true);
	}

	/**
	 * Restores the layout under the same keys SavePropertyLocal writes, but opens no stream;
	 * openConnections must follow. Without "fpath", file stays null.
	 */
	public AbstractHeaderDataSource(RandomInputStream in, MapProperty p) throws IOException {
		super(in, p);
		imageStart = p.getPropertyLong("is");
		imageWidth = p.getPropertyInt("iw");
		imageHeight = p.getPropertyInt("ih");
		layerCount = p.getPropertyInt("lc");
		fileDataType = p.getPropertyByte("fdt");
		sampleSize = p.getPropertyInt("ssize");
		defaultband = p.getPropertyIntArray("dband", null);

		switch (p.getPropertyInt("interleave")) {
		case 0:
			interleave = Interleave.BIL;
			break;
		case 1:
			interleave = Interleave.BIP;
			break;
		case 2:
			interleave = Interleave.BSQ;
			break;
		case 3:
			interleave = Interleave.BSQ_COL;
			break;
		}
		// A missing "fu" key restores as unsigned.
		fileUnsigned = p.getPropertyBoolean("fu", true);
		String fPath = p.getPropertyStringUTF("fpath");
		if (fPath != null) {
			file = new File(fPath);
		}
	}

	@Override
	public void closeConnections() {
		// Nulls the stream after closing, so a second call does nothing; a close failure is
		// rethrown unchecked.
		if (inStream != null) {
			try {
				inStream.close();
				inStream = null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void crop(ProgressManager mgr, File outFile, int x, int y, int width, int height) throws Exception {

		// order lists the dimension indices (0 row, 1 column, 2 layer) from fastest to slowest in
		// the file, so the copy keeps the source interleave.
		int[] order = getDataOrder();
		// set the current values to origin
		int[] c = new int[3];
		// The origin is in (row, column, layer) order: the crop starts at row y and column x and
		// keeps every layer from 0.
		int[] origin = new int[]{y, x, 0};
		// extract major and minor dimensions for ease of use
		int maj = order[0];
		int mid = order[1];
		int min = order[2];
		int[] ss = getDataIndex(maj);
		int[] ms = getDataIndex(mid);
		int[] nn = getDataIndex(min);

		int thisLayerCount = getLayerCount();
		// Height is clamped to the row count, so Integer.MAX_VALUE, as passed for reference files,
		// takes all rows.
		height = Math.min(getRowCount(), height);
		// set up the faux-image dimensions
		int[] dims = new int[]{height, width, thisLayerCount};

		// ok let's open up the picture
		outFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(outFile);
		FileChannel out = fos.getChannel();
		// Two bytes per sample, because every value is written as a short; for example, 100 × 50 ×
		// 10 layers needs 100,000 bytes.
		ByteBuffer buf = ByteBuffer.allocate(width * height * thisLayerCount * 2);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// do the actual cropping
		mgr.setInfoText("Croping file");
		mgr.setMaximumAndReset(nn.length * ms.length);
		// The minor dimension is outermost and the major innermost. For BSQ_COL, order {0,1,2}
		// runs rows innermost, then columns, then layers.
		for (int i = 0; i < dims[min]; i++) {
			c[min] = nn[i] + origin[min];
			for (int j = 0; j < dims[mid]; j++) {
				c[mid] = ms[j] + origin[mid];
				for (int k = 0; k < dims[maj]; k++) {
					c[maj] = ss[k] + origin[maj];
					// The layer is set for every sample because it can be the innermost dimension,
					// as in BIP.
					setCurrentLayer(c[2]);
					// The cast drops the fraction and keeps only the low 16 bits.
					buf.putShort((short) getDirectDoubleAtNoMissing(c[0], c[1]));
				}// cols
				mgr.incStep(ss.length);
			}// rows
		}// layers
		// Rewinds so the channel writes the buffer from its start.
		buf.position(0);
		out.write(buf);
		out.close();
		fos.close();
		// The header describes the cropped dimensions and sits beside the output.
		writeHeader(outFile, width, height, thisLayerCount);
		// Crop whiteref and darkref
		File[] reffiles = HdrImageImportInfo.getReferenceFiles(file);
		// Without reference files, as for a reference file itself, nothing more is cropped.
		if (reffiles == null) {
			return;
		}
		// Index 1 is the white reference and index 0 the dark one.
		File white = reffiles[1];
		File dark = reffiles[0];
		File[] refFiles = new File[]{white, dark};
		String[] refNames = new String[]{"whiteref_", "darkref_"};
		// Cropping is skipped when the source is itself one of the reference files.
		if (!file.getAbsolutePath().equals(white.getAbsolutePath()) && !file.getAbsolutePath().equals(dark.getAbsolutePath())) {
			for (int refi = 0; refi < refNames.length; refi++) {
				File headerFilei = refFiles[refi];
				if (headerFilei.exists()) {
					// The reference crop goes into the output folder, named with a "whiteref_" or
					// "darkref_" prefix.
					File cropRefFile = new File(outFile.getParentFile(), refNames[refi] + outFile.getName());
					// Loads the reference through the import chain and crops the same columns from
					// row 0; the clamp in crop reduces the height to its row count.
					LoadHelper.getImportInfo(null, headerFilei)
							.getImportPanel(mgr, new ImportClass(new File[]{headerFilei}, (byte) 0, false, false), null)
							.getCellIdentifierModel(mgr, false)
							.crop(mgr, cropRefFile, x, 0, width, Integer.MAX_VALUE);
				}
			}
		}

	}

	@Override
	public int[] getDataOrder() {
		// BSQ_COL puts rows fastest; BSQ puts columns, then rows; BIL puts columns, then layers,
		// then rows; BIP puts layers, then columns, then rows. Each matches the offset formulas in
		// getDirectDoubleAtNoMissing.
		switch (interleave) {
			case BSQ_COL:
				return new int[]{0, 1, 2};
			case BSQ:
				return new int[]{1, 0, 2};
			case BIL:
				return new int[]{1, 2, 0};
			case BIP:
				return new int[]{2, 1, 0};
		}
		return null;
	}

	@Override
	public Interleave getInterleave() {
		return interleave;
	}

	@Override
	public File getDataSourceFile() {
		return file;
	}

	@Override
	public int[] getDefaultBand() {
		return defaultband;
	}

	/**
	 * Set default bands
	 *
	 * @param defaultBand If null defaults to use all bands.
	 */
	@Override
	public void setDefaultBand(int[] defaultBand) {
		this.defaultband = defaultBand;
	}

	@Override
	final public double getDirectDoubleAtNoMissing(int row, int col) {
		long position;

		switch (interleave) {
			case BSQ_COL: //column-major
				// Example: width 100, height 50, layer 2, column 3, row 4 and sampleSize 2 give
				// (10000 + 150 + 4) × 2 = 20308 bytes past imageStart.
				position = imageStart + ((long) currentLayer * imageWidth * imageHeight + col * imageHeight + row) * sampleSize;
				break;
			case BSQ: //row-major
				position = imageStart + ((long) currentLayer * imageWidth * imageHeight + row * imageWidth + col) * sampleSize;
				break;
			case BIL:
				position = imageStart + ((long) row * imageWidth * layerCount + currentLayer * imageWidth + col) * sampleSize;
				break;
			case BIP:
				position = imageStart + ((long) row * layerCount * imageWidth + col * layerCount + currentLayer) * sampleSize;
				break;
			default:
				throw new MatchException(null, null);
		}

		try {
			// A hit needs the whole sample inside the window. A miss reloads the window starting
			// at position. If position is exactly the end of the old window, the seek is skipped,
			// which relies on the stream already being there after the last read.
			if (position < cacheStart || position > cacheStart + cacheLength - sampleSize) {
				if (position != cacheStart + cacheLength) {
					inStream.seek(position);
				}
				inStream.read(cache);
				cacheStart = position;
			}
			// The offset of the sample inside the cached window.
			int pos = (int) (position - cacheStart);
			double dVal;

			// Codes 0 to 5 are byte, 16-bit, 32-bit and 64-bit integers, then float32 and float64.
			switch (fileDataType) {
				case 0: //byte
					dVal = correctByteOrderByte(cache, pos);
					// unsigned comes from the superclass; for example, a short -2 becomes 65534.
					if (unsigned && dVal < 0) {
						dVal += maxbyte;
					}
					return dVal;
				case 1://short
					dVal = correctByteOrderShort(cache, pos);
					if (unsigned && dVal < 0) {
						dVal += maxshort;
					}
					return dVal;
				case 2://int32
					dVal = correctByteOrderInt(cache, pos);
					if (unsigned && dVal < 0) {
						dVal += maxinteger;
					}
					return dVal;
				case 3://int64
					dVal = correctByteOrderLong(cache, pos);
					if (unsigned && dVal < 0) {
						dVal += Long.MAX_VALUE;
					}
					return dVal;
				case 4://float32
					return correctByteOrderFloat(cache, pos);
				case 5://double
					return correctByteOrderDouble(cache, pos);
				// Complex types and unknown codes give NaN, which getDoubleAt_Transpose reports as
				// an error value.
				case 6:
				case 7://float 2 x float32
				case 8:
				case 9://double 2 x double64
				default:
					return Double.NaN;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	final synchronized public FastDecimal getDoubleAt_Transpose(int row, int col, FastDecimal edouble) {
		double value = getDirectDoubleAtNoMissing(row, col);
		if (Double.isNaN(value)) {
			return edouble.error();	//Handle missing numbers. Missing number is represented by error.
		}
		return (edouble.setValue(value));
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	@Override
	public String getInformation() {
		StringBuilder sb = new StringBuilder("<HTML><BODY>" + "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

		if (file != null) {
			sb.append("<TR><TD>File:</TD><TD>").append(file.getAbsolutePath()).append("</TD></TR>");
		}

		sb.append("</TABLE></BODY></HTML>");
		return sb.toString();
	}

	@Override
	final public int getLayerCount() {
		return layerCount;
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public File getRootFolder() {
		if (file != null) {
			return file.getParentFile();
		}
		return null;
	}

	@Override
	public double getSaturatedValue() {
		// Signed data halves the full range; for example, 16-bit gives 65536 / 2 = 32768.
		if (unsigned) {
			return getSaturatedValueLocal();
		} else {
			return getSaturatedValueLocal() / 2;
		}
	}

	/**
	 * Integer types return 2^bits (Long.MAX_VALUE for 64-bit) and float types their largest finite
	 * value; unknown codes return Double.MAX_VALUE.
	 */
	public double getSaturatedValueLocal() {
		switch (fileDataType) {
			case 0:
				return maxbyte; // maxbyte
			case 1:
				return maxshort; // maxshort
			case 2:
				return maxinteger; // maxinteger
			case 3:
				return Long.MAX_VALUE; // maxlong
			case 4:
				return Float.MAX_VALUE; // maxfloat
			case 5:
				return Double.MAX_VALUE; // maxdouble
		}
		return Double.MAX_VALUE;
	}

	@Override
	public Object getValueAt_Transpose(int row, int col) {
		// Fills the shared fastDecimal field, then converts its value to text.
		getDoubleAt_Transpose(row, col, fastDecimal);
		return String.valueOf(fastDecimal.getValue());
	}

	@Override
	public boolean isVisibleInTree() {
		return true;
	}

	@Override
	public void openConnections() throws IOException {
		if (file != null) {
			// With no file, no stream is opened.
			inStream = new RandomInputStream(file, null);
		}
	}

	@Override
	public void refreshDataSourceLocal(ProgressManager mgr) throws IOException {
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream r) throws IOException {
		// The keys must stay identical to those read by the property constructor.
		super.SavePropertyLocal(r);
		r.writePropertyLong("is", imageStart);
		r.writePropertyInt("iw", imageWidth);
		r.writePropertyInt("ih", imageHeight);
		r.writePropertyInt("lc", layerCount);
		r.writePropertyByte("fdt", fileDataType);
		r.writePropertyInt("ssize", sampleSize);
		r.writePropertyIntArray("dband", defaultband);
		// Stored as the enum ordinal, which the restore switch maps back.
		r.writePropertyInt("interleave", interleave.ordinal());
		r.writePropertyBoolean("fu", fileUnsigned);
		if (file != null) {
			r.writePropertyStringUTF("fpath", file.getAbsolutePath());
		}
	}

	@Override
	final public void setCurrentLayer(int layerIndex) {
		// Example: with 10 layers and the flip on, index 2 becomes 7; a shift of 1 then gives 8.
		if (flipwavelength) {
			// Flipping maps index i to layerCount - 1 - i, so index 0 gives the last layer.
			this.currentLayer = layerCount - 1 - layerIndex;
		} else {
			this.currentLayer = layerIndex;
		}

		this.currentLayer += shiftwavelength;
	}

	@Override
	public void setProperties(Properties properties) {
		// Only keys that are present change a setting; null leaves both unchanged.
		if (properties != null) {
			if (ScriptHelper.hasKey(properties, ("flipwavelength"))) {
				flipwavelength = ScriptHelper.getPropertyBool(properties, ("flipwavelength"));
			}
			if (ScriptHelper.hasKey(properties, ("shiftwavelength"))) {
				shiftwavelength = ScriptHelper.getPropertyInt(properties, ("shiftwavelength"));
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		try {
			// Runs after the superclass cleanup; a failure is logged and not rethrown.
			closeConnections();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}

	// Byte order helpers; swapByteOrder selects little endian reading.
	final protected byte correctByteOrderByte(byte[] cache, int pos) {
		return cache[pos];
	}

	protected double correctByteOrderDouble(byte[] cache, int pos) throws IOException {
		// Reinterprets the 64 decoded bits as a double.
		return (Double.longBitsToDouble(correctByteOrderLong(cache, pos)));
	}

	protected float correctByteOrderFloat(byte[] cache, int pos) throws IOException {
		return Float.intBitsToFloat(correctByteOrderInt(cache, pos));
	}

	final protected int correctByteOrderInt(byte[] cache, int pos) {
		if (swapByteOrder) {
			// Example: bytes 01 02 03 04 read as 0x04030201 when swapped and as 0x01020304
			// otherwise. The masks stop sign extension from the lower bytes.
			return (cache[pos + 3] << 24) | ((cache[pos + 2] << 16) & 0x00ff0000) | 
					((cache[pos + 1] << 8) & 0x0000ff00) | (cache[pos] & 0x000000ff);
		} else {
			return (cache[pos] << 24) | ((cache[pos + 1] << 16) & 0x00ff0000) | 
					((cache[pos + 2] << 8) & 0x0000ff00) | (cache[pos + 3] & 0x000000ff);
		}
	}

	final protected long correctByteOrderLong(byte[] cache, int pos) {
		// Combines two 32-bit halves. In little endian the half at pos is the low word, otherwise
		// the high word.
		long value2 = correctByteOrderInt(cache, pos + 4);
		long value1 = correctByteOrderInt(cache, pos);
		if (swapByteOrder) {
			return (value2 << 32) | (value1 & 0x00000000ffffffffL);
		} else {
			return (value1 << 32) | (value2 & 0x00000000ffffffffL);
		}
	}

	final protected short correctByteOrderShort(byte[] cache, int pos) {
		if (swapByteOrder) {
			// The mask on the low byte stops its sign extension from spreading into the high byte.
			return (short) (((cache[pos + 1] << 8) & 0x0000ff00) | (cache[pos] & 0x000000ff));
		} else {
			return (short) ((cache[pos] << 8 & 0x0000ff00) | (cache[pos + 1] & 0x000000ff));
		}
	}

	/**
	 * Subclasses parse their own header format here to fill the layout fields.
	 */
	protected abstract void readHeader() throws IOException;

	private void writeHeader(File envi, int width, int height, int bands) throws Exception {
		// Generate header file
		FileWriter fstream = new FileWriter(envi.getParentFile().getAbsolutePath() + IniManager.getFileSeparator() + jopensaveDialog.getFileName(envi) + ".hdr");
		CustomBufferedWriter out = new CustomBufferedWriter(fstream);

		out.writeLine("ENVI");
		out.writeLine("description = { Evince Crop }");
		out.writeLine("file type = ENVI");
		out.newLine();

		// Uses the source interleave text, which matches the order in which crop writes samples.
		out.writeLine("interleave = " + interleaveString);
		out.writeLine("samples = " + width);    // number of columns
		out.writeLine("lines   = " + height);   // number of rows
		out.writeLine("bands   = " + bands);    // number of layers
		// "default bands" is written only when bands are set, as a comma-separated list in braces.
		if (defaultband != null) {
			out.write("default bands = {");
			for (int iLayers = 0; iLayers < defaultband.length; iLayers++) {
				out.write(String.valueOf(defaultband[iLayers]));
				if (iLayers != defaultband.length - 1) {
					out.write(", ");
				}
			}
			out.writeLine("}");
		}

		out.writeLine("header offset = 0");
		out.write("data type = ");
		// In ENVI, data type 2 and byte order 0 mean signed 16-bit little endian, matching the
		// shorts crop writes.
		out.writeLine("2");
		out.writeLine("byte order = 0");
		out.newLine();
		out.writeLine("errors = {none}");
		out.newLine();

		// write the wavelengths to the header file
		if (wavelength != null) {
			// Wavelengths go on one comma-separated line between the braces.
			out.writeLine("Wavelength = { ");
			for (int i = 0; i < wavelength.length; i++) {
				out.write(wavelength[i] + (i != wavelength.length - 1 ? ", " : ""));
			}
			out.writeLine(" }");
		}

		out.close();
		fstream.close();
	}

	public String getDescription() {
		return description;
	}

	public byte getFileDataType() {
		return fileDataType;
	}

	public File getHeaderFile() {
		return headerFile;
	}
}
