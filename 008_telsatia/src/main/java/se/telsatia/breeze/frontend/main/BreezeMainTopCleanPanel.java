package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.InitClass;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class BreezeMainTopCleanPanel extends JPanel {
    /**
     * Created with empty text so only the icon shows; setBreezeLogo replaces that icon with a
     * TrailingDotIcon on every call.
     */
    private final BreezeLabel breezeLogoLabel = new BreezeLabel("", false, 48);

    /**
     * Emptied with removeAll and refilled on every setBreezeLogo call, so repeated theme changes
     * never stack duplicate logos here.
     */
    private final JPanel companiesPanel = new JPanel(new BorderLayout());
    /**
     * Its BorderLayout NORTH slot holds the Box that setFeatureTexts looks up by position and
     * casts, so this layout and that child must stay as the constructor sets them.
     */
    private final JPanel featuresPanel = new JPanel();
    /**
     * The method reference is bound in a field initializer, before the constructor assigns
     * mainPanel; the handler only reads mainPanel once a link is clicked, by which time it is set.
     */
    private final BreezeEditorPane noticeLabel = new BreezeEditorPane("", this::handleHySpexRecorderUserRegistration);

    private final AbstractMainPanel mainPanel;

    /**
     * Built hidden in the constructor; onAdd decides its visibility and text each time the panel
     * is shown.
     */
    private final BreezeLabel loggedInUserLabel;

    public BreezeMainTopCleanPanel(final AbstractMainPanel mainPanel) {
        super(new BorderLayout());
        this.mainPanel = mainPanel;

        setOpaque(false);

        final var versionLabel = new BreezeLabel();
        versionLabel.setForeground(BreezeTheme.WHITE_TEXT);
        versionLabel.setFontSize(12);
        versionLabel.setText(mainPanel.getVersion() + " " + getVersionTrail());

        final var versionPanel = new JPanel(new GridBagLayout());
        // Width 0 with height 30 lets the NORTH slot of BorderLayout stretch the strip
        // horizontally while pinning its height.
        versionPanel.setPreferredSize(new Dimension(0, 30));
        versionPanel.setMinimumSize(new Dimension(0, 30));

        // The same constraints object is reused for the second cell, so every field that differs
        // (gridx, weightx, anchor, insets) is reassigned below before the user label is added.
        var gbc = GridBagHelper.create(0, new Insets(2, 20, 0, 0));
        gbc.gridx = 0;
        // Weight 1.0 lets the version label take all spare width, which pushes the user label
        // against the east edge.
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        versionPanel.add(versionLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(2, 0, 0, 20);

        // The user's name is fetched here once; onAdd fetches it again, so later login changes
        // still reach the label.
        loggedInUserLabel = new BreezeLabel("[Logged in as: " + BreezeUserManager.getBreezeUser().getFirstName() + " "
                + BreezeUserManager.getBreezeUser().getLastName() + "]");
        loggedInUserLabel.setForeground(BreezeTheme.WHITE_TEXT);
        loggedInUserLabel.setFontSize(12);
        loggedInUserLabel.setVisible(false);
        versionPanel.add(loggedInUserLabel, gbc);
        // The strip color is set only here; updateTheme does not touch it.
        versionPanel.setBackground(BreezeTheme.getInstance().getTelsatiaMainColor().brighter());
        add(versionPanel, BorderLayout.NORTH);

        // Called before the logo label's border is set and before the companies panel is
        // configured; it only fills their contents, so the order still yields the final layout.
        setBreezeLogo();
        breezeLogoLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 8, 20));

        final var breezeLogoPanel = new JPanel(new BorderLayout());
        breezeLogoPanel.setOpaque(false);
        breezeLogoPanel.add(breezeLogoLabel, BorderLayout.NORTH);
        featuresPanel.setOpaque(false);
        Box box = new Box(BoxLayout.Y_AXIS);
        featuresPanel.setLayout(new BorderLayout());
        featuresPanel.add(box, BorderLayout.NORTH);
        featuresPanel.setBorder(BorderFactory.createEmptyBorder(0, 23, 20, 20));
        breezeLogoPanel.add(featuresPanel, BorderLayout.CENTER);
        // Must run after the Box has been placed in featuresPanel's NORTH slot, because
        // setFeatureTexts retrieves it from there and casts it.
        setFeatureTexts();
        add(breezeLogoPanel, BorderLayout.WEST);

        noticeLabel.setOpaque(false);
        noticeLabel.setFontSize(14);
        noticeLabel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        add(noticeLabel, BorderLayout.CENTER);
        // The notice text is built only here; updateTheme refreshes the pane's styling but never
        // recomputes this text.
        setNoticeText();

        companiesPanel.setOpaque(false);
        companiesPanel.setPreferredSize(new Dimension(400, 80));
        companiesPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(companiesPanel, BorderLayout.EAST);
    }

    /**
     * Shows the label only when user management is enabled, rereading the user's first and last
     * name so the text matches the current login.
     */
    public void onAdd() {
        if (BreezeUserManager.getInstance().isEnabled()) {
            loggedInUserLabel.setVisible(true);
            loggedInUserLabel.setText("[Logged in as: " + BreezeUserManager.getBreezeUser().getFirstName() + " "
                    + BreezeUserManager.getBreezeUser().getLastName() + "]");
        } else {
            loggedInUserLabel.setVisible(false);
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins. Example: a trial with 5 days
     * left and the camera SDK installed takes the first branch and reads "In 5 days"; with 1 day
     * left the plural "s" is dropped. A trial at 0 days skips both trial branches and falls to the
     * HySpexRecorder or record-feature checks. If no branch matches, showNotice stays false and
     * the pane is hidden.
     */
    private void setNoticeText() {
        final RegInfo regInfo = RegisterKeyManager.getRegInfo();
        final int daysUntilExpire = regInfo.getDaysUntilExpire(UpdateHelper.Product.Breeze);

        boolean showNotice = false;
        boolean hasHySpexDrivers = IniFileReader.getInstance().isCameraInstalled("HySpex SDK");
        // The wrapper is opened before any branch and closed at the end, so setText always
        // receives balanced HTML, even the empty wrapper when nothing matched.
        final StringBuilder text = new StringBuilder("<html><div style='text-align:center;'>");

        // The first branch requires a running trial plus either the camera SDK or the record
        // feature; a running trial without either falls through to the next branch.
        if (daysUntilExpire >= 1 && regInfo.isTrialLicense() && (hasHySpexDrivers || RegInfo.isRecordFeature())) {
            text.append("You have access to all features of Breeze during your <b>trial</b>.<br/>");
            text.append("In <b>").append(daysUntilExpire).append("</b>").append(" day").append(daysUntilExpire == 1 ? "" : "s")
                    .append(", the software will revert back to <a href=\"")
                    .append("https://help.vendor.example/breeze/hyspex-recorder")
                    .append("\"><span style=\"font-family:'Proxima Nova Semibold'\">Breeze&nbsp;")
                    .append(hasHySpexDrivers ? "HySpex&nbsp;" : "")
                    .append("Recorder</span></a>.<br/>");
            text.append("Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> ");
            text.append("to discuss licensing options.");
            showNotice = true;
        } else if (daysUntilExpire >= 1 && regInfo.isTrialLicense()) {
            text.append("You have access to all features of Breeze during your <b>trial</b>.<br/>");
            text.append("In <b>").append(daysUntilExpire).append("</b>").append(" day").append(daysUntilExpire == 1 ? "" : "s")
                    .append(", your trial license will expire.<br/>");
            text.append("Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> ");
            text.append("to discuss licensing options.");
            showNotice = true;
        } else if (regInfo.isFeatureActive(RegInfo.LicenseFeature.HySpexRecorder)) {
            text.append("You have perpetual access to ");
            text.append("<a href=\"").append("https://help.vendor.example/breeze/hyspex-recorder").append("\">");
            text.append("<strong><span style=\"font-family:'Proxima Nova Semibold'\">Breeze&nbsp;").append(hasHySpexDrivers ? "HySpex&nbsp;" : "");
            text.append("Recorder</span></strong></a>.<br/>");
            text.append("To unlock the full capabilities of Breeze, ");
            // This custom-scheme link is not opened in a browser; the pane's link handler routes
            // it to handleHySpexRecorderUserRegistration.
            text.append("<a href='breeze://start_trial'>start your 30-day free trial</a>  or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>.");
            showNotice = true;
        } else if (RegInfo.isRecordFeature() && daysUntilExpire <= 0 && regInfo.isTrialLicense()) {
            text.append("You have perpetual access to <a href=\"");
            text.append("https://help.vendor.example/breeze/hyspex-recorder");
            text.append("\"><strong>Breeze&nbsp;").append(hasHySpexDrivers ? "HySpex&nbsp;" : "")
                    .append("Recorder</strong></a>.<br/>");
            text.append("To gain access to all Breeze modules, please contact ");
            text.append("<a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>");
            showNotice = true;
        } else if (regInfo.isArchived) {
            if (daysUntilExpire > 1 && daysUntilExpire < 11) {
                text.append("License has been revoked and will expire in <b>").append(daysUntilExpire).append(" days</b>");
                text.append("<br/>Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to reactivate your license.");
                showNotice = true;
            } else if (daysUntilExpire == 1) {
                text.append("License has been revoked and expires as of <b>today</b>");
                text.append("<br/>Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to reactivate your license.");
                showNotice = true;
            }
        }

        text.append("</div></html>");
        noticeLabel.setText(text.toString());
        noticeLabel.setVisible(showNotice);
    }

    private boolean handleHySpexRecorderUserRegistration(HyperlinkEvent hyperlinkEvent) {
        String description = hyperlinkEvent.getDescription();
        if (!StringHelper.startsWith(description, "breeze://")) {
            return false;
        }
        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                        .setHeight(450)
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Register free full trial of Breeze")
                        .setCustomPanel(new RegisterTrialCustomPanel(mainPanel.getFrame()))
        );
        return true;
    }

    /**
     * Internal builds get a detailed trail: the build number, an optional formatted timestamp and
     * the running JRE version from the java.version property. Other builds get "Build-" plus the
     * number. A build number of 0 gives "Build-DEVELOPMENT" and 512 gives "Build-512".
     */
    public String getVersionTrail() {
        // Two InitClass types are used: the fully qualified names pick the one in each package,
        // while the unqualified InitClass below is the imported map package class.
        if (se.telsatia.map.InitClass.isInternal()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Internal Build: ");
            sb.append(se.telsatia.breeze.InitClass.getBreezeVersion().build);
            if (InitClass.getTimestamp() != null) {
                // The timestamp is formatted in the JVM's default time zone to minute precision.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                sb.append(", Date: ").append(sdf.format(InitClass.getTimestamp()));
            }
            sb.append(", JRE Version: ").append(System.getProperty("java.version"));
            return sb.toString();
        }
        int buildNumber = se.telsatia.breeze.InitClass.getBreezeVersion().build;
        return "Build-" + (buildNumber == 0 ? "DEVELOPMENT" : buildNumber);
    }

    /**
     * In dark mode each resource name gets the "_darkmode" suffix, so "logo/breeze" becomes
     * "logo/breeze_darkmode". Each call creates new labels with new click listeners and swaps them
     * into companiesPanel after removeAll, so old listeners leave with the old labels.
     */
    public void setBreezeLogo() {
        final String addend = BreezeTheme.getInstance().isDarkMode() ? "_darkmode" : "";

        final var breezeIcon = ImageHelper.getResourceIcon("logo/breeze" + addend, false);
        final var telsatiaIcon = ImageHelper.getResourceIcon("logo/telsatiaLowRes" + addend, false);

        final JLabel telsatiaLabel = new JLabel(telsatiaIcon);
        telsatiaLabel.setOpaque(false);
        telsatiaLabel.setCursor(BreezeFrame.getHandCursor());
        telsatiaLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BrowserLauncher.open("https://vendor.example");
            }
        });

        final var hySpexIcon = ImageHelper.getResourceIcon("logo/HySpex" + addend, false);
        final JLabel hySpexLabel = new JLabel(hySpexIcon);
        hySpexLabel.setOpaque(false);
        hySpexLabel.setCursor(BreezeFrame.getHandCursor());
        hySpexLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent mouseEvent) {
                BrowserLauncher.open("https://www.camera-maker.example");
            }
        });

        JPanel hySpexPanel = new JPanel(new GridBagLayout());
        hySpexPanel.setOpaque(false);

        // The partner logo appears only with the record feature on a trial license, or with an
        // active HySpexRecorder feature. Otherwise hySpexPanel is still added empty, so the other
        // logo keeps its EAST position.
        if ((RegInfo.isRecordFeature() && RegisterKeyManager.getRegInfo().isTrialLicense())
                || RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.HySpexRecorder)) {
            hySpexPanel.add(hySpexLabel, GridBagHelper.create(0, new Insets(20, 0, 0, 0)));
        }

        JPanel telsatiaPanel = new JPanel(new GridBagLayout());
        telsatiaPanel.setOpaque(false);
        telsatiaPanel.add(telsatiaLabel, new GridBagConstraints());

        companiesPanel.removeAll();
        companiesPanel.add(hySpexPanel, BorderLayout.WEST);
        companiesPanel.add(telsatiaPanel, BorderLayout.EAST);

        // The dot color follows the product and license rules in getBreezeTrailingDotColor.
        final TrailingDotIcon breezeDotLogo = new TrailingDotIcon(breezeIcon, getBreezeTrailingDotColor());
        breezeLogoLabel.setIcon(breezeDotLogo);
    }

    /**
     * Rebuilds the logos, the feature rows and the notice pane's styling for the current theme;
     * the notice text and version strip color are left as built in the constructor.
     */
    public void updateTheme() {
        setBreezeLogo();
        setFeatureTexts();

        noticeLabel.updateTheme();
        repaint();
    }

    /**
     * The checks run in order. The runtime client product always gets the runtime color. Otherwise
     * the record feature gives the recorder color when the license is not a trial or the trial has
     * 0 or fewer days left. Any other case gets the default color.
     */
    private Color getBreezeTrailingDotColor() {
        if (mainPanel.getProduct() == UpdateHelper.Product.BreezeRuntimeClient)
            return BreezeTheme.RUNTIME_COLOR;
        if (RegInfo.isRecordFeature()
                && (!RegisterKeyManager.getRegInfo().isTrialLicense()
                || RegisterKeyManager.getRegInfo().getDaysUntilExpire(UpdateHelper.Product.Breeze) <= 0))
            return BreezeTheme.HYSPEX_COLOR;
        return BreezeTheme.BREEZE_COLOR;
    }

    /**
     * Rows are appended in order: a recorder row from the first block, then two geology rows, a
     * runtime API row, and a plain recorder row. singleProduct turns false once a geology or API
     * row is added; the final Recorder row is then 14 pt instead of 17.
     */
    private List<FeatureRow> getFeatures() {
        final List<FeatureRow> features = new ArrayList<>();
        final boolean hasHySpexDrivers = IniFileReader.getInstance().isCameraInstalled("HySpex SDK");
        final boolean hasRecorderLicense = RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.HySpexRecorder);
        RegInfo regInfo = RegisterKeyManager.getRegInfo();

        boolean singleProduct = true;

        // This block runs with an active recorder license, or with a trial license whose BREEZE
        // library days are 0 or fewer.
        if (hasRecorderLicense || (regInfo.isTrialLicense() && (regInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZE) <= 0))) {
            // A recorder license alone, or the camera SDK together with the record feature, gives
            // the colored recorder row; the record feature without the SDK gives the plain one.
            if (hasRecorderLicense || (hasHySpexDrivers && RegInfo.isRecordFeature())) {
                features.add(new FeatureRow("HySpex Recorder", BreezeTheme.HYSPEX_COLOR,
                        "https://help.vendor.example/breeze/hyspex-recorder", false, 17));
            } else if (RegInfo.isRecordFeature()) {
                features.add(new FeatureRow("Recorder", BreezeTheme.RECORDER_COLOR,
                        "https://help.vendor.example/breeze/recorder", false, 17));
            }
        }

        if (RegInfo.isGeoFeature()) {
            features.add(new FeatureRow("Geological analysis", BreezeTheme.GEO_COLOR,
                    "https://vendor.example/breeze-suite/modules-and-features/modules/geological-analysis/", true));
            features.add(new FeatureRow("Core scanning", BreezeTheme.CORESCANNER_COLOR,
                    "https://vendor.example/breeze-suite/modules-and-features/modules/core-scanning/", true));
            singleProduct = false;
        }

        // The runtime API row depends only on days remaining for the BREEZEAPI library, not on the
        // trial state.
        if (regInfo.getDaysLeft(ExtClassLoader.LicenseLibrary.BREEZEAPI) > 0) {
            features.add(new FeatureRow("Runtime API", BreezeTheme.RUNTIME_COLOR,
                    "https://vendor.example/breeze-suite/modules-and-features/modules/runtime-api/", true));
            singleProduct = false;
        }

        // Checked independently of the first block, using only the recorder license and the record
        // feature.
        if (!hasRecorderLicense && RegInfo.isRecordFeature()) {
            features.add(new FeatureRow("Recorder", BreezeTheme.RECORDER_COLOR,
                    "https://help.vendor.example/breeze/recorder", false, singleProduct ? 17 : 14));
        }

        return features;
    }

    /**
     * Finds the Box in featuresPanel's NORTH slot and replaces its children. The runtime client
     * always gets a single fixed label. Other products get one label per feature row, and each
     * label opens that row's uri when clicked. revalidate and repaint are needed because children
     * change after the panel may already be on screen.
     */
    public void setFeatureTexts() {
        Box layoutComponent = (Box) ((BorderLayout) featuresPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        layoutComponent.removeAll();
        if (mainPanel.getProduct() == UpdateHelper.Product.BreezeRuntimeClient) {
            BreezeLabel ra = new BreezeLabel("Runtime Client");
            ra.setFont(new Font("ProximaNova-Semibold", Font.BOLD, 17));
            layoutComponent.add(ra);
        } else {
            for (FeatureRow row : getFeatures()) {
                BreezeLabel label = new BreezeLabel(row.text());
                label.setFont(new Font("ProximaNova-Semibold", Font.BOLD, row.fontSize));
                label.setIconTextGap(6);
                // Only rows built with showDot true get a colored dot; the recorder rows pass
                // false and show plain text.
                if (row.showDot)
                    label.setIcon(new FeatureIcon(row.color));
                label.setAlignmentX(Component.LEFT_ALIGNMENT);
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent mouseEvent) {
                        BrowserLauncher.open(row.uri);
                    }
                });
                label.setCursor(BreezeFrame.getHandCursor());
                layoutComponent.add(label);
            }
        }
        featuresPanel.revalidate();
        featuresPanel.repaint();
    }

    /**
     * The four-argument constructor fixes fontSize at 14; the recorder rows use the five-argument
     * form to get 17.
     */
    public record FeatureRow(String text, Color color, String uri, boolean showDot, int fontSize) {
        public FeatureRow(String text, Color color, String uri, boolean showDot) {
            this(text, color, uri, showDot, 14);
        }
    }

    /**
     * Draws a base icon followed by a filled circle 14 px across, placed 5 px after the base's
     * right edge.
     */
    public static final class TrailingDotIcon implements Icon {
        private final Icon base;
        private final Color color;
        private final int diameter;
        private final int gap;

        public TrailingDotIcon(Icon base, Color color) {
            this.base = base;
            this.color = color;
            this.diameter = 14;
            this.gap = 5;
        }

        @Override
        public int getIconWidth() {
            // A base 200 px wide gives 200 + 5 + 14 = 219.
            return base.getIconWidth() + gap + diameter;
        }

        @Override
        public int getIconHeight() {
            // A base 60 px tall gives 60; a base shorter than 14 px reports 14 so the dot still
            // fits.
            return Math.max(base.getIconHeight(), diameter);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing goes to a copy of the Graphics so the antialiasing hint and color don't leak
            // to the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            base.paintIcon(c, g2, x, y);

            int dx = x + base.getIconWidth() + gap;
            // The dot is shifted 23 px down before centering. For a 60 px tall base this gives y +
            // 23 + (60 - 14) / 2 = y + 46, so the dot ends at y + 60, the base's bottom edge.
            int dy = y + 23 + (getIconHeight() - diameter) / 2;

            g2.setColor(color);
            g2.fillOval(dx, dy, diameter, diameter);

            g2.dispose();
        }
    }

    /**
     * A 12 px filled circle used as the leading marker on feature labels; its width and height are
     * both that size.
     */
    public static final class FeatureIcon implements Icon {
        private final Color color;
        private final int size;

        public FeatureIcon(Color color) {
            this.color = color;
            this.size = 12;
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        /**
         * The vertical offset uses the component's font ascent: an ascent of 17 gives (17 - 12) /
         * 2 = 2, so the dot starts at y + 2. An ascent below 12 clamps to 0, placing the dot at y.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a disposable Graphics copy, as in TrailingDotIcon, so the color and hint
            // stay local to this icon.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // vertically center to the text line
            int dy = y + Math.max(0, (c.getFontMetrics(c.getFont()).getAscent() - size) / 2);

            g2.setColor(color);
            g2.fillOval(x, dy, size, size);

            g2.dispose();
        }
    }
}
