/*
 * Reads a spectrometer spectrum file through a RandomAccessFile by seeking to fixed byte offsets
 * and decoding little-endian values. The constructor opens the file once. It builds the
 * SpectrumFileHeader first, then a SpectrumDataProcessor, which uses the header's channel count,
 * data format, wavelength grid, splice wavelengths and gains to find and scale the spectrum and
 * white reference stored after offset 484. getProcessedSpectrum converts the stored arrays into
 * reflectance, radiance, raw or white-reference values according to the file's data type.
 * getReference wraps the reflectance result, its wavelengths and instrument details in a
 * Reference.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;

/**
 * Scaffold to partially manage binary ASD file format.
 * 
 * The spectrum data is interleaved with other information in the binary file:
 * the spectrum, reference flag, timestamps, description and white reference
 * follow the fixed size header.
 */

public class ASDFileParser {

	/**
	 * Formats dc_time for the Date entry built in getReference.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set by the constructor; data.header refers to this same object.
	 */
	public SpectrumFileHeader header;
	public SpectrumDataProcessor data;
	/**
	 * Taken from the file and used as the name of the Reference built in getReference.
	 */
	private final String name;
	/**
	 * Codes for the byte at header offset 199; readSpectrumData uses them to choose the width and
	 * type of each stored value.
	 */
	static final byte FLOAT_FORMAT = 0;
	static final byte INTEGER_FORMAT = 1;
	static final byte DOUBLE_FORMAT = 2;
	static final byte UNKNOWN_FORMAT = 3;

	/**
	 * Header and data come from one file handle, which is closed before the constructor returns.
	 * The processor needs the header's layout, so the header is read first. Any IOException,
	 * including a file too short for readFully, is rethrown as an unchecked RuntimeException.
	 */
	public ASDFileParser(File file) {
		this.name = FileHelper.getFileName(file);
		try {
			try (RandomAccessFile fileInputStream = new RandomAccessFile(file, "r")) {
				this.header = new SpectrumFileHeader(fileInputStream);
				this.data = new SpectrumDataProcessor(fileInputStream, header);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static class TmStructure{
		public int tm_sec;
		public int tm_min;
		public int tm_hour;
		public int tm_mday;
		public int tm_mon;
		public int tm_year;
		public int tm_wday;
		public int tm_yday;
		public int tm_isdst;
	}
	
	public static class SpectrumFileHeader{
		
		// Public read only variables.
		public final String co;	
		public final String comments;	
		public final TmStructure when;
		public final byte fileVersion; 	
		public final byte itime;	
		public final byte dc_corr;	
		public final Date dc_time;
		public final String dataType;
		public final long ref_time;
		public final float startWavelength;
		public final float wavelengthStep;
		public final byte dataFormat;
		public final short channels;
		public final long it;
		public final String instrument;
		public final float swir1Gain;
		public final float swir2Gain;
		public final float splice1Wavelength;
		public final float splice2Wavelength;
		
		/**
		 * Each field is read by seeking to an absolute offset, so the order of these assignments
		 * does not depend on the file position left by the previous read.
		 */
		public SpectrumFileHeader(RandomAccessFile file) throws IOException {
			this.co = readString(file, 3, 0L);
			this.comments = readString(file, 157, 3L);;
			// The time structure is nine 2-byte fields, spanning 18 bytes from offset 160.
			this.when = readTmStructure(file, 160L);
			this.fileVersion = readByte(file, 179L);
			this.itime = readByte(file, 180L);
			this.dc_corr = readByte(file, 181L);
			this.dc_time = getDate(file, 182L);
			this.dataType = getDataType(file, 186L);
			this.ref_time = readLong(file, 187L);
			this.startWavelength = readFloat(file, 191L);
			this.wavelengthStep = readFloat(file, 195L);
			this.dataFormat = readByte(file, 199L);
			this.channels = (short) readUShort(file, 204L);
			this.it = readLong(file, 390L);
			// The single byte at 431 is looked up in INSTRUMENTS.
			this.instrument = getInstrumentName(file, 431L);
			// Each 2-byte unsigned value is widened to float.
			this.swir1Gain = readUShort(file, 436L);
			this.swir2Gain = readUShort(file, 438L);
			this.splice1Wavelength = readFloat(file, 444L);
			this.splice2Wavelength = readFloat(file, 448L);
		}		
	}
	
	/**
	 * The int from read() is narrowed to byte, so stored values 128 to 255 come back negative.
	 */
	private static byte readByte(RandomAccessFile file, long offset) throws IOException {
		file.seek(offset);
		return (byte) file.read();
	}
		
	/**
	 * The masking keeps the value unsigned: bytes 0x34 0x12 give 0x1234 = 4660, and bytes 0xFF
	 * 0xFF give 65535 instead of -1.
	 */
	private static int readUShort(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		byte[] bytes = new byte[2];
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
	}
	
	/**
	 * Signed result; getDate relies on this.
	 */
	private static int readInt(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		byte[] bytes = new byte[4];
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	private static float readFloat(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		byte[] bytes = new byte[4];
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
	
	private static long readLong(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		byte[] bytes = new byte[8];
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}
	
	/**
	 * trim drops padding such as trailing NUL bytes and spaces, so a 3-byte field holding "ab"
	 * plus a NUL returns "ab". The bytes are decoded with the platform default charset.
	 */
	private static String readString(RandomAccessFile file, int length, long offset) throws IOException {
		file.seek(offset);
		byte[] bytes = new byte[length];
		file.readFully(bytes);
		return new String(bytes).trim();
	}
	
	/**
	 * Indexed by the byte at offset 186; for example, a stored 9 is past the table and yields
	 * "unknown".
	 */
	private static final String[] DATA_TYPES = {"raw","reflectance","radiance","no_units","irradiance","qi","transmittance","unknown","absorbance"};	
	/**
	 * Indexed by the byte at offset 431; any code of 8 or more yields "unknown".
	 */
	private static final String[] INSTRUMENTS =	{"unknown",	"PSII",	"LSVNIR","FieldSpec VNIR", "FieldSpec FR", "FieldSpec NIR", "CHEM", "FieldSpec FullRange Unattended"};


	private static String getDataType(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		int number = file.readUnsignedByte();
		if(number < 0 || number >= DATA_TYPES.length) {
			return "unknown";
		}		
		return DATA_TYPES[number];
	}
	
	private static String getInstrumentName(RandomAccessFile file, long position) throws IOException {
		file.seek(position);
		int number = file.readUnsignedByte();
		if(number < 0 || number >= INSTRUMENTS.length) {
			return "unknown";
		}		
		return INSTRUMENTS[number];
	}
	
	/**
	 * The stored value is seconds since the epoch. Multiplying by 1000L in long arithmetic avoids
	 * int overflow: 1000000000 s becomes 1000000000000 ms.
	 */
	private static Date getDate(RandomAccessFile file, long offset) throws IOException {
		int readInt = readInt(file, offset);
		return new Date(readInt * 1000L);
	}
	
	/**
	 * Each field is read as an unsigned 2-byte value at position plus twice its index.
	 */
	private static TmStructure readTmStructure(RandomAccessFile file, long position) throws IOException {
		TmStructure tmStructure = new TmStructure();
        tmStructure.tm_sec = readUShort(file, position + 0);
        tmStructure.tm_min = readUShort(file, position + 2);
        tmStructure.tm_hour = readUShort(file, position + 4);
        tmStructure.tm_mday = readUShort(file, position + 6);
        tmStructure.tm_mon = readUShort(file, position + 8);
        tmStructure.tm_year = readUShort(file, position + 10);
        tmStructure.tm_wday = readUShort(file, position + 12);
        tmStructure.tm_yday = readUShort(file, position + 14);
        tmStructure.tm_isdst = readUShort(file, position + 16);
        // The stored year counts from 1900, so 117 becomes 2017; the month is then shifted down by
        // one.
        tmStructure.tm_year += 1900;
        tmStructure.tm_mon -= 1;
        return tmStructure;
    }
	
	/**
	 * The spectrum starts at this fixed offset, immediately after the header block.
	 */
	private static final int SPECTRUM_DATA_OFFSET = 484;
	
	/**
	 * The format is checked before anything is read: UNKNOWN_FORMAT and any other code throw
	 * IOException. All channels are read in one readFully; for example, 2151 float channels take
	 * 8604 bytes.
	 */
	private static float[] readSpectrumData(RandomAccessFile file, short channels, byte dataFormat ,long position) throws IOException {
		float[] data = new float[channels];
		int bytesPerDataPoint;
		switch (dataFormat) {
			case ASDFileParser.FLOAT_FORMAT:
				bytesPerDataPoint = 4; // 4 bytes per float
				break;
			case ASDFileParser.INTEGER_FORMAT:
				bytesPerDataPoint = 4; // 4 bytes per int
				break;
			case ASDFileParser.DOUBLE_FORMAT:
				bytesPerDataPoint = 8; // 8 bytes per double
				break;
			case ASDFileParser.UNKNOWN_FORMAT:
				throw new IOException ("Unknown spectrum data format");
			default:
				throw new IOException ("Invalid spectrum data format");
		}		
		
        file.seek(position);
        byte[] spectrumBytes = new byte[channels * bytesPerDataPoint];
        file.readFully(spectrumBytes);
        ByteBuffer buffer = ByteBuffer.wrap(spectrumBytes).order(ByteOrder.LITTLE_ENDIAN);
        
        // The format was already validated, so one case always matches. Ints are widened to float,
        // and doubles are narrowed to float.
        for (int i = 0; i < channels; i++) {
            switch (dataFormat) {
			case ASDFileParser.FLOAT_FORMAT:
				data[i] = buffer.getFloat();
				break;
			case ASDFileParser.INTEGER_FORMAT:
				data[i] = buffer.getInt();
				break;
			case ASDFileParser.DOUBLE_FORMAT:
				data[i] = (float) buffer.getDouble();
				break;
			}
        }  
     return data;   
	}
	
	/**
	 * Reads the block after the header in file order: spectrum, a 2-byte reference flag, two
	 * 8-byte times, a length-prefixed description, and then a white reference with the same
	 * channel count and format.
	 */
	public class SpectrumDataProcessor{
		
		public final float[] wavelength;
		public final float[] spectrum;
		public final float[] whiteReference;		
		public final SpectrumFileHeader header;
		public final int referenceFlag;
		public final long wrTime;
		public final long spectrumTime;
		public final String specDescription;
		
		public SpectrumDataProcessor(RandomAccessFile file, SpectrumFileHeader header) throws IOException {
			this.header = header;			
			this.wavelength = createWavelength(header);
			
			spectrum = readSpectrumData(file, header.channels, header.dataFormat, SPECTRUM_DATA_OFFSET);
			// The spectrum is skipped using the width of one value in dataFormat. For example,
			// 2151 double channels move the offset to 484 + 17208 = 17692.
			int offset = SPECTRUM_DATA_OFFSET + (header.channels * (header.dataFormat == DOUBLE_FORMAT ? 8 : 4));
			// From here, offset advances by the width each read consumed, so the white reference
			// starts right after the description bytes.
			referenceFlag = readUShort(file, offset);
			offset += 2;
			wrTime = readLong(file, offset);	
			offset += 8;		
			spectrumTime = readLong(file, offset);
			offset += 8;
			int stringSize = readUShort(file, offset);	
			offset += 2;
			// A length of zero gives an empty description and leaves offset unchanged.
			specDescription = readString(file, stringSize, offset);
			offset += stringSize;
			
			whiteReference = readSpectrumData(file, header.channels, header.dataFormat, offset);					
		}
		
		/**
		 * Channel i gets start plus i steps; with start 350 and step 1.5, channel 4 is 356.
		 */
		private static float[] createWavelength(SpectrumFileHeader header) {
			float[] wavelength = new float[header.channels];
	        for (int i = 0; i < header.channels; i++) {
	            wavelength[i] = header.startWavelength + i * header.wavelengthStep;
	        }
	        return wavelength;
		}		
		
		/**
		 * The choice depends on both the requested type and the stored dataType. For a raw file,
		 * reflectance divides the normalized spectrum by the normalized white reference. Some
		 * branches return the stored spectrum or whiteReference array itself, not a new array. Any
		 * other combination throws, for example raw requested from a radiance file, or any request
		 * when dataType is "irradiance".
		 */
		public float[] getProcessedSpectrum(String requestedDataType) {
			if ("reflectance".equals(requestedDataType)){
				if ("radiance".equals(header.dataType) || "reflectance".equals(header.dataType)) {
					// Divide by the white reference
					return divideArrays(spectrum, whiteReference);
				}
				if ("raw".equals(header.dataType)){
					// Normalize before division
					return divideArrays(normalizeSpectrum(spectrum), normalizeSpectrum(whiteReference));
				}
			}
			if ("radiance".equals(requestedDataType)){
				if ("radiance".equals(header.dataType) || "reflectance".equals(header.dataType)) {
					// Return calibrated digital numbers
					return spectrum;
				}
				if ("raw".equals(header.dataType)){
					// Only normalize
					return normalizeSpectrum(spectrum);
				} 
			}	
			if ("raw".equals(requestedDataType)){
				if ("raw".equals(header.dataType)){
					return spectrum;
				}
			}
			if ("white_reference".equals(requestedDataType)){
				if ("radiance".equals(header.dataType) || "reflectance".equals(header.dataType)) {
					// Return white reference directly
					return whiteReference;
				}
				if ("raw".equals(header.dataType)){
					// Only normalize
					return normalizeSpectrum(whiteReference);
				}
			}
			throw new IllegalArgumentException ("Invalid type of data requested.");						
		}		

		/**
		 * Splits the bands by comparing the wavelength of channel i against the splice
		 * wavelengths. The it value is a long, so the first
		 * division is done in float arithmetic.
		 */
		public float[] normalizeSpectrum(float[] rawSpectrum) {
			// Precondition: rawSpectrum must be no longer than wavelength. Example: below splice1,
			// a raw 2000 with it 10 gives 200. Between the splices inclusive, a raw 1000 with gain
			// 4096 gives 1000 * 4096 / 2048 = 2000.
			float[] normalized = new float[rawSpectrum.length];
			for (int i = 0; i < normalized.length; i++) {
				if (wavelength[i] < header.splice1Wavelength) {
					// 1st spectrometer
					normalized[i] = rawSpectrum[i] / header.it; // Divide by integration time
				} else if (wavelength[i] >= header.splice1Wavelength && wavelength[i] <= header.splice2Wavelength) {
					// 2nd spectrometer
					normalized[i] = rawSpectrum[i] * header.swir1Gain / 2048.0f;
				} else {
					// 3rd spectrometer
					normalized[i] = rawSpectrum[i] * header.swir2Gain / 2048.0f;
				}
			}
			return normalized;
		}

		/**
		 * A zero divisor gives 0 instead of Infinity or NaN. b must be at least as long as a.
		 */
		private float[] divideArrays(float[] a, float[] b) {
			float[] result = new float[a.length];
			for (int i = 0; i < a.length; i++) {
				result[i] = (b[i] != 0) ? a[i] / b[i] : 0;
			}
			return result;
		}
	}
	
	/**
	 * The information list always holds instrument and date, and holds comments only when they are
	 * non-empty after trimming. The anonymous Reference returns the list captured here.
	 */
	public Reference getReference() {
		InformationPanel.InformationList info = new InformationPanel.InformationList();		
		SpectrumFileHeader header = data.header;
		info.add("Instrument",header.instrument);
		info.add("Date",sdf.format(header.dc_time));
		if(header.comments.length() > 0) {
			info.add("Comments", header.comments);
		}
		Reference reference = new Reference(this.name) {
			@Override
			public InformationPanel.InformationList getInformation() {
				return info;
			}			
		};
		reference.setColor(RtPerfectSpread.generateColor(1), false);
		// Throws IllegalArgumentException unless the file's data type is raw, radiance or
		// reflectance.
		float[] processedSpectrum = data.getProcessedSpectrum("reflectance");
		// One row per channel in a single column, matching the wavelength array passed below.
		FloatMatrix m = new FloatMatrix(processedSpectrum.length);
		for (int i = 0; i < m.rows; i++) {
			 m.put(i,processedSpectrum[i]);
		}
		reference.setMatrix(m);
		reference.setWavelength(data.wavelength);
		return reference;
	}
	
	/**
	 * Prints up to the first ten wavelength and reflectance pairs of a fixed sample file.
	 */
	public static void main(String[] args) {
		ASDFileParser file = new ASDFileParser(new File("C:\\Vendor\\workspace\\BreezeGuiTest\\src\\main\\resources\\spectrum\\asd\\halo.asd"));
		Reference r = file.getReference();
		for (int i = 0; i < 10; i++) {
			// Guards against spectra with fewer than ten channels.
			if (i < r.matrix.rows) {
				System.out.println("Spectrum value " + r.wavelength[i] + ": " + r.matrix.get(i));
			}
		}
	}
}
