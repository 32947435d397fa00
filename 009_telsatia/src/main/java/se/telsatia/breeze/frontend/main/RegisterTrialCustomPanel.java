/*
 * Collects a trial registrant's name, organisation, email and usage choice, and turns them into a
 * trial license that is verified and activated in place. When okPressed runs, validateFields
 * decides whether anything is sent. A progress dialog then calls the license backend, and on
 * completion the returned license text goes through verifyLicense and then activateLicense. The
 * offline path reaches the same activateLicense from pasted license text. Both paths share the
 * hidden licenseValidationWarning panel, which activateLicense and showError fill and reveal,
 * while getTrialRegistrationData reads the live field values each time it is called.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.validator.RegexValidator;
import se.telsatia.breeze.frontend.common.swing.validator.TextValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.PasswordGenerator;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegKeyParserException;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.CreateTrialPage;

/**
 * Dialog shown to potential new users to fill in contact info to then be given a trial license.
 */
public class RegisterTrialCustomPanel extends AbstractBreezeCustomPanel {

    private final BreezeInputField emailField;
    private final BreezeInputField firstNameField;
    private final BreezeInputField lastNameField;
    private final BreezeInputField organisationField;
    /**
     * The only input without a validator; its single selection is sent as a one-element interests
     * array.
     */
    private final BreezeComboBoxInputField<String> interestsComboBox;
    private final BreezeFrame frame;
    private final BreezeInfoPanel licenseValidationWarning;
    /**
     * Must be ticked before okPressed sends anything; validateFields checks it first.
     */
    private final BreezeCheckBox licenseAgreeCheckbox;

    /**
     * Lombok's SneakyThrows lets the checked URISyntaxException from building the privacy policy
     * URI escape without a throws clause.
     */
    @SneakyThrows
    public RegisterTrialCustomPanel(BreezeFrame frame) {
        this.frame = frame;
        // Panel
        setOpaque(false);
        setLayout(new GridBagLayout());

        BreezeEditorPane introLabel = new BreezeEditorPane("<html>\n" +
                "Hello HySpex customer!<br/><br/>\n" +
                "Register an account to activate your 30 days Free Trial of the full\n" +
                "Breeze software suite. <a href=\"https://examplesoft.example/breeze-suite\">Learn about Breeze</a>\n" +
                "</html>\n", null, false);

        // Each add takes row++ so components stack one per row in this order, all spanning both
        // grid columns.
        int row = 0;
        add(introLabel, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(15, 10, 10, 10), 0, 0));

        // The four text fields share a 150-pixel label width so their inputs line up; the name and
        // organisation fields only need to be non-empty, while email goes through the regex
        // validator.
        firstNameField = new BreezeInputField("First name*", "", "", BreezeInputFieldHelper.Format.OneRow);
        firstNameField.setLabelWidth(150);
        firstNameField.addValidator(TextValidator.nonEmpty());
        add(firstNameField, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0, 0));

        lastNameField = new BreezeInputField("Last name*", "", "", BreezeInputFieldHelper.Format.OneRow);
        lastNameField.setLabelWidth(150);
        lastNameField.addValidator(TextValidator.nonEmpty());
        add(lastNameField, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0, 0));

        organisationField = new BreezeInputField("Organisation*", "", "", BreezeInputFieldHelper.Format.OneRow);
        organisationField.setLabelWidth(150);
        organisationField.addValidator(TextValidator.nonEmpty());
        add(organisationField, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0, 0));

        emailField = new BreezeInputField("Email*", "", "", BreezeInputFieldHelper.Format.OneRow);
        emailField.setLabelWidth(150);
        emailField.addValidator(RegexValidator.email());
        add(emailField, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0, 0));

        // Defaults to the first entry of the shared interests list, so a selection always exists
        // when the record is built.
        interestsComboBox = new BreezeComboBoxInputField<>("Usage", CreateTrialPage.INTERESTS, CreateTrialPage.INTERESTS.getFirst(), BreezeInputFieldHelper.Format.OneRow);
        interestsComboBox.setLabelWidth(150);
        add(interestsComboBox, new GridBagConstraints(0, row ++, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0, 0));

        // Privacy policy agreement checkbox
        licenseAgreeCheckbox = new BreezeCheckBox("Agree to the Examplesoft Privacy Policy*", false);
        // Weighty 2.0 here and on the note below, against 1.0 on the warning panel, splits spare
        // vertical height 2:2:1 among these three rows.
        add(new BreezeExternalLinkPanel(licenseAgreeCheckbox, new URI("https://examplesoft.example/privacy-policy/"), false, "material/open_in_browser"),
                new GridBagConstraints(0, row ++, 2, 1, 1.0, 2.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 0, 10), 0, 0));

        add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note, "When the trial expires, the Breeze HySpex Recorder is still available.\n\n" +
                "The email must not already be associated with an existing account.", false),
        new GridBagConstraints(0, row ++, 2, 1, 1.0, 2.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 0, 10), 0, 0));

        // The initial text is replaced before the panel is ever shown, because activateLicense and
        // showError set the message before changing visibility.
        licenseValidationWarning = new BreezeInfoPanel(BreezeInfoPanel.InfoType.Error, "Line1\n\nLine2", false);
        licenseValidationWarning.setVisible(false);
        // The SOUTHWEST anchor keeps the warning at the bottom of its stretched row.
        add(licenseValidationWarning, new GridBagConstraints(0, row++, 2, 1, 1.0, 1.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 10, 10), 0, 0));
    }


    /**
     * Builds a fresh registration record from the current field values on each call instead of
     * returning anything cached.
     */
    @Override
    public Object getResult() {
        return getTrialRegistrationData();
    }

    /**
     * Each call reads every field again and calls the password generator again, so two calls yield
     * two separately generated passwords; the installed camera list from the ini reader is copied
     * into an array.
     */
    private LicenseManager.TrialRegistrationData getTrialRegistrationData() {
        return new LicenseManager.TrialRegistrationData(
                    emailField.getValue(),
                    firstNameField.getValue(),
                    lastNameField.getValue(),
                    organisationField.getValue(),
                    PasswordGenerator.generateOfLength(12),
                    new String[]{interestsComboBox.getSelectedItem()},
                    IniFileReader.getInstance().getInstalledCamerasWithoutBuiltin().toArray(new String[0])
            );
    }

    /**
     * Turns the first extra button into the offline activation entry point and relabels the
     * second; the third is left as the dialog set it.
     */
    @Override
    public void customButton(BreezeButton button1, BreezeButton button2, BreezeButton button3) {
        button1.setVisible(true);
        button1.setText("Offline activation");
        button1.addClickCallBack(this::offlineActivation);

        button2.setText("Register");
    }

    /**
     * The pasted text reaches activateLicense through the dialog's action listener, and
     * activateLicense ignores blank input, so OK on an empty area does nothing.
     */
    private void offlineActivation() {
        BreezeOptionDialog.showDialog(frame,
                AbstractBreezeDialog.MessageType.INPUT_AREA_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Offline activation")
                        .setText("Follow the instructions to obtain an activation code from Examplesoft.\n" +
                                "https://help.examplesoft.example/breeze/how-to-activate-your-license-offline\n" +
                                "\n" +
                                "Paste the license text below, and click OK to activate your license.\n")
        .setActionListener(event -> activateLicense(event.result().toString())));
    }

    /**
     * Verifies the text, then picks one outcome dialog by checking in order: signature, expiry,
     * device serial, IP range. The first failing check decides the title and message, and only
     * when all pass is an action attached. For example, a correctly signed but expired license
     * reports expiry even if its serial would also mismatch.
     */
    public void activateLicense(String licenseText) {
        if (StringUtils.isBlank(licenseText)) {
            return;
        }
        RegInfo regInfo = verifyLicense(licenseText);

        // These defaults describe a failure; only the success branch below overrides the type,
        // colour, button text, listener and warning flag.
        BreezeActionListener actionListener = null;
        AbstractBreezeDialog.MessageType type = AbstractBreezeDialog.MessageType.ERROR_OPTION;
        boolean showWarning = true;
        Color color = BreezeTheme.getInstance().getCautionColor();
        String title, message;
        int height = 200;
        String okButtonText = null;

        // verifyLicense returns null for blank, unparsable or unverifiable text, so all three
        // cases land here.
        if (regInfo == null) {
            title = "Signature error";
            message = "Signature is incorrect!\n" + "\n" + "Please check that the signature is correctly written and try again";
        } else if (regInfo.hasLicenseExpired()) {
            title = "License expired";
            message = "The license is expired";
        } else if (!regInfo.matchSerial()) {
            title = "Invalid device id";
            message = "The license does not contain this device's identification code";
        } else if (!regInfo.matchIp()) {
            title = "Invalid IP address";
            message = "Your IP address is not within the range of the IP specified in your license\n" +
                    "If your IP is within range, Please check that your computer is connected to Internet and try again";
        } else {
            // Success!
            type = AbstractBreezeDialog.MessageType.INFORMATION_OPTION;
            okButtonText = "Shutdown Breeze";
            title = "License activation successful";
            message = "Your license is now activated!\n\nBreeze will exit. Restart it to use your license.";
            color = BreezeType.Project.getColor();

            // The license is saved, the welcome flag set and the application exited only when the
            // user confirms the success dialog, not when it is shown.
            actionListener = event -> {
                regInfo.save(IniManager.getEvinceSettingsFile("license.key"));
                BreezeProperties.getInstance().setShowWelcomeMessage(true);
                BreezeFrame.getRunningProduct().exit();
            };
            showWarning = false; // Don't show warning in parent dialog if successful
        }

        AbstractBreezeDialog.MessageConfig config = type.createConfig()
                .setColor(color)
                .setTitle(title)
                .setText(message)
                .setHeight(height)
                .setActionListener(actionListener);
        if (okButtonText != null) {
            config.setOkButtonText(okButtonText);
        }
        // The warning panel always takes the message but stays visible only for failures, which
        // also hides a warning left from an earlier failed attempt once activation succeeds.
        BreezeOptionDialog.showDialog(frame, config);
        licenseValidationWarning.setText(message);
        licenseValidationWarning.setVisible(showWarning);
    }

    /**
     * Nothing is sent unless every check in validateFields passes; the allowDisable flag is not
     * read here.
     */
    @Override
    public void okPressed(boolean allowDisable) {

        if (validateFields()) {
            BreezeProgressDialog.startProgress(frame, new ProgressAction() {

                // Stays null if the backend call throws, which verifyLicense then treats the same
                // as blank text.
                private String result;

                @Override
                public void runAction() {
                    try {
                        // Runs inside the progress action and requests the Record and Geo features
                        // for the new trial.
                        getProgressManager().setInfoText("Creating trial user...");
                        result = LicenseManager.createTrialUser(getTrialRegistrationData(), List.of(RegInfo.LicenseFeature.Record, RegInfo.LicenseFeature.Geo));
                    } catch (ErrorHandler.MessageException e) {
                        // The backend's message is shown both as an error toast and in the warning
                        // panel.
                        showError(e.getMessage());
                    }
                }

                @Override
                public void actionFinished() {
                    // Calls the superclass first so its own completion handling runs before any
                    // license dialog opens.
                    super.actionFinished();
                    // Pre-checks the returned text so that a null or unverifiable result opens no
                    // signature error dialog; activateLicense then verifies it again and runs the
                    // expiry, serial and IP checks.
                    var info = verifyLicense(result);
                    if (info != null) {
                        activateLicense(result);
                    }
                }
            }, "Creating a trial account");
        }
    }

    /**
     * Returns the parsed license only when it parses and its signature passes RegisterKeyManager;
     * a RegKeyParserException is swallowed and reported as null like any other rejection.
     */
    private RegInfo verifyLicense(String licenseText) {
        if (StringUtils.isBlank(licenseText)) {
            return null;
        }
        try {
            RegInfo regInfo = new RegInfo(licenseText);
            if (RegisterKeyManager.verifyRegInfo(regInfo)) {
                return regInfo;
            } else {
                return null;
            }
        } catch (RegKeyParserException e) {
            return null;
        }
    }

    /**
     * Checks the agreement first but does not return early, so every field validator still runs
     * and all errors show together.
     */
    private boolean validateFields() {
        boolean success = true;

        // Try to force the license agreement checkbox to be checked.
        if (!licenseAgreeCheckbox.isSelected()) {
            // Marks the unticked checkbox with a red line around 10-pixel padding; border painting
            // must be switched on for it to appear.
            licenseAgreeCheckbox.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color.RED),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)
                    )
            );
            licenseAgreeCheckbox.setBorderPainted(true);
            success = false;
        }

        // Run the validators of every field; a present result means that field is invalid.
        var email = emailField.triggerChange(true, true);
        // Each call is assigned separately instead of being chained with ||, so no validator is
        // skipped by short-circuiting.
        var firstName = firstNameField.triggerChange(true, true);
        var lastName = lastNameField.triggerChange(true, true);
        var organisation = organisationField.triggerChange(true, true);

        // The usage combo box takes no part in this check.
        if (email.isPresent() || firstName.isPresent() || lastName.isPresent() || organisation.isPresent()) {
            success = false;
        }

        return success;
    }

    /**
     * Called from the progress action when trial creation throws.
     */
    private void showError(String message) {
        ToastHandler.getInstance().showToast(message, Toast.IconType.Error);
        licenseValidationWarning.setText(message);
        licenseValidationWarning.setVisible(true);
    }

    /**
     * Launcher for viewing the panel alone: on the event dispatch thread it opens a 900 by 1000
     * frame and shows the panel in a confirm dialog, printing the result to standard output when
     * OK fires.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame breezeFrame = new BreezeFrame(UpdateHelper.Product.Breeze);
            breezeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            breezeFrame.setSize(900, 1000);
            breezeFrame.setLocationRelativeTo(null);
            breezeFrame.setVisible(true);

            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setWidth(600)
                    .setHeight(450)
                    .setTitle("Register Free Trial")
                    .setCustomPanel(new RegisterTrialCustomPanel(breezeFrame))
                    .setActionListener(event -> System.out.println("OK pressed, result: " + event.result())));
        });
    }
}
