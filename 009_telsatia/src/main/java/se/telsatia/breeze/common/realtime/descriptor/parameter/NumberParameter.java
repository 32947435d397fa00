/*
 * Numeric parameter that holds a Number which may be a Double or a Float, depending on which
 * setter or parse produced it, or null when it has no value. The boxed type controls output:
 * getValueStr passes 20 to RtDataFormat for a Double and 6 otherwise, and save writes a Float as a
 * float. The MinMax bounds are stored, and in this class they are only returned by getMinMax.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class NumberParameter extends AbstractParameter {
    /**
     * Adds no behavior; it only gives the parameter a separate type.
     */
    public static class WorkflowUnitParameter extends NumberParameter {
        public WorkflowUnitParameter(String parameterName, String name, double def, String usage) {
            super(parameterName, name, def, usage);
        }
    }

    /**
     * Null means no value. getNodeString, getValue, getValueFloat and getValueInt dereference it,
     * so they need hasValue to be true.
     */
    private Number mValue = null;
    private final MinMax mMinMax;
    private int priority;

    public NumberParameter(String name, String aliasName, double def, String usage) {
        // Default bounds are 0 to Integer.MAX_VALUE.
        this(name, aliasName, def, usage, new MinMax(0, Integer.MAX_VALUE));
    }

    public NumberParameter(String name, String aliasName, double def, String usage,
                           MinMax minMax) {
        super(name, aliasName, usage, "");
        // The double default is boxed as a Double.
        mValue = def;
        mMinMax = minMax;
    }

    public void clearValue() {
        mValue = null;
    }

    public String getNodeString() {
        return RtDataFormat.toString(mValue.doubleValue());
    }

    public double getValue() {
        return mValue.doubleValue();
    }

    @Override
    public Object getValueObj() {
        return mValue;
    }

    public float getValueFloat() {
        return mValue.floatValue();
    }

    public int getValueInt() {
        return mValue.intValue();
    }

    /**
     * Returns an empty string when no value is set.
     */
    public String getValueStr() {
        if (hasValue()) {
            if (mValue instanceof Double) {
                return RtDataFormat.toString(mValue.doubleValue(), 20);
            }
            return RtDataFormat.toString(mValue.doubleValue(), 6);

        }
        return "";
    }

    public boolean hasValue() {
        return mValue != null;
    }

    /**
     * Converts the element text with RtDataFormat.toNumber. Null text leaves the current value
     * unchanged.
     */
    @Override
    public void parse(Node rtItem) {
        String data = rtItem.getTextContent();
        if (data != null) {
            mValue = RtDataFormat.toNumber(data);
        }
    }

    /**
     * Always writes a param element with the name attribute. The value is written only when it is
     * present: a Float keeps float precision and every other Number is written as a double.
     */
    @Override
    public Element save(Element parent) {
        Element element = XmlParserHelper.addElement(parent, "param");
        XmlParserHelper.setAttribute(element, "name", getName());
        if (mValue != null) {
            if (mValue instanceof Float) {
                Float number = (Float) mValue;
                XmlParserHelper.setValue(element, number.floatValue());
            } else {
                XmlParserHelper.setValue(element, mValue.doubleValue());
            }
        }
        return element;
    }

    /**
     * Choosing this overload or the double one decides the boxed type, and with it how getValueStr
     * and save format the value.
     */
    public void setValue(float value) {
        mValue = value;
    }

    public void setValue(double value) {
        mValue = value;
    }

    /**
     * Text that is not a number stores 0.0 rather than clearing the value to null.
     */
    public void setValueStr(String property) {
        if (RtDataFormat.isNumber(property)) {
            mValue = RtDataFormat.toNumber(property);
        } else {
            mValue = 0.0;
        }
    }

    public MinMax getMinMax() {
        return mMinMax;
    }

    /**
     * Returning true lets changes to a number propagate to child nodes.
     */
    @Override
    public boolean updateParameterRecursive() {
        return true;
    }

    @Override
    public boolean updateParameterRecursive(FunctionTreeNode owningNode, FunctionTreeNode newLeaf) {
        return true;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
