/*
 * Builds a labelled input made of a description label, a BreezeTextField, a unit label and an
 * optional usage hint, placed by BreezeInputFieldHelper in one of two layouts. Most methods only
 * forward to the text field. The field's own logic is in update(), which merges description and
 * unit. In TwoRows the unit is shown in parentheses after the description and the unit label is
 * hidden; in OneRow the unit label stands on its own. Because the helper adds the usage label only
 * when it has text, a change of usage text needs a re-layout through setFormat, reFormat or
 * setUsageReFormat.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.util.Optional;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;
import se.telsatia.map.common.NiceDataFormat;

public class BreezeInputField extends JPanel implements BreezeFieldInterface {

  private final BreezeLabel descLabel = new BreezeLabel("Name");
  private final BreezeLabel unitLabel = new BreezeLabel("mm");
  private final BreezeLabel usageLabel = new BreezeLabel("", false, 12);
  private final BreezeTextField textField = new BreezeTextField();
  private BreezeInputFieldHelper.Format format = BreezeInputFieldHelper.Format.TwoRows;
  /**
   * Holds the plain description. descLabel may show it with the unit appended.
   */
  private String description;

  /**
   * Numeric field; every constructor requires at least one character.
   */
  public static class Number extends BreezeInputField {
    /**
     * Each constructor first runs the parent setup and only then turns on the minimum length and
     * numeric mode, so both hold however the parent set the value.
     */
    public Number(String name, String value, String unit) {
      super(name, value, unit);
      setMinlength(1);
      setNumberField(true);
    }

    public Number(String name, double value, String unit) {
      super(name, value, unit);
      setMinlength(1);
      setNumberField(true);
    }

    /**
     * Uses the re-layout variant, since the usage label is left out of the layout while its text
     * is empty.
     */
    public Number(String name, String usage, double value, String unit) {
      this(name, value, unit);
      setUsageReFormat(usage);
    }

    public Number(
        String name, double value, String unit, TextActionEvent.TextActionListener listener) {
      this(name, value, unit);
      addChangeListener(listener);
    }

    public Number(
        String name, double value, String unit, TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
      this(name, value, unit, format);
      addChangeListener(listener);
    }

    public Number(String name, double value, String unit, BreezeInputFieldHelper.Format format) {
      super(name, value, unit, format);
      setMinlength(1);
      setNumberField(true);
    }
  }

  /**
   * Lays out in TwoRows but does not call update, so the labels keep their initial "Name" and "mm"
   * text until setDescription or setUnit is called.
   */
  public BreezeInputField() {
    // Constructor without arguments
    BreezeInputFieldHelper.format(this, descLabel, textField, unitLabel, usageLabel, format);
  }

  public BreezeInputField(String name, String value, String unit) {
    this(name, value, unit, BreezeInputFieldHelper.Format.TwoRows);
  }

  /**
   * Goes through the no-argument constructor, so this form always uses TwoRows. For example, name
   * "Width" with unit "mm" shows "Width (mm)".
   */
  public BreezeInputField(String name, double value, String unit) {
    this();
    // Constructor with arguments
    setDescription(name);
    textField.setFormatedNumber(value);
    setUnit(unit);
    textField.setNumberField(true);
  }

  public BreezeInputField(String name, double value, String unit, BreezeInputFieldHelper.Format format) {
    this(name, NiceDataFormat.toString(value), unit, format);
  }

  public BreezeInputField(String name, String value, String unit, BreezeInputFieldHelper.Format format) {
    this(name, value, unit, null, format);
  }

  /**
   * format is stored before setDescription and setUnit run, because both call update, which reads
   * it to decide how to place the unit.
   */
  public BreezeInputField(
      String name, String value, String unit, TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
    // Constructor with arguments
    this.format = format;
    BreezeInputFieldHelper.format(this, descLabel, textField, unitLabel, usageLabel, format);

    setDescription(name);
    textField.setText(value);
    setUnit(unit);
    if (listener != null) {
      addChangeListener(listener);
    }
  }

  /**
   * The superclass constructor can call this override before the field initializers have run, so
   * each field may still be null here. The panel's own foreground is not changed.
   */
  @Override
  public void setForeground(Color c) {
    if (descLabel != null) {
      descLabel.setForeground(c);
    }
    if (textField != null) {
      textField.setForeground(c);
    }
    if (unitLabel != null) {
      unitLabel.setForeground(c);
    }
    if (usageLabel != null) {
      usageLabel.setForeground(c);
    }
  }

  /**
   * The helper removes all children and adds them again, then update re-applies the unit rule for
   * the new format.
   */
  @Override
  public void setFormat(BreezeInputFieldHelper.Format format) {
    this.format = format;
    BreezeInputFieldHelper.format(this, descLabel, textField, unitLabel, usageLabel, format);
    update();
  }

  public BreezeInputFieldHelper.Format getFormat() {
    return format;
  }

  public void reFormat() {
    setFormat(format);
  }

  public void setLabelForeground(Color foreground) {
    descLabel.setForeground(foreground);
    unitLabel.setForeground(foreground);
    usageLabel.setForeground(foreground);
  }

  public void setLabelFont(Font font) {
    descLabel.setFont(font);
  }

  public Color getLabelForeground() {
    return descLabel.getForeground();
  }

  public void setDescription(String text) {
    description = text;
    update();
  }

  /**
   * Returns the label's text, not the stored description. In TwoRows with unit "mm" this gives
   * "Width (mm)", not "Width".
   */
  public String getDescription() {
    return descLabel.getText();
  }

  /**
   * Uses value.toString(), so a null argument throws a NullPointerException.
   */
  @Override
  public void setValue(Object value) {
    setValue(value.toString());
  }

  public void setValue(double value) {
    textField.setFormatedNumber(value);
  }

  public void setValue(String text) {
    textField.setText(text);
  }

  public String getValue() {
    return textField.getText();
  }

  public int getValueInt() {
    return textField.getNumberInt();
  }

  /**
   * Only a zero-length text counts as empty, so a text of a single space is returned, not null.
   */
  public String getValueOrNull() {
    return isEmpty() ? null : textField.getText();
  }

  public void setDefaultValue(String value) {
    textField.setDefaultValue(value);
  }

  /**
   * Also resets the preferred width to 59, which overrides any width set earlier with
   * setValueWidth.
   */
  public void setValueHeight(int height) {
    textField.setMinimumSize(new Dimension(6, height));
    textField.setPreferredSize(new Dimension(59, height));
  }

  public int getValueHeight() {
    return textField.getPreferredSize().height;
  }

  public void addChangeListener(TextActionEvent.TextActionListener listener) {
    textField.addChangeListener(listener);
  }

  public void addTextKeyListener(KeyListener listener) {
    textField.addTextKeyListener(listener);
  }

  public void setUnit(String text) {
    unitLabel.setText(text);
    update();
  }

  /**
   * Example: description "Length" and unit "m" give "Length (m)" with a hidden unit label in
   * TwoRows, and "Length" plus a visible "m" label in OneRow. A blank unit such as " " adds no
   * parentheses in TwoRows, because of trim, but still shows the unit label in OneRow, because its
   * length is 1.
   */
  private void update() {
    if (format == BreezeInputFieldHelper.Format.TwoRows && !unitLabel.getText().trim().isEmpty()) {
      descLabel.setText(description + " (" + unitLabel.getText() + ")");
    } else {
      descLabel.setText(description);
    }
    unitLabel.setVisible(format == BreezeInputFieldHelper.Format.OneRow && unitLabel.getText().length() > 0);
  }

  public String getUnit() {
    return unitLabel.getText();
  }

  public double getNumber() {
    return textField.getNumber();
  }

  public float getNumberFloat() {
    return textField.getNumberFloat();
  }

  public int getNumberInt() {
    return textField.getNumberInt();
  }

  /**
   * Checks length only, so whitespace counts as a value.
   */
  public boolean isEmpty() {
    return textField.getText().length() == 0;
  }

  public boolean hasValue() {
    return !isEmpty();
  }

  public void setNumberField(boolean enable) {
    textField.setNumberField(enable);
  }

  public void setNumberField(boolean enable, double min, double max) {
    textField.setNumberField(enable, min, max);
  }

  public void setEditable(boolean editable) {
    textField.setEditable(editable);
  }

  /**
   * The unit and usage labels keep their enabled state.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    descLabel.setEnabled(enabled);
    textField.setEnabled(enabled);
  }

  public void setMinlength(int length) {
    textField.setMinlength(length);
  }

  public void addValidator(AbstractValidator validator) {
    textField.addValidator(validator);
  }

  public void clearValidators() {
    textField.ClearValidators();
  }

  public void setText(String text) {
    textField.setText(text);
  }

  public void requestFocusAndSelectAll() {
    textField.requestFocusAndSelectAll();
  }

  public void setAddKeyVisible(boolean visible) {
    textField.setAddKeyVisible(visible);
  }

  public void setTextAndTrigger(String d) {
    textField.setTextAndTrigger(d);
  }

  /**
   * Formats the number with RtDataFormat, while setValue(double) leaves the formatting to the text
   * field.
   */
  public void setValueAndTrigger(double d) {
    textField.setTextAndTrigger(RtDataFormat.toString(d));
  }

  public void triggerChange(boolean withPopupOnError) {
    triggerChange(withPopupOnError, false);
  }

  /**
   * Returns the text field's validation result, when it gives one, to the caller.
   */
  public Optional<ValidatorResult> triggerChange(boolean withPopupOnError, boolean smartMessage) {
    return textField.triggerChange(withPopupOnError, smartMessage);
  }

  public void resetTouchKeyboard() {
    textField.resetTouchKeyboard();
  }

  public void setEmptyText(String text) {
    textField.setEmptyText(text);
  }

  /**
   * Takes its height from the value field, so the label matches the row it labels.
   */
  @Override
  public void setLabelWidth(int width) {
    Dimension d = new Dimension(width, textField.getPreferredSize().height);
    descLabel.setPreferredSize(d);
    descLabel.setMinimumSize(d);
  }

  @Override
  public void setValueWidth(int width) {
    textField.setPreferredSize(new Dimension(width, textField.getPreferredSize().height));
  }

  /**
   * Only the text field gets the tooltip. The panel itself gets none.
   */
  @Override
  public void setToolTipText(String tooltipText) {
    textField.setToolTipText(tooltipText);
  }

  public BreezeLabel getLabel() {
    return descLabel;
  }

  public BreezeTextField getTextField() {
    return textField;
  }

  @Override
  public void setUnitLabelWidth(int width) {
    Dimension d = new Dimension(width, textField.getPreferredSize().height);
    unitLabel.setPreferredSize(d);
    unitLabel.setMinimumSize(d);
  }

  public BreezeLabel getUnitLabel() {
    return unitLabel;
  }

  /**
   * Does not re-lay out, so text set here stays hidden if the usage label was empty at the last
   * layout.
   */
  public void setUsage(String text) {
    usageLabel.setText(text);
  }

  public void setUsageReFormat(String text) {
    usageLabel.setText(text);
    reFormat();
  }

  public void setCrossPanelVisible(boolean visible) {
    textField.setCrossPanelVisible(visible);
  }

  public void setTriggerChangeOnCross(boolean triggerChangeOnCross) {
    textField.setTriggerChangeOnCross(triggerChangeOnCross);
  }
}
