/*
 * Base for descriptors that read values from a stored analysis model. The constructor registers
 * two parameters: an analysis parameter limited to the types from getModelTypes, and a factor
 * parameter that holds a factor uid. Lookups resolve that uid in the selected analysis's factor
 * holder. Node labels use the factor name and can be prefixed with the output's initial letter.
 * Subclasses supply getModelType and may override getModelTypes, isAverage and isCalculatePixel.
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

    public abstract BasicAnalyse.ModelType getModelType();

    /**
     * getModelTypes is an overridable method called from the constructor, so an override runs
     * before the subclass's own fields are set. The factor parameter's flag is true only when
     * ClassificationProperties is among the accepted types.
     */
    public AbstractModelDescriptor(AbstractBreezeFunctionInfo descriptorInfo) {
        super(descriptorInfo);

        List<BasicAnalyse.ModelType> modelTypes = getModelTypes();

        this.analyseParameter = new AnalyseParameter("analyse", modelTypes);
        addParameter(analyseParameter);

        this.factorParameter = new AnalyseFactorParameter("factor", this, modelTypes.contains(BasicAnalyse.ModelType.ClassificationProperties));
        addParameter(factorParameter);
    }

    /**
     * By default the list holds the single type from getModelType.
     */
    public List<BasicAnalyse.ModelType> getModelTypes() {
        return Collections.singletonList(getModelType());
    }

    public void setAnalyse(BasicAnalyse analyse) {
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

    /**
     * Every subIndex maps to the same single factor parameter.
     */
    @Override
    public String getFactorUid(int subIndex) {
        return factorParameter.getValueStr();
    }

    public void setFactor(Factor factor) {
        factorParameter.setValueStr(factor.getUid());
    }

    /**
     * Returns null when no analysis is selected; otherwise returns whatever the factor holder
     * finds for the stored uid.
     */
    @Override
    public Factor getFactor(int subIndex) {
        String factorUid = factorParameter.getValueStr();
        BasicAnalyse analyse = getAnalyse();
        if (analyse!=null) {
            return analyse.getFactorHolder().getFactorByUid(factorUid);
        } else {
            return null;
        }
    }

    /**
     * isAverage returns true here, so the plain factor-name label is returned unless a subclass
     * overrides it to false, which turns on output prefixes.
     */
    @Override
    public String getNodeString(FunctionTreeNode node, int subIndex, FunctionTreeNode.TextType textType) {
        String nodeString = getNodeStringLocal(node, subIndex, textType);
        if (isAverage()) {
            return nodeString;
        }
        return formatNodeStringUsingOutputs(node, nodeString, textType, subIndex);
    }

    private String getNodeStringLocal(FunctionTreeNode node, int subIndex, FunctionTreeNode.TextType textType) {
        BasicAnalyse analyse = getAnalyse();
        if (analyse!=null) {
            String factorUid = factorParameter.getValueStr();
            Factor factor = analyse.getFactorHolder().getFactorByUid(factorUid);
            if (factor!=null) {
                return factor.getName();
            }
        }
        return super.getNodeString(node, subIndex, textType);
    }

    /**
     * The prefix s is RtDataFormat.initialLetter of outputs[subIndex]. A Simple label whose parent
     * node has the same factor shows only s; any other label shows s + " - " + name. Null outputs
     * or a negative subIndex leave the name unchanged.
     */
    private String formatNodeStringUsingOutputs(FunctionTreeNode node, String nodeString, FunctionTreeNode.TextType textType, int subIndex) {
        final String[] outputs = getOutputs();
        if (outputs != null && subIndex >= 0) {
            final String s = RtDataFormat.initialLetter(outputs[subIndex]);
            if (textType.equals(FunctionTreeNode.TextType.Simple) && parentSameFactor(node)) {
                return s;
            } else {
                return s + " - " + nodeString;
            }
        }
        return nodeString;
    }

    /**
     * Matches only when the parent is a DescriptorTreeNode with the same factor uid; a null own
     * uid never matches.
     */
    private boolean parentSameFactor(FunctionTreeNode node) {
        String factorUid = getFactorUid(0);
        return factorUid != null && node.getParent() instanceof DescriptorTreeNode && factorUid.equals(((DescriptorTreeNode) node.getParent()).getFactorUid());
    }

    public boolean isAverage() {
        return true;
    }

    public boolean isCalculatePixel() {
        return true;
    }

    /**
     * The group is the factor name, or null when the analysis or the factor cannot be resolved.
     */
    @Override
    public String getGroup() {
        final Factor factor = getFactor(0);
        if (factor!=null) {
            return factor.getName();
        } else {
            return null;
        }
    }

    /**
     * Only an Analyse instance carries transformations; any other BasicAnalyse gives null.
     */
    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        if (getAnalyse() instanceof Analyse analyse) {
            return analyse.getTransformations();
        } else {
            return null;
        }
    }

}
