/*
 * Builds a chain of real-time module holders from the reference settings and runs each incoming
 * frame through it in column blocks. The constructor always makes a raw holder as the root. When
 * references are used it adds either a radiance holder, or a reflectance holder followed by an
 * optional absorbance holder, and records each holder in holderList. apply() first hands the
 * latest references to the chain, then fills a frame stack, then runs applyBlock for every block
 * index through an RtThreader, and finally passes the stack to the optional visualization add-on.
 * The constructor also writes the static FramePool.INITIAL_POOL_SIZE, which every later pool sees.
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

    /**
     * Number of column blocks a frame is split into for parallel work, fixed in the constructor
     * and passed to every holder and to the saturation module.
     */
    private final int blocks;
    private final BandCount bandCount;
    private final PixelWidth pixelWidth;
    private final BandNames bandNames;
    private final List<RtModuleHolder> holderList;
    private final RtRawModuleHolder rawHolder;
    /**
     * The radiance, reflectance and absorbance holders stay null unless the constructor's
     * reference branch creates them, so callers and setLatestReferences test them for null.
     */
    private RtRadianceModuleHolder radianceHolder;
    private RtReflectanceModuleHolder reflectanceHolder;
    private RtAbsorbanceModuleHolder absorbanceHolder;

    private VisualizationAddOn visualizationAddOn;
    private final RefSettings referenceSettings;

    /**
     * Says which references a measurement has; the flag is false only for None, and
     * KeepReflectance counts as having a white reference.
     */
    public enum ReferenceType {
        None(false),
        Both(true),
        OnlyDark(true),
        OnlyWhite(true),
        KeepReflectance(true);

        private final boolean using;

        ReferenceType(boolean using) {
            this.using = using;
        }

        public boolean using() {
            return using;
        }

        public boolean both() {
            return equals(Both);
        }

        /**
         * True for Both and OnlyDark.
         */
        public boolean dark() {
            return equals(Both) || equals(OnlyDark);
        }

        /**
         * True for Both, OnlyWhite and KeepReflectance, which are the types that allow reflectance
         * and absorbance output.
         */
        public boolean white() {
            return equals(Both) || equals(OnlyWhite) || equals(KeepReflectance);
        }
    }

    /**
     * Target data format of a conversion; None means the frames stay raw and no references are
     * applied.
     */
    public enum ReferenceConvertTo {
        None,
        Radiance,
        Reflectance,
        Absorbance;

        public boolean isRaw() {
            return equals(None);
        }

        public boolean isCalcAbsorbance() {
            return equals(Absorbance);
        }

        public boolean useReferences() {
            return !equals(None);
        }

        /**
         * None formats as "Raw"; every other constant formats as its name.
         */
        public String format() {
            if(useReferences()){
                return toString();
            }
            return "Raw";
        }

        /**
         * Absorbance reports "Reflectance" as its variable, and the other constants report their
         * own names.
         */
        public String getVariable() {
            if(isCalcAbsorbance()){
                return Reflectance.name();
            }
            return name();
        }


        /**
         * Radiance always gives the radiance title. For any other constant, a reading whose own
         * data format is set and not None supplies the title from that format. Otherwise a reading
         * whose reference type has a white reference gets this constant's title. A null reading,
         * or one without a white reference, gives "Raw spectrum".
         */
        public String getPlotTitle(Measurement reading) {
            if(equals(Radiance)){
                return "Radiance spectrum";
            }

            if(reading != null){
                ReferenceConvertTo dataFormat = reading.getDataFormat();
                if(dataFormat != null && !dataFormat.equals(None) ){
                    return dataFormat.getPlotTitle();
                }

                if(reading.getReferenceType().white()){
                    return getPlotTitle();
                }
            }

            return "Raw spectrum";
        }

        private String getPlotTitle() {
            if(equals(Radiance)){
                return "Radiance spectrum";
            }
            if(equals(Reflectance)){
                return "Reflectance spectrum";
            }
            if(equals(Absorbance)){
                return "Pseudo-absorbance spectrum";
            }
            return "Raw spectrum";
        }

        /**
         * The first three letters in lower case, so Radiance gives "rad" and Absorbance gives
         * "abs".
         */
        public String getPrefix() {
            return name().substring(0, 3).toLowerCase();
        }

        /**
         * The output format is checked before this constant: HySpex gives "hyspex" and Matlab
         * gives "mat" for any conversion. Only for other formats does None give "raw" and the rest
         * give "img".
         */
        public String getExt(PPExportSegmentation.OutputFormat outputFormat) {
            if(outputFormat.equals(PPExportSegmentation.OutputFormat.HySpex)){
                return "hyspex";
            }
            if(outputFormat.equals(PPExportSegmentation.OutputFormat.Matlab)){
                return "mat";
            }
            if(equals(None)){
                return "raw";
            }
            return "img";
        }

        public String toString() {
            if(equals(None)){
                return "Raw";
            }
            return super.toString();
        }

        /**
         * Text that is null or not recognised falls back to Absorbance.
         */
        public static ReferenceConvertTo parse(String string) {
            return parse(string,Absorbance);
        }

        /**
         * Matching ignores case, and both "none" and "raw" map to None. Any other text, or null,
         * returns dflt.
         */
        public static ReferenceConvertTo parse(String str, ReferenceConvertTo dflt) {
            if(str != null){
                if(str.equalsIgnoreCase("none") || str.equalsIgnoreCase("raw")){
                    return None;
                }
                if(str.equalsIgnoreCase("radiance")){
                    return Radiance;
                }
                if(str.equalsIgnoreCase("reflectance")){
                    return Reflectance;
                }
                if(str.equalsIgnoreCase("absorbance")){
                    return Absorbance;
                }
            }
            return dflt;
        }

        /**
         * Reflectance when RegInfo.isGeoFeature() is true, otherwise Absorbance.
         */
        public static ReferenceConvertTo getDefault() {
            if(RegInfo.isGeoFeature()){
                return Reflectance;
            }
            return Absorbance;
        }

        public static List<ReferenceConvertTo> supported() {
            return supported(null);
        }

        /**
         * None is always listed first. With no reading, all four constants are offered. With a
         * reading, Radiance is offered only for raw HySpex data, and Reflectance and Absorbance
         * only when its reference type has a white reference.
         */
        public static List<ReferenceConvertTo> supported(Measurement reading) {
            ArrayList<ReferenceConvertTo> to = new ArrayList<>();
            to.add(None);
            if(reading != null){
                if(reading.getDataFormat().isRaw() && reading.isHySpex()){
                    to.add(Radiance);
                }
                if(reading.getReferenceType().white()){
                    to.add(Reflectance);
                    to.add(Absorbance);
                }
            }else{
                to.add(Radiance);
                to.add(Reflectance);
                to.add(Absorbance);
            }
            return to;
        }
    }

    /**
     * Mutable reference options read by the constructor. The defaults are both references with
     * absorbance output.
     */
    public static class RefSettings{
        public ReferenceType referenceType = ReferenceType.Both;
        public ReferenceConvertTo convertTo = ReferenceConvertTo.Absorbance;
        public int baseLineOffset = 0;
        public IntegrationTime integrationTime = new IntegrationTime(0.0F);
        public int initialFramePoolSize = 300;
        public boolean useDarkReferenceAfter = false;
        public String strayLightFile;
        public FrameListFromRaw.Reduce reduce = FrameListFromRaw.Reduce.Original;
        public Rectangle bounds;

        public RefSettings(){
        }
        public RefSettings(IntegrationTime integrationTime) {
            this.integrationTime = integrationTime;
        }
        /**
         * With OnlyDark, white() is false, so the constructor would never build an absorbance
         * holder. Switching convertTo to Reflectance makes it name the holder that is actually
         * built.
         */
        public RefSettings(ReferenceType referenceType) {
            this.referenceType = referenceType;
            if(referenceType.equals(ReferenceType.OnlyDark)){
                convertTo = ReferenceConvertTo.Reflectance;
            }
        }
    }

    public static class FramePoolSettings{
        public boolean keepFramesInPool;
        public int initialFramePoolSize = 300;

        public FramePoolSettings(boolean keepFramesInPool){
            this.keepFramesInPool = keepFramesInPool;
        }

        public boolean keep(){
            return keepFramesInPool;
        }

        /**
         * Caps the pool size at 300: a request of 500 gives 300, and 100 stays 100.
         */
        public static FramePoolSettings fromMin(boolean keepFramesInPool, int initialFramePoolSize) {
            FramePoolSettings ret = new FramePoolSettings(keepFramesInPool);
            ret.initialFramePoolSize = Math.min(initialFramePoolSize,300);
            return ret;
        }
    }

    public RtFramePredictor(BreezeProgress pf, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames,
                            MaxSignal maxSignal, FramePoolSettings settings, Workflow model, RefSettings referenceSettings) {
        // Takes the saturation settings from the workflow model.
        this(pf,bandCount,pixelWidth,bandNames,maxSignal,settings,model,referenceSettings,model.getSaturationSettings());
    }

    public RtFramePredictor(BreezeProgress pf, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames,
                            MaxSignal maxSignal, FramePoolSettings settings, Workflow model, RefSettings referenceSettings,
                            SaturationRtModule.SaturationSettings saturationSettings) {
        this.holderList = new ArrayList<>();
        this.referenceSettings = referenceSettings;

        // This is a static field, so each new predictor changes the initial pool size for every
        // FramePool created afterwards.
        FramePool.INITIAL_POOL_SIZE = settings.initialFramePoolSize;

        this.bandCount = bandCount;
        this.pixelWidth = pixelWidth;
        this.bandNames = bandNames;
        // Twice the smaller of CPU count and width, but never more than the width. With 8 CPUs and
        // width 1024 this gives min(16,1024)=16 blocks; with width 10 it gives min(16,10)=10; with
        // width 1 it gives 1.
        this.blocks = Math.min(Math.min(Runtime.getRuntime().availableProcessors(),pixelWidth.value)*2,pixelWidth.value);

        pf.setInfoText("Initiating model workflow");
        final SaturationRtModule saturation = new SaturationRtModule(saturationSettings.getMaxSignal(bandCount,maxSignal), blocks, saturationSettings);
        ReferenceType referenceType = referenceSettings.referenceType;
        ReferenceConvertTo convertTo = referenceSettings.convertTo;
        // References are applied only when both the conversion target and the reference type are
        // something other than None.
        boolean useReferences = convertTo.useReferences() && !referenceType.equals(ReferenceType.None);
        // The raw holder keeps its frames in the pool only when it is the end of the chain, that
        // is when references are not used, and only if the pool settings ask to keep frames.
        this.rawHolder = new RtRawModuleHolder(bandCount,pixelWidth, bandNames,maxSignal, blocks ,
                (referenceType.equals(ReferenceType.None) || !convertTo.useReferences()) && settings.keep(),
                saturation,
                useReferences);
        holderList.add(this.rawHolder);

        // Radiance replaces the reflectance branch; the two are never built together.
        if(useReferences) {
            if (convertTo.equals(ReferenceConvertTo.Radiance)) {
                radianceHolder = new RtRadianceModuleHolder(
                        bandCount, pixelWidth, bandNames, maxSignal, blocks,
                        settings.keep() || referenceType.equals(ReferenceType.KeepReflectance),
                        model,
                        referenceSettings,
                        saturation);
                add(rawHolder, radianceHolder);
            } else {
                // Absorbance needs a white reference; without one a request for Absorbance stops
                // at reflectance.
                boolean calcAbsorbance = referenceType.white() && convertTo.isCalcAbsorbance();
                reflectanceHolder = new RtReflectanceModuleHolder(
                        bandCount, pixelWidth, bandNames, maxSignal, blocks,
                        (!calcAbsorbance && settings.keep()) || referenceType.equals(ReferenceType.KeepReflectance),
                        model, referenceSettings, saturation);
                add(rawHolder,reflectanceHolder);
                if (calcAbsorbance) {
                    absorbanceHolder = new RtAbsorbanceModuleHolder(
                            bandCount, pixelWidth, bandNames, blocks,
                            settings.keep());
                    add(reflectanceHolder, absorbanceHolder);
                }
            }
        }
    }


    /**
     * Links child under parent and appends it to holderList, so the list holds parents before
     * their children: raw, then radiance or reflectance, then absorbance.
     */
    public void add(RtModuleHolder parent, RtModuleHolder child) {
        parent.addHolder(child);
        holderList.add(child);
    }

    /**
     * Unchecked wrapper for a throwable.
     */
    public static class WorkflowTreeException extends RuntimeException{

        public WorkflowTreeException(Throwable e) {
            super(e);
        }
    }

    /**
     * The references must be set before the stack is populated and the blocks run, so that every
     * block of this frame sees the same references. The visualization add-on is called only after
     * execute returns.
     */
    public RtFrameStack apply(Frame frame, long nr, SpectralReference.WhiteReference whiteRef, SpectralReference.DarkReference darkRef, Measurement reading) {
        this.setLatestReferences(whiteRef,darkRef,reading);
        RtFrameStack rtFrameStack = new RtFrameStack(nr);
        rawHolder.populateFrameStackAccordingToHolderStructure(rtFrameStack,frame,blocks);
        new RtThreader(blocks) {
            @Override
            protected void doOp(boolean multiThreadDisabled, int startBlock, int stopBlock) {
                for (int b = startBlock; b < stopBlock; b++) {
                    applyBlock(frame,rtFrameStack,b);
                }
            }
        }.execute(blocks);
        if(visualizationAddOn != null){
            visualizationAddOn.apply(rtFrameStack);
        }
        return rtFrameStack;
    }


    /**
     * Called when prediction is done. The blocks of apply() run on the shared RtThreader pool,
     * which outlives any one predictor, so this predictor holds no threads of its own to end.
     */
    public void stop() {
    }

    /**
     * Loads block b of the raw frame into the stack and then runs the root raw holder on that
     * block. It is also called per block by RtPredictWorkers.
     */
    protected void applyBlock(Frame frame, RtFrameStack rtFrameStack, int b) {
        rawHolder.primeWithRawData(rtFrameStack,frame, b, blocks);
        rawHolder.apply(rtFrameStack,null, b);
    }

    /**
     * The raw holder always gets the measurement. The white and dark references go to the
     * reflectance holder if there is one, otherwise to the radiance holder; with neither, only the
     * measurement is stored.
     */
    public void setLatestReferences(SpectralReference.WhiteReference ref, SpectralReference.DarkReference darkRef, Measurement lastReading) {
        rawHolder.setMeasurement(lastReading);
        if(reflectanceHolder != null){
            reflectanceHolder.setLatestReferences(ref, darkRef, blocks, true,lastReading);
        }else if(radianceHolder != null){
            radianceHolder.setLatestReferences(ref, darkRef, blocks, true, lastReading);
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
     * Returns the last holder of the chain: absorbance first, then reflectance, then radiance, and
     * raw when no reference holders were built.
     */
    public RtModuleHolder getAbsRefOrRawHolder() {
        if(absorbanceHolder != null){
            return absorbanceHolder;
        }
        if(reflectanceHolder != null){
            return reflectanceHolder;
        }
        if(radianceHolder != null){
            return radianceHolder;
        }
        return rawHolder;
    }

    public RtRawModuleHolder getRawHolder() {
        return rawHolder;
    }

    public ReferenceType getReferenceType() {
        return referenceSettings.referenceType;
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

}
