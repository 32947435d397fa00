package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * A parameter whose value is one of a fixed list of options. The name of the selected option is
 * stored as the text value, so it is what getValueStr returns and what is saved.
 */
public class OptionParameter<T extends OptionParameter.Option> extends TextParameter {

	protected final List<T> list = new ArrayList<>();

	public OptionParameter(String name, String label, String defaultValue, String description) {
		super(name, label, defaultValue, description);
	}

	public void add(T option) {
		// The index is the list size before adding, so options are numbered 0, 1, 2 in the order
		// they are added.
		option.setIndex(list.size());
		list.add(option);
	}

	protected void remove(T option) {
		list.remove(option);
	}

	public void removeAll() {
		list.clear();
	}

	public boolean contains(T option) {
		return list.contains(option);
	}

	public List<T> getAllOptions() {
		// Callers get a read-only view; changes go through add, remove and removeAll.
		return Collections.unmodifiableList(list);
	}

	/**
	 * The selected option. A stored value that names no option is its position in the list (a
	 * default of "0" is the first option); null when it is neither.
	 */
	@Override
	public T getValueObj() {
		String valueStr = getValueStr();
		for (T option : list) {
			// Names are matched before the position fallback, so an option named "1" wins over the
			// option at position 1.
			if (option.getName().equals(valueStr)) {
				return option;
			}
		}
		// Text that is no number gives -1 and so null.
		int index = NumberUtils.toInt(valueStr, -1);
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * The position of the selected option in the list, -1 when none is selected.
	 */
	public int getIndex() {
		T option = getValueObj();
		return option != null ? option.getIndex() : -1;
	}

	/**
	 * Selects the option at the given position in the list.
	 */
	public void setIndex(int index) {
		// An index outside the list throws IndexOutOfBoundsException.
		setValueStr(list.get(index).getName());
	}

	@Override
	public int getOptionIndex() {
		// No selection counts as the first option: the result is never below 0.
		return Math.max(getIndex(), 0);
	}

	@Override
	public boolean setValue(Object value) {
		// An option is stored by its name, so the text value stays what is saved.
		if (value instanceof Option option) {
			setValueStr(option.getName());
			return true;
		}
		return super.setValue(value);
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
		return list.toArray();
	}

	public String getDisplayString() {
		T option = getValueObj();
		// A value that names no option is shown as its raw text.
		return option != null ? option.getDisplayName() : getValueStr();
	}

	/**
	 * One choice: the name is the stored value, the description the text shown to the user.
	 */
	public static class Option {
		private final String name;
		private String description;
		private int index;

		public Option(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDisplayName() {
			return description;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		@Override
		public boolean equals(Object o) {
			// Equal by name and exact class, so an option of a subclass with the same name is a
			// different option.
			return o != null && o.getClass() == getClass() && Objects.equals(name, ((Option) o).name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}

		@Override
		public String toString() {
			return description;
		}
	}
}
