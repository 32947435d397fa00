/*
 * Pairs a labelled input field with a small edit button on its right; clicking the button calls
 * showDialog with the frame and this field. The format chosen at construction decides how far down
 * the button sits. The format must be non-null, since equals is called on it.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;

public class BreezeTextEditButtonField extends JPanel {

    private final BreezeInputField inputField;
    private final BreezeButton editButton;

    public BreezeTextEditButtonField(BreezeFrame frame, String title, String usageText, String text, TextActionEvent.TextActionListener changeListener, BreezeInputFieldHelper.Format format) {
        super(new GridBagLayout());
        setOpaque(false);

        inputField = new BreezeInputField(title, usageText, "", format);
        inputField.setLabelWidth(250);

        if (changeListener != null) {
            // A null listener is skipped, so no change listener is added here.
            inputField.addChangeListener(changeListener);
        }

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(2, 0, 0, 0);
        add(inputField, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.anchor = GridBagConstraints.NORTH;
        if (format.equals(BreezeInputFieldHelper.Format.TwoRows)) {
            // In the two-row format the button is pushed 35 px down; otherwise it sits 1 px down
            // and 5 px to the right of the field.
            c.insets = new Insets(35, 0, 0, 0);
        } else {
            c.insets = new Insets(1, 5, 0, 0);
        }
        editButton = EntryMainHelper.createSmallTextButton(text, () -> showDialog(frame, this));
        add(editButton, c);
    }

    /**
     * Empty here, so clicking the button does nothing unless an override supplies the action.
     */
    protected void showDialog(BreezeFrame mainFrame, BreezeTextEditButtonField f) {

    }

    public BreezeInputField getInputField() {
        return inputField;
    }

    public String getValue() {
        String text = inputField.getValue();
        // Empty text becomes null, so callers test for a missing value with a null check.
        if (text.length() > 0) {
            return text;
        } else {
            return null;
        }
    }

    public void setEditable(boolean editable) {
        inputField.setEditable(editable);
        // The button follows editability, so a read-only field cannot be edited through it either.
        editButton.setEnabled(editable);
    }

    public void setUsage(String usageText) {
        inputField.setUsage(usageText);
        // Reformats after the usage text changes so the layout reflects the new text.
        inputField.reFormat();
    }

    public void setValue(String value) {
        inputField.setTextAndTrigger(value);
    }
}
