/*
 * Contract for form fields whose label, value and unit widths, value and display format callers
 * set.
 */
package se.telsatia.breeze.frontend.common.swing;

public interface BreezeFieldInterface {
    void setLabelWidth(int width);
    void setValueWidth(int width);
    void setUnitLabelWidth(int width);

    void setValue(Object value);

    void setFormat(BreezeInputFieldHelper.Format format);
}
