/*
 * Reads, holds and writes the binary header found at the start of HySpex raw files, and also the
 * shorter NOFIMA S/C header layouts. Either constructor reads an 8-byte name and picks a layout
 * from it. For HySpex, parseHySpexBuffer reads the fields in a fixed order, and createHeader
 * writes them back in the same order, so both methods must be changed together. The
 * availableMatrices flags decide which matrices are present when reading and which are emitted
 * when writing. Once loaded, the header feeds helpers that crop it, build background frames with
 * bad pixels corrected, pick dark references and map the calibration code.
 */
package se.telsatia.breeze.util.raw;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.mat.FloatMatrixArrayFromFrames;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.map.common.error.Logg;

/**
 * Public fields mirror the header layout one to one. The inherited HySpexHelper supplies the
 * primitive read, write, crop and bad-pixel routines.
 */
public class HySpexHeader extends HySpexHelper {

	/**
	 * Thrown by both parsing constructors when the 8-byte name matches none of the known layouts.
	 */
	public static class UnknowHySpexFormat extends RuntimeException {

		public UnknowHySpexFormat(String message) {
			super(message);
		}

	}

	public enum HySpexHeaderType {
		HYSPEX, NOFIMA_S, NOFIMA_C, NOFIMA_R, UNKNOWN;

		/**
		 * Any name that begins with "HYSPEX" counts as HySpex, whatever bytes follow. The NOFIMA
		 * names must match exactly, and null or any other text gives UNKNOWN, which the
		 * constructors reject.
		 */
		public static HySpexHeaderType fromName(String name) {
			if (name == null) {
				return UNKNOWN;
			}
			if (name.startsWith("HYSPEX")) {
				return HYSPEX;
			}
			return switch (name) {
			case "NOFIMA S" -> NOFIMA_S;
			case "NOFIMA C" -> NOFIMA_C;
			case "NOFIMA R" -> NOFIMA_R;
			default -> UNKNOWN;
			};
		}
	}

	// Date (year, month, day), stored as three little-endian shorts
	public static class HySpexDate {
		public short year;
		public short month;
		public short day;

		/**
		 * Setting the order on the passed buffer is a lasting change, so every later read on that
		 * same buffer is also little-endian. Each date takes 6 bytes.
		 */
		public void Read(ByteBuffer f) throws IOException {
			year = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
			month = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
			day = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
		}

		public void Write(HySpexParser.DynamicBuffer os) {
			os.putShort(year);
			os.putShort(month);
			os.putShort(day);
		}

		@Override
		public String toString() {
			// Values are zero-padded, so year 7, month 3, day 9 prints as 0007-03-09.
			return String.format("%04d-%02d-%02d", year, month, day);
		}
	}

	// Time (hour, minute, second), stored as three little-endian shorts
	public static class HySpexTime {
		public short hour;
		public short minute;
		public short second;

		/**
		 * Like the date, this switches the shared buffer to little-endian and consumes 6 bytes.
		 */
		public void Read(ByteBuffer f) throws IOException {
			hour = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
			minute = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
			second = f.order(ByteOrder.LITTLE_ENDIAN).getShort();
		}

		public void Write(HySpexParser.DynamicBuffer os) {
			os.putShort(hour);
			os.putShort(minute);
			os.putShort(second);
		}

		@Override
		public String toString() {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
	}

	/**
	 * The date and the two times are written straight after settingFile. Their 18 bytes sit at a
	 * fixed place in the layout.
	 */
	public HySpexDate acquisition_date = new HySpexDate(); // The date data was acquired
	public HySpexTime acquisition_starttime = new HySpexTime();
	public HySpexTime acquisition_stoptime = new HySpexTime();

	/**
	 * Holds the absolute paths that have already had a trailing-bytes debug message. The message
	 * is therefore logged once per file per run, even when several threads parse headers.
	 */
	private static final Set<String> LOGGED_HEADER_WARNINGS = Collections.newSetFromMap(new ConcurrentHashMap<>());

	public File file;
	public String name;
	/**
	 * Total header length in bytes, counting the 8-byte name and this 4-byte field. createHeader
	 * sets it again from the size of the buffer it actually builds.
	 */
	public int headerSize;
	public int serialNumber;
	public String configFile;
	public String settingFile;
	public double speed_mult; // Speed multiplication factor
	public double scalingFactor;
	public int numberOfBackground;
	public int spectralSize;
	public int spatialSize;
	public double[] background; // First background
	public double[] backgroundLast; // Last background
	public double maxFramerate = 5000.0;
	public int numberOfFrames;
	public int integrationtime = 10000;
	public double[] QE;
	public double[] RE;
	public int electronics;
	public int comsettingsElectronics;
	public String comportElectronics;
	public int DigitalCutOff;
	public int fanSpeed;
	public int backTemperature;
	public int Pback;
	public int Iback;
	public int Dback;
	public String comport;
	public String detectstring;
	public String sensor;
	public double temperature_end;
	public double temperature_start;
	public double temperature_calibration;
	public String framegrabber;
	public String ID;
	public String supplier;
	public String leftGain;
	public String rightGain;
	public String comment;
	public String backgroundFile;
	public String recordHD;
	public int unknownPOINTER;
	public int serverIndex;
	public int comsettings;
	public int binning;
	public int detected;
	public int frameperiod;
	public int defaultR;
	public int defaultG;
	public int defaultB;
	public int bitshift;
	public int temperatureOffset;
	public int shutter;
	public int backgroundPresent;
	public int power;
	public int current;
	public int bias;
	public int bandwidth;
	public int vin;
	public int vref;
	public int sensorVin;
	public int sensorVref;
	public int coolingTemperature;
	public int windowStart;
	public int windowStop;
	public int readoutTime;
	public int p;// Temperature control, proportional
	public int i;// Temperature control, integral
	public int d;// Temperature control, differential
	public int nobp;
	public int dw;
	public int mEQ;
	public int lens;
	public int FOVexp;
	public int scanningMode;
	public int calibAvailable;
	public int numberOfAvg;
	public double SF; // Compensation scaling factor
	public double apertureSize; // Aperture size
	public double pixelSizeX; // Pixel size in x direction [meter]
	public double pixelSizeY; // Pixel size in y direction [meter]
	public double temperature;
	public int spectralCalibPOINTER;
	public int REPOINTER;
	public int QEPOINTER;
	public int backgroundPOINTER;
	public int badPixelsPOINTER;
	public int imageFormat;
	public int[] badPixels;
	public double[] spectralCalib;
	/**
	 * Bytes of the 200-byte supplier region left over after the parsed extension fields.
	 * createHeader writes them back, padded or cut to the room that remains.
	 */
	public byte[] rest = new byte[100];

	// Extension matrices

	// Marker value that flags the binary header extension
	private static final int extensionMarker = 0xBEEF; // 48879

	/**
	 * Stays 0 unless the extension marker is found. createHeader writes the extension layout only
	 * when this is above 0, and the optional blocks appear from versions 2, 3 and 4.
	 */
	public int extensionVersion;

	// Flags per matrix (>0 = available)
	public byte[] availableMatrices = new byte[32];

	// Flags indicating which processing methods are used
	public byte[] methodUsed = new byte[16];

	// Resampled spectral size
	public int resampled_spectral_size;
	// Resampled spatial size (cross track size)
	public int resampled_spatial_size;
	// Pixel value marking data to ignore
	public float dataIgnoreValue;

	// Added from version 2
	// Binning factors
	public byte alongTrackBinning;
	public byte acrossTrackBinning;
	public byte spectralBinning;
	// Flag: low gain
	public byte lowgain;
	// Flag: HSNR mode
	public byte hsnr;
	// Flag: relative ROI
	public byte relativeRoi;

	// Added from version 3
	// Number of frames that are skipped from the beginning and end of the scene
	// acquisition
	public int framesSkippedAtStart;
	public int framesSkippedAtEnd;

	// Added from version 4
	public double working_distance;

	public double[] spectral_fwhm;
	public double[] spectral_fwhm_all;
	public double[] spectral_calibration_matrix;
	public double[] qe_all;
	public double[] temperature_compensation; // two rows of spectralSize values
	public double[] sensormodel;
	public double[] spatial_calibration_matrix;
	public double[] resampled_central_pixels;
	public double[] resampled_central_wavelengths;
	public double[] first_background_std_deviation;
	public double[] second_background_std_deviation;
	public double[] spectral_calib_delta;
	public double[] resampled_central_wavelengths_delta;
	public double[] spectral_calibration_matrix_delta;

	// constructor for auto match parameters
	public HySpexHeader(int spectralSize, int spatialSize, int numberOfFrames) {
		// Builds a header in memory with no file behind it. The HYSPEX name makes fromName accept
		// it if it is written and read back.
		this.spectralSize = spectralSize;
		this.spatialSize = spatialSize;
		this.numberOfFrames = numberOfFrames;
		this.name = HySpexHeaderType.HYSPEX.name();
		this.serialNumber = 1234;
	}

	// constructor for ByteBuffer
	public HySpexHeader(ByteBuffer buffer) {
		// The buffer must be positioned at the start of the header. In the HySpex case the name
		// and size field are read from it directly, and the rest is parsed in place.
		try {
			this.parseInitialBuffer(buffer);
			switch (HySpexHeaderType.fromName(name)) {
			case HYSPEX -> {
				this.headerSize = this.readInt(buffer);
				this.parseHySpexBuffer(buffer);
			}
			case NOFIMA_S, NOFIMA_C -> {
				this.spectralSize = readInt(buffer);
				this.spatialSize = readInt(buffer);

				this.readDouble(buffer); // unknown double
				this.readDouble(buffer); // unknown double
				checkNofimaSizes(this.spectralSize, this.spatialSize, buffer.remaining());
				this.readDoubleArray(buffer, this.spectralSize); // unknown double array
				this.readDoubleArray(buffer, this.spectralSize); // unknown double array
				this.readDoubleArray(buffer, this.spectralSize * this.spatialSize); // unknown double array
				this.background = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize); // Background
			}
			case NOFIMA_R -> {
				// not yet implemented
			}
			case UNKNOWN -> {
				throw new UnknowHySpexFormat("Unknow HySpex header name: " + this.name);
			}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// constructor for File/FileChannel
	public HySpexHeader(File rawFile) {
		// file is set before parsing so that the one-time debug message in parseHySpexBuffer can
		// name the file, and so that replace has a target later.
		this.file = rawFile;
		try (FileInputStream inputStream = new FileInputStream(rawFile)) {
			FileChannel rawChannel = inputStream.getChannel();
			// The first 8 bytes hold the layout name. The layout decides how much more is read
			// from the channel.
			ByteBuffer buffer = this.readBuffer(rawChannel, 8);
			this.name = this.readString(buffer, 8);
			switch (HySpexHeaderType.fromName(name)) {
			case HYSPEX -> {
				// The stored size covers the whole header, including the 12 bytes already read.
				this.headerSize = this.readInt(this.readBuffer(rawChannel, 4));
				// A size under 12 would make the read length below negative, and a size above the
				// file length cannot be real. Both stop parsing before any large allocation.
				if (this.headerSize < 12 || this.headerSize > rawChannel.size()) {
					throw new IOException("Invalid HySpex header size: " + this.headerSize);
				}
				// Reads exactly the rest of the header, so the channel ends up at the start of the
				// frame data.
				this.parseHySpexBuffer(this.readBuffer(rawChannel, this.headerSize - 12));
			}
			case NOFIMA_S, NOFIMA_C -> {
				// 24 bytes are two ints and two doubles, the NOFIMA fixed part.
				buffer = this.readBuffer(rawChannel, 24);
				this.spectralSize = readInt(buffer);
				this.spatialSize = readInt(buffer);
				this.readDouble(buffer); // unknown double
				this.readDouble(buffer); // unknown double
				// Must run before the next read. The check limits the product of the sizes, so the
				// int arithmetic on the following line cannot overflow.
				checkNofimaSizes(this.spectralSize, this.spatialSize, rawChannel.size() - rawChannel.position());
				// Reads two spectral vectors and two spectral-by-spatial matrices at 8 bytes each.
				// For example, 100 bands by 10 pixels gives (200 + 2000) * 8 = 17600 bytes. Only
				// the last matrix is kept, as the background.
				buffer = this.readBuffer(rawChannel, (this.spectralSize * 2 + this.spectralSize * this.spatialSize * 2) * 8);
				this.readDoubleArray(buffer, this.spectralSize); // unknown double array
				this.readDoubleArray(buffer, this.spectralSize); // unknown double array
				this.readDoubleArray(buffer, this.spectralSize * this.spatialSize); // unknown double array
				this.background = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize); // Background
			}
			case NOFIMA_R -> {
				// not yet implemented
			}
			case UNKNOWN -> {
				throw new UnknowHySpexFormat("Unknow HySpex header name: " + this.name);
			}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads only the 8-byte layout name from the buffer.
	 */
	private void parseInitialBuffer(ByteBuffer buffer) throws IOException {
		this.name = this.readString(buffer, 8);
	}

	// Verifies that the NOFIMA double arrays fit into the available bytes
	private static void checkNofimaSizes(int spectralSize, int spatialSize, long remainingBytes) throws IOException {
		// Counts the doubles the NOFIMA block needs and compares them with the available bytes
		// divided by 8. The byte count is capped at Integer.MAX_VALUE first. With 100 bands and 10
		// pixels, count is 200 + 2000 = 2200 doubles, so at least 17600 bytes must remain.
		// Negative sizes are rejected too.
		long count = 2L * spectralSize + 2L * spectralSize * spatialSize;
		if (spectralSize < 0 || spatialSize < 0
				|| count > Math.min(remainingBytes, Integer.MAX_VALUE) / Double.BYTES) {
			throw new IOException("Invalid NOFIMA header sizes: " + spectralSize + " x " + spatialSize);
		}
	}
	
	/**
	 * Expects the buffer just past the name and size fields. Every read advances the buffer, so
	 * the order here must match createHeader field for field.
	 */
	private void parseHySpexBuffer(ByteBuffer buffer) throws IOException {
		this.serialNumber = this.readInt(buffer);
		this.configFile = this.readString(buffer, 200);
		this.settingFile = this.readString(buffer, 94);

		this.acquisition_date.Read(buffer);
		this.acquisition_starttime.Read(buffer);
		this.acquisition_stoptime.Read(buffer);

		this.speed_mult = this.readDouble(buffer);
		this.scalingFactor = this.readDouble(buffer);
		this.electronics = this.readInt(buffer);
		this.comsettingsElectronics = this.readInt(buffer);
		this.comportElectronics = this.readString(buffer, 40);
		this.DigitalCutOff = this.readInt(buffer);
		this.fanSpeed = this.readInt(buffer);
		this.backTemperature = this.readInt(buffer);
		this.Pback = this.readInt(buffer);
		this.Iback = this.readInt(buffer);
		this.Dback = this.readInt(buffer);
		this.comport = this.readString(buffer, 64);
		this.detectstring = this.readString(buffer, 200);
		this.sensor = this.readString(buffer, 176);
		this.temperature_end = this.readDouble(buffer);
		this.temperature_start = this.readDouble(buffer);
		this.temperature_calibration = this.readDouble(buffer);
		this.framegrabber = this.readString(buffer, 200);
		this.ID = this.readString(buffer, 200);

		// These 200 bytes are either a plain supplier string or, when the marker is present, a
		// 32-byte supplier followed by binary extension fields.
		byte[] reservedSupplier = this.readBytes(buffer, 200);

		// Check extension marker
		var extMarkerBuffer = createByteBuffer(reservedSupplier, 32, 36);
		// The marker is the int at bytes 32 to 36 of the region, right after the short supplier
		// text.
		int extMarker = this.readInt(extMarkerBuffer);

		// The version-1 fields take 40 + 32 + 16 + 12 = 100 bytes. Version 2 adds 6, version 3
		// adds 8 and version 4 adds 8, so rest ends up 100, 94, 86 or 78 bytes long.
		if (extMarker == extensionMarker) {
			supplier = readString(reservedSupplier, 32);
			extensionVersion = readInt(createByteBuffer(reservedSupplier, 36, 40));

			// Offset 40 is past the 32-byte supplier, the marker and the version int.
			int currentStart = 40;
			System.arraycopy(reservedSupplier, currentStart, availableMatrices, 0, availableMatrices.length);
			currentStart += availableMatrices.length;

			System.arraycopy(reservedSupplier, currentStart, methodUsed, 0, methodUsed.length);
			currentStart += methodUsed.length;

			resampled_spectral_size = readInt(createByteBuffer(reservedSupplier, currentStart, currentStart + 4));
			currentStart += 4;

			resampled_spatial_size = readInt(createByteBuffer(reservedSupplier, currentStart, currentStart + 4));
			currentStart += 4;

			dataIgnoreValue = readFloat(createByteBuffer(reservedSupplier, currentStart, currentStart + 4));
			currentStart += 4;
			
			// Each newer version only appends to the older layout, so each check is >= rather than
			// an exact match.
			if (extensionVersion >= 2) {
				alongTrackBinning = reservedSupplier[currentStart++];
				acrossTrackBinning = reservedSupplier[currentStart++];
				spectralBinning = reservedSupplier[currentStart++];
				lowgain = reservedSupplier[currentStart++];
				hsnr = reservedSupplier[currentStart++];
				relativeRoi = reservedSupplier[currentStart++];
			}
			
			if (extensionVersion >= 3) {
				int startPos = currentStart;
				currentStart += 4;
				framesSkippedAtStart = readInt(createByteBuffer(reservedSupplier, startPos, currentStart));
				startPos = currentStart;
				currentStart += 4;
				framesSkippedAtEnd = readInt(createByteBuffer(reservedSupplier, startPos, currentStart));
			}
			
			if (extensionVersion >= 4) {
				int startPos = currentStart;
				currentStart += 8;
				working_distance = readDouble(createByteBuffer(reservedSupplier, startPos, currentStart));
			}

			// Keeps whatever follows the parsed fields, so unknown extension bytes survive a read
			// and write round trip.
			rest = new byte[reservedSupplier.length - currentStart];

			System.arraycopy(reservedSupplier, currentStart, rest, 0, rest.length);

		} else {
			// Without the marker, flags 0 to 5 are switched on. Those are the six base matrices
			// read below, from spectralCalib to backgroundLast.
			supplier = readString(reservedSupplier, 200);
			Arrays.fill(availableMatrices, 0, 6, (byte)1);
			rest = new byte[100];
		}
		
		// Parsing goes back to the main buffer, which has moved 200 bytes past the supplier
		// region.
		this.leftGain = this.readString(buffer, 32);
		this.rightGain = this.readString(buffer, 32);
		this.comment = this.readString(buffer, 200);
		this.backgroundFile = this.readString(buffer, 200);
		this.recordHD = this.readString(buffer, 1);

		this.unknownPOINTER = this.readInt(buffer);
		this.serverIndex = this.readInt(buffer);
		this.comsettings = this.readInt(buffer);
		this.numberOfBackground = this.readInt(buffer);
		this.spectralSize = this.readInt(buffer);
		this.spatialSize = this.readInt(buffer);
		this.binning = this.readInt(buffer);
		this.detected = this.readInt(buffer);
		this.integrationtime = this.readInt(buffer);
		this.frameperiod = this.readInt(buffer);
		this.defaultR = this.readInt(buffer);
		this.defaultG = this.readInt(buffer);
		this.defaultB = this.readInt(buffer);
		this.bitshift = this.readInt(buffer);
		this.temperatureOffset = this.readInt(buffer);
		this.shutter = this.readInt(buffer);
		this.backgroundPresent = this.readInt(buffer);
		this.power = this.readInt(buffer);
		this.current = this.readInt(buffer);
		this.bias = this.readInt(buffer);
		this.bandwidth = this.readInt(buffer);
		this.vin = this.readInt(buffer);
		this.vref = this.readInt(buffer);
		this.sensorVin = this.readInt(buffer);
		this.sensorVref = this.readInt(buffer);
		this.coolingTemperature = this.readInt(buffer);
		this.windowStart = this.readInt(buffer);
		this.windowStop = this.readInt(buffer);
		this.readoutTime = this.readInt(buffer);
		this.p = this.readInt(buffer);
		this.i = this.readInt(buffer);
		this.d = this.readInt(buffer);
		this.numberOfFrames = this.readInt(buffer);

		this.nobp = this.readInt(buffer);
		this.dw = this.readInt(buffer);
		this.mEQ = this.readInt(buffer);
		this.lens = this.readInt(buffer);
		this.FOVexp = this.readInt(buffer);
		this.scanningMode = this.readInt(buffer);
		this.calibAvailable = this.readInt(buffer);
		this.numberOfAvg = this.readInt(buffer);

		this.SF = this.readDouble(buffer);
		this.apertureSize = this.readDouble(buffer);
		this.pixelSizeX = this.readDouble(buffer);
		this.pixelSizeY = this.readDouble(buffer);
		this.temperature = this.readDouble(buffer);
		this.maxFramerate = this.readDouble(buffer);

		this.spectralCalibPOINTER = this.readInt(buffer);
		this.REPOINTER = this.readInt(buffer);
		this.QEPOINTER = this.readInt(buffer);
		this.backgroundPOINTER = this.readInt(buffer);
		this.badPixelsPOINTER = this.readInt(buffer);
		this.imageFormat = this.readInt(buffer);

		// i walks availableMatrices in step with the matrices: 0 spectralCalib, 1 QE, 2 RE, 3
		// background, 4 bad pixels, 5 backgroundLast, and from 6 the extension matrices. A matrix
		// whose flag is 0 is not in the stream and comes back null.
		int i = 0;
		this.spectralCalib = this.readDoubleArray(buffer, this.spectralSize, i++);
		this.QE = this.readDoubleArray(buffer, this.spectralSize, i++); // Camera Quantum efficiency
		this.RE = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
		this.background = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++); // Background

		if (this.availableMatrices[i++] > 0) {
			// The count is checked against the bytes left, so a bad nobp logs a warning and leaves
			// badPixels null instead of over-reading.
			if (this.nobp >= 0 && (long) this.nobp * Integer.BYTES <= buffer.remaining()) {
				this.badPixels = this.readIntArray(buffer, this.nobp);
			} else {
				Logg.warn("Binary header inconsistent: bad pixel count " + this.nobp + " exceeds the available data");
			}
		}

		this.backgroundLast = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++); // BackgroundLast
		
		// The extension matrices use flag indices 6 to 19, the same indices createHeader uses when
		// it writes them.
		if (this.extensionVersion >= 2) {
			try {
				this.spectral_fwhm = this.readDoubleArray(buffer, this.spectralSize, i++);
				this.spectral_fwhm_all = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.spectral_calibration_matrix = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.qe_all = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.temperature_compensation = this.readDoubleArray(buffer, 2 * this.spectralSize, i++);
				this.sensormodel = this.readDoubleArray(buffer, this.spatialSize, i++);
				this.spatial_calibration_matrix = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.resampled_central_pixels = this.readDoubleArray(buffer, this.resampled_spatial_size, i++);
				this.resampled_central_wavelengths = this.readDoubleArray(buffer, this.resampled_spectral_size, i++);
				this.first_background_std_deviation = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.second_background_std_deviation = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);
				this.spectral_calib_delta = this.readDoubleArray(buffer, this.spectralSize, i++);
				this.resampled_central_wavelengths_delta = this.readDoubleArray(buffer, this.resampled_spectral_size, i++);
				this.spectral_calibration_matrix_delta = this.readDoubleArray(buffer, this.spectralSize * this.spatialSize, i++);

				// Bytes left after the last matrix are reported once per file, and only when the
				// header was read from a file.
				if (buffer.hasRemaining() && file != null && LOGGED_HEADER_WARNINGS.add(file.getAbsolutePath())) {
					Logg.debug("Binary header for file '" + file.getName() + "' has " + buffer.remaining()
							+ " unread bytes after reading is complete.");
				}
			}
			catch (Exception e) {
				// A failure here is logged and not thrown, so the base fields stay usable and the
				// extension matrices read so far remain set.
				Logg.error("Error parsing HySpex binary header extension version " + this.extensionVersion + " : "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Writes only the header bytes to a new file and points file at it, which makes a later
	 * replace target that file.
	 */
	public void save(File headerFile) {
		this.file = headerFile;
		try (FileOutputStream stream = new FileOutputStream(headerFile)) {
			ByteBuffer buffer = this.createHeader();
			stream.getChannel().write(buffer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Overwrites the start of file in place with a freshly built header and returns its length.
	 * Bytes after that length are left as they are. file must already be set, either by the File
	 * constructor or by save.
	 */
	public int replace() {
		try (RandomAccessFile rafile = new RandomAccessFile(this.file, "rw")) {
			var buffer = this.createHeader();
			var bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			rafile.write(bytes);
			return bytes.length;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave without a throws clause. Declaring a
		// RuntimeException return lets callers write "throw sneakyThrow(e)" so the compiler sees
		// the path end.
		throw (T) thrown;
	}

	/**
	 * The layout is the mirror of parseHySpexBuffer. The size field is a placeholder at first and
	 * is patched once the final length is known.
	 */
	public ByteBuffer createHeader() {
		// We have around 15 double matrices
		HySpexParser.DynamicBuffer os = new HySpexParser.DynamicBuffer(this.estimatedHeaderSize());

		// Fixed-width fields keep every later offset constant, whatever the length of the string.
		this.putBytes(os, this.name, 8);
		// This value is only a placeholder. The real size is written at offset 8 at the end of
		// this method.
		os.putInt(this.headerSize);
		os.putInt(this.serialNumber);
		this.putBytes(os, this.configFile, 200);
		this.putBytes(os, this.settingFile, 94);

		this.acquisition_date.Write(os);
		this.acquisition_starttime.Write(os);
		this.acquisition_stoptime.Write(os);

		os.putDouble(this.speed_mult);
		os.putDouble(this.scalingFactor);
		os.putInt(this.electronics);
		os.putInt(this.comsettingsElectronics);
		this.putBytes(os, this.comportElectronics, 40);
		os.putInt(this.DigitalCutOff);
		os.putInt(this.fanSpeed);
		os.putInt(this.backTemperature);
		os.putInt(this.Pback);
		os.putInt(this.Iback);
		os.putInt(this.Dback);
		this.putBytes(os, this.comport, 64);
		this.putBytes(os, this.detectstring, 200);
		this.putBytes(os, this.sensor, 176);
		os.putDouble(this.temperature_end);
		os.putDouble(this.temperature_start);
		os.putDouble(this.temperature_calibration);
		this.putBytes(os, this.framegrabber, 200);
		this.putBytes(os, this.ID, 200);

		// The extension layout is used only when extensionVersion is above 0. It fills the same
		// 200 bytes that a plain supplier string fills: 32 + 4 + 4 + 32 + 16 + 12 = 100 bytes,
		// then up to 100 bytes of optional fields and rest.
		if (extensionVersion > 0) {
			this.putBytes(os, supplier, 32);
			os.putInt(extensionMarker);
			os.putInt(extensionVersion);
			this.putBytes(os, availableMatrices);
			this.putBytes(os, methodUsed);
			os.putInt(resampled_spectral_size);
			os.putInt(resampled_spatial_size);
			os.putFloat(dataIgnoreValue);
			// Counts down the bytes left in the 200-byte region. With version 3, for example, 100
			// - 6 - 8 = 86 bytes of rest are written.
			int reservedBytes = 100;
			if (this.extensionVersion >= 2) {
				os.put(alongTrackBinning);
				os.put(acrossTrackBinning);
				os.put(spectralBinning);
				os.put(lowgain);
				os.put(hsnr);
				os.put(relativeRoi);
				reservedBytes -= 6;
			}
			if (this.extensionVersion >= 3) {
				os.putInt(framesSkippedAtStart);
				os.putInt(framesSkippedAtEnd);
				reservedBytes -= 8;
			}
			if (this.extensionVersion >= 4) {
				os.putDouble(working_distance);
				reservedBytes -= 8;
			}
			// copyOf pads with zeros or drops the tail, so the region is always exactly 200 bytes
			// long.
			this.putBytes(os, Arrays.copyOf(rest, reservedBytes));
		} else {
			this.putBytes(os, this.supplier, 200);
		}
		
		this.putBytes(os, this.leftGain, 32);
		this.putBytes(os, this.rightGain, 32);
		this.putBytes(os, this.comment, 200);
		this.putBytes(os, this.backgroundFile, 200);
		this.putBytes(os, this.recordHD, 1);

		os.putInt(this.unknownPOINTER);
		os.putInt(this.serverIndex);
		os.putInt(this.comsettings);
		os.putInt(this.numberOfBackground);
		os.putInt(this.spectralSize);
		os.putInt(this.spatialSize);
		os.putInt(this.binning);
		os.putInt(this.detected);
		os.putInt(this.integrationtime);
		os.putInt(this.frameperiod);
		os.putInt(this.defaultR);
		os.putInt(this.defaultG);
		os.putInt(this.defaultB);
		os.putInt(this.bitshift);
		os.putInt(this.temperatureOffset);
		os.putInt(this.shutter);
		os.putInt(this.backgroundPresent);
		os.putInt(this.power);
		os.putInt(this.current);
		os.putInt(this.bias);
		os.putInt(this.bandwidth);
		os.putInt(this.vin);
		os.putInt(this.vref);
		os.putInt(this.sensorVin);
		os.putInt(this.sensorVref);
		os.putInt(this.coolingTemperature);
		os.putInt(this.windowStart);
		os.putInt(this.windowStop);
		os.putInt(this.readoutTime);
		os.putInt(this.p);
		os.putInt(this.i);
		os.putInt(this.d);
		os.putInt(this.numberOfFrames);
		os.putInt(this.nobp);
		os.putInt(this.dw);
		os.putInt(this.mEQ);
		os.putInt(this.lens);
		os.putInt(this.FOVexp);
		os.putInt(this.scanningMode);
		os.putInt(this.calibAvailable);
		os.putInt(this.numberOfAvg);

		os.putDouble(this.SF);
		os.putDouble(this.apertureSize);
		os.putDouble(this.pixelSizeX);
		os.putDouble(this.pixelSizeY);
		os.putDouble(this.temperature);
		os.putDouble(this.maxFramerate);

		os.putInt(this.spectralCalibPOINTER);
		os.putInt(this.REPOINTER);
		os.putInt(this.QEPOINTER);
		os.putInt(this.backgroundPOINTER);
		os.putInt(this.badPixelsPOINTER);
		os.putInt(this.imageFormat);

		// The six base blocks are written in the order the parser reads them, with the sizes taken
		// from the current dimensions.
		this.putDoubleArray(os, this.spectralCalib, this.spectralSize);
		this.putDoubleArray(os, this.QE, this.spectralSize);
		this.putDoubleArray(os, this.RE, this.spectralSize * this.spatialSize);
		this.putDoubleArray(os, this.background, this.spectralSize * this.spatialSize);
		this.putIntArray(os, this.badPixels, this.nobp);
		this.putDoubleArray(os, this.backgroundLast, this.spectralSize * this.spatialSize);

		if (this.extensionVersion >= 2) {
			// Starts at flag 6, the first extension index, so each matrix is written only when the
			// parser would expect it.
			int i = 6;
			this.putDoubleArray(os, this.spectral_fwhm, this.spectralSize, i++);
			this.putDoubleArray(os, this.spectral_fwhm_all, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.spectral_calibration_matrix, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.qe_all, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.temperature_compensation, 2 * this.spectralSize, i++);
			this.putDoubleArray(os, this.sensormodel, this.spatialSize, i++);
			this.putDoubleArray(os, this.spatial_calibration_matrix, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.resampled_central_pixels, this.resampled_spatial_size, i++);
			this.putDoubleArray(os, this.resampled_central_wavelengths, this.resampled_spectral_size, i++);
			this.putDoubleArray(os, this.first_background_std_deviation, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.second_background_std_deviation, this.spectralSize * this.spatialSize, i++);
			this.putDoubleArray(os, this.spectral_calib_delta, this.spectralSize, i++);
			this.putDoubleArray(os, this.resampled_central_wavelengths_delta, this.resampled_spectral_size, i++);
			this.putDoubleArray(os, this.spectral_calibration_matrix_delta, this.spectralSize * this.spatialSize, i++);
			// Appends 86 zero bytes after the extension matrices.
			os.put(new byte[86]);
		}

		// The header length is known only here. Position 8 skips the name, putInt stores the
		// length there, and rewind returns the buffer to 0 so callers write it from the start.
		var rawBuffer = os.toByteBuffer();
		headerSize = rawBuffer.capacity();
		rawBuffer.position(8);
		rawBuffer.putInt(headerSize);
		rawBuffer.rewind();
		return rawBuffer;
	}

	/**
	 * Initial capacity for the builder, set at fifteen spectral-by-spatial double matrices. For
	 * example, 300 bands by 1024 pixels gives 300 * 1024 * 8 * 15 = 36,864,000 bytes. long
	 * arithmetic is used so that a product above Integer.MAX_VALUE is caught instead of wrapping.
	 */
	private int estimatedHeaderSize() {
		long estimateHeaderSize = (long) spectralSize * (long) spatialSize * 8L * 15L;
		if (estimateHeaderSize > Integer.MAX_VALUE) {
			throw new ArithmeticException("Estimated header size exceeds Integer.MAX_VALUE: " + estimateHeaderSize);
		}
		return (int) (estimateHeaderSize);
	}

	/**
	 * Prints the identifying fields and the cube dimensions to standard output.
	 */
	public void print() {
		System.out.println("Name: " + this.name);
		System.out.println("Size: " + headerSize);
		System.out.println("Serial number: " + this.serialNumber);
		System.out.println("Spectral size: " + this.spectralSize);
		System.out.println("Spatial size: " + this.spatialSize);
		System.out.println("Frames: " + this.numberOfFrames);
	}

	/**
	 * Automatic selection: both backgrounds when both exist.
	 */
	public double[][] getBackgrounds() {
		return this.getBackgrounds(null);
	}

	/**
	 * 
	 * @param firstBackground firstBackground==null => automatic selection, true =>
	 *                        firstBackground, false => lastBackground
	 * @return the selected background arrays, or null if none is available
	 */
	public double[][] getBackgrounds(Boolean firstBackground) {
		// true returns only the first background, or null. false prefers the last background and
		// falls back to the first.
		if (firstBackground != null) {
			if (firstBackground) {
				if (this.background != null) {
					return new double[][] { this.background };
				}
			} else {
				// Switch background if last background does not exist
				if (this.backgroundLast != null) {
					return new double[][] { this.backgroundLast };
				} else if (this.background != null) {
					return new double[][] { this.background };
				}
			} 
		} else {
			// Automatic mode returns first and last when both exist, and the first alone when the
			// last is missing. When the first is missing it returns null, even if the last exists.
			if (this.background != null) {
				if (this.backgroundLast != null) {
					return new double[][] { this.background, this.backgroundLast };
				}
				return new double[][] { this.background };
			}
		}
		return null;
	}

	/**
	 * Turns each background array into a bad-pixel-corrected frame and writes the frames as a raw
	 * file with its own header and the given band names.
	 */
	public void saveInEnvi(BreezeProgress p, File rawFile, double[][] backgrounds, BandNames bandNames, String script) {
		ArrayList<RawFrame> framesList = this.createFramesBp(backgrounds);
		// The first frame supplies rows, columns and type for the header, so backgrounds must hold
		// at least one array.
		RawFrame tempFrame = framesList.get(0);
		RawHeader rawHeader = new RawHeader(new FrameCount(framesList.size()), tempFrame.rows, tempFrame.columns,
				tempFrame.getType());
		rawHeader.setBandNames(bandNames);
		RawFileWriter.writeFramesAndHeader(rawFile, framesList, rawHeader, script);
	}

	/**
	 * 
	 * @param file
	 * @param preferFirstReference
	 * @param creator              use e.g.
	 *                             SpectralReference.DarkReference::new/SpectralReference.WhiteReference::new
	 * @return dark-type reference
	 */
	public static <T extends SpectralReference.DarkReferenceBase> T getDarkReference(File file,
			Boolean preferFirstReference,
			SpectralReference.ReferenceFactory<T> creator) {
		// Returns null when the file is not HySpex or when the chosen backgrounds are absent.
		// Otherwise the factory gets the corrected background frames and a RawHeader built from
		// this header.
		if (isHySpexFile(file)) {
			HySpexHeader hySpexHeader = new HySpexHeader(file);
			RawHeader rawHeader = new RawHeader(hySpexHeader);
			double[][] backgrounds = hySpexHeader.getBackgrounds(preferFirstReference);
			if (backgrounds != null) {
				return creator.create(hySpexHeader.createFramesBp(backgrounds), rawHeader);
			}
		}
		return null;
	}

	/**
	 * Each background becomes one frame, and the bad-pixel map is built once and applied to every
	 * frame.
	 */
	public ArrayList<RawFrame> createFramesBp(double[][] values) {
		BadPixels badPixels = this.getBadPixels();
		ArrayList<RawFrame> framesList = this.createFrames(values);
		for (RawFrame frame : framesList) {
			badPixels.apply(frame);
		}
		return framesList;
	}

	/**
	 * One frame is made per row of values, with full dimensions and no reduction.
	 */
	public ArrayList<RawFrame> createFrames(double[][] values) {
		ArrayList<RawFrame> framesList = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			framesList.add(this.createFrame(values[i], null));
		}
		return framesList;
	}

	/**
	 * Builds a single corrected frame and converts it to a FloatMatrix, taking element 0 because
	 * the list holds exactly one frame.
	 */
	public FloatMatrix createMatrixBp(double[] values, RtFramePredictor.RefSettings refSettings) {
		DoubleFrame frame = this.createFrame(values, refSettings);
		this.getBadPixels().apply(frame);
		return new FloatMatrixArrayFromFrames(List.of(frame)).array()[0];
	}

	/**
	 * Chooses the frame width. When the settings carry bounds narrower than the sensor, values
	 * must already hold only those columns, for example as cut by crop(values, roi).
	 */
	public DoubleFrame createFrame(double[] values, RtFramePredictor.RefSettings refSettings) {
		BandNames bandNames = this.getBandNames();
		if (refSettings != null) {
			if (refSettings.bounds != null && refSettings.bounds.width < this.spatialSize) {
				return this.createFrame(values, this.spectralSize, refSettings.bounds.width, refSettings.reduce,
						bandNames);
			}
			return this.createFrame(values, this.spectralSize, this.spatialSize, refSettings.reduce, bandNames);
		} else {
			// No settings means the full sensor width and the Original reduction.
			return this.createFrame(values, this.spectralSize, this.spatialSize, FrameListFromRaw.Reduce.Original,
					bandNames);
		}
	}

	/**
	 * Builds one band name per spectralCalib entry, formatted by RtDataFormat, so spectralCalib
	 * must be set.
	 */
	public BandNames getBandNames() {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < this.spectralCalib.length; i++) {
			list.add(RtDataFormat.toString(this.spectralCalib[i]));
		}
		return new BandNames(list);
	}

	/**
	 * Stop bounds are exclusive, so the new size is stop minus start. For example, bands 10 to 110
	 * keep 100 bands.
	 */
	public void crop(int frameStart, int frameStop, int spatialStart, int spatialStop, int spectralStart,
			int spectralStop) {
		// The old sizes are saved before the fields change, because the 2D crops need the original
		// layout to find each value.
		int spectralSizeOld = this.spectralSize;
		int spatialSizeOld = this.spatialSize;
		this.spatialSize = spatialStop - spatialStart;
		this.spectralSize = spectralStop - spectralStart;
		this.numberOfFrames = (frameStop - frameStart);
		this.spectralCalib = this.crop(this.spectralCalib, spectralStart, spectralStop);
		this.background = this.crop(this.background, spectralStart, spectralStop, spatialStart, spatialStop,
				spectralSizeOld, spatialSizeOld);
		this.backgroundLast = this.crop(this.backgroundLast, spectralStart, spectralStop, spatialStart, spatialStop,
				spectralSizeOld, spatialSizeOld);
		this.RE = this.crop(this.RE, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld,
				spatialSizeOld);
		this.QE = this.crop(this.QE, spectralStart, spectralStop);
		// Keeps only the bad pixels inside the new window, and nobp is reset to match.
		this.badPixels = this.cropBadPixel(this.badPixels, this.nobp, spectralStart, spectralStop, spatialStart, spatialStop,
				spectralSizeOld, spatialSizeOld);
		this.nobp = this.badPixels.length;

		// Default RGB band indices are remapped to the cropped band range.
		this.defaultR = this.cropRgbBandIndex(this.defaultR, spectralStart, spectralStop);
		this.defaultG = this.cropRgbBandIndex(this.defaultG, spectralStart, spectralStop);
		this.defaultB = this.cropRgbBandIndex(this.defaultB, spectralStart, spectralStop);
		
		//Crop extension matrices
		try {
			// A failure in the extension crop is logged, and the base crop above stays applied.
			this.cropExtensionMatrices(spatialStart, spatialStop, spectralStart, spectralStop, spectralSizeOld, spatialSizeOld);
		}
		catch (Exception e) {
			Logg.error("Cannot crop extension matrices", e);
		}
	}
	
	// Crops the available extension matrices to the new spectral and spatial ranges
	private void cropExtensionMatrices(int spatialStart, int spatialStop, int spectralStart, int spectralStop, int spectralSizeOld, int spatialSizeOld) {
		// Each matrix is cropped only if it was read, and its shape decides which crop applies:
		// spectral only, spectral by spatial, or spatial only.
		if (this.extensionVersion >= 2) {
			if (this.spectral_fwhm != null) {
				this.spectral_fwhm = this.crop(this.spectral_fwhm, spectralStart, spectralStop);
			}
			if (this.spectral_calib_delta != null) {
				this.spectral_calib_delta = this.crop(this.spectral_calib_delta, spectralStart, spectralStop);
			}
			if (this.spectral_fwhm_all != null) {
				this.spectral_fwhm_all = this.crop(this.spectral_fwhm_all, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.spectral_calibration_matrix != null) {
				this.spectral_calibration_matrix = this.crop(this.spectral_calibration_matrix, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.qe_all != null) {
				this.qe_all = this.crop(this.qe_all, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.spatial_calibration_matrix != null) {
				this.spatial_calibration_matrix = this.crop(this.spatial_calibration_matrix, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.first_background_std_deviation != null) {
				this.first_background_std_deviation = this.crop(this.first_background_std_deviation, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.second_background_std_deviation != null) {
				this.second_background_std_deviation = this.crop(this.second_background_std_deviation, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.spectral_calibration_matrix_delta != null) {
				this.spectral_calibration_matrix_delta = this.crop(this.spectral_calibration_matrix_delta, spectralStart, spectralStop, spatialStart, spatialStop, spectralSizeOld, spatialSizeOld);
			}
			if (this.temperature_compensation != null) {
				// Array holds two rows of spectralSize values
				double[] croppedCompensation = new double[2*spectralSize];
				// spectralSize already holds the new size here. With an old size of 200, start 10
				// and a new size of 50, row one copies 10 to 60 and row two copies 210 to 260 into
				// slots 50 to 100.
				System.arraycopy(this.temperature_compensation, spectralStart, croppedCompensation, 0, spectralSize); //First row
				System.arraycopy(this.temperature_compensation, spectralSizeOld + spectralStart, croppedCompensation, spectralSize, spectralSize); //Second row
				this.temperature_compensation = croppedCompensation;
			}
			// sensormodel has one value per spatial pixel, so only the spatial range applies.
			if (this.sensormodel != null) {
				this.sensormodel = this.crop(this.sensormodel, spatialStart, spatialStop);
			}
		}
	}

	/**
	 * Cuts columns roi.x to roi.x + width while keeping all bands. The values come back unchanged
	 * when roi is null or covers the full width.
	 */
	public double[] crop(double[] values, Rectangle roi) {
		if (roi != null && roi.width < spatialSize) {
			return this.crop(values, 0, this.spectralSize, roi.x, roi.x + roi.width, this.spectralSize, this.spatialSize);
		}
		return values;
	}

	/**
	 * Builds the bad-pixel map for the current dimensions. Any failure is logged and yields an
	 * empty map, so callers can always apply it.
	 */
	public BadPixels getBadPixels() {
		try {
			return this.getBadPixels(this.badPixels, this.nobp, this.spatialSize, this.spectralSize);
		} catch (Exception e) {
			Logg.error("Cannot create pixel map", e.getMessage());
			return new BadPixels(new ArrayList<>(), false);
		}
	}

	/**
	 * 
	 * @return spacing of the spectral wavelengths, calculated as their differential
	 */
	public double[] calcSpectralDelta() {
		// Two or fewer wavelengths give an empty array, not a one- or two-element result.
		if (this.spectralCalib.length <= 2) {
			return new double[0];
		}
		// The ends use one-sided differences and the inner points use central ones. For 400, 405
		// and 415 nm the result is 5, (415 - 400) / 2 = 7.5 and 10.
		double[] deltaWavelengths = new double[this.spectralCalib.length];
		int index = 0;
		deltaWavelengths[index++] = this.spectralCalib[1]-this.spectralCalib[0];
		for (int i = 1; i < this.spectralCalib.length-1; i++) {
			deltaWavelengths[index++] = (this.spectralCalib[i+1]-this.spectralCalib[i-1])/2.0;
		}
		deltaWavelengths[index++] = this.spectralCalib[this.spectralCalib.length-1]-this.spectralCalib[this.spectralCalib.length-2];
		return deltaWavelengths;
	}
	
	/**
	 * Combines the header's pixel size, integration time, aperture and SF with the
	 * Planck-constant-times-light-speed value into one scaling factor.
	 */
	public double getScalingComp() {
		double A = pixelSizeX*pixelSizeY; //Square meter
		// integrationtime is in microseconds, so the default 10000 becomes 0.01 s.
		double T = integrationtime/1000000.0; //Second
		double Ap = apertureSize*apertureSize*Math.PI*A; // Aperture area square meter
		double Eq = 1.9864458241717582e-25; // Planck constant times speed of light
		return this.SF*T*Ap*1e-9/Eq;
	}
	
	/**
	 * Returns null when the flag at matrixBitIndex is 0, in which case nothing is read. It also
	 * returns null, with a warning, when the count is negative or longer than the bytes left.
	 */
	private double[] readDoubleArray(ByteBuffer reader, int i, int matrixBitIndex) throws IOException {
		if (this.availableMatrices[matrixBitIndex] > 0) {
			// The byte check uses long arithmetic, so a large count cannot overflow into a small
			// one.
			var ar = i >= 0 && (long) i * Double.BYTES <= reader.remaining() ? this.readDoubleArray(reader, i) : null;
			if (ar != null)
				return ar;
			else
				Logg.warn("Binary header inconsistent: readDoubleArray: availableMatrices[" + matrixBitIndex + "] > 0 but data for it could not be read");
		}
		return null;
	}
	
	/**
	 * Writes only when the flag is set, keeping the writer aligned with the flag-driven reader.
	 */
	private void putDoubleArray(HySpexParser.DynamicBuffer buf, double[] data, int size, int matrixBitIndex) {
		if (this.availableMatrices[matrixBitIndex] > 0) {
			this.putDoubleArray(buf, data, size);
		}
	}

	//Data format indicator
	public void setDataFormat(RtFramePredictor.ReferenceConvertTo refTarget) {
		// Maps the conversion target to the calibAvailable code. Targets with no case leave the
		// code unchanged.
		if (this.extensionVersion >= 0) {
			switch (refTarget) {
				case None -> this.calibAvailable = 0;
				case Radiance -> this.calibAvailable = 2;
				case Reflectance -> this.calibAvailable = 3;
				case Absorbance -> this.calibAvailable = 4;
				default -> {
				}
			}
		} else {
			switch (refTarget) {
				case None -> this.calibAvailable = 0;
				case Radiance -> this.calibAvailable = 2;
				case Reflectance -> this.calibAvailable = 7;
				case Absorbance -> this.calibAvailable = 8;
				default -> {
				}
			}
		}
	}
	//Data format indicator
	public RtFramePredictor.ReferenceConvertTo getDataFormat() {
		// Codes 0, 2, 3 and 4 map back to their targets. Any other code counts as None.
		return switch (this.calibAvailable) {
			// none
			case 0 -> RtFramePredictor.ReferenceConvertTo.None;
			// Radiance
			case 2 -> RtFramePredictor.ReferenceConvertTo.Radiance;
			// Reflectance
			case 3 -> RtFramePredictor.ReferenceConvertTo.Reflectance;
			// Absorbance
			case 4 -> RtFramePredictor.ReferenceConvertTo.Absorbance;
			default -> RtFramePredictor.ReferenceConvertTo.None;
		};
	}
	
	/**
	 * Loads the header of a sample file, gets its backgrounds, then ends the JVM.
	 */
	public static void main(String[] args) {

		File hySpexFile = new File("C:\\SampleData\\HySpex\\sample_raw.hyspex");
		HySpexHeader hySpexHeader = new HySpexHeader(hySpexFile);
		double[][] backgrounds = hySpexHeader.getBackgrounds();

		for (int i = 0; i < backgrounds[0].length; i++) {
		}

		System.exit(0);
	}

}
