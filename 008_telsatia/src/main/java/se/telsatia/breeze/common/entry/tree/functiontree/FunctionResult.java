/*
 * FunctionResult holds one float result computed for a descriptor tree node, or for one sub-output
 * of that node's function when subIndex is set. getIndex() resolves which output is meant, and
 * formatting, units, factors and min/max all go back to the node's function with that index. A
 * missing flag separates "no value" from a real 0. Results are read from and written to XML
 * "value" elements keyed by the node uid.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.awt.Color;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;

public class FunctionResult implements Cloneable, Serializable {

    /**
     * Writing this field directly leaves the missing flag as it is, unlike setValue(float).
     */
    public float value;
    private DescriptorTreeNode node;
    /**
     * When non-null this replaces node.getIndex() in getIndex(), switches
     * getFactor/getVisualizationFactor to the function's per-index lookups, and is appended to the
     * XML id.
     */
    private Integer subIndex;
    /**
     * Starts true, so a result built without a value reports missing. Only setValue(float) clears
     * it; the constructors that take a value go through it as well.
     */
    private boolean missing = true;

    public FunctionResult(float value) {
        setValue(value);
    }

    public FunctionResult(DescriptorTreeNode node, float value) {
        this.node = node;
        setValue(value);
    }

    public FunctionResult(DescriptorTreeNode node, float value, Integer subIndex) {
        this.node = node;
        setValue(value);
        this.subIndex = subIndex;
    }

    public FunctionResult(DescriptorTreeNode node) {
        this.node = node;
    }

    public FunctionResult(DescriptorTreeNode node, Node xmlNode) {
        this(node, xmlNode, null);
    }

    /**
     * If the XML node reports a missing float, setValue is never called, so value stays 0 and
     * isMissing() stays true.
     */
    public FunctionResult(DescriptorTreeNode node, Node xmlNode, Integer subIndex) {
        this(node);
        this.subIndex = subIndex;
        if(XmlParserHelper.isFloatMissing(xmlNode)) {
            //float missing
        } else {
            setValue(XmlParserHelper.getFloatValue(xmlNode));
        }
    }

    public Integer getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(Integer subIndex) {
        this.subIndex = subIndex;
    }

    public BasicAnalyse getAnalyse() {
        return node.getAnalyse();
    }

    public Factor getFactor() {
        if(subIndex != null) {
            return node.getFunction().getFactor(subIndex);
        }
        return node.getFactor();
    }

    public Factor getVisualizationFactor() {
        if(subIndex != null) {
            return node.getFunction().getVisualizationFactor(subIndex);
        }
        return node.getVisualizationFactor();
    }

    public AbstractBreezeFunction getFunction() {
       return node.getFunction();
    }

    /**
     * Formats with at most 5 decimals and appends the function's unit for getIndex() after a
     * space, only when the unit is non-null.
     */
    public String getStringValueWithUnit() {
        String returnString = getStringValue(5);
        String unit = node.getFunction().getUnit(node, getIndex());
        if(unit != null) {
            returnString += " " + unit;
        }
        return returnString;
    }

    public String getUnformattedValue(int maxDecimal) {
        return node.getFunction().getUnformattedValue(getValue(), getIndex(), maxDecimal);
    }

    public String getStringValue(int maxDecimal) {
        return node.getFunction().getStringValue(getValue(), getIndex(), maxDecimal);
    }

    /**
     * Limit settings win only when both they and the visualization factor exist; in that branch a
     * factor's own min/max is skipped. If the settings hold no wrapper for the factor, it falls
     * back to the function's range. Without settings, the factor's min/max is used when present,
     * otherwise the function's.
     */
    public MinMax getMinMax(LimitConfiguration valueSettings) {
        Factor factor = getVisualizationFactor();
        //Handle valueSettings
        if(valueSettings != null && factor != null) {
            PropertyLimit propertyLimitWrapper = valueSettings.getWrapper(factor);
            if(propertyLimitWrapper != null) {
                return propertyLimitWrapper.getMinMax();
            }
        } else {
            if(factor != null && factor.getMinMax() != null) {
                return factor.getMinMax();
            }
        }
        return getMinMax();
    }

    public MinMax getMinMax() {
        return node.getFunction().getMinMax(getIndex());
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

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }

    public DescriptorTreeNode getNode() {
        return node;
    }

    public void writeXmlNode(Node parent) {
        Element node1 = XmlParserHelper.addElement(parent, "value");
        // For uid "abc" and subIndex 2 the id becomes "abc_2"; with no subIndex it is just "abc".
        String id = subIndex != null ? (getNode().getUid() + "_" + subIndex) : getNode().getUid();
        node1.setAttribute("id", id);
        // A missing result is written as an empty element, so reading it back goes through the
        // missing branch of the XML constructor.
        if(!isMissing()) {
            node1.setTextContent(String.valueOf(getValue()));
        }
    }

    public boolean equalTo(DescriptorTreeNode descriptorTreeNode) {
        return node.getUid().equals(descriptorTreeNode.getUid());
    }

    /**
     * Leaves this result's value untouched; it only reports the sample to the node's analyse
     * through sampleIncluded.
     */
    public void setValue(BasicSample sample, boolean other, boolean predictionNotUpdated) {
        getAnalyse().sampleIncluded(sample, other, predictionNotUpdated);
    }

    /**
     * Writes the same value under getFactor() into the sample and, by recursion, into every
     * descendant sample.
     */
    public void setPredictionValueToFactor(BasicSample sample) {
        sample.getSampleValues().setValue(getFactor(), getValue());
        for(BasicSample childSample : sample.getChildList()) {
            setPredictionValueToFactor(childSample);
        }
    }

    /**
     * The value is truncated to an int class index, so 2.7 selects class 2. Red is returned when
     * the result is null, its factor is not a CategoryFactor, or the index does not resolve to a
     * CatClass (the instanceof check also rejects null).
     */
    public static String getCategoryColorHexString(FunctionResult categoryResult) {
        if(categoryResult != null
                && categoryResult.getFactor() instanceof CategoryFactor
                && ((CategoryFactor)categoryResult.getFactor()).getClassByValueIdx((int)categoryResult.getValue()) instanceof CatClass) {
            CatClass catClass = ((CategoryFactor) categoryResult.getFactor())
                    .getClassByValueIdx(((int) categoryResult.getValue()));
            return RtPerfectSpread.getColorToString(catClass.getColor());
        }
        return RtPerfectSpread.getColorToString(Color.red);
    }

    public int getIndex() {
        return subIndex != null ? subIndex : node.getIndex();
    }

    /**
     * Normalises the raw field whether or not the result is missing.
     */
    public float getNormalisedFloatValue(MinMax minMax) {
        return minMax.normalise(value);
    }
}
