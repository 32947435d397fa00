/*
 * Evaluates a user expression over workflow factors and sibling descriptors, and publishes the
 * result as a quantification analysis with optional thumbnails. The constructor registers these
 * parameters: the predefined picker, the expression, object or pixel type, min and max, smoothing,
 * and a hidden analyse parameter. getAnalyse asks MembersSetting.createAnalyse for an RtAnalyse
 * under an id derived from the study, the expression and the analysis name. That analysis has one
 * property factor, and its range is kept in step with the min and max parameters in both
 * directions. FunctionExpression.prepare builds one variable node per factor and sibling
 * descriptor, which callers fill per sample through setValue. Subclasses change defaults through
 * getDefaultObjectOrPixels, getMaxValue, getDefaultName and getAnalyseName.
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

@SuppressWarnings("serial")
public class FunctionDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor
{
	protected PreDefinedExpressionParameter preDefinedParameter;
	/**
	 * Created during field initialisation, before the constructor body, so it can be handed to the
	 * predefined parameter and reached by subclass constructors.
	 */
	protected FunctionExpressionParameter parameter = new FunctionExpressionParameter();
	private final ObjectOrPixelsParameter typeParameter;
	private final WorkflowAnalyseParameter analyseParameter;
	private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
	private final NumberParameter minParameter;
	private final NumberParameter maxParameter;

	public FunctionDescriptor(AbstractDescriptorInfo info) {
		super(info);

		// The predefined parameter holds the expression parameter, so choosing an option
		// overwrites the expression.
		addParameter(preDefinedParameter = new PreDefinedExpressionParameter(parameter));
		addParameter(parameter);
		addParameter(typeParameter = new ObjectOrPixelsParameter("Apply on object or pixels", getDefaultObjectOrPixels()));
		// Roughly plus or minus 2.1 billion, near the int range, as float bounds for both limits.
		MinMax minMax = new MinMax(-2.1474836E09F, 2.1474836E09F);
		addParameter(minParameter = new NumberParameter("min", "Min", 0.0, "Min value for visualisation", minMax));
		// getMaxValue and getDefaultObjectOrPixels are called from this constructor, so overrides
		// run before subclass fields are initialised.
		addParameter(maxParameter = new NumberParameter("max", "Max", getMaxValue(), "Max value for visualisation", minMax));
		addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
		addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
		analyseParameter.setVisible(false);
		addOutput("value");
	}

	protected String getDefaultObjectOrPixels() {
		return "object";
	}

	protected int getMaxValue() {
		return 100;
	}

	private int getParameterHashCode(FunctionTreeNode node)
	{
		// Adds three string hashes with wrapping int arithmetic, and a missing workflow adds
		// nothing. Changing the expression, study or analysis name therefore gives a new analysis
		// id instead of changing the old one.
		int hashCode = 0;
		Workflow workflow = Workflow.getWorkflow(node);
		if (workflow != null) {
			hashCode += StringHelper.hashCode(workflow.getStudyId());
		}
		hashCode += StringHelper.hashCode(parameter.getExpression());
		hashCode += StringHelper.hashCode(getAnalyseName());
		return hashCode;
	}

	private RtAnalyse getOrCreateAnalyse(FunctionTreeNode node)
	{
		String name = getAnalyseName();
		// The lambda builds a new analysis for the uid chosen by createAnalyse, with one model and
		// one property factor named after getAnalyseName.
		RtAnalyse rtAnalyse = MembersSetting.createAnalyse(node, "Exp" + getParameterHashCode(node), analyseParameter,
			uid -> {
			RtAnalyse analyse = new RtAnalyse(uid, name, BasicAnalyse.ModelMethod.QuantificationExpression, getStudyId());
			RtModelParameters model = new RtModelParameters();
			model.addModel(new RtModelParameters.RtModel(name));
			analyse.setModelParameters(model);

			// Anonymous subclass that copies any range set on the factor into the min and max
			// parameters, so changes made on the factor show up as parameter values.
			analyse.getPropertyFactors().add(new PropertyFactor(name, uid, "") {
				public void setMinMax(MinMax minMax) {
					super.setMinMax(minMax);
					if (minMax != null) {
						minParameter.setValue(minMax.min());
						maxParameter.setValue(minMax.max());
					}
				}

				public void setMin(float value) {
					super.setMin(value);
					minParameter.setValue(value);
				}

				public void setMax(float value) {
					super.setMax(value);
					maxParameter.setValue(value);
				}
			});

			return analyse;
		});
		if (rtAnalyse != null) {
			// On each call the parameter range is pushed into the first property factor, whose
			// overridden setters write the same values back. This needs at least one property
			// factor, which the factory adds.
			PropertyFactor factor = rtAnalyse.getPropertyFactors().get(0);
			factor.setMin(minParameter.getValueFloat());
			factor.setMax(maxParameter.getValueFloat());
			// The factor shows the node alias when present; the id uses getAnalyseName, so
			// renaming does not create a new analysis.
			factor.setName(getAliasOrAnalyseName());
		}
		return rtAnalyse;
	}

	private String getAliasOrAnalyseName() {
		String alias = getNode().getAlias();
		if(alias != null)
			return alias;
		else
			return getAnalyseName();
	}

	protected String getAnalyseName() {
		return "Expression";
	}

	public boolean hasThumbnail(int index) {
		// Thumbnails only in pixel mode; any type value other than "Pixels", ignoring case, counts
		// as object.
		return !typeParameter.isObject();
	}

	@Override
	public boolean childDescriptorsAreInput()
	{
		return true;
	}

	@Override
	public String getStringValue(float value, int index, int digits)
	{
		return super.getStringValue(value, index, digits);
	}

	public FunctionExpressionParameter getExpression() {
		return parameter;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		// A chosen predefined name wins. Next comes the expression text, but only when there is
		// exactly one non-empty expression list. Otherwise the default name is used.
		String preDefined = preDefinedParameter.getValueStr();
		if (preDefined.length() > 0) {
			return preDefined;
		}
		List<FunctionExpression> expressionLists = parameter.getExpressionLists();
		if (expressionLists.size() == 1) {
			String expression = expressionLists.get(0).getExpression();
			if (expression != null && expression.length() > 0) {
				return expression;
			}
		}
		return getDefaultName();
	}

	protected String getDefaultName() {
		return "Function";
	}

	public static class FunctionExpressionParameter extends se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter<FunctionExpression>
	{
		private FunctionExpression functionExpression;

		public FunctionExpressionParameter() {
			super("Expression", "id", "Example: (property1 + property2) * property3");
			// Keeps a direct handle to the first expression so set() and the predefined parameter
			// can write to it.
			add(functionExpression = new FunctionExpression());
		}

		public void set(String expression) {
			functionExpression.set(expression);
		}

		@Override
		protected FunctionExpression createList(Node node) {
			// Each list created while loading replaces the handle, so with several lists it points
			// at the last one built.
			return functionExpression = new FunctionExpression(node);
		}

		@Override
		public void copy(FunctionParameter parameter) {
			super.copy(parameter);
			// After copying, the handle is rebound to this parameter's own first list instead of
			// keeping the previous object.
			functionExpression = (FunctionExpression)getExpressionLists().get(0);
		}
	}

	public static class FunctionExpression extends ExpressionParameter.Expression<Float>
	{
		private List<SamplePolyNode> polyNodes = new ArrayList<>();

		public FunctionExpression() {
		}

		public void prepare(BasicWorkflow workflow, FunctionTreeNode node) {
			// Rebuilt from scratch each time: category factors, then property factors, then
			// sibling descriptors. Variable names are upper-cased with spaces removed, so a factor
			// "Mean Area" is written MEANAREA.
			polyNodes.clear();
			for (Factor factor : workflow.getCategoryFactors()) {
				polyNodes.add(new FactorPolyNode(factor));
			}
			for (Factor factor : workflow.getPropertyFactors()) {
				polyNodes.add(new FactorPolyNode(factor));
			}
			for (DescriptorTreeNode fnode : node.getParent().getDescriptorNodes(false)) {
				// Only descriptor functions are included, and the node being prepared is skipped
				// so the expression cannot refer to itself.
				if (fnode.getFunction().isDescriptor() && fnode != node) {
					polyNodes.add(new DescriptorPolyNode(fnode));
				}
			}
		}

		public FunctionExpression(Node node) {
			super(node);
		}

		@Override
		public FunctionExpression clone(FunctionParameter parameter) {
			FunctionExpression clone = (FunctionExpression)super.clone(parameter);
			// The clone gets its own empty list so it shares no variable nodes with the original;
			// it needs prepare before it is evaluated.
			clone.polyNodes = new ArrayList<>();
			return clone;
		}

		private interface SamplePolyNode
		{
			void setValue(BasicSample sample);
		}

		private static class FactorPolyNode extends RtPolyNode implements SamplePolyNode
		{
			private final Factor factor;

			public FactorPolyNode(Factor factor) {
				super(StringHelper.removeSpace(factor.getName()).toUpperCase());
				this.factor = factor;
			}

			@Override
			public void setValue(BasicSample sample) {
				Float value = sample.getSampleValues().getValue(factor);
				// A sample with no value for the factor contributes 0.
				setNum(value != null ? value.floatValue() : 0f);
			}
		}

		private static class DescriptorPolyNode extends RtPolyNode implements SamplePolyNode
		{
			private final DescriptorTreeNode node;

			public DescriptorPolyNode(DescriptorTreeNode node) {
				// Same naming rule as factors; upper-casing before removing spaces gives the same
				// name.
				super(StringHelper.removeSpace(node.getAliasOrNodeString().toUpperCase()));
				this.node = node;
			}

			@Override
			public void setValue(BasicSample sample) {
				Float value = sample.getDescriptorValue(node);
				// A missing descriptor value for the sample counts as 0.
				setNum(value != null ? value.floatValue() : 0f);
			}
		}
	}

	///////////Informasion-klass///////////
	public static class Info extends AbstractDescriptorInfo
	{
		@Override
		public String getImageIcon()
		{
			return "combine";
		}

		@Override
		public FunctionDescriptor createFunction()
		{
			return new FunctionDescriptor(this);
		}

		@Override
		public String toString()
		{
			return "Function";
		}

		@Override
		public String getDescription()
		{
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
	public ThumbnailDescriptor.ThumbType getThumbType(int index) {
		return ThumbnailDescriptor.ThumbType.ThumbQuantification;
	}

	@Override
	public int getSmooth() {
		return smoothParameter.getSmooth();
	}

	@Override
	public RtAnalyse getAnalyse() {
		RtAnalyse analyse = getOrCreateAnalyse(getNode());
		analyseParameter.setValue(analyse);
		return analyse;
	}

	@Override
	public Factor getFactor(int index) {
		// The index is ignored; this needs a non-null analysis that has at least one property
		// factor.
		return getAnalyse().getPropertyFactors().get(0);
	}
	
	public static class PreDefinedExpressionParameter extends TextParameter
	{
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
			for (PreDefinedExpression option : options) {
				// Only an exactly matching option name rewrites the expression; any other value is
				// only stored as text.
				if (option.name.equals(value)) {
					expressionParameter.setValueStr(option.expression);
					// Both the parameter string and the held expression object are updated so they
					// agree.
					expressionParameter.functionExpression.set(option.expression);
					break;
				}
			}
			return super.setValue(value);
		}

		@Override
		public boolean isVisible(FunctionTreeNode node) {
			// Hidden until options are added through add.
			return options.size() > 0;
		}

		public List<PreDefinedExpression> getOptions() {
			return options;
		}

		@Override
		public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
			String[] names = new String[options.size()];
			for (int i = 0; i < options.size(); i++) {
				names[i] = options.get(i).name;
			}
			return names;
		}
	}

	public static class PreDefinedExpression
	{
		private final String name;
		private final String expression;

		public PreDefinedExpression(String name, String expression) {
			this.name = name;
			this.expression = expression;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class ObjectOrPixelsParameter extends TextParameter
	{
		public ObjectOrPixelsParameter(String usage) {
			this(usage, "object");
		}

		public ObjectOrPixelsParameter(String usage, String defaultValue) {
			super("type", "Type", defaultValue, usage);
		}

		public boolean isObject() {
			// Any value other than "Pixels", ignoring case, including the lower-case default
			// "object", means object mode.
			return !getValueStr().equalsIgnoreCase("Pixels");
		}

		@Override
		public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
			return new String[] { "Object", "Pixels" };
		}
	}
}
