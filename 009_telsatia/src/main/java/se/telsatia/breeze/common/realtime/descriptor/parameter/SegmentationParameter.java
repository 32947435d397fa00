/*
 * Holds a separate/merge mode, chosen from a fixed list, as the parameter's value alongside the
 * inherited number. The mode is stored in the "type" attribute by its constant name and read back
 * from there.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SegmentationParameter extends NumberParameter {
	public static enum SeparateOption {
		NORMAL("Normal"), SEPARATE("Separate adjacent objects"), MERGEALL("Merge all object into one"),
		MERGEROW("Merge all object per row"), MERGECOLUMN("Merge all object per column");

		private final String name;

		private SeparateOption(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String xmlName() {
			// The constant name is what parse and setValueStr accept; valueOf would not find the
			// display name.
			return name();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private SeparateOption op = SeparateOption.NORMAL;

	public SegmentationParameter(String name) {
		super(name, "Separate / Merge", 0.0, null, null);
	}

	@Override
	public String getNodeString() {
		if (hasValue()) {
			return op.getName() + " " + RtDataFormat.toString(getValue());
		}
		return op.getName();
	}

	public SeparateOption getOp() {
		return op;
	}

	@Override
	public void parse(Node node) {
		// Only the mode is read here, because the superclass parse is not called. An unknown name
		// makes valueOf throw IllegalArgumentException.
		op = SeparateOption.valueOf(XmlParserHelper.getAttribute(node, "type").toUpperCase());
	}

	@Override
	public void setValueStr(String str) {
		// Matching ignores case, so "mergerow" gives MERGEROW.
		op = SeparateOption.valueOf(str.toUpperCase());
	}

	@Override
	public boolean setValue(Object value) {
		// The value must be a SeparateOption, or the cast throws ClassCastException.
		op = (SeparateOption) value;
		return true;
	}

	@Override
	public Object getValueObj() {
		return op;
	}

	@Override
	public Element save(Element parent) {
		clearValue();
		Element element = super.save(parent);
		XmlParserHelper.setAttribute(element, "type", op.xmlName());
		return element;
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode function) {
		return SeparateOption.values();
	}
}
