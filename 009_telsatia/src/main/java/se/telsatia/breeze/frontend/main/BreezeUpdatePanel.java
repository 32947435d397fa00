/*
 * Wraps a shared update panel in a Breeze dialog, turning the dialog's OK button into a Download
 * trigger and reacting when the download finishes. customButton must run before okPressed, because
 * it is the only place okButton is set. okPressed starts the download and keeps the returned
 * progress manager so that cancelPressed can abort it. When the update panel calls
 * downloadComplete, the base OK handling runs and a platform-specific message is shown. On
 * Windows, confirming that message launches the downloaded file and exits.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Date;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdatePanel;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class BreezeUpdatePanel extends AbstractBreezeCustomPanel implements UpdatePanel.UpdateCallback {

	private final BreezeFrame frame;
	private final UpdatePanel updatePanel;
	private final BreezeCheckBox hideUpdateDialogCheckBox = new BreezeCheckBox("Do not show this dialog again", false);
	
	private BreezeButton okButton;
	private ProgressManager pManager;
	private final UpdateHelper.DownloadFile downloadFile;

	public BreezeUpdatePanel(BreezeFrame frame, UpdateHelper.DownloadFile downloadFile) {
		this.frame = frame;
		this.downloadFile = downloadFile;
		
		setOpaque(false);
		setLayout(new BorderLayout());
		
		updatePanel = new UpdatePanel(downloadFile, this, BreezeTheme.getInstance().getLabelForeground());
		// The panel's own buttons are hidden, so the download is driven through this dialog's OK
		// and Cancel buttons.
		updatePanel.hideButtons();
		updatePanel.setOpaque(false);
		
		add(updatePanel, BorderLayout.CENTER);
		
		// The checkbox is the inverse of the stored setting: checked means isShowUpdateDialog is
		// false. The listener keeps the same inversion and saves on every toggle.
		hideUpdateDialogCheckBox.setSelected(!BreezeProperties.getInstance().isShowUpdateDialog());
		hideUpdateDialogCheckBox.addItemListener(x -> {
			BreezeProperties.getInstance().setShowUpdateDialog(!hideUpdateDialogCheckBox.isSelected());
		});
		add(hideUpdateDialogCheckBox, BorderLayout.SOUTH);
		
		setPreferredSize(new Dimension(560, 520));
	}

	@Override
	public boolean usePreferredSize() {
		return true;
	}
	
	@Override
	public Object getResult() {
		return null;
	}

	@Override
	public void okPressed(boolean checkResult) {
		
		// Disabling OK keeps a second press from starting another download while one is running.
		okButton.setEnabled(false);
		
		// The manager is kept so that cancelPressed can abort the running download.
		pManager = updatePanel.startDownload();
	}

	@Override
	public void cancelPressed() {
		// pManager is still null if OK was never pressed, so there is nothing to abort.
		if(pManager != null) {
			pManager.abort();
		}
		super.cancelPressed();
	}
	
	public void cancel() {
		
	}

	public void downloadComplete(final File file) {
		// The base OK handling is deferred until now, because the override above only starts the
		// download.
		super.okPressed(false);
		
		// Platforms other than MacOSX and Windows get no message.
		switch (downloadFile.getPlatform()) {
		case MacOSX:
			BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
					.setTitle("Download complete")
					.setText(UpdateHelper.getMacOSXText(UpdateHelper.Product.Breeze)));
			break;
		case Windows:
			BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
					.setTitle("Download complete")
					.setText(UpdateHelper.getRestartText(UpdateHelper.Product.Breeze))
					.setActionListener(event -> {
						// The downloaded file is launched before the frame is closed and the JVM
						// exits, so the new process is already started when this one ends.
						UpdateHelper.runExe(file);
						frame.localWindowClosing(BreezeProgressManager.createEmpty());
						System.exit(0);
					}));
			break;
		default:
			// Do nothing.
			break;
		}
	
	}

	@Override
	public void customButton(BreezeButton b1, BreezeButton okButton, BreezeButton cancelButton) {
		this.okButton = okButton;
		boolean visible = true;
		
		// OK stays visible when there is no support item. Otherwise it shows only while
		// item.expired, read as epoch milliseconds, is still in the future. For example, an expiry
		// one day in the past gives a negative compareTo, so OK is hidden and Cancel is relabelled
		// Close.
		RegInfo.Item item = RegisterKeyManager.getRegInfo().getItem(ExtClassLoader.LicenseLibrary.SUPPORT);
		if(item != null) {
			visible = new Date(item.expired).compareTo(new Date()) > 0;
		}

		okButton.setVisible(visible);
		if(visible) {
			okButton.setText("Download");
		} else {
			cancelButton.setText("Close");
		}
	}

}
