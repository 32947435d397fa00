/*
 * Configures a spectral angle mapper classification step whose analysis is built and cached
 * through an anonymous MembersSetting. Building an analysis turns each included end member into a
 * class, which becomes a grouped class when the chosen spectral library grouping covers that
 * member. If rule images are on, each included member that the rule image records include also
 * gets a property factor capped at 1. The thresholds and the rule-image flag go into the model
 * setup. Those two settings, along with the transformation and the grouping, are folded into the
 * parameter hash. Output 0 is the classification type, with class names, colored cells and a box
 * color; other indices map to the first property factor.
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
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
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
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;
import se.telsatia.breeze.frontend.common.swing.validator.RegexValidator;

public class SpectralAngleMapperDescriptor extends AbstractDescriptor
    implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor, RuleImageParameter.RuleImageFunction {

  /**
   * An instance field, not static; passed as the version of each analysis built here.
   */
  private final String version = "1";

  @Getter
  private final MembersSetting membersSetting = new MembersSetting(this) {

    @Override
    protected RtAnalyse createAnalyse(FunctionTreeNodeWithId node, String name) {
      Workflow workflow = Workflow.getWorkflow(node);
      List<Reference> members = getEndMembers(workflow, false);
      RtAnalyse analyse = new RtAnalyse(
          name,
          "Sam (" + getFirstName(members) + ")",
          BasicAnalyse.ModelMethod.ClassificationSam,
          SpectralAngleMapperDescriptor.this.getStudyId(),
          version
      );
      // The factor starts without classes and is keyed by the node's id-derived hash; classes are
      // appended in the loop below.
      CategoryFactor factor = analyse.getCategoryFactors().add(CategoryFactor.withNoClass(
          "Type",
          node.getIdDerivedHash(),
          Color.black,
          true
      ));
      GroupingUtils.Grouping grouping = spectralLibraryGroupParameter.getGrouping();
      // Grouping applies only when one is chosen and it is not the none option; even then a member
      // becomes a GroupCatClass only if the grouping maps its name to a group.
      boolean isGroup = grouping != null && !grouping.isNone();
      int i = 0;
      for (Reference reference : members) {
        if (reference.isIncluded()) {
          CatClass catClass;
          // Classes are numbered from 1, counting only included members; e.g. A included, B
          // excluded and C included give A index 1 and C index 2.
          i += 1;
          if (isGroup && grouping.getGroupFromEndMember(reference.getName()).isPresent()) {
            catClass = new GroupCatClass(reference.getName(), factor, grouping);
          } else {
            catClass = new CatClass(reference.getName(), factor);
            // The color flows both ways: a custom member color overrides the class color,
            // otherwise the class's color is copied back onto the reference.
            if (reference.isCustomColor()) {
              catClass.setColor(reference.getColor());
            } else {
              reference.setColor(catClass.getColor(), false);
            }
          }
          catClass.setIndex(i);
          factor.addClass(catClass);
        }
      }
      if (showRulesImagesParameter.getValueBool()) {
        List<RuleImageParameter.RuleImageRecord> rules = showRulesImagesParameter.getRuleImageRecords();
        // This loop counts by list position, excluded members included, so with A, B (excluded)
        // and C the property id for C uses index 2; the id also strips characters that are not
        // valid in XML tags from the name.
        for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
          Reference reference = members.get(memberIndex);
          if (reference.isIncluded() && RuleImageParameter.RuleImageRecord.isIncluded(rules, reference.getName())) {
            PropertyFactor property = new PropertyFactor(
                "Rule: " + reference.getName(),
                "SamValue_" + memberIndex + "_" + StringHelper.removeAllNonXmlTagCharacters(reference.getName()),
                ""
            );
            property.setMax(1.0f);
            PropertyList propertyFactors = analyse.getPropertyFactors();
            propertyFactors.add(property);
          }
        }
      }
      // Move a legacy single threshold into the thresholds list
      if (deprecatedThresholdParameter.getValue() != -100) {
        thresholdsParameter.setValueStr(deprecatedThresholdParameter.getValueStr());
        deprecatedThresholdParameter.setValue(-100.0F);
      }
      return analyse;
    }

    @Override
    public RtModelParameters.RtModel createRtModel(Workflow workflow, boolean glcm) {
      RtModelParameters.RtModel model = super.createRtModel(workflow, glcm);
      if (showRulesImagesParameter.getValueBool()) {
        // The Base module gets a ruleImages scalar of 1 only when rule images are on.
        model.getModule("Base").add(new RtModelParameters.RtParameterScalar("ruleImages", 1D));
      }
      return model;
    }

    @Override
    protected int getParameterHashCode(FunctionTreeNode node) {
      // The hash of these four parameters is added to the inherited hash.
      return super.getParameterHashCode(node) + FunctionParameter.hashCode(
          showRulesImagesParameter, thresholdsParameter, transformationParameter, spectralLibraryGroupParameter);
    }

    @Override
    protected void addParameters(RtModelParameters.RtModuleSetup setup) {
      super.addParameters(setup);
      try {
        // getValues can throw IllegalArgumentException on text it cannot parse; in that case a
        // warning toast is shown, the text is reset to 0.1, and 0.1 is written as a string
        // parameter instead of a vector.
        setup.add(new RtModelParameters.RtParameterVector("thresholds", thresholdsParameter.getValues()));
      } catch (IllegalArgumentException e) {
        ToastHandler.getInstance().showToast(
            "Failed to parse thresholds: " + e.getMessage() + ".",
            Toast.IconType.Warning
        );
        thresholdsParameter.setValueStr("0.1");
        setup.add(new RtModelParameters.RtParameterString("thresholds", "0.1"));
      }
    }

    @Override
    protected String getName() {
      return "Sam";
    }
  };

  /**
   * Hidden legacy single threshold; createAnalyse migrates any value other than -100 into the
   * thresholds text.
   */
  private final NumberParameter deprecatedThresholdParameter;

  private final TextParameter thresholdsParameter;

  private final RuleImageParameter showRulesImagesParameter;

  private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;

  private final TransformationParameter transformationParameter;

  public SpectralAngleMapperDescriptor(AbstractBreezeFunctionInfo info) {
    super(info);

    // Relabels the members setting's range parameter as Regions and gives it a usage hint.
    membersSetting.getRangeParameter().setAlias("Regions");
    membersSetting.getRangeParameter().setUsage("Eg: 460:980;1200:1800 or empty = all");

    addParameter(deprecatedThresholdParameter = new NumberParameter("threshold", "Threshold", -100.0, "Note. 0 = no threshold"));
    deprecatedThresholdParameter.setVisible(false);

    // The default 0.1 is set in the constructor and is also returned by getDefaultValue; the
    // numberList regex validator checks the entered text.
    thresholdsParameter = new TextParameter("thresholds", "Thresholds", "0.1", "Threshold per end member, semicolon separated (ex 0.1;0.2;0.3)") {
      @Override
      public String getDefaultValue() {
        return "0.1";
      }

      @Override
      public List<AbstractValidator> getValidators() {
        return List.of(RegexValidator.numberList());
      }
    };
    addParameter(thresholdsParameter);
    addParameter(new TextParameter("weight", "Weights", "1", "Factor weights from border (ex 1;2;5)"));
    addParameter(transformationParameter = new TransformationParameter());
    // The descriptor passes itself as the rule image function for this parameter.
    addParameter(showRulesImagesParameter = new RuleImageParameter(this, "Output rule images", "One image for each class", false));
    addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());

    addOutput("type");
  }

  @Override
  public RtAnalyse getAnalyse() {
    // Delegates to the members setting for this node, which may call createAnalyse to build the
    // analysis.
    return this.membersSetting.getOrCreateAnalyse(getNode());
  }

  @Override
  public List<ModelProperties.TransformationProperties> getTransformations() {
    return transformationParameter.getTransformations();
  }

  @Override
  public Factor getFactor(int index) {
    RtAnalyse analyse = getAnalyse();
    // Index 0 is the category factor; every other index maps to the first property factor, or null
    // when the analysis has no property factors.
    if (index == 0) {
      return analyse.getCategoryFactor();
    } else {
      PropertyList p = analyse.getPropertyFactors();
      return p.isEmpty() ? null : p.get(0);
    }
  }

  @Override
  public ResultType getResultType(int index) {
    // Only index 0 reports model statistics.
    return index == 0 ? ResultType.ModelStatistics : ResultType.None;
  }

  @Override
  public boolean hasThumbnail(int index) {
    // Every index has a thumbnail: a classification thumbnail for index 0 and a quantification
    // thumbnail otherwise.
    return true;
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
    if (index == 0) {
      return "Type";
    } else {
      return "Value";
    }
  }

  @Override
  public ThumbnailDescriptor.ThumbType getThumbType(int index) {
    return index == 0 ? ThumbnailDescriptor.ThumbType.ThumbClassification : ThumbnailDescriptor.ThumbType.ThumbQuantification;
  }

  @Override
  public int getSmooth() {
    return smoothParameter.getSmooth();
  }

  @Override
  public String getStringValue(float value, int index, int subIndex) {
    Factor factor = getFactor(index);
    // Any index whose factor is a category factor gets a class name, with the value truncated to
    // an int index; property factors and unmatched values use the inherited formatting.
    if (factor instanceof CategoryFactor category) {
      CatClass catClass = category.getClassByValueIdx((int) value);
      if (catClass != null) {
        return catClass.getName();
      }
    }
    return super.getStringValue(value, index, subIndex);
  }

  @Override
  public boolean renderCellAt(int index) {
    return index == 0;
  }

  @Override
  public void renderCell(Sample sample, float value, Graphics g, int x, int y, int index) {
    Factor factor = getFactor(index);
    if (factor instanceof CategoryFactor category) {
      CatClass catClass = category.getClassByValueIdx((int) value);
      CatClass.render(g, catClass, x, y);
    }
  }

  @Override
  public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String value, FunctionResult result) {
    // Index 0 adds a box color taken from the result's category color; other indices carry text
    // only.
    return result.getIndex() == 0 ? new CustomRenderingDescriptor.RenderData(value, Optional.of(FunctionResult.getCategoryColorHexString(result))) :
        new CustomRenderingDescriptor.RenderData(value);
  }

  @Override
  public List<AdditionalFactor> getAdditionalFactors() {
    // Calls getAnalyse, so it may build the analysis; returns null rather than an empty list when
    // there are no property factors.
    PropertyList list = getAnalyse().getPropertyFactors();
    if (!list.isEmpty()) {
      ArrayList<AdditionalFactor> factors = new ArrayList<>();
      for (int i = 0; i < list.size(); i++) {
        factors.add(new AdditionalFactor(list.get(i)));
      }
      return factors;
    }
    return null;
  }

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
