/*
 * Wraps a float ceiling for frame values and turns it into a factor that scales pixels to 0..1.
 * The value is given directly, derived from a bit shift, or found by scanning the RGB bands of
 * frames for the largest value, optionally rounded up to a common ceiling. maxPixelValue lowers
 * full-range powers of two by one, and inverted returns its reciprocal. fromFile takes the
 * bit-shift route for raw HySpex files and the scan otherwise.
 */
package se.telsatia.breeze.common.util.type;

import java.io.File;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;

/**
 * Maximum amount of signal (frame values), as 255 for regular images, 4095 for 12 bit values and up
 * to 16383 for 14 bit data.
 */
public class MaxSignal {
  public final float value;
  /**
   * 16383 is 2^14 - 1, the top of the 14-bit range.
   */
  public static final MaxSignal DEFAULT = new MaxSignal(16383);
  /**
   * Max signal used for visualization.
   */
  public static final MaxSignal ForVisualization = new MaxSignal(10);

  public MaxSignal(float value) {
    this.value = value;
  }

  public MaxSignal(List<? extends Frame> frames, RgbBands bands, boolean roundUp) {
    this.value = calcMaxValue(frames, bands, roundUp);
  }

  public MaxSignal(RawFile file, RgbBands bands, boolean roundUp) {
    this.value = calcMaxValueFromFile(file, bands, roundUp);
  }

  /**
   * Checks every column of every frame at each RGB band index. Because the maximum starts at 0,
   * empty or all-negative input gives 0, or 1 when roundUp is set.
   */
  private static float calcMaxValue(List<? extends Frame> frames, RgbBands bands, boolean roundUp) {
    float largestValue = 0;
    for (Frame frame : frames) {
      for (int col = 0; col < frame.columns.value; col++) {
        for (int row = 0; row < bands.size(); row++) {
          largestValue = Math.max(largestValue, frame.getReferenceValue(bands.get(row), col));
        }
      }
    }
    if (roundUp) {
      // round up to common value
      return roundToCommonMaxSignal(largestValue);
    } else {
      return largestValue;
    }
  }

  /**
   * The reader is given only the RGB band indexes, so each frame's rows are those bands, and at
   * most three are read. The try block closes the iterator.
   */
  public static float calcMaxValueFromFile(RawFile file, RgbBands bands, boolean roundUp) {
    float largestValue = 0;
    try (FrameReader.FrameIterator iterator = new FrameReader(file.file(), file.header(),
        bands.getArray(), false, FrameListFromRaw.Reduce.Original, file.getBadPixels())
            .iterator();) {
      while (iterator.hasNext()) {
        RawFrame frame = iterator.next();
        int numBands = Math.min(frame.rows.value, 3);
        for (int col = 0; col < frame.columns.value; col++) {
          for (int row = 0; row < numBands; row++) {
            largestValue = Math.max(largestValue, frame.getFrameValue(row, col));
          }
        }
      }
    }
    if (roundUp) {
      // round up to common value
      return roundToCommonMaxSignal(largestValue);
    } else {
      return largestValue;
    }
  }

  /**
   * Picks the smallest common ceiling at or above the value, for example 300 becomes 4095 and 0.5
   * becomes 1; values above 65535 stay as they are.
   */
  private static float roundToCommonMaxSignal(float largestValue) {
    // round up to common value
    if (largestValue <= 1) {
      return 1;
    } else if (largestValue <= 10) {
      return 10;
    } else if (largestValue <= 255) {
      return 255;
    } else if (largestValue <= 4095) {
      return 4095;
    } else if (largestValue <= 16383) {
      return 16383;
    } else if (largestValue <= 65535) {
      return 65535;
    } else {
      return largestValue;
    }
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof MaxSignal ? ((MaxSignal) obj).value == value : false);
  }

  @Override
  public String toString() {
    return RtDataFormat.toString(value);
  }

  /**
   * @return zero-safe inversed "pixel[0....1] = frame pixel * maxSignal.inverted()"
   */
  public float inverted() {
    // For a value of 16383 this returns 1/16383; for 256 it returns 1/255, because maxPixelValue
    // lowers 256 to 255.
    float max = maxPixelValue();
    if (max > 0) {
      return 1.0f / max;
    } else {
      return 0;
    }
  }

  /**
   * @return maxSignal, or maxSignal - 1 if it is at least 255 and a power of 2 (maxsignal for full
   *         bitrange pixel value)
   */
  public float maxPixelValue() {
    return getMaxPixelValue(value);
  }

  /**
   * If null -> use default value
   */
  public static MaxSignal getDefaultIfNull(MaxSignal maxSignal) {
    return (maxSignal == null ? DEFAULT : maxSignal);
  }

  public static boolean isValid(MaxSignal maxSignal) {
    // The accepted range is above 0 and up to 65536 inclusive.
    return (maxSignal != null && maxSignal.value > 0 && maxSignal.value <= 65536);
  }

  /**
   * Values below 255 are returned as given. Whole-number powers of two are lowered by one, so 4096
   * becomes 4095 and 65536 becomes 65535, while 4095 stays.
   */
  public static float getMaxPixelValue(float maxSignal) {
    float tmp = maxSignal;
    if (tmp < 255) {
      return tmp;
    } else if (tmp % 1 == 0) {
      int tmpi = (int) tmp;
      boolean powerOfTwo = ((tmpi & (tmpi - 1)) == 0);
      if (powerOfTwo) {
        tmp -= 1;
      }
    }
    return tmp;
  }

  public static MaxSignal fromBitShift(double bitshift) {
    // A bit shift of 4 gives 2^12 - 1 = 4095, and 0 gives 65535.
    return new MaxSignal((float) Math.pow(2, 16 - bitshift) - 1);
  }

  public static MaxSignal fromFile(File file, boolean roundUp) {
    RawFileImpl raw = new RawFileImpl(file);
    // On this path the header's bit shift decides the value, and roundUp has no effect.
    if (raw.getDataFormat().isRaw() && HySpexHelper.isHySpexFile(file)) {
      HySpexHeader header = new HySpexHeader(file);
      return fromBitShift(header.bitshift);
    }

    RawHeader header = raw.header();
    return new MaxSignal(raw, header.rgbBands(), roundUp);
  }
}
