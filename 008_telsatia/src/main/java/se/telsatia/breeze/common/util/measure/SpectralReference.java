/*
 * Wraps a cached raw recording as a white or dark calibration reference: header, frame and file
 * access go to the held CachedRawFile, while this class adds a lazily built FloatMatrix array, a
 * date, a status and a thumbnail lookup. Concrete subclasses fix the ReferenceType and the
 * reflectance, which is 100 for white and 0 for the dark kinds. The Empty* variants wrap an empty
 * frame list and report isEmpty as true. Dark references can be pulled out of another recording
 * through HySpexHeader, kept only if their dimensions match, and written beside a measurement.
 * CachedSpectralRawFile limits how many frames are loaded by default, and RtReferences bundles a
 * measurement's four references.
 */
package se.telsatia.breeze.common.util.measure;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.module.ValueCorrectionRtModule;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.mat.FloatMatrixArrayFromFrames;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FloatMatrixArrayFromRaw;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.map.common.error.Logg;

public abstract class SpectralReference implements RawFile {

    private final CachedRawFile rawFile;
    /**
     * Filled once by getMatrix and never cleared, so every later call returns the same arrays.
     */
    private FloatMatrix[] cachedMatrix;
    /**
     * Generated per instance, not per file: two objects over the same recording get different ids.
     */
    private final String uid;

    public enum ReferenceType {
        White,
        WhiteIntensity,
        Dark,
        DarkAfter,
        DarkWr;

        public boolean isWhite() { return this.equals(White); }
        /**
         * Three kinds count as dark. WhiteIntensity is neither white nor dark by these checks.
         */
        public boolean isDark() {
            return this.equals(Dark) || this.equals(DarkAfter) || this.equals(DarkWr);
        }
    }

    public SpectralReference(CachedRawFile rawFile) {
        this.rawFile = rawFile;
        this.uid = UniqueUID.getUniqueId();
    }

    public boolean isCompressed() {
        // Counts as compressed only when a .png thumbnail sits beside the recording and the header
        // reports exactly one frame. When the raw file is missing, thumbNailFile returns a
        // non-existing file, so this yields false.
        return FileHelper.exists(thumbNailFile()) && header().frameCount().value == 1;
    }

    @Override
    public RawHeader header() {
        return this.rawFile.header();
    }

    @Override
    public ByteBuffer readRawHeader() {
        return this.rawFile.readRawHeader();
    }

    @Override
    public List<RawFrame> readFrames() {
        return this.rawFile.readFrames();
    }

    public RawFile rawFile() {
        return this.rawFile;
    }

    public abstract ReferenceType getReferenceType();

    @Override
    public File file() {
        // Returns null only when no raw file is held.
        if (this.rawFile != null) {
            return this.rawFile.file();
        }
        return null;
    }

    public boolean fileExists() {
        return FileHelper.exists(this.rawFile);
    }

    public File thumbNailFile() {
        if (!fileExists()) return FileHelper.newNonExistingFile();
        // The thumbnail shares the recording's base name with a .png extension, e.g. X.raw maps to
        // X.png in the same folder.
        return new File(file().getParentFile(), FilenameUtils.removeExtension(file().getName()) + ".png");
    }

    /**
     * A null reference adds nothing. Otherwise one EM0005 result is added when the saturated count
     * is positive, e.g. 12 gives "White reference has 12 saturated pixels".
     */
    public static void addWarnings(SpectralReference ref, List<EvaluateResult> warnings) {
        if (ref != null) {
            final ReferenceStatus status = ref.getStatus();
            if (status.getSaturatedPixels() > 0) {
                warnings.add(new EvaluateResult("EM0005", "White reference has " + status.getSaturatedPixels() + " saturated pixels"));
            }
        }
    }

    /**
     * Null when the header carries no description data.
     */
    public IntegrationTime getIntegrationTime() {
        final RawHeader.DescriptionData descriptionData = header().getDescriptionData();
        if (descriptionData != null) {
            return descriptionData.integrationTime;
        }
        return null;
    }

    /**
     * Locks on the instance so that concurrent first calls build the arrays once. Frames already
     * in memory are converted directly; otherwise the file is read with the raw file's default
     * reduction, which for CachedSpectralRawFile steps through frames to load about MaxFrames of
     * them.
     */
    public FloatMatrix[] getMatrix() {
        synchronized (this) {
            if (cachedMatrix == null) {
                if (RawFile.hasFrames(this.rawFile)) {
                    cachedMatrix = new FloatMatrixArrayFromFrames(readFrames()).array();
                } else {
                    cachedMatrix = new FloatMatrixArrayFromRaw(file(), header(), rawFile.getDefaultReduce()).getFrames();
                }
            }
        }
        // Read outside the lock; by this point the field has been set and is never reset.
        return cachedMatrix;
    }

    public abstract int reflectance();

    public Date getDate() {
        return getReferenceDate(rawFile);
    }

    public FrameListFromRaw.Reduce getReduce() { return rawFile.getReduce(); }

    public String getUid() { return uid; }

    public void saveToDisk(Measurement measurement, Rectangle roi) {
        // Stored under the measurement with the name "reference", restricted to roi.
        this.rawFile.write(measurement, "reference", roi);
    }

    public void saveToDisk(File referenceFile) {
        // Creates the target folder first, so the write does not go into a directory that does not
        // exist yet.
        referenceFile.getParentFile().mkdirs();
        this.rawFile.write(referenceFile, this.header().getDescription(), null);
    }

    public ByteBuffer readMeasurementRawHeader() {
        return rawFile.readMeasurementRawHeader();
    }

    /**
     * Whether the reference is white decides which status is derived from the header.
     */
    public ReferenceStatus getStatus() {
        final RawHeader.DescriptionData descriptionData = header().getDescriptionData();
        if (descriptionData != null) {
            return descriptionData.getReferenceStatus(getReferenceType().isWhite());
        }
        // Without description data the status defaults to Good.
        return new ReferenceStatus(SpectralReferenceQuality.ReferenceState.Good, getReferenceType().isWhite());
    }

    /**
     * Placeholder white reference with no frames, marked empty so callers can tell it apart from a
     * recorded one; the three dark placeholders below follow the same pattern.
     */
    public static class EmptyWhiteReference extends WhiteReference {
        public EmptyWhiteReference() {
            super(new ArrayList<>());
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    public static class EmptyDarkReference extends DarkReference {
        public EmptyDarkReference() {
            super(new ArrayList<>());
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    public static class EmptyDarkReferenceAfter extends DarkReferenceAfter {
        public EmptyDarkReferenceAfter() {
            super(new ArrayList<>());
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    public static class EmptyDarkReferenceWr extends DarkReferenceWr {
        public EmptyDarkReferenceWr() {
            super(new ArrayList<>());
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    public static class WhiteReference extends SpectralReference {

        /**
         * Mask built from this white reference and one dark reference; reused until a different
         * dark reference is passed.
         */
        private FloatMatrix cachedPixelMaskMatrix;
        /**
         * Uid of the dark reference the cached mask was built from. It is set together with the
         * mask, so it is non-null whenever the mask is.
         */
        private String lastDarkReferenceUid;

        public WhiteReference(Measurement measurement, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.WhiteRef(), reducing));
        }

        public WhiteReference(Measurement measurement) throws FileNotFoundException {
            super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.WhiteRef()));
        }

        public WhiteReference(Camera camera, List<RawFrame> frames) {
            super(new CachedSpectralRawFile(frames, new RawHeader(camera), new MeasurementFileLocation.WhiteRef()));
            // Only cameras that implement WhiteReferenceIntensity supply a reference target, which
            // is copied into the new header.
            if (camera instanceof Camera.WhiteReferenceIntensity) {
                header().setReferenceTarget(((Camera.WhiteReferenceIntensity)camera).getReferenceTarget());
            }
        }

        public WhiteReference(List<RawFrame> frames) {
            super(new CachedSpectralRawFile(frames, new RawHeader(), new MeasurementFileLocation.WhiteRef()));
        }

        public WhiteReference(List<RawFrame> frames, RawHeader header) {
            super(new CachedSpectralRawFile(frames, header, new MeasurementFileLocation.WhiteRef()));
        }

        public WhiteReference(File referenceFile) {
            super(new CachedSpectralRawFile(referenceFile));
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.White;
        }

        @Override
        public int reflectance() { return 100; }

        public RtReferenceTarget getReferenceTarget() {
            return header().getReferenceTarget();
        }

        public FloatMatrix getOrCalculatePixelMaskMatrix(DarkReference darkReference) {
            final String darkReferenceUid = darkReference.getUid();
            // Recomputes when nothing is cached or the dark reference's uid differs. Because uids
            // are per instance, a new DarkReference over the same file also forces a
            // recomputation.
            if (cachedPixelMaskMatrix == null || !lastDarkReferenceUid.equals(darkReferenceUid)) {
                cachedPixelMaskMatrix = ValueCorrectionRtModule.PixelMaskCalculator.calculatePixelMaskMatrix(getMatrix(), darkReference.getMatrix());
                lastDarkReferenceUid = darkReferenceUid;
            }
            return cachedPixelMaskMatrix;
        }
    }

    public static abstract class DarkReferenceBase extends SpectralReference {

        public DarkReferenceBase(Measurement measurement, MeasurementFileLocation location, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(new CachedSpectralRawFile(measurement, location, reducing));
        }

        public DarkReferenceBase(Measurement measurement, MeasurementFileLocation location) throws FileNotFoundException {
            super(new CachedSpectralRawFile(measurement, location));
        }

        public DarkReferenceBase(Camera camera, List<RawFrame> frames, MeasurementFileLocation location) {
            super(new CachedSpectralRawFile(frames, new RawHeader(camera), location));
        }

        public DarkReferenceBase(List<RawFrame> frames, MeasurementFileLocation location) {
            // Delegates to the header-taking constructor with a fresh default RawHeader.
            this(frames, new RawHeader(), location);
        }

        public DarkReferenceBase(List<RawFrame> frames, RawHeader header, MeasurementFileLocation location) {
            super(new CachedSpectralRawFile(frames, header, location));
        }

        public DarkReferenceBase(File referenceFile) {
            super(new CachedSpectralRawFile(referenceFile));
        }

        public DarkReferenceBase(CachedSpectralRawFile rawFile) {
            super(rawFile);
        }

        @Override
        public int reflectance() { return 0; }

        /**
         * Each subclass supplies its own validity flag, factory and target location to the static
         * extract below.
         */
        public abstract <T extends DarkReferenceBase> T extract(RawFile rawFile, Measurement measurement);

        public static <T extends DarkReferenceBase> T extract(File source, Boolean valid, ReferenceFactory<T> factory, RawFile rawFile, File targetFile, String name) {
            try {
                // The valid flag and factory are passed to HySpexHeader, which decides what is
                // read from source and builds the result through the factory.
                final DarkReferenceBase darkReference = HySpexHeader.getDarkReference(source, valid, factory);
                // A candidate is accepted only if it exists and matches rawFile's dimensions;
                // otherwise null is returned without writing anything.
                if (darkReference != null && rawFile.equalDimension(darkReference)) {
                    // Takes over the description of the recording it came from before saving, so
                    // the saved header carries that text.
                    darkReference.header().setDescription(rawFile.header().getDescription());
                    darkReference.saveToDisk(targetFile);
                    // Unchecked cast; the actual class is whatever the caller's factory created.
                    return (T) darkReference;
                }
            }
            catch (Exception e) {
                // Any failure, including in reading or saving, is logged and reported as a null
                // result.
                Logg.error("Cannot extract " + name, e);
            }
            return null;
        }
    }

    @FunctionalInterface
    public interface ReferenceFactory<T extends DarkReferenceBase> {
        T create(List<RawFrame> frames, RawHeader header);
    }

    public static class DarkReference extends DarkReferenceBase {

        public DarkReference(Measurement measurement, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRef(), reducing);
        }

        public DarkReference(Measurement measurement) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRef());
        }

        public DarkReference(Camera camera, List<RawFrame> frames) {
            super(camera, frames, new MeasurementFileLocation.DarkRef());
        }

        public DarkReference(List<RawFrame> frames) {
            super(frames, new MeasurementFileLocation.DarkRef());
        }

        public DarkReference(List<RawFrame> frames, RawHeader header) {
            super(frames, header, new MeasurementFileLocation.DarkRef());
        }

        public DarkReference(File referenceFile) {
            super(referenceFile);
        }

        public DarkReference(CachedSpectralRawFile rawFile) {
            super(rawFile);
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.Dark;
        }

        @Override
        public DarkReference extract(RawFile rawFile, Measurement measurement) {
            // Dark and DarkWr extraction pass true as the validity flag, while DarkAfter passes
            // false.
            return extract(rawFile.file(), true, DarkReference::new, rawFile, new MeasurementFileLocation.DarkRef().file(measurement), "dark reference");
        }
    }

    public static class DarkReferenceAfter extends DarkReferenceBase {

        public DarkReferenceAfter(Measurement measurement, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRefAfter(), reducing);
        }

        public DarkReferenceAfter(Measurement measurement) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRefAfter());
        }

        public DarkReferenceAfter(List<RawFrame> frames) { super(frames, new MeasurementFileLocation.DarkRefAfter()); }

        public DarkReferenceAfter(List<RawFrame> frames, RawHeader header) {
            super(frames, header, new MeasurementFileLocation.DarkRefAfter());
        }

        public DarkReferenceAfter(File referenceFile) {
            super(referenceFile);
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.DarkAfter;
        }

        @Override
        public DarkReferenceAfter extract(RawFile rawFile, Measurement measurement) {
            return extract(rawFile.file(), false, DarkReferenceAfter::new, rawFile, new MeasurementFileLocation.DarkRefAfter().file(measurement), "dark reference after");
        }
    }

    public static class DarkReferenceWr extends DarkReferenceBase {

        public DarkReferenceWr(Measurement measurement, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRefWr(), reducing);
        }

        public DarkReferenceWr(Measurement measurement) throws FileNotFoundException {
            super(measurement, new MeasurementFileLocation.DarkRefWr());
        }

        public DarkReferenceWr(List<RawFrame> frames) {
            super(frames, new MeasurementFileLocation.DarkRefWr());
        }

        public DarkReferenceWr(List<RawFrame> frames, RawHeader header) {
            super(frames, header, new MeasurementFileLocation.DarkRefWr());
        }

        public DarkReferenceWr(File referenceFile) {
            super(referenceFile);
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.DarkWr;
        }

        @Override
        public DarkReferenceWr extract(RawFile rawFile, Measurement measurement) {
            return extract(rawFile.file(), true, DarkReferenceWr::new, rawFile, new MeasurementFileLocation.DarkRefWr().file(measurement), "dark reference wr");
        }
    }

    public static class CachedSpectralRawFile extends CachedRawFile {

        /**
         * Target upper bound for the number of frames loaded by the default reduction.
         */
        public static final int MaxFrames = 200;

        public CachedSpectralRawFile(Measurement measurement, MeasurementFileLocation location) throws FileNotFoundException {
            super(measurement, location);
        }

        public CachedSpectralRawFile(List<RawFrame> frames, RawHeader header, MeasurementFileLocation location) {
            super(frames, header, location);
        }

        public CachedSpectralRawFile(Measurement measurement, MeasurementFileLocation location, FrameListFromRaw.Reduce reducing) throws FileNotFoundException {
            super(measurement, location, reducing);
        }

        public CachedSpectralRawFile(File referenceFile) {
            super(referenceFile);
        }

        @Override
        public FrameListFromRaw.Reduce getDefaultReduce() {
            // Integer division gives the step, which goes in as Reduce's second argument: 1000
            // frames give 5, 450 give 2 (about 225 frames kept), and 150 give 0, which is raised
            // to 1 so every frame is kept.
            final int reducing = Math.max(1, header().frameCount().value / MaxFrames);
            return new FrameListFromRaw.Reduce(1, reducing);
        }
    }

    /**
     * A missing file yields the current time. Otherwise the date stored in the header is
     * preferred, falling back to a timestamp derived from the file by SpectralReferenceHelper.
     */
    public static Date getReferenceDate(RawFile rawFile) {
        if (!FileHelper.exists(rawFile)) {
            return new Date();
        }
        final RawHeader.DescriptionData descriptionData = rawFile.header().getDescriptionData();
        if (descriptionData != null) {
            final Date date = descriptionData.getDate();
            if (date != null) {
                return date;
            }
        }
        return SpectralReferenceHelper.getReferenceFileTimeStamp(rawFile.file());
    }

    /**
     * Groups the white reference and the three dark references that a measurement provides, in
     * that order.
     */
    public record RtReferences(WhiteReference whiteRef, DarkReference darkRef, DarkReferenceAfter darkRefAfter, DarkReferenceWr darkRefWr) {
        public RtReferences(Measurement measurement) {
            this(measurement.whiteReference(), measurement.darkReference(), measurement.darkReferenceAfter(), measurement.darkReferenceWr());
        }
    }
}
