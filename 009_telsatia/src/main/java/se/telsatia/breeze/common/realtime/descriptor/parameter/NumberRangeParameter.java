/*
 * A range parameter that keeps its value twice: as the MinMax setValues and as the text held by
 * TextParameter. The constructor, parse and setValue update both copies, so getValueStr and
 * getSetValues stay in step. save writes the range formatted from setValues, not the raw text.
 * rangeMinMax and decimalFactor are only stored here and exposed through the Lombok getters.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * Creates a parameter that can be used to define a range of numbers.
 */
@Getter
public class NumberRangeParameter extends TextParameter {
    private final MinMax rangeMinMax;
    private MinMax setValues;
    private final float decimalFactor;

    public NumberRangeParameter(String name, String aliasName,
                                MinMax setValues, String usage, MinMax rangeMinMax, float decimalFactor) {
        super(name, aliasName, setValues.formatRange(), usage);
        this.rangeMinMax = rangeMinMax;
        this.setValues = setValues;
        this.decimalFactor = decimalFactor;
    }

    /**
     * Updates the range and the text value inherited from the parent class, so getValueStr
     * matches the parsed range.
     */
    public void parse(Node rtItem) {
        String data = rtItem.getTextContent();
        if (data != null) {
            // The text is parsed into a MinMax before the inherited text is set.
            setValues = new MinMax(data);
            super.setValue(data);
        }
    }

    /**
     * Null is rejected with false and neither copy changes. Any other object is first turned into
     * its string form, parsed into a MinMax, and then passed to the text setter.
     */
    @Override
    public boolean setValue(Object newValue) {
        if (newValue != null) {
            setValues = new MinMax(newValue.toString());
            return super.setValue(newValue);
        }
        return false;
    }

    @Override
    public Element save(Element parent) {
        Element element = XmlParserHelper.addElement(parent, "param");
        XmlParserHelper.setAttribute(element, "name", getName());
        if (setValues != null) {
            element.setTextContent(setValues.formatRange());
        }
        return element;
    }

}
