/*
 * Asks for confirmation before cropping samples into new measurements and collects the options for
 * it: padding in pixels, whether to keep the full width, and whether to delete the original
 * measurement. updateBounds applies the padding and full-width options to a sample's crop
 * rectangle, using the sample's pixel width and frame count as limits.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;

import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;

public class CropSamplesPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {
    private final BreezeCheckBox deleteMeasurementCheckBox = new BreezeCheckBox("Delete original measurement after crop", false);
    private final BreezeCheckBox keepFullWidthCheckBox = new BreezeCheckBox("Keep full width", false);
    private final BreezeInputField.Number paddingInputField = new BreezeInputField.Number("Padding", "", 0.0, "px");

    public CropSamplesPanel(int measurementCount, int sampleCount) {
        BreezeTextArea text = new BreezeTextArea(4, false);
        // The measurement count is mentioned only when above 1. Example: 3 measurements and 7
        // samples read "crop (3) measurements and totally (7) samples"; one measurement reads
        // "crop (7) samples".
        String measurementText = measurementCount > 1 ? measurementCount + ") measurements and totally (" : "";
        text.setText("Are you sure that you want to crop (" + measurementText + sampleCount + ") samples into new measurements?");
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder());
        text.setTextBackground(BreezeTheme.getInstance().getPanelBackground());

        // Each component uses the current component count as its row, so they stack in the order
        // they are added.
        add(text, GridBagHelper.create(0, this.getComponentCount(), 1.0, 1.0, 1, new Insets(24, 12, 12, 12)));

        paddingInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        // Padding is validated to the range 0 to Integer.MAX_VALUE.
        paddingInputField.addValidator(new NumericMinMaxValidator(0, Integer.MAX_VALUE));
        add(paddingInputField, GridBagHelper.create(this.getComponentCount(), new Insets(12, 30, 0, 24)));
        add(keepFullWidthCheckBox, GridBagHelper.create(this.getComponentCount(), new Insets(12, 30, 0, 24)));

        add(deleteMeasurementCheckBox, GridBagHelper.create(this.getComponentCount(), new Insets(12, 30, 0, 24)));
    }

    @Override
    public Object getResult() {
        return null;
    }

    public boolean keepFullWidth() {
        return keepFullWidthCheckBox.isSelected();
    }

    public int getPadding() {
        return paddingInputField.getNumberInt();
    }

    public boolean isDeleteMeasurement() {
        return deleteMeasurementCheckBox.isSelected();
    }

    /**
     * Grows the crop by the padding on every side, then optionally widens it to the full sample
     * width. Example: x=5, width 10, padding 8 gives x=0 and width 26 (capped at the sample
     * width left from x). The left clamp does not reduce the width.
     */
    public Rectangle updateBounds(Rectangle boundsToCrop, RawHeader sampleRawHeader) {
        int sampleWidth = sampleRawHeader.pixelWidth().value;
        // The sample's height is its frame count, so y and height run along frames.
        int sampleHeight = sampleRawHeader.frameCount().value;
        boolean keepFullWidth = keepFullWidth();
        int padding = getPadding();
        // With zero padding the rectangle passes through unchanged.
        if (padding > 0) {
            int x = Math.max(0, boundsToCrop.x - padding);
            int y = Math.max(0, boundsToCrop.y - padding);
            boundsToCrop = new Rectangle(x, y,
                    Math.min(sampleWidth - x, boundsToCrop.width + 2 * padding), Math.min(sampleHeight - y, boundsToCrop.height + 2 * padding));
        }
        if (keepFullWidth) {
            // Full width replaces only x and width; the padded y and height are kept.
            boundsToCrop = new Rectangle(0, boundsToCrop.y, sampleWidth, boundsToCrop.height);
        }
        return boundsToCrop;
    }
}
