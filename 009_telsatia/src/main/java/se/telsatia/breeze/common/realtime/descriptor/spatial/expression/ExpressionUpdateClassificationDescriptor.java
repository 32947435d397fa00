/*
 * Defines a descriptor node that updates a classification (a category factor) through a category
 * expression, and shows its numeric results as class names, colours and swatches. The constructor
 * registers four parameters and one output: the target classification ID, the expression, the
 * transformations the expression draws on, and a replace flag. The display methods find the target
 * category factor through the ID parameter on every call. They map a value to a class by
 * truncating it to a class index. The nested Info supplies the catalogue entry and creates
 * instances.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial.expression;

import java.awt.Graphics;
import java.util.List;
import java.util.Optional;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;

public class ExpressionUpdateClassificationDescriptor extends AbstractDescriptor implements CustomRenderingDescriptor, FunctionParameterCustomInput.ExpressionClassificationFactorInterface {
    private final IDParameter idParameter;
    /**
     * Created in the field initializer, so the instance already exists when the constructor passes
     * it to CategoryExpressionParameter.
     */
    private final TransformationParameter transformationParameter = new TransformationParameter();
    private final CategoryExpressionParameter parameter;
    private final BooleanParameter replaceParameter;

    public ExpressionUpdateClassificationDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(idParameter = new IDParameter.IDClassifcationParameter("id", "Classification descriptor", null));
        // The expression parameter receives the same TransformationParameter instance that is
        // registered on the next line, so both read one transformation list.
        addParameter(parameter = new CategoryExpressionParameter(transformationParameter));
        addParameter(transformationParameter);
        addParameter(replaceParameter = new BooleanParameter("replace", "Replace", "Replace classification descriptor values", true));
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
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        // The output index is ignored: with replace on (the default) the result type is None,
        // otherwise ModelStatistics.
        return replaceParameter.getValueBool() ? ResultType.None : ResultType.ModelStatistics;
    }

    @Override
    public String getStringValue(float value, int outputIndex, int subIndex) {
        // Only output 0 is mapped to class names. For example, value 2.9 truncates to index 2,
        // which is named only if the factor has at least three classes and returns a non-null
        // class. Other outputs, a missing factor or an out-of-range index fall back to the default
        // formatting.
        CategoryFactor catFactor = getFactor(getNode());
        if (outputIndex == 0 && catFactor != null) {
            int no = (int)value;
            if (no >= 0 && no < catFactor.getClassCount()) {
                CatClass catClass = catFactor.getClassByValueIdx(no);
                if (catClass != null) {
                    return catClass.getName();
                }
            }
        }
        return super.getStringValue(value, outputIndex, subIndex);
    }

    public void setFactor(CategoryFactor factor) {
        getParameterByName("factor").setValue(factor);
    }

    @Override
    public CategoryExpressionParameter getExpression() {
        return parameter;
    }

    @Override
    public Factor getFactor(int index) {
        // The index argument is not used; every call resolves against this descriptor's own node.
        return getFactor(getNode());
    }

    @Override
    public CategoryFactor getFactor(FunctionTreeNode node) {
        // Finds the classification node chosen by the ID parameter relative to the given node.
        // Returns null when no node is found or its factor is not a category factor, so callers
        // must handle null.
        FunctionTreeNodeWithId child = idParameter.getNode(node);
        return child != null && child.getFactor() instanceof CategoryFactor catFactor ? catFactor : null;
    }

    @Override
    public boolean renderCellAt(int index) {
        return true;
    }

    @Override
    public void renderCell(Sample obj, float value, Graphics g, int dx, int dy, int index) {
        // Draws the swatch of the class at the truncated value; nothing is drawn when no category
        // factor is found.
        Factor factor = getFactor(getNode());
        if(factor != null) {
            CategoryFactor catFactor = (CategoryFactor) factor;
            CatClass catClass = catFactor.getClassByValueIdx((int) value);
            CatClass.render(g, catClass, dx, dy);

        }
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int outputIndex, FunctionTreeNode.TextType textType) {
        return "Shape / Inclusion";
    }

    @Override
    public RenderData getStringValueAndOptionalBoxColor(String str, FunctionResult result) {
        // The box colour is always present, taken from the class that the result's value indexes.
        return new RenderData(str, Optional.of(getCategoryColorHexString(result)));
    }

    private String getCategoryColorHexString(FunctionResult result) {
        // Requires the result to carry a category factor and a value whose truncation indexes an
        // existing class.
        final CategoryFactor fCat = (CategoryFactor) result.getFactor();
        final CatClass cls = fCat.getClassByValueIdx((int) result.getValue());
        return RtPerfectSpread.getColorToString(cls.getColor());
    }

    @Override
    public RenderData getSubStringValueAndOptionalBoxColor(String str, FunctionResult result) {
        // Sub-values get text only, with no box colour.
        return new RenderData(str);
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "cmd";
        }

        @Override
        public ExpressionUpdateClassificationDescriptor createFunction() {
            return new ExpressionUpdateClassificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "ExpressionUpdateClassification";
        }

        @Override
        public String getDescription() {
            return  "Update classification using expression";
        }

        @Override
        public String getShortDescription() {
            return "Update classification";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "update-classification-of-categories-using-expressi";
        }
    }
}
