/*
 * Holds a calibrated reflectance target as ordered band/intensity pairs and turns it into per-band
 * reference values by interpolating at each wavelength. Built targets are cached per band set. The
 * pairs can be written out as one semicolon argument string or loaded from a target file. A loaded
 * file is read as a raw frame file, as a multi-reference text file, or as plain text with one
 * delimited pair per row or a band-count block. Every loaded intensity goes through
 * BandIntensity.from, which rescales percentages to fractions.
 */
package se.telsatia.breeze.hardware;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.unmixing.IResampler;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;

public class CalibratedReflectanceTargetList implements Iterable<CalibratedReflectanceTargetList.BandIntensity> {
    /**
     * Entries keep insertion order and are never sorted. The private interpolate takes the first
     * entry whose band exceeds the wavelength, so it only brackets correctly when the bands
     * ascend.
     */
    private final List<BandIntensity> list = new ArrayList<>();
    /**
     * A target is built once for each BandNames key. Later add calls do not rebuild targets that
     * are already cached.
     */
    private final HashMap<BandNames, RtReferenceTarget> bandHashMap = new HashMap<>();

    public void add(int band, float intensity) {
        add(new BandIntensity(band, intensity));
    }

    public void add(BandIntensity bandIntensity) {
        list.add(bandIntensity);
    }

    public int size() {
        return list.size();
    }

    public BandIntensity get(int index) {
        return list.get(index);
    }

    @Override
    public Iterator<BandIntensity> iterator() {
        return list.iterator();
    }

    public RtReferenceTarget getReferenceTarget(BandNames bandNames) {

        RtReferenceTarget rtReferenceTarget = bandHashMap.get(bandNames);
        if (rtReferenceTarget == null) {
            rtReferenceTarget = new RtReferenceTarget(interpolate(bandNames));
            bandHashMap.put(bandNames, rtReferenceTarget);
        }

        return rtReferenceTarget;
    }

    /**
     * Each band name is parsed as a float wavelength and interpolated on its own, so the result
     * has one value per band, in band-name order.
     */
    public float[] interpolate(BandNames bandNames) {
        float[] result = new float[bandNames.size()];
        for (int i = 0; i < bandNames.size(); i++) {
            float wavelength = RtDataFormat.toNumberFloat(bandNames.get(i));
            result[i] = interpolate(wavelength);
        }
        return result;
    }

    /**
     * Example with entries (400, 0.2) and (500, 0.4): a wavelength of 450 hands both points to the
     * linear resampler, 350 returns 0.2 (the first intensity is held), and 600 falls through and
     * returns 0.4 (the last intensity is held).
     */
    private float interpolate(float wavelength) {
        // With no entries, the wavelength itself is returned as the value.
        if (list.isEmpty()) {
            return wavelength;
        }

        IResampler.LinearResampler resampler = new IResampler.LinearResampler();

        for (int i = 0; i < list.size(); i++) {
            int referenceBand = list.get(i).band;
            if (referenceBand > wavelength) {

                float intensity1 = list.get(i).intensity;
                if (i > 0) {
                    int referenceBand0 = list.get(i - 1).band;
                    float intensity0 = list.get(i - 1).intensity;
                    // If the previous band is equal or larger, the resampler is skipped and the
                    // upper entry's intensity is returned as it stands.
                    if (referenceBand > referenceBand0) {
                        return resampler.interpolate(referenceBand0, referenceBand, intensity0, intensity1, wavelength);
                    }
                }
                return intensity1;
            }
        }
        return list.get(list.size() - 1).intensity;
    }

    /**
     * Writes band and intensity alternately, all joined by semicolons, as in b1;i1;b2;i2. The
     * separator goes only between entries, so there is no leading or trailing semicolon.
     */
    public String toArgument() {
        StringBuffer b = new StringBuffer();
        for (BandIntensity bandIntensity : list) {
            if (b.length() > 0) {
                b.append(";");
            }
            b.append(RtDataFormat.toString(bandIntensity.band));
            b.append(";");
            b.append(RtDataFormat.toString(bandIntensity.intensity));
        }
        return b.toString();
    }

    public static CalibratedReflectanceTargetList fromTargetFile(File rawFile) {
        return fromTargetFile(rawFile, 0);
    }

    /**
     * Returns null for a null or missing file and wraps an IOException in a RuntimeException. A
     * frame index beyond the frames or references in the file makes the list lookup throw.
     */
    public static CalibratedReflectanceTargetList fromTargetFile(File rawFile, int frame) {
        if (rawFile == null || !rawFile.exists()) {
            return null;
        }
        try {
            CalibratedReflectanceTargetList list = new CalibratedReflectanceTargetList();

            // For raw files, band i takes the value at (0, i) of the chosen frame.
            if (PPImportDataHelper.isRawFile(rawFile)) {
                RawFileImpl rawFileReader = new RawFileImpl(rawFile);
                List<RawFrame> rawFrames = rawFileReader.readFrames();

                BandNames bandNames = rawFileReader.header().bandNames();

                for (int i = 0; i < bandNames.size(); i++) {
                    list.add(BandIntensity.from(bandNames.get(i), rawFrames.get(frame).getFrameValue(0, i)));
                }
            } else {
                List<String> allRows = Files.readAllLines(rawFile.toPath(), Charset.defaultCharset());
                // Only the first row decides the multi-reference format, so an empty text file
                // fails at this lookup.
                if (Reference.isMultiple(allRows.get(0))) {
                    ArrayList<Reference> referenceList = new ArrayList<>();
                    Reference.readMultiple(allRows, referenceList);

                    // Here the frame index picks one reference out of the file rather than a raw
                    // frame.
                    Reference reference = referenceList.get(frame);

                    float[] wavelength = reference.getWavelength();
                    FloatMatrix photonCounts = reference.getMatrix();

                    for (int i = 0; i < wavelength.length; i++) {
                        list.add(BandIntensity.from(RtDataFormat.toString(wavelength[i]), photonCounts.get(i, 0)));
                    }

                } else {
                    // The text layouts start at the first row that is mostly digits, which skips
                    // any header rows.
                    int line = getFirstLineWithData(allRows);
                    String differLine = allRows.get(line);
                    String delimiter = getDelimiter(differLine);
                    if (delimiter == null) {
                        // A line with no delimiter is a band count N, followed by N band lines and
                        // then N intensity lines. This layout is read from the row after the
                        // detected data line.
                        int bandCount = Integer.parseInt(differLine);
                        // Example: if row 1 holds "3", bands are read from rows 2 to 4 and
                        // intensities from rows 5 to 7, so row l pairs with row l + 3.
                        for (int l = line + 1; l <= line + bandCount; l++) {
                            list.add(BandIntensity.from(allRows.get(l), allRows.get(l + bandCount)));
                        }
                    } else {
                        // Every row from the data row onward is split, and rows that do not give
                        // exactly two fields are silently dropped.
                        for (int l = line; l < allRows.size(); l++) {
                            String[] bandLine = allRows.get(l).split(delimiter);
                            if (bandLine.length == 2) {
                                list.add(BandIntensity.from(bandLine[0], bandLine[1]));
                            }
                        }
                    }
                }
            }

            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A row counts as data when over half of its trimmed characters are digits. "400;95.2" has 6
     * digits in 8 characters (0.75), so it is data. A blank row gives 0/0, which is NaN, fails the
     * comparison and is skipped.
     */
    private static int getFirstLineWithData(List<String> allRows) {
        for (int i = 0; i < allRows.size(); i++) {
            String line = allRows.get(i).trim();
            int digits = 0;
            for (char c : line.toCharArray()) {
                if (Character.isDigit(c)) {
                    digits++;
                }
            }
            if ((double) digits / line.length() > 0.5) {
                return i;
            }
        }
        throw new RuntimeException("No data found in reflectance target calibration file");
    }

    /**
     * A semicolon wins. A comma counts only when a dot is also present, so "400,95.2" gives ","
     * while "400,95" gives null and is then parsed as a band count.
     */
    private static String getDelimiter(String line) {
        if (line.contains(";")) {
            return ";";
        }
        if (line.contains(",") && line.contains(".")) {
            return ",";
        }
        return null;
    }

    public static class BandIntensity {
        public final int band;
        public final float intensity;

        public BandIntensity(int band, float intensity) {
            this.band = band;
            this.intensity = intensity;
            // The fields are assigned first, but a NaN intensity still makes construction fail, so
            // no NaN pair enters a list.
            if (Float.isNaN(intensity)){
                throw new IllegalArgumentException("Reference target value for band: " + band + " is NaN");
            }
        }

        public static BandIntensity from(String bandStr, String intensityStr) {
            return from(bandStr, RtDataFormat.toNumberFloat(intensityStr));
        }

        /**
         * Any intensity above 1 is taken as a percentage. For example, 95.2 becomes 0.952, while
         * exactly 1 stays 1.
         */
        public static BandIntensity from(String bandStr, float intensity) {
            if (intensity > 1) {
                intensity *= 0.01f;
            }
            return new BandIntensity(RtDataFormat.toNumberInt(bandStr), intensity);
        }
    }

}
