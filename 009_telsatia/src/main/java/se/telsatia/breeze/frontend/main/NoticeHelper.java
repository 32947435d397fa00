/*
 * Rebuilds the notice area of the main window as a stack of clickable labels, and each label runs
 * its own action when clicked. populateNoticePanel clears the inner panel, then adds labels for
 * each condition that holds: license or support close to expiry, a 32-bit JVM, a recycle bin that
 * should be emptied, low disk space, plus a theme switch that is always added. The update check
 * reports through a callback, which either adds an update notice or falls through to a one-time
 * welcome or trial dialog. The static welcomeMessageFirstTime flag stops that dialog from showing
 * again on later calls in the same process. addNoticePanel places each label on its own grid row
 * and makes the outer panel visible.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.util.JvmInfo;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

public class NoticeHelper {
    /**
     * Shared by all calls; set to false only after a welcome or trial dialog has been shown, so a
     * call that shows neither leaves it true.
     */
    private static boolean welcomeMessageFirstTime = true;

    public static void populateNoticePanel(final MainPanel mainPanel, JPanel noticePanel, JPanel noticeInnerPanel, final UpdateHelper.Product product, final UpdateHelper.UpdateVersion version) {
        // The outer panel is hidden first and made visible again by addNoticePanel as soon as any
        // label is added.
        noticePanel.setVisible(false);
        // Clearing the panel keeps repeated calls from piling up duplicate labels and lets grid
        // rows start again from 0.
        noticeInnerPanel.removeAll();
        RegInfo curRegInfo = RegisterKeyManager.getRegInfo();
        // With no registration info, both the license and the support notices are skipped.
        if (curRegInfo != null) {
            final int daysUntilBreezeExpire = curRegInfo.getDaysUntilExpire(product);
            // The bound is strict and negative values also pass: 14 days shows the notice, 15 does
            // not. The development flag forces it to show.
            if (daysUntilBreezeExpire < 15 || BreezeFrame.development) {
                addNoticePanel(noticePanel, noticeInnerPanel, "Your license will expire in " + daysUntilBreezeExpire + " days", () -> {
                    RegisterWizard wizard = new RegisterWizard(RegisterKeyManager.getRegInfo());
                    wizard.executeWizard(mainPanel.getFrame(), product, version);
                });
            }

            final int daysUntilSupportExpire = curRegInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.SUPPORT);
            if (daysUntilSupportExpire < 15 || BreezeFrame.development) {
                final String title;
                final AbstractBreezeDialog.MessageType messageType;
                // Any positive count counts as expiring, so 3 gives an information dialog; 0 or
                // less counts as expired and gives a warning.
                if (daysUntilSupportExpire > 0) {
                    title = "Technical support and updates - expiring";
                    messageType = AbstractBreezeDialog.MessageType.INFORMATION_OPTION;
                } else {
                    title = "Technical support and updates - expired!";
                    messageType = AbstractBreezeDialog.MessageType.WARNING_OPTION;
                }

                addNoticePanel(noticePanel, noticeInnerPanel, title, () -> {
                    BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                            BreezeType.Project.getColor(),
                            messageType, title,
                            null,
                            new SupportPopupPanel(daysUntilSupportExpire), null, e -> {
                            });
                });
            }
        }

        // Under unit testing no update check is made, so neither the update notice nor the welcome
        // or trial dialog can appear.
        if (!WorkspaceManager.getInstance().isUnitTesting()) {
            UpdateHelper.getDownloadFile(UpdateHelper.Product.Breeze, new UpdateHelper.UpdateCheckCallback() {
                @Override
                public void update(final UpdateHelper.DownloadFile downloadFile) {
                    // The update branch is taken when the running version's newer check against
                    // the offered version returns true, or in development.
                    if (InitClass.getBreezeVersion().newer(downloadFile.getVersion()) || BreezeFrame.development) {
                        addNoticePanel(noticePanel, noticeInnerPanel, "Update is available", () -> {
                            showUpdateDialog(downloadFile);
                        });
                        // Opening the dialog automatically depends on the user property and is
                        // turned off in development, where only the notice label appears.
                        if (BreezeProperties.getInstance().isShowUpdateDialog() && !BreezeFrame.development) {
                            showUpdateDialog(downloadFile);
                        }
                    } else {
                        showWelcomeDialog(mainPanel);
                    }
                }

                private void showUpdateDialog(final UpdateHelper.DownloadFile downloadFile) {
                    BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                            BreezeType.Project.getColor(),
                            AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION, "Update available", "",
                            new BreezeUpdatePanel(mainPanel.getFrame(), downloadFile), null, null);
                }

                @Override
                public void updateFailed(Exception e) {
                    // A null exception, or a failed host lookup, is not logged. The welcome path
                    // still runs in both cases.
                    if (e != null && !(e instanceof UnknownHostException)) {
                        // Do not log internet connection errors.
                        Logg.error("Cannot receive download files", e);
                    }
                    showWelcomeDialog(mainPanel);
                }

                private void showWelcomeDialog(final MainPanel mainPanel) {
                    // The welcome dialog takes priority, and the trial dialog is tried only when
                    // the welcome property is off.
                    if (welcomeMessageFirstTime && BreezeProperties.getInstance().isShowWelcomeMessage()) {
                        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                BreezeType.Project.getColor(),
                                AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Welcome to Breeze!", "",
                                new WelcomePanel(true), null, e -> {
                                    // The dialog's result is cast to Boolean and saved, so the
                                    // user's choice decides whether the welcome shows in later
                                    // sessions.
                                    BreezeProperties.getInstance().setShowWelcomeMessage((Boolean) e.result());
                                });
                        welcomeMessageFirstTime = false;
                    } else if (welcomeMessageFirstTime && RegisterKeyManager.getRegInfo().isTrialLicense()) {
                        int daysUntilExpiry = RegisterKeyManager.getRegInfo().getDaysUntilExpire(UpdateHelper.Product.Breeze);
                        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                                BreezeType.Project.getColor(),
                                AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Your trial license", "",
                                new TrialPopupPanel(mainPanel.getFrame(), daysUntilExpiry, true), null, e -> {
                                });
                        welcomeMessageFirstTime = false;
                    }
                }
            });
        }

        // The label's action opens the frame's 32-bit Java warning dialog.
        if (JvmInfo.is32bit() || BreezeFrame.development) {
            addNoticePanel(noticePanel, noticeInnerPanel, "64-bit Java recommended!", () -> mainPanel.getFrame().show32bitJavaWarningDialog());
        }

        if (BreezeRecycleBin.shouldBeEmptied()) {
            addNoticePanel(noticePanel, noticeInnerPanel, "The recycle bin should be emptied", () -> BreezeRecycleBin.clear(mainPanel));
        }

        WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
        if (workspace.hasLowDiskSpace()) {
            addNoticePanel(noticePanel, noticeInnerPanel, "Warning! Low disk space", () -> workspace.showDiscSpaceDialog(mainPanel.getFrame()));
        }

        // Exactly one of the two theme labels is always added, so every call ends with at least
        // one label and a visible outer panel.
        if (BreezeTheme.getTheme().equals("classic")) {
            addNoticePanel(noticePanel, noticeInnerPanel, "Switch to Dark mode", () -> mainPanel.changeTheme("dark"));
        } else {
            addNoticePanel(noticePanel, noticeInnerPanel, "Switch to Classic mode", () -> mainPanel.changeTheme("classic"));
        }

        // The inner panel is laid out and repainted again so the labels just added appear.
        noticeInnerPanel.revalidate();
        noticeInnerPanel.repaint();
    }

    private static class NoticeLabel extends BreezeLabel {
        /**
         * The information icon is loaded from the classpath, and every click on the label runs the
         * given action.
         */
        public NoticeLabel(String text, final Runnable runnable) {
            super(text);
            setIcon(new ImageIcon(getClass().getResource("/images/informationSmall.png")));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * gridy is the component count before the add, so labels fill rows 0, 1, 2 in the order they
     * are added. This holds only because the inner panel contains nothing but these labels after
     * removeAll.
     */
    private static void addNoticePanel(JPanel noticePanel, JPanel noticeInnerPanel, String text, final Runnable runnable) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridy = noticeInnerPanel.getComponentCount();
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);

        // %-40s pads the text with trailing spaces to at least 40 characters without cutting
        // longer text. "Update is available" has 19 characters, so it gains 21 spaces.
        noticeInnerPanel.add(new NoticeLabel(String.format("%-40s", text), runnable), gridBagConstraints);
        noticePanel.setVisible(true);
    }
}
