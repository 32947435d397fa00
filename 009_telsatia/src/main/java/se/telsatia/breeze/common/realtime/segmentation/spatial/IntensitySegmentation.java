/*
 * Declares a segmentation that classifies pixels with a band-intensity expression such as "b1 >
 * 0.3". It holds the expression, a convert-to choice, transformations and a hidden analyse
 * parameter. getAnalyse obtains an RtAnalyse from MembersSetting.createAnalyse under a name built
 * from "ExpCla" and a hash of the convert-to choice and the expression, then stores that analyse
 * in the hidden parameter. save calls getAnalyse first so the stored analyse matches the current
 * settings. A newly built analyse carries a single category factor with Background and Sample
 * classes.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.awt.Color;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;

public class IntensitySegmentation extends AbstractHolderSegmentation {

	/**
	 * Passed into every RtAnalyse this class builds.
	 */
	private final String version = "1";
	private final IntensityExpressionParameter parameter;
	private final WorkflowAnalyseParameter analyseParameter;
	private final TransformationParameter transformationParameter;
	private final ConvertToParameter convertToParameter;

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "maximum_cutoff";
		}

		@Override
		public IntensitySegmentation createFunction() {
			return new IntensitySegmentation(this);
		}

		@Override
		public String toString() {
			return "IntensitySegmentation";
		}

		@Override
		public String getName() {
			return "Intensity";
		}

		@Override
		public String getDescription() {
			return "Spectral band intensity-based expression";
		}

		@Override
		public String getShortDescription() {
			return "Intensity";
		}

		@Override
		public String getHelp() {
			return "intensity";
		}
	}

	public IntensitySegmentation(AbstractSegmentationInfo info) {
		super(info);
		addParameter(convertToParameter = new ConvertToParameter(), 1);
		addParameter(parameter = new IntensityExpressionParameter(), 1);
		addParameter(transformationParameter = new TransformationParameter(), 1);
		// Kept hidden and filled only by getAnalyse, never directly by the user.
		addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
		analyseParameter.setVisible(false);
		addOutput("value");
	}

	@Override
	public void save(Element xmlElement) {
		// Makes sure the analyse parameter is up to date before saving
		getAnalyse();
		super.save(xmlElement);
	}

	private int getParameterHashCode() {
		// "Default" convert-to contributes 0, so with it the key depends only on the expression;
		// for example "b1 > 0.3" gives "ExpCla" plus StringHelper.hashCode("b1 > 0.3"). The int
		// sum wraps on overflow.
		return convertToParameter.getValueHashCode() + StringHelper.hashCode(parameter.getExpression());
	}

	private RtAnalyse getOrCreateAnalyse(FunctionTreeNode functionTreeNode) {
		// The lambda builds a new analyse under the supplied name, with an expression model,
		// version and study id, plus a black Background class and a gray Sample class.
		RtAnalyse analyse = MembersSetting.createAnalyse(functionTreeNode, "ExpCla" + getParameterHashCode(), analyseParameter, name -> {
			RtAnalyse rtAnalyse = new RtAnalyse(name, "Expression", BasicAnalyse.ModelMethod.ClassificationExpression, getStudyId(), version);
			RtModelParameters modelParameters = new RtModelParameters();
			modelParameters.addModel(new RtModelParameters.RtModel("Expression"));
			rtAnalyse.setModelParameters(modelParameters);
			CategoryFactor factor = new CategoryFactor(functionTreeNode.getAliasOrNodeString(), "expcla");
			factor.addClass("Background", Color.black);
			factor.addClass("Sample", Color.gray);
			rtAnalyse.getCategoryFactors().add(factor);
			return rtAnalyse;
		});
		// Set on every call, not only when the analyse is newly built, so it always follows the
		// current option or the workflow default.
		analyse.setConvertTo(convertToParameter.getConvertTo(getWorkflow()));
		return analyse;
	}

	@Override
	public RtAnalyse getAnalyse() {
		// Uses this function's own tree node, and the result replaces the hidden parameter's value
		// on every call.
		RtAnalyse rtAnalyse = getOrCreateAnalyse(getNode());
		analyseParameter.setValue(rtAnalyse);
		return rtAnalyse;
	}

	@Override
	public Factor getFactor(int i) {
		return getAnalyse().getCategoryFactor();
	}

	public IntensityExpressionParameter getExpression() {
		return parameter;
	}

	@Override
	public String getOutputName(int i) {
		return "Segmentation";
	}

	@Override
	public List<ModelProperties.TransformationProperties> getTransformations() {
		return transformationParameter.getTransformations();
	}

	/**
	 * Holds one SpatialExpression; createList replaces it when loading from XML, so later set
	 * calls reach the loaded expression rather than the one built in the constructor.
	 */
	public static class IntensityExpressionParameter extends ExpressionParameter {

		private SpatialExpression spatialExpression;

		public IntensityExpressionParameter() {
			super("Expression", "id", "Example: b1 > 0.3 or b3 < 0.5 and w750 = 0.2");
			add(spatialExpression = new SpatialExpression());
		}

		public void set(String s) {
			spatialExpression.set(s);
		}

		@Override
		protected Expression createList(Node node) {
			spatialExpression = new SpatialExpression(node);
			return spatialExpression;
		}
	}

	public static class SpatialExpression extends ExpressionParameter.Expression<RtFrame> {

		public SpatialExpression() {
			super();
		}

		public SpatialExpression(Node node) {
			super(node);
		}
	}

	/**
	 * Offers "Default" plus every ReferenceConvertTo constant by name.
	 */
	public static class ConvertToParameter extends OptionParameter {

		public ConvertToParameter() {
			super("convertTo", "Convert To", "Default", "");
			add(new Option("Default", "Default"));
			for(RtFramePredictor.ReferenceConvertTo value : RtFramePredictor.ReferenceConvertTo.values()) {
				add(new Option(value.name(), value.name()));
			}
		}

		public RtFramePredictor.ReferenceConvertTo getConvertTo(Workflow workflow) {
			// "Default" defers to the workflow's reference setting and yields null when there is
			// no workflow; any other value is parsed as a constant name.
			String value = getValueStr();
			if(value.equals("Default")) {
				if(workflow != null)
					return workflow.getReferenceConvertTo();
				return null;
			}
			return RtFramePredictor.ReferenceConvertTo.parse(value);
		}

		@Override
		public int getValueHashCode() {
			// "Default" hashes to 0, so leaving the option at its default does not change the
			// analyse name key.
			String value = getValueStr();
			if(value.equals("Default"))
				return 0;
			return StringHelper.hashCode(value);
		}
	}
}
