/*
 * Shows a trial license status message with contact, documentation, support and activation links,
 * and opens the registration wizard when the activation link is clicked. The constructor builds
 * HTML from the remaining days and from whether the license is a trial. It passes
 * showLicenseWizard to the editor pane as its link handler, and the stored frame is kept only as
 * that wizard's parent. getResult always returns true.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * The purpose of this panel is to inform the user about the status of their license,
 * and provide contact information for how to get a full license.
 */
public class TrialPopupPanel extends AbstractBreezeCustomPanel {

    /**
     * Parent frame for the wizard opened from the activation link.
     */
    private final BreezeFrame breezeFrame;

    public TrialPopupPanel(BreezeFrame breezeFrame, int trialDaysLeft, boolean isTrial) {
        this.breezeFrame = breezeFrame;
        // Panel
        setOpaque(false);
        setLayout(new GridBagLayout());

        StringBuilder text = new StringBuilder();
        text.append("<br/>");

        text.append("Thanks for trying Breeze! ");
        // Zero or negative days both read as ended, and 1 reads as tomorrow; any other count is
        // printed, so 7 gives "in 7 days".
        if (trialDaysLeft <= 0) {
            text.append("Your trial period has now <b>ended</b>.");
        } else if (trialDaysLeft == 1) {
            text.append("Your trial will expire <b>tomorrow</b>.");
        } else {
            text.append("Your trial will expire in <b>").append(trialDaysLeft).append("</b> days.");
        }
        text.append("<br/><br/>")
                .append("To continue enjoying all Breeze features, please contact ")
                .append("<a href='mailto:sales@examplesoft.example?subject=%5BBreeze%5D%20License%20inquiry'>")
                .append("sales@examplesoft.example</a>")
                .append(" for licensing options.");

        // The italic note about recording still being available appears only for trial licenses,
        // worded in past or future tense depending on whether any days remain.
        if (isTrial) {
            text.append("<br/><br/><i>");
            if (trialDaysLeft <= 0) {
                text.append("You can still do data acquisition using the Breeze HySpex Recorder. ");
            } else {
                text.append("When the trial expires, the Breeze HySpex Recorder is still available. ");
            }
            text.append("Modeling and analysis features require a license upgrade.</i>");
        }

        text.append("<br/><br/>");

        text.append("Online Documentation: ")
                .append("<a href='https://help.examplesoft.example/breeze'>")
                .append("https://help.examplesoft.example")
                .append("</a>");
        text.append("<br/>");

        // The support link carries the license's LID and ID fields and the running version as
        // query parameters; getRegInfo is called once for each field.
        text.append("Customer Support: ")
                .append("<a href='https://examplesoft.example/resources/support?lid=").append(RegisterKeyManager.getRegInfo().LID).append("&uid=").append(RegisterKeyManager.getRegInfo().ID).append("&v=").append(InitClass.getBreezeVersion().toString()).append("'>")
                .append("https://examplesoft.example")
                .append("</a>");
        text.append("<br/>");
        // This link uses a custom scheme instead of a web address, and showLicenseWizard
        // recognises it by that prefix.
        text.append("Activate license: <a href='breeze://show_license_wizards'>Show wizard</a>");

        add(new BreezeEditorPane(text.toString(), this::showLicenseWizard),
                GridBagHelper.createLast(0, new Insets(0,0,0,0)));

        setPreferredSize(new Dimension(680, 400));
    }

    /**
     * Returns false for any link whose description does not start with the custom scheme, and true
     * after running the wizard for the current license info, product and version.
     */
    private boolean showLicenseWizard(HyperlinkEvent hle) {
        if (!StringHelper.startsWith(hle.getDescription(), "breeze://")) return false;

        // A new wizard is created on every click.
        final var wizard = new RegisterWizard(RegisterKeyManager.getRegInfo(), UpdateHelper.Product.Breeze);
        wizard.executeWizard(breezeFrame, UpdateHelper.Product.Breeze, InitClass.getBreezeVersion());
        return true;
    }

    @Override
    public Object getResult() {
        return true;
    }

    /**
     * Opens a bare frame and shows the panel with zero days as a trial, so the ended text and its
     * recorder note both appear.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame breezeFrame = new BreezeFrame(UpdateHelper.Product.Breeze);
            breezeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            breezeFrame.setSize(900, 700);
            breezeFrame.setLocationRelativeTo(null);
            breezeFrame.setVisible(true);

            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setHeight(300)
                    .setTitle("Your trial license")
                    .setText("")
                    .setCustomPanel(new TrialPopupPanel(breezeFrame, 0, true))
                    .setActionListener(event -> System.out.println("OK pressed, result: " + event.result())));
        });
    }
}
