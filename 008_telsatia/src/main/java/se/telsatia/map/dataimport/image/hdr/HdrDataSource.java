package se.telsatia.map.dataimport.image.hdr;

import java.io.File;
import java.io.IOException;

import se.telsatia.image.InitClass;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.dataimport.breeze.Interleave;
import se.telsatia.map.dataimport.image.AbstractHeaderDataSource;

/**
 * Data source of an ENVI image: the raw data file and the text header (".hdr") beside it that
 * gives size, bands, data type, byte order, interleave and wavelengths.
 */
public class HdrDataSource extends AbstractHeaderDataSource {

	/**
	 * @param files the data file first; a header file given instead is resolved to its data file
	 * @param flags the merge type
	 */
	public HdrDataSource(File[] files, byte flags) throws IOException {
		// Only files[0] is used, so the array must not be empty. A header chosen by the user is
		// swapped for its data file before the superclass opens it.
		super(getDataFile(files[0]), flags);
		readHeader();
	}

	public HdrDataSource(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
		// The header is not parsed here. The file fields restored by the superclass are copied to
		// the table fields, as readHeader does.
		if (file != null) {
			headerFile = getHeaderFile(file);
		}
		rows = imageHeight;
		columns = imageWidth;
		dataType = fileDataType;
		unsigned = fileUnsigned;
	}

	/**
	 * The header of a data file: "name.hdr" beside it, else "name.ext.hdr".
	 */
	public static File getHeaderFile(File dataFile) {
		String name = dataFile.getName();
		int point = name.lastIndexOf('.');
		// For example, "scan.raw" gives "scan.hdr", else "scan.raw.hdr". When neither exists the
		// first is returned, so callers must check exists().
		File header = new File(dataFile.getParentFile(), (point >= 0 ? name.substring(0, point) : name) + ".hdr");
		if (!header.exists()) {
			File fullNameHeader = new File(dataFile.getParentFile(), name + ".hdr");
			if (fullNameHeader.exists()) {
				return fullNameHeader;
			}
		}
		return header;
	}

	/**
	 * The data file of a header file: the first existing file with the same base name and one of
	 * the ENVI data extensions; any other file is the data file itself.
	 */
	private static File getDataFile(File file) {
		String name = file.getName();
		if (!name.toLowerCase().endsWith(".hdr")) {
			return file;
		}
		// The ".hdr" match ignores case; the 4 characters are cut off. The order of hdrExtArray
		// decides which data file wins, and an empty extension means the bare base name.
		String base = name.substring(0, name.length() - 4);
		for (String ext : HdrImageImportInfo.hdrExtArray) {
			File dataFile = new File(file.getParentFile(), ext.length() > 0 ? base + "." + ext : base);
			if (dataFile.isFile()) {
				return dataFile;
			}
		}
		return file;
	}

	@Override
	public void close() {
		closeConnections();
	}

	@Override
	public String getLayerName(int layer) {
		// Band names first, then wavelengths, then the 1-based band number.
		if (bandnames != null && layer < bandnames.length) {
			return bandnames[layer];
		}
		if (wavelength != null && layer < wavelength.length) {
			return NiceDataFormat.toString(wavelength[layer]);
		}
		return NiceDataFormat.toString(layer + 1);
	}

	@Override
	public String getName() {
		return "HDR";
	}

	@Override
	public byte getTreeType() {
		return InitClass.HDRDATASOURCE;
	}

	/**
	 * Reads the ENVI header.
	 */
	@Override
	public void readHeader() throws IOException {
		headerFile = getHeaderFile(file);
		if (!headerFile.exists()) {
			throw new IOException("No header file for " + file.getName());
		}
		HdrParser parser = new HdrParser(headerFile);
		imageWidth = parser.getInt("samples");
		imageHeight = parser.getInt("lines");
		layerCount = parser.getInt("bands");
		imageStart = parser.contains("header offset") ? parser.getInt("header offset") : 0;
		// ENVI data types: 1 byte, 2 int16, 3 int32, 4 float32, 5 float64, 12 uint16, 13 uint32,
		// 14 int64, 15 uint64.
		int enviType = parser.contains("data type") ? parser.getInt("data type") : 4;
		// Only byte and the unsigned ENVI types are unsigned. A missing data type is read as
		// float32.
		fileUnsigned = enviType == 1 || enviType == 12 || enviType == 13 || enviType == 15;
		// Signed and unsigned types of the same width share one internal type. Codes not listed, 4
		// among them, fall to float32 of 4 bytes.
		switch (enviType) {
		case 1:
			fileDataType = 0;
			sampleSize = 1;
			break;
		case 2:
		case 12:
			fileDataType = 1;
			sampleSize = 2;
			break;
		case 3:
		case 13:
			fileDataType = 2;
			sampleSize = 4;
			break;
		case 14:
		case 15:
			fileDataType = 3;
			sampleSize = 8;
			break;
		case 5:
			fileDataType = 5;
			sampleSize = 8;
			break;
		default:
			fileDataType = 4;
			sampleSize = 4;
			break;
		}
		// Byte order 0 is little endian, which the reader swaps.
		swapByteOrder = !parser.contains("byte order") || parser.getInt("byte order") == 0;
		// The interleave is trimmed and lowercased; a missing or unknown value is read as BSQ.
		interleaveString = parser.contains("interleave") ? parser.get("interleave").trim().toLowerCase() : "bsq";
		switch (interleaveString) {
		case "bil":
			interleave = Interleave.BIL;
			break;
		case "bip":
			interleave = Interleave.BIP;
			break;
		default:
			interleave = Interleave.BSQ;
			break;
		}
		if (parser.contains("wavelength")) {
			String[] values = parser.getArray("wavelength");
			wavelength = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				wavelength[i] = NiceDataFormat.toNumber(values[i]);
			}
		}
		bandnames = parser.getArray("band names");
		if (parser.contains("default bands")) {
			defaultband = parser.getIntArray("default bands");
		}
		Object headerDescription = parser.getDescription();
		description = headerDescription != null ? headerDescription.toString() : null;

		// The layer and table size are reset so that a re-read header replaces earlier values.
		currentLayer = 0;
		rows = imageHeight;
		columns = imageWidth;
		dataType = fileDataType;
		unsigned = fileUnsigned;
	}
}
