package se.telsatia.breeze.common.realtime.frame;

import se.telsatia.breeze.common.util.AbsorbanceToReflectance;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

/**
 * RtFrame that internally works in absorbance, and returns values in reflectance
 */
public class RtFrameAbsorbance extends RtFrame {
  private final AbsorbanceToReflectance absToRef;

  public RtFrameAbsorbance(BandCount rows, PixelWidth columns, BandNames bandNames, int blocks, FrameReleasePool pool, AbsorbanceToReflectance absToRef) {
    super(rows, columns, bandNames, blocks, pool);
    this.absToRef = absToRef;
  }

  /**
   * Returns the absorbance value on row(band) and column(Pixel) as reflectance
   *
   * @param band row
   * @param pixel column
   * @return the value as reflectance
   */
  @Override
  public final float getReferenceValue(int band, int pixel) {
    // Conversion happens on every read; stored values stay in absorbance.
    return absToRef.convert(super.getReferenceValue(band, pixel));
  }
}
