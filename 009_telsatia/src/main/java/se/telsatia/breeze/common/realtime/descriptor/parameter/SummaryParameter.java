/*
 * Holds a summary mode (sum, average, min or max) as the value, plus an optional inherited number,
 * and combines two values according to that mode. The mode is saved in the "type" attribute and is
 * also what getValueStr reports.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SummaryParameter extends NumberParameter {
	public static enum Summary {
		SUM("Sum"), AVERAGE("Avg"), MIN("Min"), MAX("Max");

		private final String shortName;

		private Summary(final String shortName) {
			this.shortName = shortName;
		}

		public String getName() {
			// Gives the constant name such as "AVERAGE", not the short name "Avg".
			return toString();
		}

		public String getShortName() {
			return shortName;
		}

		public float perform(float v1, float v2) {
			switch (this) {
			case SUM:
			// Average builds the same running sum as SUM; dividing by a count is left to the
			// caller. MIN of 3 and 5 gives 3.
			case AVERAGE:
				return v1 + v2;
			case MIN:
				return Math.min(v1, v2);
			case MAX:
				return Math.max(v1, v2);
			default:
				return 0;
			}
		}
	}

	private Summary op = Summary.SUM;

	public SummaryParameter() {
		super("summary", null, 0.0, null, null);
	}

	@Override
	public String getNodeString() {
		if (hasValue()) {
			return op.getName() + " " + RtDataFormat.toString(getValue());
		}
		return op.getName();
	}

	public Summary getOp() {
		return op;
	}

	@Override
	public void parse(Node node) {
		// Only the mode is read, with the name matched ignoring case.
		op = Summary.valueOf(XmlParserHelper.getAttribute(node, "type").toUpperCase());
	}

	@Override
	public void setValueStr(String str) {
		op = Summary.valueOf(str.toUpperCase());
		// Choosing a mode through text also clears the number.
		clearValue();
	}

	@Override
	public String getValueStr() {
		return op.getName();
	}

	public void setValue(Summary op) {
		this.op = op;
	}

	@Override
	public boolean setValue(Object value) {
		// An Object argument selects this overload rather than the Summary one, and the cast
		// throws ClassCastException for any other type.
		op = (Summary) value;
		return true;
	}

	@Override
	public Object getValueObj() {
		return op;
	}

	@Override
	public Element save(Element parent) {
		Element element = super.save(parent);
		XmlParserHelper.setAttribute(element, "type", op.name());
		return element;
	}

	@Override
	public String toString() {
		if (hasValue()) {
			return op.toString() + ", value=" + RtDataFormat.toString(getValue());
		}
		return op.toString();
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode function) {
		return Summary.values();
	}
}
