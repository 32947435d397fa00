/*
 * Runs a single test scan from a maintenance view: it records into a throwaway workflow group
 * through a MeasurementTaker and shows the taker's live runtime panel in the center. The Scan
 * toggle connects the camera and mover, rebuilds the settings and taker, may take a dark
 * reference, and then starts taking. After the first completed scan, a manual toggle-off, or
 * leaving the view, stopRecord collects the output measurements, returns the mover and re-enables
 * the side panel. The measurements list is the shared state: rebuilding settings deletes and
 * clears it, and the integration-time field reads its first entry.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.ObjectUtils;

import se.telsatia.breeze.AbstractRuntimeApplication;
import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.hardware.settings.ByLengthMeasureLengthSettings;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCenterPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeMessagePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.SettingsPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.SimulatorSampleMoverTray;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.recorder.GroupRecordMmtCreateAndSaveSettings;
import se.telsatia.breeze.recorder.RenderMode;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Answers the MeasurementInfoInterface queries with fixed strings. updateSettings must run, as
 * showEntry does, before the scan button, stopRecord or addOrDelete use the taker or settings.
 */
public class TestScanWithRuntimePanel extends AbstractViewPanel implements PlaceSampleStep.MeasurementInfoInterface {
	/**
	 * Replaced every time updateSettings rebuilds the settings; it stays null until the first
	 * updateSettings call.
	 */
	private MeasurementTaker measurementTaker;
	/**
	 * Output of the last completed scan; stopRecord replaces its contents and addOrDelete deletes
	 * and empties it.
	 */
	private final List<Measurement> measurements = new ArrayList<>();
	private final GroupWithoutIO group;
	/**
	 * Null until the first updateSettings call; its first reference camera is compared by identity
	 * with the selected camera to detect a camera switch.
	 */
	private MeasureSettings measureSettings;
	private DefaultSettingsPanel settingsPanel;
	private BreezeDescriptionButton scanButton;
	private final BreezeComboBoxInputField<SampleMover.ScanMode> modeComboBox = new BreezeComboBoxInputField<>("Acquisition mode");
	private final IntTimeTargetField maxValueInputField = new IntTimeTargetField();
	private final BreezeCenterPanel centerPanel = new BreezeCenterPanel();
	private HardwareSidePanel hardwareSidePanel;
	private BreezeCenterPanel referencesPanel;
	private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;
	/**
	 * Carried over from the old taker whenever the taker is rebuilt, so the chosen render variable
	 * survives; it starts as RGB.
	 */
	private RtBasicVariable currentVariable = new RtRenderModeVariable(RenderMode.Rgb);
	/**
	 * Static, so every instance shares it; toggled() writes it and showLeftSettingsPanel reads it.
	 */
	public static boolean showAdvancedSettings;

	public TestScanWithRuntimePanel(MaintenancePanel mainPanel) {
		super(mainPanel);
		setLayout(new BorderLayout());
		hardwareSidePanel = ((MaintenancePanel) mainpanel).getHardwareSidePanel();
		hardwareSidePanel.setType(HardwareSidePanel.HardwareType.TestScan);
		activeTablePanel = new ActiveRealtimePanel.ActiveTablePanel(mainPanel);
		// The group below returns this folder from getFolder, so recorded data lands in a
		// workspace temp folder instead of a workflow folder.
		final File tempFolder = FileHelper.createTempFolderInWorkspace();
		// save is a no-op and noIO returns true, so this workflow is never written out.
		Workflow workflow = new Workflow("Test Scan", FileHelper.newNonExistingFile()) {
			@Override
			public void save() {
			}

			@Override
			public boolean noIO() {
				return true;
			}
		};
        group = new GroupWithoutIO(workflow) {
            @Override
            public File getFolder() {
                return tempFolder;
            }
        };

        add(centerPanel, BorderLayout.CENTER);
        // Placeholder text until updateSettings installs the taker's runtime panel.
        centerPanel.setCenter(BreezeMessagePanel.dark("Turn on the Scan switch to capture image data"));
		settingsPanel = new DefaultSettingsPanel(300, false) {
			@Override
			public String getDescription() {
				return "Advanced";
			}

			@Override
			public void toggled(boolean selected) {
				showAdvancedSettings = selected;
				super.toggled(selected);
			}
		};
		var topSection = settingsPanel.addSection("Settings");
		scanButton = new BreezeDescriptionButton();
		scanButton.setDescription("Scan");
		scanButton.setName("focusScan");
		scanButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// Disabled while connecting or stopping; on this path only connectionFailed
				// re-enables it directly.
				scanButton.setEnabled(false);
				scanButton.requestFocus();
				// An untoggled button means scanning is off, so a click starts a scan; otherwise
				// it stops the current one.
				if (!scanButton.isToggled()) {
					// turn on
					new ConnectProgressAction.ConnectAll(getFrame(), getCameraId(), "Scan") {
						@Override
						public void afterConnection(BreezeProgress progress, Camera camera, SampleMover mover) {
							// A forced update rebuilds settings and taker with the current mode
							// and camera; this also deletes any earlier test-scan measurements
							// through addOrDelete.
							updateSettings(true);
							updateFromCamera(); // update again since now when it's connected
							// Stays disabled for the whole scan; stopRecord re-enables it.
							hardwareSidePanel.setEnabled(false);
							if (ReferenceHelper.shouldTakeNewDark(camera))
								ReferenceHelper.takeDarkReference(progress, camera);
                            // Starts at 1, so the first call of the second callback brings it to 0
                            // and stops recording; later calls take it below 0 and do nothing.
                            var scansLeft = new AtomicInteger(1);
							measurementTaker.startMeasurementTaking(mainPanel.getFrame(),
									() -> {
										scanButton.setToggled(true, true);
									},
									() -> {
										if (scansLeft.decrementAndGet() == 0)
											stopRecord(null);
									}, () -> {
										addOrDelete(true);
									}, exception -> { }, true);
						}

						@Override
						public void connectionFailed(Exception e) {
							// Only the button is restored; its toggle state stays off.
							scanButton.setEnabled(true);
						}
					};
				} else {
					// turn off (or it could just have ended when one scan is
					// done)
					stopRecord(null);
				}
			}
		});
		// Only the two modes below are offered, and the selection is read only when updateSettings
		// builds new settings.
		modeComboBox.setFormat(BreezeInputFieldHelper.Format.TwoRows);
		modeComboBox.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
		modeComboBox.addItem(SampleMover.ScanMode.Measurement);
		modeComboBox.addItem(SampleMover.ScanMode.WhiteReferenceOnly);
		topSection.addComponentHorizontal(modeComboBox);
		topSection.addComponentHorizontal(maxValueInputField);
		// Untitled second section that holds the references panel.
		var bottomSection = settingsPanel.addSection("");
		referencesPanel = new BreezeCenterPanel();
		bottomSection.addComponentHorizontal(referencesPanel);
	}

	/**
	 * Rebuilds settings and taker when forced, on the first call, or when the selected camera
	 * differs from the one in the settings; otherwise it only refreshes the center panel. For
	 * example, with settings built for camera A and camera B selected, cameraChanged is true,
	 * hasMeasurements is false, and everything is rebuilt.
	 */
	private void updateSettings(boolean forceUpdate) {
		var mainPanel = getMainPanel();
		var selectedCamera = getSelectedCamera();
		var sampleMover = HardwareRegistry.getInstance().getSampleMover();
		boolean cameraChanged = measureSettings != null &&
				measureSettings.referenceSettings().getCameras().getFirst() != selectedCamera;
		// Evaluated before a rebuild deletes the measurements, so the info text reflects what
		// existed when the call began.
		boolean hasMeasurements = !cameraChanged && measurements.size() > 0;
		if (forceUpdate || (measureSettings == null || cameraChanged)) {
			// The old taker hands over its current variable, and its measurements are deleted and
			// its state reset before it is replaced.
			if (measurementTaker != null) {
				currentVariable = measurementTaker.getCurrentVariable();
				addOrDelete(true);
			}
			var sampleMoverSettings = MoverMeasureSettings.sampleMoverSettingsByType(sampleMover);
			sampleMoverSettings.setMode(modeComboBox.getSelectedItem());
			// The same single-camera list feeds both the reference settings and the taker.
			var cameras = List.of(selectedCamera);
			measureSettings = new MeasureSettings(sampleMoverSettings,
					new ByLengthMeasureLengthSettings(selectedCamera, false),
					new GroupRecordMmtCreateAndSaveSettings(this, (m) -> DataSetCache.clear(group)),
					new ReferenceSettings(cameras, sampleMover, ReferenceSettings.ReferenceAction.UseStoredTestScan,
							ReferenceSettings.ReferenceAction.Disable));
			// The error callback logs the error, shows a dialog and returns false.
			measurementTaker = new MeasurementTaker(mainPanel, activeTablePanel, group, measureSettings, (e) -> {
				Logg.error("Error while recording", e);
				BreezeOptionDialog.showErrorDialog(mainPanel.getFrame(), "Error while recording", e);
				return false;
			}, cameras, BreezeRecorder.RecordMode.TestScan, currentVariable, Camera.MultiCameraMode.Single, BreezeRecorder.RecordAnalyseMode.ON_DEMAND);
		}
		// The first runtime panel of the taker is shown; it may be null, in
		// which case the center keeps its current content.
		var panel = measurementTaker.getRuntimePanels().getFirst();
		if (panel != null) {
			panel.getRealtimePanelAddOn().setInfoText(new CameraPanelInfoText(hasMeasurements ? "" : "Turn on the Scan switch to capture image data"));
			centerPanel.setCenter(panel);
		}
	}

	@Override
	public EntrySettingsPanel.SettingsComponent getLeftSettingsPanel() {
		return settingsPanel;
	}

	@Override
	public boolean showLeftSettingsPanel() {
		return showAdvancedSettings;
	}

	/**
	 * A null progress manager comes from the button; leaveEntry passes the one from its progress
	 * dialog. In the stop callback a null output leaves the list empty, and the side panel is
	 * re-enabled without waiting for the mover thread.
	 */
	private void stopRecord(BreezeProgressManager progressManager) {
		scanButton.setEnabled(false);
		measurementTaker.stopMeasurementTaking(progressManager, true, (outputMeasurements) -> {
			measurements.clear();
			if (outputMeasurements != null) {
				for (var m : outputMeasurements)
					measurements.add(m);
			}
            ToastHandler.getInstance().showToast("Test scan completed", Toast.IconType.Success, new Time.Seconds(15.0));
			// Runs after the list is refilled, so the Calculate button is enabled only if the
			// camera is connected and the scan produced measurements.
			updateFromCamera();
			var mover = HardwareRegistry.getInstance().getSampleMover();
			if (mover != null) {
                // The mover returns on its own thread so the stop callback is not blocked, and the
                // toggle is switched off only after the move finishes.
                new Thread(() -> {
					mover.moveToReturnPosition(getSelectedCamera());
					scanButton.setToggled(false, true);
				}).start();
			} else
				scanButton.setToggled(false, true);
			hardwareSidePanel.setEnabled(true);
		});
	}

	/**
	 * With delete true, each non-null measurement is deleted and removed from the group. In every
	 * case the list is emptied, the reference info is refreshed and the taker is reset, so
	 * measureSettings and measurementTaker must already exist.
	 */
	private void addOrDelete(boolean delete) {
		if (delete && ObjectUtils.isNotEmpty(measurements)) {
			for (var m : measurements) {
				if (m != null) {
					m.delete(false);
					group.removeChild(m);
				}
			}
		}
		measurements.clear();
		measureSettings.referenceSettings().updateReferenceInfo();
		measurementTaker.reset();
	}

	@Override
	public String getMeasurementName() {
		return "Test";
	}

	@Override
	public String getComment() {
		return "A comment";
	}

	@Override
	public String getType() {
		return "Test Scan";
	}

	/**
	 * Both camera getters delegate to the enclosing MaintenancePanel's current selection.
	 */
	private int getCameraId() {
		return ((MaintenancePanel) mainpanel).getCameraId();
	}

	private Camera getSelectedCamera() {
		return ((MaintenancePanel) mainpanel).getSelectedCamera();
	}

	/**
	 * Clears the side panel's top settings that showEntry added. If a scan is running, it is
	 * stopped inside a progress dialog and Control is returned, so leaving waits for
	 * leaveWithControl; otherwise leaving proceeds at once.
	 */
	@Override
	public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback control) {
		hardwareSidePanel.getTopSettingsPanel().removeAll();
		if (scanButton.isToggled()) {
			BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					stopRecord(getProgressManager());
					control.leaveWithControl();
				}
			}, "Done capture measurement(s)");
			return WizardStep.LeaveResult.Control;
		}
		return WizardStep.LeaveResult.Ok;
	}

	@Override
	public void showEntry(Object data, Object warning) {
		updateSettings(false); // make sure all necessary objects have been created/updated
		updateFromCamera();
		// The side panel's top section is rebuilt on every show with the scan button and the
		// measurement-length panel, and leaveEntry removes it again.
		var topPanel = hardwareSidePanel.getTopSettingsPanel();
		topPanel.removeAll();
		var panel = new DefaultSettingsPanel.SectionPanel("Test Scan", hardwareSidePanel.getSettingsWidth());
		panel.addComponentHorizontal(scanButton);
		topPanel.add(panel, GridBagHelper.createWithWeigthX1(topPanel.getComponentCount(), new Insets(2, 5, 0, 5)));
		panel.addComponentHorizontal(new SettingsPanel.MeasurementLengthPanel(mainpanel));
	}

	private void updateFromCamera() {
		var camera = getSelectedCamera();
		// This setEnabled override only switches the Calculate button.
		maxValueInputField.setEnabled(Camera.connected(camera) && !measurements.isEmpty());
		hardwareSidePanel.setCameras();
		hardwareSidePanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());
	}

	@Override
	public String toString() {
		// Empty when the selected camera is connected, otherwise a warning text.
		return Camera.connected(getSelectedCamera()) ? "" : "Camera not connected";
	}

	/**
	 * Standalone run with advanced settings shown; the side panel is added east of the test panel
	 * because the hosting layout hides the other areas.
	 */
	public static void main(String[] args) {
		showAdvancedSettings = true;
		new TestRuntimeApplication((MaintenancePanel mainPanel) -> {
			var testPanel = new TestScanWithRuntimePanel(mainPanel);
			testPanel.add(testPanel.hardwareSidePanel, BorderLayout.EAST);
			testPanel.showEntry(null, null);
			return testPanel;
		});
	}

	/**
	 * Builds a frame and a MaintenancePanel whose getFrame returns that frame and whose setDirty
	 * does nothing. It registers a simulated tray mover, shows the callback's panel as the only
	 * view, hides the other areas, shows the frame and waits until it is done.
	 */
	public static class TestRuntimeApplication extends AbstractRuntimeApplication {
		public TestRuntimeApplication(TestApplicationCallback callback) {
			super(new BreezeFrame(UpdateHelper.Product.Breeze), new Breeze.BreezeErrorHandlingSetup(),
					new DefaultBreezeRuntime());
			Breeze.initForTest();
			Breeze.setFrameIcons(breezeFrame);
			List<ViewClass> viewClasses = new ArrayList<>();
			MaintenancePanel maintenancePanel = new MaintenancePanel(breezeFrame) {
				@Override
				public BreezeFrame getFrame() {
					return TestRuntimeApplication.this.breezeFrame;
				}

				@Override
				public void setDirty(boolean dirty) {
				}
			};
			// Registered before the callback creates the panel, so the panel and its side panel
			// find the simulated mover.
			HardwareRegistry.getInstance().switchToSampleMover(new SimulatorSampleMoverTray());
			breezeFrame.setTitle("Test Runtime Application");
			breezeFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			breezeFrame.setMainPanel(maintenancePanel);
			breezeFrame.addMainPage();
			// The callback runs only after the main page exists, so the panel it builds can reach
			// a fully set-up frame.
			viewClasses.add(new ViewClass("Overview", callback.createPanel(maintenancePanel)));
			maintenancePanel.middlePanel.setVisible(false);
			maintenancePanel.topRightPanel.setVisible(false);
			maintenancePanel.bottomRightPanel.setVisible(false);
			maintenancePanel.setLists(viewClasses, new ArrayList<>(), "Study_big");
			breezeFrame.showFullScreen(false);
			waitUntilDoneAndClose();
		}

		@Override
		protected UpdateHelper.Product getProduct() {
			return UpdateHelper.Product.Breeze;
		}

		public interface TestApplicationCallback {
			AbstractViewPanel createPanel(MaintenancePanel mainPanel);
		}
	}

	/**
	 * Read-only integration-time field with a right-aligned Calculate button on the row below it.
	 */
	public class IntTimeTargetField extends JPanel {
		private final BreezeInputField inputField;
		private final BreezeButton calculateButton;

		public IntTimeTargetField() {
			super(new GridBagLayout());
			setOpaque(false);
			inputField = new BreezeInputField("Int. time target", "", "");
			// Disabled, so its value comes only from Calculate or setText.
			inputField.setEnabled(false);
			GridBagConstraints c2 = new GridBagConstraints();
			c2.fill = GridBagConstraints.BOTH;
			c2.weighty = 1;
			c2.weightx = 1;
			c2.insets = new Insets(2, 0, 0, 0);
			add(inputField, c2);
			GridBagConstraints c3 = new GridBagConstraints();
			// The second grid row puts the button under the field, anchored to the right edge.
			c3.gridy = 1;
			c3.anchor = GridBagConstraints.EAST;
			c3.insets = new Insets(2, 0, 0, 0);
			add(calculateButton = EntryMainHelper.createSmallTextButton("Calculate", () -> {
				// Runs under a progress dialog and throws an information message when no test scan
				// exists. It streams the first measurement's raw frames into IntegrationTime with
				// the camera's current integration time, its maximum signal and a 0.8 factor, then
				// writes the recommended value into the field; try-with-resources closes the frame
				// iterator.
				BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
					@Override
					public void runAction() throws Exception {
						// The camera is read when the action runs, not when the field was built.
						var camera = getSelectedCamera();
						if (measurements.isEmpty())
							throw new ErrorHandler.InformationMessageException("No Test Scan available");
						var measurement = measurements.getFirst();
						try (var iterator = new FrameReader(measurement.rawFile()).iterator()) {
							var time = IntegrationTime.getRecommendedValue(getProgressManager(),
									iterator, camera.getIntegrationTime(),
									camera.getMaxSignal(), 0.8f);
							inputField.setValue(time.value);
						}
					}
				}, "Int. time target");
			}), c3);
		}

		public void setText(String text) {
			inputField.setText(text);
		}

		@Override
		public void setEnabled(boolean enabled) {
			calculateButton.setEnabled(enabled);
		}
	}

}
