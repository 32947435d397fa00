/*
 * Holds the maximum signal level of image data as a float. The level is given directly, read as
 * the largest value across the RGB bands of frames or of a raw file, or derived from a HySpex
 * header bit shift. The corrected and roundUp paths snap a measured maximum up to the first of 1,
 * 10, 255, 4095, 16383 or 65535 that it does not exceed. maxPixelValue and inverted turn the level
 * into the top pixel value and its reciprocal.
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

public class MaxSignal {
    
    /**
     * Returned by getDefaultIfNull in place of a null MaxSignal.
     */
    public final static MaxSignal DEFAULT = new MaxSignal(16383f);
    public final static MaxSignal ForVisualization = new MaxSignal(10f);
    
    public final float value;

    public MaxSignal(float value) {
        this.value = value;
    }    
    
    public MaxSignal(List<? extends Frame> frames, RgbBands rgbBands, boolean corrected) {
        this.value = calcMaxValue(frames, rgbBands, corrected);
    }
    
    /**
     * Reads reference values over every band in rgbBands, unlike the two-argument overload below.
     */
    private static float calcMaxValue(List<? extends Frame> frames, RgbBands rgbBands, boolean corrected) {
        float maxVal = 0;
        for (Frame frame : frames) {
            for (int col = 0; col < frame.columns.value; col++) {
                for (int b = 0; b < rgbBands.size(); b++) {
                    maxVal = Math.max(maxVal, frame.getReferenceValue(rgbBands.get(b), col));
                }
            }
        }
        // A measured 300 becomes 4095; values above 65535 are returned unchanged.
        if (corrected) {
            if (maxVal <= 1) {
                return 1;
            } else if (maxVal <= 10) {
                return 10;
            } else if (maxVal <= 255) {
                return 255;
            } else if (maxVal <= 4095) {
                return 4095;
            } else if (maxVal <= 16383) {
                return 16383;
            } else if (maxVal <= 65535) {
                return 65535;
            }
        }
        return maxVal;
    }
    
    public MaxSignal(List<? extends Frame> frames, RgbBands rgbBands) {
        this.value = calcMaxValue(frames, rgbBands);
    }
    
    private static float calcMaxValue(List<? extends Frame> frames, RgbBands rgbBands) {
        float maxVal = 0;
        for (Frame frame : frames) {
            for (int col = 0; col < frame.columns.value; col++) {
                // Only the first three band indices are read, and they use frame values rather
                // than reference values.
                for (int b = 0; b < 3; b++) {
                    maxVal = Math.max(maxVal, frame.getFrameValue(rgbBands.get(b), col));
                }
            }
        }
        return maxVal;
    }
    
    public MaxSignal(RawFile file, RgbBands rgbBands) {
        this.value = calcMaxValue(file, rgbBands);
    }
    
    public static float calcMaxValue(RawFile f, RgbBands rgbBands) {
        float maxVal = 0;
        // The reader is opened with the RGB band array and closed by try-with-resources, even if
        // reading throws.
        try (FrameReader.FrameIterator fr = new FrameReader(f.file(), f.header(), rgbBands.getArray(), false, FrameListFromRaw.Reduce.Original, f.getBadPixels()).iterator()) {
            while (fr.hasNext()) {
                RawFrame frame =fr.next();
                // Each frame's rows are the requested bands; at most three are read, fewer if the
                // frame has fewer rows.
                int bandLimit = Math.min(frame.rows.value,3);
                for (int col = 0; col < frame.columns.value; col++) {
                    for (int row = 0; row < bandLimit; row++) {
                        maxVal = Math.max(maxVal, frame.getFrameValue(row, col));
                    }
                }
            }
        }
        return maxVal;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MaxSignal && ((MaxSignal) other).value == value;
    }

    @Override
    public String toString() {
        return RtDataFormat.toString(value);
    }
    
    public float inverted() {
        float maxPixelValue = maxPixelValue();
        // A zero or negative maximum gives 0 instead of a division by zero; 65536 gives 1/65535.
        if (maxPixelValue > 0) {
            return 1f / maxPixelValue;
        } else {
            return 0;
        }
    }

    public float maxPixelValue() {	
        return getMaxPixelValue(value);
    }

    public static MaxSignal getDefaultIfNull(MaxSignal maxSignal) {
        if (maxSignal == null) {
            return MaxSignal.DEFAULT;
        } else {
            return maxSignal;
        }		
    }

    public static boolean isValid(MaxSignal maxSignal) {
        // The upper bound 65536 is inclusive.
        return maxSignal != null && maxSignal.value > 0 && maxSignal.value <= 65536;
    }

    public static float getMaxPixelValue(float maxSignal) {
        // Below 255 the value is returned as is; a whole power of two such as 4096 or 65536 gives
        // one less, and any other value, such as 4095, stays unchanged.
        if (maxSignal < 255) {
            return maxSignal;
        } else if (maxSignal % 1 == 0) {
            int maxSignalI = (int)maxSignal;
            // For a positive n, n & (n-1) is zero only when n is a power of two.
            if ((maxSignalI & (maxSignalI-1)) == 0) {
                return maxSignalI-1;
            }
        }
        return maxSignal;
    }

    public static MaxSignal fromBitShift(double bitShift) {
        // 2^(16 - bitShift) - 1, so a bit shift of 2 gives 16383.
        return new MaxSignal((float)(Math.pow(2, 16-bitShift)) - 1f);
    }

    public static MaxSignal fromFile(File file) {
        RawFileImpl rawFile = new RawFileImpl(file);
        // HySpex raw files take their maximum from the header bit shift without reading frames;
        // any other file is scanned through its header's RGB bands.
        if (rawFile.getDataFormat().isRaw() && HySpexHelper.isHySpexFile(file)) {
            HySpexHeader hySpexHeader = new HySpexHeader(file);
            return fromBitShift(hySpexHeader.bitshift);
        } else {
            RawHeader rawHeader = rawFile.header();
            return new MaxSignal(rawFile, rawHeader.rgbBands());
        }
    }

    /**
     * As fromFile(File); with roundUp, a maximum read from the frames is raised to the next common
     * full scale (1, 10, 255, 4095, 16383 or 65535). A HySpex file keeps its bit shift maximum.
     */
    public static MaxSignal fromFile(File file, boolean roundUp) {
        MaxSignal maxSignal = fromFile(file);
        // Repeats fromFile's HySpex test so that a bit-shift maximum is never rounded up.
        if (!roundUp || (new RawFileImpl(file).getDataFormat().isRaw() && HySpexHelper.isHySpexFile(file))) {
            return maxSignal;
        }
        // For example, 300 becomes 4095; a maximum above 65535 matches no entry and is returned
        // unchanged.
        for (float fullScale : new float[] {1, 10, 255, 4095, 16383, 65535}) {
            if (maxSignal.value <= fullScale) {
                return new MaxSignal(fullScale);
            }
        }
        return maxSignal;
    }
}
