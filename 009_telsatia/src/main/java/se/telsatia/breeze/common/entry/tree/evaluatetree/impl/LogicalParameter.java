/*
 * Operator parameter for LogicalEvaluate, stored as an Operator enum, with an optional numeric
 * constant inherited from NumberParameter. parse reads the enum name from the "type" attribute and
 * the constant from the element text. save writes the enum name back, so a saved element parses to
 * the same operator. getOptions offers all eight operators for selection.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree.impl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class LogicalParameter extends NumberParameter {

	public enum Operator {
		/**
		 * Only AND and OR are multi, which selects LogicalEvaluate's fold-over-children branch;
		 * the rest are binary comparisons.
		 */
		AND(true, "and"), OR(true, "or"), EQUALS(false, "="), NOTEQUALS(false, "!="), GREATER(
				false, ">"), GREATEREQUALS(false, ">="), LESS(false, "<"), LESSEQUALS(false, "<="), ;

		private final String name;
		private final boolean multi;

		private Operator(final boolean multi, final String name) {
			this.multi = multi;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isMulti() {
			return multi;
		}

		public boolean perform(double leftValue, double rightValue) {
			switch (this) {
			case AND:
				return leftValue == rightValue;
			case OR:
				return leftValue > 0 || rightValue > 0;
			case EQUALS:
				return leftValue == rightValue;
			case NOTEQUALS:
				return leftValue != rightValue;
			case GREATER:
				return leftValue > rightValue;
			case GREATEREQUALS:
				return leftValue >= rightValue;
			case LESS:
				return leftValue < rightValue;
			case LESSEQUALS:
				return leftValue <= rightValue;
			default:
				break;
			}
			return false;
		}

		@Override
		public String toString() {
			// Shows both forms, e.g. "GREATER (>)".
			return super.toString() + " (" + name + ")";
		}

	}

	private Operator op = Operator.AND;

	public LogicalParameter() {
		super("operator", null, 0, null, null);
	}

	@Override
	public String getNodeString() {
		if (hasValue()) {
			// Gives e.g. ">= 3" with a constant, or just ">=" without one.
			return op.getName() + " " + RtDataFormat.toString(getValue());
		}
		return op.getName();
	}

	public Operator getOp() {
		return op;
	}

	public void parse(Node node) {
		// Upper-casing lets "greater" parse. An unknown name makes valueOf throw
		// IllegalArgumentException, and a missing attribute is not guarded.
		this.op = Operator.valueOf(XmlParserHelper.getAttribute(node, "type").toUpperCase());
		// The constant is cleared first so an element with empty text leaves no old value behind.
		// Non-numeric text throws NumberFormatException.
		clearValue();
		String text = node.getTextContent();
		if (text != null && text.length() > 0) {
			setValue(Double.parseDouble(text));
		}
	}
	
	public void setValueStr(String value) {
		// Expects the enum name, not the symbol, so "less" works but "<" throws.
		this.op = Operator.valueOf(value.toUpperCase());
		clearValue();
	}
	
	public boolean setValue(Object value) {
		op = (Operator) value;
		return true;
	}

	public Object getValueObj() {
		return op;
	}
	
	public Element save(Element parent) {
		Element elm = super.save(parent);
		// The enum name, e.g. "LESSEQUALS", is written so that parse's valueOf can read it back.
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
		return Operator.values();
	}

}
