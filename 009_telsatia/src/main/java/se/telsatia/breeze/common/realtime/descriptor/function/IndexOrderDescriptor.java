/*
 * Declares a descriptor with four numeric outputs: row-major order, column-major order, row number
 * and column number. It has one tolerance parameter in percent, 50 by default, for the largest
 * allowed difference between the largest and smallest grid. The node label for each output index
 * comes from the switch in getNodeString, and Info registers it as "IndexOrder".
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;

@SuppressWarnings("serial")
public class IndexOrderDescriptor extends AbstractDescriptor
{
	public IndexOrderDescriptor(AbstractDescriptorInfo info) {
		super(info);
		// The label gives the range as 0 to 100 percent, but nothing here enforces it.
		addParameter(new NumberParameter("tolerate", "Max difference (0 - 100%)", 50.0, "Max difference between largest and smallest grid"));
		addOutput("row-majorOrder");
		addOutput("column-majorOrder");
		addOutput("rowNumber");
		addOutput("columnNumber");
	}

	@Override
	public String getStringValue(float value, int index, int digits)
	{
		return super.getStringValue(value, index, digits);
	}

	@Override
	public ResultType getResultType(int index) {
		// Every output, whatever its index, is reported as numeric.
		return ResultType.Numeric;
	}

	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		String s;
		// Cases 0 to 3 follow the order of the addOutput calls in the constructor; any other index
		// uses the superclass label.
		switch (index) {
			case 0:
				s = "Row-major";
				break;
			case 1:
				s = "Column-major";
				break;
			case 2:
				s = "Row number";
				break;
			case 3:
				s = "Column number";
				break;
			default:
				s = super.getNodeString(node, index, type);
				break;
		}
		return s;
	}

	///////////Informasion-klass///////////
	public static class Info extends AbstractDescriptorInfo
	{
		@Override
		public String getImageIcon() {
			return "counter-2";
		}

		@Override
		public IndexOrderDescriptor createFunction()
		{
			return new IndexOrderDescriptor(this);
		}

		@Override
		public String toString()
		{
			return "IndexOrder";
		}

		@Override
		public String getShortDescription() {
			return "Row / column index";
		}

		@Override
		public String getDescription() {
			return "Row- or column-major order index";
		}

		@Override
		public String getHelp() {
			return "row-or-column-major-order-index";
		}
	}
}
