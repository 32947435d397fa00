/*
 * Builds a welcome panel with three parts: an HTML pane of help links, a grid of tutorial links
 * with optional video links, and an optional check box. The constructor reads the registration
 * info once. It derives a flag from that info, and the flag trims both the link list and the
 * tutorial grid and lowers the preferred height. The dialog result tells the caller whether the
 * panel should appear again at next start.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.main.settings.help.HelpPanel;
import se.telsatia.map.common.swing.LinkLabel;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class WelcomePanel extends AbstractBreezeCustomPanel {

    private final BreezeCheckBox hideDialogCheckBox = new BreezeCheckBox("Do not show this window when Breeze starts (click Intro to re-open it later)",
            false);

    public WelcomePanel(boolean showHideCheckBox) {
        setOpaque(false);
        setLayout(new BorderLayout());

        RegInfo regInfo = RegisterKeyManager.getRegInfo();

        // The flag is true when the recorder feature is licensed. It is also true when the record
        // feature is on and a trial license has zero or fewer days left, so a trial with -3 days
        // remaining counts.
        boolean isHySpex = regInfo.isFeatureActive(RegInfo.LicenseFeature.HySpexRecorder)
                || (RegInfo.isRecordFeature() && regInfo.getDaysUntilExpire(UpdateHelper.Product.Breeze) <= 0 && regInfo.isTrialLicense());
        String breezeVersion = InitClass.getBreezeVersion().formatMajorMinor();

        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<b>Learn about Breeze</b>");
        sb.append("<br>");
        sb.append("<ul style='padding-left:18px;'>");
        // The "Why choose" entry is shown only to flagged or trial users.
        if (isHySpex || regInfo.isTrialLicense())
            sb.append("<li style='margin-top:10px'><a href='https://vendor.example/breeze-suite')>Why choose Breeze</a></li>");
        // The major.minor version goes into both the URL path and the link text, so the link
        // matches the running version.
        sb.append("<li style='margin-top:10px'><a href='https://help.vendor.example/breeze/v")
                .append(breezeVersion).append("'>New features in Breeze ").append(breezeVersion).append("</a></li>");
        if (isHySpex)
            sb.append("<li style='margin-top:10px'><a href='https://help.vendor.example/breeze/hyspex-recorder'>Breeze HySpex Recorder</a> - features and differences from Breeze</li>");
        sb.append("<li style='margin-top:10px'><a href='https://help.vendor.example/breeze/system-overview'>Breeze system overview</a></li>");
        if (regInfo.isFeatureActive(RegInfo.LicenseFeature.Industrial))
            sb.append("<li style='margin-top:10px'><a href='https://help.vendor.example/breeze-runtime/introduction-to-breeze-runtime-development'>Introduction to Breeze Runtime development</a></li>");

        sb.append("</ul>");
        sb.append("<br>Browse and search the full help at <a href='https://help.vendor.example'>help.vendor.example</a>");
        sb.append("<br<br><b>Tutorials</b>");
        sb.append("<br><a href='https://help.vendor.example/breeze/tutorials'>View all tutorials</a>");
        sb.append("</html>");

        BreezeEditorPane textPane = new BreezeEditorPane(sb.toString());
        textPane.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        // The orientation-relative constraints put the text on top, the tutorial grid at the
        // leading edge and the check box at the bottom.
        add(textPane, BorderLayout.BEFORE_FIRST_LINE);

        JPanel tutorialPanel = createTutorialAndVideoPanel(regInfo, isHySpex);
        add(tutorialPanel, BorderLayout.LINE_START);
        if (showHideCheckBox)
            add(hideDialogCheckBox, BorderLayout.AFTER_LAST_LINE);

        // The flagged layout is 450 high because its tutorial grid holds at most the single guide
        // row; otherwise the height is 800.
        setPreferredSize(new Dimension(650, isHySpex ? 450 : 800));
    }

    /**
     * The slug is appended to the help base URL, and a null videoId means no video link is added.
     * The license is the feature that must be active for the entry to be listed.
     */
    private record Tutorial(String title, String slug, String videoId, RegInfo.LicenseFeature license) {
    }

    private static JPanel createTutorialAndVideoPanel(RegInfo regInfo, boolean isHySpex) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        // y is the next free grid row. It is shared by the optional guide row and the filtered
        // list, so rows stay contiguous.
        int y = 0;

        // The guide row depends on the installed SDK, not on a license. Any exception while
        // reading the installation info just omits that row.
        try {
            if (IniFileReader.getInstance().isCameraInstalled("HySpex SDK"))
                addTutorial(new Tutorial("Breeze HySpex Recorder Guide", "breeze/breeze-hyspex-recorder-guide", null, RegInfo.LicenseFeature.HySpexRecorder), panel, y++);
        } catch (Exception ignored) {
        }

        // The licensed tutorial list is skipped entirely for flagged users.
        if (!isHySpex) {
            Tutorial[] tutorials = {
                    new Tutorial("Using Recorder for data acquisition", "breeze/recorder", null, RegInfo.LicenseFeature.Record),
                    new Tutorial("Quantification of powder samples", "breeze/quantification-of-powder-samples", "PxCQsFmD4qw", RegInfo.LicenseFeature.Application),
                    new Tutorial("Classification of nuts – step 1 basic", "breeze/classification-of-nuts-step-1", "xye91D6ILJQ", RegInfo.LicenseFeature.Application),
                    new Tutorial("Classification of nuts – step 2 advanced", "breeze/classification-of-nuts-step-2", "BwG-5fctJ4g", RegInfo.LicenseFeature.Application),
                    new Tutorial("Classification of nuts – step 3 machine learning", "breeze/classification-of-nuts-step-3", "VkrS291kxec", RegInfo.LicenseFeature.Application),
                    new Tutorial("Classification of plastics", "breeze/plastic-classification", null, RegInfo.LicenseFeature.Application),
                    new Tutorial("Core logging and classification", "breeze/logging-and-classification-tutorial", null, RegInfo.LicenseFeature.Geo),
                    new Tutorial("Peru Mineral Mosaic SAM Classification", "breeze/peru-mosaic", null, RegInfo.LicenseFeature.Geo),
                    new Tutorial("Field shapefile classification", "breeze/shapefile-classification", null, RegInfo.LicenseFeature.Geo),
                    new Tutorial("Runtime classification of nuts", "breeze-runtime/runtime-classification-of-nuts", null, RegInfo.LicenseFeature.Industrial)};

            for (Tutorial tutorial : tutorials) {
                // Only entries whose feature is active get a row. For example, with only the Geo
                // feature active, three rows fill y=0..2, or y=1..3 when the guide row took row 0.
                if (regInfo.isFeatureActive(tutorial.license)) {
                    addTutorial(tutorial, panel, y);
                    y++;
                }
            }
        }
        return panel;
    }

    private static void addTutorial(Tutorial tutorial, JPanel panel, int y) {
        LinkLabel label = HelpPanel.createLink(tutorial.title, "open_in_browser", "https://help.vendor.example/" + tutorial.slug);
        label.setPreferredSize(new Dimension(440, 32));
        // Every row except the first gets a 6-pixel top inset, so there is no gap above the grid.
        // Titles go in column 0 and video links in column 1.
        panel.add(label, GridBagHelper.create(0, y, new Insets(y == 0 ? 0 : 6, 24, 0, 0), false));
        if (tutorial.videoId != null) {
            panel.add(HelpPanel.createLink("Video", "smart_display", "https://youtu.be/" + tutorial.videoId),
                    GridBagHelper.create(1, y, new Insets(y == 0 ? 0 : 6, 24, 0, 0), true));
        }
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public Object getResult() {
        // The result is a Boolean meaning "show again", the inverse of the check box. When the box
        // was never added it stays unselected, so the result is true.
        return !hideDialogCheckBox.isSelected();
    }

}
