/*
 * Classifies objects with one expression per category class, the classes coming from a category
 * factor and the expressions held by a CategoryExpressionParameter. getAnalyse finds or builds an
 * RtAnalyse named after the node uid alone, starting with an empty Expression category factor, and
 * stores it in a hidden analyse parameter. That analyse's category factor then supplies class
 * names for output values, the class drawn in each cell and the box colour of each result. A
 * separate transformation parameter is registered alongside the expressions and its list is
 * exposed through getTransformations.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial.expression;

import java.awt.Graphics;
import java.util.List;
import java.util.Optional;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;

public class ExpressionClassificationDescriptor extends AbstractDescriptor
    implements CustomRenderingDescriptor, FunctionParameterCustomInput.ExpressionClassificationFactorInterface {
    private final String version = "1";
    /**
     * Initialised as a field, so it already exists when the constructor passes it to the
     * CategoryExpressionParameter and then registers it as a parameter of its own.
     */
    private final TransformationParameter transformationParameter = new TransformationParameter();
    private final CategoryExpressionParameter parameter;
    private WorkflowAnalyseParameter analyseParameter;

    public ExpressionClassificationDescriptor(AbstractDescriptorInfo info) {
        super(info);
        // Registered but hidden: getAnalyse writes the resolved analyse into it on each call.
        addParameter(
            analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false);
        addParameter(parameter = new CategoryExpressionParameter(transformationParameter));
        addParameter(transformationParameter);
        addOutput("value");
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    @Override
    public boolean childDescriptorsAreInput() {
        return true;
    }

    @Override
    public String getStringValue(float value, int index, int iteration) {
        // getFactor(null) picks the FunctionTreeNode overload, whose node argument is not used, so
        // the factor still comes from this descriptor's own analyse. Only output 0 maps a
        // truncated value in 0 to classCount-1 to a class name.
        Factor factor = getFactor(null);
        if (index == 0 && factor instanceof CategoryFactor factorC) {
            int id = (int) value;
            if (id >= 0 && id < factorC.getClassCount()) {
                return factorC.getClasses().get(id).getName();
            }
        }
        return super.getStringValue(value, index, iteration);
    }

    public void setFactor(CategoryFactor cf) {
        FunctionParameter factorParam = getParameterByName("factor");
        factorParam.setValue(cf);
    }

    @Override
    public CategoryExpressionParameter getExpression() {
        return parameter;
    }

    private RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node) {
        // Unlike the data slicing descriptor, the analyse name holds only the node uid, so
        // changing the expressions keeps the same name; the callback builds an Expression model
        // and an empty category factor keyed by the node's id-derived hash.
        return MembersSetting.createAnalyse(node, "ExpClaObj_" + node.getUid(), analyseParameter, (String uid) -> {
            RtAnalyse analyse = new RtAnalyse(uid, "Expression", BasicAnalyse.ModelMethod.ClassificationObject,
                getStudyId(), version);
            RtModelParameters rtModelParameters = new RtModelParameters();
            rtModelParameters.addModel(new RtModelParameters.RtModel("Expression"));
            analyse.setModelParameters(rtModelParameters);
            analyse.getCategoryFactors().add(CategoryFactor.withNoClass("Expression", node.getIdDerivedHash()));
            return analyse;
        });
    }

    // Override this to get an analyse, for most descriptors this is the input analyse from the first output
    // Other Descriptors can create their own or retrieve from other source
    @Override
    public RtAnalyse getAnalyse() {
        // Each call resolves the analyse again; getFactor and both rendering paths reach it
        // through here.
        RtAnalyse analyse = getOrCreateAnalyse(getNode());
        analyseParameter.setValue(analyse);
        return analyse;
    }

    @Override
    public Factor getFactor(int index) {
        return getFactor(getNode());
    }

    /**
     * The node argument is ignored in favour of getNode() via getAnalyse; null is returned only
     * when no analyse comes back.
     */
    @Override
    public CategoryFactor getFactor(FunctionTreeNode node) {
        RtAnalyse analyse = getAnalyse();
        if (analyse != null) {
            return analyse.getCategoryFactor();
        }
        return null;
    }

    @Override
    public boolean renderCellAt(int index) {
        return true;
    }

    @Override
    public void renderCell(Sample s, float value, Graphics g, int cellWidth, int cellHeight, int index) {
        // getFactor(FunctionTreeNode) is typed as CategoryFactor, so the cast holds whenever the
        // factor is non-null; a null factor leaves the cell undrawn.
        Factor factor = getFactor(null);
        if (factor != null) {
            CatClass leaf = ((CategoryFactor) factor).getClassByValueIdx((int) value);
            CatClass.render(g, leaf, cellWidth, cellHeight);
        }
    }

    @Override
    public String getNodeString(FunctionTreeNode mainNode, int rowIndex, FunctionTreeNode.TextType type) {
        return "Expression";
    }

    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String value, FunctionResult fr) {
        return new CustomRenderingDescriptor.RenderData(value, Optional.of(getCategoryColorHexString(fr)));
    }

    /**
     * Requires the result's factor to be a CategoryFactor, else the cast throws; the value is
     * truncated to a value index and that class's colour becomes the box colour string.
     */
    private String getCategoryColorHexString(FunctionResult fr) {
        // Get color of the class from the CategoryFactor
        return RtPerfectSpread.getColorToString(((CategoryFactor) fr.getFactor()).getClassByValueIdx((int) fr.getValue()).getColor());
    }

    @Override
    public CustomRenderingDescriptor.RenderData getSubStringValueAndOptionalBoxColor(String value, FunctionResult fr) {
        return new CustomRenderingDescriptor.RenderData(value);
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    /**
     * Registers the descriptor under the Expression group with the cmd icon and its help key;
     * createFunction makes a new descriptor bound to this info.
     */
    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "cmd";
        }

        @Override
        public ExpressionClassificationDescriptor createFunction() {
            return new ExpressionClassificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "ExpressionClassification";
        }

        @Override
        public String getDescription() {
            return "Classification using expression";
        }


        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "classification-of-categories-using-expression";
        }
    }
}
