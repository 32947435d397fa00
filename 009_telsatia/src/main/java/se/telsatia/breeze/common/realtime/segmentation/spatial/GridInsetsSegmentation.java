/*
 * Declares a spatial segmentation whose settings describe a grid of cells with insets and gaps;
 * the shown code only registers parameters and a single output and computes no cells itself. The
 * nested Info supplies the catalog name, icon, group and help key, and creates instances bound to
 * itself. GridTypeParameter switches the grid parameter between a "Columns x Rows" reading and an
 * "Area" reading with a "Width x Height" usage. UnitParameter offers pixels plus every SI unit,
 * and it is visible only while the type reads "Area".
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.entry.workflow.Workflow;

public class GridInsetsSegmentation extends AbstractHolderSegmentation {

	/**
	 * Read later by the visibility supplier of siTypeParameter, so it must be assigned before that
	 * supplier can run.
	 */
	private GridTypeParameter gridTypeParameter;
	private UnitParameter siTypeParameter;
	private IDParameter.LinkedIDParameter.AppliesToLinkIDParameter appliesTo;

	/**
	 * Catalog metadata for this segmentation; createFunction builds a fresh GridInsetsSegmentation
	 * tied to this info.
	 */
	public static class Info extends AbstractSegmentationInfo {

		@Override
		public AbstractBreezeFunction createFunction() {
			return new GridInsetsSegmentation(this);
		}

		@Override
		public String toString() {
			return "GridInsetsSegmentation";
		}

		@Override
		public String getName() {
			return "Grid and insets";
		}

		@Override
		public String getDescription() {
			return "Grid and insets";
		}

		@Override
		public String getImageIcon() {
			return "grid";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}


		@Override
		public String getHelp() {
			return "grid-and-inset";
		}
	}

	public GridInsetsSegmentation(AbstractSegmentationInfo info) {
		super(info, 0);

		// The grid text parameter is built before the type parameter because GridTypeParameter
		// keeps a reference to it and rewrites its alias and usage whenever the type changes.
		TextParameter gridCaption = new TextParameter("grid", "Grid", "3x3", "Columns x Rows");
		addParameter(gridTypeParameter = new GridTypeParameter(gridCaption), 1);
		addParameter(gridCaption, 1);
		addParameter(siTypeParameter = new UnitParameter(), 1);
		// The supplier runs on each visibility check, not once, so the unit row appears or hides
		// as the type changes; the comparison ignores case.
		siTypeParameter.setVisible(() -> "Area".equalsIgnoreCase(gridTypeParameter.getValueStr()));

		// Insets are four semicolon-separated numbers in Top;Left;Bottom;Right order, and the
		// default of all zeros means no inset.
		addParameter(new TextParameter("insets", "Insets", "0;0;0;0", "Top;Left;Bottom;Right"), 1);
		// Defaults to true, so the inset numbers are read as percentages unless the user unchecks
		// it.
		addParameter(new BooleanParameter("percent", "Percent", "Insets in percent or pixels", true), 1);
		// Two semicolon-separated pixel values, column gap first, then row gap.
		addParameter(new TextParameter("gap", "Gap", "0;0", "Column;Row gap in pixels"), 1);
		addParameter(appliesTo = new IDParameter.LinkedIDParameter.AppliesToLinkIDParameter("appliesTo", "Applies to", ""));

		addOutput("value");
	}

	@Override
	public String getOutputName(int i) {
		return "Segmentation";
	}

	@Override
	public String appliesTo() {
		return appliesTo.getValueStr();
	}

	/**
	 * Type selector that also relabels the grid parameter it was given, so the caption always
	 * matches the chosen interpretation.
	 */
	public static class GridTypeParameter extends TextParameter {
		private final TextParameter gridParameter;

		public GridTypeParameter(TextParameter gridParameter) {
			super("type", "Type", "Columns x Rows", "");
			this.gridParameter = gridParameter;
		}

		@Override
		public boolean setValue(Object value) {
			if("Area".equals(value)) {
				gridParameter.setAlias("Area");
				gridParameter.setUsage("Width x Height");
			}
			else{
				gridParameter.setAlias("Grid");
				gridParameter.setUsage("Columns x Rows");
			}
			return super.setValue(value);
		}


		@Override
		public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
			return new String[]{"Grid", "Area"};
		}
	}

	public static class UnitParameter extends OptionParameter {
		/**
		 * "px" is added first and is the default; one option per SiUnit then follows in enum
		 * order, keyed by its unit string.
		 */
		public UnitParameter() {
			super("unit", "Unit", "px", "");
			add(new Option("px", "Pixels"));
			for(SpatialDescriptor.SiUnit siUnit : SpatialDescriptor.SiUnit.values()) {
				add(new Option(siUnit.getUnit(), siUnit.getDescription()));
			}
		}
	}
}
