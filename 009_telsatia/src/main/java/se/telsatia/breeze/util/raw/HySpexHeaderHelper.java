package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.RgbBands;

/**
 * Utility helper to create, persist and populate HySpexHeader (binary .hdr)
 *
 * Provides:
 *  - addBinaryHeader(File)             -> create header with dummy values and write it
 *  - updateBinaryHeader(File, header)  -> replace existing header in file(s)
 *  - getOrCreate(File)                 -> create an in-memory HySpexHeader from an existing RawHeader
 *  - createDummyValues / createDummyValuesV2
 */
public class HySpexHeaderHelper {

    /**
     * Adds a (dummy) binary header to the provided raw file and returns the header object.
     * The header is written in "v2" format by default.
     */
    public static HySpexHeader addBinaryHeader(File rawFile) throws IOException {
        // default to writing the new v2 header
        return addBinaryHeader(rawFile, true);
    }

    /**
     * Adds a dummy binary header (v1 or v2) and writes it into the provided file.
     * If createV2==false a v1 layout is used.
     */
    public static HySpexHeader addBinaryHeader(File rawFile, boolean createV2) throws IOException {
        // Always builds a fresh header from the raw file's dimensions; any existing binary header
        // is not read.
        HySpexHeader hyHeader = getOrCreate(rawFile);
        if (createV2) {
            createDummyValuesV2(hyHeader, rawFile);
        } else {
            createDummyValues(hyHeader, rawFile);
            // mark header as v1 (no extension)
            hyHeader.extensionVersion = 0;
        }
        updateBinaryHeader(rawFile, hyHeader);
        return hyHeader;
    }

    /**
     * Populate a HySpexHeader with realistic dummy values (v1 compatible).
     */
    public static void createDummyValues(HySpexHeader header, File rawFile) {
        RawHeader raw = RawHeader.findByRaw(rawFile);
        // pixel sizes and acquisition defaults
        header.pixelSizeX = 0.01;
        header.pixelSizeY = 0.01;
        header.apertureSize = 0.004815;
        header.SF = 0.0513;
        header.dw = 1;
        header.bitshift = 0;
        // All ones for the 16-bit range after the shift, 65535 with bitshift 0.
        header.dataIgnoreValue = (float) (Math.pow(2, 16 - header.bitshift) - 1);
        header.shutter = 1;
        header.integrationtime = 1000;
        header.frameperiod = 2500;

        RgbBands rgb = raw.rgbBands();
        header.defaultR = rgb.get(0);
        header.defaultG = rgb.get(1);
        header.defaultB = rgb.get(2);

        BandNames bandNames = raw.bandNames();
        header.spectralCalib = new double[bandNames.size()];
        for (int i = 0; i < header.spectralCalib.length; ++i) {
            header.spectralCalib[i] = bandNames.getValue(i);
        }

        if (header.RE != null) {
            // RE, QE and the backgrounds are sized by getOrCreate; a header built elsewhere with
            // null arrays skips these fills.
            for (int i = 0; i < header.RE.length; ++i) header.RE[i] = 1.01 + i * 0.1;
        }
        if (header.QE != null) {
            for (int i = 0; i < header.QE.length; ++i) header.QE[i] = 0.4 + i * 0.1;
        }

        if (header.background != null) {
            header.backgroundLast = header.background.clone();
            for (int k = 0; k < header.backgroundLast.length; ++k) {
                // backgroundLast is the first background offset per element by 50 plus its index.
                header.backgroundLast[k] += (50 + k);
            }
        }
        header.numberOfBackground = 1;

        RawHeader.DescriptionData desc = raw.getDescriptionData();
        RtHdrParser rp = desc.getParser();
        header.supplier = safe(header.supplier, "AIM");
        header.ID = rp.get("Camera type", "VNIR");
        header.serialNumber = RtDataFormat.toNumberInt(rp.get("Serialnumber", "12340"));

        header.name = "HYSPEX\0";
        header.temperature = 20.0;
        header.temperature_calibration = 20.0;
        header.temperature_end = 20.0;
    }

    /**
     * Populate a HySpexHeader with realistic dummy values for v2 layout.
     * Calls createDummyValues first for v1 placeholders then fills v2 arrays and flags.
     */
    public static void createDummyValuesV2(HySpexHeader header, File rawFile) {
        createDummyValues(header, rawFile);

        header.extensionVersion = 2;
        header.supplier = "AIM";
        header.name = "HYSPEX\0";
        // Overwritten again below with -9999; the later value wins.
        header.dataIgnoreValue = 0f;

        // enable all availableMatrices and enable the first two methods used
        Arrays.fill(header.availableMatrices, (byte) 1);
        Arrays.fill(header.methodUsed, (byte) 0);
        header.methodUsed[0] = 1;
        header.methodUsed[1] = 1;

        // resampled sizes default to about half of current sizes (non-zero)
        header.resampled_spectral_size = Math.max(1, header.spectralSize / 2);
        header.resampled_spatial_size = Math.max(1, header.spatialSize / 2);

        // fill v2 arrays with simple deterministic values
        header.spectral_fwhm = seq(header.spectralSize, 1000);
        // Per-pixel arrays are spectralSize times spatialSize, so these allocations grow with the
        // product of both dimensions.
        header.spectral_fwhm_all = seq(header.spectralSize * header.spatialSize, 1100);
        header.spectral_calibration_matrix = seq(header.spectralSize * header.spatialSize, 1200);
        header.qe_all = seq(header.spectralSize * header.spatialSize, 1300);
        header.temperature_compensation = seq(header.spectralSize * 2, 1400);
        header.sensormodel = seq(header.spatialSize, 1500);
        header.spatial_calibration_matrix = seq(header.spectralSize * header.spatialSize, 1600);
        header.resampled_central_pixels = seq(header.resampled_spatial_size, 1700);
        header.resampled_central_wavelengths = seq(header.resampled_spectral_size, 1800);
        header.first_background_std_deviation = seq(header.spectralSize * header.spatialSize, 1900);
        header.second_background_std_deviation = seq(header.spectralSize * header.spatialSize, 2000);
        header.spectral_calib_delta = seq(header.spectralSize, 2100);
        header.resampled_central_wavelengths_delta = seq(header.resampled_spectral_size, 2200);
        header.spectral_calibration_matrix_delta = seq(header.spectralSize * header.spatialSize, 2300);

        // metadata defaults
        header.dataIgnoreValue = -9999.0f;
        header.alongTrackBinning = 1;
        header.acrossTrackBinning = 1;
        header.spectralBinning = 1;
        header.lowgain = 0;
        header.hsnr = 0;
        header.relativeRoi = 0;
        header.framesSkippedAtStart = 0;
        header.framesSkippedAtEnd = 0;
        header.nobp = 0;
        header.badPixels = null;

        // textual fields
        header.comment = safe(header.comment, "Created by Breeze (dummy v2 header)");
        header.leftGain = safe(header.leftGain, "1x");
        header.rightGain = safe(header.rightGain, "1x");
        header.recordHD = safe(header.recordHD, "0");
    }

    /**
     * Write a new header into the existing binary file.
     * This keeps frames unchanged and adjusts RawHeader metadata (header offset).
     */
    public static void updateBinaryHeader(File rawFile, HySpexHeader header) throws IOException {
        // produce bytes for the header
        ByteBuffer headerBytes = header.createHeader();
        int headerSize = headerBytes.remaining();

        // read existing frames to preserve raw image data
        RawFileImpl raw = new RawFileImpl(rawFile);
        // Reads every frame into memory before the file is rewritten, so the image data survives
        // the new header.
        List frames = raw.readFrames();

        RawHeader rawHeader = raw.header(); // existing RawHeader object for dims/data type/frameCount
        // rewrite file: header then frames
        try (RawFileFrameWriter writer = new RawFileFrameWriter(rawFile,
                rawHeader.bandCount(), rawHeader.pixelWidth(), rawHeader.dataSize())) {
            writer.writeHeader(headerBytes);
            writer.writeFrames(frames);
        }

        RawHeader upd = rawHeader;
        // The offset must equal the bytes just written, or later reads start frames at the wrong
        // position.
        upd.setHeaderOffset(headerSize);
        upd.save();
    }

    /**
     * Create an in-memory HySpexHeader from an existing RawHeader and pre-fill dims/pointers.
     */
    public static HySpexHeader getOrCreate(File imageFile) {
        RawHeader raw = RawHeader.findByRaw(imageFile);
        if (raw.getHeaderOffset() > 0) {
            // existing header present - still return a populated HySpexHeader for editing
        }
        // Bands become the spectral size, pixel width the spatial size and frame count the third
        // argument.
        HySpexHeader header = new HySpexHeader(raw.bandCount().value, raw.pixelWidth().value, raw.frameCount().value);
        header.file = imageFile;
        int s = raw.bandCount().value;
        int sp = raw.pixelWidth().value;
        header.spectralCalib = new double[s];
        header.RE = new double[s * sp];
        header.QE = new double[s];
        header.background = new double[s * sp];
        header.backgroundLast = new double[s * sp];

        header.name = "HYSPEX\0";
        header.supplier = "AIM";
        return header;
    }

    private static double[] seq(int n, double start) {
        double[] a = new double[n];
        for (int i = 0; i < n; ++i) a[i] = start + i;
        return a;
    }

    private static String safe(String s, String dflt) { return s == null || s.isEmpty() ? dflt : s; }

    public static void checkValues(HySpexHeader hyHdr, RawHeader rh, float ignoreValue) {
        // A zero temperature is taken as unset and replaced by the calibration temperature.
        if (hyHdr.temperature == 0.0) hyHdr.temperature = hyHdr.temperature_calibration;
        // Only a positive ignoreValue replaces the header's value.
        if (ignoreValue > 0) hyHdr.dataIgnoreValue = ignoreValue;
        if (rh != null) {
            RawHeader.DescriptionData descData = rh.getDescriptionData();
            if (descData != null) {
                hyHdr.setDataFormat(descData.dataFormat);
            }
        }
    }
}
