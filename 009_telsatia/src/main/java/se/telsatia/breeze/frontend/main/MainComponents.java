/*
 * Builds the parts of the main screen as static nested Swing components, each using GridBagLayout
 * and set non-opaque so the parent's background shows through. A workspace row shows the current
 * workspace folder and opens it in the system file browser. A menu button opens a popup of
 * license, workspace, recycle-bin, log-export, about and exit actions. A toolbar row holds
 * settings, help, contact, notice, theme and logout buttons, and a version panel shows logos plus
 * version and build text. Most values are read from global singletons in onShow rather than in the
 * constructors, so the shown text is only current after onShow has been called.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.settings.help.HelpPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.InitClass;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

public class MainComponents {

    /**
     * Single-row panel: a fixed caption in column 0 and a clickable path label in column 1 that
     * takes all spare width.
     */
    public static class WorkspacePanel extends JPanel {

        /**
         * Holds the workspace path shown to the user; the click handler reads its text back, so
         * the text must stay a valid path once onShow has run.
         */
        private final BreezeLabel workspaceValue = new BreezeLabel();

        public WorkspacePanel() {
            super(new GridBagLayout());
            setOpaque(false);

            BreezeLabel workspaceLabel = new BreezeLabel();
            workspaceLabel.setForeground(BreezeTheme.WHITE_TEXT);
            workspaceLabel.setText("Workspace:");

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            add(workspaceLabel, gridBagConstraints);

            workspaceValue.setText("Location");
            workspaceValue.setForeground(BreezeTheme.WHITE_TEXT);
            workspaceValue.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // Opens whatever the label currently shows, so a click before onShow passes
                    // the relative path "Location" rather than the workspace.
                    FileHelper.openExplorerOnPath(new File(workspaceValue.getText()));
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // The cursor is switched on the whole panel while the pointer is over the
                    // label, and reset on exit.
                    WorkspacePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    WorkspacePanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            // Puts the text left of the icon, so the open-in-browser icon trails the path.
            workspaceValue.setHorizontalTextPosition(SwingConstants.LEFT);
            workspaceValue.setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon("material/open_in_browser", false), 100));

            // The tooltip defaults to the generic wording and is replaced only on Windows or
            // macOS, so Linux and other systems keep "Open in Files".
            String tooltipText = "Open in Files";
            if (SystemUtils.IS_OS_WINDOWS) {
                tooltipText = "Open in Explorer";
            } else if (SystemUtils.IS_OS_MAC) {
                tooltipText = "Open in Finder";
            }
            workspaceValue.setToolTipText(tooltipText);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            // weightx 1.0 gives this column all extra horizontal space, keeping the caption at its
            // preferred width.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(0, 10, 0, 0);
            add(workspaceValue, gridBagConstraints);
            workspaceValue.setCursor(BreezeFrame.getHandCursor());
        }


        /**
         * Refreshes the label from the configured workspace each time the panel is shown, so a
         * workspace switch shows up on the next call.
         */
        public void onShow() {
            workspaceValue.setText(BreezeProperties.getWorkspace().getPath().toFile().getAbsolutePath());
        }
    }

    /**
     * Menu button whose click builds a fresh popup each time; nothing is cached between clicks.
     */
    public static class MenuButton extends BreezeButton {

        /**
         * Frame of the main panel, captured once at construction and used as owner for the popup,
         * dialogs and toasts.
         */
        private final BreezeFrame frame;

        public MenuButton(AbstractMainPanel mainPanel) {
            this.frame = mainPanel.getFrame();
            setIcon(ImageHelper.changeGrayBrightness(ImageHelper.getResourceIcon("material/menu"), 100));
            setDesc("Menu");
            setDescForegroundReal(BreezeTheme.WHITE_TEXT);
            setName("exitLabel");
            addClickCallBack(() -> {
                BreezeContextMenu popup = new BreezeContextMenu(frame, null);
                popup.addButtonCloseClick("Edit license", () -> {
                    // Runs the registration wizard on the current registration info, passing the
                    // product and version so it can check the license against them.
                    new RegisterWizard(RegisterKeyManager.getRegInfo()).executeWizard(frame, mainPanel.getProduct(), se.telsatia.breeze.InitClass.getBreezeVersion());
                });

                popup.addButtonCloseClick("Switch workspace", frame::switchWorkspace);

                popup.addButtonCloseClick("Empty Recycle Bin", () -> {
                    // Clears the recycle bin in the context of the main panel.
                    BreezeRecycleBin.clear(mainPanel);
                });
                popup.addButtonCloseClick("Export Log files", () -> this.ExportLogFiles(mainPanel));
                popup.addButtonCloseClick("About", () -> BreezeAboutDialog.showProductInfoPopup(this.frame));
                popup.addButtonCloseClick("Exit Breeze", frame::stop);
                popup.setDrawArrow(false);
                // The popup is added to the frame before it is positioned, so it lives in the
                // frame's component tree.
                frame.add(popup);
                // Converts the point 100 pixels above this button's top-left corner into
                // main-panel coordinates, so the popup opens above the button; placement is
                // deferred by setPositionLater.
                popup.setPositionLater(SwingUtilities.convertPoint(this, 0, -100, mainPanel));
            });
        }

        /**
         * Zips the known log files into a user-chosen archive; nothing happens if saveshow()
         * returns false.
         */
        public void ExportLogFiles(AbstractMainPanel mainPanel) {
            jopensaveDialog save = new jopensaveDialog("Save log archive", mainPanel);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
            // Default name carries the current time as yyyy-MM-dd_HH_mm, with underscores in place
            // of colons in the time part.
            save.setFileName("Breeze_Log_Files_" + sdf.format(new Date()) + ".zip");
            if (save.saveshow()) {
                File logFolder = WorkspaceManager.getBreezeHome();
                File selectedFile = save.getSelectedFile();
                ZipManager manager = new ZipManager(selectedFile);
                // Only these three names in the home folder are collected, and each is added only
                // if it exists, so a missing log is skipped without error.
                String[] files = new String[]{"BreezeRuntime.log", "error.log", "debug.log"};
                for (String name : files) {
                    File file = new File(logFolder, name);
                    if (file.exists()) {
                        manager.addFile(file);
                    }
                }
                File archiveFolder = new File(logFolder, "archives");
                if (archiveFolder.exists()) {
                    // The archives subfolder goes in through addFolder with a null second
                    // argument, and only when it exists.
                    manager.addFolder(archiveFolder, null);
                }
                // The zip is written here with an empty progress manager; the toast and folder
                // opening below run only after perform returns.
                manager.perform(BreezeProgressManager.createEmpty());

                ToastHandler.getInstance().showToast(frame, "Log files exported");
                // Opens the folder that holds the new archive, not the archive itself.
                FileHelper.openExplorerOnPath(selectedFile.getParentFile());
            }
        }

        /**
         * Adds a popup entry that, after a confirm dialog, starts "shutdown -s -t 1" through
         * ProcessBuilder; a failure to start is logged and reported through ErrorHandler.
         */
        private void addShutdownOption(BreezeContextMenu popup) {
            popup.addButtonCloseClick("Shutdown System", () -> {
                BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Shutdown system", "The system will shutdown\n\nDo you wish to continue?", event -> {
                    try {
                        ProcessBuilder pb = new ProcessBuilder("shutdown", "-s", "-t", "1");
                        pb.start();
                    } catch (IOException exception) {
                        ErrorHandler.logAndReportException(exception);
                    }
                });
            });
        }
    }


    /**
     * Horizontal toolbar whose buttons are placed left to right in the order they are added.
     */
    public static class ToolbarPanel extends JPanel {

        /**
         * themeButton and noticeButton are filled in by the constructor; init, updateTheme and
         * onShow use them without a null check.
         */
        private BreezeButton themeButton = null;
        private NoticeButton noticeButton = null;
        /**
         * Kept as a field so onShow can show or hide it.
         */
        private final BreezeButton logoutButton;


        public ToolbarPanel(AbstractMainPanel mainPanel) {
            super(new GridBagLayout());
            setOpaque(false);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // getComponentCount() as gridx puts each button in the next free column: 0 for
            // settings, 1 for help, and so on up to 5 for logout. The same constraints object is
            // reused, so every button keeps the 20-pixel right inset.
            gridBagConstraints.gridx = getComponentCount();
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.insets = new Insets(0, 0, 0, 20);
            add(EntryMainHelper.createSettingsButton(mainPanel.getFrame(), true), gridBagConstraints);

            gridBagConstraints.gridx = getComponentCount();
            // Help opens an information dialog that embeds a WelcomePanel built with false,
            // colored with the Project type's color.
            add(EntryMainHelper.createButton("Help", "help", () -> BreezeOptionDialog.showDialog(mainPanel.getFrame(), BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Help", "", new WelcomePanel(false), null, null), true), gridBagConstraints);

            gridBagConstraints.gridx = getComponentCount();
            // Builds the subject suffix once at construction: a license ID of 42 gives "
            // (LicenceId 42)", and an ID of 0 gives an empty suffix.
            String lidString = RegisterKeyManager.getRegInfo().LID != 0 ? " (LicenceId " + RegisterKeyManager.getRegInfo().LID + ")" : "";
            add(EntryMainHelper.createButton("Contact", "material/mail", () -> HelpPanel.openMailClient("support@vendor.example", "Feedback/Support Request" + lidString,
                "I would like to provide feedback/report a problem/request support regarding: [Your Message Here]\n\n-----\n" + getSystemInfo() + "\n-----"), true), gridBagConstraints);

            gridBagConstraints.gridx = getComponentCount();
            add(noticeButton = new NoticeButton(mainPanel), gridBagConstraints);

            gridBagConstraints.gridx = getComponentCount();
            // Toggles on the theme in force at click time: dark switches to "classic", anything
            // else to "dark".
            add(themeButton = EntryMainHelper.createButton("Dark mode", "material/dark_mode", () -> {
                if (BreezeTheme.getInstance().isDarkMode()) {
                    mainPanel.changeTheme("classic");
                } else {
                    mainPanel.changeTheme("dark");
                }
            }, true), gridBagConstraints);

            gridBagConstraints.gridx = getComponentCount();
            add(logoutButton = EntryMainHelper.createButton("Logout", "material/logout", () -> {
                BreezeFrame frame = mainPanel.getFrame();
                // The main page is removed from the view stack before login is shown, so the login
                // view does not sit on top of the old main page.
                frame.getViewStack().removeMainPage();
                frame.login();
            }, true), gridBagConstraints);

            // Sets the notice icon once at the end of construction, after all buttons are in
            // place.
            noticeButton.updateIcon();
        }

        /**
         * Builds the plain-text block placed in the contact mail body: version, Java version,
         * license ID and OS.
         */
        private static String getSystemInfo() {
            StringBuilder systemInfo = new StringBuilder();
            systemInfo.append("Breeze version: ").append(se.telsatia.breeze.InitClass.getBreezeVersion().toString());
            systemInfo.append("\nJava version: ").append(System.getProperty("java.version"));
            systemInfo.append("\nLicense ID: ").append(RegisterKeyManager.getRegInfo().LID);
            // Default OS text is the JVM's OS name and version; on Linux it is replaced by the
            // Description value from lsb_release -a.
            String osVersionInfo = SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION;
            if (SystemUtils.IS_OS_LINUX) {
                try {
                    Process process = new ProcessBuilder("lsb_release", "-a").start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        // Takes the first line starting with "Description:" and keeps everything
                        // after the first colon, trimmed, so a value that itself holds colons
                        // stays whole; no such line gives "Description not found".
                        osVersionInfo = reader.lines()
                            .filter(line -> line.startsWith("Description:"))
                            .findFirst()
                            .map(line -> line.split(":", 2)[1].trim())
                            .orElse("Description not found");
                    }
                } catch (IOException ignored) {

                }
            }
            // The CPU architecture is appended after whichever OS text was chosen.
            systemInfo.append("\nOS: ").append(osVersionInfo).append(" ").append(SystemUtils.OS_ARCH);
            return systemInfo.toString();
        }

        /**
         * Forwards to the notice button; the owner decides when this runs.
         */
        public void init() {
            noticeButton.init();
        }

        /**
         * The label names the mode a click would switch to: "Classic" with a light-mode icon in
         * dark mode, " Dark " otherwise, padded with spaces.
         */
        public void updateTheme() {
            BreezeTheme theme = BreezeTheme.getInstance();
            if (theme.isDarkMode()) {
                themeButton.setDesc("Classic");
                themeButton.setResourceIcon("material/light_mode", true);
            } else {
                themeButton.setDesc(" Dark ");
                themeButton.setResourceIcon("material/dark_mode", true);
            }
            noticeButton.updateIcon();
        }

        /**
         * Logout is shown only when user management is enabled; this is re-checked each time the
         * toolbar is shown.
         */
        public void onShow() {
            noticeButton.onShow();
            logoutButton.setVisible(BreezeUserManager.getInstance().isEnabled());
        }
    }


    /**
     * Two-column panel: the product logo spans two rows on the left, with version text above build
     * text on the right.
     */
    public static class VersionPanel extends JPanel {
        private final AbstractMainPanel mainPanel;
        /**
         * The initial texts of the version and build labels are overwritten in onShow.
         */
        private final BreezeLabel breezeLogoLabel = new BreezeLabel("", false, 48);
        private final BreezeLabel versionLabel = new BreezeLabel("version 1.0", false, 18);
        private final BreezeLabel buildLabel = new BreezeLabel("Build 2123123121233123", false, 10);
        private final BreezeLabel companyLogoLabel = new BreezeLabel("", false, 48);
        /**
         * Default logos loaded once from classpath resources; updateTheme falls back to them when
         * no custom image is found.
         */
        private final ImageIcon logoIconDark;
        private final ImageIcon companyIconDark;

        public VersionPanel(AbstractMainPanel mainPanel) {
            super(new GridBagLayout());
            this.mainPanel = mainPanel;
            setOpaque(false);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 2;
            gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
            gridBagConstraints.insets = new Insets(0, 0, 20, 0);
            add(breezeLogoLabel, gridBagConstraints);

            versionLabel.setForeground(BreezeTheme.WHITE_TEXT);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.insets = new Insets(10, 10, 0, 20);
            gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
            gridBagConstraints.weightx = 1;
            add(versionLabel, gridBagConstraints);

            buildLabel.setForeground(BreezeTheme.WHITE_TEXT);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.insets = new Insets(0, 10, 5, 20);
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.weightx = 1;
            add(buildLabel, gridBagConstraints);

            // The company logo label gets its click handler and hand cursor here but is not added
            // to this panel; getTelsatiaLogoLabel hands it to the caller to place.
            companyLogoLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    BrowserLauncher.openTelsatiaWebSite();
                }
            });
            companyLogoLabel.setCursor(BreezeFrame.getHandCursor());

            String logoPrefix = getLogoPrefix();
            // The prefix is spliced in before "_darkmode.png", so a geo license selects the "_geo"
            // variant of the logo resource.
            logoIconDark = new ImageIcon(getClass().getResource("/images/logo/breeze" + logoPrefix + "_darkmode.png"));
            companyIconDark = new ImageIcon(getClass().getResource("/images/logo/telsatiaLowRes_darkmode.png"));
        }

        /**
         * A client product always returns "Client"; otherwise a geo feature wins over an
         * application feature, and a license with neither gets "_record".
         */
        private String getLogoPrefix() {
            if (mainPanel.getFrame().getProduct() == UpdateHelper.Product.BreezeClient) {
                return "Client";
            } else {
                if (RegInfo.isGeoFeature()) {
                    return "_geo";
                }
                if (RegInfo.isApplicationFeature()) {
                    return "";
                }
                return "_record";
            }
        }


        /**
         * Reads version and build from global state on each show, then reapplies the logos.
         */
        public void onShow() {
            versionLabel.setText(mainPanel.getVersion());
            if (InitClass.isInternal()) {
                StringBuilder sb = new StringBuilder();
                // Internal builds show build number, build date if a timestamp is known, and JRE
                // version, joined by commas.
                sb.append("Internal Build: ").append(se.telsatia.breeze.InitClass.getBreezeVersion().build);
                if (InitClass.getTimestamp() != null) {
                    sb.append(", Date: ");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sb.append(sdf.format(InitClass.getTimestamp()));
                }
                sb.append(", JRE Version: ").append(System.getProperty("java.version"));
                buildLabel.setText(sb.toString());
            } else {
                int buildVersion = se.telsatia.breeze.InitClass.getBreezeVersion().build;
                // A build number of 0 is shown as "DEVELOPMENT"; any other value is shown as the
                // number.
                buildLabel.setText("Build: " + (buildVersion == 0 ? "DEVELOPMENT" : buildVersion));
            }
            updateTheme();
        }

        /**
         * Uses the dark-mode images whatever the active theme. Custom files in the workspace's
         * customize folder override the defaults when a workspace is open.
         */
        public void updateTheme() {
            ImageIcon logoIconDarkLocal = logoIconDark;
            ImageIcon companyIconDarkLocal = companyIconDark;
            WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
            if (workspace != null) {
                File customizePath = workspace.getCustomizePath();

                File customBreezeLogo = new File(customizePath, "logo.png");
                // logo.png replaces the default, and logo_dark.png then takes precedence;
                // logo_dark.png alone, without logo.png, is ignored and the default is kept.
                if (customBreezeLogo.exists()) {
                    logoIconDarkLocal = new ImageIcon(customBreezeLogo.getAbsolutePath());
                    File customBreezeLogoDark = new File(customizePath, "logo_dark.png");
                    if (customBreezeLogoDark.exists()) {
                        logoIconDarkLocal = new ImageIcon(customBreezeLogoDark.getAbsolutePath());
                    }
                }

                File customCompanyLogo = new File(customizePath, "company_logo.png");
                // Same rule for the company logo: company_logo_dark.png counts only when
                // company_logo.png also exists.
                if (customCompanyLogo.exists()) {
                    companyIconDarkLocal = new ImageIcon(customCompanyLogo.getAbsolutePath());
                    File customCompanyLogoDark = new File(customizePath, "company_logo_dark.png");
                    if (customCompanyLogoDark.exists()) {
                        companyIconDarkLocal = new ImageIcon(customCompanyLogoDark.getAbsolutePath());
                    }
                }
            }
            // Both labels are set on every call, so removing custom files brings the defaults back
            // on the next update.
            breezeLogoLabel.setIcon(logoIconDarkLocal);
            companyLogoLabel.setIcon(companyIconDarkLocal);
        }

        public BreezeLabel getTelsatiaLogoLabel() {
            return companyLogoLabel;
        }
    }
}
