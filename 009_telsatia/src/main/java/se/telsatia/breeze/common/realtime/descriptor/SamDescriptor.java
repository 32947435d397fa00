/*
 * Sets up a spectral angle mapper classification step and describes its outputs to the rest of the
 * function tree. The constructor registers the user parameters. The anonymous MembersSetting
 * builds the RtAnalyse on demand from the workflow's end members, reading those parameters when it
 * does. The analyse carries one category factor with a class per included end member, plus
 * property factors only when the value or rule image toggles are on. Output index 0 is the
 * classification, and every other index maps to the first property factor. The string, thumbnail
 * and rendering methods turn a float result back into a class name, colour or label through that
 * factor.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Sam - Spectral Angle Mapper
 * Send custom property factors
 */
public class SamDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor {
    /**
     * Read only by getSmooth, which passes its smoothing value on.
     */
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    /**
     * Holds the end-member and range handling; getAnalyse delegates to it, so every factor lookup
     * in this class goes through the analyse built here.
     */
    private MembersSetting setting = new MembersSetting(this) {
        @Override
        protected RtAnalyse createAnalyse(FunctionTreeNodeWithId node, String uid) {
            RtAnalyse analyse;
            List<Reference> endMembers = getEndMembers(Workflow.getWorkflow(node), false);
            // The analyse title embeds the name MembersSetting.getFirstName picks from the
            // end-member list, and the method is fixed to ClassificationSam.
            analyse = new RtAnalyse(uid, "Sam ("+MembersSetting.getFirstName(endMembers)+")", BasicAnalyse.ModelMethod.ClassificationSam, SamDescriptor.this.getStudyId());
            // The category factor starts with no classes; classes are appended below in end-member
            // order, one per included member.
            CategoryFactor cf = analyse.getCategoryFactors().add(CategoryFactor.withNoClass("Type", "SamType", Color.black));
            for (Reference member : endMembers) {
                // Excluded members get no class and, further down, no rule image either.
                if (member.isIncluded()) {
                    CatClass catClass = cf.addClass(member.getName());
                    // Colour flows one way or the other: a member's custom colour overrides the
                    // class, otherwise the class's own colour is written back to the member so
                    // both show the same colour.
                    if (member.isCustomColor()) {
                        catClass.setColor(member.getColor());
                    } else {
                        member.setColor(catClass.getColor(), false);
                    }
                }
            }
            // The value factor is added before any rule factors, so getFactor for a nonzero index
            // returns it when enabled, and otherwise the first rule image.
            if (showValueImagesParameter.getValueBool()) {
                PropertyFactor pf = new PropertyFactor("Value", "SamValue", "");
                pf.setMax(1f);
                analyse.getPropertyFactors().add(pf);
            }
            // One property factor per included member, each capped at 1; the key appends the
            // member name after StringHelper.removeSpace.
            if (showRulesImagesParameter.getValueBool()) {
                for (Reference member : endMembers) {
                    if (member.isIncluded()) {
                        PropertyFactor ruleImage = new PropertyFactor("Rule: "+member.getName(), "SamValue_"+StringHelper.removeSpace(member.getName()), "");
                        ruleImage.setMax(1f);
                        analyse.getPropertyFactors().add(ruleImage);
                    }
                }
            }
            return analyse;
        }

        @Override
        protected int getParameterHashCode(FunctionTreeNode node) {
            // Adds the string hash of the image toggles, threshold and transformation to the base
            // hash, so these settings feed into the value MembersSetting computes from its own
            // parameters.
            int hashCode = super.getParameterHashCode(node);
            hashCode += StringHelper.hashCode(showValueImagesParameter.getValueStr());
            hashCode += StringHelper.hashCode(showRulesImagesParameter.getValueStr());
            hashCode += StringHelper.hashCode(thresholdParameter.getValueStr());
            hashCode += StringHelper.hashCode(transformationParameter.getValueStr());
            return hashCode;
        }

        @Override
        protected void addParameters(RtModelParameters.RtModuleSetup rtBase) {
            super.addParameters(rtBase);
            // Any value that is not positive is replaced, so 0 and -1 both send Math.PI (about
            // 3.1416), while 0.1 is sent unchanged.
            double threshold = thresholdParameter.getValue();
            // no threshold: the largest possible spectral angle
            rtBase.add(new RtModelParameters.RtParameterScalar("threshold", threshold > 0 ? threshold : Math.PI));
        }

        @Override
        protected String getName() {
            return "Sam";
        }
    };
    /**
     * Assigned in the constructor body, after the setting field initializer has run; createAnalyse
     * and addParameters read them only when called, so they must not run before construction
     * finishes.
     */
    private NumberParameter thresholdParameter;
    private BooleanParameter showValueImagesParameter;
    private BooleanParameter showRulesImagesParameter;
    private TransformationParameter transformationParameter;

    /**
     * Static metadata for the function catalogue; createFunction hands this info to a new
     * descriptor.
     */
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "angle";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new SamDescriptor(this);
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

    /**
     * Steps run in order: relabel the inherited range parameter as regions, register parameters in
     * display order, then declare the single "type" output.
     */
    public SamDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);

        setting.getRangeParameter().setAlias("Regions");
        setting.getRangeParameter().setUsage("Eg: 460:980;1200:1800 or empty = all");

        addParameter(thresholdParameter = new NumberParameter("threshold", "Threshold", 0.1, "Note. 0 = no threshold"));
        // Registered without keeping a field, so the weights are reachable only through the
        // descriptor's parameter list.
        addParameter(new TextParameter("weight", "Weights", "1", "Factor weights from border (ex 1;2;5)"));
        addParameter(transformationParameter = new TransformationParameter());

        addParameter(showValueImagesParameter = new BooleanParameter("value", "Value image", "",false));
        addParameter(showRulesImagesParameter = new BooleanParameter("rule", "Rule images", "",false));
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        addOutput("type");
    }

    @Override
    public RtAnalyse getAnalyse() {
        // Passes the current node so MembersSetting can resolve the workflow and its end members.
        return setting.getOrCreateAnalyse(getNode());
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    /**
     * Index 0 is the category factor. Any other index gives the first property factor, or null
     * when neither image toggle added one.
     */
    @Override
    public Factor getFactor(int index) {
        RtAnalyse analyse = getAnalyse();
        if (index == 0) {
            return analyse.getCategoryFactor();
        } else {
            PropertyList propertyFactors = analyse.getPropertyFactors();
            if (propertyFactors.size() > 0) {
                return propertyFactors.get(0);
            }
        }
        return null;
    }

    @Override
    public ResultType getResultType(int index) {
        // Only the classification output, index 0, reports model statistics.
        return hasResult(index) ? ResultType.ModelStatistics : ResultType.None;
    }

    public boolean hasResult(int index) {
        return index == 0;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Index 0 is labelled "Type" and every other index "Value", matching getFactor's split.
        if (index == 0) {
            return "Type";
        } else {
            return "Value";
        }
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        // Classification thumbnails for index 0, quantification for the rest.
        if (index == 0) {
            return ThumbnailDescriptor.ThumbType.ThumbClassification;
        }
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    @Override
    public String getStringValue(float value, int index, int digits) {
        // The float is truncated to a class index, so 2.7 looks up class 2. Property factors, or a
        // value with no matching class, fall back to the parent's formatting.
        Factor factor = getFactor(index);
        if (factor instanceof CategoryFactor) {
            CategoryFactor categoryFactor = (CategoryFactor) factor;
            CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
            if (catClass != null) {
                return catClass.getName();
            }
        }
        return super.getStringValue(value, index, digits);
    }

    @Override
    public boolean renderCellAt(int index) {
        return index == 0;
    }

    @Override
    public void renderCell(Sample sample, float value, Graphics g, int width, int height, int index) {
        // Draws only when the factor for this index is the category factor; for any other index
        // nothing is painted.
        Factor factor = getFactor(index);
        if (factor instanceof CategoryFactor) {
            CategoryFactor cf = (CategoryFactor) factor;
            CatClass catClass = cf.getClassByValueIdx((int) value);
            CatClass.render(g, catClass, width, height);
        }
    }

    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String stringValue, FunctionResult result) {
        // The classification result gets a box coloured from its category, and other results keep
        // the plain string.
        if (result.getIndex() == 0) {
            return new CustomRenderingDescriptor.RenderData(stringValue, Optional.of(FunctionResult.getCategoryColorHexString(result)));
        }
        return new CustomRenderingDescriptor.RenderData(stringValue);
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        PropertyList factors = getAnalyse().getPropertyFactors();
        if (factors.size() > 0) {
            ArrayList<AdditionalFactor> list = new ArrayList<>();
            for (int i = 0; i < factors.size(); i++) {
                list.add(new AdditionalFactor(factors.get(i)));
            }
            return list;
        }
        // Returns null rather than an empty list when no property factors exist, so callers must
        // check for null.
        return null;
    }
}
