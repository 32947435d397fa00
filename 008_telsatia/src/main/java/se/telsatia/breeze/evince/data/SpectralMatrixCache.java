/*
 * Builds and caches the dark and white reference matrices of one measurement at a time. A request
 * names a reference index, a value format and a parameter string, either directly or packed in a
 * type string. A request for a different measurement clears every cached field first. Each matrix
 * is built on the first request that needs it and reused afterwards. X-ray measurements get frame
 * matrices read from the reference files. Others get intensity matrices built with an inverse
 * correction frame, plus one-row band averages, optionally adjusted for a reflectance target.
 */
package se.telsatia.breeze.evince.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.TelopsReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class SpectralMatrixCache {

    /**
     * The measurement whose references are cached, compared with equals on each request.
     */
    private Measurement measurement;
    /**
     * X-ray dark frame matrix; the X-ray white matrix lives in whiteMatrixIntensity, which the
     * spectral path also uses.
     */
    private FrameMatrix darkMatrixXray;
    private DarkReferenceCache darkPrimary;
    private DarkReferenceCache darkAfter;
    private DarkReferenceCache darkWr;
    private AbstractDataMatrix whiteMatrixIntensity;
    private MVmatrix whiteMatrixAvg;
    private MVmatrix whiteMatrixRefAvg;
    /**
     * Reciprocal correction values indexed band by pixel, built before any dark or white intensity
     * matrix since each of them takes it.
     */
    private float[][] reMatrixInv;

    /**
     * Intensity matrix, averaged frame and one-row band average of one dark reference. create
     * returns an all-null record for a null reference, so the cache field is still set and not
     * rebuilt. When the reference file does not exist only the intensity matrix is built;
     * otherwise the band average comes from the single averaged frame.
     */
    public record DarkReferenceCache(AbstractDataMatrix intensity, AverageFrame avgFrame, MVmatrix avg) {

        public static DarkReferenceCache create(SpectralReference darkRef, float[][] reMatrixInv, MaxSignal maxSig) {
            if (darkRef == null) {
                return new DarkReferenceCache(null, null, null);
            }
            AverageFrame avgFrame = null;
            MVmatrix avgMatrix = null;
            if (darkRef.exits()) {
                avgFrame = new AverageFrame(darkRef.readFrames());
                avgMatrix = getAverage(darkRef, List.of(avgFrame));
            }
            return new DarkReferenceCache(
                    IntensityMatrixUtils.createIntensityMatrix(darkRef, null, reMatrixInv, maxSig),
                    avgFrame,
                    avgMatrix
            );
        }
    }

    /**
     * Parses prefix_refIndex_valueFormat_params, ignoring the first field; for example
     * x_0_line_after asks for the after-dark average. Missing fields default to index 0 and empty
     * strings. A measurement without references gives null without touching the cache.
     */
    public AbstractDataMatrix getMatrix(Measurement measurement, String type) {
        if (measurement.hasReferences()) {
            String[] parts = type.split("_");
            return getMatrix(measurement, parts.length > 1 ? RtDataFormat.toNumberInt(parts[1]) : 0,
                    parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "");
        }
        return null;
    }

    public AbstractDataMatrix getMatrix(Measurement measurement, int refIndex, String valueFormat, String params) {

        // A new measurement drops everything cached for the previous one; it is stored even when
        // it has no data.
        if (!measurement.equals(this.measurement)) {
            clear();
            this.measurement = measurement;
        }

        if (!measurement.hasData()) {
            return null;
        }

        AbstractDataMatrix matrix = null;
        RawHeader header = measurement.rawFile().header();
        MaxSignal maxSig = measurement.getMaxSignal();

        if (measurement.isXrayData()) {
            matrix = getXrayReference(measurement, refIndex, valueFormat, header);
        } else {
            SpectralReference whiteRef = getWhiteReference(measurement);

            // Order matters: the inverse frame feeds every intensity matrix, and darkPrimary must
            // exist before the white intensity matrix, which receives its averaged frame.
            if (reMatrixInv == null) {
                reMatrixInv = getReMatrixInv(measurement);
            }

            if (darkPrimary == null) {
                darkPrimary = DarkReferenceCache.create(getDarkReference(measurement), reMatrixInv, maxSig);
            }

            if (darkAfter == null) {
                darkAfter = DarkReferenceCache.create(getDarkReferenceAfter(measurement), reMatrixInv, maxSig);
            }

            if (darkWr == null) {
                darkWr = DarkReferenceCache.create(getDarkReferenceWr(measurement), reMatrixInv, maxSig);
            }

            // The white average is filled together with the white intensity matrix and is null
            // when the white reference or its file is missing.
            if (whiteMatrixIntensity == null) {
                whiteMatrixAvg = getAverage(whiteRef);
                whiteMatrixIntensity = IntensityMatrixUtils.createIntensityMatrix(whiteRef, darkPrimary.avgFrame(), reMatrixInv, maxSig);
            }

            if (whiteRef instanceof SpectralReference.WhiteReference whiteRefCast) {
                RtReferenceTarget refTarget = whiteRefCast.getReferenceTarget();
                // Built once, only when params asks for reftarget and the white reference carries
                // a target.
                if (whiteMatrixRefAvg == null && refTarget != null && params.contains("reftarget")) {
                    whiteMatrixRefAvg = adjustReflectanceTarget(whiteMatrixAvg, darkPrimary.avg(), refTarget, header.bandNames());
                }
            }

            // Without a white average, the white average becomes a clone of the dark average
            // emptied by clearContent, so white average requests get a matrix with the dark
            // layout.
            if (darkPrimary.avg() != null && whiteMatrixAvg == null) {
                whiteMatrixAvg = (MVmatrix) darkPrimary.avg().clone();
                whiteMatrixAvg.clearContent();
            }

            // params is passed as the selector, so after, wr and reftarget come from the fourth
            // type field, while line in the value format selects averages.
            matrix = getMatrix(refIndex, params, valueFormat.equals("line"));
        }

        return matrix;
    }

    public static SpectralReference getDarkReference(Measurement measurement) {
        // Telops cameras use their low reference as dark.
        if (measurement.isTelopsCamera()) {
            return new TelopsReference.TelopsLowReference(measurement);
        }
        return measurement.darkReference();
    }

    public static SpectralReference getDarkReferenceAfter(Measurement measurement) {
        // Telops cameras have no after-dark reference, so create yields an all-null cache.
        if (measurement.isTelopsCamera()) {
            return null;
        }
        return measurement.darkReferenceAfter();
    }

    public static SpectralReference getDarkReferenceWr(Measurement measurement) {
        if (measurement.isTelopsCamera()) {
            return null;
        }
        return measurement.darkReferenceWr();
    }

    public static SpectralReference getWhiteReference(Measurement measurement) {
        // Telops cameras use their high reference as white.
        if (measurement.isTelopsCamera()) {
            return new TelopsReference.TelopsHighReference(measurement);
        }
        return measurement.whiteReference();
    }

    /**
     * Each entry is 1 divided by the correction frame value at that band and pixel, e.g. 0.5 gives
     * 2.0. A zero value or a missing frame gives 1, leaving multiplied values unchanged.
     */
    private static float[][] getReMatrixInv(Measurement measurement) {
        RawHeader header = measurement.rawFile().header();
        int width = header.pixelWidth().value;
        int bands = header.bandCount().value;
        float[][] reInv = new float[bands][width];

        SpectralReference whiteRef = getWhiteReference(measurement);
        DoubleFrame reFrame = getReFrame(whiteRef);
        for (int c = 0; c < width; c++) {
            for (int r = 0; r < bands; r++) {
                if (reFrame != null) {
                    float rev = (float) reFrame.getFrameValueNative(r, c);
                    if (rev != 0f) {
                        reInv[r][c] = 1f / rev;
                    } else {
                        reInv[r][c] = 1f;
                    }
                } else {
                    reInv[r][c] = 1f;
                }
            }
        }
        return reInv;
    }

    /**
     * Reads the correction frame from the reference's raw file; null when the reference is null or
     * its file does not exist.
     */
    private static DoubleFrame getReFrame(SpectralReference ref) {
        if (ref != null && ref.exits()) {
            File file = ref.rawFile().file();
            return HySpexHelper.getReFrame(file);
        }
        return null;
    }

    public static MVmatrix getAverage(SpectralReference ref) {
        if (ref != null && ref.exits()) {
            return getAverage(ref, ref.readFrames());
        }
        return null;
    }

    /**
     * Averages the frames to one value per band in a 1 by band-count matrix. RtThreader calls doOp
     * with ranges of band indices, and each call writes only bands from startIndex up to but not
     * including endIndex.
     */
    private static MVmatrix getAverage(SpectralReference ref, List<RawFrame> frames) {
        RawHeader header = ref.header();
        int k = header.bandCount().value;
        final float[] avgVector = AverageFrame.computeAverageSpectrum(frames);
        final MVmatrix result = createAvgMatrix(k, header.bandNames());

        new RtThreader() {
            @Override
            protected void doOp(boolean inProgress, int startIndex, int endIndex) {
                for (int band = startIndex; band < endIndex; band++) {
                    result.setValue(0, band, avgVector[band]);
                }
            }
        }.execute(k);

        return result;
    }

    /**
     * One Description serves as both row and column description, labelled with the band names in
     * order.
     */
    private static MVmatrix createAvgMatrix(int k, BandNames bandNames) {
        MVmatrix avgMatrix = new MVmatrix(1, k);
        Description rowDesc = new Description(k);
        rowDesc.addStringColumn("Wavelength");
        avgMatrix.setRowDescription(rowDesc);
        avgMatrix.setColumnDescription(rowDesc);
        for (int c = 0; c < k; c++) {
            rowDesc.setValue(c, 0, bandNames.get(c));
        }
        return avgMatrix;
    }

    /**
     * refIndex 0 selects a dark reference and any other value the white one. after is checked
     * before wr, so a selector containing both returns the after-dark cache. avgValues returns the
     * one-row average instead of the intensity matrix.
     */
    private AbstractDataMatrix getMatrix(int refIndex, String valueFormat, boolean avgValues) {
        if (refIndex == 0) {
            //Dark reference
            if (valueFormat.contains("after")) {
                return avgValues ? darkAfter.avg : darkAfter.intensity;
            } else if (valueFormat.contains("wr")) {
                return avgValues ? darkWr.avg : darkWr.intensity;
            } else {
                return avgValues ? darkPrimary.avg : darkPrimary.intensity;
            }
        } else {
            //White reference
            if (avgValues) {
                // Falls back to the plain white average when no reflectance-target average was
                // built.
                if (valueFormat.contains("reftarget") && whiteMatrixRefAvg != null) {
                    return whiteMatrixRefAvg;
                } else {
                    return whiteMatrixAvg;
                }
            } else {
                return whiteMatrixIntensity;
            }
        }
    }

    /**
     * Resets every cached value including the measurement, so the next request rebuilds
     * everything.
     */
    public void clear() {
        measurement = null;
        reMatrixInv = null;
        darkMatrixXray = null;
        darkPrimary = null;
        darkAfter = null;
        darkWr = null;
        whiteMatrixIntensity = null;
        whiteMatrixAvg = null;
        whiteMatrixRefAvg = null;
    }

    public static FrameMatrix createMatrix(RawFile rawFile) {
        // Labels bands from the file's own header.
        return createMatrix(rawFile, rawFile.header());
    }

    /**
     * Per band: (white − dark) × inverse target value + dark, e.g. white 1000, dark 100 and
     * inverse 1.25 give 900 × 1.25 + 100 = 1225. reInv needs a value for every band. With either
     * input null the white average is returned unchanged.
     */
    private static MVmatrix adjustReflectanceTarget(MVmatrix whiteReference, MVmatrix darkReference,
                                                    RtReferenceTarget reftarget, BandNames bandNames) {

        if (whiteReference == null || darkReference == null) {
            return whiteReference;
        }

        MVmatrix avgMatrix = createAvgMatrix(whiteReference.getK(), bandNames);

        float[] reInv = reftarget.getValuesInv();
        Matrix res = avgMatrix.getInternalMatrixPublic();
        Matrix white = whiteReference.getInternalMatrixPublic();
        Matrix dark = darkReference.getInternalMatrixPublic();

        for (int i = 0; i < whiteReference.getK(); i++) {
            float refValue = reInv[i];
            double darkVal = dark.get(0, i);
            res.set(0, i, (((white.get(0, i) - darkVal) * refValue) + darkVal));
        }
        return avgMatrix;
    }


    /**
     * X-ray references are cached as frame matrices; a failed read leaves the field null, so it is
     * retried on the next request. A dark request with line format returns a one-row per-pixel
     * average instead of the frame matrix.
     */
    private AbstractDataMatrix getXrayReference(Measurement measurement, int refIndex, String valueFormat, RawHeader header) {
        if (refIndex == 0) {
            if (darkMatrixXray == null) {
                SpectralReference darkRef = getDarkReference(measurement);
                darkMatrixXray = createMatrix(darkRef, header);
            }
            if (valueFormat.equals("line") && darkMatrixXray != null) {
                return getXrayAverageForAllPixels(darkMatrixXray);
            }
            return darkMatrixXray;
        } else {
            if (whiteMatrixIntensity == null) {
                SpectralReference whiteRef = getWhiteReference(measurement);
                whiteMatrixIntensity = createMatrix(whiteRef, header);
            }
            if (valueFormat.equals("line")) {
            }
            return whiteMatrixIntensity;
        }
    }

    /**
     * Builds a FrameMatrix named after the file. Each band sub-matrix and Wavelength entry is
     * labelled from the given header, which in the X-ray path is the measurement's header. Returns
     * null when no frames can be read.
     */
    private static FrameMatrix createMatrix(RawFile rawFile, RawHeader header) {
        List<RawFrame> frames = getFrames(rawFile, 1);
        if (frames != null && !frames.isEmpty()) {
            FrameMatrix matrix = new FrameMatrix(frames);
            matrix.setName(FileHelper.getFileName(rawFile.file()));
            Description columnDescr = new Description(header.bandCount().value);
            columnDescr.setID(0);
            matrix.setColumnDescription(columnDescr);
            InnerColumnString wavelengths = columnDescr.addStringColumn("Wavelength");
            int idx = 0;
            for (String name : header.bandNames()) {
                final AbstractDataMatrix matrixAt = matrix.getMatrixAt(idx);
                if (matrixAt != null) {
                    matrixAt.setName(name);
                }
                wavelengths.setValue(idx++, name);
            }
            return matrix;
        }
        return null;
    }

    /**
     * Pads a short list by repeating each frame ceil(minFrames / count) times in place, e.g. 2
     * frames with minFrames 5 give a,a,a,b,b,b. An empty list stays empty, and a read failure
     * gives null.
     */
    private static List<RawFrame> getFrames(RawFile rawFile, int minFrames) {

        try {
            List<RawFrame> frames = rawFile.readFrames();
            if (frames.size() >= minFrames) {
                return frames;
            }

            List<RawFrame> augmentedList = new ArrayList<>();
            int ntimes = (int) Math.ceil((float) minFrames / frames.size());
            for (RawFrame frame : frames) {
                for (int i = 0; i < ntimes; i++) {
                    augmentedList.add(frame);
                }
            }
            return augmentedList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Flattens a frame matrix into one row of band-count × foldK columns; column i × foldK + c
     * holds the mean over all rows of column c in band i, labelled band name:column description.
     * For example 2 bands with foldK 3 give 6 columns. Values are summed into the cell from its
     * starting value, then divided by the row count; with no rows the cell is left as is.
     */
    private static AbstractDataMatrix getXrayAverageForAllPixels(FrameMatrix frameMatrix) {
        int foldK = frameMatrix.getFoldK();
        MVmatrix avgMatrix = new MVmatrix(1, foldK * frameMatrix.getK());
        Description rowDesc = new Description(avgMatrix.getK());
        rowDesc.addStringColumn("Wavelength");
        avgMatrix.setRowDescription(rowDesc);
        avgMatrix.setColumnDescription(rowDesc);
        int cIdx = 0;
        for (int i = 0, k = frameMatrix.getK(); i < k; i++) {
            final AbstractDataMatrix matrix = frameMatrix.getMatrixAt(i);
            for (int c = 0; c < foldK; c++, cIdx++) {
                rowDesc.setValue(cIdx, 0, matrix.getName() + ":" + matrix.getColumnDescription(c, 0));
                int n = matrix.getN();

                if (n > 0) {
                    for (int r = 0; r < n; r++) {
                        avgMatrix.setValue(0, cIdx, avgMatrix.getValue(0, cIdx) + matrix.getValue(r, c));
                    }
                    avgMatrix.setValue(0, cIdx, avgMatrix.getValue(0, cIdx) / n);
                }
            }
        }
        return avgMatrix;
    }

    /**
     * An MVmatrix that keeps the SpectralReference it was built from.
     */
    public static class SpectralIntensityMatrix extends MVmatrix {
        public final SpectralReference reference;

        public SpectralIntensityMatrix(SpectralReference ref, int k, int n, String name) {
            super(k, n, name);
            this.reference = ref;
        }
    }

}
