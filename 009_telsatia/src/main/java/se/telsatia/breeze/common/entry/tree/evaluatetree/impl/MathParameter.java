/*
 * Arithmetic operation parameter for MathEvaluate, stored as a Function enum, with an optional
 * numeric constant inherited from NumberParameter. Parsing and saving mirror LogicalParameter.
 * parse takes the enum name from the "type" attribute and the constant from the element text, and
 * save writes the enum name back.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class MathParameter extends NumberParameter {

	public enum Function {
		ADD("+"), SUBTRACT("-"), MULT("*"), DIV("/"), ;

		private final String name;

		private Function(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Follows IEEE double rules, so DIV by 0 gives infinity, or NaN for 0/0, rather than
		 * throwing.
		 */
		public double perform(double leftValue, double rightValue) {
			switch (this) {
			case ADD:
				return leftValue + rightValue;
			case SUBTRACT:
				return leftValue - rightValue;
			case MULT:
				return leftValue * rightValue;
			case DIV:
				return leftValue / rightValue;
			}
			return 0;
		}

		@Override
		public String toString() {
			return super.toString() + " (" + name + ")";
		}

	}

	/**
	 * ADD is the operation until parse, setValueStr or setValue replaces it.
	 */
	private Function op = Function.ADD;

	public MathParameter() {
		super("function", null, 0, null, null);
	}

	@Override
	public String getNodeString() {
		if (hasValue()) {
			return op.getName() + " " + getValue();
		}
		return op.getName();
	}

	public Function getOp() {
		return op;
	}

	public void parse(Node node) {
		// valueOf throws IllegalArgumentException for a name that is not one of the four
		// constants.
		this.op = Function.valueOf(XmlParserHelper.getAttribute(node, "type").toUpperCase());
		// Clearing before reading text means an empty element leaves no constant, and MathEvaluate
		// then takes its two-child path.
		clearValue();
		String text = node.getTextContent();
		if (text != null && text.length() > 0) {
			setValue(Double.parseDouble(text));
		}
	}
	
	public void setValueStr(String value) {
		// Takes the enum name such as "mult", not the "*" symbol.
		this.op = Function.valueOf(value.toUpperCase());
		clearValue();
	}

	public boolean setValue(Object value) {
		op = (Function) value;
		return true;
	}

	public Object getValueObj() {
		return op;
	}
	
	public Element save(Element parent) {
		Element elm = super.save(parent);
		// Writes e.g. "DIV", which parse upper-cases and resolves back to the same constant.
		XmlParserHelper.setAttribute(elm, "type", op.name());
		return elm;
	}

	@Override
	public String toString() {
		if (hasValue()) {
			return op.toString() + ", value=" + RtDataFormat.toString(getValue());
		}
		return op.toString();
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
		return Function.values();
	}

}
