/*
 * Shows a notification button whose red badge counts the notices that apply right now; clicking it
 * opens a menu of those notices. init fills a concurrent queue from license, support, Java,
 * recycle bin and disk space checks. An update check and a runtime version check add more notices
 * later through callbacks or a background thread. A notice is valid when it has no validity
 * callback or its callback returns true, and it is re-checked each time the menu or badge is
 * built. onShow toasts notices once, 700 ms after the first call. updateIcon must run to refresh
 * the cached badge count.
 */
package se.telsatia.breeze.frontend.main;

import static se.telsatia.breeze.common.entry.BreezeType.Project;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.WorkspaceManager.Workspace;
import se.telsatia.breeze.common.util.InternetProbe;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.Time.Seconds;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast.IconType;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper.ClickCallBack;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.JvmInfo;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdateHelper.DownloadFile;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.common.update.UpdateHelper.UpdateVersion;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * A alert label on the main screen that notifies the user of important news
 * <p>
 * Shows a pop-up context menu with the notices when pressed
 *
 */
public class NoticeButton extends BreezeButton {
    
    /**
     * A notice without a validity callback is always valid. The two-argument form makes a
     * toast-only notice: its callback always returns false, so it never reaches the menu or badge,
     * and only getToastMessages picks it up through onlyToast. Both shorter forms default to a 10
     * second toast.
     */
    private record Notice(String name, IconType iconType, ClickCallBack callback, ValidNoticeCallback validCallback, boolean onlyToast, int timeoutInSeconds) {
        
        Notice(String text, IconType iconType, ClickCallBack callback, ValidNoticeCallback validCallback) {
            this(text, iconType, callback, validCallback, false, 10);
        }
        Notice(String text, IconType iconType) {
            this(text, iconType, null, () -> false, true, 10);
        }
    }
    
    public interface ValidNoticeCallback {
        boolean isValid();
    }
    
    private final AbstractMainPanel mainPanel;
    /**
     * Static, so shared by all instances. Once it is false, showWelcomeDialog neither shows the
     * welcome dialog nor adds the trial notice again.
     */
    private static boolean welcomeMessageFirstTime = true;
    private final Product product;
    /**
     * A concurrent queue, because the update callback and the runtime thread add to it while the
     * UI iterates. Iteration follows insertion order, which sets menu and toast order.
     */
    private final Collection<Notice> listOfNotices = new ConcurrentLinkedQueue<>();
    private boolean firstTime = true;
    /**
     * Badge count cached by updateIcon, so paint never calls the validity callbacks.
     */
    private int numberValid;
    
    public NoticeButton(AbstractMainPanel mainPanel) {
        this.mainPanel = mainPanel;
        final BreezeFrame frame = mainPanel.getFrame();
        this.product = frame.getProduct();
        setDesc("Notices");
        setResourceIcon("material/notifications", true);
        setDescForegroundReal(BreezeTheme.WHITE_TEXT);
        // The menu is built at click time from the notices valid then. After a notice's action
        // runs, the badge is recounted, since the action can change which notices are valid, as
        // emptying the recycle bin does.
        addClickCallBack(() -> {
            BreezeContextMenu menu = new BreezeContextMenu(frame, Color.red);
            for (Notice notice : getValidNoticeList()) {
                menu.addButtonCloseClick(notice.name, () -> {
                    notice.callback().doClick();
                    updateIcon();
                });
            }
            if (menu.resize()) {
                menu.setDrawArrow(false);
                frame.addPage(menu);
                // The menu is shown only if resize accepts it. It sits 100 px right and 32 px
                // higher per pair of notices. With 5 notices, 5 / 2 = 2 in integer division, so y
                // = -30 - 64 = -94 relative to this button, converted to mainPanel coordinates.
                menu.setPositionLater(SwingUtilities.convertPoint(NoticeButton.this, 100, (-30) - (getValidNoticeList().size() / 2 * 32), mainPanel));
            }
        });
    }
    /**
     * Notices added here before onShow's delayed toast runs are toasted. Notices added later by
     * the update or runtime checks appear only in the menu and badge.
     */
    public void init() {
        BreezeFrame frame = mainPanel.getFrame();
        final RegInfo regInfo = RegisterKeyManager.getRegInfo();
        // Insert all the notices in order you want them shown in menu
        if (regInfo.isFeatureActive(RegInfo.LicenseFeature.HySpexRecorder)) {
            // A HySpex Recorder license gets only the registration notice, as a 5 second toast,
            // and skips the license and support checks.
            listOfNotices.add(new Notice("Activate full Breeze 30 day trial", IconType.Success, this::handleHySpexRecorderUserRegistration, null, false, 5));
        } else {
            // Handle license expiring
            int daysLeft = regInfo.getDaysUntilExpire(product);
            // Outside development, a notice appears only for 0 to 14 days left. 1 gives "Your
            // license will expire in 1 day", 5 adds the plural s, and 0 replaces the text with
            // "expires today".
            if ((daysLeft < 15 && daysLeft >= 0) || BreezeFrame.development) {
                String msg = "Your license will expire in " + daysLeft + " day";
                if (daysLeft > 1) {
                    msg += "s";
                }
                if (daysLeft == 0) {
                    msg = "Your license expires today";
                }
                listOfNotices.add(new Notice(msg, IconType.Warning));
            }
            // Handle support expiring
            boolean showSupportNotice = !regInfo.isTrialLicense();
            int supportDaysLeft = regInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.SUPPORT);
            // Offline, with support ending within 14 days, a stored counter decides instead of the
            // trial rule. It is read and then incremented on each such check, so the notice shows
            // while the count is 0 to 4, which is five times, and not after.
            if (InternetProbe.checkOnline().offline() && supportDaysLeft < 15) {
                showSupportNotice = BreezeProperties.getInstance().getAndIncrementShowSupportExpiredCount() < 5;
            }
            // A negative license day count together with the record feature suppresses the support
            // notice whatever was decided above.
            if(daysLeft < 0 && RegInfo.isRecordFeature()) {
                showSupportNotice = false;
            }
            if ((showSupportNotice && supportDaysLeft < 15) || BreezeFrame.development) {
                String msg;
                MessageType messageType;
                IconType iconType;
                // Support with days left gives an info notice, and 0 or fewer days gives a
                // warning. The values are copied to finals because the dialog lambda can capture
                // only effectively final variables.
                if (supportDaysLeft > 0) {
                    msg = "Technical support and updates subscription expiring";
                    messageType = MessageType.INFORMATION_OPTION;
                    iconType = IconType.Info;
                } else {
                    msg = "Technical support and updates subscription has expired";
                    messageType = MessageType.WARNING_OPTION;
                    iconType = IconType.Warning;
                }
                final String msgFinal = msg;
                final MessageType messageTypeFinal = messageType;
                listOfNotices.add(new Notice(msgFinal, iconType, () -> BreezeOptionDialog.showDialog(frame, messageTypeFinal.createConfig().setColor(Project.getColor())
                        .setTitle(msgFinal)
                        .setCustomPanel(new SupportPopupPanel(supportDaysLeft))), null, false, 5));
            }
        }
        // Its notices and the welcome dialog arrive later through UpdateHelper's callback.
        checkForUpdateAndWelcome(frame);
        if(JvmInfo.is32bit() || BreezeFrame.development) {
            // Has no validity callback, so once added this warning stays in the menu and badge.
            listOfNotices.add(new Notice("64-bit Java recommended!", IconType.Warning, frame::show32bitJavaWarningDialog, null));
        }
        // Warn when recycle bin should be emptied
        listOfNotices.add(new Notice("The Breeze workspace recycle bin is getting large. Empty it using the Menu-button.", IconType.Info, () -> BreezeRecycleBin.clear(mainPanel), BreezeRecycleBin::shouldBeEmptied));
        // The recycle bin and disk space notices re-check their state each time the list is built,
        // so they appear and disappear with it.
        Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
        listOfNotices.add(new Notice("Warning! Low disk space", IconType.Warning, () -> workspace.showDiscSpaceDialog(frame), workspace::hasLowDiskSpace));
        
        // A background thread polls once a second, for up to 10 seconds, until the runtime reports
        // a version. If compareTo3M finds a difference, a notice is added and the dialog is also
        // shown at once. If no version arrives in time, nothing is added.
        final BreezeRuntime breezeRuntime = TcpManager.getInstance().getBreezeRuntimeManager();
        if(breezeRuntime != null) {
            new Thread(() -> {
                if(ThreadUtil.awaitAndReturn(() -> breezeRuntime.getVersion() != null, Time.Second, new Time.Seconds(10))) {
                    final UpdateVersion versionR = breezeRuntime.getVersion();
                    final UpdateVersion versionB = InitClass.getBreezeVersion();

                    if(versionR.compareTo3M(versionB) != 0) {
                        listOfNotices.add(new Notice("Warning! Incompatible versions", IconType.Warning, () -> {
                            showIncompatibleVersionsDialog(frame, versionR, versionB);
                        }, null));
                        showIncompatibleVersionsDialog(frame, versionR, versionB);
                    }
                }
            }).start();
        }
    }
    /**
     * Checks if update is available an show the "Welcome to Breeze" dialog during startup
     */
    private void checkForUpdateAndWelcome(BreezeFrame frame) {
        // Under unit testing neither the update check nor the welcome dialog runs.
        if (!WorkspaceManager.getInstance().isUnitTesting()) {
            UpdateHelper.getDownloadFile(Product.Breeze, new UpdateHelper.UpdateCheckCallback() {
                @Override
                public void update(final DownloadFile downloadFile) {
                    // When newer(...) holds, or in development, an update notice is added. Its
                    // dialog opens at once only when the stored preference allows it and
                    // development is off. Otherwise the welcome path runs instead. In both cases
                    // the badge is then recounted, because the queue may have changed.
                    if (InitClass.getBreezeVersion().newer(downloadFile.getVersion()) || BreezeFrame.development) {
                        listOfNotices.add(new Notice("Update is available", IconType.Info, () -> showUpdateDialog(downloadFile), null));
                        // Breeze update is available
                        if (BreezeProperties.getInstance().isShowUpdateDialog() && !BreezeFrame.development) {
                            showUpdateDialog(downloadFile);
                        }
                    } else {
                        showWelcomeDialog(frame);
                    }
                    updateIcon();
                }
                
                /**
                 * Shows an information dialog with update info
                 */
                private void showUpdateDialog(DownloadFile downloadFile) {
                    BreezeOptionDialog.showDialog(frame, MessageType.CONFIRM_INFORMATION_OPTION.createConfig().setColor(Project.getColor())
                            .setTitle("Update available")
                            .setCustomPanel(new BreezeUpdatePanel(frame, downloadFile))
                    );
                }
                
                @Override
                public void updateFailed(Exception ex) {
                    // A null exception and UnknownHostException are not logged. The welcome path
                    // runs after any failure.
                    if (ex != null && !(ex instanceof UnknownHostException)) {
                        Logg.error("Cannot receive download files", ex);
                    }
                    showWelcomeDialog(frame);
                }
                
                private void showWelcomeDialog(BreezeFrame frame) {
                    // Counts as cameras when either the Record feature is active or the ini file
                    // lists the HySpex SDK camera.
                    boolean camerasInstalled = (
                            RegisterKeyManager.getRegInfo().isFeatureActive(RegInfo.LicenseFeature.Record) ||
                                    IniFileReader.getInstance().isCameraInstalled("HySpex SDK")
                    );
                    // First message annonce that Breeze is started
                    if (welcomeMessageFirstTime && BreezeProperties.getInstance().isShowWelcomeMessage()) {
                        // The dialog's result is stored as the show-welcome preference, and the
                        // shared flag is cleared.
                        BreezeOptionDialog.showDialog(frame, MessageType.INFORMATION_OPTION.createConfig().setColor(Project.getColor())
                                .setTitle("Welcome to Breeze!")
                                .setText("")
                                .setCustomPanel(new WelcomePanel(true))
                                .setActionListener(e -> BreezeProperties.getInstance().setShowWelcomeMessage((Boolean) e.result()))
                        );
                        welcomeMessageFirstTime = false;
                    }
                    // Customer message. Generate notice for trial user
                    else if (welcomeMessageFirstTime && RegisterKeyManager.getRegInfo().isTrialLicense()) {
                        // With cameras installed the flag is cleared, so later calls do nothing.
                        // Without cameras it stays true, so this branch can run again on a later
                        // call.
                        welcomeMessageFirstTime = !camerasInstalled;
                        listOfNotices.add(new Notice("Your trial license", IconType.Info, () -> showTrialPopupDialog(frame), null));
                    }
                }
            });
        }
    }
    private void showTrialPopupDialog(BreezeFrame frame) {
        // Days are read at click time, so the dialog shows the current count. Only the Record
        // feature counts as cameras here.
        int daysLeft = RegisterKeyManager.getRegInfo().getDaysUntilExpire(Product.Breeze);
        boolean camerasInstalled = RegisterKeyManager.getRegInfo().isFeatureActive(RegInfo.LicenseFeature.Record);
        BreezeOptionDialog.showDialog(frame, MessageType.INFORMATION_OPTION.createConfig().setColor(Project.getColor())
                .setHeight(300)
                .setTitle("Your trial license")
                .setText("")
                .setCustomPanel(new TrialPopupPanel(frame, daysLeft, camerasInstalled))
                .setActionListener(null)
        );
    }
    private void showIncompatibleVersionsDialog(BreezeFrame frame, UpdateVersion versionR, UpdateVersion versionB) {
        BreezeOptionDialog.showDialog(frame, MessageType.WARNING_OPTION.createConfig().setColor(Project.getColor())
                .setTitle("Incompatible versions")
                .setText("The Breeze version (" + versionB.format(false) + ") is different from the Breeze Runtime version (" + versionR.format(false) + ")\n\n"
                        + "Only the same versions are guaranteed to be compatible. Please uninstall all Breeze software and reinstall the latest version."));
    }
    /**
     * Returns the list of currently valid notices
     *
     * @return list of valid notices
     */
    private List<Notice> getValidNoticeList() {
        final List<Notice> list = new ArrayList<>();
        for (Notice notice : listOfNotices) {
            // Toast-only notices fail this test, because their callback always returns false.
            if (notice.validCallback != null && !notice.validCallback.isValid()) {
                continue;
            }
            list.add(notice);
        }
        return list;
    }
    private List<Notice> getToastMessages() {
        final List<Notice> list = new ArrayList<>();
        for (Notice notice : listOfNotices) {
            // Unlike getValidNoticeList, this keeps toast-only notices. For other notices the same
            // validity rule applies.
            if (notice.onlyToast || (notice.validCallback == null || notice.validCallback.isValid())) {
                list.add(notice);
            }
        }
        return list;
    }
    /**
     * Updates the number showed in the label and repaints it
     */
    @Override
    public void updateIcon() {
        // Recounts valid notices, sets the icon again and repaints so paint draws the new count.
        numberValid = getValidNoticeList().size();
        setResourceIcon("material/notifications", true);
        repaint();
    }
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        final int number = numberValid;
        // Nothing is drawn at zero. The badge is a red disc of radius 7 with an outline, centred
        // at half the width plus 10 and at height / 3.5 + 5. For a 60 by 70 button the centre is
        // (40, 25). The number is centred horizontally, with its baseline a third of the font
        // height below the centre.
        if (number > 0) {
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_MITER, 10f);
            g2d.setStroke(stroke);
            g2d.setFont(new Font("Dialog", Font.PLAIN, 11));
            final FontMetrics fm = g.getFontMetrics();
            final String text = String.valueOf(number);
            final int textWidth = fm.stringWidth(text);
            
            final int diamondHalf = 7;
            final int ix = getWidth() / 2 + 10;
            final int iy = (int)(getHeight() / 3.5) + 5;
            g2d.setColor(Color.red);
            g2d.fillOval(ix - diamondHalf, iy - diamondHalf, 2 * diamondHalf, 2 * diamondHalf);
            g2d.setColor(BreezeTheme.WHITE_TEXT);
            g2d.drawOval(ix - diamondHalf, iy - diamondHalf, 2 * diamondHalf, 2 * diamondHalf);
            g2d.setColor(Color.white);
            g2d.drawString(text, ix - (textWidth / 2) + 1,
                    iy + (fm.getHeight() / 3));
        }
    }
    private void handleHySpexRecorderUserRegistration() {
        BreezeOptionDialog.showDialog(mainPanel.getFrame(), MessageType.POPUP_OPTION.createConfig().setColor(Project.getColor())
                .setHeight(450)
                .setTitle("Register free full trial of Breeze")
                .setText("")
                .setCustomPanel(new RegisterTrialCustomPanel(mainPanel.getFrame()))
                .setActionListener(null)
        );
    }
    
    public void onShow() {
        updateIcon();
        // Only the first call toasts. The thread sleeps 700 ms off the event thread, then on the
        // event thread shows one toast per notice, each with its own timeout and click action.
        // Toast-only notices pass a null action.
        if (firstTime) {
            firstTime = false;
            new Thread(() -> {
                ThreadUtil.sleep(700L);
                SwingUtilities.invokeLater(() -> {
                    for (Notice notice : getToastMessages()) {
                        ToastHandler.getInstance().showToast(mainPanel.getFrame(), notice.name, notice.iconType, new Seconds(notice.timeoutInSeconds), notice.callback);
                    }
                }); 
            }).start();
            
        }
    }  
}
