/*
 * Wizard page that registers a trial account: it collects name, organisation, email, area of
 * interest and, for one product, a camera, then asks the server to create a license and passes the
 * result to the wizard's activateLicense. The chooseFeatureAvailable flag, set from outside,
 * switches modes. When it is false, Next and Finish both create the license at once with no
 * features. When it is true, Finish is disabled, Next only validates, and activateLicense(List) is
 * the public entry for chosen features. canNext checks that fields are filled; validatePage checks
 * the email format and the combo choice.
 */
package se.telsatia.map.register.wizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.main.RESTInvoker;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.PasswordGenerator;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.UniqueIdManager;
import se.telsatia.map.register.wizard.swing.RegisterComboBox;
import se.telsatia.map.register.wizard.swing.RegisterLabel;
import se.telsatia.map.register.wizard.swing.RegisterPage;
import se.telsatia.map.register.wizard.swing.RegisterTextField;

// Create trial page
public class CreateTrialPage extends RegisterPage {
    /**
     * The order of this list is the order shown in the combo box; the chosen string is sent as the
     * area of interest.
     */
    public static List<String> INTERESTS = List.of("Laboratory", "Industrial", "Field", "UAV", "Airborne", "Drill core", "Other");

    private final RegisterTextField emailTextField = new RegisterTextField(this);
    private final RegisterTextField firstNameTextField = new RegisterTextField(this);
    private final RegisterTextField lastNameTextField = new RegisterTextField(this);
    private final RegisterTextField organisationTextField = new RegisterTextField(this);
    /**
     * A plain JTextField, not a RegisterTextField, and canNext does not check it, so the camera
     * entry is optional.
     */
    private final JTextField cameraTextField = new JTextField();
    private final RegisterComboBox areaOfInterestComboBox = new RegisterComboBox(this, INTERESTS);

    /**
     * Starts false, so the page creates the license directly unless chooseFeatureAvailable(true)
     * is called.
     */
    private boolean chooseFeatureAvailable;

    public CreateTrialPage(RegisterWizard wizard) {
        super(wizard, "");
        // The empty title passed to super is replaced here; the " (1 of 2)" suffix appears only
        // for the product tested again below.
        setTitle("Activate 30 days Free Trial" + (wizard.getProduct() == UpdateHelper.Product.Breeze ? " (1 of 2)" : ""));

        cameraTextField.setFont(cameraTextField.getFont().deriveFont(14f));

        int yPos = 0;
        add(createInformationText("Register an account to activate your 30 days Free Trial."),
                new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));

        add(new RegisterLabel("First name*"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        add(firstNameTextField, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

        add(new RegisterLabel("Last name*"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        add(lastNameTextField, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

        add(new RegisterLabel("Organisation*"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        add(organisationTextField, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

        add(new RegisterLabel("Email*"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        add(emailTextField, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

        add(new RegisterLabel("Area of interest*"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        add(areaOfInterestComboBox, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

        // The camera row exists only for that product when the ini file reports no external
        // camera.
        if (wizard.getProduct() == UpdateHelper.Product.Breeze && IniFileReader.getInstance().isNoExternalCamera()) {
            add(new RegisterLabel("Enter camera - or leave empty if not applicable"), new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
            add(cameraTextField, new GridBagConstraints(0, yPos++, 2, 1, 0.0, 2.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));
        }

        add(createInformationText("All fields are required.\n\n" +
                "The email must not already be associated with an existing account."),
                new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
    }

    @Override
    public boolean canNext() {
        // StringUtils.isEmpty counts null and "" as empty, but text of spaces alone counts as
        // filled.
        return !StringUtils.isEmpty(emailTextField.getText())
                && !StringUtils.isEmpty(firstNameTextField.getText())

                && !StringUtils.isEmpty(lastNameTextField.getText())

                && !StringUtils.isEmpty(organisationTextField.getText())

                && areaOfInterestComboBox.isValidSelection();
    }

    @Override
    public boolean canFinish() {
        // While feature choice is on, Finish stays disabled even with every field filled.
        return !chooseFeatureAvailable && canNext();
    }

    @Override
    public boolean nextPressed(AbstractWizard.WizardControlCallback eventSource) {
        if (chooseFeatureAvailable) {
            // In feature mode Next returns only the validation result and sends nothing to the
            // server.
            return validatePage();
        }

        return finishedPressed(eventSource);
    }

    @Override
    public boolean finishedPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
        // An empty list makes getFeatures return "", so no feature codes are sent.
        return activateLicense(new ArrayList<>());
    }

    public boolean activateLicense(List<RegInfo.LicenseFeature> selectedFeatures) {
        // Validation runs here again because this method is public and can be called without going
        // through nextPressed.
        if (!validatePage()) {
            return false;
        }

        // For the checked product with no external camera, a non-blank typed camera gives a
        // one-element list and a blank field gives none; with external cameras the ini's installed
        // cameras, minus built-in ones, are used. Other products always send an empty array.
        final List<String> cameras = new ArrayList<>();
        if (getWizard().getProduct() == UpdateHelper.Product.Breeze) {
            final IniFileReader iniFileReader = IniFileReader.getInstance();

            if (iniFileReader.isNoExternalCamera() && StringUtils.isNotBlank(cameraTextField.getText())) {
                cameras.add(cameraTextField.getText());
            } else if (!iniFileReader.isNoExternalCamera()) {
                cameras.addAll(iniFileReader.getInstalledCamerasWithoutBuiltin());
            }
        }

        // Each call generates a new 12-character password and a new unique id, so two attempts
        // send different values.
        return getWizard().activateLicense(RESTInvoker.postServer(this, () ->
                RESTInvoker.getInstance().createLicense(firstNameTextField.getText(),
                        lastNameTextField.getText(),
                        emailTextField.getText(),
                        organisationTextField.getText(), PasswordGenerator.generateOfLength(12),
                        UniqueIdManager.generateOneUniqueId(),
                        getFeatures(selectedFeatures),
                        new String[]{(String) areaOfInterestComboBox.getSelectedItem()},
                        cameras.toArray(new String[0]),
                        getWizard().getProduct())));
    }

    /**
     * Joins the feature codes with ";", adding the separator only after the first code; codes A,
     * B, C give "A;B;C".
     */
    private static String getFeatures(List<RegInfo.LicenseFeature> selectedFeatures) {
        final StringBuffer featureCodes = new StringBuffer();
        for (var feature : selectedFeatures) {
            if (!featureCodes.isEmpty()) {
                featureCodes.append(";");
            }
            featureCodes.append(feature.code);
        }

        return featureCodes.toString();
    }

    private boolean validatePage() {
        // An invalid email shows a modal error and stops here, before the combo check.
        if (!EmailValidator.getInstance().isValid(emailTextField.getText())) {
            JOptionPane.showConfirmDialog(this, "Email address not valid", "Information", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
            return false;
        }
        // An invalid combo choice returns false with no message.
        return areaOfInterestComboBox.isValidSelection();
    }

    @Override
    public void pageShown() {
        SwingUtilities.invokeLater(emailTextField::requestFocus);
    }

    /**
     * Sets the mode read by canFinish, nextPressed and the layout of the buttons' behaviour; it
     * changes nothing already shown.
     */
    public void chooseFeatureAvailable(boolean chooseFeatureAvailable) {
        this.chooseFeatureAvailable = chooseFeatureAvailable;
    }
}
