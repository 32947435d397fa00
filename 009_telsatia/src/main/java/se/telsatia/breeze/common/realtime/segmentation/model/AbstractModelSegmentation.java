/*
 * Binds a model analysis to a segmentation through one AnalyseParameter, registered at position 3
 * and limited to the model types each subclass returns. The analysis, its uid and any default come
 * from that parameter. Node text shows the analysis name when one is set and falls back to the
 * holder's text otherwise. Transformations are returned only when the analysis is an Analyse; in
 * every other case, including no analysis, the result is null.
 */
package se.telsatia.breeze.common.realtime.segmentation.model;

import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class AbstractModelSegmentation extends AbstractHolderSegmentation {
    private final AnalyseParameter analyseParameter;

    public AbstractModelSegmentation(AbstractSegmentationInfo modelInfo) {
        super(modelInfo);

        // getModelTypes runs here, during the superclass constructor and before any subclass field
        // initializer, so implementations must build their list without reading their own fields.
        this.analyseParameter = new AnalyseParameter("analyse", getModelTypes());
        addParameter(this.analyseParameter, 3);
    }

    public abstract List<BasicAnalyse.ModelType> getModelTypes();

    public void setAnalyse(BasicAnalyse analyse) {
        this.analyseParameter.setValue(analyse);
    }

    @Override
    public BasicAnalyse getAnalyse() {
        return this.analyseParameter.getAnalyse();
    }

    @Override
    public String getAnalyseUid() {
        return this.analyseParameter.getValueStr();
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int selected, FunctionTreeNode.TextType type) {
        BasicAnalyse analyse = getAnalyse();

        if (analyse != null) {
            return analyse.getName();
        }

        return super.getNodeString(node, selected, type);
    }

    public void setDefaultAnalyseParameterValueIfNeeded(Workflow workflow) {
        this.analyseParameter.setDefaultValueIfNeeded(workflow);
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        BasicAnalyse analyse = getAnalyse();

        if (analyse instanceof Analyse) {
            return ((Analyse) analyse).getTransformations();
        }

        return null;
    }
}
