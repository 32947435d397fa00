package se.telsatia.map.main;

/**
 * One key/value row of the project properties; a fixed row is shown but not edited.
 */
public class PropertiesElement {
	public String key;
	public String value;
	/**
	 * Only the fixed flag is final. key and value stay public and mutable.
	 */
	public final boolean fixed;

	public PropertiesElement(String key, String value, boolean fixed) {
		this.key = key;
		this.value = value;
		this.fixed = fixed;
	}

	/**
	 * setValue does not look at fixed. Keeping fixed rows unedited is up to the callers.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
