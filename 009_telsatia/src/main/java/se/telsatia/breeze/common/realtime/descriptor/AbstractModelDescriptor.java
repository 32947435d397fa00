/*
 * Base for descriptors backed by a model analysis. It stores the analysis uid and a factor uid in
 * two parameters and resolves both on demand through the analysis and its factor holder. Node
 * labels use the factor's name, falling back to the superclass text. When a subclass turns
 * averaging off, the label is prefixed with an output picked by index. The group is the factor
 * name, and the transformations come from the analysis when it is an Analyse.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseParameter;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;

public abstract class AbstractModelDescriptor extends AbstractDescriptor {
  private final AnalyseParameter analyseParameter;
  protected final AnalyseFactorParameter factorParameter;

  public AbstractModelDescriptor(AbstractBreezeFunctionInfo functionInfo) {
    super(functionInfo);
    // getModelTypes runs from this constructor, before any subclass fields are set, so overrides
    // of getModelType must not depend on those fields.
    addParameter(analyseParameter = new AnalyseParameter("analyse", getModelTypes()));
    addParameter(factorParameter = new AnalyseFactorParameter("factor", this));
  }

  public List<BasicAnalyse.ModelType> getModelTypes() {
    // Returns an immutable one-element list by default; a subclass overrides this method to accept
    // several model types.
    return Collections.singletonList(getModelType());
  }

  public abstract BasicAnalyse.ModelType getModelType();

  public void setAnalyse(BasicAnalyse analyse) {
    // Stores only the uid; getAnalyse later resolves it through the parameter.
    analyseParameter.setValueStr(analyse.getUid());
  }

  @Override
  public String getAnalyseUid() {
    return analyseParameter.getValueStr();
  }

  @Override
  public BasicAnalyse getAnalyse() {
    return analyseParameter.getAnalyse();
  }

  @Override
  public String getFactorUid(int selectionIdx) {
    return factorParameter.getValueStr();
  }

  public void setFactor(Factor factor) {
    factorParameter.setValueStr(factor.getUid());
  }

  @Override
  public Factor getFactor(int selectionIdx) {
    // Returns null when no analysis resolves or when the holder has no factor with that uid.
    String factorUid = factorParameter.getValueStr();
    BasicAnalyse analyse = getAnalyse();
    if (analyse != null) {
      return analyse.getFactorHolder().getFactorByUid(factorUid);
    }
    return null;
  }

  @Override
  public String getNodeString(
      FunctionTreeNode childFunction
      , int index
      , FunctionTreeNode.TextType textType) {
    String nodeString;
    nodeString = getNodeStringLocal(childFunction, index, textType);
    // isAverage is true here, so output formatting applies only to subclasses that return false.
    if (!isAverage()) {
      nodeString = formatNodeStringUsingOutputs(childFunction, nodeString, textType, index);
    }
    return nodeString;
  }

  private String getNodeStringLocal(
          FunctionTreeNode childFunction
          , int index
          , FunctionTreeNode.TextType textType) {
    BasicAnalyse analyse = getAnalyse();
    if (analyse != null) {
      Factor factor = analyse.getFactorHolder().getFactorByUid(factorParameter.getValueStr());
      if (factor != null) {
        return factor.getName();
      }
    }
    return super.getNodeString(childFunction, index, textType);
  }

  private String formatNodeStringUsingOutputs(FunctionTreeNode childFunction, String nodeString, FunctionTreeNode.TextType textType, int index) {
    String[] outputs = getOutputs();
    // The index must be below outputs.length; a negative index such as -1 leaves the label
    // unchanged.
    if (outputs != null && index >= 0) {
      String output = RtDataFormat.initialLetter(outputs[index]);
      // Example: with outputs {"x","y"}, index 1 and factor name F, a Simple label under a parent
      // descriptor of the same factor is just the formatted "y". Every other case gives the
      // formatted "y" followed by " - F".
      if (textType.equals(FunctionTreeNode.TextType.Simple) && parentSameFactor(childFunction)) {
        nodeString = output;
      } else {
        nodeString = output + " - " + nodeString;
      }
    }
    return nodeString;
  }

  private boolean parentSameFactor(FunctionTreeNode childFunction) {
    // Compares against the uid from index 0. The result is true only when the parent is a
    // DescriptorTreeNode whose factor uid is equal.
    String uid = getFactorUid(0);
    if (uid != null) {
      if (childFunction.getParent() instanceof DescriptorTreeNode) {
        DescriptorTreeNode parentDescriptor = (DescriptorTreeNode) childFunction.getParent();
        return uid.equals(parentDescriptor.getFactorUid());
      }
    }
    return false;
  }

  public boolean isAverage() {
    return true;
  }

  public boolean isCalculatePixel() {
    return true;
  }

  @Override
  public String getGroup() {
    Factor factor = getFactor(0);
    if (factor != null) {
      return factor.getName();
    }
    return null;
  }

  @Override
  public List<ModelProperties.TransformationProperties> getTransformations() {
    BasicAnalyse analyse = getAnalyse();
    // A BasicAnalyse that is not an Analyse, or no analysis at all, yields null.
    if (analyse instanceof Analyse) {
      return ((Analyse) analyse).getTransformations();
    }
    return null;
  }
}
