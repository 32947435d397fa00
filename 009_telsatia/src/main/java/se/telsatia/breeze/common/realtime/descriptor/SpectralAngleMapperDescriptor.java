/*
 * Configures a spectral angle mapper classification step and supplies its results and display
 * behaviour. The constructor registers threshold, weight, transformation, rule-image and smoothing
 * parameters. An anonymous MembersSetting turns the workflow's included end members into an
 * RtAnalyse with one category factor plus optional per-member rule-image property factors. It also
 * extends the real-time model with a threshold and an optional rule-image flag. Result index 0 is
 * the classification and is shown with class names and colours. getFactor maps every other index
 * to the first property factor.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.RuleImageParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Angle between reference spectra and test spectra
 *
 */
public class SpectralAngleMapperDescriptor extends AbstractDescriptor
        implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor, RuleImageParameter.RuleImageFunction {

    /**
     * Assigned in the constructor and read only by getSmooth.
     */
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    /**
     * Created during field initialisation, before the constructor assigns thresholdParameter,
     * showRulesImagesParameter and transformationParameter. The overrides below read those fields,
     * so they only work once construction has finished.
     */
    @Getter private final MembersSetting membersSetting = new MembersSetting(this) {
        @Override
        protected RtAnalyse createAnalyse(FunctionTreeNode node, String uid) {
            List<Reference> endMembers = getEndMembers(Workflow.getWorkflow(node), false);
            // The analyse is labelled with the first end member's name, for example "Sam
            // (Quartz)".
            final RtAnalyse analyse = new RtAnalyse(uid, "Sam (" + MembersSetting.getFirstName(endMembers) + ")",
                    BasicAnalyse.ModelMethod.ClassificationSam, SpectralAngleMapperDescriptor.this.getStudyId());
            // One class is added per included member, in list order. Excluded members get no
            // class.
            CategoryFactor cf = analyse.getCategoryFactors().add(CategoryFactor.withNoClass("Type", "SamType", Color.black));
            final GroupingUtils.Grouping grouping = spectralLibraryGroupParameter.getGrouping();
            // Grouping applies only when one is set and it is not the "none" grouping.
            final boolean useGroupings = grouping != null && !grouping.isNone();
            for(Reference member: endMembers) {
                if(member.isIncluded()) {
                    // A member that belongs to a group becomes a GroupCatClass, and no colour is
                    // synchronised for it here.
                    if(useGroupings && grouping.getGroupFromEndMember(member.getName()).isPresent())
                        cf.addClass(new GroupCatClass(member.getName(), cf, grouping));
                    else {
                        final CatClass catClass = cf.addClass(member.getName());
                        // Colours are kept in step both ways. A member's custom colour is pushed
                        // onto its class; otherwise the colour the class was given is written back
                        // to the member.
                        if(member.isCustomColor())
                            catClass.setColor(member.getColor());
                        else
                            member.setColor(catClass.getColor(), false);
                    }
                }
            }
            // Rule-image factors are created only when the rule-image parameter is on and the
            // member is both included and selected in the rule-image records.
            if(showRulesImagesParameter.getValueBool()) {
                final List<RuleImageParameter.RuleImageRecord> records = showRulesImagesParameter.getRuleImageRecords();
                // The loop runs over all members, excluded ones too, so the id suffix keeps each
                // member's position in the full list. With A excluded and B included, B's id
                // starts "SamValue_1_" followed by its name after removeAllNonXmlTagCharacters.
                for (int i = 0; i < endMembers.size(); i++) {
                    final Reference member = endMembers.get(i);
                    if(member.isIncluded() && RuleImageParameter.RuleImageRecord.isIncluded(records, member.getName())) {
                        PropertyFactor ruleImage = new PropertyFactor("Rule: " + member.getName(),
                                "SamValue_" + i + "_" + StringHelper.removeAllNonXmlTagCharacters(member.getName()), "");
                        // A rule image value is capped at 1 on this factor.
                        ruleImage.setMax(1);
                        analyse.getPropertyFactors().add(ruleImage);
                    }
                }
            }
            return analyse;
        }

        @Override
        public RtModelParameters.RtModel createRtModel(final Workflow workflow, final boolean inThrowExceptionIfError) {
            // Starts from the shared model and only adds to its "Base" module.
            final RtModelParameters.RtModel rtModel = super.createRtModel(workflow, inThrowExceptionIfError);
            if(showRulesImagesParameter.getValueBool()) {
                // Flags the rule-image output to the model with the scalar 1. Nothing is added
                // when the option is off.
                rtModel.getModule("Base").add(new RtModelParameters.RtParameterScalar("ruleImages", 1));
            }
            return rtModel;
        }

        @Override
        protected int getParameterHashCode(FunctionTreeNode node) {
            // Adds the rule-image setting and the threshold and transformation strings to the base
            // hash, so changing any of them yields a different value.
            int hashCode = super.getParameterHashCode(node);
            hashCode += showRulesImagesParameter.getHashCode();
            hashCode += StringHelper.hashCode(thresholdParameter.getValueStr(),  transformationParameter.getValueStr());
            return hashCode;
        }

        @Override
        protected void addParameters(final RtModelParameters.RtModuleSetup rtBase) {
            super.addParameters(rtBase);
            // The test is threshold > 0, so a negative value also becomes PI. For example, 0.1 is
            // passed through, while 0 or -0.2 becomes about 3.1416.
            final double threshold = thresholdParameter.getValue();
            // A threshold of 0 means no threshold, i.e. the maximum angle
            rtBase.add(new RtModelParameters.RtParameterScalar("threshold", threshold > 0 ? threshold : Math.PI));
        }

        @Override
        protected String getName() {
            // Name reported by this members setting.
            return "Sam";
        }


    };
    private final NumberParameter thresholdParameter;
    private final RuleImageParameter showRulesImagesParameter;
    private final TransformationParameter transformationParameter;

    public SpectralAngleMapperDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        // The members' range parameter is relabelled "Regions" and accepts semicolon-separated
        // wavelength intervals, with an empty value meaning all.
        membersSetting.getRangeParameter().setAlias("Regions");
        membersSetting.getRangeParameter().setUsage("Eg: 460:980;1200:1800 or empty = all");
        // Parameters are registered in this order, and each kept field is assigned inside its
        // addParameter call. The weight parameter is not stored in a field.
        addParameter(thresholdParameter = new NumberParameter("threshold", "Threshold",
                0.1, "Note. 0 = no threshold"));
        addParameter(new TextParameter("weight", "Weights",
                "1", "Factor weights from border (ex 1;2;5)"));
        addParameter(transformationParameter = new TransformationParameter());

        addParameter(showRulesImagesParameter = new RuleImageParameter(this, "Output rule images",
                "One image for each class", false));
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        // Declares the single "type" output.
        addOutput("type");
    }


    @Override
    public RtAnalyse getAnalyse() {
        // Delegates to membersSetting, which builds the analyse for the current node through
        // createAnalyse above.
        return membersSetting.getOrCreateAnalyse(getNode());
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }
    @Override
    public Factor getFactor(int index) {
        // Index 0 gives the category factor. Any other index gives the first property factor, not
        // the index-th one, and null when there are no rule images.
        RtAnalyse analyse = getAnalyse();
        if(index == 0)
            return analyse.getCategoryFactor();
        PropertyList propertyFactors = analyse.getPropertyFactors();
        if(!propertyFactors.isEmpty())
            return propertyFactors.get(0);
        return null;
    }

    @Override
    public boolean hasResult(final int index) {
        // Only the classification at index 0 counts as a result, although thumbnails are offered
        // for every index.
        return index == 0;
    }

    @Override
    public boolean hasThumbnail(int index) {
        // Returns true for every index.
        return true;
    }

    @Override
    public String getNodeString(final FunctionTreeNode node, final int index, final FunctionTreeNode.TextType type) {
        // Index 0 is labelled "Type"; every other index is labelled "Value".
        if(index == 0)
            return "Type";
        return "Value";
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        // Index 0 uses a classification thumbnail; all other indices use a quantification
        // thumbnail.
        if(index == 0)
            return ThumbnailDescriptor.ThumbType.ThumbClassification;
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    @Override
    public String getStringValue(final float value, final int index, final int digits) {
        // The float value is truncated to a class index. If the factor is not a category factor,
        // or no class has that index, the base formatting is used.
        if (getFactor(index) instanceof CategoryFactor categoryFactor) {
            CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
            if(catClass != null)
                return catClass.getName();
        }
        return super.getStringValue(value, index, digits);
    }

    @Override
    public boolean renderCellAt(final int index) {
        // Custom cell rendering is offered only for index 0, the category result.
        return index == 0;
    }

    @Override
    public void renderCell(final Sample sample, final float value, final Graphics g, final int width, final int height, final int index) {
        // Draws the class for the truncated value. Nothing is drawn when the factor is not a
        // category factor.
        if (getFactor(index) instanceof CategoryFactor cf) {
            CatClass.render(g, cf.getClassByValueIdx((int)value), height);
        }
    }

    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(final String stringValue, final FunctionResult result) {
        // Only the classification result gets a colour box, taken from the result's category
        // colour as a hex string.
        if(result.getIndex() == 0)
            return new CustomRenderingDescriptor.RenderData(stringValue, Optional.of(FunctionResult.getCategoryColorHexString(result)));
        return new CustomRenderingDescriptor.RenderData(stringValue);
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        // Each rule-image property factor is wrapped in order. The method returns null, not an
        // empty list, when there are none.
        PropertyList factors = getAnalyse().getPropertyFactors();
        if(!factors.isEmpty()) {
            ArrayList<AdditionalFactor> list = new ArrayList<>();
            for (int i = 0; i < factors.size(); i++) {
                list.add(new AdditionalFactor(factors.get(i)));
            }
            return list;
        }
        return null;
    }

    /**
     * Registration entry for this step. createFunction builds a new descriptor bound to this info,
     * and the other methods return its icon key, descriptions and help topic.
     */
    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "angle";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new SpectralAngleMapperDescriptor(this);
        }

        @Override
        public String toString() {
            return "SamDescriptor";
        }
        @Override
        public String getDescription() {
            return "Spectral angle mapper (SAM) classification";
        }
        @Override
        public String getShortDescription() {
            return "Spectral angle mapper";
        }
        @Override
        public String getHelp() {
            return "spectral-angle-mapper-sam-classification";
        }
    }
}
