/*
 * Wraps a band count, and lazily builds and caches its RgbBands from the first BandNames passed to
 * getRgbBands; equality compares only the count, and indexBands labels the bands "0" to count
 * minus one.
 */
package se.telsatia.breeze.common.util.type;

public class BandCount {
    public final int value;
    private RgbBands rgbBands;

    public BandCount(int bandCount) {
        this.value = bandCount;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BandCount && ((BandCount) obj).value == value;
    }

    public RgbBands getRgbBands(BandNames bandNames) {
        if (rgbBands == null)
            rgbBands = RgbBands.fromBandCount(this, bandNames);
        return rgbBands;
    }

    @Override
    public String toString() {
        return value + " wavelengths";
    }

    public BandNames indexBands() {
        return BandNames.fromIndex(value);
    }
}
