/*
 * Turns each raw camera frame into a stack of derived frames by running it through a chain of
 * module holders. The constructor picks the stages from the reference settings: raw always, then
 * radiance or reflectance when references are used, and absorbance after reflectance when a white
 * reference and absorbance output are both requested. apply gives the latest references to the
 * first referenced stage, shapes the frame stack from the chain and processes the frame in pixel
 * blocks in parallel. The nested enums describe the output form and which references apply, and
 * the settings classes carry pool and reference options.
 */
package se.telsatia.breeze.backend.realtime;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.realtime.holder.RtAbsorbanceModuleHolder;
import se.telsatia.breeze.backend.realtime.holder.RtRadianceModuleHolder;
import se.telsatia.breeze.backend.realtime.holder.RtRawModuleHolder;
import se.telsatia.breeze.backend.realtime.holder.RtReflectanceModuleHolder;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FramePool;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation;
import se.telsatia.map.register.RegInfo;

public class RtFramePredictor {

    private final BandCount bandCount;
    private final PixelWidth pixelWidth;
    private final BandNames bandNames;
    /**
     * Every holder in build order: raw first, then radiance or reflectance, then absorbance when
     * present.
     */
    private final List<RtModuleHolder> holderList = new ArrayList<>();
    private final RtRawModuleHolder rawHolder;
    /**
     * The constructor builds at most one of radiance and reflectance, and absorbance only after
     * reflectance; any stage not built stays null.
     */
    private RtRadianceModuleHolder radianceHolder;
    private RtReflectanceModuleHolder reflectanceHolder;
    private RtAbsorbanceModuleHolder absorbanceHolder;
    private final RefSettings referenceSettings;
    /**
     * Number of pixel blocks each frame is split into; fixed at construction.
     */
    private final int blocks;

    /**
     * Optional; when set, it runs on each finished frame stack in apply.
     */
    private VisualizationAddOn visualizationAddOn;

    /**
     * Pool size plus the keep flag, which feeds the keep arguments of the holders built in the
     * constructor.
     */
    public static class FramePoolSettings {
        public int initialFramePoolSize = 300;
        public boolean keepFramesInPool;

        public FramePoolSettings(boolean keepRtInPool) {
            this.keepFramesInPool = keepRtInPool;
        }

        public boolean keep() {
            return keepFramesInPool;
        }

        /**
         * Caps the requested size at 300: 500 gives 300, and 100 gives 100.
         */
        public static FramePoolSettings fromMin(boolean keepRtInPool, int rtFramePoolSize) {
            FramePoolSettings puffer = new FramePoolSettings(keepRtInPool);
            puffer.initialFramePoolSize = Math.min(rtFramePoolSize, 300);
            return puffer;
        }

    }

    /**
     * Mutable reference options; the defaults are both references, absorbance output, zero offset
     * and a zero integration time.
     */
    public static class RefSettings {
        public ReferenceUsage referenceType = ReferenceUsage.Both;
        public ReferenceConvertTo convertTo = ReferenceConvertTo.Absorbance;
        public int baseLineOffset = 0;
        public Rectangle bounds;
        public String strayLightFile;
        public IntegrationTime integrationTime = new IntegrationTime(0);
        public int initialFramePoolSize = 300;
        public FrameListFromRaw.Reduce reduce = FrameListFromRaw.Reduce.Original;

        public RefSettings() {
        }

        public RefSettings(IntegrationTime integrationTime) {
            this.integrationTime = integrationTime;
        }

        /**
         * With OnlyDark, white() is false, so absorbance could not be computed and the output
         * defaults to reflectance instead.
         */
        public RefSettings(ReferenceUsage referenceType) {
            this.referenceType = referenceType;
            if (referenceType.equals(ReferenceUsage.OnlyDark)) {
                convertTo = ReferenceConvertTo.Reflectance;
            }
        }
    }

    public RtFramePredictor(BreezeProgress breezeProgress, BandCount bandCount, PixelWidth sosPixels,
                            BandNames names, MaxSignal maxIntensity, FramePoolSettings framePoolSettings,
                            Workflow workflow, RefSettings referenceSettings) {
        this(breezeProgress, bandCount, sosPixels, names, maxIntensity, framePoolSettings, workflow, referenceSettings, workflow.getSaturationSettings());
    }

    public RtFramePredictor(BreezeProgress breezeProgress, BandCount bandCount, PixelWidth sosPixels,
                            BandNames names, MaxSignal maxIntensity, FramePoolSettings framePoolSettings,
                            Workflow workflow, RefSettings referenceSettings, SaturationRtModule.SaturationSettings saturationSettings) {
        this.referenceSettings = referenceSettings;
        // Writes a static field of FramePool, so each new predictor overwrites the value set by
        // the one before.
        FramePool.INITIAL_POOL_SIZE = framePoolSettings.initialFramePoolSize;
        this.bandCount = bandCount;
        pixelWidth = sosPixels;
        bandNames = names;
        int parallelism = java.lang.Runtime.getRuntime().availableProcessors();
        // Twice the usable processors, but never more blocks than pixels
        int maxBlocks = Math.min(parallelism, sosPixels.value) * 2;
        // Example: 8 processors and 10 pixels give min(8,10)*2 = 16, capped to 10 blocks; 4
        // processors and 100 pixels give 8.
        blocks = Math.min(maxBlocks, sosPixels.value);
        breezeProgress.setInfoText("Initiating model workflow");
        MaxSignal maxSignal = saturationSettings.getMaxSignal(bandCount, maxIntensity);
        SaturationRtModule saturationRtModule = new SaturationRtModule(maxSignal, blocks, saturationSettings);
        ReferenceUsage referenceType = referenceSettings.referenceType;
        ReferenceConvertTo convertTo = referenceSettings.convertTo;
        // References are used only when the output is not raw and the reference usage is not None.
        boolean useReferences = convertTo.useReferences() && !referenceType.equals(ReferenceUsage.None);
        // Raw frames are kept only when no reference conversion happens and the pool settings ask
        // to keep frames.
        boolean rawFrameBase = (referenceType.equals(ReferenceUsage.None) || !convertTo.useReferences()) && framePoolSettings.keep();
        rawHolder = new RtRawModuleHolder(bandCount, sosPixels, names, maxIntensity, blocks, rawFrameBase, saturationRtModule, useReferences);
        holderList.add(rawHolder);

        if (useReferences) {
            if (convertTo.equals(ReferenceConvertTo.Radiance)) {
                // Radiance frames are kept when the pool keeps frames or the usage is
                // KeepReflectance.
                this.radianceHolder = new RtRadianceModuleHolder(bandCount, sosPixels, names, maxIntensity, blocks, framePoolSettings.keep() || referenceType.equals(ReferenceUsage.KeepReflectance), workflow, referenceSettings, saturationRtModule);
                add(rawHolder, radianceHolder);
            } else {
                // Absorbance needs a white reference and Absorbance output; OnlyDark with
                // Reflectance output, for instance, stops at reflectance.
                boolean doAbsorbance = referenceType.white() && convertTo.isCalcAbsorbance();
                // When absorbance is computed, reflectance frames are kept only for
                // KeepReflectance usage; otherwise they follow the pool's keep flag.
                this.reflectanceHolder = new RtReflectanceModuleHolder(bandCount, sosPixels, names, maxIntensity, blocks, (!doAbsorbance && framePoolSettings.keep()) || referenceType.equals(ReferenceUsage.KeepReflectance), workflow, referenceSettings, saturationRtModule);
                add(rawHolder, reflectanceHolder);
                if (doAbsorbance) {
                    absorbanceHolder = new RtAbsorbanceModuleHolder(bandCount, sosPixels, names, blocks, framePoolSettings.keep());
                    add(reflectanceHolder, absorbanceHolder);
                }
            }
        }
    }

    /**
     * Links holder under cache and records it in holderList, so the list keeps the build order.
     */
    public void add(RtModuleHolder cache, RtModuleHolder holder) {
        cache.addHolder(holder);
        holderList.add(holder);
    }

    /**
     * References are set before the stack is populated so this frame uses them; the stack is
     * shaped from the holder tree, filled block by block on parallel workers, and then handed to
     * the optional add-on.
     */
    public RtFrameStack apply(final Frame rawFrame, final long measuredTime, SpectralReference.RtReferences rtReferences, Measurement measurement) {
        setLatestReferences(rtReferences, measurement);
        final RtFrameStack rtFrameStack = new RtFrameStack(measuredTime);
        rawHolder.populateFrameStackAccordingToHolderStructure(rtFrameStack, rawFrame, blocks);
        new RtThreader(blocks) {
            @Override
            protected void doOp(boolean last, int blockIndex, int nrBlocks) {
                for (int offset = blockIndex; offset < nrBlocks; offset++) {
                    RtFramePredictor.this.applyBlock(rawFrame, rtFrameStack, offset);
                }
            }
        }.execute(blocks);
        if (visualizationAddOn != null) {
            visualizationAddOn.apply(rtFrameStack);
        }
        return rtFrameStack;
    }

    /**
     * Fills the stack with this block's raw data, then applies the raw holder to the same block
     * offset.
     */
    protected void applyBlock(Frame rawFrame, RtFrameStack rtFrameStack, int offset) {
        rawHolder.primeWithRawData(rtFrameStack, rawFrame, offset, blocks);
        rawHolder.apply(rtFrameStack, null, offset);
    }

    /**
     * The measurement always goes to the raw holder; references go to reflectance if it exists,
     * else to radiance, and are not passed on when neither exists.
     */
    public void setLatestReferences(SpectralReference.RtReferences rtReferences, Measurement measurement) {
        rawHolder.setMeasurement(measurement);
        if (reflectanceHolder != null) {
            reflectanceHolder.setLatestReferences(rtReferences, blocks, true, measurement);
        } else if (radianceHolder != null) {
            radianceHolder.setLatestReferences(rtReferences, blocks, true, measurement);
        }
    }

    public List<RtModuleHolder> getHolderList() {
        return holderList;
    }

    public void setVisualizationAddOn(VisualizationAddOn visualizationAddOn) {
        this.visualizationAddOn = visualizationAddOn;
    }

    public RtAbsorbanceModuleHolder getAbsorbanceHolder() {
        return absorbanceHolder;
    }

    /**
     * Returns the last stage of the chain, trying absorbance, then reflectance, then radiance, and
     * falling back to raw.
     */
    public RtModuleHolder getAbsRefOrRawHolder() {
        if (absorbanceHolder != null) {
            return absorbanceHolder;
        }
        if (reflectanceHolder != null) {
            return reflectanceHolder;
        }
        if (radianceHolder != null) {
            return radianceHolder;
        }
        return rawHolder;
    }

    public ReferenceUsage getReferenceType() {
        return referenceSettings.referenceType;
    }

    public RtRawModuleHolder getRawHolder() {
        return rawHolder;
    }

    public int getBlocks() {
        return blocks;
    }

    public BandCount getBandCount() {
        return bandCount;
    }

    public PixelWidth getPixelWidth() {
        return pixelWidth;
    }

    public BandNames getBandNames() {
        return bandNames;
    }

    /**
     * Output data form; None means raw frames with no reference conversion.
     */
    public enum ReferenceConvertTo {
        None, Radiance, Reflectance, Absorbance;

        public boolean isRaw() {
            return this.equals(None);
        }

        public boolean isCalcAbsorbance() {
            return this.equals(Absorbance);
        }

        public boolean useReferences() {
            return !this.equals(None);
        }

        /**
         * None formats as "Raw", and every other constant as its name.
         */
        public String format() {
            return useReferences() ? toString() : "Raw";
        }

        /**
         * Absorbance reports Reflectance; every other constant reports its own name, so None gives
         * "None".
         */
        public String getVariable() {
            return isCalcAbsorbance() ? Reflectance.name() : name();
        }

        /**
         * Radiance always gives the radiance title. Otherwise the measurement's own data format
         * decides when it is set and not None, and failing that a white-referenced measurement
         * takes this constant's title. Example: Absorbance with a None data format and Both
         * references gives "Pseudo-absorbance spectrum".
         */
        public String getPlotTitle(Measurement measurement) {
            if (this.equals(Radiance)) {
                return "Radiance spectrum";
            } else if (measurement != null) {
                ReferenceConvertTo dataFormat = measurement.getDataFormat();
                if (dataFormat != null && !dataFormat.equals(None)) {
                    return dataFormat.getPlotTitle();
                } else if (measurement.getReferenceType().white()) {
                    return getPlotTitle();
                }
            }
            return "Raw spectrum";
        }

        private String getPlotTitle() {
            if (this.equals(Radiance)) {
                return "Radiance spectrum";
            } else if (this.equals(Reflectance)) {
                return "Reflectance spectrum";
            } else if (this.equals(Absorbance)) {
                return "Pseudo-absorbance spectrum";
            }
            return "Raw spectrum";
        }

        /**
         * First three letters in lower case: non, rad, ref, abs.
         */
        public String getPrefix() {
            return name().substring(0, 3).toLowerCase();
        }

        /**
         * HySpex and Matlab outputs set the extension for every constant; any other format gives
         * raw for None and img for the rest.
         */
        public String getExt(PPExportSegmentation.OutputFormat outputFormat) {
            if (outputFormat.equals(PPExportSegmentation.OutputFormat.HySpex)) {
                return "hyspex";
            } else if (outputFormat.equals(PPExportSegmentation.OutputFormat.Matlab)) {
                return "mat";
            }
            return this.equals(None) ? "raw" : "img";
        }

        @Override
        public String toString() {
            return this.equals(None) ? "Raw" : super.toString();
        }

        public static ReferenceConvertTo parse(String value) {
            return parse(value, Absorbance);
        }

        /**
         * Matching ignores case and accepts both "none" and "raw" for None; null or unknown text
         * returns the fallback, so parse("foo") gives Absorbance.
         */
        public static ReferenceConvertTo parse(String value, ReferenceConvertTo fallback) {
            if (value != null) {
                if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("raw")) {
                    return None;
                }
                if (value.equalsIgnoreCase("radiance")) {
                    return Radiance;
                }
                if (value.equalsIgnoreCase("reflectance")) {
                    return Reflectance;
                }
                if (value.equalsIgnoreCase("absorbance")) {
                    return Absorbance;
                }
            }
            return fallback;
        }

        public static ReferenceConvertTo getDefault() {
            return RegInfo.isGeoFeature() ? Reflectance : Absorbance;
        }

        public static List<ReferenceConvertTo> supported() {
            return supported(null);
        }

        /**
         * None always comes first. With a measurement, Radiance needs raw data from a HySpex
         * measurement, and Reflectance and Absorbance need a white reference; without a
         * measurement all four are listed.
         */
        public static List<ReferenceConvertTo> supported(Measurement measurement) {
            List<ReferenceConvertTo> supported = new ArrayList<>();
            supported.add(None);
            if (measurement != null) {
                if (measurement.getDataFormat().isRaw()) {
                    if (measurement.isHySpex()) {
                        supported.add(Radiance);
                    }
                }
                if (measurement.getReferenceType().white()) {
                    supported.add(Reflectance);
                    supported.add(Absorbance);
                }
            } else {
                supported.add(Radiance);
                supported.add(Reflectance);
                supported.add(Absorbance);
            }
            return supported;
        }
    }

    /**
     * Which dark and white references are applied; only None reports using() as false.
     */
    public enum ReferenceUsage {
        None(false), Both(true), OnlyDark(true), OnlyWhite(true), KeepReflectance(true);

        private final boolean using;

        ReferenceUsage(boolean use) {
            this.using = use;
        }

        public boolean using() {
            return using;
        }

        public boolean both() {
            return this.equals(Both);
        }

        public boolean dark() {
            return this.equals(Both) || this.equals(OnlyDark);
        }

        /**
         * KeepReflectance counts as white but not dark, the same as OnlyWhite.
         */
        public boolean white() {
            return this.equals(Both) || this.equals(OnlyWhite) || this.equals(KeepReflectance);
        }
    }

    /**
     * Unchecked exception that carries only its cause.
     */
    public static class WorkflowTreeException extends RuntimeException {
        public WorkflowTreeException(Throwable nested) {
            super(nested);
        }
    }
}
