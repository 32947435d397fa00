/*
 * Builds the top banner of the main window. It has a themed header strip with version text and a
 * login label, a left column with the product logo and clickable feature rows, a centred HTML
 * licensing notice, and an eastern strip of clickable logos. The constructor lays out the
 * containers once and calls setBreezeLogo, setFeatureTexts and setNoticeText to fill them from the
 * registration info. updateTheme reruns the logo and feature builders, but only re-themes the
 * notice and does not rebuild its text. onAdd re-reads the user manager so the header shows the
 * current login state.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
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

public class BreezeMainTopCleanPanel extends JPanel
{
    /**
     * Kept for the panel's lifetime; each setBreezeLogo call only swaps its icon.
     */
    private final BreezeLabel breezeLogoLabel = new BreezeLabel("", false, 48);

    /**
     * Emptied and refilled by every setBreezeLogo call, so repeated theme changes replace the
     * logos instead of stacking them.
     */
    private final JPanel companiesPanel = new JPanel(new BorderLayout());
    private final JPanel featuresPanel = new JPanel();
    /**
     * Link clicks in the notice go to handleHySpexRecorderUserRegistration. The method reference
     * is only invoked on a click, after construction has finished.
     */
    private final BreezeEditorPane noticeLabel = new BreezeEditorPane("", this::handleHySpexRecorderUserRegistration);
    private final AbstractMainPanel mainPanel;
    /**
     * Created hidden and becomes visible only when onAdd finds user management enabled.
     */
    private final BreezeLabel loggedInUserLabel;


    public BreezeMainTopCleanPanel(AbstractMainPanel mainPanel)
    {
        super(new BorderLayout());

        this.mainPanel = mainPanel;
        setOpaque(false);

        BreezeLabel versionLabel = new BreezeLabel();
        versionLabel.setForeground(BreezeTheme.WHITE_TEXT);
        versionLabel.setFontSize(12);
        // For example, with build 0 on a non-internal install, the text ends in
        // "Build-DEVELOPMENT".
        versionLabel.setText(mainPanel.getVersion() + " " + getVersionTrail());

        JPanel headerPanel = new JPanel(new GridBagLayout());
        // Zero preferred width with a fixed 30-pixel height lets the NORTH slot stretch the strip
        // across the panel without growing it vertically.
        headerPanel.setPreferredSize(new Dimension(0, 30));
        headerPanel.setMinimumSize(new Dimension(0, 30));
        GridBagConstraints labelConstraints = GridBagHelper.create(0, new Insets(2, 20, 0, 0));
        labelConstraints.gridx = 0;
        labelConstraints.weightx = 1;
        labelConstraints.anchor = GridBagConstraints.WEST;
        // Weight 1 in column 0 gives the version label all spare width, pinned west, which pushes
        // the column 1 label to the right edge.
        headerPanel.add(versionLabel, labelConstraints);

        // Reusing the same constraints object after add is fine because GridBagLayout keeps its
        // own copy of each component's constraints.
        labelConstraints.gridx = 1;
        labelConstraints.weightx = 0;
        labelConstraints.anchor = GridBagConstraints.EAST;
        labelConstraints.insets = new Insets(2, 0, 0, 20);
        // This text is built eagerly but stays hidden; onAdd rebuilds it, since the logged-in user
        // can differ by then.
        loggedInUserLabel = new BreezeLabel("[Logged in as: " + BreezeUserManager.getBreezeUser().getFirstName() + " " + BreezeUserManager.getBreezeUser().getLastName() + "]");
        loggedInUserLabel.setForeground(BreezeTheme.WHITE_TEXT);
        loggedInUserLabel.setFontSize(12);
        loggedInUserLabel.setVisible(false);
        headerPanel.add(loggedInUserLabel, labelConstraints);

        headerPanel.setBackground(BreezeTheme.getInstance().getTelsatiaMainColor().brighter());
        add(headerPanel, BorderLayout.NORTH);


        // Fills the logo label and companiesPanel. companiesPanel is a field, so it can be filled
        // before it is added to the EAST slot.
        setBreezeLogo();
        breezeLogoLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 8, 20));

        JPanel leftCombinedPanel = new JPanel(new BorderLayout());
        leftCombinedPanel.setOpaque(false);
        leftCombinedPanel.add(breezeLogoLabel, BorderLayout.NORTH);

        featuresPanel.setOpaque(false);
        Box opaqueBox = new Box(BoxLayout.Y_AXIS);
        {
            featuresPanel.setLayout(new BorderLayout());
            featuresPanel.add(opaqueBox, BorderLayout.NORTH);
        }
        featuresPanel.setBorder(BorderFactory.createEmptyBorder(0, 23, 20, 20));
        leftCombinedPanel.add(featuresPanel, BorderLayout.CENTER);
        setFeatureTexts();

        add(leftCombinedPanel, BorderLayout.WEST);

        noticeLabel.setOpaque(false);
        noticeLabel.setFontSize(14);
        noticeLabel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        add(noticeLabel, BorderLayout.CENTER);
        // Computed only here; later theme updates do not recompute the licensing text.
        setNoticeText();

        companiesPanel.setOpaque(false);
        // The 400-pixel preferred width fixes how wide the EAST column is.
        companiesPanel.setPreferredSize(new Dimension(400, 80));
        companiesPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(companiesPanel, BorderLayout.EAST);
    }


    /**
     * Shows and refreshes the user label only while user management is enabled, otherwise hides
     * it.
     */
    public void onAdd()
    {
        if (BreezeUserManager.getInstance().isEnabled())
        {
            loggedInUserLabel.setVisible(true);
            loggedInUserLabel.setText("[Logged in as: " + BreezeUserManager.getBreezeUser().getFirstName() + " " + BreezeUserManager.getBreezeUser().getLastName() + "]");
        }
        else
        {
            loggedInUserLabel.setVisible(false);
        }
    }


    /**
     * Builds the notice from the registration state; the first matching branch wins. If no branch
     * matches, the notice holds only the empty wrapper and is hidden.
     */
    private void setNoticeText()
    {
        RegInfo regInfo = RegisterKeyManager.getRegInfo();
        int daysUntilExpire = regInfo.getDaysUntilExpire(UpdateHelper.Product.Breeze);
        boolean isCameraInstalled = IniFileReader.getInstance().isCameraInstalled("HySpex SDK");

        StringBuilder noticeText = new StringBuilder("<html><div style='text-align:center;'>");

        boolean isVisible = false;

        // An active trial (at least 1 day left) with the camera SDK or the record feature says the
        // software reverts to the recorder product. The next branch covers an active trial without
        // either.
        if (daysUntilExpire >= 1 && regInfo.isTrialLicense() && (isCameraInstalled || RegInfo.isRecordFeature()))
        {
            noticeText.append("You have access to all features of Breeze during your <b>trial</b>.<br/>").
                       append("In <b>").append(daysUntilExpire).append("</b>").append(" day").append(daysUntilExpire == 1 ? "" : "s").
                       append(", the software will revert back to <a href=\"").append("https://help.vendor.example/breeze/hyspex-recorder").append("\"><span style=\"font-family:'Proxima Nova Semibold'\">Breeze&nbsp;").append(isCameraInstalled ? "HySpex&nbsp;" : "").append("Recorder</span></a>.<br/>").
                       append("Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> ").
                       append("to discuss licensing options.");

            isVisible = true;
        }
        else if (daysUntilExpire >= 1 && regInfo.isTrialLicense())
        {
            noticeText.append("You have access to all features of Breeze during your <b>trial</b>.<br/>").
                       append("In <b>").append(daysUntilExpire).append("</b>").append(" day").append(daysUntilExpire == 1 ? "" : "s").append(", your trial license will expire.<br/>").
                       append("Contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> ").
                       append("to discuss licensing options.");

            isVisible = true;
        }
        else if (regInfo.isFeatureActive(RegInfo.LicenseFeature.HySpexRecorder))
        {
            noticeText.append("You have perpetual access to <a href=\"").append("https://help.vendor.example/breeze/hyspex-recorder").append("\"><strong><span style=\"font-family:'Proxima Nova Semibold'\">Breeze&nbsp;")
                    .append(isCameraInstalled ? "HySpex&nbsp;" : "").append("Recorder</span></strong></a>.<br/>")
                    .append("To unlock the full capabilities of Breeze, <a href='breeze://start_trial'>start your 30-day free trial</a>  or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>.");
            isVisible = true;
        }
        else if (RegInfo.isRecordFeature() && daysUntilExpire <= 0 && regInfo.isTrialLicense())
        {
            noticeText.append("You have perpetual access to <a href=\"").append("https://help.vendor.example/breeze/hyspex-recorder").append("\"><strong>Breeze&nbsp;").append(isCameraInstalled ? "HySpex&nbsp;" : "").append("Recorder</strong></a>.<br/>").
                    append("To gain access to all Breeze modules, please contact ").append("<a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>");
            isVisible = true;
        }

        noticeText.append("</div></html>");

        noticeLabel.setText(noticeText.toString());
        // Hiding the pane when no branch applied keeps the empty wrapper from taking up the centre
        // area.
        noticeLabel.setVisible(isVisible);
    }


    /**
     * Returns false for any link whose description does not start with the custom scheme and
     * leaves it to the pane. For scheme links it opens a modal trial registration dialog owned by
     * the main frame and returns true.
     */
    private boolean handleHySpexRecorderUserRegistration(HyperlinkEvent hyperlinkEvent)
    {
        if (!StringHelper.startsWith(hyperlinkEvent.getDescription(), "breeze://"))
        {
            return false;
        }

        var dialogConfig = AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig().
                setHeight(450).
                setColor(BreezeType.Project.getColor()).
                setTitle("Register free full trial of Breeze").
                setCustomPanel(new RegisterTrialCustomPanel(mainPanel.getFrame()));

        BreezeOptionDialog.showDialog(mainPanel.getFrame(), dialogConfig);

        return true;
    }



    /**
     * Gets the version, including build, or development indicator.
     *
     * @return version-info
     */
    public String getVersionTrail()
    {
        // Internal builds report the build number, the timestamp formatted as yyyy-MM-dd HH:mm
        // when one exists, and the running Java version. The check and timestamp come from one
        // InitClass, while the version comes from the fully qualified one in another package.
        if (InitClass.isInternal())
        {
            StringBuilder built = new StringBuilder();
            built.append("Internal Build: ").append(se.telsatia.breeze.InitClass.getBreezeVersion().build);
            if (InitClass.getTimestamp() != null)
            {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                built.append(", Date: ").append(formatter.format(InitClass.getTimestamp()));
            }
            built.append(", JRE Version: ").append(System.getProperty("java.version"));
            return built.toString();
        }

        int build = se.telsatia.breeze.InitClass.getBreezeVersion().build;
        // Build 0 marks a development build: 0 gives "Build-DEVELOPMENT", 412 gives "Build-412".
        return "Build-" + (build == 0 ? "DEVELOPMENT" : build);
    }


    public void setBreezeLogo()
    {
        // In dark mode every resource name gets a suffix, so "logo/breeze" becomes
        // "logo/breeze_darkmode".
        String suffix = BreezeTheme.getInstance().isDarkMode() ? "_darkmode" : "";
        ImageIcon breezeIcon = ImageHelper.getResourceIcon("logo/breeze" + suffix, false);
        ImageIcon companyIcon = ImageHelper.getResourceIcon("logo/telsatiaLowRes" + suffix, false);


        JLabel companyLabel = new JLabel(companyIcon);
        companyLabel.setOpaque(false);
        companyLabel.setCursor(BreezeFrame.getHandCursor());
        companyLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                BrowserLauncher.open("https://vendor.example");
            }
        });

        ImageIcon hySpexLogoidIcon = ImageHelper.getResourceIcon("logo/HySpex" + suffix, false);
        JLabel hyspexLabel = new JLabel(hySpexLogoidIcon);
        hyspexLabel.setOpaque(false);
        hyspexLabel.setCursor(BreezeFrame.getHandCursor());
        hyspexLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                BrowserLauncher.open("https://www.camera-maker.example");
            }
        });

        JPanel leftCompanyPanel = new JPanel(new GridBagLayout());
        leftCompanyPanel.setOpaque(false);
        // && binds tighter than ||, so the camera-maker logo shows when the record feature is on
        // during a trial, or whenever the recorder licence feature is active.
        if (RegInfo.isRecordFeature() && RegisterKeyManager.getRegInfo().isTrialLicense() || RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.HySpexRecorder))
        {
            leftCompanyPanel.add(hyspexLabel, GridBagHelper.create(0, new Insets(20, 0, 0, 0)));
        }
        

        JPanel rightCompanyPanel = new JPanel(new GridBagLayout());
        rightCompanyPanel.setOpaque(false);
        rightCompanyPanel.add(companyLabel, new GridBagConstraints());

        // Clearing first is what makes this method safe to call again from updateTheme.
        companiesPanel.removeAll();
        companiesPanel.add(leftCompanyPanel, BorderLayout.WEST);
        companiesPanel.add(rightCompanyPanel, BorderLayout.EAST);

        // Wraps the product logo so a coloured dot, chosen by getBreezeTrailingDotColor, is drawn
        // after it.
        Icon trailingDotIcon = new TrailingDotIcon(breezeIcon, getBreezeTrailingDotColor());
        breezeLogoLabel.setIcon(trailingDotIcon);
    }


    /**
     * Rebuilds the logos and feature rows for the new theme and re-themes the notice, whose text
     * stays as built.
     */
    public void updateTheme()
    {
        setBreezeLogo();
        setFeatureTexts();
        noticeLabel.updateTheme();
        repaint();
    }


    /**
     * Checks run in order. The runtime client always gets the runtime colour. Otherwise the record
     * feature with a non-trial licence or an expired trial gets the recorder colour. Everything
     * else gets the default colour.
     */
    private Color getBreezeTrailingDotColor()
    {
        if (mainPanel.getProduct() == UpdateHelper.Product.BreezeRuntimeClient)
        {
            return BreezeTheme.RUNTIME_COLOR;
        }
        else if (RegInfo.isRecordFeature() && (!RegisterKeyManager.getRegInfo().isTrialLicense() || RegisterKeyManager.getRegInfo().getDaysUntilExpire(UpdateHelper.Product.Breeze) <= 0))
        {
            return BreezeTheme.HYSPEX_COLOR;
        }

        return BreezeTheme.BREEZE_COLOR;
    }


    /**
     * Collects the feature rows in display order: licence-driven recorder rows first, then geo
     * rows, the API row, and a trailing recorder row.
     */
    private List<FeatureRow> getFeatures()
    {
        List<FeatureRow> rows = new ArrayList<>();
        boolean isCameraInstalled = IniFileReader.getInstance().isCameraInstalled("HySpex SDK");

        boolean isHySpexRecorderFeatureActive = RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.HySpexRecorder);

        RegInfo regInfo = RegisterKeyManager.getRegInfo();

        // The large (size 17) recorder row only appears when the recorder licence feature is
        // active or the trial has run out.
        if (isHySpexRecorderFeatureActive || (regInfo.isTrialLicense() && regInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZE) <= 0))
        {
            if (isHySpexRecorderFeatureActive || (isCameraInstalled && RegInfo.isRecordFeature()))
            {
                rows.add(new FeatureRow("HySpex Recorder", BreezeTheme.HYSPEX_COLOR, "https://help.vendor.example/breeze/hyspex-recorder", false, 17));
            }
            else if (RegInfo.isRecordFeature())
            {
                rows.add(new FeatureRow("Recorder", BreezeTheme.RECORDER_COLOR, "https://help.vendor.example/breeze/recorder", false, 17));
            }
        }

        // Stays true only if neither geo nor API rows were added. In that case the trailing
        // recorder row uses size 17 instead of 14; for example, the record feature alone gives one
        // Recorder row at 17.
        boolean centered = true;

        if (RegInfo.isGeoFeature())
        {
            rows.add(new FeatureRow("Geological analysis", BreezeTheme.GEO_COLOR, "https://vendor.example/breeze-suite/modules-and-features/modules/geological-analysis/", true));
            rows.add(new FeatureRow("Core scanning", BreezeTheme.CORESCANNER_COLOR, "https://vendor.example/breeze-suite/modules-and-features/modules/core-scanning/", true));

            centered = false;
        }

        // The API row is shown while that licence library has more than 0 days left.
        if (regInfo.getDaysLeft(ExtClassLoader.LicenseLibrary.BREEZEAPI) > 0)
        {
            rows.add(new FeatureRow("Runtime API", BreezeTheme.RUNTIME_COLOR, "https://vendor.example/breeze-suite/modules-and-features/modules/runtime-api/", true));

            centered = false;
        }

        if (!isHySpexRecorderFeatureActive)
        {
            if (RegInfo.isRecordFeature())
            {
                rows.add(new FeatureRow("Recorder", BreezeTheme.RECORDER_COLOR, "https://help.vendor.example/breeze/recorder", false, centered ? 17 : 14));
            }
        }

        return rows;
    }


    /**
     * Replaces the contents of the Box stored in featuresPanel's NORTH slot. The runtime client
     * shows a single fixed label; every other product shows one clickable row per getFeatures
     * entry.
     */
    public void setFeatureTexts()
    {
        Box opaqueBox = (Box) ((BorderLayout) featuresPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        opaqueBox.removeAll();

        if (mainPanel.getProduct() == UpdateHelper.Product.BreezeRuntimeClient)
        {
            BreezeLabel clientLabel = new BreezeLabel("Runtime Client");
            clientLabel.setFont(new Font("ProximaNova-Semibold", Font.BOLD, 17));
            opaqueBox.add(clientLabel);
        }
        else
        {
            for (FeatureRow row : getFeatures())
            {
                BreezeLabel rowLabel = new BreezeLabel(row.text());
                // TODO: Standardize font-sizes these
                rowLabel.setFont(new Font("ProximaNova-Semibold", Font.BOLD, row.fontSize));
                rowLabel.setIconTextGap(6);
                if (row.showDot)
                {
                    // Only rows with showDot (geo, core scanning, API) get a coloured dot; the
                    // recorder rows are text only.
                    rowLabel.setIcon(new FeatureIcon(row.color));
                }
                // BoxLayout along Y aligns children by alignmentX, so every row is set to the left
                // edge.
                rowLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                rowLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        // The loop variable is effectively final, so each listener keeps its own
                        // row's link.
                        BrowserLauncher.open(row.uri);
                    }
                });

                rowLabel.setCursor(BreezeFrame.getHandCursor());

                opaqueBox.add(rowLabel);
            }
        }

        // Children were swapped after layout, so the panel must re-lay out and repaint to show
        // them.
        featuresPanel.revalidate();
        featuresPanel.repaint();
    }


    /**
     * Describes one feature row; the four-argument constructor defaults the font size to 14.
     */
    public static record FeatureRow(String text, Color color, String uri, boolean showDot, int fontSize)
    {
        public FeatureRow(String text, Color color, String uri, boolean showDot)
        {
            this(text, color, uri, showDot, 14);
        }
    }


    /**
     * Draws a base icon followed by a 14-pixel dot after a 5-pixel gap. A 200-pixel-wide logo
     * yields an icon 219 pixels wide.
     */
    public static final class TrailingDotIcon implements Icon
    {
        private final Icon base;
        private final Color color;
        private final int diameter;
        private final int gap;

        public TrailingDotIcon(Icon base, Color color)
        {
            this.base = base;
            this.color = color;
            this.diameter = 14;
            this.gap = 5;
        }


        @Override
        public int getIconWidth()
        {
            return base.getIconWidth() + gap + diameter;
        }


        @Override
        public int getIconHeight()
        {
            // Tall enough for whichever is taller, the base icon or the dot.
            return Math.max(base.getIconHeight(), diameter);
        }


        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Working on a copy keeps the antialiasing hint and colour from leaking into the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            base.paintIcon(c, g2, x, y);

            int dotX = x + base.getIconWidth() + gap;
            // Centres the dot vertically, then shifts it a fixed 23 pixels down. For a
            // 60-pixel-tall base, (60 - 14) / 2 = 23, so the dot starts at y + 46.
            int dotY = y + 23 + (getIconHeight() - diameter) / 2;

            g2.setColor(color);
            g2.fillOval(dotX, dotY, diameter, diameter);
            g2.dispose();
        }
    }


    /**
     * A filled 12-pixel circle used as a feature row's leading marker.
     */
    public static final class FeatureIcon implements Icon
    {
        private final Color color;
        private final int size;

        public FeatureIcon(Color color)
        {
            this.color = color;
            this.size = 12;
        }

        @Override
        public int getIconWidth()
        {
            return size;
        }

        @Override
        public int getIconHeight()
        {
            return size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            FontMetrics metrics = c.getFontMetrics(c.getFont());
            int ascent = metrics.getAscent();
            // Centres the circle within the host component font's ascent. An ascent of 17 gives
            // (17 - 12) / 2 = 2, so y + 2. Any ascent of 13 or less gives an offset of 0.
            int centeredY = y + Math.max(0, (ascent - size) / 2);

            g2.setColor(color);
            g2.fillOval(x, centeredY, size, size);
            g2.dispose();
        }
    }
}
