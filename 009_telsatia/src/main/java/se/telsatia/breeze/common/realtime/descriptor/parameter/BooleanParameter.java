/*
 * Keeps a Boolean in its own field and overrides the text-based accessors, so the string value is
 * always derived from that field. Parsing reads the node's text and converts it with
 * Boolean.parseBoolean. The only fixed options are TRUE and FALSE.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Parameter holding Boolean objects
 */
public class BooleanParameter extends TextParameter {

	private Boolean bvalue;

	public BooleanParameter(final String name, final boolean value) {
		this(name, StringHelper.formatLabel(name), null, value, "");
	}

	public BooleanParameter(final String name, final boolean value, final String description) {
		this(name, StringHelper.formatLabel(name), null, value, description);
	}

	public BooleanParameter(final String name, final String label, final String group,
			final boolean value) {
		this(name, label, group, value, "");
	}

	public BooleanParameter(final String name, final String label, final String group,
			final boolean value, final String description) {
		// The empty string goes to the text slot; the real value lives in bvalue.
		super(name, label, "", group, description);
		this.bvalue = value;
	}

	@Override
	public String getNodeString() {
		// Gives the same text as getValueStr, for example "true".
		return this.bvalue.toString();
	}

	public Boolean getOp() {
		return this.bvalue;
	}

	@Override
	public void parse(final Node textNode) {
		super.parse(textNode);
		// Runs after super.parse so that getText holds the node's text.
		setValueStr(this.getText());
	}

	@Override
	public void setValueStr(final String s) {
		try {
			// parseBoolean gives true only for "true" in any letter case. "yes", "1" and null all
			// give false.
			setValueBool(Boolean.parseBoolean(s));
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Unlike setValue(Object), this also calls clearValue after storing the flag.
	 */
	public void setValueBool(final boolean bval) {
		this.bvalue = bval;
		clearValue();
	}

	@Override
	public boolean setValue(final Object value) {
		// Takes a Boolean option as it comes from getOptions. It does not call clearValue.
		this.bvalue = (Boolean) value;
		return true;
	}

	@Override
	public Object getValueObj() {
		return this.bvalue;
	}

	@Override
	public String getValueStr() {
		return this.bvalue.toString();
	}

	public boolean getValueBool() {
		// Auto-unboxes the stored Boolean.
		return this.bvalue;
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {
		return new Object[] { Boolean.TRUE, Boolean.FALSE };
	}
}
