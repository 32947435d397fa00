/*
 * Builds a one-row text field for pseudo RGB band values with a small Edit button to its right,
 * laid out by GridBagLayout. The text field holds the value and reports changes to the supplied
 * listener. The button parses the current text into RgbBands and opens a confirm dialog holding an
 * RgbBandPanel. The dialog's action listener writes the panel's bands back as text through
 * setTextAndTrigger, so the same listener sees edits made in the dialog.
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

public class RgbBandsInputField extends JPanel
{
    private final BreezeInputField inputField;

    public RgbBandsInputField(BreezeFrame frame, String initialValue, TextActionEvent.TextActionListener listener)
    {
        super(new GridBagLayout());

        setOpaque(false);

        // The unit argument is empty, so no unit is shown after the value.
        inputField = new BreezeInputField("Pseudo RGB bands", initialValue, "", BreezeInputFieldHelper.Format.OneRow);
        inputField.setUsage("Pseudo RGB bands for visualization (example: 40;80;120)");
        inputField.setLabelWidth(CollapsePanel.DefaultLabelWidth);
        inputField.addChangeListener(listener);
        // Called after the label width and listener are set, so the new width is applied to the
        // layout.
        inputField.reFormat();

        GridBagConstraints c = new GridBagConstraints();
        // The field fills its cell with both weights at 1, so it takes all spare space and the
        // button keeps its natural size.
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        add(inputField, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        // The button sits in the second column at the top of its cell with a 5-pixel left gap, so
        // it stays level with the field's first row if the field grows taller.
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(0, 5, 0, 0);
        add(EntryMainHelper.createSmallTextButton("Edit", () ->
        {
            // The text is parsed when the button is pressed, so the dialog always starts from the
            // field's current value.
            RgbBands bands = RgbBands.fromCommaSeparatedString(inputField.getValue());

            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(BreezeType.Settings.getColor()).setTitle("Set RGB bands").setText("")
                    .setCustomPanel(new RgbBandPanel(frame, bands, null, null)).setActionListener(evt ->
                    {
                        // The cast holds because the custom panel passed to this dialog is an
                        // RgbBandPanel.
                        RgbBands rgb = ((RgbBandPanel) evt.getBreezeCustomPanel()).getRgbBands();
                        // setTextAndTrigger is used instead of plain setting so the change
                        // listener passed to the constructor fires.
                        inputField.setTextAndTrigger(rgb.toCommaSeparatedString());
                    }));
        }), c);
    }

    /**
     * Gives callers direct access to the text field, for example to read or set its value.
     */
    public BreezeInputField getInputField()
    {
        return inputField;
    }

}
