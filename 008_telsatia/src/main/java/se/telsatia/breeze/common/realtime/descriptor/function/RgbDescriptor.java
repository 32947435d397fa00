/*
 * Builds a pseudo RGB image by feeding three chosen property quantifications into the red, green
 * and blue channels of one realtime model. Each channel parameter picks a source for each node.
 * getAnalyse asks MembersSetting for an analysis whose title comes from a hash of the study and
 * those choices. Its callback creates an RtAnalyse holding a packed RGB property factor, and in a
 * second step attaches the model from createRtModel. That model writes keys for each channel, with
 * suffixes 1 to 3, for the analyse uid, factor index, min, max and a post-apply flag.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PropertyFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailPackedRgb;

public class RgbDescriptor extends AbstractDescriptor implements
    ThumbnailDescriptor.ThumbnailQuantificationDescriptor {
  /**
   * Version string passed to each RtAnalyse created in getOrCreateAnalyse.
   */
  private final String version = "1";

  /**
   * One source parameter per channel, read for each node through getNodePropertyAnalyse; the model
   * keys number them 1, 2 and 3 in red, green, blue order.
   */
  private PropertyFactorParameter redParameter;
  private PropertyFactorParameter greenParameter;
  private PropertyFactorParameter blueParameter;
  private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
  /**
   * Hidden parameter that holds the current generated analysis; getAnalyse writes to it on each
   * call, and it is also handed to MembersSetting.createAnalyse.
   */
  private WorkflowAnalyseParameter analyseParameter;


  /**
   * Catalogue entry for the descriptor, shown in the Spatial group; createFunction returns a new
   * RgbDescriptor bound to this info.
   */
  public static class Info extends AbstractDescriptorInfo {
    @Override
    public String getImageIcon() {
      return "rgb_venn";
    }

    @Override
    public RgbDescriptor createFunction() {
      return new RgbDescriptor(this);
    }

    @Override
    public String toString() {
      return "Rgb";
    }

    @Override
    public String getDescription() {
      return "Combine properties into pseudo rgb image";
    }

    @Override
    public String getShortDescription() {
      return "Combined RGB image";
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Spatial;
    }

    @Override
    public String getHelp() {
      return "combine-rgb-image";
    }
  }

  /**
   * Registers the hidden analyse parameter first, then the three channel parameters, smoothing,
   * and a single output named value.
   */
  public RgbDescriptor(AbstractDescriptorInfo fi) {
    super(fi);
    analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull());
    addParameter(analyseParameter);
    analyseParameter.setVisible(false);

    redParameter = new PropertyFactorParameter("idRed", "Red", 0);
    addParameter(redParameter);
    greenParameter = new PropertyFactorParameter("idGreen", "Green", 1);
    addParameter(greenParameter);
    blueParameter = new PropertyFactorParameter("idBlue", "Blue", 2);
    addParameter(blueParameter);
    smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter();
    addParameter(smoothParameter);
    addOutput("value");
  }

  /**
   * Returns the three channel sources for the current node in red, green, blue order; an entry may
   * be null, a case that addAnalyse and supportMinMax both handle.
   */
  public PropertyFactorParameter.NodePropertyAnalyse[] getPropertyAnalyses() {
    return new PropertyFactorParameter.NodePropertyAnalyse[]{
        redParameter.getNodePropertyAnalyse(getNode()),
        greenParameter.getNodePropertyAnalyse(getNode()),
        blueParameter.getNodePropertyAnalyse(getNode())
    };
  }

  /**
   * Each call resolves the analysis for the current node and stores it in the hidden parameter, so
   * the parameter follows the latest channel and smoothing settings.
   */
  @Override
  public RtAnalyse getAnalyse() {
    RtAnalyse analyse = getOrCreateAnalyse(getNode());
    analyseParameter.setValue(analyse);
    return analyse;
  }

  /**
   * The index is ignored; the result is the first property factor of the generated analysis, which
   * is the packed RGB factor added in create.
   */
  @Override
  public Factor getFactor(int i) {
    return getAnalyse().getPropertyFactors().get(0);
  }

  @Override
  public boolean hasThumbnail(int outputIdx) {
    return true;
  }

  @Override
  public ThumbnailDescriptor.ThumbType getThumbType(int outputIdx) {
    return ThumbnailDescriptor.ThumbType.ThumbPackedRgb;
  }

  @Override
  public AbstractBreezeFunction.ResultType getResultType(int outputIdx) {
    return AbstractBreezeFunction.ResultType.None;
  }

  @Override
  public String getStringValue(float value, int indToOutput, int index) {
    return super.getStringValue(value, indToOutput, index);
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int indToOutput, FunctionTreeNode.TextType textType) {
    return "Pseudo RGB";
  }

  @Override
  public int getSmooth() {
    return smoothParameter.getSmooth();
  }

  /**
   * Sums the hash codes of the study id, of each channel (including its min/max when supported)
   * and of the smoothing setting; the sum becomes part of the analysis title, so changing any of
   * these changes the title.
   */
  private int getParameterHashCode(String studyId, FunctionTreeNodeWithId node) {
    return StringHelper.hashCode(studyId) +
        hashCode(redParameter, node) +
        hashCode(greenParameter, node) +
        hashCode(blueParameter, node) +
        FunctionParameter.hashCode(smoothParameter);
  }

  /**
   * Starts from the parameter's own hash and adds the selected factor's min/max hash when
   * supportMinMax allows, so rescaling a channel's source also changes the title.
   */
  private static int hashCode(PropertyFactorParameter p, FunctionTreeNodeWithId node) {
    int code = FunctionParameter.hashCode(p);
    PropertyFactorParameter.NodePropertyAnalyse propertyAnalyse = p.getNodePropertyAnalyse(node);
    if(supportMinMax(propertyAnalyse)) {
      code += propertyAnalyse.factor().getMinMax().minMaxHashCode();
    }
    return code;
  }

  /**
   * Min/max counts only with a non-null analyse and factor, a min/max object present, and a model
   * method other than QuantificationPca; for example, a channel fed by a PCA quantification
   * contributes only its parameter hash.
   */
  private static boolean supportMinMax(PropertyFactorParameter.NodePropertyAnalyse propertyAnalyse) {
    if(propertyAnalyse == null)
      return  false;
    BasicAnalyse analyse = propertyAnalyse.analyse();
    if(analyse == null)
      return false;
    if(analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.QuantificationPca))
      return false;
    PropertyFactor propertyFactor = propertyAnalyse.factor();
    return propertyFactor != null && propertyFactor.getMinMax() != null;
  }

  /**
   * The title is PseudoRgb_ plus the parameter hash. create builds the RtAnalyse with the
   * QuantificationRgb method and the packed RGB factor, and deferredCreate attaches the realtime
   * model separately. Whatever MembersSetting returns, its first property factor is then renamed
   * after the node.
   */
  public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node) {
    RtAnalyse analyse = MembersSetting.createAnalyse(node,
        "PseudoRgb_" + getParameterHashCode(getStudyId(), node), analyseParameter,
        new MembersSetting.CreateAnalyseCallback() {
          @Override
          public RtAnalyse create(String analyseTitle) {
            RtAnalyse analyse = new RtAnalyse(analyseTitle, "PseudoRgb",
                BasicAnalyse.ModelMethod.QuantificationRgb, getStudyId(), version);
            analyse.getPropertyFactors().add(new PropertyFactorPackedRgb("PseudoRgb", analyseTitle));
            analyse.setObjectMethod(this);
            return analyse;
          }

          // Model parameters come from createRtModel for the node given to getOrCreateAnalyse, so
          // they reflect the channel choices at that moment.
          @Override
          public void deferredCreate(RtAnalyse analyse) {
            RtModelParameters parameters = new RtModelParameters();
            parameters.addModel(createRtModel(node));
            analyse.setModelParameters(parameters);
          }
        });
    // Runs on every call, so a renamed node renames the factor the next time the analysis is
    // resolved.
    analyse.getPropertyFactors().get(0).setName(node.getAliasOrNodeString());
    return analyse;
  }

  /**
   * One model named PseudoRgb with a single Base module; channel keys end in 1 for red, 2 for
   * green and 3 for blue.
   */
  public RtModelParameters.RtModel createRtModel(FunctionTreeNode node) {
    RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("PseudoRgb");
    RtModelParameters.RtModuleSetupList modules = rtModel.getModules();
    RtModelParameters.RtModuleSetup moduleSetup = new RtModelParameters.RtModuleSetup("Base");
    addAnalyse(moduleSetup, node, redParameter, 1);
    addAnalyse(moduleSetup, node, greenParameter, 2);
    addAnalyse(moduleSetup, node, blueParameter, 3);
    modules.add(moduleSetup);
    return rtModel;
  }

  /**
   * Adds five keys for one channel; for green these are analyse2, index2, min2, max2 and
   * postApply2. A channel whose source is null adds nothing, and the module then lacks that
   * channel's keys.
   */
  private static void addAnalyse(RtModelParameters.RtModuleSetup moduleSetup, FunctionTreeNode node, PropertyFactorParameter p, int channelIdx) {
    PropertyFactorParameter.NodePropertyAnalyse nodePropertyAnalyse = p.getNodePropertyAnalyse(node);
    if (nodePropertyAnalyse != null) {
      BasicAnalyse analyse = nodePropertyAnalyse.analyse();
      moduleSetup.add(new RtModelParameters.RtParameterString("analyse"+channelIdx,  analyse.getUid()));
      PropertyFactor propertyFactor = nodePropertyAnalyse.factor();
      moduleSetup.add(new RtModelParameters.RtParameterScalar("index"+channelIdx, nodePropertyAnalyse.getFactorIndex()));
      moduleSetup.add(new RtModelParameters.RtParameterScalar("min"+channelIdx, propertyFactor.getMin()));
      moduleSetup.add(new RtModelParameters.RtParameterScalar("max"+channelIdx, propertyFactor.getMax()));
      // The flag is 1.0 when the source node's function is a PcaQuantificationDescriptor and 0.0
      // for any other function.
      double scalar = nodePropertyAnalyse.node().getFunction() instanceof PcaQuantificationDescriptor ? 1.0 : 0.0;
      moduleSetup.add(new RtModelParameters.RtParameterScalar("postApply"+channelIdx, scalar));
    }
  }

  /**
   * Property factor whose thumbnails are drawn as packed RGB images; the third constructor
   * argument is an empty string.
   */
  public static class PropertyFactorPackedRgb extends PropertyFactor {
    public PropertyFactorPackedRgb(String name, String uid) {
      super(name, uid, "");
    }

    @Override
    public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction function, BasicAnalyse analyse, boolean hasBackgroundImage, boolean outlierDetect) {
      return new ThumbnailPackedRgb(measurement, sample, analyse, function, this, hasBackgroundImage, outlierDetect);
    }
  }
}
