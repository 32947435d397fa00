/*
 * Replaces the single text value with a list of Expression objects built by the subclass. Saving
 * writes a "param" element with the name and one CDATA "expression" child per entry. Parsing
 * clears the list and rebuilds it through createList. The formatted value joins the expressions
 * with "@", and the hash is the product of the non-zero expression hash codes. Copying clones each
 * expression, giving the clone a new parser and an empty band list.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.polynom.RtPolyNode;
import se.telsatia.breeze.common.util.polynom.RtPolynomParser;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Parameter with expression support
 *
 * @param <T> List expression class
 */
public abstract class ExpressionParameter<T extends ExpressionParameter.Expression> extends TextParameter {

	protected final List<T> expressionLists = new ArrayList<>();

	public ExpressionParameter(final String label, final String group, final String description) {
		this("expression", label, group, description);
	}

	public ExpressionParameter(final String name, final String label, final String group, final String description) {
		super(name, label, group, description);
	}

	@Override
	public Element save(final Element parentNode) {
		// super.save is not called, so only the name and the expressions are written.
		final Element me = XmlParserHelper.addElement(parentNode, "param");
		XmlParserHelper.setAttribute(me, "name", getName());
		for (final Expression expressionList : this.expressionLists) {
			expressionList.save(me);
		}
		return me;
	}

	@Override
	public void parse(final Node textNode) {
		// Clearing first means a second parse replaces the list instead of adding to it.
		this.expressionLists.clear();
		for (final Node nodeList : XmlParserHelper.parseChildNodes(textNode, "expression")) {
			add(createList(nodeList));
		}
	}

	/**
	 * Subclasses turn one "expression" node into their concrete type.
	 */
	protected abstract T createList(final Node node);

	public void add(final T t) {
		this.expressionLists.add(t);
	}

	public List<T> getExpressionLists() {
		// Returns the live list, so changes made through it affect this parameter.
		return this.expressionLists;
	}

	public final String getExpression() {
		// Reads only the first expression. Returns "" when the list is empty or its first entry is
		// null.
		if (this.expressionLists.size() > 0) {
			final Expression list = this.expressionLists.get(0);
			if (list != null) {
				return list.getExpression();
			}
		}
		return "";
	}

	@Override
	protected String getFormatValue(final Workflow workflow) {
		final StringBuilder value = new StringBuilder();
		for (final Expression expressionList : this.expressionLists) {
			// Example: ["a+b", "c"] gives "a+b@c".
			if (value.length() > 0) {
				value.append("@");
			}
			value.append(expressionList.getExpression());
		}
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void copy(final FunctionParameter p) {
		// super.copy is not called, and p must be an ExpressionParameter.
		this.expressionLists.clear();
		for (final Expression list : ((ExpressionParameter<T>) p).getExpressionLists()) {
			add((T) list.clone(p));
		}
	}

	@Override
	public int getValueHashCode() {
		// Example: expression hashes 3 and 5 give 15. A zero hash is skipped so it does not zero
		// the product. Overflow wraps, the order of expressions does not change the result, and an
		// empty list gives 1.
		int hashCode = 1;
		for (final Expression<T> el : this.expressionLists) {
			final String s = el.getExpression();
			if (s != null) {
				final int newHashCode = s.hashCode();
				if (newHashCode != 0) {
					hashCode *= newHashCode;
				}
			}
		}
		return hashCode;
	}

	/**
	 * One expression string, plus a parser and a band list that each clone gets fresh.
	 */
	public static abstract class Expression<T> implements Cloneable {

		private String expression;
		protected RtPolynomParser parser = new RtPolynomParser();
		protected List<BandNode> bandList = new ArrayList<>();

		public Expression() {
		}

		/**
		 * Takes the node's whole text content as the expression.
		 */
		public Expression(final Node textNode) {
			final String expression = textNode.getTextContent();
			set(expression);
		}

		public Element save(final Element parentNode) {
			final Element me = XmlParserHelper.addElement(parentNode, "expression");
			// CDATA keeps the expression text unescaped in the XML.
			XmlParserHelper.addCDATA(me, this.expression);
			return me;
		}

		public void set(final String expression) {
			this.expression = expression;
		}

		/**
		 * Pairs a band index with a parsed polynomial node.
		 */
		protected static class BandNode {
			public int band;
			public RtPolyNode node;

			public BandNode(final int band, final RtPolyNode node) {
				this.band = band;
				this.node = node;
			}
		}

		public String getExpression() {
			return this.expression;
		}

		@SuppressWarnings("unchecked")
		protected Expression<T> clone(final FunctionParameter p) {
			try {
				// The clone shares the immutable expression string but gets a new parser and band
				// list, so parsing state is not shared between copies.
				final Expression<T> o = (Expression<T>) super.clone();
				o.parser = new RtPolynomParser();
				o.bandList = new ArrayList<>();
				return o;
			} catch (final CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class ExpressionMissingException extends RuntimeException {

		public ExpressionMissingException(final String string) {
			super(string);
		}
	}
}
