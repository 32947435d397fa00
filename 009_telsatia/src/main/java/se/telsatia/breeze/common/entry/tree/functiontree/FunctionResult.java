/*
 * Holds one computed float for a descriptor tree node and tracks whether that value has been set.
 * Formatting, limits, factor lookups and analysis lookups are all handed to the node and its
 * function. A result starts out missing, and only setValue clears that flag. So the XML
 * constructor leaves a result missing when its element carries no float, and writeXmlNode then
 * writes an element with only an id, which reads back as missing again. Min/max bounds are chosen
 * among a limit configuration, the visualization factor's own range and the node's function.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.awt.Color;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;

public class FunctionResult implements Cloneable, Serializable {
	public float value;
	private DescriptorTreeNode node;

	/**
	 * Starts true and is cleared only by setValue(float); writing the public value field directly
	 * does not clear it.
	 */
	private boolean missing = true;

	public FunctionResult(float value) {
		this.value = value;
	}

	public FunctionResult(DescriptorTreeNode node, float value) {
		this.node = node;
		this.value = value;
	}

	public FunctionResult(DescriptorTreeNode node) {
		this.node = node;
	}

	/**
	 * Reads the value from the XML node; when the float is missing, the result stays missing and
	 * value stays at its default 0.
	 */
	public FunctionResult(DescriptorTreeNode node, Node xmlNode) {
		this(node);
		if (!XmlParserHelper.isFloatMissing(xmlNode)) {
			setValue(XmlParserHelper.getFloatValue(xmlNode));
		}
	}

	/**
	 * These lookups dereference node, so they need a result built with a descriptor node.
	 */
	public BasicAnalyse getAnalyse() {
		return node.getAnalyse();
	}

	public Factor getFactor() {
		return node.getFactor();
	}

	public Factor getVisualizationFactor() {
		return node.getVisualizationFactor();
	}

	public AbstractBreezeFunction getFunction() {
		return node.getFunction();
	}

	/**
	 * Formats with precision 5 through the node's function, then appends a space and the unit;
	 * with no unit the bare value text is returned.
	 */
	public String getStringValueWithUnit() {
		String v = getStringValue(5);
		String unit = node.getUnit();
		if (unit != null)
			return v + " " + unit;
		else
			return v;
	}

	public String getUnformattedValue(int precission) {

		return node.getFunction().getUnformattedValue(getValue(), node.getIndex(), precission);
	}

	public String getStringValue(int precission) {

		return node.getFunction().getStringValue(getValue(), node.getIndex(), precission);
	}

	/**
	 * With both a limit configuration and a visualization factor, the configured limit for that
	 * factor is returned and the factor's own range is never consulted. With no configuration, the
	 * factor's range is used if it has one. Every other case, including a factor with no
	 * configured limit, falls back to the function's range for this node's index.
	 */
	public MinMax getMinMax(LimitConfiguration pc) {
		Factor factorPath = node.getVisualizationFactor();

		PropertyLimit wrapper = null;
		if (pc != null && factorPath != null) {
			wrapper = pc.getWrapper(factorPath);
			if (wrapper != null)
				return wrapper.getMinMax();
		} else if (factorPath != null && factorPath.getMinMax() != null) {
			return factorPath.getMinMax();
		}
		return getMinMax();
	}

	public MinMax getMinMax() {

		return node.getFunction().getMinMax(node.getIndex());
	}

	public float getValue() {

		return value;
	}

	public boolean isMissing() {
		return missing;
	}

	public void setValue(float value) {
		this.value = value;
		missing = false;
	}

	public String toString() {
		return String.valueOf(getValue());
	}

	public DescriptorTreeNode getNode() {
		return node;
	}

	/**
	 * Adds a value element whose id attribute is the node uid; text is written only when a value
	 * is set, so a missing result round-trips through the XML constructor as missing.
	 */
	public void writeXmlNode(Node node) {
		Element el = XmlParserHelper.addElement(node, "value");
		el.setAttribute("id", getNode().getUid());
		if (isMissing() == false)
			el.setTextContent(String.valueOf(getValue()));

	}

	/**
	 * Compares by uid, so a different node instance with the same uid counts as equal.
	 */
	public boolean equalTo(DescriptorTreeNode node) {
		return getNode().getUid().equals(node.getUid());
	}

	/**
	 * Stores nothing in this result; it hands the sample and both flags to the node's analysis
	 * through sampleIncluded.
	 */
	public void setValue(BasicSample basicSample, boolean includeOnlyIfFound, boolean includeAllChildren) {
		getAnalyse().sampleIncluded(basicSample, includeOnlyIfFound, includeAllChildren);
	}

	/**
	 * Writes this value under the node's factor into the sample and then, by recursion, into every
	 * descendant sample, so the whole sample subtree gets the same value.
	 */
	public void setPredictionValueToFactor(BasicSample basicSample) {
		basicSample.getSampleValues().setValue(getFactor(), getValue());
		for (BasicSample child : basicSample.getChildList()) {
			setPredictionValueToFactor(child);
		}
	}

	/**
	 * For a category factor the value is truncated to an int index (2.7 gives class 2) and that
	 * class's color is used; a null result or a non-category factor gives red.
	 */
	public static String getCategoryColorHexString(FunctionResult fr) {
		if (fr != null) {
			Factor path = fr.getFactor();
			if (path instanceof CategoryFactor) {
				CategoryFactor cf = ((CategoryFactor) path);
				var classByValueIdx = cf.getClassByValueIdx((int) fr.getValue());

				return RtPerfectSpread.getColorToString(classByValueIdx.getColor());
			}
		}
		return RtPerfectSpread.getColorToString(Color.red);
	}

	public int getIndex() {
		return node.getIndex();
	}

	/**
	 * Scales the raw field through the given range; the caller chooses the range, for example from
	 * getMinMax(pc).
	 */
	public float getNormalisedFloatValue(MinMax minMax) {
		return minMax.normalise(value);
	}

}
