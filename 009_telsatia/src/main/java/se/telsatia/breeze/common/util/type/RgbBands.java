/*
 * Holds the band indexes used to show a measurement as red, green and blue, and converts them to
 * and from separated text, header text and int arrays. Lookup past the end repeats the last band,
 * so callers can always ask for three entries. fromBandCount picks bands by matching wavelengths
 * near 640, 549 and 458 nm, or else spaces them evenly over the band count.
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
 * Contains indexes for red, green and blue.
 *
 */
public class RgbBands implements Iterable<Integer> {

  /**
   * Display colors, in the same order as the band entries.
   */
  public static Color[] RgbColors = new Color[] {Color.red, Color.green, Color.blue};
  private final List<Integer> bands;

  public RgbBands(List<Integer> bands) {
    // Copies the list, so later changes to the caller's list do not affect these bands.
    this.bands = new ArrayList<>(bands);
  }

  /**
   * @param red index of band in measurement for red
   * @param green index of band in measurement for green
   * @param blue index of band in measurement for blue
   */
  public RgbBands(int red, int green, int blue) {
    this(Arrays.asList(red, green, blue));
  }


  public static RgbBands fromEvinceDefaultBands(int[] bands) {
    if (bands == null) return null;
    List<Integer> bandsList = new ArrayList<>();
    for (int b : bands) {
      bandsList.add(b);
    }
    return new RgbBands(bandsList);
  }

  public String toCommaSeparatedString() {
    // Joins with ';', which fromCommaSeparatedString reads back.
    return String.join(";", bands.stream().map(Object::toString).collect(Collectors.toList()));
  }

  public String toEnviHdrString() {
    return String.format("default bands = {%s}", String.join(", ", bands.stream().map(Object::toString).collect(Collectors.toList())));
  }

  public int[] getArray() {
    return getArray(bands.size());
  }

  /**
   * Pads or truncates to size through get; for example, bands [5] with size 3 give [5, 5, 5].
   */
  public int[] getArray(int size) {
    int bands[] = new int[size];
    for (int i = 0; i < bands.length; i++) {
      bands[i] = get(i);
    }
    return bands;
  }

  public float[] getValueArray(BandNames nanometersOfMeasurement, int size) {
    float values[] = new float[size];
    for (int i = 0; i < values.length; i++) {
      values[i] = nanometersOfMeasurement.getValue(get(i));
    }
    return values;
  }

  /**
   * Indexes past the end repeat the last band, and an empty list gives 0.
   */
  public int get(int i) {
    if (i < bands.size()) {
      return bands.get(i);
    }
    return bands.size() > 0 ? bands.get(bands.size() - 1) : 0;
  }

  @Override
  public Iterator<Integer> iterator() {
    return bands.iterator();
  }

  public int size() {
    return bands.size();
  }

  public static RgbBands fromBandCount(BandCount bandCount) {
    return fromBandCount(bandCount, null);
  }

  /**
   * Always returns three entries, each clamped into 0..bandCount − 1, so [2, 12, -1] with 10 bands
   * gives [2, 9, 0].
   */
  public int[] getWithin(int bandCount) {
    int bands[] = getArray(3);
    for (int i = 0; i < bands.length; i++) {
      if (bands[i] < 0) {
        bands[i] = 0;
      } else if (bands[i] >= bandCount) {
        bands[i] = bandCount - 1;
      }
    }
    return bands;
  }

  public static RgbBands fromBandCount(BandCount bandCount, BandNames nanometersOfMeasurement) {
    if (nanometersOfMeasurement != null && nanometersOfMeasurement.size() > 0) {
      double firstNm = RtDataFormat.toNumber(nanometersOfMeasurement.get(0));
      double lastNm = RtDataFormat.toNumber(nanometersOfMeasurement.get(nanometersOfMeasurement.size() - 1));
      // The wavelength path runs only when the names span 458 to 640 nm. Otherwise bands are
      // spaced evenly: 10 bands give step 10 / 4 = 2 and bands 2, 4, 6, while 1 band gives step 0
      // and band 0.
      if (firstNm <= 458 && lastNm >= 640) {
        return new RgbBands(nanometersOfMeasurement.closestIndexOf("640"), nanometersOfMeasurement.closestIndexOf("549"), nanometersOfMeasurement.closestIndexOf("458"));
      }
    }
    int nbrOfBands = Math.min(bandCount.value, 3);
    int step = bandCount.value / (nbrOfBands + 1);
    List<Integer> bands = new ArrayList<>();
    for (int i = 0; i < nbrOfBands; i++) {
      bands.add((step * i) + step);
    }
    return new RgbBands(bands);
  }

  public static RgbBands fromCommaSeparatedString(String band) {
    List<Integer> rgb = new ArrayList<>();
    String splitBands[] = band.split(";");
    String splitOldFormat[] = band.split(",");
    // Whichever separator gives more pieces wins, so text separated by ';' or by ',' both parse,
    // and blank pieces are skipped.
    if (splitOldFormat.length > splitBands.length) {
      splitBands = splitOldFormat;
    }
    for (String b : splitBands) {
      if (b.trim().length() > 0) {
        rgb.add(RtDataFormat.toNumberInt(b));
      }
    }
    return new RgbBands(rgb);
  }
}
