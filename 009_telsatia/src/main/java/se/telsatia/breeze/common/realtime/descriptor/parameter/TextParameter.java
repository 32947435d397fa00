/*
 * Keeps a parameter's value as one text string, which serves as both its node string and its value
 * string. save writes a "param" element named by getSerializeAsName with getValueStr as its
 * content, and parse restores the text from that content. Subclasses that override getValueStr
 * therefore change what is saved.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class TextParameter extends AbstractParameter {
	@Getter
	@Setter
	private String text;

	private int priority;

	public TextParameter(String key, String text) {
		// Uses no title or description and an empty hint.
		this(key, null, text, null, "");
	}

	public TextParameter(String name, String title, String value, String description) {
		this(name, title, value, description, "");
	}

	public TextParameter(String name, String title, String value, String description, String hint) {
		super(name, title, description, hint);
		this.text = value;
	}

	@Override
	public String getNodeString() {
		return text;
	}

	public float[] getValues() throws IllegalArgumentException {
		// Entries are separated by ";", so "1;2.5" gives {1.0, 2.5}. Any entry that does not parse
		// to a number throws IllegalArgumentException naming the whole text.
		String[] values = text.split(";");
		float[] arr = new float[values.length];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = RtDataFormat.toNumberFloat(values[i]);
			if (Float.isNaN(arr[i])) {
				throw new IllegalArgumentException(String.format("Illegal parameter (%s) value: %s", getName(), text));
			}
		}
		return arr;
	}

	/**
	 * Get grid numbers from string like "2x2"
	 */
	public int[] getGridInt() {
		String[] values = text.split("x");
		int[] arr = new int[values.length];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = RtDataFormat.toNumberInt(values[i]);
		}
		return arr;
	}
	
	public int[] getValuesInt() {
		float[] values = getValues();
		int[] arr = new int[values.length];
		for (int i = 0; i < arr.length; i++) {
			// The cast truncates toward zero: 2.7 becomes 2 and -1.5 becomes -1.
			arr[i] = (int) values[i];
		}
		return arr;
	}

	@Override
	public String getValueStr() {
		return text;
	}

	@Override
	public void parse(Node node) {
		text = node.getTextContent();
	}

	@Override
	public Element save(Element parent) {
		Element element = XmlParserHelper.addElement(parent, "param");
		XmlParserHelper.setAttribute(element, "name", getSerializeAsName());
		element.setTextContent(getValueStr());
		return element;
	}

	@Override
	public void setValueStr(String str) {
		text = str;
	}

	public void clearValue() {
		text = null;
	}

	@Override
	public boolean updateParameterRecursive() {
		// Returns true; ParentClassParameter overrides this to return false.
		return true;
	}

	@Override
	public boolean updateParameterRecursive(FunctionTreeNode function, FunctionTreeNode replacing) {
		return true;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
