/*
 * Parses a param element holding 0.2;0.8 into a range parameter whose default and bounds are 0 to
 * 1, and checks that its text value shows the parsed range.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * A range read from a workflow file shows that range as its text value.
 */
public class NumberRangeParameterTest {

    @Test
    public void aParsedRangeIsItsTextValue() {
        Element param = XmlParserHelper.createXMLdoc().createElement("param");
        param.setTextContent("0.2;0.8");
        NumberRangeParameter range = new NumberRangeParameter("range", "Range", new MinMax(0f, 1f), "", new MinMax(0f, 1f), 100);

        range.parse(param);

        // The text must be the element's own text, not the default range of 0 to 1 given to the
        // constructor.
        assertEquals("0.2;0.8", range.getValueStr());
    }
}
