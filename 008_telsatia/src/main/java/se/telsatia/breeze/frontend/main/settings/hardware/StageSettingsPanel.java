/*
 * Builds the maintenance view for choosing, connecting and inspecting the active sample mover. The
 * constructor lays out a combo box with Connect and Disconnect buttons, a slot for a settings
 * panel that the mover supplies, an information panel and a Refresh button. It then fills the
 * combo box with a "no mover" entry, a separator and each mover from the hardware registry.
 * Choosing an entry switches the registry's active mover and calls updateSampleMoverPanel, which
 * rebuilds the settings slot, reloads information through reloadHardwareInformation and shows or
 * hides controls by connection state. showEntry brings the combo box in line with the registry's
 * current mover when the view is opened.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;

/**
 * The panel of {@link MaintenancePanel} to adjust sample mover settings
 */
public class StageSettingsPanel extends AbstractViewPanel {

	/**
	 * Serves as the first combo box entry and as the toString text when no mover is active;
	 * because it is a String and not a SampleMover, choosing it clears the registry's active
	 * mover.
	 */
	private final static String noSampleMover = "No sample mover";

	private final CameraPanel.HardwareComboBox sampleMoverComboBox;
	private final InformationPanel sampleMoverInformationPanel;
	private final JPanel sampleMoverSettingsPanel;
	private final BreezeButton connectMoverButton;
	private final BreezeButton disconnectMoverButton;
	private final BreezeButton refreshMoverButton;
	/**
	 * While this is true, the item listener ignores selection changes; the constructor leaves it
	 * false, so selections act on the registry at once.
	 */
	public boolean initiating;

	/**
	 * Creates a StageSettingsPanel
	 *
	 * @param mainpanel the {@link MaintenancePanel} that owns this panel
	 */
	public StageSettingsPanel(final MaintenancePanel mainpanel) {
		super(mainpanel);
		this.setLayout(new BorderLayout());
		JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(BreezeTheme.getInstance().getPanelBackground());
		add(new BreezeScrollPane.VerticalOnly(content), BorderLayout.CENTER);

		sampleMoverSettingsPanel = new JPanel();
		sampleMoverInformationPanel = new InformationPanel();

		// Holds mixed items, the noSampleMover string and SampleMover instances, so every reader
		// checks or casts the selected item.
		sampleMoverComboBox = new CameraPanel.HardwareComboBox();

		JPanel hardwareChoicePanel = new JPanel(new GridBagLayout());
		hardwareChoicePanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(10, 10, 0, 10);
		hardwareChoicePanel.add(sampleMoverComboBox, gbc);

		// Once a connection is under way, afterConnectionInProgress rebuilds the panel for the
		// connecting mover, so the buttons and information follow its new state.
		connectMoverButton = EntryMainHelper.createTextButton("Connect",
				"connectSampleMover", () -> new ConnectProgressAction.ConnectMover(getFrame(), "Connect") {
					@Override
					public void afterConnectionInProgress(BreezeProgress progress, SampleMover mover) {
						updateSampleMoverPanel(mover);
					}
				});
		connectMoverButton.setBackground(BreezeTheme.getInstance().getWizardFinishButtonBackground());
		connectMoverButton.setDescForegroundReal(BreezeTheme.getInstance().getWizardFinishButtonForeground());
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(12, 20, 0, 0);
		hardwareChoicePanel.add(connectMoverButton, gbc);

		disconnectMoverButton = EntryMainHelper.createTextButton("Disconnect",
				"disconnectSampleMover", () -> {
					// The cast relies on this button being visible only while a connected
					// SampleMover is shown, which updateSampleMoverPanel ensures.
					SampleMover mover = (SampleMover) sampleMoverComboBox.getSelectedItem();
					mover.disconnect(BreezeProgressManager.createEmpty());
					updateSampleMoverPanel(mover);
				});
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(12, 20, 0, 0);
		hardwareChoicePanel.add(disconnectMoverButton, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// Rows use gridy 1, 2, 8, 9 and 100; GridBagLayout gives empty rows no height, so the gaps
		// only fix the order.
		content.add(hardwareChoicePanel, gbc);

		// -- Components common to all sample movers (That report their
		// capabilities)
		sampleMoverSettingsPanel.setOpaque(false);

		sampleMoverSettingsPanel.setLayout(new BorderLayout());

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10, 20, 0, 10);
		content.add(sampleMoverSettingsPanel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 8;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(20, 20, 0, 0);
		content.add(sampleMoverInformationPanel, gbc);

		refreshMoverButton = EntryMainHelper.createTextButton("Refresh",
				"refreshSampleMover", () -> {
					// Like Disconnect, this button is shown only for a connected mover, so the
					// selected item is a SampleMover here.
					reloadHardwareInformation((SampleMover) sampleMoverComboBox.getSelectedItem());
				});
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 9;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(10, 35, 0, 0);
		content.add(refreshMoverButton, gbc);

		// The placeholder must stay at index 0, because showEntry selects getItemAt(0) when no
		// mover is active.
		sampleMoverComboBox.addItem(noSampleMover);
		sampleMoverComboBox.addSeparator();

		for (SampleMover sampleMover : HardwareRegistry.getInstance().getSampleMoverList())
			sampleMoverComboBox.addItem(sampleMover);
		// The listener is added only after the items are filled, so adding the first item, which
		// becomes selected, does not switch the registry's mover.
		sampleMoverComboBox.addItemListener(this::sampleMoverComboBoxItemStateChanged);

		// Empty panel (to force the top panels to stay on top when vertical space
		// resizes)
		gbc = new GridBagConstraints();
		// A row far below the others with weighty 1 takes all spare vertical space, which keeps
		// the real rows packed at the top.
		gbc.gridy = 100;
		gbc.weightx = 1;
		gbc.weighty = 1;
		content.add(new JLabel(""), gbc);

		initiating = false;
	}

	/**
	 * A selection change fires both DESELECTED and SELECTED events; acting only on SELECTED makes
	 * each change switch the registry once. Any selected item that is not a SampleMover switches
	 * to null.
	 */
	private void sampleMoverComboBoxItemStateChanged(ItemEvent e) {
		if (!initiating && e.getStateChange() == ItemEvent.SELECTED) {
			if (sampleMoverComboBox.getSelectedItem() instanceof SampleMover mover) {
				HardwareRegistry.getInstance().switchToSampleMover(mover);
				updateSampleMoverPanel(mover);
			} else {
				HardwareRegistry.getInstance().switchToSampleMover(null);
				updateSampleMoverPanel(null);
			}
		}
	}

	@Override
	public String getType() {
		return "Stage";
	}

	@Override
	public String toString() {
		// With a remote runtime, the name is never looked up and a fixed label is returned
		// instead.
		if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
			SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
			return sampleMover != null ? sampleMover.toString() : noSampleMover;
		} else
			return "Remote sample mover";
	}

	@Override
	public void showEntry(Object workspace, Object ignored) {
		SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
		if (sampleMover != null) {
			// In GUI test mode the registry's mover may be absent from the list built in the
			// constructor, so it is added before it is selected.
			if (WorkspaceManager.GUITEST) {
				if (!sampleMoverComboBox.hasItem(sampleMover))
					sampleMoverComboBox.addItem(sampleMover);
			}
			sampleMoverComboBox.setSelectedItemAndTrigger(sampleMover);
		} else {
			sampleMoverComboBox.setSelectedItemAndTrigger(
					sampleMoverComboBox.getItemAt(0)); // noSampleMover
		}
		setVisible(true);
	}

	/**
	 * Rebuilds the panel for the given mover, which may be null. The settings slot is filled only
	 * when a SampleMover is selected and the mover supplies its own settings panel; that panel can
	 * reload the information and enable or disable Connect through the callback. A null mover
	 * hides all four controls; a disconnected mover shows only Connect; a connected one shows
	 * Disconnect, Refresh and the information.
	 */
	private void updateSampleMoverPanel(SampleMover mover) {
		sampleMoverSettingsPanel.removeAll();
		if (sampleMoverComboBox.getSelectedItem() instanceof SampleMover
				&& mover instanceof SampleMover.SettingsPanelSampleMover settingsPanelMover) {
			sampleMoverSettingsPanel.add(settingsPanelMover.getSettingsPanel(getFrame(),
					new Hardware.SettingsPanelCallback() {

						@Override
						public void reloadInformation() {
							StageSettingsPanel.this.reloadHardwareInformation(mover);
						}

						@Override
						public void reloadSubsequentTabs() {
							// No subsequent tabs
						}

						@Override
						public void clearReferenceCache() {
							// No Cameras
						}

						@Override
						public void setEnabled(boolean enabled) {
							connectMoverButton.setEnabled(enabled);
						}
					}), BorderLayout.CENTER);
		}

		reloadHardwareInformation(mover);

		mainpanel.repaintEntryList();
		// After removeAll and add, revalidate makes the layout measure the new settings panel.
		sampleMoverSettingsPanel.revalidate();

		// Set visibility of sections
		if (mover != null && mover.isConnected()) {
			connectMoverButton.setVisible(false);
			disconnectMoverButton.setVisible(true);
			refreshMoverButton.setVisible(true);
			sampleMoverInformationPanel.setVisible(true);
		} else {
			connectMoverButton.setVisible(mover != null);
			disconnectMoverButton.setVisible(false);
			refreshMoverButton.setVisible(false);
			sampleMoverInformationPanel.setVisible(false);
		}

		repaint();
	}

	/**
	 * Gives the camera whose frame rate and field of view feed the calculated recording speed.
	 */
	private Camera getSelectedCamera() {
		return ((MaintenancePanel) mainpanel).getSelectedCamera();
	}

	/**
	 * Builds a new list each time, so stale entries never remain; for a null or disconnected mover
	 * the list stays empty and the panel is cleared. Limits, speeds and position are added only
	 * while the mover is enabled.
	 */
	private void reloadHardwareInformation(SampleMover mover) {
		InformationPanel.InformationList informationList = new InformationPanel.InformationList();

		if (mover != null && mover.isConnected()) {
			if (mover instanceof RemoteCamera remoteCamera) {
				remoteCamera.add(informationList);
			}
			
			if (mover.isEnabled()) {
				if (SampleMover.isTray(mover)) {
					informationList.add("Type", mover.getType());
				}
				
				LengthValue minLength = mover.minLength();
				// The minimum is listed when nonzero, while the maximum must be positive; for
				// example, a maximum of 0 or below is left out.
				if (minLength.value != 0)
					informationList.add("Min length", minLength.toString());

				LengthValue maxLength = mover.maxLength();
				if (maxLength.value > 0)
					informationList.add("Max length", maxLength.toString());

				informationList.add("Max speed", mover.maxSpeed().toString());
				informationList.add("Travel speed", mover.movementSpeed().toString());

				Camera selectedCamera = getSelectedCamera();

				String unit = mover.getUnit();
				// The speed comes from Speed.withUnit in the mover's unit when the camera is
				// connected; otherwise a text placeholder is shown with the same suffix.
				informationList.add("Calculated recording speed",
						(selectedCamera.isConnected()
								? Speed.withUnit(selectedCamera, unit).toString()
								: "Camera not connected")
								+ " (using the active camera's Frame rate and Field of view)");

				if (SampleMover.isTray(mover))
					informationList.add("Current position", RtDataFormat.toString(mover.getPosition()));
			}

			// Each optional motor is listed only when RemoteSampleMover.isConnected reports it as
			// present.
			if (mover instanceof RemoteSampleMover remoteSampleMover) {
				RemoteMotor whiteReference = remoteSampleMover.getWhiteReferenceMotor();
				if (RemoteSampleMover.isConnected(whiteReference))
					informationList.add("White reference", whiteReference.getType());

				RemoteMotor lift = remoteSampleMover.getLiftMotor();
				if (RemoteSampleMover.isConnected(lift))
					informationList.add("Lift", lift.getType());
				
				RemoteMotor focus = remoteSampleMover.getFocusMotor();
				if (RemoteSampleMover.isConnected(focus))
					informationList.add("Focus", focus.getType());
			}

			ComPort comPort = mover.getComPort();
			// The port is listed only when it exists and has a non-empty name.
			if (comPort != null && !comPort.name.isEmpty())
				informationList.add("COM port", comPort.name);

			// The mover appends its own entries last, after all the common ones.
			mover.addAddtionalInformation(informationList);
		}

		// After the new information is set, the side panel and the entry list are refreshed so
		// that they reflect the mover's current state.
		sampleMoverInformationPanel.setInformation(informationList);
		((MaintenancePanel) mainpanel).reloadHardwareSidePanel();
		mainpanel.repaintEntryList();
	}
}
