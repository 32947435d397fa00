/*
 * Keeps an ordered list of options and records which of them are selected as their names joined by
 * ";" in the inherited text value. Reads split that string into a set of trimmed names and filter
 * the option list by it. Selections therefore come back in list order, and names not in the list
 * drop out. Writes keep only names present in the list, so options must be added before a
 * selection naming them is set.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class MultiSelectOptionParameter<T extends OptionParameter.Option> extends TextParameter {
	
	private static final String SEPARATOR = ";";
	
	protected final List<T> list = new ArrayList<>();
	
	/**
	 * The index is the list position at insertion; remove does not renumber the options after it.
	 */
	public void addOption(T option) {
		option.setIndex(list.size());
		list.add(option);
	}
	
	/**
	 * The selection is read before the option leaves the list, so the stored string can be rebuilt
	 * without that option's name.
	 */
	protected void remove(T option) {
		List<T> selected = getSelectedOptions();
		list.remove(option);
		selected.remove(option);
		setSelectedOptions(selected);
	}
	
	/**
	 * The stored value is left as it is, so getSelectedOptions returns nothing until options with
	 * matching names are added again.
	 */
	public void removeAll() {
		list.clear();
	}
	
	public List<T> getAllOptions() {
		return Collections.unmodifiableList(list);
	}
	
	private Set<String> parseNames() {
		HashSet<String> set = new HashSet<>();
		String valueStr = getValueStr();
		// A null value means nothing is selected.
		if (valueStr != null) {
			String[] names = valueStr.split(SEPARATOR);
			for (String name : names) {
				set.add(name.trim());
			}
		}
		return set;
	}
	
	public List<T> getSelectedOptions() {
		Set<String> idSet = parseNames();
		return list.stream().filter(option -> {
			return idSet.contains(option.getName());
		}).collect(Collectors.toList());
	}
	
	public List<String> getSelectedNames() {
		return getSelectedOptions().stream().map(x -> x.getName()).collect(Collectors.toList());
	}
	
	public void setSelectedOptions(Collection<? extends OptionParameter.Option> selectedOptions) {
		Set<String> idSet = selectedOptions.stream().map(option -> option.getName()).collect(Collectors.toSet());
		setSelectedNames(idSet);
	}
	
	/**
	 * Example: with options a, b, c and idSet {c, a, x}, the value becomes "a;c", in list order
	 * and without x.
	 */
	private void setSelectedNames(Set<String> idSet) {
		String value = list.stream()
				.map(option -> option.getName())
				.filter(idSet::contains)
				.collect(Collectors.joining(SEPARATOR)); 
		setValueStr(value);
	}
	
	public boolean isSelected(T option) {
		Set<String> idSet = parseNames();
		// Both must hold: the name is in the stored value and an equal option is in the list.
		return idSet.contains(option.getName()) && list.contains(option);
	}
	
	@Override
	public boolean setValue(Object valueObj) {
		// Elements may be Options or any objects, whose String.valueOf is used as the name; values
		// that are not collections go to the text setter unchanged.
		if (valueObj instanceof Collection) {
			Collection<?> collection = (Collection<?>) valueObj;
			HashSet<String> idSet = new HashSet<>();
			for (Object object : collection) {
				String id;
				if (object instanceof OptionParameter.Option) {
					OptionParameter.Option option = (OptionParameter.Option) object;
					id = option.getName();
				}
				else {
					id = String.valueOf(object);
				}
				idSet.add(id);
			}
			setSelectedNames(idSet);
			return true;
		}
		else {
			return super.setValue(valueObj);
		}
	}
	
	@Override
	public List<T> getValueObj() {
		return getSelectedOptions();
	}
	
	public MultiSelectOptionParameter(String name, String alias, String xmlName, String defaultValue) {
		super(name, alias, xmlName, defaultValue);
	}

	public String getDisplayString() {
		return getSelectedOptions().stream().map(option -> option.getDisplayName()).collect(Collectors.joining(", "));
	}
	
	/**
	 * Lombok generates the getter and setter for this label.
	 */
	@Setter @Getter
	private String labelText = "Select \u25bc";
}
