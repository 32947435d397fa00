/*
 * Holds an ordered, mutable list of band labels, usually wavelengths written as number strings,
 * and answers index and wavelength queries over it. Labels come from lists, band files, frame
 * stacks or evenly spaced ranges. Numeric readers parse labels through RtDataFormat; out-of-range
 * indexes fall back to a 1-based "Band n" label, and non-numeric labels fall back to their index.
 * toFloatArray feeds the range searches (getStartStop, getMatchingIndexes, intersectsRange,
 * isWithinRange), and closestIndexOf feeds getClosestRange and RgbBands; these searches assume
 * ascending wavelengths.
 */
package se.telsatia.breeze.common.util.type;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.frame.RtModelFrame;
import se.telsatia.breeze.common.util.RtDataFormat;

/**
 * Maps 0,1,2... to band labels. Holds all band labels.
 */
public class BandNames implements Iterable<String> {

  /**
   * Each range is a {low, high} pair in nm, matching the scale that getMatchingIndexes converts
   * labels to and the scale RgbBands.fromRange expects.
   */
  public static final float[][] LWIR_RANGE = new float[][] {{7400f, 12500f}};
  public static final float[][] MWIR_RANGE = new float[][] {{2800f, 5200f}};
  public static final float[][] SWIR_RANGE = new float[][] {{950f, 2500f}};
  public static final float[][] VNIR_RANGE = new float[][] {{400f, 950f}};

  /**
   * Bands around approximate 960-990, 1320-1500, 1780-2050, and 2450-2500
   */
  public static final float[][] WATER_ABSORPTION_RANGES = new float[][] {{960, 990}, {1320, 1500},
      {1780, 2050}, {2450, 2500}};

  /**
   * Every constructor leaves an ArrayList here, so add and set work even when the caller passed a
   * fixed-size list; getList hands out this same list, so changes made through it change this
   * object.
   */
  private final List<String> bandNames;

  /**
   * Copies the caller's list, so later changes on either side do not affect the other.
   */
  public BandNames(List<String> bandNames) {
    this.bandNames = new ArrayList<String>(bandNames);
  }

  public BandNames(String... bands) {
    this(Arrays.asList(bands));
  }

  public BandNames(BandCount bandCount, double minWavelength, double maxWavelength) {
    List<String> tmp = new ArrayList<>();
    // Evenly spaced labels from min to max inclusive, e.g. 5 bands over 400..800 give a step of
    // 100: 400, 500, 600, 700, 800. A count of 1 gives the single label min.
    double step = bandCount.value > 1 ? (maxWavelength - minWavelength) / (bandCount.value - 1) : 0;
    for (int i = 0; i < bandCount.value; i++) {
      double wlength = minWavelength + i * step;
      tmp.add(RtDataFormat.toString(wlength));
    }
    this.bandNames = tmp;
  }

  /**
   * Expects ascending band indexes
   */
  public String getOrInterpolate(int index) {
    // Past the end, with two numeric trailing labels, the value is extended linearly: for labels
    // 400, 410 and index 4, bIdx is 1, diff is 10, and the result is 410 + 10 * 3 = 440.
    if (index < bandNames.size()) {
      return bandNames.get(index);
    }
    if (bandNames.size() >= 2) {
      // extrapolate from the last two items
      int aIdx = bandNames.size() - 2;
      int bIdx = bandNames.size() - 1;
      double a = RtDataFormat.toNumber(bandNames.get(aIdx));
      double b = RtDataFormat.toNumber(bandNames.get(bIdx));
      // A label that does not parse gives NaN, and the code then drops to the "Band n" fallback.
      if (!Double.isNaN(a) && !Double.isNaN(b)) {
        // all seems to match up
        double diff = b - a;
        double output = b + diff * (index - bIdx);
        return RtDataFormat.toString(output);
      }
    }
    // Labels are 1-based, so index 4 gives "Band 5".
    return "Band " + (index + 1);
  }

  public void add(String band) {
    bandNames.add(band);
  }

  /**
   * Accepts any index: negative or too-large indexes give "Band n" instead of throwing.
   */
  public String get(int index) {
    if (index >= 0 && index < bandNames.size()) {
      return bandNames.get(index);
    } else {
      return "Band " + (index + 1);
    }
  }

  /**
   * Returns the parsed wavelength, or the index itself when the label is not a number;
   * out-of-range indexes also give their index, because get returns a "Band n" label there.
   */
  public float getValue(int index) {
    String name = get(index);
    if (RtDataFormat.isNumber(name)) {
      return RtDataFormat.toNumberFloat(name);
    } else {
      return (float) index;
    }
  }

  /**
   * Numeric labels are parsed and printed again, so they come out in RtDataFormat's number style
   * rather than as stored.
   */
  public String getFormated(int index) {
    if (index >= 0 && index < bandNames.size()) {
      String name = bandNames.get(index);
      if (RtDataFormat.isNumber(name)) {
        double val = RtDataFormat.toNumber(name);
        return RtDataFormat.toString(val);
      } else {
        return name;
      }
    } else {
      return "Band " + (index + 1);
    }
  }

  /**
   * If value between 100 and 10000, let's call it nm and add "nm" as suffix
   */
  public String getFormatedRange(int index) {
    if (index >= 0 && index < bandNames.size()) {
      String name = bandNames.get(index);
      if (RtDataFormat.isNumber(name)) {
        double val = RtDataFormat.toNumber(name);
        // Both bounds are exclusive: 100 and 10000 get no unit.
        if (val > 100 && val < 10000) {
          // handle as nm
          return RtDataFormat.toString(val) + " nm";
        }
        return RtDataFormat.toString(val);
      } else {
        return name;
      }
    } else {
      return "Band " + (index + 1);
    }
  }

  public void set(int index, String band) {
    bandNames.set(index, band);
  }

  public BandCount count() {
    return new BandCount(bandNames.size());
  }

  public int size() {
    return bandNames.size();
  }

  @Override
  public Iterator<String> iterator() {
    return bandNames.iterator();
  }

  public int indexOf(String band) {
    return bandNames.indexOf(band);
  }

  public String toEnviHdrString() {
    return toEnviHdrString("Wavelength");
  }

  public String toEnviHdrString(String keyName) {
    // For labels 400 and 500 this gives "Wavelength = { 400, 500 }".
    return String.format(keyName + " = { %s }", String.join(", ", bandNames));
  }

  /**
   * Joins with semicolons, the form fromSemiColonSeparatedWavelengthList splits again.
   */
  public String toWavelength() {
    return String.join(";", bandNames);
  }

  @Override
  public String toString() {
    String join = String.join(", ", bandNames);
    return String.format("BandNames(%s)", join);
  }

  public String[] toArray() {
    return bandNames.toArray(new String[0]);
  }

  public List<String> getList() {
    return this.bandNames;
  }

  public float[] toFloatArray() {
    float[] flt = new float[this.bandNames.size()];
    for (int i = 0; i < this.bandNames.size(); i++) {
      flt[i] = this.getValue(i);
    }
    return flt;
  }

  public int[] toBandMap() {
    return null;
  }

  public int closestIndexOf(String band) {
    // Parses the label first, then searches numerically.
    return closestIndexOf(RtDataFormat.toNumber(band));
  }

  /**
   * Try and find a band in an array that seems to match the input.
   * 
   * @param band wavelength to look for
   * @return index of the closest band
   */
  private int closestIndexOf(double band) {
    // Walks adjacent label pairs and returns the nearer one, with ties going to the upper. For
    // labels 400, 500, 600 and band 540, i=2 sees 500 < 540 < 600, and 40 < 60 gives index 1. For
    // 550, 50 < 50 fails and gives index 2. A band above every label gives the last index.
    double last = RtDataFormat.toNumber(get(0));
    for (int i = 1; i < bandNames.size(); i++) {
      // True at i=1 when the band is at or below the first label, and later only when the band
      // equals the previous label exactly.
      if (band <= last) {
        // that's the closest we can get at the end of lines
        return i - 1;
      }
      double tmp = RtDataFormat.toNumber(get(i));
      if (band < tmp) {
        // input is between last and next
        if ((band - last) < (tmp - band)) {
          // band is closer to last part than next part
          return i - 1;
        } else {
          return i;
        }
      }
      last = tmp;
    }
    // we couldn't find a close match
    return bandNames.size() - 1;
  }

  public Pair<Integer, Integer> getStartStop(float start, float stop) {
    return getStartStop(start, stop, toFloatArray());
  }

  /**
   * Negative start or stop selects the full range. The start index lands on the first band at or
   * above start, stepped back one when that band is above start, so the band just below start is
   * included. For 400, 500, 600, 700 with start 450 and stop 620, this gives (0, 3).
   */
  public Pair<Integer, Integer> getStartStop(float start, float stop, float[] wavelength) {
    if (start >= 0 && stop >= 0) {
      // find indexes
      int startIdx = -1;
      for (int i = 0; i < wavelength.length; i++) {
        if (wavelength[i] >= start && startIdx < 0) {
          startIdx = (i > 0 && wavelength[i] > start ? i - 1 : i);
        }
        // The first band at or above stop ends the range. If no band reaches stop, the range runs
        // to the last band.
        if (wavelength[i] >= stop) {
          return Pair.of(startIdx, i);
        }
      }
      // A start band was found, but no band reaches stop.
      if (startIdx >= 0) {
        return Pair.of(startIdx, wavelength.length - 1);
      }
    }
    // both limits above every band or negative limits => full range
    return Pair.of(0, wavelength.length - 1);
  }

  /**
   * Converts the chosen indexes back to wavelengths, so the edges may lie just outside start and
   * stop.
   */
  public Pair<Float, Float> getStartStopWavelength(float start, float stop) {
    float[] wavelength = toFloatArray();
    Pair<Integer, Integer> tmp = getStartStop(start, stop, wavelength);
    return Pair.of(wavelength[tmp.getLeft()], wavelength[tmp.getRight()]);
  }

  /**
   * Copies the labels at the selected indexes, inclusive at both ends, into a new object.
   */
  public BandNames getWithin(float lowerWavelength, float higherWavelength) {
    Pair<Integer, Integer> tmp = getStartStop(lowerWavelength, higherWavelength);
    BandNames bn = new BandNames();
    for (int i = tmp.getLeft(); i <= tmp.getRight(); i++) {
      bn.add(get(i));
    }
    return bn;
  }

  /**
   * Gives, for example, "400 - 1000 nm": first and last formatted labels, with the unit only when
   * every label is numeric and the first falls in the nm window. An empty list gives "".
   */
  public String getFormatedRange() {
    if (size() == 0) {
      return "";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(getFormated(0));
      sb.append(" - ");
      sb.append(getFormated(size() - 1));
      if (isNumber() && isNm()) {
        sb.append(" nm");
      }
      return sb.toString();
    }
  }

  /**
   * Judged by the first label alone, using the same exclusive 100..10000 window as
   * getFormatedRange(int).
   */
  public boolean isNm() {
    if (bandNames.size() > 0) {
      String first = bandNames.get(0);
      if (RtDataFormat.isNumber(first)) {
        double firstD = RtDataFormat.toNumber(first);
        return (firstD > 100 && firstD < 10000);
      }
    }
    return false;
  }

  /**
   * Are all band names numbers?
   */
  public boolean isNumber() {
    // An empty list counts as all-numeric.
    for (String str : this) {
      if (!RtDataFormat.isNumber(str)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Includes every label from the closest start index to the closest stop index; when stop's index
   * is below start's, the result is empty.
   */
  public BandNames getClosestRange(String start, String stop) {
    int startIdx = closestIndexOf(start);
    int stopIdx = closestIndexOf(stop);
    List<String> otherList = new ArrayList<String>();
    for (int i = startIdx; i <= stopIdx; i++) {
      otherList.add(get(i));
    }
    return new BandNames(otherList);
  }

  public boolean[] getWaterAbsoptionIndexes() {
    return getMatchingIndexes(WATER_ABSORPTION_RANGES);
  }

  /**
   * Gives one flag per band, with inclusive bounds. Values below 10 are taken as micrometres, so
   * 1.4 becomes 1400, which falls inside 1320..1500.
   */
  public boolean[] getMatchingIndexes(float[][] ranges) {
    float[] wavelength = toFloatArray();
    boolean[] matching = new boolean[wavelength.length];
    for (int i = 0; i < wavelength.length; i++) {
      float waved = wavelength[i];
      if (waved < 10) {
        // treat as um -> nm
        waved *= 1000;
      }
      for (float[] limit : ranges) {
        if (waved >= limit[0] && waved <= limit[1]) {
          matching[i] = true;
          break;
        }
      }
    }
    return matching;
  }

  /**
   * Picks labels by index in map order, and duplicates are allowed; out-of-range entries become
   * "Band n". A null map returns this same object, not a copy.
   */
  public BandNames fromBands(int[] bandMap) {
    if (bandMap != null) {
      ArrayList<String> tmp = new ArrayList<String>();
      for (int i = 0; i < bandMap.length; i++) {
        tmp.add(get(bandMap[i]));
      }
      return new BandNames(tmp);
    } else {
      return this;
    }
  }

  public float[] getRange() {
    return new float[] {getValue(0), getValue(size() - 1)};
  }

  /**
   * Uses the first and last elements as bounds, for example {400, 950}.
   */
  public boolean intersectsRange(float[] range) {
    return intersectsRange(range[0], range[range.length - 1]);
  }

  /**
   * Bounds are inclusive; a single band inside is enough.
   */
  public boolean intersectsRange(float start, float end) {
    float[] currentRange = toFloatArray();

    if (bandNames.isEmpty()) {
      return false;
    } else {
      // Return true if some band name is inside the range
      for (float cv : currentRange) {
        if (cv >= start && cv <= end) {
          return true;
        }
      }
      return false;
    }
  }

  public boolean isWithinRange(float[] range) {
    return isWithinRange(range[0], range[range.length - 1]);
  }

  /**
   * Bounds are inclusive; a single band outside fails the test.
   */
  public boolean isWithinRange(float start, float end) {
    float[] currentRange = toFloatArray();

    if (bandNames.isEmpty()) {
      return false;
    } else {
      // Return false if some band names are outside the range
      for (float cv : currentRange) {
        if (cv < start || cv > end) {
          return false;
        }
      }
      return true;
    }
  }

  public static BandNames fromWavelength(float[] wavelength) {
    ArrayList<String> tmp = new ArrayList<String>();
    for (int i = 0; i < wavelength.length; i++) {
      tmp.add(RtDataFormat.toString(wavelength[i]));
    }
    return new BandNames(tmp);
  }

  /**
   * A null input passes through as null.
   */
  public static BandNames fromEvinceLayerNames(String[] wavelengths) {
    if (wavelengths == null) {
      return null;
    } else {
      return new BandNames(Arrays.asList(wavelengths));
    }
  }

  /**
   * Splits each line on whitespace and keeps the only token, or the second one, so "3 550.5" gives
   * "550.5". Leading spaces produce an empty first token, so "  550" also gives "550", and an
   * empty line adds an empty label. An IOException is rethrown unchecked.
   */
  public static BandNames fromBandFile(File file) {
    List<String> nameList = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line = null;
      while ((line = reader.readLine()) != null) {
        String[] split = line.split("\\s+");
        if (split.length == 1) {
          nameList.add(split[0]);
        } else {
          nameList.add(split[1]);
        }
      }
      return new BandNames(nameList);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Uses only frame stack 0, and concatenates its model frames' labels in frame order.
   */
  public static BandNames fromModelFrames(RtFrameStackList frameStacks) {
    List<String> bandsList = new ArrayList<>();
    // Use the first frame stack to get band names
    for (RtModelFrame modelFrame : frameStacks.getFrameStack(0).getModelFrames()) {
      bandsList.addAll(modelFrame.getBandNames().bandNames);
    }
    return new BandNames(bandsList);
  }

  /**
   * Trims each piece, so "400; 500" gives "400" and "500".
   */
  public static BandNames fromSemiColonSeparatedWavelengthList(String bands) {
    return new BandNames(Arrays.asList(bands.split(";")).stream().map(String::trim)
        .collect(Collectors.toList()));
  }

  /**
   * The labels are the indexes as strings, "0" up to count - 1.
   */
  public static BandNames fromIndex(int count) {
    List<String> bandName = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      bandName.add("" + i);
    }
    return new BandNames(bandName);
  }

  public static BandNames fromRange(float start, float stop, int count) {
    List<String> bandName = new ArrayList<>();
    // Same spacing as the BandCount constructor. A count of 1 gives the single label start.
    float step = count > 1 ? (stop - start) / (count - 1) : 0f;
    for (int i = 0; i < count; i++) {
      float wavelength = start + step * i;
      bandName.add(RtDataFormat.toString(wavelength));
    }
    return new BandNames(bandName);
  }
}
