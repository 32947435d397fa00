/*
 * Arranges an input field's description, value, unit and usage parts in a GridBagLayout, either on
 * one row or on two rows. format removes every child of the panel first, so it can be called again
 * to switch layouts or to pick up a usage text that was added later. It also sets the fonts and
 * colours of the labels. The unit and usage labels may be null and are then skipped. The usage
 * label is placed only when it has text at the moment of the call.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BreezeInputFieldHelper {

    /**
     * OneRow places the description beside the value. TwoRows places it above the value.
     */
    public enum Format {
        OneRow,
        TwoRows,
    }

    public static void format(
            JPanel inputField,
            BreezeLabel descLabel,
            JComponent valueField,
            BreezeLabel unitLabel,
            BreezeLabel usageLabel,
            Format format) {
        inputField.setOpaque(false);
        inputField.setLayout(new GridBagLayout());
        inputField.removeAll();

        // The description uses 14 points on one row and 12 points when it sits above the value.
        descLabel.setFont(new Font("Tahoma", Font.PLAIN, format.equals(Format.OneRow) ? 14 : 12));

        if (unitLabel != null) {
            unitLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
            unitLabel.setForeground(BreezeTheme.getInstance().getLabelForeground());
        }

        if (usageLabel != null) {
            // Keeps the label's current font name but forces italic at 12 points.
            usageLabel.setFont(new Font(usageLabel.getFont().getFontName(), Font.ITALIC, 12));
            usageLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
        }

        if (format.equals(Format.OneRow)) formatOneRow(inputField, descLabel, valueField, unitLabel, usageLabel);
        else formatTwoRows(inputField, descLabel, valueField, unitLabel, usageLabel);
    }

    /**
     * Grid for OneRow: column 0 holds the description, column 1 the value and column 2 the unit,
     * with the usage hint in row 1 under the value.
     */
    private static void formatOneRow(
            JPanel inputField,
            BreezeLabel descLabel,
            JComponent valueField,
            BreezeLabel unitLabel,
            BreezeLabel usageLabel) {
        inputField.add(
                descLabel,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        0,
                        0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 10),
                        0,
                        0));
        // The value is the only cell with weight, so it takes all extra width and height.
        // NORTHWEST keeps it at the top left of that space.
        inputField.add(
                valueField,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        1,
                        1,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        if (unitLabel != null)
            inputField.add(
                    unitLabel,
                    new GridBagConstraints(
                            2,
                            0,
                            1,
                            1,
                            0,
                            0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 10, 0, 0),
                            0,
                            0));
        // Placed in column 1, so the hint lines up under the value rather than under the
        // description.
        if (usageLabel != null && usageLabel.getText().length() > 0)
            inputField.add(
                    usageLabel,
                    new GridBagConstraints(
                            1,
                            1,
                            1,
                            1,
                            0,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 0, 0, 0),
                            0,
                            0));
    }

    /**
     * Grid for TwoRows: the description spans both columns of row 0, the value and the unit share
     * row 1, and the usage hint is in row 2 under the value.
     */
    private static void formatTwoRows(
            JPanel inputField,
            BreezeLabel descLabel,
            JComponent valueField,
            BreezeLabel unitLabel,
            BreezeLabel usageLabel) {

        // The 20-pixel right inset keeps the description clear of the panel's right edge even
        // though it spans the unit column too.
        inputField.add(
                descLabel,
                new GridBagConstraints(
                        0,
                        0,
                        2,
                        1,
                        0,
                        0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 20),
                        0,
                        0));
        // The weight lets the value take all extra space. The 4-pixel top inset separates it from
        // the description above.
        inputField.add(
                valueField,
                new GridBagConstraints(
                        0,
                        1,
                        1,
                        1,
                        1,
                        1,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(4, 0, 0, 0),
                        0,
                        0));
        // Column 1 places the unit directly right of the value, with a 10-pixel gap.
        if (unitLabel != null)
            inputField.add(
                    unitLabel,
                    new GridBagConstraints(
                            1,
                            1,
                            1,
                            1,
                            0,
                            0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(4, 10, 0, 0),
                            0,
                            0));
        // Row 2, column 0 puts the hint under the value and not under the unit.
        if (usageLabel != null && usageLabel.getText().length() > 0)
            inputField.add(
                    usageLabel,
                    new GridBagConstraints(
                            0,
                            2,
                            1,
                            1,
                            0,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(4, 0, 0, 0),
                            0,
                            0));
    }
}
