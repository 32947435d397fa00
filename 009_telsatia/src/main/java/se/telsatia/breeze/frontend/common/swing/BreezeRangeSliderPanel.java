/*
 * A two-thumb range slider for float values, with two numeric input fields kept in sync with it.
 * Floats are mapped onto the slider's integer scale by multiplying by decimalFactor and dividing
 * back when read. Slider moves update the fields. When a drag ends, the validators are rebuilt so
 * low cannot exceed high, the callback may adjust the range, and its result is written back to
 * both fields and the slider. Edits in the fields move the slider, and a flag stops that move from
 * overwriting the field being edited.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;

public class BreezeRangeSliderPanel extends JPanel {
    private final BreezeRangeSlider slider;
    private final BreezeInputField.Number lowValueField, highValueField;
    /**
     * Scale between user values and slider integers; with a factor of 10, a value of 0.2 sits at
     * slider position 2.
     */
    private final float decimalFactor;
    /**
     * True only while a field listener is moving the slider, so the slider listener skips
     * rewriting the fields.
     */
    private boolean changeFromInputField;
    private final SliderCallback callback;

    public BreezeRangeSliderPanel(float min, float max,
                                  float initLow, float initHigh,
                                  float decimalFactor, SliderCallback callback) {
        this(min, max, initLow, initHigh, decimalFactor, callback, BreezeInputFieldHelper.Format.TwoRows);
    }

    public BreezeRangeSliderPanel(float min, float max,
                                  float initLow, float initHigh,
                                  float decimalFactor, SliderCallback callback,
                                  BreezeInputFieldHelper.Format format) {
        super(new GridBagLayout());
        setOpaque(false);
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        this.decimalFactor = decimalFactor;
        this.callback = callback;
        // Casting to int truncates toward zero, so values finer than 1/decimalFactor are cut off;
        // 0.25 with a factor of 10 becomes 2.
        int realMin = (int)(min * decimalFactor);
        int realMax = (int)(max * decimalFactor);
        int realInitLow = (int)(initLow * decimalFactor);
        int realInitHigh = (int)(initHigh * decimalFactor);
        slider = new BreezeRangeSlider(realMin, realMax, realInitLow, realInitHigh);
        // label setup
        lowValueField = new BreezeInputField.Number("", initLow, " ");
        lowValueField.setNumberField(true, min, max);
        lowValueField.addValidator(new NumericMinMaxValidator(min, max));
        highValueField = new BreezeInputField.Number("", initHigh, " ");
        highValueField.setNumberField(true, min, max);
        highValueField.addValidator(new NumericMinMaxValidator(min, max));
        // Must run after both fields exist, because the listeners it installs read and write them.
        initSlider(realInitLow, realInitHigh);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        lowValueField.getTextField().setPreferredSize(new Dimension(75 , 25));
        add(lowValueField, gbc);
        // TwoRows puts the low field at the top left and the high field at the top right, with the
        // slider below spanning both columns.
        if (format == BreezeInputFieldHelper.Format.TwoRows) {
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.anchor = GridBagConstraints.EAST;
            gbc2.gridx = 1;
            highValueField.getTextField().setPreferredSize(new Dimension(75 , 25));
            add(highValueField, gbc2);
        }
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.weightx = 1.0;
        gbc3.anchor = GridBagConstraints.WEST;
        gbc3.fill = GridBagConstraints.HORIZONTAL;
        // In OneRow no grid position is set, so the slider goes to the right of the low field and
        // takes the spare width because its weightx is 1.
        if (format == BreezeInputFieldHelper.Format.TwoRows) {
            gbc3.gridy = 1;
            gbc3.gridwidth = 2;
            gbc3.insets = new Insets(3, 4, 0, 4);
        }
        add(slider, gbc3);
        // In OneRow the high field is added last, so it lands to the right of the slider.
        if (format == BreezeInputFieldHelper.Format.OneRow) {
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.anchor = GridBagConstraints.EAST;
            highValueField.getTextField().setPreferredSize(new Dimension(75 , 25));
            add(highValueField, gbc2);
        }
    }

    private void initSlider(int lowInt, int highInt) {
        slider.setOrientation(BreezeRangeSlider.HORIZONTAL);
        slider.setValue(lowInt);
        slider.setUpperValue(highInt);
        slider.updateUI();
        // 添加监听器
        AtomicBoolean isUpdatingFields = new AtomicBoolean(false);
        slider.addChangeListener(e -> {
            if (isUpdatingFields.get()) return;
            float low = slider.getValue() / decimalFactor;
            float high = slider.getUpperValue() / decimalFactor;
            if (!changeFromInputField) {
                lowValueField.setValue(low);
                highValueField.setValue(high);
            }
            // The validators are rebuilt and the callback runs only once a drag is released, not
            // on every intermediate step.
            if (!((JSlider) e.getSource()).getValueIsAdjusting()) {
                highValueField.clearValidators();
                // The high field may not go below the current low value, and the low field may not
                // go above the current high value.
                highValueField.addValidator(new NumericMinMaxValidator(low, slider.getMaximum() / decimalFactor));
                lowValueField.clearValidators();
                lowValueField.addValidator(new NumericMinMaxValidator(slider.getMinimum() / decimalFactor, high));
                // The callback is called without a null check, so a panel must be given a non-null
                // callback. Example: range 0 to 100 with factor 1; releasing at 20 to 49 with a
                // callback that returns 19 to 49 shows 19.0 and 49.0 and moves the thumbs to 19
                // and 49.
                MinMax result = callback.onChange(new MinMax(low, high));
                isUpdatingFields.set(true);
                try {
                    // With factor 1 the result is shown as a whole number (still passed as a
                    // double); otherwise the float is kept.
                    lowValueField.setValue(decimalFactor == 1f ? (double) result.min().intValue() : result.min().floatValue());
                    highValueField.setValue(decimalFactor == 1f ? (double) result.max().intValue() : result.max().floatValue());
                    slider.setUpperValue((int) (result.max() * decimalFactor));
                    slider.setValue((int) (result.min() * decimalFactor));
                } finally { isUpdatingFields.set(false); }
            }
        });
        // Turns a typed value back into slider units and moves the lower thumb; the flag is set
        // around the move so the slider listener leaves the fields alone.
        lowValueField.addChangeListener(e -> {
            float value = lowValueField.getNumberFloat() * decimalFactor;
            changeFromInputField = true;
            slider.setValue((int) value);
            changeFromInputField = false;
        });
        // Same as the low field, but moves the upper thumb.
        highValueField.addChangeListener(e -> {
            float value = highValueField.getNumberFloat() * decimalFactor;
            changeFromInputField = true;
            slider.setUpperValue((int) value);
            changeFromInputField = false;
        });
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("Range Slider Example");
        new BreezeRangeSliderPanel(0f, 1f, 0.2f, 0.3f, 10f, (v) -> {
            System.out.println(v.formatRange());
            return new MinMax(v.min().floatValue() - 0.1f, v.max().floatValue());
        }, BreezeInputFieldHelper.Format.OneRow);
        // Shown panel: range 0 to 100 with factor 1; each released drag prints the range, and the
        // callback moves the minimum down by one.
        frame.add(new BreezeRangeSliderPanel(0f, 100f, 20f, 49f, 1f, (v) -> {
            System.out.println(v.formatRange());
            return new MinMax(v.min().floatValue() - 1f, v.max().floatValue());
        }, BreezeInputFieldHelper.Format.OneRow));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setPreferredSize(new Dimension(500, 150));
        frame.pack();
        frame.setLocationRelativeTo(null); // 居中显示
        frame.setVisible(true);
    }

    /**
     * The range returned replaces the slider and field values, so it must be non-null with a
     * non-null min and max.
     */
    public interface SliderCallback {
        /**
         * Called when the slider value changes.
         * @param range the current range
         * @return the new range
         */
        MinMax onChange(MinMax range);
    }
}
