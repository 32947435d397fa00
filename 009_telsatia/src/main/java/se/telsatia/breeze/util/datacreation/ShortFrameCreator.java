package se.telsatia.breeze.util.datacreation;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

/**
 * Test-data helper that builds a short frame with the same value in every band and pixel.
 */
public class ShortFrameCreator {

  /**
   * Every value is set to value. For example, 3 bands and 4 pixels give 12 calls to setFrameValue.
   */
  public static ShortFrame create(final int bands, final int pixels, final float value) {
    final ShortFrame frame = new ShortFrame(new BandCount(bands), new PixelWidth(pixels), BandNames.fromIndex(bands));
    // The bands are filled one after another, each across all its pixels.
    for (int band = 0; band < bands; band++) {
      for (int pixel = 0; pixel < pixels; pixel++) {
        frame.setFrameValue(band, pixel, value);
      }
    }
    return frame;
  }
}
