/*
 * Shows one prediction band whose values hold packed 24-bit RGB colours, drawn inside the sample
 * mask. parseImage creates a temporary ThumbnailPackedRgbImage, whose constructor loads only the
 * factor's band through computeAllLayers. render then unpacks each masked pixel into the image,
 * and the try-with-resources block closes the helper while still returning that image. equalTo
 * matches a combo box entry only when its node's function is an RgbDescriptor with the same
 * analyse and factor.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.function.RgbDescriptor;
import se.telsatia.breeze.common.util.raw.FrameListForBand;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

/**
 * This one shows one band from the prediction data
 */
public class ThumbnailPackedRgb extends Thumbnail {

  protected final Measurement measurement;
  protected final Sample sample;
  protected final BasicAnalyse analyse;
  protected final PropertyFactor factor;
  protected final boolean useSampleBounds;
  protected final boolean showBackground;

  private final AbstractBreezeFunction function;

  public ThumbnailPackedRgb(Measurement measurement, Sample sample,
      BasicAnalyse analyse, AbstractBreezeFunction function,
      PropertyFactor factor,
      boolean useSampleBounds, boolean showBackground) {
    super(measurement.getIndexWithinGroup());
    this.measurement = measurement;
    this.sample = sample;
    this.analyse = analyse;
    this.function = function;
    this.factor = factor;
    this.useSampleBounds = useSampleBounds;
    this.showBackground = showBackground;
  }

  @Override
  public AbstractBreezeFunction getFunction() {
    return function;
  }

  @Override
  public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor descriptor) {
    DescriptorTreeNode node = descriptor.getNode();
    // Only RgbDescriptor nodes can match; the descriptor's additional factor is passed on for the
    // node's own comparison.
    if (node.getFunction() instanceof RgbDescriptor) {
      return node.equalAnalyseAndFactor(analyse.getUid(),
          factor.getUid(), descriptor.getAdditionalFactor());
    } else {
      return false;
    }
  }

  @Override
  protected BufferedImage parseImage(LimitConfiguration configuration) {
    // The image is returned after close, which clears the helper's buffers but not the image.
    try (ThumbnailPackedRgb.ThumbnailPackedRgbImage image = createPropertyImage()) {
      return image.render(configuration);
    }
  }

  protected ThumbnailPackedRgbImage createPropertyImage() {
    // No descriptor node is passed, since this image reads a single band.
    return new ThumbnailPackedRgbImage(
        measurement, sample, analyse, factor, useSampleBounds, showBackground, null);
  }

  @Override
  public PropertyFactor getFactor() {
    return factor;
  }

  public static class ThumbnailPackedRgbImage extends ThumbnailImage {

    public ThumbnailPackedRgbImage(Measurement measurement,
        Sample sample, BasicAnalyse analyse, PropertyFactor factor,
        boolean useSampleBounds, boolean showBackground, DescriptorTreeNode node) {
      super(measurement, sample, analyse, factor, useSampleBounds, showBackground, node);
    }

    @Override
    protected int[] computeAllLayers() {
      // factorLayer is stored here for render to use; a negative result means the header has no
      // band for this analyse and factor.
      factorLayer = getBandLayer(header.bandNames(), analyse, factor);

      if (factorLayer < 0)
        throw new ApplyChangesNeededException("No such prediction layer with analyse="+analyse.getUid()+" and factor="+(factor != null ? factor.getUid() : "-1"));

      return new int[] { factorLayer };
    }

    protected BufferedImage render(LimitConfiguration configuration) {
      int idx = 0;
      int m = 0;
      // The band is selected once; each row's frame is then fetched with the same miny offset used
      // for the mask.
      FrameListForBand band = predictionData.selectBand(factorLayer);
      for (int i = 0; i < bounds.height; i++) {
        float[] frame = band.getFrame(i + miny);
        for (int j = 0; j < bounds.width; j++) {
          // Unmasked pixels keep whatever the base image holds: empty for a single sample,
          // otherwise the thumbnail or cleared black.
          if (maskData[m] != 0) {
            // The float is truncated to an int and split into bytes: 0x3366CC gives R=0x33, G=0x66
            // and B=0xCC.
            int value = (int) frame[j + minx];
            if (byteArray != null) {
              byteArray[idx + b1] = (byte) ((value >> 16) & 0xFF); // R
              byteArray[idx + b2] = (byte) ((value >> 8) & 0xFF); // G
              byteArray[idx + b3] = (byte) ((value) & 0xFF); // B
            } else {
              // Setting the top byte makes the pixel opaque, so 0x3366CC becomes 0xFF3366CC.
              intArray[idx] = 0xFF000000 | value; // A
            }
          }
          idx += indexStepSize;
          m++;
        }
      }
      return image;
    }
  }

}
