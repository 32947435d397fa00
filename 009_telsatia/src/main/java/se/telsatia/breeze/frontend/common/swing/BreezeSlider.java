/*
 * Builds a themed horizontal slider and a labelled row that pairs it with a numeric text field,
 * keeping the two in step. The slider holds only integers, so the row multiplies real values by a
 * slide multiplier on the way in and divides on the way out; a multiplier of 10 gives one decimal
 * place. Moving the slider updates the text and calls the callback once dragging ends. Typing
 * moves the slider and calls the callback at once, and a flag stops each listener from echoing the
 * other. An optional parity setting forces the scaled value to be odd or even, and a factory sizes
 * the row from a camera's remote property settings.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;

import lombok.Getter;

import se.telsatia.breeze.frontend.common.swing.validator.EvenPositiveNumberValidator;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.swing.validator.OddPositiveNumberValidator;
import se.telsatia.breeze.frontend.common.util.BreezeSliderUI;
import se.telsatia.breeze.hardware.camera.RemoteCameraSettings;

public class BreezeSlider extends JSlider {
  public enum Parity {
    ODD,
    EVEN,
    NONE
  }

  public interface SliderCallback {
    void onChange(float value);
  }

  /**
   * Returns null when the remote property is not available. When it exists but reports no limits,
   * returns a plain 0 to 100 row with multiplier 1.
   */
  public static BreezeSliderInputField getSliderWithMinAndMaxFromServer(
    RemoteCameraSettings settings,
    String name,
    String label,
    BreezeSlider.SliderCallback onStateChange,
    float value
  ) {
    var dataSettings = settings.getDataSettingsForProperty(name);
    if (!dataSettings.available()) return null;
    if (!dataSettings.hasSettings()) {
      return new BreezeSlider.BreezeSliderInputField(
        label,
        0,
        100,
        value,
        onStateChange
      );
    }

    // NaN limits fall back to 0 instead of being passed into the integer scaling.
    final float min = !dataSettings.min().isNaN() ? dataSettings.min() : 0;
    final float max = !dataSettings.max().isNaN() ? dataSettings.max() : 0;
    // A missing increment, or one below 1, switches to multiplier 10, so a range of 0 to 2.5
    // becomes slider units 0 to 25. An increment of 1 or more keeps whole units.
    final boolean useFloat =
      dataSettings.inc().isNaN() || dataSettings.inc() < 1;
    var slider = new BreezeSlider.BreezeSliderInputField(
      label,
      min,
      max,
      value,
      onStateChange,
      useFloat ? 10 : 1
    );
    // Tick spacing is the increment scaled into slider units, so an increment of 0.5 gives
    // spacing 5 when values are scaled by 10.
    if (!dataSettings.inc().isNaN()) {
      slider.getSlider().setSnapToTicks(true);
      slider.getSlider().setMinorTickSpacing(
        Math.round(dataSettings.inc() * (useFloat ? 10 : 1))
      );
    }
    // The empty 10-pixel right border keeps the row apart from whatever follows it.
    slider.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    return slider;
  }

  public BreezeSlider() {
    this(0, 100);
  }

  public BreezeSlider(int min, int max) {
    this(min, max, 25);
  }

  public BreezeSlider(int min, int max, int value) {
    super(min, max);
    setOpaque(false);
    setUI(new BreezeSliderUI(this));
    setBackground(BreezeTheme.getInstance().getPanelBackground());
    setRequestFocusEnabled(false);
    //Fixed height, width is left to the layout
    setPreferredSize(new Dimension(0, 12));
    setMinimumSize(new Dimension(0, 12));
  }

  /**
   * Places an optional label, the slider and the text field in one GridBag row. Only the slider
   * column has weight, so it takes any extra width.
   */
  public static class BreezeSliderInputField extends JPanel {
    private final BreezeTextField numberInputField;
    /**
     * True while the text field is pushing its value into the slider, so the slider listener does
     * not write back into the field or call the callback a second time.
     */
    private boolean changingTextField = false;
    @Getter
    private final BreezeSlider slider;
    /**
     * Null until setParity is called, and applyParity treats null like NONE.
     */
    private Parity parity;

    public BreezeSliderInputField(
      String text,
      float min,
      float max,
      float value,
      SliderCallback onStateChange
    ) {
      this(text, min, max, value, onStateChange, 1.0f);
    }

    public BreezeSliderInputField(
      String text,
      float min,
      float max,
      float value,
      SliderCallback onStateChange,
      float slideMultiplier
    ) {
      super(new GridBagLayout());

      setOpaque(false);

      // Casting truncates toward zero. With multiplier 10, min 0, max 10 and value 1.5, the slider
      // runs 0 to 100 and starts at 15.
      final int minInt = (int) (min * slideMultiplier);
      final int maxInt = (int) (max * slideMultiplier);
      final int valueInt = (int) (value * slideMultiplier);
      slider = new BreezeSlider(minInt, maxInt);
      slider.setValue(valueInt);

      numberInputField = new BreezeTextField();
      slider.addChangeListener(event -> {
        if (changingTextField) return;
        final int parityAdjusted = applyParity(slider.getValue());
        // A corrected value is written back and the handler returns. That setValue fires this
        // listener again with the legal value, and the second pass updates the field.
        if (parityAdjusted != slider.getValue()) {
          slider.setValue(parityAdjusted);
          return;
        } else {
          float newValue = parityAdjusted / slideMultiplier;
          numberInputField.setFormatedNumber(newValue);
          // The callback waits until the user releases the knob, while the text field follows
          // every intermediate position.
          if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            onStateChange.onChange(newValue);
          }
        }
      });

      numberInputField.setNumberField(true, min, max);
      // With multiplier 1 the initial text shows the value truncated to a whole number, matching
      // the integer slider.
      numberInputField.setFormatedNumber(
        slideMultiplier == 1.0f ? (double) (int) value : value
      );
      numberInputField.setBackground(
        BreezeTheme.getInstance().getPanelBackground()
      );
      numberInputField.addValidator(new NumericMinMaxValidator(min, max));
      numberInputField.setPreferredSize(new Dimension(75, 25));

      numberInputField.addChangeListener(event -> {
        changingTextField = true;
        // Typed values are truncated to the slider's resolution, so 1.57 at multiplier 10 becomes
        // unit 15 and value 1.5. The field is then rewritten with that value.
        int newValueInt = (int) (event.getValueFloat() * slideMultiplier);
        float newValue = newValueInt / slideMultiplier;

        // A value of the wrong parity leaves the slider and the callback untouched, yet the field
        // is still reformatted below.
        if (newValueInt == applyParity(newValueInt)) {
          //Only update if result of change would pass validator
          slider.setValue(newValueInt);
          onStateChange.onChange(newValue);
        }
        numberInputField.setFormatedNumber(newValue);
        changingTextField = false;
      });

      if (text != null) {
        var label = new BreezeLabel(text, false, 14);
        label.setPreferredSize(new Dimension(270, 18));
        add(
          label,
          new GridBagConstraints(
            0,
            0,
            1,
            1,
            0,
            0,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0
          )
        );
      }

      add(
        slider,
        new GridBagConstraints(
          1,
          0,
          1,
          1,
          1,
          1,
          GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0),
          0,
          0
        )
      );
      add(
        numberInputField,
        new GridBagConstraints(
          2,
          0,
          1,
          1,
          0,
          0,
          GridBagConstraints.WEST,
          GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0),
          0,
          0
        )
      );
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // Forwards the state so the slider follows the row.
      slider.setEnabled(enabled);
    }

    /**
     * Works on scaled slider units. A value of the wrong parity moves up by one, or down by one at
     * the maximum, so with ODD and maximum 10 the value 4 becomes 5 and 10 becomes 9.
     */
    private int applyParity(int value) {
      return switch (parity) {
        case null -> value;
        case ODD -> (value & 1) == 0 ? value + (value < slider.getMaximum() ? 1 : -1) : value;
        case EVEN -> (value & 1) != 0 ? value + (value < slider.getMaximum() ? 1 : -1) : value;
        case NONE -> value;
      };
    }

    /**
     * Null becomes NONE. The current value is corrected at once through the slider listener, which
     * updates the field and may call the callback. Each ODD or EVEN call adds another validator to
     * the text field, and earlier ones stay.
     */
    public void setParity(Parity parity) {
      this.parity = parity == null ? Parity.NONE : parity;
      slider.setValue(applyParity(slider.getValue()));
      if (parity == Parity.ODD) {
        numberInputField.addValidator(new OddPositiveNumberValidator());
      } else if (parity == Parity.EVEN) {
        numberInputField.addValidator(new EvenPositiveNumberValidator());
      }
    }
  }

  /**
   * Demo frame that stacks five rows in a one-column grid: snap, odd-only, even-only, a
   * one-decimal row with multiplier 10, and a range slider panel.
   */
  public static void main() {
    JFrame f = new JFrame("SLIDER");
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    final Container contentPane = f.getContentPane();

    contentPane.setBackground(
      BreezeTheme.getInstance().getPanelBackground()
    );
    contentPane.setLayout(new GridLayout(0, 1, 5, 5));

    final var snapBreezeSliderInputField = new BreezeSliderInputField(
      "Snap",
      0.0f,
      10.0f,
      1.0f,
      (value) -> System.out.println("Snap: " + value)
    );
    snapBreezeSliderInputField.getSlider().setSnapToTicks(true);

    final var oddBreezeSliderInputField = new BreezeSliderInputField(
      "Odd Only",
      0.0f,
      10.0f,
      1.0f,
      (value) -> System.out.println("Odd: " + value)
    );
    oddBreezeSliderInputField.getSlider().setSnapToTicks(true);
    // The start value 1 is already odd, so setParity leaves it unchanged.
    oddBreezeSliderInputField.setParity(Parity.ODD);

    final var evenBreezeSliderInputField = new BreezeSliderInputField(
      "Even Only",
      0.0f,
      10.0f,
      2.0f,
      (value) -> System.out.println("Even: " + value)
    );
    evenBreezeSliderInputField.getSlider().setSnapToTicks(true);
    evenBreezeSliderInputField.setParity(Parity.EVEN);

    var component1 = List.of(
      snapBreezeSliderInputField,
      oddBreezeSliderInputField,
      evenBreezeSliderInputField,
      new BreezeSliderInputField(
        "Decimal",
        0.0f,
        10.0f,
        1.5f,
        (value) -> System.out.println("Decimal: " + value),
        10f
      ),
      new BreezeRangeSliderPanel(
        0.0f,
        1.0f,
        0.2f,
        0.3f,
        10,
        breezeRangeSlider -> {
          System.out.println(breezeRangeSlider.formatRange());
          return breezeRangeSlider;
        },
        BreezeInputFieldHelper.Format.OneRow
      )
    );
    component1.forEach(contentPane::add);

    f.setSize(1000, 500);
    f.setLocationRelativeTo(null);
    f.setVisible(true);
  }
}
