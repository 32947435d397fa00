/*
 * Builds the Swing pieces of the main page and wires their buttons to dialogs, browser pages,
 * theme switching, logout and a log export. ToolbarPanel, VersionPanel and WorkspacePanel are laid
 * out with GridBagLayout and expose onShow and updateTheme hooks for the owning main panel to
 * call. Those hooks read their text from global singletons (version, license, workspace, user
 * manager) when called, not when the panel is built. MenuButton opens a context menu whose log
 * export entry shows a LogExportPanel in a confirm dialog, then zips log files, workspace
 * properties and generated reports to the path that panel returns. WorkspacePanel shows the
 * current workspace path and opens it in the platform file browser when clicked.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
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
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.InitClass;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * Contains the components for the main page (e.g. toolbar panel, version panel)
 */
public class MainComponents
{

    /**
     * One row of buttons placed left to right. Each column index comes from getComponentCount just
     * before the add, so the columns run 0 to 5 in add order, and moving an add call moves its
     * button without renumbering anything.
     */
    public static class ToolbarPanel extends JPanel
    {
        /**
         * Kept as a field so updateTheme can swap its text and icon to show the mode a click would
         * switch to.
         */
        private final BreezeButton themeButton;
        /**
         * Kept as a field because init, onShow and updateTheme all forward to it.
         */
        private final NoticeButton noticeButton;
        /**
         * Kept as a field so onShow can hide it when user management is off.
         */
        private final BreezeButton logoutButton;

        //-----------------------------------------------------------------
        public ToolbarPanel(AbstractMainPanel mainPanel)
        {
            super(new GridBagLayout());
            setOpaque(false);

            //settings button
            GridBagConstraints gbc = new GridBagConstraints();
            // One constraints object is reused for every button and only gridx changes, so the
            // east anchor and the 20 px right gap apply to all of them. This is safe because
            // GridBagLayout copies the constraints on each add.
            gbc.gridx = getComponentCount();
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(0, 0, 0, 20);
            add(EntryMainHelper.createSettingsButton(mainPanel.getFrame(), true), gbc);

            //Intro button
            gbc.gridx = getComponentCount();
            // The lambda runs on each click, so a new WelcomePanel and dialog config are built
            // every time the intro is opened. The dialog takes the project type's colour.
            BreezeButton introButton = EntryMainHelper.createButton("Intro", "material/open_in_new", () ->
                  BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(BreezeType.Project.getColor()) //
                                                                                                    .setTitle("Introduction to Breeze") //
                                                                                                    .setCustomPanel(new WelcomePanel(false))), true);
            add(introButton, gbc);

            //Support
            gbc.gridx = getComponentCount();
            // License ID, user ID and version are read when the button is clicked, not at
            // construction, so the query string matches the registration that is current at that
            // moment.
            BreezeButton supportButton = EntryMainHelper.createButton("Support", "material/support", () ->
               BrowserLauncher.open("https://vendor.example/resources/support?lid=" + RegisterKeyManager.getRegInfo().LID + "&uid=" + RegisterKeyManager.getRegInfo().ID + "&v=" + se.telsatia.breeze.InitClass.getBreezeVersion().toString()), true);
            add(supportButton, gbc);

            //Open broadcast popup button
            gbc.gridx = getComponentCount();
            // Created before the theme button but given its icon only by the updateIcon call after
            // the constructor's last add.
            noticeButton = new NoticeButton(mainPanel);
            add(noticeButton, gbc);

            //Change theme button
            gbc.gridx = getComponentCount();
            // The click checks the current theme and asks the main panel for the opposite one. It
            // does not touch this button; its label and icon are set in updateTheme.
            themeButton = EntryMainHelper.createButton("Dark mode", "material/dark_mode", () ->
            {
                if (BreezeTheme.getInstance().isDarkMode())
                {
                    mainPanel.changeTheme("classic");
                }
                else
                {
                    mainPanel.changeTheme("dark");
                }
            }, true);
            add(themeButton, gbc);

            //Logout button
            gbc.gridx = getComponentCount();
            // The main page is removed from the frame's view stack before login is called, so the
            // login flow starts with the main page already gone from the stack.
            logoutButton = EntryMainHelper.createButton("Logout", "material/logout", () ->
            {
                BreezeFrame mainFrame = mainPanel.getFrame();
                mainFrame.getViewStack().removeMainPage();
                mainFrame.login();
            }, true);
            add(logoutButton, gbc);

            //Update button to have the new proper icon now after dark mode settings has been applied
            noticeButton.updateIcon();
        }

        //---------------------------------------------------------------
        private static String getSystemInfo()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Breeze version: ").append(se.telsatia.breeze.InitClass.getBreezeVersion().toString());
            builder.append("\nJava version: ").append(System.getProperty("java.version"));
            builder.append("\nLicense ID: ").append(RegisterKeyManager.getRegInfo().LID);

            String osVersion = SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION;
            if (SystemUtils.IS_OS_LINUX)
            {
                try
                {
                    Process process = new ProcessBuilder("lsb_release", "-a").start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
                    {
                        osVersion = reader.lines().filter(l -> l.startsWith("Description:")) //
                                          .findFirst().map(l -> l.split(":", 2)[1].trim()) //
                                          .orElse("Description not found");
                    }

                }
                catch (IOException e)
                {
                    //do nothing
                }
            }
            builder.append("\nOS: ").append(osVersion).append(" ").append(SystemUtils.OS_ARCH);

            return builder.toString();
        }

        //---------------------------------------------------------------
        public void init()
        {
            // Separate from the constructor; the notice button's own setup runs only when the
            // owner calls init.
            noticeButton.init();
        }

        //---------------------------------------------------------------
        public void updateTheme()
        {
            // The button advertises the other theme. In dark mode it reads "Classic" with the
            // light-mode icon; in classic mode it reads " Dark " with the dark-mode icon.
            if (BreezeTheme.getInstance().isDarkMode())
            {
                themeButton.setDesc("Classic");
                themeButton.setResourceIcon("material/light_mode", true);
            }
            else
            {
                themeButton.setDesc(" Dark ");
                themeButton.setResourceIcon("material/dark_mode", true);
            }
            // The notice icon also depends on the theme, so it is refreshed together with the
            // theme button.
            noticeButton.updateIcon();
        }

        //---------------------------------------------------------------
        public void onShow()
        {
            // Visibility of logout is re-checked on every show, so turning user management on or
            // off takes effect the next time the page is shown.
            noticeButton.onShow();
            logoutButton.setVisible(BreezeUserManager.getInstance().isEnabled());
        }
    }

    /**
     * Two-column grid: the product logo in column 0 spans two rows, with the version label above
     * the build label in column 1. onShow fills the text and updateTheme picks the logo icons.
     */
    public static class VersionPanel extends JPanel
    {
        private final AbstractMainPanel mainPanel;
        /**
         * Both logo labels start with empty text and get their image only in updateTheme. The
         * version and build texts below are placeholders that onShow overwrites.
         */
        private final BreezeLabel breezeLogoLabel = new BreezeLabel("", false, 48);
        private final BreezeLabel versionLabel = new BreezeLabel("version 1.0", false, 18);
        private final BreezeLabel buildLabel = new BreezeLabel("Build 2123123121233123", false, 10);
        private final BreezeLabel companyLogoLabel = new BreezeLabel("", false, 48);

        /**
         * Classpath icons loaded once in the constructor; updateTheme falls back to these when the
         * workspace supplies no custom logo.
         */
        private final ImageIcon logoIconDark;
        private final ImageIcon companyIconDark;

        //-----------------------------------------------------------------
        public VersionPanel(AbstractMainPanel mainPanel)
        {
            super(new GridBagLayout());
            this.mainPanel = mainPanel;
            setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            //1: breeze logo
            gbc.gridx = 0;
            gbc.gridy = 0;
            // Spanning two rows lets the logo sit beside both the version and the build line.
            gbc.gridheight = 2;
            gbc.anchor = GridBagConstraints.SOUTHWEST;
            gbc.insets = new Insets(0, 0, 20, 0);
            add(breezeLogoLabel, gbc);
            //2: version number
            versionLabel.setForeground(BreezeTheme.WHITE_TEXT);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.insets = new Insets(10, 10, 0, 20);
            gbc.anchor = GridBagConstraints.SOUTHWEST;
            // Column 1 takes all spare width, so the text stays packed against the logo instead of
            // centring in the panel.
            gbc.weightx = 1;
            add(versionLabel, gbc);
            //3: build string
            buildLabel.setForeground(BreezeTheme.WHITE_TEXT);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.insets = new Insets(0, 10, 5, 20);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1;
            add(buildLabel, gbc);
            //4: company logo
            companyLogoLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    BrowserLauncher.openTelsatiaWebSite();
                }
            });
            companyLogoLabel.setCursor(BreezeFrame.getHandCursor());

            // The suffix comes from getLogoPrefix. For example, the geo feature gives
            // "/images/logo/breeze_geo_darkmode.png", and the runtime client gives
            // "breezeClient_darkmode.png" (no underscore). getResource returns null when no such
            // resource is on the classpath.
            String logoPostfix = getLogoPrefix();
            logoIconDark = new ImageIcon(getClass().getResource("/images/logo/breeze" + logoPostfix + "_darkmode.png"));
            companyIconDark = new ImageIcon(getClass().getResource("/images/logo/telsatiaLowRes_darkmode.png"));
        }

        //-----------------------------------------------------------------
        private String getLogoPrefix()
        {
            // Checks run in order and the first match wins: the runtime client product comes
            // before any license feature, and geo is tested before application. "_record" is used
            // when none apply.
            if (mainPanel.getFrame().getProduct() == UpdateHelper.Product.BreezeRuntimeClient)
            {
                return "Client";
            }
            else if (RegInfo.isGeoFeature())
            {
                return "_geo";
            }
            else if (RegInfo.isApplicationFeature())
            {
                return "";
            }
            else
            {
                return "_record";
            }
        }

        //-----------------------------------------------------------------
        public void onShow()
        {
            // The version text comes from the main panel, not from the global version object that
            // the build line uses.
            versionLabel.setText(mainPanel.getVersion());
            // Internal builds show the build number, the build timestamp when one is known, and
            // the JRE version. Other builds show only the build number.
            if (InitClass.isInternal())
            {
                //Internal
                StringBuilder builder = new StringBuilder();
                builder.append("Internal Build: ");
                builder.append(se.telsatia.breeze.InitClass.getBreezeVersion().build);
                if (InitClass.getTimestamp() != null)
                {
                    builder.append(", Date: ");
                    // A new SimpleDateFormat is made on each call. The minute-precision pattern
                    // drops seconds from the stored timestamp.
                    builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(InitClass.getTimestamp()));
                }
                builder.append(", JRE Version: ").append(System.getProperty("java.version"));

                buildLabel.setText(builder.toString());
            }
            else
            {
                // Build 0 marks a development build. For example, 0 shows "Build: DEVELOPMENT" and
                // 1234 shows "Build: 1234".
                int build = se.telsatia.breeze.InitClass.getBreezeVersion().build;
                buildLabel.setText("Build: " +
                                   (build == 0 ? "DEVELOPMENT"
                                               : (String.valueOf(build))));
            }

            // Calling updateTheme here means a logo placed in the workspace customise folder
            // appears whenever the page is shown again, not only after a theme change.
            updateTheme();
        }

        //-----------------------------------------------------------------
        public void updateTheme()
        {
            //Default icon
            ImageIcon icon = logoIconDark;
            // Both defaults are the dark-mode classpath images. The current theme is not checked
            // anywhere in this method.
            ImageIcon predikteraicon = companyIconDark;

            //Check for custom icon in workspace
            WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
            // Without an open workspace, the classpath defaults are kept.
            if (workspace != null)
            {
                File folder = workspace.getCustomizePath();
                File file = new File(folder, "logo.png");
                // logo_dark.png is looked at only when logo.png exists, and then it wins. A folder
                // with only logo_dark.png keeps the default icon.
                if (file.exists())
                {
                    icon = new ImageIcon(file.getAbsolutePath());

                    File iconFileDark = new File(folder, "logo_dark.png");
                    if (iconFileDark.exists())
                    {
                        icon = new ImageIcon(iconFileDark.getAbsolutePath());
                    }
                }

                //Check for company icon in workspace path
                file = new File(folder, "company_logo.png");
                // Same rule for the company logo: company_logo_dark.png replaces company_logo.png,
                // but only when company_logo.png is also present.
                if (file.exists())
                {
                    predikteraicon = new ImageIcon(file.getAbsolutePath());

                    File iconFileDark = new File(folder, "company_logo_dark.png");
                    if (iconFileDark.exists())
                    {
                        predikteraicon = new ImageIcon(iconFileDark.getAbsolutePath());
                    }
                }
            }

            // Icons are applied once at the end, so a label never shows an intermediate choice.
            breezeLogoLabel.setIcon(icon);
            companyLogoLabel.setIcon(predikteraicon);
        }

        //-----------------------------------------------------------------
        public BreezeLabel getTelsatiaLogoLabel()
        {
            return companyLogoLabel;
        }
    }

    /**
     * Menu button whose icon is brightened by 100 gray levels to stand out on the dark header.
     * Each click builds and shows a new context menu.
     */
    public static class MenuButton extends BreezeButton
    {

        private final BreezeFrame frame;

        public MenuButton(AbstractMainPanel mainPanel)
        {
            super();
            frame = mainPanel.getFrame();
            ImageIcon icon = ImageHelper.getResourceIcon("material/menu");
            icon = ImageHelper.changeGrayBrightness(icon, 100);
            setIcon(icon);
            setDesc("Menu");
            setDescForegroundReal(BreezeTheme.WHITE_TEXT);
            setName("exitLabel");

            addClickCallBack(() ->
            {
                // A new menu is built on every click, so every entry reads current state, such as
                // the registration info, when it is chosen.
                BreezeContextMenu contextMenu = new BreezeContextMenu(frame, null);
                // The wizard gets the current registration info together with the main panel's
                // product and the running version.
                contextMenu.addButtonCloseClick("Manage license...", () ->
                      new RegisterWizard(RegisterKeyManager.getRegInfo(), mainPanel.getProduct())
                            .executeWizard(frame, mainPanel.getProduct(), se.telsatia.breeze.InitClass.getBreezeVersion())
                );
                contextMenu.addButtonCloseClick("Switch workspace...", frame::switchWorkspace);
                contextMenu.addButtonCloseClick("Empty recycle bin", () -> BreezeRecycleBin.clear(mainPanel));
                contextMenu.addButtonCloseClick("Export log files", () -> ShowExportLogDialog(mainPanel));
                contextMenu.addButtonCloseClick("About", () -> BreezeAboutDialog.showProductInfoPopup(frame));
                contextMenu.addButtonCloseClick("Exit Breeze", frame::stop);
                contextMenu.setDrawArrow(false);
                // The menu is added to the frame, not to this button, so it can draw over the
                // whole window.
                frame.add(contextMenu);
                // Converts the point 100 px above the button's top-left corner into main-panel
                // coordinates. For example, a button at (20, 700) inside the main panel gives (20,
                // 600).
                contextMenu.setPositionLater(SwingUtilities.convertPoint(this, 0, -100, mainPanel));
            });
        }

        //--------------------------------------------------------------------------
        public void ShowExportLogDialog(AbstractMainPanel mainPanel)
        {
            // Confirm dialog around a new LogExportPanel. The listener casts the dialog result to
            // File; LogExportPanel.getResult builds that File from its path field. The two
            // checkbox states are read from the same panel at that moment.
            BreezeOptionDialog.showDialog(mainPanel.getFrame(), //
                                          AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig() //
                                                                    .setTitle("Export log files") //
                                                                    .setColor(mainPanel.getFrame().getPageColor()) //
                                                                    .setCustomPanel(new LogExportPanel(mainPanel)) //
                                                                    .setActionListener(e -> { //
                                                                        File file = (File) e.result();

                                                                        ExportLogFiles(mainPanel, //
                                                                                       ((LogExportPanel) e.getBreezeCustomPanel()).includeArchives(), //
                                                                                       ((LogExportPanel) e.getBreezeCustomPanel()).includeRuntimeWorkflows(), //
                                                                                       file);
                                                                    }));
        }

        //--------------------------------------------------------------------------
        public void ExportLogFiles(AbstractMainPanel mainPanel, boolean includeArchives, boolean runtimeWorkflows, File saveFile)
        {
            jopensaveDialog dialog = new jopensaveDialog("Save log archive", mainPanel);
            dialog.setFileName("Breeze_Log_Files_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date()) + ".zip");

            // Every source is added to one ZipManager, and the archive is written only by perform
            // at the end. Each source is optional: missing files are skipped and I/O errors while
            // making reports are swallowed, so the zip holds whatever could be gathered.
            File breezeHome = WorkspaceManager.getBreezeHome();
            ZipManager manager = new ZipManager(saveFile);
            // Fixed names looked up directly in the home folder. A name that does not exist is
            // skipped without notice.
            String[] fileNames = new String[]{"BreezeRuntime.log", "error.log", //
                                              "debug.log", "Settings.yaml", "configuration.yaml"};
            for (String fileName : fileNames)
            {
                File file = new File(breezeHome, fileName);
                if (file.exists())
                {
                    manager.addFile(file);
                }
            }

            // Only files ending in .xml directly inside Data/Runtime are taken, not subfolders,
            // and only when the workflows checkbox was ticked.
            File runtimeWorkflowFolder = new File(WorkspaceManager.getWorkspaceFolder(), "Data/Runtime");
            if (runtimeWorkflows && runtimeWorkflowFolder.exists())
            {
                for (File file : runtimeWorkflowFolder.listFiles())
                {
                    if (file.getName().endsWith(".xml"))
                    {
                        manager.addFile(file);
                    }
                }
            }

            File archiveFile = new File(breezeHome, "archives");
            // The whole archives folder is added only when the archive checkbox was ticked and the
            // folder exists.
            if (includeArchives && archiveFile.exists())
            {
                manager.addFolder(archiveFile, null);
            }

            //Workspace
            WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
            // The workspace's properties file goes in as well, when it exists.
            File breezeFile = workspace.getBreezeProperties();
            if (breezeFile.exists())
            {
                manager.addFile(breezeFile);
            }

            //Info:
            File tempPath = workspace.getTempPath();
            // The temp folder must exist before any report file is written into it; mkdirs does
            // nothing when it is already there.
            tempPath.mkdirs();

            // The report holds the workspace path, total and usable disk space, and the version
            // and license text. Bytes are divided by 1024³. For example, 500,107,862,016 bytes
            // gives "465.8 GB". Locale.US keeps a dot as the decimal mark on every locale.
            File info = new File(tempPath, "Breeze and License Info.txt");
            try (FileWriter writer = new FileWriter(info))
            {
                writer.write("Breeze workspace: " + workspace.getPath() + "\n");
                writer.write(("  Total size: " +
                              String.format(Locale.US, "%.1f GB", workspace.getTotalSpace() / (1024 * 1024 * 1024.0))) +
                             "\n");
                writer.write("  Remaining space on disk: " +
                             String.format(Locale.US, "%.1f GB", workspace.getUsableSpace() / (1024 * 1024 * 1024.0)) +
                             "\n");
                writer.write("\n");
                writer.write(BreezeAboutDialog.getVersionAndLicenseInfo());
                // Reached only if every write succeeded; an IOException skips adding the report to
                // the zip.
                manager.addFile(info);
            }
            catch (IOException e1) { /* do nothing */ }

            // SYSTEMINFO and PowerShell exist only on Windows, so other systems get no system or
            // disk report.
            if (SystemUtils.IS_OS_WINDOWS)
            {
                addSystemInfo(tempPath, manager);
                addDiskInfo(tempPath, manager);
            }

            // Must come after all reports are written, because perform is what packs the collected
            // files into saveFile.
            manager.perform(BreezeProgressManager.createEmpty());

            ToastHandler.getInstance().showToast(frame, "Log files exported");
            // Opens the folder that holds the new zip, so the user can find it right away.
            FileHelper.openExplorerOnPath(saveFile.getParentFile());
        }

        //-----------------------------------------------------------------
        private static void addSystemInfo(File tempPath, ZipManager manager)
        {
            // Runs SYSTEMINFO with stderr merged into stdout, so error text is captured too. It
            // reads the whole output and writes it as UTF-8 to "Windows System Info.txt" in the
            // temp folder, then adds that file to the zip. Any IOException leaves the report out.
            try
            {
                ProcessBuilder processBuilder = new ProcessBuilder("SYSTEMINFO").redirectErrorStream(true);
                Process process = processBuilder.start();

                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
                {
                    // lines() reads until the command closes its output, so this blocks while
                    // SYSTEMINFO is running.
                    reader.lines().forEach(line -> builder.append(line).append("\n"));
                }

                File tempFile = new File(tempPath, "Windows System Info.txt");
                try (FileWriter fw = new FileWriter(tempFile, StandardCharsets.UTF_8))
                {
                    fw.write(builder.toString());
                }

                manager.addFile(tempFile);
            }
            catch (IOException e)
            {
                //do nothing
            }
        }

        //-----------------------------------------------------------------
        private static void addDiskInfo(File tempPath, ZipManager manager)
        {
            try
            {
                // Three sections, each headed by a marker line. Format-List * prints every
                // property, and Out-String -Width 200 stops long values from being cut at the
                // default console width.
                String command = """
                                 Write-Output "--- Get-PhysicalDisk ---"
                                 Get-PhysicalDisk | Format-List * | Out-String -Width 200

                                 Write-Output "--- Get-Disk ---"
                                 Get-Disk | Format-List * | Out-String -Width 200

                                 Write-Output "--- Get-Volume ---"
                                 Get-Volume | Format-List * | Out-String -Width 200
                                 """;

                // -NoProfile skips the user's profile scripts and -NonInteractive stops PowerShell
                // from waiting on a prompt; either could change or stall the captured output.
                ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command);
                // Merging stderr into stdout lets one reader capture cmdlet errors together with
                // normal output.
                pb.redirectErrorStream(true);

                Process process = pb.start();

                StringBuilder output = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
                {
                    reader.lines().forEach(l -> output.append(l).append("\n"));
                }

                File tempFile = new File(tempPath, "Disk Info.txt");

                try (FileWriter fw = new FileWriter(tempFile, StandardCharsets.UTF_8))
                {
                    fw.write(output.toString());
                }

                // Same pattern as addSystemInfo: the file is added only when the command started
                // and the write succeeded.
                manager.addFile(tempFile);
            }
            catch (IOException e)
            {
                //do nothing
            }
        }

        //-----------------------------------------------------------------
        public void addShutdownOption(BreezeContextMenu menu)
        {
            // Adds a "Shutdown System" entry that asks for confirmation first. The listener runs
            // Windows "shutdown -s -t 1", which shuts down after one second. Only a failure to
            // start the process is reported, through ErrorHandler.
            menu.addButtonCloseClick("Shutdown System", () ->
                  BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig() //
                                                                                 .setTitle("Shutdown system") //
                                                                                 .setText("The computer will shutdown\n\nDo you wish to continue?") //
                                                                                 .setActionListener(e -> {
                                                                                     try
                                                                                     {
                                                                                         ProcessBuilder pb = new ProcessBuilder("shutdown", "-s", "-t", "1");
                                                                                         pb.start();
                                                                                     }
                                                                                     catch (IOException e1)
                                                                                     {
                                                                                         ErrorHandler.logAndReportException(e1);
                                                                                     }
                                                                                 })
                  ));
        }
    }

    //--------------------------------------------------------------------------
    public static class LogExportPanel extends AbstractBreezeCustomPanel
    {
        /**
         * Both checkboxes are read by the export callback through includeArchives and
         * includeRuntimeWorkflows.
         */
        private final BreezeCheckBox archiveCheckbox;
        private final BreezeCheckBox workflowsCheckbox;
        /**
         * Holds the zip target path as free text; getResult turns it into a File, and the browse
         * button overwrites it.
         */
        final BreezeInputField inputField;

        public LogExportPanel(AbstractMainPanel mainPanel)
        {
            setOpaque(false);
            setLayout(new GridBagLayout());
            // Six-row read-only text area with no border and the panel background, so it reads as
            // plain explanatory text.
            BreezeTextArea breezeTextArea = new BreezeTextArea(6, false);
            breezeTextArea.setText("A zip file containing the most recent log files and information about the PC will be created.\n\n\n" +
                                   "The file can be shared with support to help with troubleshooting.");
            breezeTextArea.setEditable(false);
            breezeTextArea.setBorder(BorderFactory.createEmptyBorder());
            breezeTextArea.setTextBackground(BreezeTheme.getInstance().getPanelBackground());

            inputField = new BreezeInputField("Save: ", "", "", BreezeInputFieldHelper.Format.OneRow);
            inputField.setLabelWidth(60);
            inputField.setValueWidth(300);

            // Default target is a timestamped zip in the workspace folder, with the minute taken
            // when the panel is built. For example, workspace /home/u/ws gives
            // /home/u/ws/Breeze_Log_Files_<yyyy-MM-dd_HH_mm>.zip. Underscores replace colons in
            // the time, since Windows does not allow ':' in file names.
            String initialName = WorkspaceManager.getInstance().getWorkspace().getPath().toString() + File.separator + "Breeze_Log_Files_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date()) + ".zip";
            inputField.setValue(initialName);

            // Browse opens a save chooser; confirming it replaces the path field, and cancelling
            // leaves the field as it was.
            BreezeButton browseButton = EntryMainHelper.createSmallTextButton("Browse", () -> clicked(mainPanel));

            JPanel subPanel = new JPanel();
            subPanel.setBackground(BreezeFrame.getInstance().getBackground());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 1;
            gbc.weightx = 1;
            gbc.insets = new Insets(0, 0, 0, 0);
            subPanel.add(inputField, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.insets = new Insets(0, 0, 0, 0);
            subPanel.add(browseButton, gbc);

            // Each row takes the next gridy: text 0, path row 1, archive checkbox 2, workflows
            // checkbox 3.
            int gridy = 0;

            gbc = GridBagHelper.createWithWeigthX1(gridy++, new Insets(0, 0, 0, 0));
            add(breezeTextArea, gbc);

            gbc = GridBagHelper.createWithWeigthX1(gridy++, new Insets(20, 0, 0, 0));
            add(subPanel, gbc);

            gbc = GridBagHelper.createWithWeigthX1(gridy++, new Insets(20, 0, 0, 0));
            // The full archive is included unless the user unticks it, while runtime workflows are
            // left out unless the user ticks them.
            archiveCheckbox = new BreezeCheckBox("Include the full 30-day archive", true);
            add(archiveCheckbox, gbc);

            gbc = GridBagHelper.createWithWeigthX1(gridy++, new Insets(20, 0, 0, 0));
            workflowsCheckbox = new BreezeCheckBox("Include runtime workflows", false);
            add(workflowsCheckbox, gbc);
        }

        //-----------------------------------------------------------------
        private void clicked(Component parent)
        {
            jopensaveDialog dialog = new jopensaveDialog("Name: ", parent);
            dialog.setFileName("Breeze_Log_Files_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date()) + ".zip");
            // The field changes only when saveshow returns true.
            boolean valid = dialog.saveshow();
            if (valid)
            {
                File file = dialog.getSelectedFile();
                // Stores the full path of the chosen file, which getResult later turns back into a
                // File.
                inputField.setValue(file.toPath().toString());
            }
        }

        //-----------------------------------------------------------------
        public boolean includeArchives()
        {
            // Read when the export callback runs, so it reflects the box's state at confirm time.
            return archiveCheckbox.isSelected();
        }

        //-----------------------------------------------------------------
        public boolean includeRuntimeWorkflows()
        {
            return workflowsCheckbox.isSelected();
        }

        //---------------------------------------------------------------
        @Override
        public Object getResult()
        {
            // The field text is used as typed. No check is made that the folder exists or that the
            // name ends in .zip.
            return new File(inputField.getValue());
        }
    }

    /**
     * Shows "Workspace:" and the current workspace path. Clicking the path opens it in the
     * platform file browser.
     */
    public static class WorkspacePanel extends JPanel
    {
        private final BreezeLabel workspaceValue = new BreezeLabel();

        //-----------------------------------------------------------------
        public WorkspacePanel()
        {
            super(new GridBagLayout());
            setOpaque(false);

            BreezeLabel workspaceLabel = new BreezeLabel();
            workspaceLabel.setForeground(BreezeTheme.WHITE_TEXT);
            workspaceLabel.setText("Workspace:");
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            add(workspaceLabel, gbc);

            workspaceValue.setText("Location");
            workspaceValue.setForeground(BreezeTheme.WHITE_TEXT);
            workspaceValue.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // The click uses the label's text as the path, so it relies on onShow having
                    // replaced the "Location" placeholder.
                    File file = new File(workspaceValue.getText());
                    FileHelper.openExplorerOnPath(file);
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    // setCursor here resolves to the enclosing WorkspacePanel, since MouseAdapter
                    // has no such method; exit sets the panel back to the default cursor.
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            // Text sits to the left of the icon, so the open icon trails the path.
            workspaceValue.setHorizontalTextPosition(SwingConstants.LEFT);
            ImageIcon icon = ImageHelper.getResourceIcon("material/open_in_browser", false);
            icon = ImageHelper.changeGrayBrightness(icon, 100);
            workspaceValue.setIcon(icon);

            // The tooltip names the platform's file browser: File Explorer on Windows, Finder on
            // macOS, and "Files" everywhere else.
            String tooltip = "Open in Files";
            if (SystemUtils.IS_OS_WINDOWS)
            {
                tooltip = "Open in File Explorer";
            }
            else if (SystemUtils.IS_OS_MAC)
            {
                tooltip = "Open in Finder";
            }
            workspaceValue.setToolTipText(tooltip);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1;
            gbc.insets = new Insets(0, 10, 0, 0);
            add(workspaceValue, gbc);
            // The label gets its own hand cursor as well, so it shows a hand whatever the panel's
            // cursor is.
            workspaceValue.setCursor(BreezeFrame.getHandCursor());
        }

        //-----------------------------------------------------------------
        public void onShow()
        {
            // Refreshed on every show, so after a workspace switch the label and its click target
            // show the new absolute path.
            workspaceValue.setText(BreezeProperties.getWorkspace().getPath().toFile().getAbsolutePath());
        }
    }
}
