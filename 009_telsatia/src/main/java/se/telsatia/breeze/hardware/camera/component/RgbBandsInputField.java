/*
 * Panel pairing a free-text field of pseudo RGB bands with an Edit button. The button opens a
 * confirm dialog whose RgbBandPanel is seeded by parsing the field's current text. On confirm, the
 * chosen bands are formatted back into text and written into the same field that typed edits use.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;

public class RgbBandsInputField extends JPanel {

    private final BreezeInputField inputField;

    public RgbBandsInputField(BreezeFrame frame, String initial, TextActionEvent.TextActionListener changeListener) {
        super(new GridBagLayout());
        setOpaque(false);
        inputField = new BreezeInputField("Pseudo RGB bands", initial, "", BreezeInputFieldHelper.Format.OneRow);
        inputField.setUsage("Pseudo RGB bands for visualization (example: 40;80;120)");
        inputField.setLabelWidth(CollapsePanel.DefaultLabelWidth);
        inputField.addChangeListener(changeListener);
        inputField.reFormat();
        // The text field sits in column 0 and takes all spare width and height.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(inputField, gbc);

        // A fresh constraints object resets fill and weights, so the button in column 1 keeps its
        // natural size, sticks to the top and sits 5 pixels right of the field.
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(0, 5, 0, 0);

        // inputField.getValue() is read each time Edit is clicked, so the dialog starts from the
        // field's latest text, not from the initial value.
        add(EntryMainHelper.createSmallTextButton("Edit", () -> BreezeOptionDialog.showDialog(frame,
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                        .createConfig()
                        .setColor(BreezeType.Settings.getColor())
                        .setTitle("Set RGB bands")
                        .setText("")
                        .setCustomPanel(new RgbBandPanel(frame,
                                RgbBands.fromCommaSeparatedString(inputField.getValue()), null, null))
                        .setActionListener(event -> {
                            // The cast relies on the event carrying the RgbBandPanel that was set
                            // as the custom panel above.
                            RgbBands rgbBands = ((RgbBandPanel)event.getBreezeCustomPanel()).getRgbBands();
                            inputField.setTextAndTrigger(rgbBands.toCommaSeparatedString());
                        }))), gbc);
    }
}
