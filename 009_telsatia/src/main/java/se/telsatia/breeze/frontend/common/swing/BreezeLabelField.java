/*
 * Shows a name and value pair as two themed BreezeLabels in a BreezeLabelFieldPanel. The name
 * takes a fixed width and the value fills the rest. Each shorter constructor passes its defaults
 * on to the full constructor.
 */
package se.telsatia.breeze.frontend.common.swing;

import lombok.Getter;

import se.telsatia.map.common.NiceDataFormat;

public class BreezeLabelField extends BreezeLabelFieldPanel {


    private final BreezeLabel nameLabel = new BreezeLabel("Name");
    /**
     * Lombok generates getValueLabel().
     */
    @Getter
    private final BreezeLabel valueLabel = new BreezeLabel("Value");

    public BreezeLabelField() {
        this("Name", 140, "Value", 0);
    }

    public BreezeLabelField(String name, int widthName, String value, int widthValue) {
        // Defaults are inset 20, height 20 and font size 14 for both labels.
        this(name, widthName, 20, value, widthValue, 20, 14);
    }

    public BreezeLabelField(String name, int widthName, int insetField, String value, int widthValue, int height, int fontSize) {
        this(name, widthName, insetField, value, widthValue, height, fontSize, fontSize);
    }

    public BreezeLabelField(String name, int widthName, int insetField, String value, int widthValue, int height, int fontSizeName, int fontSizeValue) {
        super(height);
        // The components must be registered before setLabelWidth and setValueWidth, which size
        // them.
        setLabel(nameLabel);
        setField(valueLabel, insetField);
        setLabelWidth(widthName);
        nameLabel.setFontSize(fontSizeName);
        nameLabel.setText(name);
        setValueWidth(widthValue);
        valueLabel.setText(value);
        valueLabel.setFontSize(fontSizeValue);

        final BreezeTheme theme = BreezeTheme.getInstance();
        nameLabel.setForeground(theme.getLabelForeground());
        valueLabel.setForeground(theme.getLabelForeground());
    }

    /**
     * setText and getText act on the name label. The value goes through setValue and getValue.
     */
    public void setText(String name) {
        nameLabel.setText(name);
    }

    public String getText() {
        return nameLabel.getText();
    }


    public void setValue(String value) {
        valueLabel.setText(value);
    }

    public void setValue(double value) {
        // Numbers are turned into text by NiceDataFormat before display.
        valueLabel.setText(NiceDataFormat.toString(value));
    }

    public String getValue() {
        return valueLabel.getText();
    }

    /**
     * Gives both labels the same size, while the full constructor allows two different sizes.
     */
    public void setFontSize(int size) {
        nameLabel.setFontSize(size);
        valueLabel.setFontSize(size);
    }

    public void setNameHorizontalAlignment(int align) {
        nameLabel.setHorizontalAlignment(align);
    }

    public void setFontStyle(int val) {
        nameLabel.setFontStyle(val);
        valueLabel.setFontStyle(val);
    }
}
