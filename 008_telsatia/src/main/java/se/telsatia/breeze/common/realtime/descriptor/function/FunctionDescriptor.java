/*
 * Defines a descriptor that evaluates a user expression over sample categories, properties and
 * sibling descriptors, and publishes the result as a single quantification output named "value".
 * The constructor registers the predefined-expression, expression, object/pixels, min, max, smooth
 * and hidden analyse parameters, reading defaults from overridable hooks. getAnalyse builds or
 * reuses an RtAnalyse keyed by a hash of study id, expression and analyse name. A property factor
 * subclass mirrors every range change back into the min/max parameters. FunctionExpression binds
 * names to poly nodes that read their numbers from each sample.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.polynom.RtPolyNode;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;

public class FunctionDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor {
    /**
     * Passed to every RtAnalyse built by getOrCreateAnalyse.
     */
    private final String version = "1";
    protected PreDefinedExpressionParameter preDefinedParameter;
    protected FunctionExpressionParameter parameter;
    private final ObjectOrPixelsParameter typeParameter;
    private final WorkflowAnalyseParameter analyseParameter;
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    private final NumberParameter minParameter;
    private final NumberParameter maxParameter;

    public FunctionDescriptor(AbstractDescriptorInfo descriptorInfo) {
        super(descriptorInfo);
        // Created before the predefined parameter, because that parameter writes the expression of
        // a chosen option straight into this one.
        this.parameter = new FunctionExpressionParameter();

        addParameter(preDefinedParameter = new PreDefinedExpressionParameter(parameter));
        addParameter(parameter);
        // getDefaultObjectOrPixels is a hook called during construction, so an override runs
        // before the subclass's own field initialisers and must return a constant.
        addParameter(typeParameter = new ObjectOrPixelsParameter("Apply on object or pixels", getDefaultObjectOrPixels()));
        // The range is -2^31 to 2^31 as floats, shared by the min and max parameters.
        MinMax MAX_RANGE = new MinMax(-2147483648.F, 2147483648.F);
        addParameter(minParameter = new NumberParameter("min", "Min", 0, "Min value for visualisation",
                MAX_RANGE));
        // The default comes from the getMaxValue hook: 100 here, 1 in band math.
        addParameter(maxParameter = new NumberParameter("max", "Max", getMaxValue(), "Max value for visualisation",
                MAX_RANGE));
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        // Kept hidden; getAnalyse writes the current analyse into it on every call.
        analyseParameter.setVisible(false);
        // This is the only output, which is why getFactor ignores its index.
        addOutput("value");
    }

    protected String getDefaultObjectOrPixels() {
        return "object";
    }

    protected int getMaxValue() {
        return 100;
    }

    /**
     * The key is the sum of the workflow's study-id hash, the expression hash and the analyse-name
     * hash, with int overflow wrapping. Two nodes with the same study, expression and name produce
     * the same key.
     */
    protected int getParameterHashCode(FunctionTreeNode functionTreeNode) {
        int hashCode = 0;
        Workflow workflow = Workflow.getWorkflow(functionTreeNode);
        // When the node belongs to no workflow, the study id adds nothing to the key.
        if (workflow != null)
            hashCode += StringHelper.hashCode(workflow.getStudyId());

        return hashCode + FunctionParameter.hashCode(parameter)
                +StringHelper.hashCode(getAnalyseName());
    }

    /**
     * The lambda describes how to build a fresh analyse for a study id;
     * MembersSetting.createAnalyse decides when to call it, and it may return null.
     */
    private RtAnalyse getOrCreateAnalyse(FunctionTreeNode functionTreeNode) {
        // Captured once so the analyse, its model and its property factor all share one name.
        String name = getAnalyseName();
        final RtAnalyse analyse = MembersSetting.createAnalyse(functionTreeNode, "Exp" + getParameterHashCode(functionTreeNode),
                analyseParameter,
                studyId -> {
                    RtAnalyse analyse1 = new RtAnalyse(studyId, name, BasicAnalyse.ModelMethod.QuantificationExpression, getStudyId(),
                            version);
                    RtModelParameters modelParameters = new RtModelParameters();
                    RtModelParameters.RtModel model = new RtModelParameters.RtModel(name);
                    modelParameters.addModel(model);
                    analyse1.setModelParameters(modelParameters);
                    // Keeps the min/max parameters in sync with the factor's range
                    analyse1.getPropertyFactors().add(new PropertyFactor(name, studyId, "") {
                        @Override
                        public void setMinMax(MinMax minMax) {
                            super.setMinMax(minMax);
                            // A null range updates only the factor and leaves both parameters
                            // unchanged.
                            if (minMax != null) {
                                minParameter.setValue(minMax.min());
                                maxParameter.setValue(minMax.max());
                            }
                        }

                        @Override
                        public void setMin(float min) {
                            super.setMin(min);
                            minParameter.setValue(min);
                        }

                        @Override
                        public void setMax(float max) {
                            super.setMax(max);
                            maxParameter.setValue(max);
                        }
                    });
                    return analyse1;
                });
        // The current parameter values are pushed into the factor. When this is the factor built
        // above, its overrides write the same values back into the parameters. The factor is then
        // renamed to the node alias, if one is set.
        if (analyse != null) {
            PropertyFactor result = analyse.getPropertyFactors().get(0);
            result.setMin(this.minParameter.getValueFloat());
            result.setMax(this.maxParameter.getValueFloat());
            result.setName(getAliasOrAnalyseName());
        }
        return analyse;
    }

    /**
     * Falls back to the analyse name ("Expression" here) when the node has no alias.
     */
    private String getAliasOrAnalyseName() {
        String alias = getNode().getAlias();
        if (alias != null)
            return alias;
        return getAnalyseName();
    }

    protected String getAnalyseName() {
        return "Expression";
    }

    @Override
    public boolean hasThumbnail(int outputIndex) {
        // Thumbnails appear only when the type is "Pixels", compared ignoring case.
        return !typeParameter.isObject();
    }

    @Override
    public boolean childDescriptorsAreInput() {
        return true;
    }

    @Override
    public String getStringValue(float value, int ix, int precision) {
        // A NaN result is shown as "-" instead of being formatted.
        if (Float.isNaN(value))
            return "-";
        return super.getStringValue(value, ix, precision);
    }

    public FunctionExpressionParameter getExpression() {
        return parameter;
    }

    public NumberParameter getMinParameter() {
        return minParameter;
    }

    public NumberParameter getMaxParameter() {
        return maxParameter;
    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int type, FunctionTreeNode.TextType textType) {
        // Label priority is a chosen predefined name, then the expression when the list holds
        // exactly one non-empty one, then getDefaultName. With two expressions the label is
        // "Function".
        String preDef = preDefinedParameter.getValueStr();
        if (preDef.length() > 0)
            return preDef;
        List<FunctionExpression> expressionLists = parameter.getExpressionLists();
        if (expressionLists.size() == 1) {
            String exp = expressionLists.get(0).getExpression();
            if (exp != null && exp.length() > 0)
                return exp;
        }
        return getDefaultName();
    }

    protected String getDefaultName() {
        return "Function";
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int type) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    /**
     * Keeps functionExpression pointing at the expression that set() edits. The constructor adds
     * one expression, createList swaps it while loading XML, and copy re-points it after copying.
     */
    public static class FunctionExpressionParameter extends ExpressionParameter<FunctionExpression> {
        private FunctionExpression functionExpression;

        public FunctionExpressionParameter() {
            super("Expression", "id", "Example: (property1 + property2) * property3");
            this.add(functionExpression = new FunctionExpression());
        }

        public void set(String strValue) {
            functionExpression.set(strValue);
        }

        @Override
        protected FunctionExpression createList(Node item) {
            // When several XML items are loaded, the last one created becomes the tracked
            // expression.
            functionExpression = new FunctionExpression(item);
            return functionExpression;
        }

        @Override
        public void copy(FunctionParameter parameter) {
            super.copy(parameter);
            // copy replaces the list contents, so without refreshing this reference set() would
            // edit a stale expression.
            functionExpression = getExpressionLists().get(0);
        }
    }

    /**
     * Besides the parsed expression, it holds the poly nodes that map names to per-sample numbers.
     */
    public static class FunctionExpression extends ExpressionParameter.Expression<Float> {
        private List<SamplePolyNode> polyNodes = new ArrayList<>();

        public FunctionExpression() {
        }

        /**
         * Clearing first keeps repeated calls from stacking duplicates. Nodes are added in order:
         * categories, then properties, then sibling descriptor nodes under the same parent.
         */
        public void prepare(BasicWorkflow workflow, FunctionTreeNode functionTreeNode) {
            polyNodes.clear();
            for (Factor category : workflow.getCategoryFactors()) {
                polyNodes.add(new FactorPolyNode(category));
            }
            for (Factor property : workflow.getPropertyFactors()) {
                polyNodes.add(new FactorPolyNode(property));
            }
            for (DescriptorTreeNode dtn : functionTreeNode.getParent().getDescriptorNodes(false)) {
                if (dtn.getFunction().isDescriptor()) {
                    // Skipping this node keeps an expression from referring to its own output.
                    if (dtn != functionTreeNode) {
                        polyNodes.add(new DescriptorPolyNode(dtn));
                    }
                }
            }
        }

        public FunctionExpression(Node item) {
            super(item);
        }

        @Override
        public FunctionExpression clone(FunctionParameter parent) {
            FunctionExpression clone = (FunctionExpression) super.clone(parent);
            // Each clone gets its own empty list instead of sharing the source's nodes, so it must
            // be prepared again.
            clone.polyNodes = new ArrayList<>();
            return clone;
        }

        private interface SamplePolyNode {
            void setValue(BasicSample sample);
        }

        private static class FactorPolyNode extends RtPolyNode implements SamplePolyNode {
            private final Factor factor;

            public FactorPolyNode(Factor factor) {
                // The node name is the upper-cased factor name, so a factor called "moisture" is
                // referred to as "MOISTURE".
                super(StringHelper.removeSpace(factor.getName()).toUpperCase());
                this.factor = factor;
            }

            @Override
            public void setValue(BasicSample sample) {
                Float value = sample.getSampleValues().getValue(factor);
                // A sample with no value for the factor contributes 0, not null.
                this.setNum(value != null ? value : 0);
            }
        }

        private static class DescriptorPolyNode extends RtPolyNode implements SamplePolyNode {
            private final DescriptorTreeNode node;

            public DescriptorPolyNode(DescriptorTreeNode dn) {
                // Named after the descriptor's alias or node string, upper-cased, like the factor
                // nodes.
                super(StringHelper.removeSpace(dn.getAliasOrNodeString().toUpperCase()));
                this.node = dn;
            }

            @Override
            public void setValue(BasicSample sample) {
                Float value = sample.getDescriptorValue(node);
                // A missing descriptor value also becomes 0.
                this.setNum(value != null ? value : 0);
            }
        }
    }

    /**
     * Registration metadata for the plain expression descriptor; createFunction returns a new
     * FunctionDescriptor bound to this info.
     */
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "combine";
        }

        @Override
        public FunctionDescriptor createFunction() {
            return new FunctionDescriptor(this);
        }

        @Override
        public String toString() {
            return "Function";
        }

        @Override
        public String getDescription() {
            return "Combine properties, categories and descriptors using expression";
        }

        @Override
        public String getShortDescription() {
            return "Combine properties";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "combine-properties-categories-and-descriptors-usin";
        }
    }

    @Override
    public RtAnalyse getAnalyse() {
        // The analyse is re-resolved on every call, so a changed expression, study or name yields
        // a new key.
        RtAnalyse analyse = getOrCreateAnalyse(getNode());
        analyseParameter.setValue(analyse);
        return analyse;
    }

    @Override
    public Factor getFactor(int ix) {
        // Always returns the single property factor, whatever the index.
        return getAnalyse().getPropertyFactors().get(0);
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int ix) {
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    /**
     * Holds named expressions. Selecting a name copies its expression into the linked expression
     * parameter before the name itself is stored.
     */
    public static class PreDefinedExpressionParameter extends TextParameter {
        private final List<PreDefinedExpression> options = new ArrayList<>();
        private final FunctionExpressionParameter expressionParameter;

        public PreDefinedExpressionParameter(FunctionExpressionParameter expressionParameter) {
            super("predefined", "Name", "", "");
            this.expressionParameter = expressionParameter;
        }

        public void add(String name, String expression) {
            options.add(new PreDefinedExpression(name, expression));
        }

        @Override
        public boolean setValue(Object value) {
            // Names are matched in insertion order and the first match wins. An unknown name is
            // stored without touching the expression.
            for (PreDefinedExpression expression : options) {
                if (expression.name.equals(value)) {
                    expressionParameter.setValueStr(expression.expression);
                    // Both the parameter's string and the tracked expression object are updated,
                    // so the two stay in agreement.
                    expressionParameter.functionExpression.set(expression.expression);
                    break;
                }
            }
            return super.setValue(value);
        }

        @Override
        public boolean isVisible(FunctionTreeNode functionTreeNode) {
            // Stays hidden until add has registered at least one option.
            return options.size() > 0;
        }

        public List<PreDefinedExpression> getOptions() {
            return options;
        }

        @Override
        public Object[] getOptions(Workflow workflow, FunctionTreeNode functionTreeNode) {
            // Option names are returned in the order they were added.
            String[] res = new String[options.size()];
            for (int ix = 0; ix < options.size(); ix++)
                res[ix] = options.get(ix).name;
            return res;
        }
    }

    public static class PreDefinedExpression {
        private final String name, expression;

        public PreDefinedExpression(String name, String expression) {
            this.name = name;
            this.expression = expression;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The two- and three-argument constructors funnel into one super call with the key "type". The
     * three-argument form receives (name, default, usage) and passes them on as (usage, default,
     * name).
     */
    public static class ObjectOrPixelsParameter extends TextParameter {

        public ObjectOrPixelsParameter(String usage) {
            this(usage, "object");
        }

        public ObjectOrPixelsParameter(String usage, String defaultValue) {
            this("Type", defaultValue, usage);
        }

        public ObjectOrPixelsParameter(String name, String defaultValue, String usage) {
            super("type", usage, defaultValue, name);
        }

        public boolean isObject() {
            // Any value other than "pixels", ignoring case, counts as object, including an empty
            // value.
            return !getValueStr().equalsIgnoreCase("Pixels");
        }

        @Override
        public Object[] getOptions(Workflow workflow, FunctionTreeNode functionTreeNode) {
            return new String[]{"Object", "Pixels"};
        }
    }
}
