/*
 * Wizard page that takes an activation code, typed or pasted, and trades it with the server for
 * license text, which it then hands to the wizard's activateLicense. The constructor stacks an
 * info text, a label, the code field and a paste button in one GridBag column. canNext enables the
 * buttons once the field holds any text. Next and Finish both send the same request, pairing the
 * code with the identifier from ActiveLoginPage.getUac.
 */
package se.telsatia.map.register.wizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.RESTInvoker;
import se.telsatia.map.register.wizard.swing.RegisterLabel;
import se.telsatia.map.register.wizard.swing.RegisterPage;
import se.telsatia.map.register.wizard.swing.RegisterTextField;

// Activate by activation code page
public class ActiveCodePage extends RegisterPage {
    private final RegisterTextField tokenTextField = new RegisterTextField(this);

    public ActiveCodePage(RegisterWizard wizard) {
        super(wizard, "Activate license by activation code");

        JButton pasteButton = new JButton("Paste from clipboard");
        pasteButton.setPreferredSize(new Dimension(120, 20));
        pasteButton.setActionCommand("Paste from clipboard");
        pasteButton.setMargin(new Insets(2, 2, 2, 2));
        // Clearing first makes the paste replace the whole field, not just insert at the caret or
        // overwrite a selection.
        pasteButton.addActionListener(avent -> {
            tokenTextField.setText("");
            tokenTextField.paste();
        });

        // Each yPos++ gives the next component its own row, 0 to 3; the paste button's row has
        // weighty 1.0, so it takes the spare height and keeps the form at the top.
        int yPos = 0;
        add(createInformationText("Before you can continue, you must enter activation code.\n" +
                        "Please enter your activation code and press Finish"),
                new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0, 0));

        // add explanation label
        add(new RegisterLabel("Activation Code"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(12, 12, 0, 12), 0, 0));

        // HORIZONTAL fill with weightx 1.0 stretches the field across the page, minus the 12-pixel
        // side insets.
        add(tokenTextField, new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(12, 12, 0, 12), 0, 0));
        // add extra space
        add(pasteButton, new GridBagConstraints(0, yPos++, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
    }

    @Override
    public boolean canNext() {
        // Only emptiness is checked, so a code of spaces alone still enables the buttons.
        return !tokenTextField.getText().isEmpty();
    }

    @Override
    public boolean finishedPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
        // The lambda given to postServer runs the request with the current field text; its result
        // goes to activateLicense, whose answer is this page's reply to Finish.
        return getWizard().activateLicense(RESTInvoker.postServer(this, () ->
                RESTInvoker.getInstance().getLicenseText(tokenTextField.getText(), ActiveLoginPage.getUac(((RegisterWizard) wizard)))));
    }

    @Override
    public boolean handleFocus() {
        return true;
    }

    @Override
    public boolean nextPressed(AbstractWizard.WizardControlCallback eventSource) {
        // Next does exactly what Finish does.
        return finishedPressed(eventSource);
    }

    @Override
    public void pageShown() {
        // Queued on the event thread so focus is requested after the current event finishes.
        SwingUtilities.invokeLater(tokenTextField::requestFocus);
    }
}
