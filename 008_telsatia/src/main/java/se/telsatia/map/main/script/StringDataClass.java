/*
 * Wraps an immutable string as a data-tree node, with node type and tree type 0 and no extra
 * properties written on save. It adds script-style helpers: a length as a Double, a
 * single-character replace that returns a new node, and substring indexing with Double arguments.
 */
package se.telsatia.map.main.script;

import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;

/**
 * This class contains a string value
 */
public class StringDataClass extends DataTreeClass {
	private final String string;

	public StringDataClass(String string) {
		super(string);
		this.string = string;
	}
	public byte getNodeType() {
		return 0;
	}
	public byte getTreeType() {
		return 0;
	}
	protected void SavePropertyLocal(RandomOutputStream ro) throws IOException {

	}

	public String getValue() {
		return string;
	}

	public Double length() {
		return (double) string.length();
	}

	/**
	 * Only key.charAt(0) is matched: every occurrence of that one character becomes the whole
	 * replacement. For example, "a-b-c" with key "-x" and replacement "+" gives "a+b+c". An empty
	 * key throws StringIndexOutOfBoundsException as soon as the string is non-empty.
	 */
	public StringDataClass replace(String key, String replacement) {
		StringBuilder newString = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == key.charAt(0)) {
				newString.append(replacement);
			} else {
				newString.append(c);
			}
		}
		return new StringDataClass(newString.toString());
	}

	/**
	 * The Double indices are truncated by intValue, so [1.9, 3.0] on "hello" gives substring(1, 3)
	 * = "el". One index takes the text up to the end. Any other count of indices returns null.
	 */
	public String subString(Double[] indices) {
		if (indices.length == 1) {
			return string.substring(indices[0].intValue());
		} else if (indices.length == 2) {
			return string.substring(indices[0].intValue(), indices[1].intValue());
		}
		return null;
	}
}
