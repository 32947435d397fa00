/*
 * Builds the pixel buffer and sample mask that a thumbnail renderer draws prediction values into.
 * The constructor loads the prediction header and the bands returned by the subclass's
 * computeAllLayers. It then either makes a blank image sized to one sample's path bounds, or
 * clones the measurement's stored thumbnail and masks all samples of the current level. Subclasses
 * write colours through byteArray or intArray, stepping idx by indexStepSize and using the b1-b3
 * offsets. close drops the large buffers once rendering is done, but keeps the image.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.SampleModel;
import java.io.Closeable;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.util.raw.PredictionData;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;

/**
 * Class file for the thumbnail. Used to create an image instance. A temporary
 * object. All accessed width and height are within the bound of the variables
 * width and height.
 */
public abstract class ThumbnailImage extends ThumbnailHelper implements Closeable {

  protected BufferedImage image;
  private BufferedImage maskImage;
  protected final Rectangle bounds;
  protected final int minx;
  protected final int miny;

  /**
   * Band index of the factor in the prediction data; subclasses set it inside computeAllLayers,
   * which runs during this constructor.
   */
  protected int factorLayer;
  protected boolean multiSample;
  protected final RawHeader header;
  protected PredictionData predictionData = new PredictionData();

  protected final SampleModel model;
  protected DataBuffer data;

  protected BasicAnalyse analyse;

  protected final DescriptorTreeNode node;
  protected Factor factor;

  /**
   * One byte per pixel of bounds, read row by row; zero means the pixel lies outside every masked
   * sample.
   */
  protected byte[] maskData;
  /**
   * Array elements per pixel: the band count for byte buffers, or 1 for int buffers. b1, b2 and b3
   * are the red, green and blue byte offsets within a pixel, and are all 0 for int buffers.
   */
  protected final int indexStepSize;
  protected final int b1;
  protected final int b2;
  protected final int b3;
  protected byte[] byteArray;
  protected int[] intArray;

  public ThumbnailImage(Measurement measurement, Sample sample, BasicAnalyse analyse,
      Factor factor, boolean useSampleBounds, boolean showBackground, DescriptorTreeNode node) {
    this.analyse = analyse;
    this.node = node;
    this.factor = factor;
    // If analyse is of type hierarchical then a check for higher level analyses has to be
    // made in order to also look at the correct bands in the prediction data.
    if (!measurement.getPredictionHdrFile().exists())
      throw new ApplyChangesNeededException("No such prediction available");

    // Must be assigned before computeAllLayers is called below, because subclasses read
    // header.bandNames() there while their own field initialisers have not yet run.
    header = new RawHeader(measurement.getPredictionHdrFile());

    // Read all data for the current measurement. Most of the time this is only one band

    predictionData.putAll(PredictionDataCache.getPredictionDataLayers(measurement, computeAllLayers()));

    SegmentationNodeList segmentationsForCurrentLevel = measurement.getSegmentationsForCurrentLevel(sample);
    // A single sample with useSampleBounds gets a fresh image the size of its path bounds and a
    // mask of that sample only; otherwise the whole stored thumbnail is used with a mask of all
    // samples.
    if (sample != null && useSampleBounds) {
      Shape samplePath = sample.getPath().getOrCreateGeneralPath();
      if (samplePath == null)
        throw new RuntimeException("Sample path is missing");
      bounds = samplePath.getBounds();

      if (bounds.width == 0 || bounds.height == 0)
        throw new RuntimeException("Sample path bounds are not valid " + "(w=" + bounds.width + ", h=" + bounds.height + ")");
      image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
      maskImage = createImageMask(measurement, List.of(sample), bounds, segmentationsForCurrentLevel);
      multiSample = false;
    } else {
      image = (BufferedImage) ThumbnailManager.getInstance(0).getClonedImage(measurement.getThumbnailFile());
      bounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
      maskImage = createImageMask(measurement, measurement.getSamplesForCurrentLevel(), bounds, segmentationsForCurrentLevel);
      multiSample = true;
    }

    // Frames are read at column j + minx and row i + miny; clamping keeps a path that starts left
    // of or above the origin from giving a negative index.
    minx = Math.max(0, bounds.x);
    miny = Math.max(0, bounds.y);
    maskData = ((DataBufferByte) maskImage.getRaster().getDataBuffer()).getData();

    model = image.getRaster().getSampleModel();
    data = image.getRaster().getDataBuffer();
    // Worked offsets: with 3 bands, b1=2, b2=1 and b3=0, matching B,G,R byte order. With 4 bands,
    // b1=3, b2=2 and b3=1, matching A,B,G,R, so byte 0 is never written.
    if (data instanceof DataBufferByte) {
      indexStepSize = model.getNumBands();
      b1 = indexStepSize == 3 ? 2 : 3;
      b2 = indexStepSize == 3 ? 1 : 2;
      b3 = indexStepSize == 3 ? 0 : 1;
      byteArray = ((DataBufferByte) data).getData();
      intArray = null;
    } else {
      // Any non-byte buffer is treated as a DataBufferInt holding one packed pixel per element.
      indexStepSize = 1;
      intArray = ((DataBufferInt) data).getData();
      b3 = b2 = b1 = 0;
      byteArray = null;
    }
    // Only the full-thumbnail case needs clearing, because the single-sample image is newly
    // created and still empty. Pixels outside all samples become black in byte buffers, or 0
    // (transparent black) in int buffers.
    if (multiSample && !showBackground) {
      int m = 0;
      int idx = 0;
      for (int i = 0; i < bounds.height; i++)
        for (int j = 0; j < bounds.width; j++) {
          if (maskData[m] == 0)
            if (byteArray != null) {
              byteArray[idx + b1] = 0;
              byteArray[idx + b2] = 0;
              byteArray[idx + b3] = 0;
            } else {
              intArray[idx] &= 0;
            }
          // idx and m advance for every pixel, masked or not, so they stay aligned with the image
          // and mask rows.
          idx += indexStepSize;
          m++;
        }
    }
  }

  /**
   * Returns the band indices to load; called once from the constructor after header is set, and
   * implementations set factorLayer there.
   */
  protected abstract int[] computeAllLayers();

  /**
   * Image is kept, so an image returned by render stays valid after try-with-resources closes this
   * object.
   */
  @Override
  public void close() {
    predictionData = null;
    maskData = null;
    maskImage = null;
    byteArray = null;
    intArray = null;
  }


}
