/*
 * Rewrites a raw data file frame by frame into BIL interleave and saves an updated header for it.
 * Ignored sample values are replaced with zero, and header scaling and per-band gain are applied.
 * convert pulls frames from a FrameReader iterator and passes each through processIgnoreValues,
 * which dispatches on frame type to typed loops. Each frame then gets optional explicit scaling
 * and applyGain before RawFileFrameWriter writes it to a temp file, which is moved onto the
 * target. The header is then edited to drop the settings now applied to the data, and each step is
 * recorded in the audit trail. shouldConvert tells callers beforehand whether any of these steps
 * would apply.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;

public class RawFileConverter {

    /**
     * Writes the result back over the same raw file. The given header supplies only the ignore
     * values and gain; the inner method looks up the header again from the raw file.
     */
    public static void convert(BreezeProgress swt, File raw, RawHeader header, boolean keepWholeColumn,
            ImportReferenceManager.AuditTrail audit) {
        convert(swt, raw, raw, header.getDataIgnoreValues(), header.dataGainValues(), keepWholeColumn, audit);
    }

    public static void convert(BreezeProgress swt, File raw, File newRaw, List<Float> ignoreValues, float[] dataGain,
            boolean keepWholeColumn, ImportReferenceManager.AuditTrail audit) {
        // The header found from the raw file drives everything below, and its frame count sets the
        // progress maximum (one step per frame).
        RawHeader header = RawHeader.findByRaw(raw);
        swt.setInfoText("Converting and processing data");
        swt.setMaximumAndReset(header.frameCount().value);
        // Frames go to a temp file because raw and newRaw can be the same file, which is still
        // being read while writing.
        File temp = FileHelper.createTempFileInWorkspace("raw");
        ByteBuffer rawHeader = FrameListFromRaw.readRawHeader(raw, header);
        Double scaling = header.getScaling();
        boolean hasScaling = scaling != null;
        boolean hasGain = dataGain != null && dataGain.length > 0;
        boolean hasIgnoreValues = ignoreValues != null && ignoreValues.size() > 0;
        float[] ignoreValuesArr = hasIgnoreValues ? ArrayUtils.toPrimitive(ignoreValues.toArray(new Float[] {})) : null;
        // Scaling and gain both multiply samples by float factors, so either one forces 4-byte
        // float output. Without them the source sample size is kept.
        DataSize dataSize = hasScaling || hasGain ? DataSize.FLOAT_4 : header.dataSize();

        int csize = header.pixelWidth().value;
        int bands = header.bandCount().value;

        // Allocated once and reused for every frame, but only in whole-column mode. Otherwise it
        // stays null and the process methods never touch it.
        boolean[] ignoredCols = null;
        if (hasIgnoreValues && keepWholeColumn) {
            ignoredCols = new boolean[csize];
        }

        try (RawFileFrameWriter writer = new RawFileFrameWriter(temp, header.bandCount(), header.pixelWidth(),
                dataSize);
                FrameReader.FrameIterator frameIterator = new FrameReader(raw, header, new BadPixels()).iterator();) {
            if (hasScaling && hasIgnoreValues) {
                // Scaling is applied explicitly after the ignored values have been replaced
                frameIterator.explicitAddScaling = true;
            }

            // Raw header bytes, when present, are written before any frame, so they stay ahead of
            // the data in the output.
            if (rawHeader != null) {
                writer.writeHeader(rawHeader);
            }
            while (frameIterator.hasNext()) {
                RawFrame frame = frameIterator.next();

                if (hasIgnoreValues) {
                    processIgnoreValues(frame, ignoreValuesArr, keepWholeColumn, bands, csize, ignoredCols);
                    // Scaling is applied by multiplying by the reciprocal; a scaling of 1000
                    // multiplies every sample by 0.001. The cast needs the iterator to yield
                    // FloatFrame whenever explicitAddScaling is set.
                    if (frameIterator.explicitAddScaling) {
                        applyScaling(((FloatFrame) frame).origframe, 1.0F / scaling.floatValue());
                    }
                }
                if (hasGain) {
                    // Reassigned because non-float frames come back as a new FloatFrame.
                    frame = applyGain(frame, dataGain, bands, csize);
                }
                writer.writeFrame(frame);
                swt.incStep();
            }
        }

        // Runs after the try block, so the writer and iterator are both closed before the temp
        // file replaces newRaw.
        FileHelper.moveFile(temp, newRaw);

        // Working copies of the description and the header parser lose the keys for steps now
        // built into the data. "data ignore value" is removed only when ignore values were
        // replaced, and "scaling" only when scaling was applied. This way the saved header no
        // longer asks for them.
        Description hd = new Description(header.getDescription());
        RtHdrParser hdr = header.getParser();

        if (hasGain) {
            audit.audit("Applied data gain values from RAW header");
        }
        if (hasIgnoreValues) {
            audit.audit("Replaced ignored values with zero");
            hdr.remove("data ignore value");
        }
        if (hasScaling) {
            audit.audit("Applied scaling value");
            hd.remove("scaling");
        }
        // The output is always BIL; the audit entry is added only when the source used another
        // interleave.
        if (!header.interleave().equals(RtInterleave.BIL)) {
            audit.audit("Converted data to bil");
        }

        header.setDescription(hd.toString());
        header.setInterleave(RtInterleave.BIL);
        // Points the header at a ".hdr" file named after newRaw in newRaw's folder, then records
        // the possibly changed data size before saving.
        header.setFile(new File(newRaw.getParentFile(), FileHelper.getFileName(newRaw) + ".hdr"));
        header.setDataSize(dataSize);
        header.save(new ExtraHeaderValues(hdr));
    }

    /**
     * Multiplies every sample of every band in place; convert passes the reciprocal of the header
     * scaling.
     */
    private static void applyScaling(float[][] frame, float scaling) {
        for (int b = 0; b < frame.length; b++) {
            float[] bandData = frame[b];
            for (int i = 0; i < bandData.length; i++) {
                bandData[i] *= scaling;
            }
        }
    }

    /**
     * Band p uses gain[p], and bands past the end of the gain array use 1.0. Float frames are
     * changed in place and returned. Every other frame type is copied into a new FloatFrame with
     * the same rows, columns and band names.
     */
    private static RawFrame applyGain(RawFrame frame, float[] gain, int bands, int pixels) {
        if (frame instanceof FloatFrame) {
            FloatFrame f = (FloatFrame) frame;
            float[][] input = f.origframe;
            for (int p = 0; p < bands; p++) {
                float gv = p < gain.length ? gain[p] : 1.0F;
                float[] inputRow = input[p];
                for (int i = 0; i < pixels; i++) {
                    inputRow[i] = inputRow[i] * gv;
                }
            }
            return f;
        } else {
            FloatFrame output = (FloatFrame) RawFrame.createFrame(DataSize.FLOAT_4, frame.getRows(), frame.getColumns(),
                    frame.getBandNames());
            float[][] ooriginframe = output.origframe;
            if (frame instanceof ShortFrame) {
                ShortFrame input = (ShortFrame) frame;
                short[][] iorigframe = input.origframe;
                for (int p = 0; p < bands; p++) {
                    float gv = p < gain.length ? gain[p] : 1.0F;
                    short[] inputRow = iorigframe[p];
                    float[] outputRow = ooriginframe[p];
                    for (int i = 0; i < pixels; i++) {
                        // Masking reads the short as unsigned, so a stored -1 counts as 65535
                        // before gain; with gain 0.5 that gives 32767.5.
                        outputRow[i] = (inputRow[i] & 0xFFFF) * gv;
                    }
                }
            } else if (frame instanceof ByteFrame) {
                ByteFrame input = (ByteFrame) frame;
                byte[][] iorigframe = input.origframe;
                for (int p = 0; p < bands; p++) {
                    float gv = p < gain.length ? gain[p] : 1.0F;
                    byte[] inputRow = iorigframe[p];
                    float[] outputRow = ooriginframe[p];
                    for (int i = 0; i < pixels; i++) {
                        // Bytes are read as unsigned, so a stored -1 counts as 255 before the gain
                        // is applied.
                        outputRow[i] = (inputRow[i] & 0xFF) * gv;
                    }
                }
            } else {
                for (int p = 0; p < bands; p++) {
                    float gv = p < gain.length ? gain[p] : 1.0F;
                    float[] outputRow = ooriginframe[p];
                    for (int i = 0; i < pixels; i++) {
                        // Any other frame type is read through getFrameValue, band by band.
                        outputRow[i] = frame.getFrameValue(p, i) * gv;
                    }
                }
            }
            return output;
        }
    }

    /**
     * Typed frames are handled by direct array access; any other Frame goes through getFrameValue
     * and setFrameValue.
     */
    private static void processIgnoreValues(Frame frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        if (frame instanceof FloatFrame) {
            FloatFrame f = (FloatFrame) frame;
            processFloat(f.origframe, ignoreValues, keepWholeColumn, bands, csize, ignoredCols);
        } else if (frame instanceof ShortFrame) {
            ShortFrame f = (ShortFrame) frame;
            processShort(f.origframe, ignoreValues, keepWholeColumn, bands, csize, ignoredCols);
        } else if (frame instanceof ByteFrame) {
            ByteFrame f = (ByteFrame) frame;
            processByte(f.origframe, ignoreValues, keepWholeColumn, bands, csize, ignoredCols);
        } else if (frame instanceof DoubleFrame) {
            DoubleFrame f = (DoubleFrame) frame;
            processDouble(f.origframe, ignoreValues, keepWholeColumn, bands, csize, ignoredCols);
        } else {
            processGeneric(frame, ignoreValues, keepWholeColumn, bands, csize, ignoredCols);
        }

    }

    /**
     * Without keepWholeColumn, each matching sample is zeroed on its own. With it, a first pass
     * marks every column where any band matches, and a second pass zeroes that column in every
     * band. With 4 columns and a match only in band 2, column 1, column 1 becomes zero in all
     * bands.
     */
    private static void processFloat(float[][] frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        if (!keepWholeColumn) {
            for (int p = 0; p < bands; p++) {
                float[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    float value = row[i];
                    if (isIgnored(value, ignoreValues)) {
                        row[i] = 0;
                    }
                }
            }
        } else {
            // Cleared on each call so that marks from the previous frame don't carry over.
            Arrays.fill(ignoredCols, false);
            boolean foundOne = false;
            for (int p = 0; p < bands; p++) {
                float[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    float value = row[i];
                    if (isIgnored(value, ignoreValues)) {
                        ignoredCols[i] = true;
                        foundOne = true;
                    }
                }
            }

            // The second pass runs only when the first pass found a match.
            if (foundOne) {
                for (int p = 0; p < bands; p++) {
                    float[] row = frame[p];
                    for (int i = 0; i < csize; i++) {
                        if (ignoredCols[i]) {
                            row[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void processShort(short[][] frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        // Ignore values are narrowed to short through int, so 65535 becomes -1 and matches a
        // stored 0xFFFF sample; a fraction such as 2.7 becomes 2.
        short[] ignoreValuesShort = new short[ignoreValues.length];
        for (int i = 0; i < ignoreValues.length; i++) {
            ignoreValuesShort[i] = (short) ignoreValues[i];
        }
        if (!keepWholeColumn) {
            for (int p = 0; p < bands; p++) {
                short[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    short value = row[i];
                    if (isIgnored(value, ignoreValuesShort)) {
                        row[i] = 0;
                    }
                }
            }
        } else {
            Arrays.fill(ignoredCols, false);
            boolean foundOne = false;
            for (int p = 0; p < bands; p++) {
                short[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    short value = row[i];
                    if (isIgnored(value, ignoreValuesShort)) {
                        ignoredCols[i] = true;
                        foundOne = true;
                    }
                }
            }

            if (foundOne) {
                for (int p = 0; p < bands; p++) {
                    short[] row = frame[p];
                    for (int i = 0; i < csize; i++) {
                        if (ignoredCols[i]) {
                            row[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void processByte(byte[][] frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        // Same narrowing for bytes: 255 becomes -1, and 2.7 becomes 2.
        byte[] ignoreValuesByte = new byte[ignoreValues.length];
        for (int i = 0; i < ignoreValues.length; i++) {
            ignoreValuesByte[i] = (byte) ignoreValues[i];
        }

        if (!keepWholeColumn) {
            for (int p = 0; p < bands; p++) {
                byte[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    byte value = row[i];
                    if (isIgnored(value, ignoreValuesByte)) {
                        row[i] = 0;
                    }
                }
            }
        } else {
            Arrays.fill(ignoredCols, false);
            boolean foundOne = false;
            for (int p = 0; p < bands; p++) {
                byte[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    byte value = row[i];
                    if (isIgnored(value, ignoreValuesByte)) {
                        ignoredCols[i] = true;
                        foundOne = true;
                    }
                }
            }

            if (foundOne) {
                for (int p = 0; p < bands; p++) {
                    byte[] row = frame[p];
                    for (int i = 0; i < csize; i++) {
                        if (ignoredCols[i]) {
                            row[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void processDouble(double[][] frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        if (!keepWholeColumn) {
            for (int p = 0; p < bands; p++) {
                double[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    // Double samples are narrowed to float before comparing, so matching happens
                    // at float precision.
                    float value = (float) row[i];
                    if (isIgnored(value, ignoreValues)) {
                        row[i] = 0;
                    }
                }
            }
        } else {
            Arrays.fill(ignoredCols, false);
            boolean foundOne = false;
            for (int p = 0; p < bands; p++) {
                double[] row = frame[p];
                for (int i = 0; i < csize; i++) {
                    float value = (float) row[i];
                    if (isIgnored(value, ignoreValues)) {
                        ignoredCols[i] = true;
                        foundOne = true;
                    }
                }
            }

            if (foundOne) {
                for (int p = 0; p < bands; p++) {
                    double[] row = frame[p];
                    for (int i = 0; i < csize; i++) {
                        if (ignoredCols[i]) {
                            row[i] = 0;
                        }
                    }
                }
            }
        }
    }

    private static void processGeneric(Frame frame, float[] ignoreValues, boolean keepWholeColumn, int bands,
            int csize, boolean[] ignoredCols) {
        if (!keepWholeColumn) {
            for (int p = 0; p < bands; p++) {
                for (int i = 0; i < csize; i++) {
                    // Values are read and zeroed through the Frame accessors, one band and column
                    // at a time.
                    float value = frame.getFrameValue(p, i);
                    if (isIgnored(value, ignoreValues)) {
                        frame.setFrameValue(p, i, 0);
                    }
                }
            }
        } else {
            Arrays.fill(ignoredCols, false);
            boolean foundOne = false;
            for (int p = 0; p < bands; p++) {
                for (int i = 0; i < csize; i++) {
                    float value = frame.getFrameValue(p, i);
                    if (isIgnored(value, ignoreValues)) {
                        ignoredCols[i] = true;
                        foundOne = true;
                    }
                }
            }

            if (foundOne) {
                for (int p = 0; p < bands; p++) {
                    for (int i = 0; i < csize; i++) {
                        if (ignoredCols[i]) {
                            frame.setFrameValue(p, i, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Exact equality, so a NaN ignore value never matches anything.
     */
    private static boolean isIgnored(float value, float[] ignoreValues) {
        for (int i = 0; i < ignoreValues.length; i++) {
            if (value == ignoreValues[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIgnored(short value, short[] ignoreValues) {
        for (int i = 0; i < ignoreValues.length; i++) {
            if (value == ignoreValues[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIgnored(byte value, byte[] ignoreValues) {
        for (int i = 0; i < ignoreValues.length; i++) {
            if (value == ignoreValues[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the data isn't BIL, has scaling, has ignore values that the action says to
     * replace, or has any non-null gain array. A non-null empty gain array still returns true,
     * although convert skips gain for an empty array.
     */
    public static boolean shouldConvert(RawHeader header, PPImportData.DataIgnoreAction dataIgnoreAction) {
        if (!header.interleave().equals(RtInterleave.BIL)) {
            return true;
        }
        if (header.hasScaling()) {
            return true;
        }
        List<Float> ignoreValues = header.getDataIgnoreValues();
        boolean importRemove = dataIgnoreAction.replace() && ignoreValues != null && ignoreValues.size() > 0;
        if (importRemove) {
            return true;
        }
        float[] gain = header.dataGainValues();
        if (gain != null) {
            return true;
        }

        return false;
    }
}
