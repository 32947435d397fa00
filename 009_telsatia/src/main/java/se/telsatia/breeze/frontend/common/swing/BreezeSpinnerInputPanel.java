/*
 * Wraps a NumberSpinner in a panel with a header, a usage label and a unit label, and hands their
 * placement to BreezeInputFieldHelper.format for the chosen Format. The shorter constructors chain
 * into the last one, defaulting to two rows, left-aligned numbers and no callback. Range, step and
 * value setters forward to the spinner, which clamps to its bounds and notifies its registered
 * callbacks. The stored format lets later label changes re-run the same layout.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

public class BreezeSpinnerInputPanel extends JPanel {
    private final BreezeSpinner.NumberSpinner spinner;
    private final BreezeLabel descLabel;
    private final BreezeLabel unitLabel;
    private final BreezeLabel usageLabel;
    /**
     * Kept so setUsage can rebuild the layout without the caller passing the format again.
     */
    private BreezeInputFieldHelper.Format format;

    public BreezeSpinnerInputPanel(
            String header,
            String numericLabel,
            float min,
            float max,
            float step,
            float value,
            String unitLabel
    ) {
        this(
                header,
                numericLabel,
                min,
                max,
                step,
                value,
                unitLabel,
                null);
    }

    public BreezeSpinnerInputPanel(
            String header,
            String numericLabel,
            float min,
            float max,
            float step,
            float value,
            String unitLabel,
            BreezeComboBox.ItemCallback<Double> callback
    ) {
        this(
                header,
                numericLabel,
                min,
                max,
                step,
                value,
                BreezeInputFieldHelper.Format.TwoRows,
                BreezeSpinner.NumberInputLocation.LEFT,
                unitLabel,
                callback);
    }

    public BreezeSpinnerInputPanel(
            String header,
            String numericLabel,
            float min,
            float max,
            float step,
            float value,
            BreezeInputFieldHelper.Format format,
            BreezeSpinner.NumberInputLocation numberInputLocation,
            String unit) {
        this(
                header,
                numericLabel,
                min,
                max,
                step,
                value,
                format,
                numberInputLocation,
                unit,
                null);
    }

    public BreezeSpinnerInputPanel(
            String header,
            String numericLabel,
            float min,
            float max,
            float step,
            float value,
            BreezeInputFieldHelper.Format format,
            BreezeSpinner.NumberInputLocation numberInputLocation,
            String unit,
            BreezeComboBox.ItemCallback<Double> callback) {
        super(new GridBagLayout());
        this.format = format;
        setOpaque(false);
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        // The placeholder text is replaced by the header below, before the layout runs.
        this.descLabel = new BreezeLabel("Name");
        // The floats are widened to double, so the model's bounds are Double objects, which
        // BreezeSpinner's clamping and its setMinimum and setMaximum cast to.
        this.spinner = new BreezeSpinner.NumberSpinner(
                value,
                min,
                max,
                step,
                callback);
        this.unitLabel = new BreezeLabel("");
        this.usageLabel = new BreezeLabel("");
        descLabel.setText(header);
        this.usageLabel.setText(numericLabel);
        this.unitLabel.setText(unit);
        BreezeInputFieldHelper.format(
                this,
                descLabel,
                spinner,
                unitLabel,
                usageLabel,
                format);
        // Requires the spinner's default editor, because requireNonNull throws when there is no
        // text field.
        spinner.setNumberInputLocation(numberInputLocation);
    }

    /**
     * Throws IllegalArgumentException when min exceeds the current maximum. Shifting a 0 to 10
     * range up to 20 to 30 therefore needs setMax(30) before setMin(20). The current value is then
     * clamped into the new range.
     */
    public void setMin(float min) {
        spinner.setMinimum(min);
    }

    public void setMax(float max) {
        spinner.setMaximum(max);
    }

    /**
     * The value is re-checked against the bounds after the step changes.
     */
    public void setStep(float step) {
        spinner.setStep(step);
    }

    /**
     * The height follows the spinner's preferred height, 25 unless changed, so the label lines up
     * with the spinner.
     */
    public void setLabelWidth(int width) {
        descLabel.setPreferredSize(
                new Dimension(
                        width,
                        spinner.getPreferredSize().height
                )
        );
    }

    public void setFormat(
            BreezeInputFieldHelper.Format format
    ) {
        this.format = format;
        BreezeInputFieldHelper.format(
                this,
                descLabel,
                spinner,
                unitLabel,
                usageLabel,
                format);
    }

    public void setUsageWidth(int width) {
        usageLabel.setPreferredSize(
                new Dimension(
                        width,
                        spinner.getPreferredSize().height
                )
        );
    }

    /**
     * Re-runs the layout with the stored format after the text changes.
     */
    public void setUsage(String numericLabel) {
        this.usageLabel.setText(numericLabel);
        setFormat(format);
    }

    public void setUnitLabelWidth(int width) {
        unitLabel.setPreferredSize(
                new Dimension(
                        width,
                        spinner.getPreferredSize().height
                )
        );
    }

    /**
     * An empty string hides the label. The text must not be null, because isEmpty is called on it.
     */
    public void setUnit(String text) {
        this.unitLabel.setText(text);
        this.unitLabel.setVisible(!text.isEmpty());
    }

    public String getUnit() {
        return this.unitLabel.getText();
    }

    /**
     * Casts the editor to DefaultEditor, so a different editor type would raise a
     * ClassCastException.
     */
    public JFormattedTextField getTextArea() {
        return ((JSpinner.DefaultEditor) this.spinner.getEditor())
                .getTextField();
    }

    /**
     * Writes raw text. BreezeSpinner's formatter parses it later and reads commas as decimal
     * points.
     */
    public void setText(String text) {
        getTextArea().setText(text);
    }

    public void setValueWidth(int width) {
        spinner.setPreferredSize(
                new Dimension(
                        width,
                        spinner.getPreferredSize().height
                )
        );
    }

    public void addCallback(BreezeComboBox.ItemCallback<Double> callback) {
        spinner.addCallback(callback);
    }

    /**
     * Truncates toward zero, so 9.7 returns 9.
     */
    public int getValueInt() {
        return spinner.getValueInt();
    }

    /**
     * The value is clamped to the model bounds when read.
     */
    public double getValueDouble() {
        return spinner.getValueDouble();
    }

    public float getValueFloat() {
        return (float) spinner.getValueDouble();
    }

    /**
     * The header label of the field.
     */
    public BreezeLabel getLabel() {
        return descLabel;
    }

    /**
     * Does not call super, so the panel's own enabled flag is unchanged. The spinner's override
     * also toggles its arrow buttons.
     */
    public void setEnabled(boolean enabled) {
        this.spinner.setEnabled(enabled);
        this.usageLabel.setEnabled(enabled);
        this.unitLabel.setEnabled(enabled);
        this.descLabel.setEnabled(enabled);
    }

    /**
     * Widened to double so the model holds a Double. The change reaches the callbacks at once,
     * unless an arrow key is held, in which case they are debounced by 250 ms.
     */
    public void setValue(int value) {
        spinner.setValue((double) value);
    }

    public void setValue(double value) {
        spinner.setValue(value);
    }

    /**
     * Sets isUpdating around the write, which also skips clamping. A value outside the bounds
     * therefore stays in the model, while getValueDouble still clamps it on read.
     */
    public void setValueNoTrigger(double value) {
        spinner.setValueNoTrigger(value);
    }

    /**
     * The spinner's focus listener also schedules selectAll once focus is gained.
     */
    public void requestFocusAndSelectAll() {
        getTextArea().selectAll();
        getTextArea().requestFocus();
    }

    public static void main(String[] args) {
        // Ensure the demo runs on the EDT
        SwingUtilities.invokeLater(() -> {
            // Create a frame
            JFrame frame = new JFrame("BreezeSpinnerPanel Demo");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 300);
            frame.setLayout(new FlowLayout());

            // Create an instance of BreezeSpinnerInputPanel
            var button = new JButton("Click me");
            // Starts at 9 within 0 to 10. The later setMax(8f) clamps the value to 8 while
            // isUpdating is set, so System.out::println is not called for that change.
            var spinnerPanel = new BreezeSpinnerInputPanel(
                    "Description",
                    "usage",
                    0,
                    10,
                    0.1f,
                    9,
                    BreezeInputFieldHelper.Format.TwoRows,
                    BreezeSpinner.NumberInputLocation.LEFT,
                    "mm",
                    System.out::println
            );

            // Add the panel to the frame
            frame.add(spinnerPanel);

            // Example of updating the spinner after construction
            spinnerPanel.setMax(8f);
            frame.add(button);
            // Set frame visibility
            frame.setVisible(true);

        });
    }

}
