package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import se.telsatia.map.common.SwingTimer;

/**
 * A custom {@link JSpinner} implementation with fine-tuned usability enhancements,
 * such as automatic selection of text on focus and synchronized formatting.
 */
public class BreezeSpinner extends JSpinner {

  /**
   * Horizontal alignment of the numeric text input.
   */
  public enum NumberInputLocation {
    LEFT, RIGHT
  }

  /**
   * Tracks if the component is currently updating its model to prevent recursive calls.
   */
  protected boolean isUpdating = false;

  /**
   * Tracks if the up or down arrow keys are currently pressed.
   */
  protected boolean isArrowKeyPressed = false;

  /**
   * Creates a new BreezeSpinner with the specified model.
   *
   * @param model the {@link SpinnerNumberModel} to use
   */
  public BreezeSpinner(SpinnerNumberModel model) {
    // The model must hold Double bounds: validateAndClampValue and setMinimum cast them to Double.
    super(model);
    this.setFont(new Font("Tahoma", Font.PLAIN, 14));
    var theme = BreezeTheme.getInstance();
    setBorder(BorderFactory.createLineBorder(theme.getPanelBackground150()));
    setBackground(theme.getPanelBackground());
    setForeground(theme.getLabelForeground());
    this.setPreferredSize(new Dimension(100, 25));
    if (getTextField() instanceof JFormattedTextField textField) {
      // US format parses "." as decimal point, and stringToValue turns "," into "." so both
      // separators are accepted; grouping is off so "1,5" cannot be read as 15.
      NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
      format.setGroupingUsed(false);
      NumberFormatter formatter = new NumberFormatter(format) {
        @Override
        public Object stringToValue(String text) throws ParseException {
          if (text != null) {
            text = text.replace(',', '.');
          }
          return super.stringToValue(text);
        }
      };
      // Allowing invalid text lets partial input such as "1." stay while typing.
      formatter.setAllowsInvalid(true);
      formatter.setValueClass(Double.class);
      textField.setFormatterFactory(new DefaultFormatterFactory(formatter));
      textField.setBackground(theme.getPanelBackground());
      textField.setForeground(theme.getLabelForeground());
      textField.setCaretColor(theme.getLabelForeground());
      textField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      textField.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            // Selection is deferred because the focus handling that follows would otherwise clear
            // it.
            SwingUtilities.invokeLater(textField::selectAll);
          }
        }
      );
      textField.setFocusable(true);
      // Arrow key state is read by NumberSpinner to debounce callbacks while a key is held.
      textField.addKeyListener(new KeyListener() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            isArrowKeyPressed = true;
          }
        }

        @Override
        public void keyReleased(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            isArrowKeyPressed = false;
          }
        }

        @Override
        public void keyTyped(KeyEvent e) {

        }
      });
    }
    this.addChangeListener(this::validateAndClampValue);

  }

  private JFormattedTextField getTextField() {
    if (getEditor() instanceof DefaultEditor) {
      return ((DefaultEditor) getEditor()).getTextField();
    }
    return null;
  }

  /**
   * Clamps the value back into min..max after any change; isUpdating blocks the recursion its own
   * setValue would cause. A value that cannot be read as a number resets to the minimum.
   */
  private void validateAndClampValue(ChangeEvent ignoredE) {
    if (isUpdating) return;
    isUpdating = true;
    try {
      SpinnerNumberModel model = (SpinnerNumberModel) getModel();
      Double min = (Double) model.getMinimum();
      Double max = (Double) model.getMaximum();
      try {
        double current = ((Number) getValue()).doubleValue();
        if (current < min) setValue(min);
        else if (current > max) setValue(max);
      } catch (Exception e) {
        setValue(model.getMinimum());
      }
      if (getTextField() instanceof JFormattedTextField textField) {
        // The caret is moved to the end after the text field has reformatted.
        if (textField.hasFocus()) {
          SwingUtilities.invokeLater(
            () -> textField.setCaretPosition(textField.getText().length())
          );
        }
      }
    } finally {
      isUpdating = false;
    }
  }

  public void setMinimum(float min) {
    SpinnerNumberModel model = (SpinnerNumberModel) getModel();
    if (min > (Double) model.getMaximum()) {
      throw new IllegalArgumentException(
        "Minimum cannot be greater than maximum. Min:" +
        min +
        " Max:" +
        model.getMaximum()
      );
    }
    // isUpdating is cleared before the clamp call, or that call would return at once and skip the
    // clamp.
    isUpdating = true;
    try {
      model.setMinimum((double) min);
    } finally {
      isUpdating = false;
      validateAndClampValue(null);
    }
  }

  public void setMaximum(float max) {
    SpinnerNumberModel model = (SpinnerNumberModel) getModel();
    if (max < (Double) model.getMinimum()) {
      throw new IllegalArgumentException(
        "Maximum cannot be less than minimum. Max:" +
        max +
        " Min:" +
        model.getMinimum()
      );
    }
    isUpdating = true;
    try {
      model.setMaximum((double) max);
    } finally {
      isUpdating = false;
      validateAndClampValue(null);
    }
  }

  /**
   * Sets the step size for incrementing/decrementing the value.
   *
   * @param step the increment value
   */
  public void setStep(float step) {
    SpinnerNumberModel model = (SpinnerNumberModel) getModel();
    isUpdating = true;
    try {
      model.setStepSize((double) step);
    } finally {
      isUpdating = false;
      validateAndClampValue(null);
    }
  }

  /**
   * Sets the horizontal alignment of the numeric text input (Left or Right).
   *
   * @param location the {@link NumberInputLocation}
   */
  public void setNumberInputLocation(NumberInputLocation location) {
    // Throws if the editor is not a DefaultEditor, since there is then no text field to align.
    Objects
      .requireNonNull(getTextField())
      .setHorizontalAlignment(
        location == NumberInputLocation.LEFT ? JTextField.LEFT : JTextField.RIGHT
      );
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    updateButtonVisibility();
  }

  /**
   * Keeps the arrow buttons synchronized with the spinner's enabled state.
   */
  private void updateButtonVisibility() {
    // The arrow buttons are direct children of the spinner, so they are enabled with it here.
    for (var comp : this.getComponents()) {
      if (comp instanceof JButton) {
        comp.setEnabled(isEnabled());
      }
    }
  }

  /**
   * Pre-configured spinner for percentage values [0.0, 1.0].
   */
  public static class PercentSpinner extends NumberSpinner {

    /**
     * Creates a new PercentSpinner.
     *
     * @param value    initial value
     * @param callback callback for value changes
     */
    public PercentSpinner(double value, BreezeComboBox.ItemCallback<Double> callback) {
      super(value, 0.0, 1.0, 0.01d, callback);
    }
  }

  /**
   * Pre-configured spinner for generic numeric use with added callback support and debouncing.
   */
  public static class NumberSpinner extends BreezeSpinner {

    private final List<BreezeComboBox.ItemCallback<Double>> callbacks = new ArrayList<>();
    // Debounces callbacks while an arrow key is held down
    private final SwingTimer changeTimer = new SwingTimer(
      250,
      e -> sendCallback(),
      false
    );

    /**
     * Creates a new NumberSpinner.
     *
     * @param value    initial value
     * @param min      minimum allowed value
     * @param max      maximum allowed value
     * @param stepSize increment/decrement step
     * @param callback initial callback for value changes
     */
    public NumberSpinner(
      double value,
      double min,
      double max,
      double stepSize,
      BreezeComboBox.ItemCallback<Double> callback
    ) {
      super(new SpinnerNumberModel(value, min, max, stepSize));
      // Each change reaches listeners in the order added, after the base clamp listener;
      // isUpdating is checked so clamps and setValueNoTrigger fire no callback.
      setValue(value);
      addChangeListener(e -> {
        if (isUpdating) return;
        // While an arrow key is held, each step restarts the 250 ms timer, so only the value 250
        // ms after the last step is sent; other changes stop any pending timer and send at once.
        if (isArrowKeyPressed) {
          changeTimer.restart();
        } else {
          changeTimer.stop();
          sendCallback();
        }
      });
      if (callback != null) {
        addCallback(callback);
      }
    }

    public void addCallback(BreezeComboBox.ItemCallback<Double> callback) {
      callbacks.add(callback);
    }

    /**
     * Broadcasts the current value to all registered callbacks.
     */
    private void sendCallback() {
      // The value is clamped once and the same number goes to every callback, in the order added.
      final var value = getValueDouble();
      for (var callback : callbacks) {
        callback.onItem(value);
      }
    }

    /**
     * Sets the spinner value without triggering any registered callbacks.
     *
     * @param value the new value to set
     */
    public void setValueNoTrigger(double value) {
      try {
        isUpdating = true;
        this.setValue(value);
      } finally {
        isUpdating = false;
      }
    }

    /**
     * Returns the current value as an integer.
     *
     * @return the value as int
     * @throws ClassCastException if the value is not a {@link java.lang.Number}
     */
    public int getValueInt() {
      if (getValue() instanceof Number number) {
        return number.intValue();
      }
      throw new ClassCastException(
        "Unsupported number type: " + getValue().getClass().getName()
      );
    }

    /**
     * Returns the current value as a double, clamped to the model's bounds.
     *
     * @return the clamped value as double
     * @throws ClassCastException if the model is not a {@link SpinnerNumberModel}
     */
    public double getValueDouble() {
      // Clamps again on read, so a value set while isUpdating blocked the clamp listener still
      // comes back inside the bounds.
      if (getModel() instanceof SpinnerNumberModel model) {
        final var currentValue = ((Number) getValue()).doubleValue();
        return Math.max(
          ((Number) model.getMinimum()).doubleValue(),
          Math.min(((Number) model.getMaximum()).doubleValue(), currentValue)
        );
      }
      throw new ClassCastException(
        "Unsupported number type: " + getValue().getClass().getName()
      );
    }
  }
}
