/*
 * Keeps an enum constant's name as text and maps it back to the constant when the value is read,
 * using the current enum array. The constants themselves are the options.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;

public class EnumParameter extends TextParameter {

	private Enum<?>[] enums;

	public EnumParameter(final String name, final String label, final String category, final String description, final Enum<?>[] enums) {
		super(name, label, category, description);
		this.enums = enums;
	}

	public void setEnums(final Enum<?>[] enums) {
		this.enums = enums;
	}

	@Override
	public Object getValueObj() {
		final Object o = super.getValueObj();
		for (final Enum<?> anEnum : this.enums) {
			// Matches the exact name. If no constant matches, the raw text value is returned.
			if (anEnum.name().equals(o)) {
				return anEnum;
			}
		}
		return o;
	}

	@Override
	public boolean setValue(final Object value) {
		if (value instanceof final Enum<?> e) {
			// Stores name(), not toString().
			return super.setValue(e.name());
		}
		return super.setValue(value);
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {
		// Returns the array that was stored, not a copy.
		return this.enums;
	}
}
