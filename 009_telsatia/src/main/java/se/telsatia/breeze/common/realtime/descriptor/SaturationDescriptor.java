/*
 * Sets up a saturation measure. It builds an RtAnalyse with a "Saturation" model whose "Base"
 * module holds the chosen data type (raw or reflectance), plus two percent factors keyed "max" and
 * "percent". getAnalyse obtains the analysis through MembersSetting.createAnalyse and writes it
 * back into the hidden analyse parameter; getFactor indexes its two factors. Every output has a
 * thumbnail, model statistics, the unit "%" and a fixed 0–100 range.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.map.register.RegInfo;

public class SaturationDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor {

    /**
     * Version stored in the analysis and mixed into its id hash.
     */
    private final String version = "2";
    private SatTypeParameter satTypeParameter;
    private WorkflowAnalyseParameter analyseParameter;
    private PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public AbstractBreezeFunction createFunction() {
            return new SaturationDescriptor(this);
        }

        @Override
        public String toString() {
            return "SaturationDescriptor";
        }

        @Override
        public String getDescription() {
            return "Saturated pixels";
        }

        @Override
        public String getImageIcon() {
            return "saturated";
        }

        @Override
        public String getHelp() {
            return "saturated-pixels";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            // Listed in the Recorder group only when the record feature is licensed and the
            // application feature is not; otherwise no group is returned.
            if (RegInfo.isRecordFeature() && !RegInfo.isApplicationFeature()) {
                return AbstractCardInfo.GroupType.Recorder;
            }
            return null;
        }

        @Override
        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Record;
        }
    }

    public SaturationDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        // Hidden, so the raw/reflectance choice cannot be changed in the parameter panel.
        addParameter(satTypeParameter = new SatTypeParameter());
        satTypeParameter.setVisible(false);
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false);
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());

        // Output order follows the factor list in getFactor: index 0 maps to the "Saturated"
        // factor, index 1 to "Bands".
        addOutput("intensity");
        addOutput("saturation");
    }


    /**
     * The hash depends only on the type and the version, not on the node or the study, so every
     * node with the same type gets the same "Sat_" id.
     */
    private int getParameterHashCode(FunctionTreeNode node) {
        return FunctionParameter.hashCode(satTypeParameter) + StringHelper.hashCode(version);
    }

    private RtAnalyse getOrCreateAnalyse(FunctionTreeNode node) {
        // The factory receives its id from createAnalyse and reads the study id and type at build
        // time.
        return MembersSetting.createAnalyse(node, "Sat_" + getParameterHashCode(node), analyseParameter, (analyseId) -> {
            RtAnalyse rtAnalyse = new RtAnalyse(analyseId, "Saturation", BasicAnalyse.ModelMethod.QuantificationSaturation, getStudyId(), version);
            RtModelParameters modelParameters = new RtModelParameters();

            RtModelParameters.RtModel model = new RtModelParameters.RtModel("Saturation");

            RtModelParameters.RtModuleSetup baseSetup = new RtModelParameters.RtModuleSetup("Base");
            model.getModules().add(baseSetup);

            baseSetup.add(new RtModelParameters.RtParameterString("type", satTypeParameter.getValueStr()));

            modelParameters.addModel(model);

            rtAnalyse.setModelParameters(modelParameters);

            // This order fixes the indices used by getFactor: 0 for "Saturated" (key "max"), 1 for
            // "Bands" (key "percent").
            rtAnalyse.getPropertyFactors().add(new SaturationFactor("Saturated", "max", "%"));
            rtAnalyse.getPropertyFactors().add(new SaturationFactor("Bands", "percent", "%"));
            return rtAnalyse;
        });
    }


    /**
     * Also stores the analysis in the hidden parameter on every call, so the parameter holds the
     * one that matches the current type hash.
     */
    public RtAnalyse getAnalyse() {
        RtAnalyse rtAnalyse = getOrCreateAnalyse(getNode());
        analyseParameter.setValue(rtAnalyse);
        return rtAnalyse;
    }

    @Override
    public Factor getFactor(int index) {
        return getAnalyse().getPropertyFactors().get(index);
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    @Override
    public String getUnit(FunctionTreeNode node,int index) {
        return "%";
    }

    @Override
    public MinMax getMinMax(int index) {
        // Fixed 0–100 percent range for every output, matching the "%" unit.
        return MinMax.Percent100;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        return "Saturation (" + getOutputString(index) + ")";
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public String getStringValue(float value, int outputIndex, int unitFlags) {
        return super.getStringValue(value, outputIndex, unitFlags);
    }


    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    /**
     * Options "raw" and "reflectance", defaulting to "raw". The selected value goes into the model
     * as the string parameter "type" and into the id hash.
     */
    public static class SatTypeParameter extends OptionParameter {
        public SatTypeParameter() {
            super("type", "Type", "raw", "");
            add(new Option("raw", "Raw"));
            add(new Option("reflectance", "Reflectance"));
        }
    }

    /**
     * Adds nothing to PropertyFactor; it only gives these two factors their own subtype.
     */
    public static class SaturationFactor extends PropertyFactor {
        public SaturationFactor(String label, String key, String unit) {
            super(label, key, unit);
        }
    }

}
