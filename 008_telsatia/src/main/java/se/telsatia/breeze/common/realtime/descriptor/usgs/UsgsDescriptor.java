/*
 * Builds and configures a classification analysis from spectral end members that are read from up
 * to five .mcf files, and serves its outputs to the function tree. The constructor registers the
 * parameters. getAnalyse sums their hashes into an analysis id and passes it to
 * MembersSetting.createAnalyse, whose builder lambda reads every existing file's references and
 * creates a "Usgs" model. That lambda also adds a "Type" category factor with one class per
 * included end member, a "Fit" property factor and, optionally, per-end-member rule image factors.
 * Output 0 is the category factor and the higher outputs map onto property factors. Two deprecated
 * parameters are carried forward: save-all is migrated right after parse, and the old group
 * setting is migrated while an analysis is being built.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.jblas.FloatMatrix;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.MultiSelectOptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.RuleImageParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SpectralLibraryGroupParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.register.RegInfo;

public class UsgsDescriptor extends AbstractDescriptor
    implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor,
    RuleImageParameter.RuleImageFunction {
  /**
   * Passed to every RtAnalyse built here as its version string.
   */
  private final String version = "3";
  /**
   * Static, so it is shared by every instance of this descriptor; it starts null and is set only
   * when a file parameter receives a path that exists.
   */
  private static File lastFolder = null;

  /**
   * Card metadata for the descriptor; createFunction builds a new UsgsDescriptor bound to this
   * info.
   */
  public static class Info extends AbstractDescriptorInfo {

    @Override
    public String getImageIcon() {
      return "usgs-logo";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new UsgsDescriptor(this);
    }

    @Override
    public String toString() {
      return "UsgsDescriptor";
    }

    @Override
    public String getShortDescription() {
      return "USGS PRISM MICA";
    }

    @Override
    public String getDescription() {
      return "Material Identification and Classification Algorithm Expert System";
    }

    @Override
    public RegInfo.LicenseFeature getLicenseFeature() {
      return RegInfo.LicenseFeature.Geo;
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Geo;
    }

    @Override
    public String getHelp() {
      return "usgs-prism-mica";
    }

    @Override
    public List<String> getKeywords() {
      return Arrays.asList("usgs", "prism", "mica");
    }
  }

  /**
   * Hidden parameter that holds the analysis returned by the latest getAnalyse call.
   */
  private final WorkflowAnalyseParameter analyseParameter;

  /**
   * Five end member file slots; only the first gets the bundled default file, the rest start
   * empty.
   */
  private final MembersSetting.EndMemberFileParameter[] fileParameters
      = new MembersSetting.EndMemberFileParameter[5];

  private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
  private final RuleImageParameter showRulesImagesParameter;

  private final TransformationParameter transformationParameter;

  private final NumberParameter thresholdParameter;

  @Deprecated
  private final BooleanParameter saveAllParameter;

  private final MultiSelectOptionParameter<OptionParameter.Option> ruleOutputParameter;
  /**
   * The three rule image outputs; the names are what ruleOutputParameter stores and what
   * createAnalyse checks with isSelected.
   */
  private final OptionParameter.Option depthOption = new OptionParameter.Option("depth", "Depth");
  private final OptionParameter.Option fitDepthOption = new OptionParameter.Option("fit*depth", "Fit * Depth");
  private final OptionParameter.Option fitOption = new OptionParameter.Option("fit", "Fit");

  private final BooleanParameter showAverageParameter;

  private final SpectralLibraryGroupParameter spectralLibraryGroupParameter;

  /**
   * Deprecated, new parameter is SpectralLibraryGroupParameter. This class migrates data.
   */
  private final UsgsGroupParameter deprecatedGroupingParameter;

  /**
   * Parameters are registered in a fixed sequence, and each one's value feeds
   * getParameterHashCode, so changing any of them gives a new analysis id.
   */
  public UsgsDescriptor(AbstractBreezeFunctionInfo cardInfo) {
    super(cardInfo);

    addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse",
        BreezeMasterCache.getRtAnalyseListOrNull()));
    analyseParameter.setVisible(false);

    addParameter(deprecatedGroupingParameter = new UsgsGroupParameter());
    deprecatedGroupingParameter.setVisible(false);

    // Keys come out as "library", "library2" … "library5", and labels as "MICA file 1" … "MICA
    // file 5".
    for (int i = 0; i < fileParameters.length; i++) {
      addParameter(fileParameters[i] =
          new MembersSetting.EndMemberFileParameter(
              "library" + (i > 0 ? i + 1 : ""),
              "MICA file " + (i + 1),
              i == 0 ? getDefaultMica() : "") {
            @Override
            public void customizeDialog(jopensaveDialog jopensaveDialog) {
              // The dialog is restricted to .mcf files and opens in the last used folder only when
              // no file is selected yet.
              jopensaveDialog.addExtension("mcf", "USGS PRISM MICA files (*.mcf)");
              if (jopensaveDialog.getSelectedFile() == null) {
                jopensaveDialog.setCurrentDirectory(lastFolder);
              }
            }

            @Override
            public void setValueStr(String s) {
              super.setValueStr(s);
              File file = new File(s);
              // A path that does not exist is still stored, but it neither moves lastFolder nor
              // refreshes the group parameter's list of groupings.
              if (file.exists()) {
                lastFolder = file.getParentFile();
                spectralLibraryGroupParameter.updateWithNewMcfFile();
              }
            }

            @Override
            protected List<Reference> parseReferences(Workflow workflow) {
              // The file is resolved against this descriptor's own workflow, while the workflow
              // argument is handed on to the parsed UsgsMicaFile; a non-.mcf file yields an empty
              // list.
              return UsgsDescriptor.getReferences(getFile(UsgsDescriptor.this.getWorkflow()), workflow);
            }
          });
    }

    addParameter(spectralLibraryGroupParameter =
            new SpectralLibraryGroupParameter(fileParameters),
        3);

    // Starts with the first grouping found in the default file, or NONE_GROUPING when that file
    // lists none.
    spectralLibraryGroupParameter.setValue(
        GroupingUtils.listGroupings(List.of(new File(getDefaultMica())))
            .stream().findFirst().orElse(GroupingUtils.NONE_GROUPING)
    );

    addParameter(transformationParameter = new TransformationParameter(true));
    // Defaults to 0 and is bounded to the range 0 to 1; createRtModel places it in the "Base"
    // module.
    addParameter(thresholdParameter =
        new NumberParameter("threshold", "Threshold", 0d, "Value between 0-1", new MinMax(0f, 1f)));
    addParameter(showRulesImagesParameter =
        new RuleImageParameter(this, "Show rule images", "", false));
    // This flag stays part of the saved state only so that migrateSaveAllParameter can read it.
    addParameter(saveAllParameter = new BooleanParameter("saveall", "Save all statistics", "", false));
    // Old parameter that enabled all rule outputs; it is migrated to the rule output selection in parse().
    saveAllParameter.setVisible(false);

    ruleOutputParameter = new MultiSelectOptionParameter<>("ruleOutput", "",
        "fit", "");
    ruleOutputParameter.setLabelText("Rule image outputs \u25BC");
    ruleOutputParameter.addOption(fitOption);
    ruleOutputParameter.addOption(depthOption);
    ruleOutputParameter.addOption(fitDepthOption);
    // The supplier is passed rather than a fixed value, so the selector shows only while rule
    // images are switched on.
    ruleOutputParameter.setVisible(showRulesImagesParameter::getValueBool);
    addParameter(ruleOutputParameter);

    addParameter(showAverageParameter =
        new BooleanParameter("average", "Show majority class", "", false));

    addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());

    // Output 0 is "type" (the category factor) and output 1 is "depth", which getFactor resolves
    // to the first property factor, "Fit".
    addOutput("type");
    addOutput("depth");
  }

  /**
   * Path of the bundled default MICA file under the jar's Data/mica folder; it is used as the
   * first file's default and for the initial grouping.
   */
  public static String getDefaultMica() {
    return FileHelper.getJarPath()
        .resolve("Data", "mica", "mica_cmds_2micron_usgshyspex_vswir3177_v4a_mtnpass.mcf")
        .toString();
  }

  @Override
  public RtAnalyse getAnalyse() {
    // Each call looks up or builds the analysis for the current parameters and stores it in
    // analyseParameter, so the stored analysis follows parameter changes.
    FunctionTreeNodeWithId node = getNode();
    Workflow workflow = Workflow.getWorkflow(node);

    RtAnalyse analyse = getOrCreateAnalyse(node, workflow);
    analyseParameter.setValue(analyse);
    return analyse;
  }

  @Override
  public List<ModelProperties.TransformationProperties> getTransformations() {
    return transformationParameter.getTransformations();
  }

  /**
   * Flattens the references of every parsed file into one list; for an unusable file the list is
   * empty.
   */
  public static List<Reference> getReferences(File file, Workflow workflow) {
    ArrayList<Reference> list = new ArrayList<>();
    for (UsgsMicaFile usgsFile : getUsgsFiles(file, workflow)) {
      list.addAll(usgsFile.getReferences());
    }

    return list;
  }

  public static List<UsgsMicaFile> getUsgsFiles(File file, Workflow workflow) {
    ArrayList<UsgsMicaFile> list = new ArrayList<>();

    // A null file, a bare name without a parent folder, or any extension other than "mcf"
    // (compared case-insensitively) gives an empty list.
    if (file == null || file.getParentFile() == null
        || !FileHelper.getFileExtension(file).equalsIgnoreCase("mcf")) {
      return list;
    }

    UsgsMicaFile usgsMicaFile = new UsgsMicaFile(file, workflow);
    list.add(usgsMicaFile);

    return list;
  }

  @Override
  public Factor getFactor(int output) {
    RtAnalyse analyse = getAnalyse();
    if (output == 0) {
      return analyse.getCategoryFactor();
    } else {
      PropertyList propertyFactors = analyse.getPropertyFactors();
      if (output - 1 >= 0 && output - 1 < propertyFactors.size()) {
        return propertyFactors.get(output - 1);
      }

      return propertyFactors.get(0);
    }
  }

  /**
   * A plain sum of parameter hashes, starting from the study id and node uid, so the same settings
   * on another node or study give a different id; int overflow just wraps.
   */
  private int getParameterHashCode(Workflow workflow, FunctionTreeNodeWithId node) {
    int hash =
        StringHelper.hashCode(workflow.getStudyId()) + StringHelper.hashCode(node.getUid());

    for (MembersSetting.EndMemberFileParameter fileParameter : fileParameters) {
      hash += fileParameter.getHashCode();
    }

    /*
    A deprecated group parameter with custom settings keeps contributing its own hash, so that
    analyses created with it keep their ids. Otherwise the spectral library group parameter is hashed.
    */

    if (deprecatedGroupingParameter.hasCustomSettings()) {
      hash += deprecatedGroupingParameter.getHashCode();
    } else {
      hash += spectralLibraryGroupParameter.getHashCode();
    }

    hash += FunctionParameter.hashCode(transformationParameter, thresholdParameter,
        showRulesImagesParameter);

    hash += getRuleOutputHashCode();

    return hash;
  }

  /**
   * An empty selection hashes like the string "false" and a full one like "true", so selecting all
   * three options gives the same value however they were chosen; a partial selection uses the
   * parameter's own value hash.
   */
  private int getRuleOutputHashCode() {
    List<OptionParameter.Option> selectedOptions = ruleOutputParameter.getSelectedOptions();
    if (selectedOptions.isEmpty()) {
      return StringHelper.hashCode(Boolean.FALSE.toString());
    }
    if (selectedOptions.size() == ruleOutputParameter.getAllOptions().size()) {
      return StringHelper.hashCode(Boolean.TRUE.toString());
    }

    return ruleOutputParameter.getValueHashCode();
  }

  @Override
  public void parse(Node node) {
    // super.parse must run first, because the migration reads the save-all value it loads.
    super.parse(node);
    migrateSaveAllParameter();
  }

  @SuppressWarnings("deprecation")
  private void migrateSaveAllParameter() {
    // The old flag becomes a selection of all three outputs and is then cleared, so later parses
    // do not redo the migration.
    if (saveAllParameter.getValueBool()) {
      ruleOutputParameter.setSelectedOptions(ruleOutputParameter.getAllOptions());
      saveAllParameter.setValueBool(false);
    }
  }

  public SpectralLibraryGroupParameter getMineralGroup() {
    return spectralLibraryGroupParameter;
  }

  public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node, Workflow workflow) {
    // The id is "Usgs_" plus the parameter hash; the lambda receives that id and builds the
    // analysis.
    return MembersSetting.createAnalyse(node, "Usgs_" + getParameterHashCode(workflow, node),
        analyseParameter, analyseId -> {
          List<Reference> references = new ArrayList<>();
          // Files are read in slot order 1 to 5 and missing files are skipped, so end member
          // numbering follows that order.
          for (MembersSetting.EndMemberFileParameter library : fileParameters) {
            if (library.exists(workflow)) {
              references.addAll(library.read(workflow));
            }
          }

          RtAnalyse rtAnalyse = new RtAnalyse(analyseId,
              "Usgs (" + MembersSetting.getFirstName(references) + ")",
              BasicAnalyse.ModelMethod.ClassificationUsgs,
              getStudyId(), version);

          RtModelParameters rtModelParameters = new RtModelParameters();
          // The smooth argument is false here and is ignored by createRtModel anyway.
          rtModelParameters
              .addModel(
                  createRtModel(references, thresholdParameter.getValue(), false));
          rtAnalyse.setModelParameters(rtModelParameters);

          CategoryFactor factor = CategoryFactor.withNoClass("Type", node.getIdDerivedHash(),
              Color.black, true);
          rtAnalyse.getCategoryFactors().add(factor);

          // The group migration runs before the grouping is read below, so the classes use the
          // migrated grouping.
          if (deprecatedGroupingParameter.shouldMigrate()) {
            migrateGroupParameter(workflow);
          }

          GroupingUtils.Grouping grouping = spectralLibraryGroupParameter.getGrouping();
          RtModelParameters.RtModuleSetup baseModule = rtModelParameters.getModel().getModule("Base");
          // createRtModel set this count to the number of included references, and it named their
          // modules endMember1 to endMemberN.
          int numEndMembers = baseModule.getScalarInt("endMembers");

          for (int i = 1; i <= numEndMembers; i++) {
            MicaEndMemberSetup setup = (MicaEndMemberSetup) rtModelParameters.getModel().getModule("endMember" + i);
            String className = setup.getString("name");

            // With a grouping, each end member's class is a GroupCatClass over that grouping;
            // otherwise it gets a plain class with its own colour.
            if (!grouping.isNone()) {
              GroupCatClass groupCatClass = new GroupCatClass(className, factor, grouping);
              factor.addClass(groupCatClass);
            } else {
              CatClass catClass = factor.addClass(className);
              UsgsMicaFile.EndMemberReference reference = setup.getEndMemberReference();

              // Colour order: a custom colour on the reference, then the setup's "rgb" vector
              // (alpha unused), then a generated colour for index i.
              if (reference.isCustomColor()) {
                catClass.setColor(reference.getColor());
              } else if (setup.hasParameter("rgb")) {
                int[] rgba = setup.getVectorInt("rgb");
                catClass.setColor(new Color(rgba[0], rgba[1], rgba[2]));
              } else {
                catClass.setColor(RtPerfectSpread.generateColor(i));
              }
            }
          }

          // "Fit" is always property factor 0; getFactor falls back to it and getAdditionalFactors
          // skips it.
          PropertyFactor propertyFactor = new PropertyFactor("Fit", "UsgsFit", "");
          propertyFactor.setMax(1f);
          rtAnalyse.getPropertyFactors().add(propertyFactor);

          List<RuleImageParameter.RuleImageRecord> ruleImageRecords = showRulesImagesParameter.getRuleImageRecords();
          boolean isRuleImages = showRulesImagesParameter.getValueBool();

          if (isRuleImages) {
            boolean isDepthOutput = ruleOutputParameter.isSelected(depthOption);
            boolean isFitDepthOutput = ruleOutputParameter.isSelected(fitDepthOption);
            boolean isFitOutput = ruleOutputParameter.isSelected(fitOption);

            baseModule.add(new RtModelParameters.RtParameterScalar("ruleOutputFit", isFitOutput ? 1.0 : 0.0));
            baseModule.add(new RtModelParameters.RtParameterScalar("ruleOutputDepth", isDepthOutput ? 1.0 : 0.0));
            baseModule.add(new RtModelParameters.RtParameterScalar("ruleOutputWeighted", isFitDepthOutput ? 1.0 : 0.0));

            // The count is taken before the rule factors are added, so the difference written to
            // "ruleImages" is exactly how many were added.
            int numPropertyFactors = rtAnalyse.getPropertyFactors().size();

            // For each end member included by the rule image records, up to three factors are
            // added in the order fit, depth, weighted. For example, two included end members with
            // fit and depth selected add four factors, so "ruleImages" is 4.
            for (int i = 1; i <= numEndMembers; i++) {
              RtModelParameters.RtModuleSetup module = rtModelParameters.getModel().getModule("endMember" + i);
              String name = module.getString("name");

              if (RuleImageParameter.RuleImageRecord.isIncluded(ruleImageRecords, name)) {
                if(isFitOutput) {
                  PropertyFactor fitFactor = new PropertyFactor("Fit: " + name, "Fit_" + StringHelper.removeSpace(name), "");
                  fitFactor.setMax(1f);
                  rtAnalyse.getPropertyFactors().add(fitFactor);
                }
                if(isDepthOutput) {
                  PropertyFactor depthFactor = new PropertyFactor("Depth: " + name, "Depth_" + StringHelper.removeSpace(name), "");
                  depthFactor.setMax(1f);
                  rtAnalyse.getPropertyFactors().add(depthFactor);
                }
                if(isFitDepthOutput) {
                  PropertyFactor fitDepthFactor = new PropertyFactor("WeightedFitDepth: " + name, "WeightedFitDepth_" + StringHelper.removeSpace(name), "");
                  fitDepthFactor.setMax(1f);
                  rtAnalyse.getPropertyFactors().add(fitDepthFactor);
                }
              }
            }

            baseModule.add(new RtModelParameters.RtParameterScalar("ruleImages",
                rtAnalyse.getPropertyFactors().size() - numPropertyFactors));
          }

          return rtAnalyse;
        });
  }

  @SneakyThrows
  private void migrateGroupParameter(Workflow workflow) {
    Logg.debug("Migrating deprecated group parameter to spectral library group parameter. "
        + deprecatedGroupingParameter.getValueObj().getDescription() + " (" + deprecatedGroupingParameter.getHashCode() + ")");

    List<GroupingUtils.Grouping> all = GroupingUtils.listGroupings(spectralLibraryGroupParameter.getEndMemberFiles(workflow));
    // The old option's description is matched against grouping names; if no name matches, the
    // parameter falls back to no grouping.
    GroupingUtils.Grouping grouping = all.stream()
        .filter(g -> g.getGroupingName().equals(deprecatedGroupingParameter.getValueObj().getDescription()))
        .findFirst().orElse(GroupingUtils.NONE_GROUPING);

    if (deprecatedGroupingParameter.hasCustomSettings()) {
      // Settings can be overridden, so create a new grouping if necessary.
      grouping = grouping.copyWithNewIdAndSourceFile();
      grouping.setGroupingName(grouping.getGroupingName() + " (copy)");
      grouping.setReadOnly(false);
      grouping.setLegacyHashCode(Integer.toHexString(deprecatedGroupingParameter.getHashCode()));
      List<GroupingUtils.Group> defaultGroups = grouping.getGroups();
      List<String> hexList = deprecatedGroupingParameter.getSettingsColorList();

      // Colours are applied by position up to the shorter list; for example, five groups and three
      // stored colours recolour only the first three groups.
      IntStream.range(0, Math.min(defaultGroups.size(), hexList.size()))
          .forEach(idx -> defaultGroups.get(idx).setColorHex(hexList.get(idx)));

      all.add(grouping);
      grouping.saveToFile(true);
    }

    spectralLibraryGroupParameter.setValue(grouping);
    // Setting the migrate option and clearing settings makes shouldMigrate and hasCustomSettings
    // return false from then on, so this runs once.
    deprecatedGroupingParameter.setValue(deprecatedGroupingParameter.getMigrateOption());
    deprecatedGroupingParameter.settings = null;
  }

  /**
   * Only included references are used, and each must be a UsgsMicaFile.EndMemberReference for the
   * cast to hold. Four references with the second excluded give modules endMember1 to endMember3
   * and endMembers = 3.
   */
  public static RtModelParameters.RtModel createRtModel(List<Reference> references, double threshold,
                                      @SuppressWarnings("unused") boolean smooth) {
    RtModelParameters.RtModel model = new RtModelParameters.RtModel("Usgs");

    RtModelParameters.RtModuleSetup module = new RtModelParameters.RtModuleSetup("Base");
    module.add(new RtModelParameters.RtParameterScalar("threshold", threshold));
    RtModelParameters.RtParameterScalar endMemberSetup = new RtModelParameters.RtParameterScalar("endMembers", 0.0);
    module.add(endMemberSetup);
    model.getModules().add(module);

    int endMembers = 0;
    for (Reference reference : references) {
      if (!reference.isIncluded()) {
        continue;
      }

      MicaEndMemberSetup endMember = ((UsgsMicaFile.EndMemberReference) reference).getOrParseEndMember();
      endMembers++;
      endMember.setName("endMember" + endMembers);
      model.getModules().add(endMember);
    }

    // The scalar is first added as 0 and then updated once the included references have been
    // counted.
    endMemberSetup.setScalar(endMembers);

    return model;
  }

  @Override
  public AbstractBreezeFunction.ResultType getResultType(int output) {
    // The result type depends only on the "Show majority class" flag, whatever the output.
    return showAverageParameter.getValueBool() ? AbstractBreezeFunction.ResultType.ModelStatistics :
        AbstractBreezeFunction.ResultType.None;
  }

  public boolean hasResult(int output) {
    return getResultType(output).show();
  }


  @Override
  public boolean hasThumbnail(int i) {
    return true;
  }

  @Override
  public String getNodeString(FunctionTreeNode treeNode, int nodeType, FunctionTreeNode.TextType textType) {
    if (textType.isTable()) {
      return nodeType == 0 ? "Type" : "Depth";
    }

    return "USGS PRISM MICA";
  }

  @Override
  public ThumbnailDescriptor.ThumbType getThumbType(int output) {
    if (output == 0) {
      return ThumbnailDescriptor.ThumbType.ThumbClassification;
    }
    return ThumbnailDescriptor.ThumbType.ThumbQuantification;
  }

  @Override
  public int getSmooth() {
    return smoothParameter.getSmooth();
  }

  @Override
  public String getStringValue(float value, int output, int additionalFactorIndex) {
    // NaN values show as empty text.
    if (Float.isNaN(value)) {
      return "";
    }

    Factor factor = getFactor(output);
    // For the category output, the value is truncated to a class index; an unknown index falls
    // through to the default formatting.
    if (output == 0 && factor instanceof CategoryFactor classFactor) {
      CatClass catClass = classFactor.getClassByValueIdx((int) value);
      if (catClass != null) {
        return catClass.getName();
      }
    }

    return super.getStringValue(value, output, additionalFactorIndex);
  }

  @Override
  public boolean renderCellAt(int output) {
    // Only the category output gets custom cell rendering, which draws that class's swatch.
    return output == 0;
  }

  @Override
  public void renderCell(Sample sample, float value, Graphics g, int size, int y, int output) {
    if (output == 0) {
      final CategoryFactor factor = (CategoryFactor) getFactor(output);
      if (factor != null) {
        CatClass.render(g, factor.getClassByValueIdx((int) value), size, y);
      }
    }
  }

  @Override
  public RenderData getStringValueAndOptionalBoxColor(String value, FunctionResult functionResult) {
    // Only result index 0 carries a colour box, taken from the result's category colour.
    if (functionResult.getIndex() == 0) {
      return new RenderData(value, Optional.of(FunctionResult.getCategoryColorHexString(functionResult)));
    } else {
      return new RenderData(value);
    }
  }

  @Override
  public List<AdditionalFactor> getAdditionalFactors() {
    // Returns null when rule images are off.
    if (showRulesImagesParameter.getValueBool()) {
      PropertyList propertyFactors = getAnalyse().getPropertyFactors();
      List<AdditionalFactor> additionalFactors = new ArrayList<>();
      boolean showAverage = showAverageParameter.getValueBool();

      // Every property factor except "Fit" at index 0 is listed. With majority shown, factor i is
      // paired with i+1; for example, [Fit, Fit: A, Depth: A] gives pairs 1→2 and 2→3.
      for (int i = 1; i < propertyFactors.size(); i++) {
        additionalFactors.add(new AdditionalFactor(propertyFactors.get(i),
            showAverage ? Integer.valueOf(i + 1) : null));
      }

      return additionalFactors;
    } else {
      return null;
    }

  }

  @Deprecated
  @Getter
  public static class UsgsGroupParameter extends OptionParameter<OptionParameter.Option> {
    private final Option migrateOption;

    /**
     * Raw "settings" attribute from stored data; blank or null means no custom colours.
     */
    private String settings;

    @Deprecated
    public UsgsGroupParameter() {
      super("group", "Group", "99", "");
      add(new Option("0", "Default mineral group"));
      add(new Option("1", "Generalized mineral group"));
      add(new Option("2", "None"));
      add(new Option("3", "Custom"));
      add(migrateOption = new Option("99", "Migrate"));
    }

    @Deprecated
    public boolean shouldMigrate() {
      // Compared by option name, so any stored value other than "99" asks for migration.
      return !getValueObj().getName().equals(migrateOption.getName());
    }

    @Deprecated
    public boolean hasCustomSettings() {
      return StringUtils.isNotBlank(settings);
    }

    @Override
    @Deprecated
    public Element save(@SuppressWarnings("unused") Element expressionElement) {
      /*Return null so the parameter is not saved; parse() still reads it from old data.*/
      return null;
    }

    @Override
    @Deprecated
    public void parse(Node parameterElement) {
      super.parse(parameterElement);
      settings = XmlParserHelper.getAttribute(parameterElement, "settings");
    }

    /**
     * Pulls every six-character colour after "#" in the 'c':'…' entries, in order; for example,
     * "{'c':'#ff0000'},{'c':'#00ff00'}" gives "#ff0000" and "#00ff00".
     */
    @Deprecated
    public List<String> getSettingsColorList() {
      if (StringUtils.isBlank(settings)) {
        return new ArrayList<>();
      }

      return Pattern.compile("'c':'(#.{6})'")
          .matcher(settings)
          .results()
          .map(mr -> mr.group(1))
          .toList();
    }

    /**
     * A copy of the selected mineral group with the stored colours applied by position, so the
     * shared group keeps its own colours.
     */
    @Deprecated
    public CategoryFactor getGroup() {
      // The selected option's index picks a category from MicaGroups, which is cloned before being
      // recoloured.
      CategoryFactor group = MicaGroups.getInstance().getCategory(getIndex()).clone();
      List<String> colors = getSettingsColorList();
      List<CatClass> classes = group.getClasses();
      for (int i = 0; i < colors.size() && i < classes.size(); i++) {
        classes.get(i).setColor(RtPerfectSpread.getColorFromString(colors.get(i)));
      }
      return group;
    }

    @Deprecated
    public void reset() {
      settings = null;
    }

    @Deprecated
    public int getHashCode() {
      // The option index plus the settings hash; settings that are present but blank still add
      // their hash.
      int hash = getIndex();
      if (settings != null) {
        hash += StringHelper.hashCode(settings);
      }

      return hash;
    }
  }

  /**
   * A file of end members: a mica command file or a single header file.
   */
  public interface UsgsFile {
    /**
     * The file the references were read from.
     */
    File getFile();

    List<? extends Reference> getReferences();
  }

  /**
   * An end member whose name, wavelengths and spectrum are already in a setup, as read from a
   * single header file.
   */
  public static class EndMemberReference extends Reference {
    /**
     * The name comes from "name" and the wavelengths from "wavelength", and the "vector" values
     * become a single-column jblas matrix.
     */
    public EndMemberReference(RtModelParameters.RtModuleSetup setup) {
      super(setup.getString("name"));
      wavelength = setup.getVectorFloat("wavelength");
      matrix = new FloatMatrix(setup.getVectorFloat("vector"));
    }
  }
}
