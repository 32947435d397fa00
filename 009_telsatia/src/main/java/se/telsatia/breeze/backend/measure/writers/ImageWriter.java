/*
 * Turns a sequence of frames into one RGB image, with one row per frame and one column per pixel,
 * and writes it through an output chosen by the subclass. Each frame becomes three bytes per
 * column, taken from the three configured bands, while a per-channel 256-bucket histogram counts
 * every value. Finishing can stretch each channel between histogram cut-offs and then packs the
 * rows into a BufferedImage. The collected rows and the histogram are shared state that nothing
 * clears, so one writer instance makes one image: add the frames, then call
 * normalizeAndWriteToDisk once. MeasurementImageWriter picks PNG or JPEG by size, FileImageWriter
 * always writes PNG, and Live feeds frames one at a time.
 */
package se.telsatia.breeze.backend.measure.writers;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;

public abstract class ImageWriter<O> {
    public static final double DEFAULT_HISTOGRAM_PERCENTAGE = 0.01;
    public static final int DEFAULT_HISTOGRAM_BUCKETSIZE = 10_000;
    public static final boolean DEFAULT_HISTOGRAM_STRECHALL = true;
    public static final boolean DEFAULT_HISTOGRAM_NORMALIZEMIN = true;

    public static final String DEFAULT_FORMAT = "png";

    private final PixelWidth pixelWidth;
    private final RgbBands rgbBands;
    private final MaxSignal maxSignal;
    private final double histogramPercentage;
    private final int[][] histogram = new int[3][256];
    private final List<byte[][]> dataList = new ArrayList<>();
    private final Rectangle boundingBox;
    private final boolean normalizeMin = true;

    public ImageWriter(PixelWidth pixelWidth,
                       RgbBands rgbBands,
                       MaxSignal maxSignal,
                       double histogramPercentage,
                       Rectangle boundingBox) {
        // With a bounding box, the image width is the box width, which matches the count of
        // columns addFrameDataAndUpdateHistogram copies (pEnd - pStart); the pixelWidth argument
        // is then ignored.
        this.pixelWidth = boundingBox != null ? new PixelWidth(boundingBox.width) : pixelWidth;
        this.rgbBands = rgbBands;
        this.maxSignal = maxSignal;
        this.histogramPercentage = histogramPercentage;
        this.boundingBox = boundingBox;
    }

    public void write(O output,
                      RtFrameStackList frameStackList) {
        write(output, frameStackList.getReferenceOrRawFrameList());
    }

    public void write(O output,
                      List<? extends Frame> frames) {
        // Zero frames would mean an image height of zero, which BufferedImage rejects, so this
        // fails early with a clearer message.
        if (frames.isEmpty()) {
            throw new RuntimeException("Cant write image from empty frame list");
        }
        for (Frame frame : frames) {
            addFrameDataAndUpdateHistogram(frame);
        }
        normalizeAndWriteToDisk(output);
    }

    public void addFrameDataAndUpdateHistogram(Frame frame) {
        // Columns are read from pStart up to pEnd and written from index 0, so a box at x=100 of
        // width 50 fills data[0..49] from columns 100..149; without a box all frame columns are
        // copied, so they must not exceed pixelWidth.
        int pStart = 0;
        int pEnd = frame.getColumns().value;
        if (boundingBox != null) {
            pStart = boundingBox.x;
            pEnd = pStart + boundingBox.width;
        }
        byte data[][] = new byte[pixelWidth.value][3];
        float inverted = maxSignal.inverted();
        for (int x = pStart, dataX = 0; x < pEnd; x++, dataX++) {
            for (int wi = 0; wi < 3; wi++) {
                // The result indexes the 256-entry histogram, so it must lie in 0..255; the byte
                // cast below stores 128..255 as negative bytes, which normalization undoes with &
                // 0xFF.
                int value = BreezeColor.toRGB(frame.getReferenceValue(rgbBands.get(wi), x) * inverted);
                data[dataX][wi] = (byte) value;
                histogram[wi][value]++;
            }
        }

        addData(data);
    }

    public void addData(byte[][] data) {
        dataList.add(data);
    }

    public int getSize() {
        return dataList.size();
    }

    public long getBytes() {
        // Three bytes per pixel per row; for example 200 frames of width 640 give 200 × 3 × 640 =
        // 384,000.
        return dataList.size() * 3 * pixelWidth.value;
    }

    public void normalizeAndWriteToDisk(O output) {
        // A percentage of 0, as getHistogramPercentage returns for some cameras, skips stretching
        // and keeps the converted values as they are.
        if (histogramPercentage > 0) {
            normalizeFromHistogram();
        }
        try {
            writeImageToDisk(output, convertDataListToImage());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void normalizeFromHistogram() {
        float[][] minabs = calculateMinInvAbs();
        // Rewrites the stored rows in place while the histogram still describes the unstretched
        // values, so running this a second time would stretch already stretched data with stale
        // cut-offs.
        for (byte[][] element: dataList) {
            byte[][] data = element;
            for (int x = 0; x < data.length; x++) {
                for (int c = 0; c < data[x].length; c++) {
                    // Each sample is shifted by its channel's lower cut-off, scaled by the inverse
                    // range and passed through BreezeColor.toRGB again; a channel whose inverse
                    // stayed 0 maps every sample to toRGB(0).
                    data[x][c] = (byte) BreezeColor.toRGB(((data[x][c] & 0xFF) - minabs[c][0]) * minabs[c][1]);
                }
            }

        }
    }

    // Per channel: [0] is the lower histogram cut-off, [1] the inverse of the range up to the upper cut-off
    private float[][] calculateMinInvAbs() {
        float[][] minabs = new float[3][2];
        // The count of samples to clip at each end: 200 rows × 640 columns × 0.01 gives 1280. The
        // cast truncates, and a result of 0 makes the first bucket qualify from each end, giving
        // cut-offs 0 and 255.
        int index = (int) (dataList.size() * pixelWidth.value * histogramPercentage);
        for (int i = 0; i < 3; i++) {
            int sum = 0;
            for (int h = 0; h < histogram[i].length; h++) {
                // The lower cut-off is the first bucket where the running count from the low end
                // reaches index.
                if ((sum += histogram[i][h]) >= index) {
                    minabs[i][0] = h;
                    break;
                }
            }
            sum = 0;
            for (int h = histogram[i].length - 1; h >= 0; h--) {
                if ((sum += histogram[i][h]) >= index) {
                    // The upper cut-off is found the same way from the high end; if it does not
                    // lie above the lower one, the inverse stays 0.
                    float abs = h - minabs[i][0];
                    if (abs > 0) {
                        minabs[i][1] = 1f / abs;
                    }
                    break;
                }
            }
        }
        return minabs;
    }

    private BufferedImage convertDataListToImage() {
        // TYPE_INT_RGB has three bands in red, green, blue order, so data[x][0..2] land in the
        // channels taken from rgbBands.get(0..2); image row i is the i-th added frame.
        BufferedImage image = new BufferedImage(pixelWidth.value, dataList.size(), BufferedImage.TYPE_INT_RGB);
        WritableRaster raster = image.getRaster();
        SampleModel sampleModel = raster.getSampleModel();
        DataBuffer dataBuffer = raster.getDataBuffer();
        for (int i = 0; i < dataList.size(); i++) {
            byte[][] data = dataList.get(i);
            for (int x = 0; x < data.length; x++) {
                for (int b = 0; b < data[x].length; b++) {
                    sampleModel.setSample(x, i, b, data[x][b], dataBuffer);
                }
            }
        }
        return image;
    }

    protected abstract void writeImageToDisk(O output, BufferedImage image) throws IOException;

    protected void writePngToDisk(File file, BufferedImage image) throws IOException {
        ImageIO.write(image, DEFAULT_FORMAT, file);
    }

    protected void writeJpgToDisk(File file, BufferedImage image, float quality) throws IOException {
        JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
        // Explicit mode must be set first, since ImageWriteParam rejects setCompressionQuality in
        // any other mode.
        jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
        jpegParams.setCompressionQuality(quality);

        try (FileImageOutputStream stream = new FileImageOutputStream(file)) {
            // Takes the first registered JPEG writer, and next() throws NoSuchElementException if
            // there is none; the try-with-resources closes the file stream after writing.
            javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), jpegParams);
        }
    }

    static public double getHistogramPercentage(Camera camera) {
        // RGB USB cameras recording without references get 0, which turns off histogram
        // stretching; every other camera uses DEFAULT_HISTOGRAM_PERCENTAGE.
        if (camera instanceof RgbUsbCamera
                && !camera.useReferencesWhenRecordingWithThisCamera()) {
            return 0;
        } else {
            return ImageWriter.DEFAULT_HISTOGRAM_PERCENTAGE;
        }
    }

    static public class MeasurementImageWriter extends ImageWriter<Measurement> {
        private final BandCount bandCount;

        public MeasurementImageWriter(Camera camera,
                                      boolean useReferences,
                                      Rectangle boundingBox) {
            // With references the signal limit is fixed at MaxSignal(1f) instead of the camera's
            // own value.
            this(camera.getWidth(),
                    camera.getBandCount(),
                    camera.getRgbBands(),
                    useReferences ? new MaxSignal(1f) : camera.getMaxSignal(),
                    ImageWriter.getHistogramPercentage(camera),
                    boundingBox);
        }

        public MeasurementImageWriter(PixelWidth pixelWidth,
                                      BandCount bandCount,
                                      RgbBands rgbBands,
                                      MaxSignal maxSignal,
                                      double histogramPercentage,
                                      Rectangle boundingBox) {
            super(pixelWidth, rgbBands, maxSignal, histogramPercentage, boundingBox);
            this.bandCount = bandCount;
        }

        @Override
        protected void writeImageToDisk(Measurement measurement, BufferedImage image) throws IOException {
            // The byte count comes from the collected rows, so this has to run after all frames
            // have been added.
            long bytes = getBytes();
            if (writePng(measurement, bytes)) {
                writePngToDisk(new MeasurementFileLocation.Image().png(measurement), image);
            } else {
                writeJpgToDisk(new MeasurementFileLocation.Image().jpg(measurement), image, getQuality(bytes));
            }
        }

        private boolean writePng(Measurement measurement, long bytes) {
            // Up to three bands always gives PNG; otherwise PNG is used only below 100,000 bytes,
            // so 200 × 3 × 640 = 384,000 goes to JPEG with quality 1.
            if (bandCount.value <= 3) {
                return true;
            }
            return bytes < 100_000;
        }

        private float getQuality(long bytes) {
            return 1f;
        }
    }

    static public class FileImageWriter extends ImageWriter<File> {
        public FileImageWriter(PixelWidth pixelWidth,
                               RgbBands rgbBands,
                               MaxSignal maxSignal,
                               double histogramPercentage) {
            // No bounding box is passed, so every frame column is kept, and the output is always
            // PNG.
            super(pixelWidth, rgbBands, maxSignal, histogramPercentage, null);
        }

        @Override
        protected void writeImageToDisk(File output, BufferedImage image) throws IOException {
            writePngToDisk(output, image);
        }
    }

    /**
     * Wraps a MeasurementImageWriter without a bounding box for frames that arrive one at a time:
     * call addFrame for each frame, then finish once. Unlike write, finish does no empty check, so
     * finishing with no frames reaches a zero-height BufferedImage, which throws.
     */
    static public class Live {
        private final MeasurementImageWriter imageWriter;

        public Live(Camera camera,
                    boolean useReferences) {
            this(camera.getWidth(),
                    camera.getBandCount(),
                    camera.getRgbBands(),
                    useReferences ? new MaxSignal(1f) : camera.getMaxSignal(),
                    ImageWriter.getHistogramPercentage(camera));
        }

        public Live(PixelWidth pixelWidth,
                    BandCount bandCount,
                    RgbBands rgbBands,
                    MaxSignal maxSignal,
                    double histogramPercentage) {
            this.imageWriter = new MeasurementImageWriter(pixelWidth,
                    bandCount,
                    rgbBands,
                    maxSignal,
                    histogramPercentage,
                    null);
        }

        public void addFrame(RtFrame frame) {
            imageWriter.addFrameDataAndUpdateHistogram(frame);
        }

        public void finish(Measurement measurement) {
            imageWriter.normalizeAndWriteToDisk(measurement);
        }
    }
}
