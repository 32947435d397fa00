/*
 * Spectrum sized by a band count; FloatSpectra stores one float per band, either newly allocated
 * as zeros or wrapping a given array.
 */
package se.telsatia.breeze.hardware.camera.spectra;

import se.telsatia.breeze.common.util.type.BandCount;

public abstract class Spectra {
  private final BandCount rows;

  public Spectra(BandCount rows) {
    this.rows = rows;
  }

  public BandCount getRows() {
    return rows;
  }

  public static class FloatSpectra extends Spectra {
    final float[] values;

    public FloatSpectra(BandCount rows) {
      super(rows);
      values = new float[rows.value];
    }

    /**
     * Stores the given array itself, so changes made through either reference are shared.
     */
    public FloatSpectra(float[] rows) {
      super(new BandCount(rows.length));
      this.values = rows;
    }

    public float[] getValues() {
      return values;
    }
  }
}
