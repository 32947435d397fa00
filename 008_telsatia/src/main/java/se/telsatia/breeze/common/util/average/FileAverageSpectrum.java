/*
 * Computes the mean spectrum over the pixels inside a shape on a raw measurement file, reading one
 * frame per image row starting at the shape's top. If the measurement has references and the
 * settings request a conversion other than None, each frame goes through an RtFramePredictor first
 * and its converted float data is averaged. Otherwise short, float, byte or double raw frames are
 * summed directly, band by band. Each row is split across RtThreader workers that sum into local
 * arrays and merge into shared totals under a lock. The static gettingSpectrum flag makes getting
 * and update return early while either is running; perform itself does not check it.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class FileAverageSpectrum {
    /**
     * Set for the whole of getting or update; a call made while it is set returns null or does
     * nothing rather than waiting.
     */
    public static boolean gettingSpectrum = false;

    /**
     * Returns null when another computation is running, as well as in every null case of perform.
     */
    public static float[] getting(BreezeProgress progress, Measurement measurement, RtFramePredictor.RefSettings refSettings, Shape area) {
        if (gettingSpectrum) {
            return null;
        }
        gettingSpectrum = true;
        try {
            return perform(progress, measurement, refSettings, area);
        } finally {
            gettingSpectrum = false;
        }
    }

    /**
     * Throws if the measurement has no data. The loop iterates a copy of the list, so changes to
     * samples during the work do not affect it. A sample whose area yields no pixels gets a null
     * profile.
     */
    public static void update(BreezeProgress progress, Measurement measurement, RtFramePredictor.RefSettings refSettings, List<Sample> samples) {
        if (gettingSpectrum) {
            return;
        }
        if (!measurement.hasData()) {
            throw new RuntimeException("Measurement has no data");
        }
        gettingSpectrum = true;
        try {
            for (Sample sample : new ArrayList<>(samples)) {
                float[] average = perform(progress, measurement, refSettings, sample.getSamplePath().getOrCreateGeneralPath());
                sample.getSamplePath().setAverageProfile(average);
            }
        } finally {
            gettingSpectrum = false;
        }
    }

    /**
     * Uses the measurement's own reference settings, looked up with a null argument.
     */
    public static float[] perform(BreezeProgress progress, Measurement measurement, Shape area) {
        return perform(progress, measurement, measurement.getRefSettings(null), area);
    }

    /**
     * Returns null for a null area or measurement, bounds with a negative origin or zero size, or
     * when no pixel contributes.
     */
    public static float[] perform(BreezeProgress progress, Measurement measurement, RtFramePredictor.RefSettings refSettings, Shape area) {
        if (area == null || measurement == null) {
            return null;
        }
        final RawFile rawFile = measurement.rawFile();
        final RawHeader header = rawFile.header();
        final int bandCount = header.bandCount().value;
        final int totalWidth = header.pixelWidth().value;

        final Rectangle bounds = area.getBounds();
        if (bounds.y < 0 || bounds.x < 0 || bounds.width == 0 || bounds.height == 0) {
            return null;
        }

        // Sums are kept in double to limit rounding over many pixels before the final division.
        final double[] globalSum = new double[bandCount];
        final LongAdder globalPixelCount = new LongAdder();
        final Object syncLock = new Object();

        // One progress step per row, including rows whose frame is missing.
        progress.setMaximumAndReset(bounds.height);
        RtFramePredictor framePredictor = null;
        // Empty references are used unless the predictor below reports it uses references.
        SpectralReference.RtReferences refs = new SpectralReference.RtReferences(null, null, null, null);
        if (measurement.hasReferences() && !refSettings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.None)) {
            MaxSignal maxSignal = measurement.getMetaProperties().getMaxSignal(new MaxSignal(0));
            framePredictor = new RtFramePredictor(progress, header.bandCount(), header.pixelWidth(),
                    header.bandNames(), maxSignal, new RtFramePredictor.FramePoolSettings(false),
                    measurement.getWorkflow(), refSettings);
            if (framePredictor.getReferenceType().using()) {
                refs = new SpectralReference.RtReferences(measurement);
            }
        }
        // Effectively final copy so the anonymous worker classes can capture it.
        final RtFramePredictor rtFramePredictor = framePredictor;
        // The iterator is closed by try-with-resources; skipping bounds.y frames makes the first
        // next() the top row of the shape.
        try (FrameReader.FrameIterator frames = new FrameReader(rawFile.file(), header, rawFile.getBadPixels()).iterator()) {
            frames.skip(bounds.y);
            // The mask is indexed row-major within the bounds: width 50, row 2, column 3 gives
            // index 103.
            final SampleImageMask imageMask = new SampleImageMask(area, bounds);
            for (int y = 0; y < bounds.height; y++) {
                final RawFrame rawFrame = frames.next();
                // A missing frame skips the row and adds nothing to the sums.
                if (rawFrame == null) {
                    progress.incStep();
                    continue;
                }
                // Built once per row and only read by the workers.
                final boolean[] maskRow = new boolean[bounds.width];
                final int rowOffset = y * bounds.width;
                for (int i = 0; i < bounds.width; i++) {
                    maskRow[i] = imageMask.hasData(rowOffset + i);
                }
                if (rtFramePredictor != null) {
                    // The converted frame is split into blocks, each starting at absolute column
                    // blockOffset. Its float data is pixel-interleaved, so pixel cx's bands start
                    // at cx * bandCount.
                    final RtFrame rtFrame = rtFramePredictor.apply(rawFrame, 0, refs, measurement).getReferenceOrRawFrame();
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean rt, int start, int end) {
                            final double[] localSum = new double[bandCount];
                            long count = 0;
                            // Here y indexes blocks of the converted frame, not image rows.
                            for (int y = start; y < end; y++) {
                                final float[] data = rtFrame.floatMatrix[y].data;
                                final int blockOffset = rtFrame.blockOffset[y];
                                final int columns = rtFrame.floatMatrix[y].columns;
                                for (int cx = 0; cx < columns; cx++) {
                                    int absoluteX = blockOffset + cx;
                                    // With bounds.x 100, blockOffset 64 and cx 40, absoluteX is
                                    // 104 and relativeX is 4; columns outside the bounds are
                                    // skipped.
                                    int relativeX = absoluteX - bounds.x;
                                    if (relativeX >= 0 && relativeX < bounds.width && maskRow[relativeX]) {
                                        final int pIdx = cx * bandCount;
                                        if (hasVarianceRt(data, pIdx, bandCount)) {
                                            for (int b = 0; b < bandCount; b++) {
                                                localSum[b] += (double) data[pIdx + b];
                                            }
                                            count++;
                                        }
                                    }
                                }
                            }
                            
                            // Workers with no counted pixels skip the lock; the lock keeps
                            // per-band additions from different workers from interleaving.
                            if (count > 0) {
                                synchronized (syncLock) {
                                    for (int b = 0; b < bandCount; b++) {
                                        globalSum[b] += localSum[b];
                                    }
                                    globalPixelCount.add(count);
                                }
                            }
                        }
                    }.execute(rtFrame.blocks);
                } else {
                    // Splits the row's bounds.width columns among workers; start and end are
                    // column offsets from bounds.x.
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean rt, int start, int end) {
                            final double[] localSum = new double[bandCount];
                            long count = 0;
                            count = accumulateRawSegment(rawFrame, bounds, start, end, totalWidth, bandCount, localSum, maskRow);
                            
                            if (count > 0) {
                                synchronized (syncLock) {
                                    for (int b = 0; b < bandCount; b++) {
                                        globalSum[b] += localSum[b];
                                    }
                                    globalPixelCount.add(count);
                                }
                            }
                        }
                    }.execute(bounds.width);
                }
                progress.incStep();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Each band's mean is its sum divided by the pixel count: two pixels with values 10 and 30
        // give 20.
        long pixelCount = globalPixelCount.sum();
        if (pixelCount > 0) {
            float[] result = new float[bandCount];
            double invCount = 1.0 / (double) pixelCount;
            for (int b = 0; b < bandCount; b++) {
                result[b] = (float) (globalSum[b] * invCount);
            }
            return result;
        }
        return null;
    }

    /**
     * Raw frames are band-major, origframe[b][x]. Columns at or past totalWidth or outside the
     * mask are skipped. Frame types not listed contribute nothing and return 0.
     */
    private static long accumulateRawSegment(RawFrame rawFrame, Rectangle bounds, int start, int end, int totalWidth, int bandCount, double[] localSum, boolean[] maskRow) {
        long localCount = 0;
        int startX = bounds.x;
        if (rawFrame instanceof ShortFrame sf) {
            short[][] origframe = sf.origframe;
            for (int ry = start; ry < end; ry++) {
                int absoluteX = startX + ry;
                if (absoluteX < totalWidth && maskRow[ry]) {
                    if (hasVarianceShort(origframe, absoluteX, bandCount)) {
                        for (int b = 0; b < bandCount; b++) {
                            // The mask makes values unsigned: a stored short of -1 counts as
                            // 65535.
                            localSum[b] += (double) (origframe[b][absoluteX] & 0xFFFF);
                        }
                        localCount++;
                    }
                }
            }
        } else if (rawFrame instanceof FloatFrame ff) {
            float[][] origframe = ff.origframe;
            for (int ry = start; ry < end; ry++) {
                int absoluteX = startX + ry;
                if (absoluteX < totalWidth && maskRow[ry]) {
                    if (hasVarianceFloat(origframe, absoluteX, bandCount)) {
                        for (int b = 0; b < bandCount; b++) {
                            localSum[b] += (double) origframe[b][absoluteX];
                        }
                        localCount++;
                    }
                }
            }
        } else if (rawFrame instanceof ByteFrame bf) {
            byte[][] origframe = bf.origframe;
            for (int ry = start; ry < end; ry++) {
                int absoluteX = startX + ry;
                if (absoluteX < totalWidth && maskRow[ry]) {
                    if (hasVarianceByte(origframe, absoluteX, bandCount)) {
                        for (int b = 0; b < bandCount; b++) {
                            // Likewise a stored byte of -56 counts as 200.
                            localSum[b] += (double) (origframe[b][absoluteX] & 0xFF);
                        }
                        localCount++;
                    }
                }
            }
        } else if (rawFrame instanceof DoubleFrame df) {
            double[][] origframe = df.origframe;
            for (int ry = start; ry < end; ry++) {
                int absoluteX = startX + ry;
                if (absoluteX < totalWidth && maskRow[ry]) {
                    if (hasVarianceDouble(origframe, absoluteX, bandCount)) {
                        for (int b = 0; b < bandCount; b++) {
                            localSum[b] += origframe[b][absoluteX];
                        }
                        localCount++;
                    }
                }
            }
        }
        return localCount;
    }

    // Pixels with the same value in every band count as empty and are left out of the average.
    private static boolean hasVarianceRt(float[] data, int pIdx, int bands) {
        float first = data[pIdx];
        for (int b = 1; b < bands; b++) {
            if (data[pIdx + b] != first) return true;
        }
        return false;
    }

    /**
     * Compares each band at column x with band 0. With a single band the loop does not run, so the
     * pixel counts as empty.
     */
    private static boolean hasVarianceShort(short[][] data, int x, int bands) {
        short first = data[0][x];
        for (int b = 1; b < bands; b++) {
            if (data[b][x] != first) return true;
        }
        return false;
    }

    /**
     * Same uniform-value test for float frames, using exact equality.
     */
    private static boolean hasVarianceFloat(float[][] data, int x, int bands) {
        float first = data[0][x];
        for (int b = 1; b < bands; b++) {
            if (data[b][x] != first) return true;
        }
        return false;
    }

    /**
     * Same test on signed bytes; equality is unaffected by sign.
     */
    private static boolean hasVarianceByte(byte[][] data, int x, int bands) {
        byte first = data[0][x];
        for (int b = 1; b < bands; b++) {
            if (data[b][x] != first) return true;
        }
        return false;
    }

    /**
     * Same test for double frames.
     */
    private static boolean hasVarianceDouble(double[][] data, int x, int bands) {
        double first = data[0][x];
        for (int b = 1; b < bands; b++) {
            if (data[b][x] != first) return true;
        }
        return false;
    }

    public interface OnSpectrum {
        void onSpectrum(float[] values);
    }
}
