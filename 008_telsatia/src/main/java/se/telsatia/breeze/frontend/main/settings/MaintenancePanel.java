/*
 * Builds the hardware and workspace settings screen: an entry list of setting views, a camera
 * selector and a hardware side panel on the right. The second constructor may start a local
 * runtime, registers the entry views, fills the selector with one ordinal per configured camera,
 * and wraps the right panel so it shows the hardware side panel. A selector change first asks the
 * current entry to let go, then updates cameraId, reloads the entry and points the side panel at
 * that camera. Entry panels call enterPanel, toggleCamera and leavePanel with their own grabber
 * and ConnectCallback to start and stop live capture. connectedCamera records which camera a
 * started grab belongs to. The back button stops and returns any connected sample mover inside a
 * progress dialog before the inherited back handling runs.
 */
package se.telsatia.breeze.frontend.main.settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.focus.FocusPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.CameraMainPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.StageSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.integration.IntegrationPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferencesSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.sensor.SensorPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanPanel;
import se.telsatia.breeze.frontend.main.settings.user.UserPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class MaintenancePanel extends EntryMainPanel {
	@Getter
	private HardwareSidePanel hardwareSidePanel = null;
	/**
	 * Set after a successful connection in toggleCamera and cleared when toggleCamera stops the
	 * grab; enterPanel compares it with the selected camera to decide whether to reconnect.
	 */
	private Camera connectedCamera = null;
	@Getter
	private final BreezeComboBoxInputField<String> selectedCameraInputField = new BreezeComboBoxInputField<>("Active camera");
	/**
	 * Index picked in the selector; getCameraId only honours it while the selector is visible.
	 */
	protected int cameraId;

	/**
	 * The side panel callback refreshes the panel on each connection and marks this panel dirty on
	 * a mode change, deferred to the Swing event thread through invokeLater.
	 */
	public MaintenancePanel(BreezeFrame frame) {
		super(frame, BreezeType.Settings, "Hardware and workspace settings", false, false, 320);
		verticalLabelPanel.setVisible(false);

		hardwareSidePanel = new HardwareSidePanel(this, HardwareSidePanel.HardwareType.Hardware, new CameraStreamGrabber(), new HardwareSidePanel.HardwareSideCallback() {
			@Override
			public void onConnected(Hardware hardware) {
				hardwareSidePanel.updateAll();
			}

			@Override
			public void onModeChanged(Hardware hardware) {
				SwingUtilities.invokeLater(() -> setDirty(true));
			}
		});
	}

	/**
	 * The runtime is started only when a runtime manager exists and the properties say it runs
	 * locally; the progress text is set before the start call.
	 */
	public MaintenancePanel(BreezeProgress breezeProgress, BreezeFrame frame) {
		this(frame);
		BreezeRuntime breezeRuntimeManager = TcpManager.getInstance().getBreezeRuntimeManager();
		if (breezeRuntimeManager != null) {
			if (BreezeProperties.getInstance().isBreezeRuntimeLocal()) {
				breezeProgress.setInfoText("Connecting to Breeze Runtime");
				breezeRuntimeManager.startRuntime(breezeProgress);
			}
		}

		List<ViewClass> viewClasses = new ArrayList<>();

		viewClasses.add(new SettingsViewClass("Cameras", "Select cameras", new CameraMainPanel(this), "videocam"));
		// The indented entries appear under Cameras as camera sub-steps.
		viewClasses.add(new SettingsIndentationViewClass("Focus", "Set focus and field of view", new FocusPanel(this), "Focus"));
		viewClasses.add(new SettingsIndentationViewClass("Integration time", "Set integration time", new IntegrationPanel(this), "Time"));
		viewClasses.add(new SettingsIndentationViewClass("Test scan", "Test scan image", new TestScanPanel(this), "scan"));
		viewClasses.add(new SettingsIndentationViewClass("References", "Set reference settings", new ReferencesSettingsPanel(this), "Measurement"));
		viewClasses.add(new SettingsIndentationViewClass("Sensor", "Diagnostics of sensor frame", new SensorPanel(this), "Sensor"));

		viewClasses.add(new SettingsViewClass("Sample mover", "Select sample mover stage, if any", new StageSettingsPanel(this), "flip"));
		viewClasses.add(new SettingsViewClass("General", "General settings", new SettingsPanel(this), "general.png"));
		// Runtime and Users entries exist only for a user holding the Users access right; others
		// never see them.
		if (BreezeUserManager.getBreezeUser().hasAccess(BreezeUserManager.AccessRight.Users)) {
			viewClasses.add(new SettingsViewClass("Runtime", "Breeze Runtime settings", new BreezeRuntimeSettingsPanel(this), "BreezeRuntime"));
			viewClasses.add(new SettingsViewClass("Users", "Add, remove and change users", new UserPanel(this), "User"));
		}

		setLists(viewClasses, viewClasses, null);

		selectedCameraInputField.getComboBox().setMinimumSize(new Dimension(250, 25));
		selectedCameraInputField.getComboBox().setPreferredSize(new Dimension(250, 25));
		// One ordinal string per configured camera, so with two cameras the items are
		// numberToOrdinal(0) and numberToOrdinal(1); the renderer turns these back into indices to
		// show camera type names.
		for (int i = 0; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
			selectedCameraInputField.addItem(StringHelper.numberToOrdinal(i));
		}
		// The switch is wrapped in a callback handed to leaveEntry; here it only runs when
		// leaveEntry returns ok, so an entry that refuses to be left keeps the old camera.
		selectedCameraInputField.setChangedListener(value -> {
			SettingsViewClass entry = (SettingsViewClass) getSelectedEntry();
			WizardStep.LeaveControlCallback leaveControlCallback = new WizardStep.LeaveControlCallback() {
				@Override
				public void leaveWithControl() {
					cameraId = selectedCameraInputField.getSelectedIndex();

					// While some camera is streaming, connectedCamera is moved to the newly
					// selected camera, so a later enterPanel treats the new selection as the
					// connected one.
					if (connectedCamera != null) {
						connectedCamera = getSelectedCamera();
					}

					entry.getPanel().showEntry(null, null);
					repaintEntryList();
					hardwareSidePanel.setActiveCamera(cameraId);
				}
			};

			if (entry.getPanel().leaveEntry(leaveControlCallback).ok()) {
				leaveControlCallback.leaveWithControl();
			}
		});
		selectedCameraInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
		// Only the starting state; repaintEntryList resets visibility from whether a second camera
		// is registered.
		selectedCameraInputField.setVisible(BreezeProperties.getInstance().getNumberOfCameras() == 1);
		selectedCameraInputField.setRenderer(new MultiCameraListCellRenderer());

		// The existing centre component is moved into a wrapper view that reports
		// hardwareSidePanel as its right settings panel; adding it to the wrapper detaches it from
		// rightPanel, and the wrapped MainViewPanel then takes the centre slot.
		Component right = ((BorderLayout) rightPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		AbstractViewPanel rightComp = new AbstractViewPanel() {
			@Override
			public boolean showRightSettingsPanel() {
				return true;
			}

			@Override
			public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel breezeSidePanel) {
				return hardwareSidePanel;
			}

			@Override
			public String getType() {
				return "MaintenanceMainPanel";
			}

			@Override
			public void showEntry(Object object, Object topPanelObject) {
			}
		};
		rightComp.setMinimumSize(new Dimension(200, 200));
		rightComp.setLayout(new BorderLayout());
		rightComp.add(right);
		MainViewPanel mainViewPanel = new MainViewPanel(rightComp, 0);
		rightPanel.add(mainViewPanel, BorderLayout.CENTER);
	}

	@Override
	protected int getMainHeight() {
		return 70;
	}

	@Override
	public void showSelectedEntry(boolean reload) {
		// The link panel holding the camera selector is added only when the custom panel is still
		// empty, so repeated calls don't stack copies.
		super.showSelectedEntry(reload);
		if (topPanel != null && topPanel.getCustomPanel().getComponentCount() == 0) {
			BreezeExternalLinkPanel linkPanel = new BreezeExternalLinkPanel(selectedCameraInputField, "settings");
			topPanel.getCustomPanel().add(linkPanel, BorderLayout.CENTER);
		}

		repaintEntryList();
	}

	@Override
	public void repaintEntryList() {
		// The selector is shown only when a second camera is registered; hidden means the side
		// panel has no active camera, otherwise the side panel follows the selected index.
		super.repaintEntryList();
		if (selectedCameraInputField != null) {
			selectedCameraInputField.setVisible(HardwareRegistry.getInstance().getSecondCamera() != null);
			if (!selectedCameraInputField.isVisible()) {
				hardwareSidePanel.clearActiveCamera();
			} else {
				hardwareSidePanel.setActiveCamera(selectedCameraInputField.getSelectedIndex());
			}
		}
	}

	public void reloadHardwareSidePanel() {
		hardwareSidePanel.updateAll();
	}

	/**
	 * With the selector hidden this returns 0 even if cameraId is still 1 from an earlier
	 * selection, so single-camera setups always use camera 0.
	 */
	public int getCameraId() {
		if (selectedCameraInputField.isVisible()) {
			return cameraId;
		} else {
			return 0;
		}
	}

	public Camera getSelectedCamera() {
		return HardwareRegistry.getInstance().getCamera(getCameraId());
	}

	@Override
	public void backButtonClicked() {
		// Work runs inside a progress dialog; for a connected sample mover it stops motion, leaves
		// the white reference state and moves to the return position, in that order, before the
		// inherited back handling.
		requestFocusInWindow();
		BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				setInfoText("Closing settings panel");
				SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
				if (sampleMover != null && sampleMover.isConnected()) {
					sampleMover.stop();
					setInfoText("Resetting stage positions");
					sampleMover.exitWhiteRefState();
					setInfoText("Moving to sample position");
					sampleMover.moveToReturnPosition(null);
				}
				MaintenancePanel.super.backButtonClicked();
			}
		}, "Closing settings");
	}

	/**
	 * When the selected camera is the one recorded as connected, toggleCamera runs; otherwise the
	 * button is untoggled and the callback gets the camera with toggled false.
	 */
	public void enterPanel(BreezeDescriptionButton button, final CameraStreamGrabber grabber, ConnectCallback callback) {
		Camera camera = getSelectedCamera();
		if (connectedCamera != null && camera == connectedCamera) {
			toggleCamera(button, grabber, callback);
		} else {
			button.setToggled(false);
			callback.updateFromCamera(camera, false);
		}
	}

	/**
	 * The button is disabled while the action runs and is re-enabled on every outcome. A stopped
	 * grabber starts a connect action: the first connection reports toggled true, and after
	 * connection a dark reference is taken if needed, the camera is recorded, the callback updated
	 * and the grab started. A running grabber is stopped and the record cleared.
	 */
	public void toggleCamera(BreezeDescriptionButton captureButton, final CameraStreamGrabber grabber, ConnectCallback callback) {
		captureButton.setEnabled(false);
		if (!grabber.isRunning()) {
			captureButton.setToggled(true);
			new ConnectProgressAction.ConnectCamera(getFrame(), getSelectedCamera()) {
				@Override
				public void onFirstConnection(Camera camera) {
					callback.updateFromCamera(camera, true);
				}

				@Override
				public void afterConnection(BreezeProgress progress, Camera camera) {
					if (ReferenceHelper.shouldTakeNewDark(camera)) {
						ReferenceHelper.takeDarkReference(progress, camera);
					}
					MaintenancePanel.this.connectedCamera = camera;
					callback.updateFromCamera(camera, false);
					callback.afterConnection(camera);

					grabber.startGrab(camera, true);
					captureButton.setEnabled(true);
					MaintenancePanel.this.repaintEntryList();
				}

				@Override
				public void onFailedConnection(Exception e) {
					// On failure the button returns to untoggled and enabled, and connectedCamera
					// keeps its previous value.
					captureButton.setToggled(false);
					captureButton.setEnabled(true);
				}
			};
		} else {
			captureButton.setToggled(false);
			grabber.stop();
			captureButton.setEnabled(true);
			connectedCamera = null;
		}
	}

	/**
	 * Stops the grab but leaves connectedCamera set, so entering again with the same camera
	 * selected makes enterPanel call toggleCamera, which restarts the grab because the grabber is
	 * no longer running.
	 */
	public void leavePanel(CameraStreamGrabber grabber) {
		if (grabber.isRunning()) {
			grabber.stop();
		}
	}

	/**
	 * updateFromCamera gets toggled true on the first connection and false once connected;
	 * afterConnection runs after any dark reference and before the grab starts.
	 */
	public interface ConnectCallback {
		void updateFromCamera(Camera camera, boolean toggled);

		void afterConnection(Camera camera);
	}

	/**
	 * Icons load from the maintenance resource folder with the given name appended.
	 */
	public static class SettingsViewClass extends ViewClass {
		public SettingsViewClass(String name, String description, AbstractViewPanel panel, String iconName) {
			super(name, description, panel, panel);
			setIcon(ImageHelper.getResourceIcon("maintenance/" + iconName));
		}
	}

	private static class SettingsIndentationViewClass extends SettingsViewClass {
		public SettingsIndentationViewClass(String name, String description, AbstractViewPanel panel, String iconName) {
			super(name, description, panel, iconName);
		}

		@Override
		public int getIndentation() {
			// Sub-entries are shifted right by 15 so they read as children of the entry above.
			return 15;
		}
	}

	/**
	 * Replaces each combo value with display text and delegates the drawing to the base renderer.
	 */
	public static class MultiCameraListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, getCameraName(value), index, isSelected, cellHasFocus);
		}

		private Object getCameraName(Object value) {
			// Merge modes ScaleDown and ScaleUp show as Merge, Single shows the type name of the
			// camera at its index with N/A as fallback, and any other mode shows the mode itself.
			if (value instanceof Camera.MultiCameraSetting s) {
				Camera.MultiCameraMode mode = s.mode();
				switch (mode) {
					case ScaleDown, ScaleUp -> {
						return "Merge";
					}
					case Single -> {
						return Camera.getCameraTypeName(HardwareRegistry.getInstance().getCamera(s.index()), "N/A");
					}
					default -> {
						return mode;
					}
				}
			} else if (value != null) {
				// Ordinal strings from the selector map back to a camera index; a negative result
				// falls through and the raw value is shown.
				int index = StringHelper.ordinalToNumber(value.toString());

				if (index >= 0) {
					return Camera.getCameraTypeName(HardwareRegistry.getInstance().getCamera(index), "N/A");
				}
			}

			return value;
		}
	}
}
