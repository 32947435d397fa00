/*
 * Holds the band indexes shown as red, green and blue, in that order. They come from explicit
 * lists or delimited strings, or are chosen from BandNames wavelengths: the bands nearest 640, 549
 * and 458 nm when the range covers them, otherwise the quarter points of the range. get repeats
 * the last index for positions past the list, so callers can always ask for three values.
 */
package se.telsatia.breeze.common.util.type;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import se.telsatia.breeze.common.util.RtDataFormat;

/**
 * Maps frame indexes to RGB
 */
public class RgbBands implements Iterable<Integer> {
  /**
   * Colors follow the same order as the band positions.
   */
  public static Color[] RgbColors = new Color[] {Color.red, Color.green, Color.blue};
  private final List<Integer> bands;

  public RgbBands(List<Integer> bands) {
    this.bands = new ArrayList<Integer>(bands);
  }

  public RgbBands(final int red, final int green, final int blue) {
    this(Arrays.asList(red, green, blue));
  }

  public static RgbBands fromEvinceDefaultBands(int[] defaultBands) {
    if (defaultBands == null) {
      return null;
    } else {
      List<Integer> bands = new ArrayList<Integer>();
      for (int i : defaultBands) {
        bands.add(i);
      }
      return new RgbBands(bands);
    }
  }

  /**
   * Joins with semicolons, for example "1;2;3", a form that fromCommaSeparatedString accepts.
   */
  public String toCommaSeparatedString() {
    return String
        .join(";", bands.stream().map(Object::toString).collect(Collectors.toList()));
  }

  /**
   * Gives, for example, "default bands = {3, 2, 1}".
   */
  public String toEnviHdrString() {
    return String.format("default bands = {%s}",
        String.join(", ", bands.stream().map(Object::toString).collect(Collectors.toList())));
  }

  public int[] getArray() {
    return getArray(this.bands.size());
  }

  /**
   * Positions past the list repeat the last band through get, so {2} asked for 3 values gives {2,
   * 2, 2}; an empty list gives zeros.
   */
  public int[] getArray(int numValues) {
    int[] a = new int[numValues];
    for (int i = 0; i < a.length; i++) {
      a[i] = get(i);
    }
    return a;
  }

  /**
   * Looks up the wavelength of each chosen band; non-numeric or out-of-range labels give the band
   * index instead.
   */
  public float[] getValueArray(BandNames bandNames, int numBands) {
    float[] a = new float[numBands];
    for (int i = 0; i < a.length; i++) {
      a[i] = bandNames.getValue(get(i));
    }
    return a;
  }

  public int get(int index) {
    if (index < bands.size()) {
      return bands.get(index);
    } else if (this.bands.size() > 0) {
      return this.bands.get(this.bands.size() - 1);
    } else {
      return 0;
    }
  }

  @Override
  public Iterator<Integer> iterator() {
    return this.bands.iterator();
  }

  public int size() {
    return this.bands.size();
  }

  public static RgbBands fromBandCount(BandCount bandCount) {
    return fromBandCount(bandCount, null);
  }

  /**
   * Always returns three indexes clamped into 0..numBands-1, so {-1, 5, 200} with 100 bands
   * becomes {0, 5, 99}.
   */
  public int[] getWithin(final int numBands) {
    final int[] mapped = getArray(3);
    for (int i = 0; i < mapped.length; i++) {
      if (mapped[i] < 0) {
        mapped[i] = 0;
      } else if (mapped[i] >= numBands) {
        mapped[i] = numBands - 1;
      }
    }
    return mapped;
  }

  /**
   * With labels, the first and last values are scaled from micrometres when below 10, put in
   * order, and passed to fromRange. Without labels, it takes up to three bands at multiples of
   * count/4, so 100 bands give 25, 50, 75.
   */
  public static RgbBands fromBandCount(final BandCount numBands, BandNames bandNames) {
    if (bandNames != null && bandNames.size() > 0) {
      // extract ranges from the first and last wavelength
      double start = RtDataFormat.toNumber(bandNames.get(0));
      double stop = RtDataFormat.toNumber(bandNames.get(bandNames.size() - 1));
      if (start < 10) {
        start = start * 1000;
      }
      if (stop < 10) {
        stop = stop * 1000;
      }
      return fromRange(bandNames, (float) Math.min(start, stop), (float) Math.max(start, stop));
    } else {
      final int count = Math.min(numBands.value, 3);
      final int offset = numBands.value / 4;
      final List<Integer> bands = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        bands.add(offset + offset * i);
      }
      return new RgbBands(bands);
    }
  }

  public static RgbBands fromBandCount(final BandCount numBands, BandNames bandNames, float start,
      float stop) {
    // The explicit limits apply only when labels exist; otherwise the label-free fallback is used.
    if (bandNames != null && bandNames.size() > 0) {
      return fromRange(bandNames, Math.min(start, stop), Math.max(start, stop));
    } else {
      return fromBandCount(numBands, bandNames);
    }
  }

  /**
   * Spans from the first value of the first range to the last value of the last range; the water
   * ranges, for example, give 960..2500.
   */
  public static RgbBands fromRange(BandNames bandNames, float[][] egs) {
    float[] firstRange = egs[0];
    float[] lastRange = egs[egs.length - 1];
    return fromRange(bandNames, firstRange[0], lastRange[lastRange.length - 1]);
  }

  /**
   * Limits below 10 are scaled from micrometres. Outside the visible window the quarter points are
   * used, with red at the lowest of the three. For 7425.7..12500, the step is 1268.575, giving
   * 8694.275, 9962.85 and 11231.425.
   */
  public static RgbBands fromRange(BandNames bandNames, float start, float stop) {
    float firstWave = Math.min(start, stop);
    float lastWave = Math.max(start, stop);
    if (firstWave < 10) {
      firstWave *= 1000;
    }
    if (lastWave < 10) {
      lastWave *= 1000;
    }
    float firstVis = 458;
    float lastVis = 640;
    if (firstWave <= firstVis && lastWave >= lastVis) {
      // include RGB wavelenght range => use those bands
      int r = bandNames.closestIndexOf("640");
      int g = bandNames.closestIndexOf("549");
      int b = bandNames.closestIndexOf("458");
      return new RgbBands(r, g, b);
    } else {
      double totalRange = lastWave - firstWave;
      double add = totalRange / 4;
      int r = bandNames.closestIndexOf(String.valueOf(firstWave + add));
      int g = bandNames.closestIndexOf(String.valueOf(firstWave + add * 2));
      int b = bandNames.closestIndexOf(String.valueOf(lastWave - add));
      return new RgbBands(r, g, b);
    }

  }

  /**
   * Splits on both separators and keeps whichever yields more pieces, so "1,2,3" uses commas.
   * Blank pieces are skipped, and each remaining piece is parsed with RtDataFormat.toNumberInt.
   */
  public static RgbBands fromCommaSeparatedString(String rgbString) {
    List<Integer> bands = new ArrayList<Integer>();
    String[] arr = rgbString.split(";");
    String[] arr2 = rgbString.split(",");
    if (arr2.length > arr.length) {
      // looks like a comma separated list
      arr = arr2;
    }
    for (String str : arr) {
      if (str.trim().length() > 0) {
        bands.add(RtDataFormat.toNumberInt(str));
      }
    }
    return new RgbBands(bands);

  }
}
