/*
 * Runs a throwaway "test scan" from the maintenance view. It connects the selected camera and
 * sample mover, builds a measurement taker over an in-memory group whose workflow's save does
 * nothing, records, and keeps the resulting measurements so an integration-time target can be
 * calculated from them. The atomic scanState field steps through IDLE, STARTING, RUNNING, STOPPING
 * and then RETURNING or IDLE. Button clicks, the connection callbacks, the recorder callbacks and
 * leaving the view all drive those steps, and stopRequested carries a stop made while still
 * starting. updateSettings must build measureSettings and measurementTaker before delete or a
 * recording can use them. A nested harness and main launch the panel on its own with a simulated
 * tray.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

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
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCenterPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeMessagePanel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.SettingsPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasurementValidator;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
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
 * Also serves as the measurement-info source passed to GroupRecordMmtCreateAndSaveSettings,
 * answering with fixed name, comment and type values.
 */
public class TestScanPanel extends AbstractViewPanel implements MeasurementValidator.MeasurementInfoInterface {

    /**
     * A click starts a scan only in IDLE. STARTING covers connecting, references and camera state;
     * RUNNING begins when the recorder's start callback fires. STOPPING and RETURNING ignore
     * clicks.
     */
    private enum ScanState { IDLE, STARTING, RUNNING, STOPPING, RETURNING }

    /**
     * Null until the first updateSettings call, which replaces it with a new instance whenever
     * settings are rebuilt.
     */
    private MeasurementTaker measurementTaker;
    /**
     * Holds the measurements of the last finished scan. stopRecord replaces them and delete
     * removes them; Calculate reads the first one, and emptiness gates the Calculate button and
     * the info text.
     */
    private final List<Measurement> measurements = new ArrayList<>();

    private final GroupWithoutIO group;
    /**
     * Null until first built; its first camera is compared by identity with the selected camera to
     * detect a camera switch.
     */
    private MeasureSettings measureSettings;

    private final BreezeDescriptionButton scanButton;
    private final TestScanAdvancedSettingPanel advancedSettingPanel = new TestScanAdvancedSettingPanel();
    private final BreezeCenterPanel centerPanel = new BreezeCenterPanel();
    private final HardwareSidePanel hardwareSidePanel;
    private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;
    private final JLabel trayStatusLabel = new JLabel();
    /**
     * Render variable handed to each new MeasurementTaker; it is read back from the old taker
     * before a rebuild so the user's choice carries over.
     */
    private RtBasicVariable currentVariable = new RtRenderModeVariable(RenderMode.Rgb);

    /**
     * Atomic because the Swing thread, the connection callback, the recorder callbacks and the
     * return-move thread all change it; compareAndSet makes start and stop happen once each.
     */
    private final AtomicReference<ScanState> scanState = new AtomicReference<>(ScanState.IDLE);
    /**
     * Volatile so a stop set on the Swing thread during STARTING is seen at the checkpoints in
     * afterConnection.
     */
    private volatile boolean stopRequested;

    /**
     * Clicks closer than this to the last accepted click are dropped, e.g. accepted at 1000 ms,
     * 1200 ms ignored (200 < 300), 1350 ms accepted (350).
     */
    private static final long DEBOUNCE_MS = 300;
    /**
     * Only updated on accepted clicks; starting at 0 lets the first click through.
     */
    private long lastClickAt;

    @SuppressWarnings("this-escape")
    public TestScanPanel(MaintenancePanel maintenancePanel) {
        super(maintenancePanel);
        setLayout(new BorderLayout());

        hardwareSidePanel = maintenancePanel.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.TestScan);
        activeTablePanel = new ActiveRealtimePanel.ActiveTablePanel(maintenancePanel);

        // The temporary folder is returned by the group's getFolder override, so recorded data
        // lands there instead of in a study folder.
        File folder = FileHelper.createTempFolderInWorkspace();
        // Workflow whose save does nothing and whose noIO returns true; visualisation directions
        // come from the global properties instead of stored workflow values.
        Workflow workflow = new Workflow("Test Scan", FileHelper.newNonExistingFile()) {
            @Override
            public void save() {
               // Do nothing
            }

            @Override
            public boolean noIO() {
                return true;
            }

            @Override
            public String getVisualisationDirection() {
                return BreezeProperties.getInstance().getVisualisationDirection();
            }

            @Override
            public String getVisualisationHorizontalDirection() {
                return BreezeProperties.getInstance().getVisualisationHorizontalDirection();
            }

            @Override
            public String getVisualisationVerticalDirection() {
                return BreezeProperties.getInstance().getVisualisationVerticalDirection();
            }
        };
        // Set with setPropertyLocal, so it applies to this workflow's properties only.
        workflow.getProperties().setPropertyLocal("measure/maxSaturatedBand", "1");
        group = new GroupWithoutIO(workflow) {
            @Override
            public File getFolder() {
                return folder;
            }
        };
        add(centerPanel, BorderLayout.CENTER);
        centerPanel.setCenter(BreezeMessagePanel.dark("Turn on the Scan switch to capture image data"));

        scanButton = new BreezeDescriptionButton();
        scanButton.setDescription("Scan");
        scanButton.setName("focusScan");
        // The explicit isEnabled check keeps a disabled button from toggling the scan, and the
        // debounce drops rapid double clicks.
        scanButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                final long now = System.currentTimeMillis();
                if (!scanButton.isEnabled() || now - lastClickAt < DEBOUNCE_MS) {
                    return;
                }
                lastClickAt = now;
                onScanToggled();
            }
        });

        // The settings section starts collapsed unless the session-wide white-reference checkbox
        // is selected.
        boolean mode = !advancedSettingPanel.useWhiteReference();
        advancedSettingPanel.setCollapsed(mode);
    }

    /**
     * In STARTING the stop is only flagged and the button disabled; afterConnection or the
     * recorder start callback acts on it. STOPPING and RETURNING fall to the default and do
     * nothing.
     */
    private void onScanToggled() {
        switch (scanState.get()) {
            case IDLE:
                startScan();
                break;
            case STARTING:
                stopRequested = true;
                scanButton.setEnabled(false);
                break;
            case RUNNING:
                stopRecord(null);
                break;
            default:
                break;
        }
    }

    private void startScan() {
        // Only one caller can move IDLE to STARTING; a second click or call while a start is
        // underway returns here.
        if (!scanState.compareAndSet(ScanState.IDLE, ScanState.STARTING)) {
            return;
        }
        stopRequested = false;
        scanButton.requestFocus();

        BreezeMainPanel mainPanel = getMainPanel();
        // The anonymous ConnectAll subclass gets afterConnection on success or connectionFailed on
        // failure; both paths end in RUNNING or back in IDLE.
        new ConnectProgressAction.ConnectAll(getFrame(), getCameraId(), "Scan") {

            @Override
            public void afterConnection(BreezeProgress progress, Camera camera, SampleMover sampleMover) {
                try {
                    // First checkpoint: a stop requested while connecting aborts before settings
                    // or camera state are touched.
                    if (stopRequested) {
                        abortStart();
                        return;
                    }
                    // Forcing a rebuild calls delete on the old taker, so measurements from the
                    // previous test scan are discarded when a new one starts.
                    updateSettings(true);
                    updateFromCamera();
                    // The hardware side panel stays disabled until abortStart or the stop callback
                    // re-enables it.
                    SwingUtilities.invokeLater(() -> hardwareSidePanel.setEnabled(false));

                    // A dark reference is taken only when ReferenceHelper reports it is needed for
                    // this camera.
                    if (ReferenceHelper.shouldTakeNewDark(camera)) {
                        ReferenceHelper.takeDarkReference(progress, camera);
                    }

                    // State cameras go to normal state for Measurement mode and to white-reference
                    // state otherwise; restoreCameraState puts them back to normal afterwards.
                    if (camera instanceof StateCamera stateCamera) {
                        if (advancedSettingPanel.getMode().equals(SampleMover.ScanMode.Measurement)) {
                            stateCamera.changeStateToNormal();
                        } else {
                            stateCamera.changeStateToWhiteReference();
                        }
                    }
                    // Second checkpoint after the slower reference and state steps, so recording
                    // never starts after a stop request.
                    if (stopRequested) {
                        abortStart();
                        return;
                    }

                    // The first callback moves STARTING to RUNNING and, if a stop arrived
                    // meanwhile, stops at once. The second stops the recording. The third deletes
                    // the data and resets to IDLE if the state is still STARTING or RUNNING.
                    measurementTaker.startMeasurementTaking(mainPanel.getFrame(),
                            () -> {
                                if (scanState.compareAndSet(ScanState.STARTING, ScanState.RUNNING)) {
                                    SwingUtilities.invokeLater(() -> scanButton.setToggled(true, true));
                                    if (HardwareRegistry.getInstance().getSampleMover() != null) {
                                        setTrayStatus("Moving");
                                    }
                                    if (stopRequested) {
                                        stopRecord(null);
                                    }
                                }
                            },
                            () -> stopRecord(null),
                            () -> {
                                delete();
                                // Reset to idle if recording ended while still starting or running
                                ScanState state = scanState.get();
                                if (state == ScanState.STARTING || state == ScanState.RUNNING) {
                                    abortStart();
                                }
                            },
                            recorderStart -> {},
                            true);
                } catch (RuntimeException e) {
                    abortStart();
                    throw e;
                }
            }

            @Override
            public void connectionFailed(Exception e) {
                abortStart();
            }
        };
    }

    /**
     * Only connected state cameras are switched back; failures are logged, so abort and stop still
     * finish their UI reset.
     */
    private void restoreCameraState() {
        Camera camera = getSelectedCamera();
        if (camera instanceof StateCamera stateCamera && Camera.connected(camera)) {
            try {
                stateCamera.changeStateToNormal();
            } catch (Exception e) {
                Logg.error("Test scan: could not restore camera state", e);
            }
        }
    }

    /**
     * State goes to IDLE first so the click handler can start again. Widget changes are posted to
     * the Swing thread because this runs from connection and recorder callbacks too.
     */
    private void abortStart() {
        scanState.set(ScanState.IDLE);
        restoreCameraState();
        stopRequested = false;
        setTrayStatus("");
        SwingUtilities.invokeLater(() -> {
            scanButton.setToggled(false, true);
            scanButton.setEnabled(true);
            hardwareSidePanel.setEnabled(true);
        });
    }

    /**
     * Rebuilds when forced, on first use, or when the selected camera differs from the one in
     * measureSettings; otherwise only the info text and center view are refreshed. With the same
     * camera and no measurements, isConnected is false and the scan hint is shown.
     */
    private void updateSettings(boolean force) {
        BreezeMainPanel mainPanel = getMainPanel();
        Camera camera = getSelectedCamera();
        SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
        boolean cameraChange = measureSettings != null && measureSettings.referenceSettings().getCameras().getFirst() != camera;
        boolean isConnected = !cameraChange && !measurements.isEmpty();

        if (force || measureSettings == null || cameraChange) {
            if (measurementTaker != null) {
                currentVariable = measurementTaker.getCurrentVariable();
                delete();
            }

            // Mover settings are picked by the registered mover's type, then given the mode chosen
            // in the settings panel.
            MoverMeasureSettings moverMeasureSettings = MoverMeasureSettings.sampleMoverSettingsByType(sampleMover);
            moverMeasureSettings.setMode(advancedSettingPanel.getMode());

            List<Camera> cameras = List.of(camera);
            // The first reference action is always UseStoredTestScan; the second is
            // UseStoredTestScan when the checkbox is selected and Disable otherwise. Each created
            // measurement clears the group's DataSetCache entry.
            measureSettings = new MeasureSettings(
                    moverMeasureSettings,
                    new ByLengthMeasureLengthSettings(camera, false),
                    new GroupRecordMmtCreateAndSaveSettings(this, (mea) -> DataSetCache.clear(group)),
                    new ReferenceSettings(cameras, sampleMover, ReferenceSettings.ReferenceAction.UseStoredTestScan,
                            advancedSettingPanel.useWhiteReference() ? ReferenceSettings.ReferenceAction.UseStoredTestScan :
                            ReferenceSettings.ReferenceAction.Disable));

            // Recording errors are logged and shown in an error dialog, and the handler returns
            // false.
            measurementTaker = new MeasurementTaker(mainPanel, activeTablePanel, group, measureSettings, (exception) -> {
                Logg.error("Error while recording", exception);
                BreezeOptionDialog.showErrorDialog(mainPanel.getFrame(), "Error while recording", exception);
                return false;
            }, cameras, BreezeRecorder.RecordMode.TestScan, currentVariable, Camera.MultiCameraMode.Single,
                    BreezeRecorder.RecordAnalyseMode.ON_DEMAND);
        }

        // The first runtime panel of the taker becomes the center view.
        ActiveRealtimePanel realtimePanel = (ActiveRealtimePanel) measurementTaker.getRuntimePanels().getFirst();
        if (realtimePanel != null) {
            realtimePanel.getRealtimePanelAddOn().setInfoText(new CameraPanelInfoText(isConnected ? "" : "Turn on the Scan switch to capture image data"));
            centerPanel.setCenter(realtimePanel);
        }
    }

    private void stopRecord(BreezeProgressManager progressManager) {
        // RUNNING to STOPPING happens once, so the button, the recorder callback and leaveEntry
        // can all call this without stopping twice.
        if (!scanState.compareAndSet(ScanState.RUNNING, ScanState.STOPPING)) {
            return;
        }
        SwingUtilities.invokeLater(() -> scanButton.setEnabled(false));
        // progressManager may be null, as from the button and recorder callbacks; leaveEntry
        // passes its dialog's manager.
        measurementTaker.stopMeasurementTaking(progressManager, true, (mmts) -> {
            measurements.clear();
            // A null result leaves the measurement list empty.
            if (mmts != null) {
                measurements.addAll(mmts);
            }

            ToastHandler.getInstance().showToast("Test scan completed", Toast.IconType.Success, new Time.Seconds(15));
            updateFromCamera();

            SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
            Camera camera = getSelectedCamera();

            restoreCameraState();
            stopRequested = false;
            // With a mover present the state stays busy (RETURNING) and the button stays disabled
            // until the tray is back.
            scanState.set(sampleMover != null ? ScanState.RETURNING : ScanState.IDLE);

            SwingUtilities.invokeLater(() -> {
                scanButton.setToggled(false, true);
                hardwareSidePanel.setEnabled(true);
                scanButton.setEnabled(sampleMover == null);
            });

            if (sampleMover != null) {
                setTrayStatus("Moving back");
                // The return move runs on its own thread. The finally block always restores IDLE,
                // clears the status and re-enables the button, even when the move throws.
                new Thread(() -> {
                    try {
                        sampleMover.moveToReturnPosition(camera);
                    } catch (Exception e) {
                        Logg.error("Test scan: return move failed", e);
                    } finally {
                        scanState.set(ScanState.IDLE);
                        setTrayStatus("");
                        SwingUtilities.invokeLater(() -> scanButton.setEnabled(true));
                    }
                }, "TestScan-return").start();
            } else {
                setTrayStatus("");
            }
        });
    }

    /**
     * Each non-null measurement is deleted and detached from the group. Reference info is
     * refreshed and the taker reset, so measureSettings and measurementTaker must already exist.
     */
    private void delete() {
        if (ObjectUtils.isNotEmpty(measurements)) {
            for (Measurement measurement : measurements) {
                if (measurement != null) {
                    measurement.delete(false);
                    group.removeChild(measurement);
                }
            }
        }
        measurements.clear();
        measureSettings.referenceSettings().updateReferenceInfo();
        measurementTaker.reset();
    }

    /**
     * Fixed values reported through MeasurementInfoInterface for every test-scan measurement.
     */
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
     * The casts rely on mainpanel holding the MaintenancePanel given to the constructor.
     */
    private int getCameraId() {
        return ((MaintenancePanel) mainpanel).getCameraId();
    }

    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    /**
     * Posted to the Swing thread because status changes come from connection, recorder and
     * return-move threads.
     */
    private void setTrayStatus(String text) {
        SwingUtilities.invokeLater(() -> trayStatusLabel.setText(text));
    }

    /**
     * The side panel's top area is cleared on leave; showEntry rebuilds it.
     */
    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback leaveControlCallback) {
        hardwareSidePanel.getTopSettingsPanel().removeAll();
        ScanState state = scanState.get();
        // A start in progress is only flagged to stop, and leaving proceeds at once with Ok.
        if (state == ScanState.STARTING) {
            stopRequested = true;
        }
        // A running scan is stopped inside a progress dialog; Control tells the caller to wait
        // until leaveWithControl is called after stopRecord returns.
        if (state == ScanState.RUNNING) {
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    stopRecord(getProgressManager());
                    leaveControlCallback.leaveWithControl();
                }
            }, "Done capture measurement(s)");
            return WizardStep.LeaveResult.Control;
        }
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public void showEntry(Object o, Object o1) {
        // Settings are built only for a connected camera and without forcing, so re-entering the
        // view keeps an existing taker for the same camera.
        if (Camera.connected(getSelectedCamera())) {
            updateSettings(false);
        }
        updateFromCamera();
        JPanel panel = hardwareSidePanel.getTopSettingsPanel();
        // Cleared before rebuilding so repeated showEntry calls don't stack duplicate sections.
        panel.removeAll();

        DefaultSettingsPanel.SectionPanel sectionPanel = new DefaultSettingsPanel.SectionPanel("Test Scan", hardwareSidePanel.getSettingsWidth());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(scanButton);
        // Pushes the status text 28 pixels down within the button row.
        trayStatusLabel.setBorder(BorderFactory.createEmptyBorder(28, 0, 0, 0));
        buttonPanel.add(trayStatusLabel);
        sectionPanel.addComponentHorizontal(buttonPanel);

        // The section is placed in the next grid row of the top panel; the length and advanced
        // panels are then appended inside it.
        panel.add(sectionPanel, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(2, 5, 0, 5)));
        sectionPanel.addComponentHorizontal(new SettingsPanel.MeasurementLengthPanel(mainpanel));
        sectionPanel.addComponentHorizontal(advancedSettingPanel);
    }

    /**
     * Calculate is enabled only with a connected camera and at least one kept measurement.
     */
    private void updateFromCamera() {
        Camera camera = getSelectedCamera();
        advancedSettingPanel.updateFields(Camera.connected(camera) && !measurements.isEmpty());
        hardwareSidePanel.setCameras();
        hardwareSidePanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());
    }

    @Override
    public String toString() {
        // Empty when the camera is connected, otherwise a not-connected message.
        Camera camera = getSelectedCamera();
        if (Camera.connected(camera)) {
            return "";
        }
        return "Camera not connected";
    }

    /**
     * Collapsible settings section of the test scan.
     */
    public class TestScanAdvancedSettingPanel extends CollapsePanel {

        /**
         * Static, so the checkbox choice is shared by every instance and survives new
         * TestScanPanel instances within the same run.
         */
        private static boolean useWhiteInSession = false;

        private final BreezeComboBoxInputField<SampleMover.ScanMode> modeComboBox = new BreezeComboBoxInputField<>("Acquisition mode", "", BreezeInputFieldHelper.Format.TwoRows);
        private final IntTimeTargetField maxValueInputField = new IntTimeTargetField();
        private final BreezeCheckBox useWhiteReference = new BreezeCheckBox("Use references to adjust spectral data", useWhiteInSession);

        public TestScanAdvancedSettingPanel() {
            super("Settings");

            useWhiteReference.setFontSize(12);
            // Writes each checkbox change back to the session flag that seeds later instances.
            useWhiteReference.addCallback((value) -> useWhiteInSession = value);
            addPanel(useWhiteReference);

            modeComboBox.setLabelFontSize(12);
            modeComboBox.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
            // Two modes are offered; startScan uses the choice for the camera state and
            // updateSettings for the mover settings.
            modeComboBox.addItem(SampleMover.ScanMode.Measurement);
            modeComboBox.addItem(SampleMover.ScanMode.WhiteReferenceOnly);

            addPanel(modeComboBox);
            addPanel(maxValueInputField);
        }

        /**
         * Only affects the Calculate button, through IntTimeTargetField's setEnabled override.
         */
        public void updateFields(boolean enable) {
            maxValueInputField.setEnabled(enable);
        }

        public SampleMover.ScanMode getMode() {
            return modeComboBox.getSelectedItem();
        }

        public boolean useWhiteReference() {
            return useWhiteReference.isSelected();
        }
    }

    public static class TestRuntimeApplication extends AbstractRuntimeApplication {

        /**
         * Lets the caller build the view panel once the maintenance panel exists.
         */
        public interface TestApplicationCallback {
            AbstractViewPanel createPanel(MaintenancePanel maintenancePanel);
        }

        @SuppressWarnings("this-escape")
        public TestRuntimeApplication(TestApplicationCallback data) {
            // Standalone harness: a frame, error handling setup and default runtime, with the
            // maintenance panel's getFrame bound to this frame and setDirty doing nothing.
            super(new BreezeFrame(UpdateHelper.Product.Breeze), new Breeze.BreezeErrorHandlingSetup(), new DefaultBreezeRuntime());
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
                    // Do nothing
                }
            };

            // Installed before the view panel is created at the next steps, so scans in the
            // harness use the simulated tray.
            HardwareRegistry.getInstance().switchToSampleMover(new SimulatorSampleMoverTray());

            breezeFrame.setTitle("Test Runtime Application");
            breezeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            breezeFrame.setMainPanel(maintenancePanel);
            breezeFrame.addMainPage();

            viewClasses.add(new ViewClass("Overview", data.createPanel(maintenancePanel)));
            // Hides the maintenance panel's middle and right parts, leaving the single view.
            maintenancePanel.middlePanel.setVisible(false);
            maintenancePanel.topRightPanel.setVisible(false);
            maintenancePanel.bottomRightPanel.setVisible(false);

            // Shows one view, "Overview", holding the panel built by the callback.
            maintenancePanel.setLists(viewClasses, new ArrayList<>(), "Study_big");
            breezeFrame.showFullScreen(false);
            waitUntilDoneAndClose();
        }

        @Override
        protected UpdateHelper.Product getProduct() {
            return UpdateHelper.Product.Breeze;
        }
    }

    /**
     * Shows a recommended integration time calculated from the first test scan measurement.
     */
    public class IntTimeTargetField extends JPanel {

        /**
         * The field stays disabled and only displays the result; the override below toggles only
         * the Calculate button.
         */
        private final BreezeInputField inputField;
        private final BreezeButton calculateButton;

        public IntTimeTargetField() {
            super(new GridBagLayout());
            setOpaque(false);
            inputField = new BreezeInputField("Integration time target", "", "");
            inputField.setEnabled(false);
            {
                // Row 0 holds the stretching input field, row 1 the right-aligned Calculate
                // button.
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0;
                c.weightx = 1.0;
                c.insets = new Insets(2, 0, 0, 0);
                add(inputField, c);
            }
            {
                GridBagConstraints c2 = new GridBagConstraints();
                c2.gridy = 1;
                c2.anchor = GridBagConstraints.EAST;
                c2.insets = new Insets(2, 0, 0, 0);
                // Runs inside a progress dialog; with no kept measurement it raises an information
                // message instead of calculating.
                add(calculateButton = EntryMainHelper.createSmallTextButton("Calculate", () ->
                        BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {

                            @Override
                            public void runAction() {
                                Camera camera = getSelectedCamera();
                                if (measurements.isEmpty()) {
                                    throw new ErrorHandler.InformationMessageException("No Test Scan available");
                                }
                                Measurement measurement = measurements.getFirst();
                                // Frames of the first measurement's raw file are read through an
                                // iterator that try-with-resources closes.
                                try (FrameReader.FrameIterator iterator = new FrameReader(measurement.rawFile()).iterator()) {
                                    // The recommendation uses the camera's current integration
                                    // time and max signal, with 0.8 as the last argument; its
                                    // value fills the input field.
                                    IntegrationTime integrationTime = IntegrationTime.getRecommendedValue(getProgressManager(), iterator,
                                            camera.getIntegrationTime(), camera.getMaxSignal(),
                                            0.8F);
                                    inputField.setValue(integrationTime.value);
                                }
                            }
                        }, "Int. time target")), c2);
            }
        }

        /**
         * Sets the input field's text directly.
         */
        public void setText(String text) {
            inputField.setText(text);
        }

        @Override
        public void setEnabled(boolean enable) {
            calculateButton.setEnabled(enable);
        }
    }

    /**
     * Runs the panel standalone; the side panel is added on the east by hand and showEntry fills
     * its settings section.
     */
    static void main(String[] args) {
        new TestRuntimeApplication((maintenancePanel) -> {
            TestScanPanel panel = new TestScanPanel(maintenancePanel);
            panel.add(panel.hardwareSidePanel, BorderLayout.EAST);
            panel.showEntry(null, null);
            return panel;
        });
    }
}
