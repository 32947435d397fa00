package se.telsatia.breeze.backend.measure.writers;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Writes a png image from frames using the {@link RgbBands} and {@link PixelWidth}, one image row per frame.
 *
 * If the {@link ImageHistogram} has a percentage greater than 0.0 the histogram of the image is stretched,
 * either per color channel or for all channels together.
 */
public class FileImageWriter {
  /**
   * Fraction of pixels clipped at each end of the histogram; 0.01 is 1%.
   */
  public static final double DEFAULT_HISTOGRAM_PERCENTAGE = 0.01;
  public static final int DEFAULT_HISTOGRAM_BUCKETSIZE = 10000;
  public static final boolean DEFAULT_HISTOGRAM_STRECHALL = true;
  public static final boolean DEFAULT_HISTOGRAM_NORMALIZEMIN = true;


  public static final String DEFAULT_FORMAT = "png";
  private final int pixelWidth;
  private final RgbBands rgbBands;
  private final ImageHistogram settings;
  /**
   * With strechAll there is one histogram per channel, otherwise a single shared one; bucketSize +
   * 1 slots so the top value bucketSize fits.
   */
  private final int[][] histogram;
  private final List<short[][]> dataList = new ArrayList<>();
  private final float[][] minInvAbs = new float[3][2];
  private final float inverted;
  /**
   * step 1 sends each channel to its own histogram, step 0 sends all three to histogram 0; size 3
   * triples the clip limit for the shared histogram, which holds three counts per pixel.
   */
  private final int step;
  private final int size;

  public FileImageWriter(PixelWidth pixelWidth, RgbBands rgbBands, MaxSignal maxSignal,
      ImageHistogram settings) {
    this.pixelWidth = pixelWidth.value;
    this.rgbBands = rgbBands;
    this.settings = settings;
    inverted = maxSignal.inverted(); // inverse of max signal, used to get percentage
    if (settings.strechAll) {
      histogram = new int[3][settings.bucketSize + 1];
      step = 1;
      size = 1;
    } else {
      histogram = new int[1][settings.bucketSize + 1];
      step = 0;
      size = 3;
    }
  }

  public void write(File file, RtFrameStackList frameList) {
    write(file, frameList.getReflectanceOrRawFrameList());
  }

  /**
   * Each call adds to dataList and the histograms, so a writer should be used for one image only.
   */
  public void write(File file, List<? extends Frame> frames) {
    if (frames.isEmpty()) {
      throw new RuntimeException("Cant write image from empty frame list");
    }
    for (Frame frame : frames) {
      addFrameDataAndUpdateHistogram(frame); // build histograms
    }
    normalizeAndWriteToDisk(file);
  }

  /**
   * Adds one image row from the frame's rgb bands and updates the histogram.
   */
  public void addFrameDataAndUpdateHistogram(Frame frame) {
    int frameWidth = frame.getColumns().value;
    short[][] data = new short[pixelWidth][3]; // r, g, b bucket values per pixel
    int max = settings.bucketSize;
    // One band index per channel, limited to the frame's band count.
    int[] rgb_indexes =  rgbBands.getWithin(frame.getRows().value);
    // pixelWidth must be at least the frame width, or data[index] goes out of range.
    for (int c = 0, index = 0; c < frameWidth; c++, index++) {
      for (int i = 0, bandIndex = 0; i < 3; i++, bandIndex += step) {
        float reflectance = frame.getReferenceValue(rgb_indexes[i], c);
        float percentage = reflectance * inverted; // we normalize out using maxSignal
        // Example: with max signal 500, bucketSize 10000 and value 250, the percentage is 0.5 and
        // the bucket is 5000; values above max signal clip to 10000.
        int columnData = (int) Math.min(max, (percentage * max));  // convert perctage to a bucket index based on maxSignal => used for histogram
        columnData = Math.max(0, columnData);     // make sure the values are 0 or above

        data[index][i] = (short)columnData;
        histogram[bandIndex][columnData]++; // and finally updating histogram bucket for this column
      }
    }
    dataList.add(data); // One full rgb frame
  }

  public void normalizeAndWriteToDisk(File file) {
    // With a percentage of 0 the bucket values are written unscaled, which fits in 8 bits only
    // when bucketSize is 255 or less.
    if (settings.perctage > 0.0) {
      normalizeFromHistogram();
    }
    try {
      ImageIO.write(convertDataListToImage(), "png", file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void normalizeFromHistogram() {
    calculateMinInvAbs();
    int max = settings.bucketSize;
    float div = 255f / max; // scales bucket values to 0..255
    for (short[][] dd : dataList) {
      for (int p = 0; p < dd.length; p++) {
        for (int i = 0; i < dd[p].length; i++) {
          // Maps [min, max] buckets onto 0..bucketSize, clamps, then scales to 0..255. Example:
          // min 1000, max 5000, value 3000 gives (2000 * 2.5) = 5000, then 5000 * 0.0255 = 127.
          dd[p][i] = (short)(Math.max(0, Math.min(max, (dd[p][i] - minInvAbs[i][0]) * minInvAbs[i][1])) * div);
        }
      }
    }
  }

  private void calculateMinInvAbs() {
    // Example: 100 rows of 640 pixels at 0.01 clip 640 pixels per end per channel.
    int limit = (int)(dataList.size() * pixelWidth * settings.perctage * size );  // number of clipped pixels in each end of histogram
    int bucketSize = histogram[0].length;
    for (int hi = 0; hi < histogram.length; hi++) {
      float min = 0;
      float max = 0;
      if (settings.normalizeMin) {  // the lower end is only clipped when normalizing the minimum
        int sum = 0;
        for (int i = 0; i < bucketSize; i++) {
          sum += histogram[hi][i];
          if (sum >= limit) {
            min = i;
            break;
          }
        }
      }
      int sum = 0;
      for (int i = bucketSize - 1; i >= 0; i--) {
        sum += histogram[hi][i];
        if (sum >= limit) {
          max = i;
          break;
        }
      }
      minInvAbs[hi][0] = min;
      // If min equals max the divisor is zero and the scale becomes infinite.
      minInvAbs[hi][1] = settings.bucketSize / (max - min);
    }
    // A shared histogram gives the same clip range to all three channels.
    if (histogram.length == 1) {
      for (int hi = 1; hi < 3; hi++) {
        minInvAbs[hi][0] = minInvAbs[0][0];
        minInvAbs[hi][1] = minInvAbs[0][1];
      }
    }
  }

  private BufferedImage convertDataListToImage() {
    BufferedImage spectralImage = new BufferedImage(pixelWidth, dataList.size(), BufferedImage.TYPE_INT_RGB);
    DataBufferInt dataBuff = ((DataBufferInt) spectralImage.getRaster().getDataBuffer());
    int[] pixels = dataBuff.getData();
    int pos = 0;
    int alpha = 0xFF;
    for (int i = 0; i < dataList.size(); i++) {
      short[][] ds = dataList.get(i);
      for (int p = 0; p < ds.length; p++) {
        // Channels go into RGB order in the top 24 bits; the alpha bits are ignored by
        // TYPE_INT_RGB.
        pixels[pos++] = (ds[p][0] << 16) | (ds[p][1] << 8) | ds[p][2] | (alpha << 24);
      }
    }
    return spectralImage;
  }

  // value object for creating/holding a image histogram
  public static class ImageHistogram {
    public ImageHistogram() {
    }
    public ImageHistogram(Workflow workflow) {
      this(workflow.getImageHistogramPerctage(),
          workflow.getImageHistogramBucketSize(),
          workflow.getImageHistogramNormalizeMin(),
          workflow.getImageHistogramStrechAll());
    }

    public ImageHistogram(double perctage, int bucketSize, boolean normalizeMin, boolean strechAll) {
      this.perctage = perctage;
      this.bucketSize = bucketSize;
      this.normalizeMin = normalizeMin;
      this.strechAll = strechAll;
    }

    public double perctage = DEFAULT_HISTOGRAM_PERCENTAGE;
    public int bucketSize = DEFAULT_HISTOGRAM_BUCKETSIZE;
    public boolean normalizeMin = DEFAULT_HISTOGRAM_NORMALIZEMIN;
    public boolean strechAll = DEFAULT_HISTOGRAM_STRECHALL;
  }
}
