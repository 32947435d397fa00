/*
 * Wizard page that gets license text from the server with a username or email and a password, then
 * passes it to the wizard's activateLicense. Next and Finish do the same thing, and both need a
 * non-empty username and password. The static getUac picks the identifier sent with such requests,
 * and ActiveCodePage also uses it.
 */
package se.telsatia.map.register.wizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.RESTInvoker;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.UniqueIdManager;
import se.telsatia.map.register.wizard.swing.RegisterLabel;
import se.telsatia.map.register.wizard.swing.RegisterPage;
import se.telsatia.map.register.wizard.swing.RegisterPasswordField;
import se.telsatia.map.register.wizard.swing.RegisterTextField;

// Active by login page
public class ActiveLoginPage extends RegisterPage {
    private final RegisterTextField usernameTextfield = new RegisterTextField(this);
    private final RegisterPasswordField passwordTextfield = new RegisterPasswordField(this);

    public ActiveLoginPage(RegisterWizard wizard) {
        super(wizard, "Activate license by login");

        int yPos = 0;
        add(createInformationText("Before you can continue, you must login.\n" +
                        "Please enter your username or email and password and press Finish"),
                new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0, 0));

        // add explanation label
        add(new RegisterLabel("Username or email"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(12, 12, 0, 0), 0, 0));

        // One Insets object is reused for the three rows below.
        final var insets = new Insets(6, 12, 0, 12);
        // gridwidth 2 lets the username field span two columns, though only column 0 holds
        // components.
        add(usernameTextfield, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

        add(new RegisterLabel("Password"), new GridBagConstraints(0, yPos++, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));

        // weighty 1.0 on the last row takes the spare height, so the fields stay at the top.
        add(passwordTextfield, new GridBagConstraints(0, yPos++, 1, 1, 0.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }

    @Override
    public boolean backPressed() {
        return true;
    }

    @Override
    public boolean canNext() {
        // getPassword returns a char array, so emptiness is tested by its length.
        return !usernameTextfield.getText().isEmpty() && passwordTextfield.getPassword().length > 0;
    }

    @Override
    public boolean finishedPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
        // The password chars become a String only here, inside the request built for postServer.
        return getWizard().activateLicense(RESTInvoker.postServer(this, () ->
                RESTInvoker.getInstance().getLicenseText(usernameTextfield.getText(), new String(passwordTextfield.getPassword()),
                        getUac(((RegisterWizard) wizard)))));
    }

    @Override
    public boolean handleFocus() {
        return true;
    }

    @Override
    public boolean nextPressed(AbstractWizard.WizardControlCallback eventSource) {
        return finishedPressed(eventSource);
    }

    @Override
    public void pageShown() {
        SwingUtilities.invokeLater(usernameTextfield::requestFocus);
    }

    /**
     * Returns the stored serialUAC when it is non-empty and UniqueIdManager.matchAllSerial accepts
     * it. Otherwise it returns a freshly generated id. The debug log appears only when a non-empty
     * value fails the match; null info or an empty serial falls through silently.
     */
    public static String getUac(RegisterWizard registerWizard) {
        final RegInfo currentRegInfo = registerWizard.getCurrentRegInfo();
        if (currentRegInfo != null && currentRegInfo.serialUAC != null && !currentRegInfo.serialUAC.isEmpty()) {
            if (UniqueIdManager.matchAllSerial(currentRegInfo.serialUAC)) {
                return currentRegInfo.serialUAC;
            } else {
                Logg.debug("Not valid uac for getting license by username and password, using default instead");
            }
        }

        return UniqueIdManager.generateOneUniqueId();
    }
}
