/*
 * Shows a duration as three labelled spinners for hours, minutes and seconds, and reports the
 * combined value as a Time through a callback. Each inner spinner feeds one shared change
 * listener, which rebuilds the whole Time from all three spinners and passes it on. A programmatic
 * setValue splits a Time into the three spinners while the settingValue flag holds back the
 * callback, so each spinner change during that split is not reported. setValueAndTrigger sets the
 * value quietly and then reports the final value once.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

/**
 * A spinner box with hours, minutes, seconds
 */
public class BreezeTimeSpinner extends JPanel {
    private final LabelTimeSpinner hourSpinner;
    private final LabelTimeSpinner minSpinner;
    private final LabelTimeSpinner secSpinner;

    /**
     * True only while setValue is writing the spinners, so the shared listener skips the three or
     * more intermediate change events this causes.
     */
    private boolean settingValue = false;
    private final TimeChangedCallback callback;

    public interface TimeChangedCallback {
        void changed(final Time time);
    }

    /**
     * Sets the spinners without per-spinner callbacks, then fires the callback once with the value
     * read back from the spinners, not the Time passed in.
     */
    public void setValueAndTrigger(final Time time) {
        setValue(time);
        callback.changed(getValue());
    }

    /**
     * One label plus one numeric spinner, laid out side by side; the model holds doubles from 0 to
     * max in steps of 1, and getValue truncates them to int.
     */
    private static class LabelTimeSpinner extends JPanel {

        private final SpinnerNumberModel spinnerNumberModel;
        private final BreezeSpinner spinner;
        private final BreezeLabel label;

        public LabelTimeSpinner(final String name, final int max, final ChangeListener changeListener) {
            super(new GridBagLayout());
            setOpaque(false);

            this.add(label = new BreezeLabel(name, false, 14),
                    GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0)));
            spinner = new BreezeSpinner(spinnerNumberModel = new SpinnerNumberModel(0.0, 0.0, max, 1.0));
            this.add(spinner, GridBagHelper.create(1, 0, new Insets(0, 10, 0, 0)));

            spinner.addChangeListener(changeListener);
        }

        /**
         * Takes a double so the model keeps Double values, the same type as its Double bounds; int
         * arguments widen here.
         */
        public void setValue(final double value) {
            spinnerNumberModel.setValue(value);
        }

        public int getValue() {
            return ((Number) spinnerNumberModel.getValue()).intValue();
        }

        /**
         * Keeps the label's current preferred height and changes only its width, so several
         * spinner rows can share one label column.
         */
        public void setLabelWidth(final int width) {
            label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
        }

        @Override
        public void setEnabled(final boolean enabled) {
            super.setEnabled(enabled);
            label.setEnabled(enabled);
            spinner.setEnabled(enabled);

            // Besides disabling, the spinner background switches between two theme label colours
            // so the disabled state is visible.
            final BreezeTheme instance = BreezeTheme.getInstance();
            if (!enabled)
                spinner.setBackground(instance.getLabelForegroundMoreDifuse());
            else
                spinner.setBackground(instance.getLabelForeground());
        }
    }

    public BreezeTimeSpinner(final TimeChangedCallback callback) {
        super(new GridBagLayout());
        this.callback = callback;
        setOpaque(false);
        // Every spinner change rebuilds the full Time from all three spinners, so the callback
        // always gets the total, not just the field that moved.
        final ChangeListener changeListener = c -> {
            if (!settingValue)
                callback.changed(getValue());
        };
        // Hours may go up to 100000; minutes and seconds are each capped at 60.
        this.add(hourSpinner = new LabelTimeSpinner("Hour", 100_000, changeListener),
                GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0)));
        this.add(minSpinner = new LabelTimeSpinner("Min", 60, changeListener), GridBagHelper.create(1, 0, new Insets(0, 12, 0, 0)));
        this.add(secSpinner = new LabelTimeSpinner("Sec", 60, changeListener), GridBagHelper.create(2, 0, new Insets(0, 12, 0, 0)));
    }


    public void setHourLabelWidth(final int width) {
        hourSpinner.setLabelWidth(width);
    }


    /**
     * Zeroes all three spinners first so fields not written below do not keep old values. For 125
     * s: mins is 2, under 60, so sec is 5 and min is 2. For 3661 s: mins is 61 and hours is 1,
     * leftOver is 61, giving 1 h 1 min 1 s.
     */
    public void setValue(final Time time) {
        settingValue = true;
        try {
            secSpinner.setValue(0);
            minSpinner.setValue(0);
            hourSpinner.setValue(0);

            // Milliseconds become whole seconds; any remainder below one second is dropped.
            int value = (int) (time.ms / 1_000L);
            if (value < 60) { // less than one minute. Populate seconds
                secSpinner.setValue(value);
                return;
            }

            int mins = value / 60;
            if (mins < 60) { // less than one hour, populate min and seconds
                secSpinner.setValue(value % 60);
                minSpinner.setValue(mins);
                return;
            }

            // hour, min, seconds
            int hours = mins / 60;
            hourSpinner.setValue(hours);

            final int leftOver = value - (hours * 3600);
            final int leftOverMins = leftOver / 60;

            secSpinner.setValue(leftOver % 60);
            minSpinner.setValue(leftOverMins);
        } finally {
            // Runs on the early returns too, so the listener is always re-enabled.
            settingValue = false;
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        hourSpinner.setEnabled(enabled);
        minSpinner.setEnabled(enabled);
        secSpinner.setEnabled(enabled);
    }

    /**
     * Reverses setValue: 1 h, 1 min and 1 s give 3600 + 60 + 1 = 3661 seconds.
     */
    public Time getValue() {
        final int seconds = hourSpinner.getValue() * 3600
                + minSpinner.getValue() * 60
                + secSpinner.getValue();
        return new Time.Seconds(seconds);
    }

    /**
     * Demo
     */
    public static void main(final String[] args) {
        final JFrame f = new JFrame();
        f.setTitle("Breeze Time Spinner");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setSize(400, 100);
        // The demo prints each reported Time and starts at 3661 seconds, shown as 1 h 1 min 1 s.
        final BreezeTimeSpinner spinner = new BreezeTimeSpinner(System.out::println);
        spinner.setValue(new Time.Seconds(3661));
        spinner.setEnabled(true);
        f.getContentPane().add(spinner, BorderLayout.CENTER);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}
