/*
 * Describes a geology classification descriptor that reports up to ten dominant mineral classes,
 * each paired with a percentage, as twenty interleaved outputs. Even indexes hold a class value
 * and odd indexes hold its percent. Every per-index method keys on that parity: class outputs get
 * a category factor, a class name, no unit or range and a colored cell. Percent outputs get no
 * factor, percent text, a "%" unit and the percent range. The number parameter, wired through an
 * AddParameter, decides how many extra tree nodes getAddNodes builds, each pointing at one further
 * output. isVisible accepts only index 0, and showOutputs returns false.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Graphics;
import java.util.Optional;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.register.RegInfo;

public class DominantMineralDescriptor extends AbstractModelDescriptor implements ClassParameterDescriptorInterface, CustomRenderingDescriptor, AddParameter.AddFunctionWithAliasInterface {

	public static class Info extends AbstractDescriptorInfo {

		public String getImageIcon() {
			return "count";
		}

		public AbstractBreezeFunction createFunction() {
			return new DominantMineralDescriptor(this);
		}

		public String toString() {
			return "DominantMineral";
		}

		public String getDescription() {
			return "Dominant mineral class and percent";
		}

		public String getShortDescription() {
			return "Dominant mineral";
		}

		@Override
		public RegInfo.LicenseFeature getLicenseFeature() {
			return RegInfo.LicenseFeature.Geo;
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Geo;
		}

		@Override
		public String getHelp() {
			return "dominant-mineral";
		}
	}

	private NumberParameter numberParameter;

	public DominantMineralDescriptor(AbstractDescriptorInfo info) {
		super(info);
		// The count defaults to 10 and is bounded to 1..10, matching the ten class/percent pairs
		// that the loop below creates.
		addParameter(numberParameter = new NumberParameter("number", "Number", 10, "", new MinMax(1, 10)));
		addParameter(new AddParameter(this, "", true, numberParameter));
		for (int i = 1; i <= 10; i++) {
			// Pair i lands at indexes 2(i-1) and 2(i-1)+1, so dominant1Class is 0,
			// dominant1Percent is 1 and dominant10Percent is 19.
			addOutput("dominant" + i + "Class");
			addOutput("dominant" + i + "Percent");
		}
	}

	@Override
	public AddParameter.AddNodeList getAddNodes() {
		AddParameter.AddNodeList addNodes = new AddParameter.AddNodeList();
		// Starts at 1 because index 0 is this node's own output. With number 3 the loop runs
		// outIndex 1 to 5, adding five nodes: dominant1Percent, then the class and percent of
		// pairs 2 and 3.
		for (int outIndex = 1; outIndex < numberParameter.getValueInt() * 2; outIndex++) {
			DescriptorTreeNode node = new DescriptorTreeNode();
			// Each added node gets a separate clone of this descriptor rather than sharing this
			// instance.
			node.setFunction((DominantMineralDescriptor) clone());
			node.setIndex(outIndex);
			addNodes.add(new AddParameter.AddNode(node, getNode()));
		}
		return addNodes;
	}

	@Override
	public boolean support(AbstractBreezeFunction descriptor) {
		return descriptor instanceof DominantMineralDescriptor;
	}

	@Override
	public boolean showOutputs() {
		return false;
	}

	@Override
	public boolean isVisible(int index) {
		return index == 0;
	}

	@Override
	public BasicAnalyse.ModelType getModelType() {
		return BasicAnalyse.ModelType.Classification;
	}

	@Override
	public Factor getFactor(int index) {
		// Only class outputs have a factor; percent outputs return null, so getCategoryFactor also
		// yields null for percent nodes.
		if (index % 2 == 0) {
			return super.getFactor(index);
		}
		return null;
	}

	@Override
	public String getStringValue(float value, int index, int digits) {
		Factor factor = getFactor(index);
		// A class value is cast to an int index into the factor's classes. If there is no category
		// factor, or no class at that index, the value falls through and is printed as a percent.
		if (index % 2 == 0 && factor instanceof CategoryFactor catFactor) {
			CatClass cat = catFactor.getClassByValueIdx((int) value);
			if (cat != null) {
				return cat.getName();
			}
		}
		return RtDataFormat.toPercent(value, false);
	}

	@Override
	public String getUnit(FunctionTreeNode node, int index) {
		if (index % 2 == 0) {
			return "";
		}
		return "%";
	}

	@Override
	public MinMax getMinMax(int index) {
		if (index % 2 == 0) {
			// Class values are category indexes, so no numeric range is given for them.
			return null;
		}
		return MinMax.Percent;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		// Table text shows the specific output name, such as dominant2Percent formatted as a
		// label; every other text type shows the same generic title.
		if (type.equals(FunctionTreeNode.TextType.Table)) {
			return format(node, StringHelper.formatLabel(getOutputName(index)));
		}
		return "Dominant mineral";
	}

	@Override
	public CategoryFactor getCategoryFactor(FunctionTreeNode node) {
		Factor factor = getFactor(node.getIndex());
		if (factor instanceof CategoryFactor catFactor) {
			return catFactor;
		}
		return null;
	}

	@Override
	public boolean renderCellAt(int index) {
		// Only class outputs get custom cell drawing.
		return index % 2 == 0;
	}

	@Override
	public void renderCell(Sample sample, float value, Graphics g, int w, int h, int index) {
		if (index % 2 == 0) {
			// For an even index, getFactor returns the superclass factor, cast here to
			// CategoryFactor; a null factor draws nothing.
			CategoryFactor categoryFactor = (CategoryFactor) getFactor(index);
			if (categoryFactor != null) {
				CatClass cat = categoryFactor.getClassByValueIdx((int) value);
				CatClass.render(g, cat, w, h);
			}
		}
	}

	@Override
	public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String defaultStringValue, FunctionResult functionResult) {
		if (functionResult.getIndex() % 2 == 0) {
			// Class results get a box color taken from their category. Percent results keep the
			// default text with no color and pass true as the third RenderData argument.
			return new CustomRenderingDescriptor.RenderData(defaultStringValue, Optional.of(FunctionResult.getCategoryColorHexString(functionResult)));
		} else {
			return new CustomRenderingDescriptor.RenderData(defaultStringValue, Optional.empty(), true);
		}
	}

	@Override
	public AbstractBreezeFunction.ResultType getResultType(int index) {
		return AbstractBreezeFunction.ResultType.ModelStatistics;
	}
}
