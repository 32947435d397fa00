/*
 * Combines three classification results into one eight-class image whose class index is read as a
 * bit mask: blue 1, green 2, red 4. Each channel pairs an id parameter, which picks a
 * classification analysis, with a class parameter, which picks a class or class group. getAnalyse
 * asks MembersSetting for an analysis whose title comes from a hash of the study and these six
 * parameters. Its create step builds a category factor with classes 0 to 7, coloured from
 * classToColor and named by indexToClassName; its deferred step attaches the model from
 * createRtModel. getAddNodes, getStringValue and getCategoryFactor all read that generated factor.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;

public class TernaryRgbDescriptor extends AbstractDescriptor implements ClassParameterDescriptorInterface, ThumbnailDescriptor {
  /**
   * Version string passed to each RtAnalyse created in getOrCreateAnalyse.
   */
  private final String version = "1";
  // Colour of each class index in the combined image
  private final HashMap<Integer, Color> classToColor = new HashMap<>() {{
    // Colours follow additive mixing of the bits: 7 has all three and is white, while 0 has none
    // and is black.
    put(7, Color.white);
    put(6, Color.yellow);
    put(5, Color.magenta);
    put(4, Color.red);
    put(3, Color.cyan);
    put(2, Color.green);
    put(1, Color.blue);
    put(0, Color.black);
  }};

  /**
   * Class choice per channel; each is built with the id parameter of the same channel.
   */
  private final ClassParameter classParameter1;
  private final ClassParameter classParameter2;
  private final ClassParameter classParameter3;

  private final IDParameter.IDClassifcationParameter idParameter1;
  private final IDParameter.IDClassifcationParameter idParameter2;
  private final IDParameter.IDClassifcationParameter idParameter3;

  /**
   * Hidden parameter holding the current generated analysis; getAnalyse writes to it on every
   * call.
   */
  private final WorkflowAnalyseParameter analyseParameter;


  /**
   * Builds one add-node per grouped class, skipping the no-class entry, each with a new area
   * descriptor on this analyse's factor set to that class.
   */
  public AddParameter.AddNodeList getAddNodes() {
    AddParameter.AddNodeList addNodeList = new AddParameter.AddNodeList();
    // The cast relies on getFactor returning the generated analysis's category factor; getAnalyse
    // is resolved again for each class added.
    CategoryFactor categoryFactor = (CategoryFactor) getFactor(0);
    for (CatClass cc : categoryFactor.getGroupedClasses()) {
      if (!cc.isNoClass()) {
        DescriptorTreeNode addNode = new DescriptorTreeNode();
        addNode.setAlias(cc.getName());
        // createFunction is declared to return AbstractBreezeFunction, hence the cast to the area
        // descriptor type.
        PlsPredClassificationAreaDescriptor f = (PlsPredClassificationAreaDescriptor) new PlsPredClassificationAreaDescriptor.Info().createFunction();
        f.setAnalyse(getAnalyse());
        f.setFactor(categoryFactor);
        f.getClassParameter().setValue(cc);
        addNode.setFunction(f);

        AddParameter.AddNode node = new AddParameter.AddNode(addNode, getNode());
        addNodeList.add(node);
      }
    }
    return addNodeList;
  }

  /**
   * Catalogue entry in the Classification group; createFunction returns a new TernaryRgbDescriptor
   * bound to this info.
   */
  public static class Info extends AbstractDescriptorInfo {
    @Override
    public String getImageIcon() {
      return "rgb_venn";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new TernaryRgbDescriptor(this);
    }

    @Override
    public String toString() {
      return "TernaryRgbDescriptor";
    }

    @Override
    public String getDescription() {
      return "Combine three classifications to single rgb image";
    }

    @Override
    public String getShortDescription() {
      return "Ternary RGB";
    }

    @Override
    public AbstractCardInfo.GroupType getGroup() {
      return AbstractCardInfo.GroupType.Classification;
    }

    @Override
    public String getHelp() {
      return "ternary-rgb";
    }

    @Override
    public List<String> getKeywords() {
      return  Arrays.asList("rgb", "classification", "realtime");
    }
  }

  /**
   * Registers each channel's id parameter before its class parameter, then the hidden analyse
   * parameter and one output named value.
   */
  public TernaryRgbDescriptor(AbstractDescriptorInfo fi){
    super(fi);

    idParameter1 = new IDParameter.IDClassifcationParameter("id1", "Classification descriptor R", null);
    addParameter(idParameter1);
    classParameter1 = new ClassParameter("class_red", "id", "Red", idParameter1);
    addParameter(classParameter1);

    idParameter2 = new IDParameter.IDClassifcationParameter("id2", "Classification descriptor G", null);
    addParameter(idParameter2);
    classParameter2 = new ClassParameter("class_green", "id", "Green", idParameter2);
    addParameter(classParameter2);

    idParameter3 = new IDParameter.IDClassifcationParameter("id3", "Classification descriptor B", null);
    addParameter(idParameter3);
    classParameter3 = new ClassParameter("class_blue", "id", "Blue", idParameter3);
    addParameter(classParameter3);

    analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull());
    addParameter(analyseParameter);
    analyseParameter.setVisible(false);

    addOutput("value");
  }

  /**
   * Maps an output value to a class name, but only for output 0. For example, 5.0 truncates to 5;
   * if the factor has more than five classes and one has value index 5, that class's name is
   * returned. Out-of-range values, other outputs and missing classes fall back to the superclass
   * text.
   */
  @Override
  public String getStringValue(float value, int indToOutput, int index) {
    Factor factor = getFactor(getNode().getIndex());
    if (indToOutput == 0 && factor instanceof CategoryFactor) {
      CategoryFactor categoryFactor = (CategoryFactor) factor;
      int i = (int) value;
      if (i >= 0 && i < categoryFactor.getClassCount()) {
        CatClass catClass = categoryFactor.getClassByValueIdx(i);
        if (catClass != null) {
          return catClass.getName();
        }
      }
    }
    return super.getStringValue(value, indToOutput, index);
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int indToOutput, FunctionTreeNode.TextType textType) {
    return "RGB";
  }

  /**
   * Ignores the given tree node and returns the category factor of the analysis for the current
   * node.
   */
  @Override
  public CategoryFactor getCategoryFactor(FunctionTreeNode treeNode) {
    return  getAnalyse().getCategoryFactor();
  }

  @Override
  public RtAnalyse getAnalyse() {
    RtAnalyse analyse = getOrCreateAnalyse(getNode());
    analyseParameter.setValue(analyse);
    return analyse;
  }

  /**
   * The index is ignored; the result is the generated analysis's category factor.
   */
  @Override
  public Factor getFactor(int i) {
    return getAnalyse().getCategoryFactor();
  }

  /**
   * Adds the study id hash to the combined hash of the three id and three class parameters; the
   * sum forms part of the analysis title.
   */
  private int getParameterHashCode(String studyId) {
    return StringHelper.hashCode(studyId) +
        FunctionParameter.hashCode(idParameter1,idParameter2,idParameter3,classParameter1,classParameter2,classParameter3);
  }

  /**
   * Returns null while BreezeMasterCache has no realtime analysis list, before MembersSetting is
   * reached; otherwise the title is TernaryRgb_ plus the parameter hash.
   */
  public RtAnalyse getOrCreateAnalyse(FunctionTreeNode node) {
    if(BreezeMasterCache.getRtAnalyseListOrNull() == null)
      return null;
    RtAnalyse analyse = MembersSetting.createAnalyse(node,
        "TernaryRgb_" + getParameterHashCode(getStudyId()) + "", analyseParameter,
        new MembersSetting.CreateAnalyseCallback() {
          @Override
          public RtAnalyse create(String analyseTitle) {
            RtAnalyse analyse = new RtAnalyse(analyseTitle, "TernaryRgb",
                BasicAnalyse.ModelMethod.ClassificationRgb, getStudyId(), version);
            CategoryFactor colorCategoryFactor = new CategoryFactor("TernaryRgb", "TernaryRgb");
            // Builds all eight classes with setIndex(i), so class index i matches the bit mask;
            // names come from the class parameters as they stand at creation.
            for (int i = 0; i < 8; i++) {
              Color col = classToColor.get(i);
              colorCategoryFactor.addClass(indexToClassName(i), col).setIndex(i);
            }
            analyse.getCategoryFactors().add(colorCategoryFactor);
            analyse.setObjectMethod(this);
            return analyse;
          }

          // Attaches model parameters from createRtModel for the node given to getOrCreateAnalyse.
          @Override
          public void deferredCreate(RtAnalyse analyse) {
            RtModelParameters parameters = new RtModelParameters();
            parameters.addModel(createRtModel(node));
            analyse.setModelParameters(parameters);
          }
        });

    return analyse;
  }

  // Class name for a class index; class names shared by several channels get a running number
  private String indexToClassName(int index) {
    // Maps each channel to the text of its chosen class; the values, not the keys, are checked for
    // duplicates below.
    HashMap<String,String> channelNames = new HashMap<>();
    channelNames.put("red", classParameter1.getValueStr());
    channelNames.put("green", classParameter2.getValueStr());
    channelNames.put("blue", classParameter3.getValueStr());
    HashMap<String, Integer> nameCount = new HashMap<>();
    for(String v : channelNames.values()) {
      nameCount.put(v, nameCount.getOrDefault(v, 0) + 1);
    }
    HashMap<String, String> uniqueNames = new HashMap<>();
    HashMap<String, Integer> cnt = new HashMap<>();
    // Only names used by more than one channel get a suffix. Suffixes are numbered in HashMap
    // iteration order, which is not tied to insertion order. For example, red A, green A and blue
    // B give A(1) and A(2) to red and green in some order, and leave B unchanged.
    for(Map.Entry<String,String> e : channelNames.entrySet()) {
      if(nameCount.get(e.getValue())>1) {
        cnt.put(e.getValue(), cnt.getOrDefault(e.getValue(), 0) + 1);
        uniqueNames.put(e.getKey(), e.getValue() + "(" + cnt.get(e.getValue()) + ")");
      }
      else
        uniqueNames.put(e.getKey(), e.getValue());
    }

    // The index is read as a bit mask. Case 3 is cyan (blue plus green), 5 is magenta (red plus
    // blue), 6 is yellow (green plus red). Index 0 and anything above 7 give "None".
    switch(index) {
      case 1:
        return uniqueNames.get("blue");
      case 2:
        return uniqueNames.get("green");
      case 3:
        return uniqueNames.get("blue") + "," + uniqueNames.get("green");
      case 4:
        // The only bit here is 4, red. Cases 5 and 6 combine red with blue and with green.
        return uniqueNames.get("red");
      case 5:
        return uniqueNames.get("red") + "," + uniqueNames.get("blue");
      case 6:
        return uniqueNames.get("green") + "," + uniqueNames.get("red");
      case 7:
        return "All";
      default:
        return "None";
    }
  }

  /**
   * Three channels share one Base module, each with an analyse uid key and a class id vector. The
   * uid comes from the analysis chosen by the id parameter when that analysis and its uid are
   * non-null; otherwise it is the parameter's text.
   */
  public RtModelParameters.RtModel createRtModel(FunctionTreeNode node) {
    RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("TernaryRgb");
    RtModelParameters.RtModuleSetupList modules = rtModel.getModules();

    RtModelParameters.RtModuleSetup ms = new RtModelParameters.RtModuleSetup("Base");
    ms.add(new RtModelParameters.RtParameterString("analyseUid1", idParameter1.getAnalyse(node)!=null && idParameter1.getAnalyse(node).getUid() != null ?
        idParameter1.getAnalyse(node).getUid() : idParameter1.getText()));
    ms.add(new RtModelParameters.RtParameterVector("class1ids", getClassIndexes(node, classParameter1)));

    ms.add(new RtModelParameters.RtParameterString("analyseUid2", idParameter2.getAnalyse(node)!=null && idParameter2.getAnalyse(node).getUid() != null ?
        idParameter2.getAnalyse(node).getUid() : idParameter2.getText()));
    ms.add(new RtModelParameters.RtParameterVector("class2ids", getClassIndexes(node, classParameter2)));

    ms.add(new RtModelParameters.RtParameterString("analyseUid3", idParameter3.getAnalyse(node)!=null && idParameter3.getAnalyse(node).getUid() != null ?
        idParameter3.getAnalyse(node).getUid() : idParameter3.getText()));
    ms.add(new RtModelParameters.RtParameterVector("class3ids", getClassIndexes(node, classParameter3)));
    modules.add(ms);
    return rtModel;
  }

  /**
   * For a GroupCatClass, collects the value index of every class in its factor that shares its
   * group, so a group covering value indexes 2 and 5 gives {2, 5}. A plain class gives its own
   * value index. Any NullPointerException during the lookup, such as one from a null class, yields
   * {0}.
   */
  public int[] getClassIndexes(FunctionTreeNode node, ClassParameter classParameter) {
    try {
      CatClass catClass = classParameter.getCatClass(node);
      if (catClass instanceof GroupCatClass) {
        List<Integer> ids = new ArrayList<>();
        GroupCatClass groupCatClass = (GroupCatClass) catClass;
        for (CatClass cc : groupCatClass.getFactor().getClasses()) {
          if (groupCatClass.isSameGroup(cc)) {
            ids.add(cc.getValueIdx());
          }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
      } else {
        return new int[]{catClass.getValueIdx()};
      }
    } catch (NullPointerException e) {
      return new int[] {0};
    }
  }

  @Override
  public AbstractBreezeFunction.ResultType getResultType(int outputIdx) {
    return AbstractBreezeFunction.ResultType.None;
  }

  @Override
  public ThumbnailDescriptor.ThumbType getThumbType(int outputIdx) {
    return ThumbnailDescriptor.ThumbType.ThumbClassification;
  }

  @Override
  public boolean hasThumbnail(int outputIdx) {
    return true;
  }
}
