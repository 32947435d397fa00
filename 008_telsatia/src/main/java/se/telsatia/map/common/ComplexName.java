/*
 * Pairs an internal name with an optional display name: toString gives the name, and toNiceString
 * gives the display name, or the name when it is null.
 */
package se.telsatia.map.common;

public class ComplexName {
	private final String name;
	private final String niceName;

	public ComplexName(String name, String niceName) {
		this.name = name;
		this.niceName = niceName;
	}

	public String toNiceString() {
		if (niceName == null) {
			return toString();
		}
		return niceName;
	}

	@Override
	public String toString() {
		return name;
	}
}
