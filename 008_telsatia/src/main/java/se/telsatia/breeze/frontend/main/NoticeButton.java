/*
 * Gathers user notices (license and support expiry, available updates, welcome or trial offers,
 * 32-bit Java, recycle bin size, low disk space, and a version mismatch with the runtime) into one
 * shared queue, and shows them through a notification button. init() fills the queue; the
 * update-check callbacks and a background probe thread may add more entries afterwards. onShow()
 * refreshes the red count badge drawn by paint() and, once only, shows the notices as toasts after
 * a short delay. Clicking the button lists the currently valid notices in a context menu, and each
 * entry runs that notice's action.
 */
package se.telsatia.breeze.frontend.main;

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
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.InternetProbe;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.JvmInfo;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Here are all warnings added and displayed
 * as toast messages and in the warning button list
 *
 * @see Notice
 * @see NoticeButton#init()
 */
public class NoticeButton extends BreezeButton {

	private final AbstractMainPanel mainPanel;
	/**
	 * Static, so it is shared by every button in the JVM: once a welcome dialog has been shown
	 * here, no later instance shows it again.
	 */
	private static boolean welcomeMessageFirstTime = true;
	private final UpdateHelper.Product product;
	/**
	 * A concurrent queue, because notices are added from the runtime-probe thread and the update
	 * callbacks while the UI thread iterates it. Its iterators do not throw
	 * ConcurrentModificationException.
	 */
	private final Collection<Notice> listOfNotices = new ConcurrentLinkedQueue<>();
	private boolean firstTime = true;
	/**
	 * Cached count of valid notices that paint() draws. Only updateIcon() refreshes it, so notices
	 * added later stay uncounted until the next call.
	 */
	private int numberValid;

	public NoticeButton(AbstractMainPanel abstractMainPanel) {
		mainPanel = abstractMainPanel;
		BreezeFrame frame = mainPanel.getFrame();
		product = frame.getProduct();
		setDesc("Notices");
		setResourceIcon("material/notifications", true);
		setDescForegroundReal(BreezeTheme.WHITE_TEXT);
		// The menu is rebuilt from the valid notices on each click. Running updateIcon() after a
		// notice's action lets the badge drop notices that have become invalid, for example once
		// the recycle bin is emptied.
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
				// The menu moves up 32 pixels for every two notices, using integer division. For
				// example, 5 notices give 5 / 2 = 2, so the y offset is -30 - 64 = -94.
				menu.setPositionLater(
						SwingUtilities.convertPoint(this, 100, -30 - getValidNoticeList().size() / 2 * 32, mainPanel));
			}
		});
	}

	/**
	 * Each call adds a fresh set of notices, so calling it twice lists them twice. Call it before
	 * onShow() so its notices are included in the first toasts.
	 */
	public void init() {
		BreezeFrame frame = mainPanel.getFrame();

		RegInfo regInfo = RegisterKeyManager.getRegInfo();

		// Display normal license warnings
		int daysUntilExpire = regInfo.getDaysUntilExpire(product);
		// On a zero-day license with the record feature, only the trial offer is added here, with
		// a 5-second toast. All expiry and support notices in the else branch are skipped.
		if (daysUntilExpire == 0 && RegInfo.isRecordFeature()) {
			listOfNotices.add(new Notice("Activate full Breeze 30 day trial", Toast.IconType.Success,
					this::handleHySpexRecorderUserRegistration, null, false, 5));
		} else {
			// Display warning for normal license
			if ((daysUntilExpire < 15 && daysUntilExpire >= 0) || BreezeFrame.development) {
				String message = "Your license will expire in " + daysUntilExpire + " day";
				// Pluralises for any count above 1: 1 gives "1 day", 14 gives "14 days". A count
				// of 0 is replaced entirely by the "today" text below.
				if (daysUntilExpire > 1)
					message += "s";
				if (daysUntilExpire == 0)
					message = "Your license expires today";
				// The two-argument Notice is toast-only and its validity check always returns
				// false. It therefore appears as a toast but never in the menu or in the badge
				// count.
				Notice noticeExpireTime = new Notice(message, Toast.IconType.Warning);
				listOfNotices.add(noticeExpireTime);
			}

			// Trial licenses start without a support notice, but the offline branch below can
			// override that.
			boolean addSupportNotice = !regInfo.isTrialLicense();

			// Display warning for support license
			int supportDaysUntilExpire = regInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.SUPPORT);

			// Offline and close to expiry
			if (InternetProbe.checkOnline().offline() && supportDaysUntilExpire < 15) {
				// Counts how many times the user has seen the message
				int showSupportNoticeCount = BreezeProperties.getInstance().getAndIncrementShowSupportExpiredCount();
				// Only show 5 times
				addSupportNotice = showSupportNoticeCount < 5;
			}

			// An expired license on a record-feature installation always suppresses the support
			// notice, after any offline override.
			if (daysUntilExpire < 0 && RegInfo.isRecordFeature()) {
				addSupportNotice = false;
			}

			// Show when the support subscription expires within 15 days
			if ((addSupportNotice && supportDaysUntilExpire < 15) || BreezeFrame.development) {
				String noticeHeader;
				AbstractBreezeDialog.MessageType messageType;
				Toast.IconType iconType;
				// Zero or negative remaining days both use the expired wording and the warning
				// icon.
				if (supportDaysUntilExpire > 0) {
					noticeHeader = "Technical support and updates subscription expiring";
					messageType = AbstractBreezeDialog.MessageType.INFORMATION_OPTION;
					iconType = Toast.IconType.Info;
				} else {
					noticeHeader = "Technical support and updates subscription has expired";
					messageType = AbstractBreezeDialog.MessageType.WARNING_OPTION;
					iconType = Toast.IconType.Warning;
				}
				// The click action builds its dialog from the same header and message type as the
				// notice, so the two always match.
				Notice supportValidityNotice = new Notice(noticeHeader, iconType, () -> BreezeOptionDialog.showDialog(
						frame, messageType.createConfig().setColor(BreezeType.Project.getColor()).setTitle(noticeHeader)
								.setCustomPanel(new SupportPopupPanel(supportDaysUntilExpire))), null, false, 5);

				listOfNotices.add(supportValidityNotice);
			}

		}

		// The update, welcome and trial notices are added from the update-check callbacks rather
		// than here.
		checkForUpdateAndWelcome(frame);

		if (JvmInfo.is32bit() || BreezeFrame.development) {
			Notice notice = new Notice("64-bit Java recommended!", Toast.IconType.Warning,
					frame::show32bitJavaWarningDialog, null);
			listOfNotices.add(notice);
		}

		// Added on every run, but its validity check hides it from the menu, the badge and the
		// toasts until shouldBeEmptied() returns true. That check runs again each time the notices
		// are listed.
		Notice cleanRecycleBin = new Notice(
				"The Breeze workspace recycle bin is getting large. Empty it using the Menu-button.", Toast.IconType.Info,
				() -> BreezeRecycleBin.clear(mainPanel), BreezeRecycleBin::shouldBeEmptied);
		listOfNotices.add(cleanRecycleBin);

		// The workspace is captured now, so later disk-space checks and dialogs use this same
		// instance.
		WorkspaceManager.Workspace workspaceManager = WorkspaceManager.getInstance().getWorkspace();
		Notice discNotice = new Notice("Warning! Low disk space", Toast.IconType.Warning,
				() -> workspaceManager.showDiscSpaceDialog(frame), workspaceManager::hasLowDiskSpace);
		listOfNotices.add(discNotice);

		BreezeRuntime breezeRuntimeManager = TcpManager.getInstance().getBreezeRuntimeManager();
		// With no runtime manager, no version comparison is made.
		if(breezeRuntimeManager != null){
			new Thread(() ->{
				//Probe for a while
				if(ThreadUtil.awaitAndReturn(() -> breezeRuntimeManager.getVersion() != null, Time.Second, new Time.Seconds(10.0))){
					UpdateHelper.UpdateVersion version = breezeRuntimeManager.getVersion();
					UpdateHelper.UpdateVersion inclasVersion = InitClass.getBreezeVersion();
					// Any non-zero result from compareTo3M counts as incompatible. The notice is
					// added from this thread and does not refresh the badge itself.
					if(version.compareTo3M(inclasVersion) != 0){
						Notice incompatibleVersionDialog = new Notice("Warning! Incompatible versions", Toast.IconType.Warning,
								() -> showIncompatibleVersionsDialog(frame, version, inclasVersion), null);
						listOfNotices.add(incompatibleVersionDialog);
						showIncompatibleVersionsDialog(frame, version, inclasVersion);
					}
				}
			}).start();
		}
	}

	private void checkForUpdateAndWelcome(BreezeFrame frame) {
		// Under unit testing, no update check runs, so no update, welcome or trial notice is ever
		// added.
		if (!WorkspaceManager.getInstance().isUnitTesting()) {
			UpdateHelper.getDownloadFile(UpdateHelper.Product.Breeze, new UpdateHelper.UpdateCheckCallback() {
				@Override
				public void update(UpdateHelper.DownloadFile downloadInfo) {
					UpdateHelper.UpdateVersion installedVersion = InitClass.getBreezeVersion();
					if (installedVersion.newer(downloadInfo.getVersion()) || BreezeFrame.development) {
						Notice newUpdate = new Notice("Update is available", Toast.IconType.Info,
								() -> showUpdateDialog(downloadInfo), null);
						listOfNotices.add(newUpdate);
						// The dialog opens automatically only when the user preference allows it.
						// In development mode, where the notice is forced, it stays a notice only.
						if (BreezeProperties.getInstance().shouldShowUpdateDialog() && !BreezeFrame.development) {
							showUpdateDialog(downloadInfo);
						}
					} else {
						showWelcomeDialog(frame);
					}
					// Refreshes the badge so that an update notice added in this callback is
					// counted.
					updateIcon();
				}

				private void showUpdateDialog(UpdateHelper.DownloadFile downloadInfo) {
					BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION.createConfig()
							.setColor(BreezeType.Project.getColor()).setTitle("Update available")
							.setCustomPanel(new BreezeUpdatePanel(frame, downloadInfo)));
				}

				@Override
				public void updateFailed(Exception e) {
					// A null exception and an UnknownHostException, which typically means no
					// connection, are not logged. The welcome path still runs after a failure.
					if (e != null) {
						if (!(e instanceof UnknownHostException)) {
							Logg.error("Cannot receive download files", e);
						}
					}
					showWelcomeDialog(frame);
				}

				private void showWelcomeDialog(BreezeFrame frame) {
					boolean hasHySpexAccess = RegisterKeyManager.getRegInfo().isFeatureActive(RegInfo.LicenseFeature.Record)
							|| IniFileReader.getInstance().isCameraInstalled("HySpex SDK");
					// The dialog's result is cast to Boolean and stored as the new show-welcome
					// preference.
					if (welcomeMessageFirstTime && BreezeProperties.getInstance().isShowWelcomeMessage()) {
						BreezeOptionDialog.showDialog(frame,
								AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
								.setColor(BreezeType.Project.getColor()).setTitle("Welcome to Breeze!").setText("")
								.setCustomPanel(new WelcomePanel(true))
								.setActionListener(evt -> BreezeProperties.getInstance().setShowWelcomeMessage((Boolean) evt
										.result())));
						welcomeMessageFirstTime = false;
					} else if (welcomeMessageFirstTime && RegisterKeyManager.getRegInfo().isTrialLicense()) {
						// Without HySpex access the flag stays true, so a later pass can still
						// show the welcome or add the trial notice. It turns false once access
						// exists.
						welcomeMessageFirstTime = !hasHySpexAccess; // Trigger it when hyspex is activated...
						Notice trialLicenseExpire = new Notice("Your trial license", Toast.IconType.Info,
								() -> showTrialPopupDialog(frame), null);
						listOfNotices.add(trialLicenseExpire);
					}
				}
			});
		}
	}

	private void showTrialPopupDialog(BreezeFrame frame) {
		// License state is read when the notice is clicked, not when it was created.
		int daysLeftToExpiry = RegisterKeyManager.getRegInfo().getDaysUntilExpire(UpdateHelper.Product.Breeze);
		boolean hasHySpexAccess = RegisterKeyManager.getRegInfo().isFeatureActive(RegInfo.LicenseFeature.Record);

		BreezeOptionDialog.showDialog(frame,
				AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setHeight(300)
				.setTitle("Your trial license").setText("")
				.setCustomPanel(new TrialPopupPanel(frame, daysLeftToExpiry, hasHySpexAccess))
				.setActionListener(null));

	}

	private void showIncompatibleVersionsDialog(BreezeFrame frame, UpdateHelper.UpdateVersion versionFromBreezeRuntime, UpdateHelper.UpdateVersion internalVersion) {
		String message = "The Breeze version (%s) is different from the Breeze Runtime version (%s)\n\n" +
				"Only the same versions are guaranteed to be compatible. Please uninstall all Breeze software and reinstall the latest version.";
		BreezeOptionDialog.showDialog(frame,
				AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("Incompatible versions").setText(
						message.formatted(internalVersion.format(false), versionFromBreezeRuntime.format(false))));

	}

	private List<Notice> getValidNoticeList() {
		List<Notice> list = new ArrayList<>();
		for (Notice notice : listOfNotices) {
			// A notice with no validity check is always kept.
			if (notice.validCallback != null && !notice.validCallback.isValid()) {
				continue;
			}
			list.add(notice);
		}
		return list;
	}

	private List<Notice> getToastMessages() {
		List<Notice> list = new ArrayList<>();
		for (Notice notice : listOfNotices) {
			// Toast-only notices are kept whatever their validity check returns. This is how
			// two-argument notices reach the toasts while staying out of the menu.
			if (!notice.onlyToast && notice.validCallback != null && !notice.validCallback.isValid()) {
				continue;
			}
			list.add(notice);
		}
		return list;
	}

	@Override
	public void updateIcon() {
		numberValid = getValidNoticeList().size();
		setResourceIcon("material/notifications", true);
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (numberValid > 0) {
			final Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
			g2.setFont(new Font("Dialog", Font.PLAIN, 11));
			FontMetrics metrics = g.getFontMetrics();
			String snum = String.valueOf(numberValid);
			int sNumWidth = metrics.stringWidth(snum);
			// The badge sits right of centre, near the top. For example, a 40 by 40 button gives
			// posX 30 and posY (int)(11.43) + 5 = 16, so the circle has a 14-pixel diameter
			// centred there.
			int posX = getWidth() / 2 + 10;
			int posY = (int) (getHeight() / 3.5) + 5;
			g2.setColor(Color.red);
			g2.fillOval(posX - 7, posY - 7, 14, 14);
			g2.setColor(BreezeTheme.WHITE_TEXT);
			g2.drawOval(posX - 7, posY - 7, 14, 14);
			g2.setColor(Color.white);
			int hight = metrics.getHeight();
			// Centres the number horizontally by its width and shifts the baseline down a third of
			// the font height.
			g2.drawString(snum, posX - sNumWidth / 2 + 1, posY + hight / 3);
		}
	}

	private void handleHySpexRecorderUserRegistration() {
		BreezeOptionDialog.showDialog(mainPanel.getFrame(),
				AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setHeight(450)
				.setTitle("Register free full trial of Breeze").setText("")
				.setCustomPanel(new RegisterTrialCustomPanel(mainPanel.getFrame())).setActionListener(null));

	}

	/**
	 * A null validCallback means always valid. onlyToast notices bypass the validity check for
	 * toasts only. timeoutInSeconds sets how long the toast stays visible.
	 */
	private record Notice(String name, Toast.IconType iconType, EntryMainHelper.ClickCallBack callback, ValidNoticeCallback validCallback, boolean onlyToast, int timeoutInSeconds) {
		/**
		 * The default form: listed in the menu and toasts, with a 10-second toast.
		 */
		Notice(String name, Toast.IconType iconType, EntryMainHelper.ClickCallBack clickCallback, ValidNoticeCallback isValid) {
			this(name, iconType, clickCallback, isValid, false, 10);
		}

		Notice(String name, Toast.IconType warning) {
			this(name, warning, null, () -> false, true, 10);
		}
	}

	/**
	 * Evaluated anew each time notices are listed, so a notice's visibility can change between
	 * clicks.
	 */
	public interface ValidNoticeCallback {
		boolean isValid();
	}

	/**
	 * Updates the icon and, the first time the button is shown, displays the notices as toasts
	 */
	public void onShow() {
		updateIcon();
		if (firstTime) {
			firstTime = false;
			// The 700 ms delay runs off the UI thread. Notices added after the snapshot below,
			// such as a version mismatch found late by the probe, are not shown as toasts here.
			new Thread(() -> {
				ThreadUtil.sleep(700);
				// The toasts are built on the Swing event thread.
				SwingUtilities.invokeLater(() -> {
					for (Notice notice : getToastMessages()) {
						ToastHandler.getInstance().showToast(mainPanel.getFrame(), notice.name,
								notice.iconType, new Time.Seconds(notice.timeoutInSeconds), notice.callback);
					}
				});
			}).start();
		}
	}
}
