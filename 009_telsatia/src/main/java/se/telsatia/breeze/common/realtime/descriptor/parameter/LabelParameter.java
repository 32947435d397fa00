/*
 * Text parameter with an empty default, no saved XML element because save returns null, and fixed
 * non-bold font size 12.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;

public class LabelParameter extends TextParameter {
    public LabelParameter(String name) {
        super(name, "");
    }

    @Override
    public Element save(Element parent) {
        return null;
    }

    public boolean isBold() {
        return false;
    }

    public int getFontSize() {
        return 12;
    }
}
