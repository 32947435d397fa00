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
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.mat.FloatMatrixArrayFromFrames;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;

public class HySpexHeader extends HySpexHelper{

    public File file;

    public String name;
    public int headerSize;
    public int serialNumber;
    public String configFile;
    public String settingFile;
    public double scalingFactor ;
    public int numberOfBackground;
    public  int spectralSize;
    public  int spatialSize;
    public double[] background;
    public double[] backgroundLast;
    public  double maxFramerate = 5000;
    public  int numberOfFrames;
    public  int integrationtime = 10000;
    public  double[] QE;
    public  double[] RE;

    public int electronics;
    public int comsettingsElectronics;
    public String comportElectronics;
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

    public  int unknownPOINTER;
    public  int serverIndex;
    public  int comsettings;
    public  int binning;
    public  int detected;
    public  int frameperiod;
    public  int defaultR;
    public  int defaultG;
    public  int defaultB;
    public  int bitshift;
    public  int temperatureOffset;
    public  int shutter;
    public  int backgroundPresent;
    public  int power;
    public  int current;
    public  int bias;
    public  int bandwidth;
    public  int vin;
    public  int vref;
    public  int sensorVin;
    public  int sensorVref;
    public  int coolingTemperature;
    public  int windowStart;
    public  int windowStop;
    public  int readoutTime;
    public  int p;
    public  int i;
    public  int d;
    public  int nobp;
    public  int dw;
    public  int mEQ;
    public  int lens;
    public  int FOVexp;
    public  int scanningMode;
    public  int calibAvailable;
    public  int numberOfAvg;
    public  double SF;
    public  double apertureSize;
    public  double pixelSizeX;
    public  double pixelSizeY;
    public  double temperature;

    public  int spectralCalibPOINTER;
    public  int REPOINTER;
    public  int QEPOINTER;
    public  int backgroundPOINTER;
    public  int badPixelsPOINTER;
    public  int imageFormat;

    public int[] badPixels;
    public double[] spectralCalib;

    private static final int extensionMarker = 0xBEEF;

    public int extensionVersion;
    public byte[] availableMatrices = new byte[32];
    public byte[] methodUsed = new byte[16];
    public byte[] rest = new byte[104];

    public int resampled_spectral_size;
    public int resampled_spatial_size;

    public double[] spectral_fwhm;
    public double[] spectral_fwhm_all;
    public double[] spectral_calibration_matrix;
    public double[] qe_all;
    public double[] temperature_compensation;
    public double[] sensormodel;
    public double[] spatial_calibration_matrix;
    public double[] resampled_central_pixels;
    public double[] resampled_central_wavelengths;
    public double[] first_background_std_deviation;
    public double[] second_background_std_deviation;
    public double[] spectral_calib_delta;
    public double[] resampled_central_wavelengths_delta;
    public double[] spectral_calibration_matrix_delta;

    public HySpexHeader(File file) {
        this.file = file;

        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel channel = fis.getChannel();
            ByteBuffer buffer;

            buffer = readBuffer(channel, 8);
            name = readString(buffer, 8);
            if (name.startsWith("HYSPEX")) {
                ByteBuffer headerSizeBuffer = readBuffer(channel, 4);
                headerSize = readInt(headerSizeBuffer);
                if (headerSize < 12 || headerSize > channel.size()) {
                    throw new IOException("Invalid HySpex header size: " + headerSize);
                }
                buffer = readBuffer(channel, headerSize - 12);
                parseHySpexBuffer(buffer);
            }else if (name.equals("NOFIMA S") || name.equals("NOFIMA C")) {
                ByteBuffer shapeBuffer = readBuffer(channel, 24);
                spectralSize = readInt(shapeBuffer);
                spatialSize = readInt(shapeBuffer);
                readDouble(shapeBuffer);
                readDouble(shapeBuffer);
                ByteBuffer dataBuffer = readBuffer(channel, nofimaDataSize(channel.size() - channel.position()));
                readDouble(dataBuffer, spectralSize);
                readDouble(dataBuffer, spectralSize);
                readDouble(dataBuffer, spectralSize * spatialSize);
                background = readDouble(dataBuffer, spectralSize * spatialSize);
            } else if (name.equals("NOFIMA R")) {
                // no header data is read for this format
            } else {
                throw new UnknowHySpexFormat("Unknow HySpex header name: " + name);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // no check for length; the buffer must hold the whole header
    public HySpexHeader(ByteBuffer buffer) {
        try {
            parseInitialBuffer(buffer);

            if (name.equals("NOFIMA S") || name.equals("NOFIMA C")) {
                spectralSize = readInt(buffer);
                spatialSize = readInt(buffer);
                readDouble(buffer);
                readDouble(buffer);
                nofimaDataSize(buffer.remaining());
                readDouble(buffer, spectralSize);
                readDouble(buffer, spectralSize);
                readDouble(buffer, spectralSize * spatialSize);
                background = readDouble(buffer, spectralSize * spatialSize);
            } else if (name.equals("NOFIMA R")) {
                // no header data is read for this format
            } else if (name.startsWith("HYSPEX")) {
                headerSize = readInt(buffer);
                parseHySpexBuffer(buffer);
            } else {
                throw new UnknowHySpexFormat("Unknow HySpex header name: " + name);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public HySpexHeader(int spectralSize, int spatialSize, int numberOfFrames) {
        this.spectralSize = spectralSize;
        this.spatialSize = spatialSize;
        this.numberOfFrames = numberOfFrames;
        this.name = "HYSPEX\u0000";
        this.serialNumber = 1234;
    }

    private void parseInitialBuffer(ByteBuffer buffer) throws IOException {
        name = readString(buffer, 8);
    }

    private int nofimaDataSize(long available) throws IOException {
        if (spectralSize < 0 || spatialSize < 0) {
            throw new IOException("Invalid HySpex dimensions: " + spectralSize + " x " + spatialSize);
        }
        long cells = (long) spectralSize * (spatialSize + 1L);
        if (cells > Integer.MAX_VALUE / 16 || cells * 16 > available) {
            throw new IOException("Invalid HySpex dimensions: " + spectralSize + " x " + spatialSize);
        }
        return (int) (cells * 16);
    }

    private void parseHySpexBuffer(ByteBuffer buffer) throws IOException {
        serialNumber = readInt(buffer);
        configFile = readString(buffer, 200);
        settingFile = readString(buffer, 120);
        scalingFactor = readDouble(buffer);
        electronics = readInt(buffer);
        comsettingsElectronics = readInt(buffer);
        comportElectronics = readString(buffer, 44);
        fanSpeed = readInt(buffer);
        backTemperature = readInt(buffer);
        Pback = readInt(buffer);

        Iback = readInt(buffer);
        Dback = readInt(buffer);

        comport = readString(buffer, 64);

        detectstring = readString(buffer, 200);

        sensor = readString(buffer, 176);

        temperature_end = readDouble(buffer);
        temperature_start = readDouble(buffer);
        temperature_calibration = readDouble(buffer);

        framegrabber = readString(buffer, 200);

        ID = readString(buffer, 200);

        byte[] bytes = readBytes(buffer, 200);
        int extensionCheck = readInt(createByteBuffer(bytes, 32, 36));
        if (extensionCheck == extensionMarker) {
            supplier = readString(bytes, 32);
            extensionVersion = readInt(createByteBuffer(bytes, 36, 40));
            System.arraycopy(bytes, 40, availableMatrices, 0, availableMatrices.length);
            System.arraycopy(bytes, 72, methodUsed, 0, methodUsed.length);
            resampled_spectral_size = readInt(createByteBuffer(bytes, 88, 92));
            resampled_spatial_size = readInt(createByteBuffer(bytes, 92, 96));
            System.arraycopy(bytes, 96, rest, 0, rest.length);
        } else {
            supplier = readString(bytes, 200);
            Arrays.fill(availableMatrices, 0, 6, (byte) 1);
        }

        leftGain = readString(buffer, 32);
        rightGain = readString(buffer, 32);
        comment = readString(buffer, 200);
        backgroundFile = readString(buffer, 200);
        recordHD = readString(buffer, 1);
        unknownPOINTER = readInt(buffer);
        serverIndex = readInt(buffer);
        comsettings = readInt(buffer);
        numberOfBackground = readInt(buffer);
        spectralSize = readInt(buffer);
        spatialSize = readInt(buffer);
        binning = readInt(buffer);
        detected = readInt(buffer);
        integrationtime = readInt(buffer);
        frameperiod = readInt(buffer);
        defaultR = readInt(buffer);
        defaultG = readInt(buffer);
        defaultB = readInt(buffer);
        bitshift = readInt(buffer);
        temperatureOffset = readInt(buffer);
        shutter = readInt(buffer);
        backgroundPresent = readInt(buffer);
        power = readInt(buffer);
        current = readInt(buffer);
        bias = readInt(buffer);
        bandwidth = readInt(buffer);
        vin = readInt(buffer);
        vref = readInt(buffer);
        sensorVin = readInt(buffer);
        sensorVref = readInt(buffer);
        coolingTemperature = readInt(buffer);
        windowStart = readInt(buffer);
        windowStop = readInt(buffer);
        readoutTime = readInt(buffer);
        p = readInt(buffer);
        i = readInt(buffer);
        d = readInt(buffer);
        numberOfFrames = readInt(buffer);
        nobp = readInt(buffer);
        dw = readInt(buffer);
        mEQ = readInt(buffer);
        lens = readInt(buffer);
        FOVexp = readInt(buffer);
        scanningMode = readInt(buffer);
        calibAvailable = readInt(buffer);
        numberOfAvg = readInt(buffer);
        SF = readDouble(buffer);
        apertureSize = readDouble(buffer);
        pixelSizeX = readDouble(buffer);
        pixelSizeY = readDouble(buffer);
        temperature = readDouble(buffer);
        maxFramerate = readDouble(buffer);

        spectralCalibPOINTER = readInt(buffer);
        REPOINTER = readInt(buffer);
        QEPOINTER = readInt(buffer);
        backgroundPOINTER = readInt(buffer);
        badPixelsPOINTER = readInt(buffer);
        imageFormat = readInt(buffer);

        if (spectralSize < 0 || spatialSize < 0 || nobp < 0
                || resampled_spectral_size < 0 || resampled_spatial_size < 0
                || (long) spectralSize * spatialSize > Integer.MAX_VALUE / 8) {
            throw new IOException("Invalid HySpex dimensions: " + spectralSize + " x " + spatialSize);
        }

        int matrixIndex = 0;

        spectralCalib = readDouble(buffer, spectralSize, matrixIndex++);
        QE = readDouble(buffer, spectralSize, matrixIndex++);
        RE = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
        background = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
        if(availableMatrices[matrixIndex++] > 0)
            badPixels = readInt(buffer, nobp);
        backgroundLast = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);

        if (extensionVersion == 2) {
            spectral_fwhm = readDouble(buffer, spectralSize, matrixIndex++);
            spectral_fwhm_all = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            spectral_calibration_matrix = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            qe_all = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            temperature_compensation = readDouble(buffer, 2 * spectralSize, matrixIndex++);
            sensormodel = readDouble(buffer, spectralSize, matrixIndex++);
            spatial_calibration_matrix = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            resampled_central_pixels = readDouble(buffer, resampled_spatial_size, matrixIndex++);
            resampled_central_wavelengths = readDouble(buffer, resampled_spectral_size, matrixIndex++);
            first_background_std_deviation = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            second_background_std_deviation = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
            spectral_calib_delta = readDouble(buffer, spectralSize, matrixIndex++);
            resampled_central_wavelengths_delta = readDouble(buffer, resampled_spectral_size, matrixIndex++);
            spectral_calibration_matrix_delta = readDouble(buffer, spectralSize * spatialSize, matrixIndex++);
        }
    }

    public void save(File file) {
        this.file = file;

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.getChannel().write(createHeader());
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public int replace() {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            ByteBuffer byteBuffer = createHeader();

            byte[] newData = new byte[byteBuffer.remaining()];
            byteBuffer.get(newData);

            raf.write(newData);

            return newData.length;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ByteBuffer createHeader() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(estimatedHeaderSize());
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        putBytes(buffer, name, 8);
        buffer.putInt(headerSize);
        buffer.putInt(serialNumber);
        putBytes(buffer, configFile, 200);
        putBytes(buffer, settingFile, 120);
        buffer.putDouble(scalingFactor);
        buffer.putInt(electronics);
        buffer.putInt(comsettingsElectronics);
        putBytes(buffer, comportElectronics, 44);
        buffer.putInt(fanSpeed);
        buffer.putInt(backTemperature);
        buffer.putInt(Pback);
        buffer.putInt(Iback);
        buffer.putInt(Dback);
        putBytes(buffer, comport, 64);
        putBytes(buffer, detectstring, 200);
        putBytes(buffer, sensor, 176);
        buffer.putDouble(temperature_end);
        buffer.putDouble(temperature_start);
        buffer.putDouble(temperature_calibration);
        putBytes(buffer, framegrabber, 200);
        putBytes(buffer, ID, 200);

        if(extensionVersion > 0) {
            putBytes(buffer, supplier, 32);
            buffer.putInt(extensionMarker);
            buffer.putInt(extensionVersion);
            putBytes(buffer, availableMatrices);
            putBytes(buffer, methodUsed);
            buffer.putInt(resampled_spectral_size);
            buffer.putInt(resampled_spatial_size);
            putBytes(buffer, rest);
        }else{
            putBytes(buffer, supplier, 200);
        }
        putBytes(buffer, leftGain, 32);
        putBytes(buffer, rightGain, 32);
        putBytes(buffer, comment, 200);
        putBytes(buffer, backgroundFile, 200);
        putBytes(buffer, recordHD, 1);
        buffer.putInt(unknownPOINTER);
        buffer.putInt(serverIndex);
        buffer.putInt(comsettings);
        buffer.putInt(numberOfBackground);
        buffer.putInt(spectralSize);
        buffer.putInt(spatialSize);
        buffer.putInt(binning);
        buffer.putInt(detected);
        buffer.putInt(integrationtime);
        buffer.putInt(frameperiod);
        buffer.putInt(defaultR);
        buffer.putInt(defaultG);
        buffer.putInt(defaultB);
        buffer.putInt(bitshift);
        buffer.putInt(temperatureOffset);
        buffer.putInt(shutter);
        buffer.putInt(backgroundPresent);
        buffer.putInt(power);
        buffer.putInt(current);
        buffer.putInt(bias);
        buffer.putInt(bandwidth);
        buffer.putInt(vin);
        buffer.putInt(vref);
        buffer.putInt(sensorVin);
        buffer.putInt(sensorVref);
        buffer.putInt(coolingTemperature);
        buffer.putInt(windowStart);
        buffer.putInt(windowStop);
        buffer.putInt(readoutTime);
        buffer.putInt(p);
        buffer.putInt(i);
        buffer.putInt(d);
        buffer.putInt(numberOfFrames);
        buffer.putInt(nobp);
        buffer.putInt(dw);
        buffer.putInt(mEQ);
        buffer.putInt(lens);
        buffer.putInt(FOVexp);
        buffer.putInt(scanningMode);
        buffer.putInt(calibAvailable);
        buffer.putInt(numberOfAvg);
        buffer.putDouble(SF);
        buffer.putDouble(apertureSize);
        buffer.putDouble(pixelSizeX);
        buffer.putDouble(pixelSizeY);
        buffer.putDouble(temperature);
        buffer.putDouble(maxFramerate);
        buffer.putInt(spectralCalibPOINTER);
        buffer.putInt(REPOINTER);
        buffer.putInt(QEPOINTER);
        buffer.putInt(backgroundPOINTER);
        buffer.putInt(badPixelsPOINTER);
        buffer.putInt(imageFormat);

        putDoubleArray(buffer, spectralCalib, spectralSize);
        putDoubleArray(buffer, QE, spectralSize);
        putDoubleArray(buffer, RE, spectralSize * spatialSize);
        putDoubleArray(buffer, background, spectralSize * spatialSize);
        putIntArray(buffer, badPixels, nobp);
        putDoubleArray(buffer, backgroundLast, spectralSize * spatialSize);

        if (extensionVersion >= 2) {
            int matrixIndex = 6;

            putDoubleArray(buffer, spectral_fwhm, spectralSize, matrixIndex++);
            putDoubleArray(buffer, spectral_fwhm_all, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, spectral_calibration_matrix, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, qe_all, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, temperature_compensation, 2 * spectralSize, matrixIndex++);
            putDoubleArray(buffer, sensormodel, spectralSize, matrixIndex++);
            putDoubleArray(buffer, spatial_calibration_matrix, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, resampled_central_pixels, resampled_spatial_size, matrixIndex++);
            putDoubleArray(buffer, resampled_central_wavelengths, resampled_spectral_size, matrixIndex++);
            putDoubleArray(buffer, first_background_std_deviation, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, second_background_std_deviation, spectralSize * spatialSize, matrixIndex++);
            putDoubleArray(buffer, spectral_calib_delta, spectralSize, matrixIndex++);
            putDoubleArray(buffer, resampled_central_wavelengths_delta, resampled_spectral_size, matrixIndex++);
            putDoubleArray(buffer, spectral_calibration_matrix_delta, spectralSize * spatialSize, matrixIndex++);
        }

        headerSize = buffer.position();
        buffer.position(8);
        buffer.putInt(headerSize);
        buffer.rewind();
        buffer.limit(headerSize);

        return buffer;
    }

    private int estimatedHeaderSize() {
        return Math.max(10000000, spectralSize * spatialSize * 15 * 8);
    }

    public void print() {
        System.out.println("Name: " + name);
        System.out.println("Size: " + headerSize);
        System.out.println("Serial number: " + serialNumber);
        System.out.println("Spectral size: " + spectralSize);
        System.out.println("Spatial size: " + spatialSize);
        System.out.println("Frames: " + numberOfFrames);
    }

    public double[][] getBackgrounds() {
        if (background != null)
            if (backgroundLast != null)
                return new double[][] { background, backgroundLast};
            else
                return new double[][] { background };
        else
            return null;
    }

    public void saveInEnvi(BreezeProgress pManager, File file, double[][] array, BandNames bandNames) {
        ArrayList<RawFrame> frames = new ArrayList<>();
        for(int i=0; i< array.length; i++) {
            frames.add(createFrame(array[i], null));
        }

        RawFrame frame0 = frames.get(0);
        RawHeader header = new RawHeader(new FrameCount(frames.size()), frame0.rows, frame0.columns, frame0.getType());
        header.setBandNames(bandNames);
        RawFileWriter.writeFramesAndHeader(file, frames, header, "Created by Breeze");
    }

    public FloatMatrix createMatrixBp(double[] array, RtFramePredictor.RefSettings refSettings) {
        DoubleFrame frame = createFrame(array, refSettings);
        applyBadPixels(getBadPixelMap(), frame);
        return new FloatMatrixArrayFromFrames(List.of(frame)).array()[0];
    }

    public DoubleFrame createFrame(double[] array, RtFramePredictor.RefSettings refSettings) {
        if (refSettings != null) {
            if (refSettings.bounds != null && refSettings.bounds.width < spatialSize) {
                return createFrame(array, spectralSize, refSettings.bounds.width, refSettings.reduce);
            } else {
                return createFrame(array, spectralSize, spatialSize, refSettings.reduce);
            }
        } else {
            return createFrame(array, spectralSize, spatialSize, FrameListFromRaw.Reduce.Original);
        }
    }

    public void crop(int framesTop, int framesBottom, int spatialLeft, int spatialRight, int spectralTop, int spectralBottom) {
        int origSpectralSize = spectralSize;
        int origSpatialSize = spatialSize;
        spatialSize = spatialRight - spatialLeft;
        spectralSize = spectralBottom - spectralTop;
        numberOfFrames = framesBottom - framesTop;

        spectralCalib = crop(spectralCalib, spectralTop, spectralBottom);
        background = crop(background, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        backgroundLast = crop(backgroundLast, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        RE = crop(RE, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        QE = crop(QE, spectralTop, spectralBottom);

        spectral_fwhm = crop(spectral_fwhm, spectralTop, spectralBottom);
        spectral_fwhm_all = crop(spectral_fwhm_all, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        spectral_calibration_matrix = crop(spectral_calibration_matrix, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        qe_all = crop(qe_all, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        temperature_compensation = crop(temperature_compensation, 0, 2, spectralTop, spectralBottom, 2, origSpectralSize);
        sensormodel = crop(sensormodel, spectralTop, spectralBottom);
        spatial_calibration_matrix = crop(spatial_calibration_matrix, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        first_background_std_deviation = crop(first_background_std_deviation, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        second_background_std_deviation = crop(second_background_std_deviation, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
        spectral_calib_delta = crop(spectral_calib_delta, spectralTop, spectralBottom);
        spectral_calibration_matrix_delta = crop(spectral_calibration_matrix_delta, spectralTop, spectralBottom, spatialLeft, spatialRight, origSpectralSize, origSpatialSize);
    }

    public double[] crop(double[] frame, Rectangle bounds) {
        if (bounds == null || bounds.width >= spatialSize) {
            return frame;
        }
        return crop(frame, 0, spectralSize, bounds.x, bounds.x + bounds.width, spectralSize, spatialSize);
    }

    public List<BadPixel> getBadPixelMap() {
        return getBadPixelMap(badPixels, nobp, spatialSize, spectralSize);
    }

    public double[] calcSpectralDelta() {
        if (spectralCalib.length <= 2) {
            return new double[0];
        }

        double[] spectralDelta = new double[spectralCalib.length];
        int index = 0;

        spectralDelta[index++] = spectralCalib[1] - spectralCalib[0];

        for (int y = 1; y < spectralCalib.length - 1; y++) {
            spectralDelta[index++] = (spectralCalib[y + 1] - spectralCalib[y - 1]) / 2;
        }

        spectralDelta[index++] = spectralCalib[spectralCalib.length - 1] - spectralCalib[spectralCalib.length - 2];
        return spectralDelta;
    }

    public double getScalingComp() {
        double solid_angle = pixelSizeX * pixelSizeY;
        double integration_time_seconds = integrationtime / 1000000.0;
        double areal = apertureSize * apertureSize * Math.PI * solid_angle;
        double spectral_delta_scale = 1e-9;
        double h = 6.62607004e-34;
        double c = 2.99792458e8;
        return SF * integration_time_seconds * areal * spectral_delta_scale / (h * c);
    }

    private double[] readDouble(ByteBuffer buffer, int size, int index) throws IOException {
        if (availableMatrices[index] > 0)
            return readDouble(buffer, size);
        else
            return null;
    }

    private void putDoubleArray(ByteBuffer buffer, double[] data, int size, int index) {
        if (availableMatrices[index] > 0)
            putDoubleArray(buffer, data, size);
    }

    public static class UnknowHySpexFormat extends RuntimeException{
        public UnknowHySpexFormat(String message) {
            super(message);
        }
    }

    public static HySpexHeader getOrCreate(File file){
        RawHeader header = RawHeader.findByRaw(file);
        if(header.getHeaderOffset() > 0){
            return new HySpexHeader(file);
        }else{
            int spectralSize = header.bandCount().value;
            int spatialSize = header.pixelWidth().value;

            HySpexHeader binaryHeader = new HySpexHeader(spectralSize, spatialSize, header.frameCount().value);
            binaryHeader.file = file;

            binaryHeader.spectralCalib = new double[spectralSize];
            binaryHeader.RE = new double[spectralSize*spatialSize];
            binaryHeader.QE = new double[spectralSize];
            binaryHeader.background = new double[spectralSize*spatialSize];
            binaryHeader.backgroundLast = new double[spectralSize*spatialSize];

            return binaryHeader;
        }
    }

    public static void main(String[] args) {
        File file = new File("C:\\Telsatia\\evince\\BreezeGuiTest\\src\\main\\resources\\sample-data\\SWIR640_16x17_samples\\16x16_SAMPLE_SWIR_640_SN7528_15785us_2024-08-15T150905_raw.hyspex");

        HySpexHeader header = new HySpexHeader(file);

        double[][] backgrounds = header.getBackgrounds();
        for(int i=0;i<backgrounds[0].length;i++){

        }

        System.exit(0);
    }
}
