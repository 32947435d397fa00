/*
 * Reads a raw file into frames whose every value is replaced by the negative natural log of that
 * value, and parses each header band name into a float wavelength. The frames and wavelengths then
 * move together: crop finds the band range inside a lower and upper border by scanning the
 * wavelengths, copies those rows from each frame's first matrix into new frames, and returns them
 * as a new Sample.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;

public class Sample {

    private final List<RtFrame> frames;
    public float[] wavelength;

    public Sample(File file) {
        RawFile rawFile = new RawFileImpl(file);
        FrameListFromRaw frameList = new FrameListFromRaw(file);

        RawHeader f = rawFile.header();


        // One wavelength per header band, so index i here matches band i in the frames.
        wavelength = new float[f.bandCount().value];
        BandNames bn = f.bandNames();
        for (int i = 0; i < wavelength.length; i++) {
            wavelength[i] = RtDataFormat.toNumberFloat(bn.get(i));
        }

        frames = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            RtFrame rtFrame = new RtFrame(frameList.get(i), 1);

            for (int x = 0; x < rtFrame.getColumns().value; x++) {
                for (int y = 0; y < rtFrame.getRows().value; y++) {
                    // Values at or below 0.001, including zero and negatives, are clamped before
                    // the log, so they all become about 6.91; a value of 1.0 becomes 0 and 0.5
                    // becomes about 0.69.
                    float value = rtFrame.getFrameValue(y, x);

                    //Math.max() to prevent NaN:s
                    rtFrame.setFrameValue(y, x, (float) -Math.log((float) Math.max(0.001, value)));
                }
            }
            frames.add(rtFrame);
        }

    }

    /**
     * Stores the given list and array by reference, so later changes to either show through this
     * Sample.
     */
    public Sample(List<RtFrame> frames, float[] wavelength) {
        this.frames = frames;
        this.wavelength = wavelength;
    }

    public List<RtFrame> getFrames() {
        return frames;
    }

    public void showImage() {
        PlotDialog.show(frames);

    }

    /**
     * Bands are taken as matrix rows: each new frame has crop.length rows and the source frame's
     * column count.
     */
    public Sample crop(int[] border) {
        int[] startEnd = wavelengthStartEnd(border, wavelength);

        float[] crop = wavelengthCrop(startEnd, wavelength);

        List<RtFrame> cropped = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            RtFrame f = frames.get(i);

            RtFrame f2 = new RtFrame(new FloatMatrix(crop.length, f.columns.value), 1);


            copyRegion(f.getMatrix(0), f2.getMatrix(0), startEnd);


            cropped.add(f2);

        }
        return new Sample(cropped, crop);

    }

    /**
     * start is the first index whose wavelength is at least borderIn[0], and end is the last index
     * whose wavelength is at most borderIn[1], which fits ascending wavelengths. For example,
     * wavelengths [900, 950, 1000, 1050] with border [940, 1010] give start 1 and end 2. start
     * stays -1 when no wavelength reaches the lower border.
     */
    public static int[] wavelengthStartEnd(int[] borderIn, float[] wavelength) {
        int start = -1;
        int end = 0;
        for (int i = 0; i < wavelength.length; i++) {

            if (wavelength[i] >= borderIn[0] && start < 0) {
                start = i;
            }
            if (wavelength[i] <= borderIn[1]) {
                end = i;
            }
        }
        return new int[]{start, end};
    }

    public static float[] wavelengthCrop(int[] startEnd, float[] wavelength) {
        // Inclusive range, so [1, 2] yields a length of 2.
        float[] cropped = new float[startEnd[1] - startEnd[0] + 1];
        int x = 0;
        for (int i = startEnd[0]; i <= startEnd[1]; i++) {
            cropped[x] = wavelength[i];
            x++;
        }
        return cropped;
    }

    /**
     * Copies source rows startEnd[0] through startEnd[1] into destination rows starting at 0, for
     * each destination column. The destination needs at least end - start + 1 rows and no more
     * columns than the source.
     */
    public static void copyRegion(FloatMatrix srcMat, FloatMatrix dstMat,
                                  int[] startEnd) {

        for (int x = 0; x < dstMat.columns; x++) {

            int count = 0;
            for (int i = startEnd[0]; i <= startEnd[1]; i++) {

                dstMat.put(count, x, srcMat.get(i, x));
                count++;
            }
        }
    }
}
