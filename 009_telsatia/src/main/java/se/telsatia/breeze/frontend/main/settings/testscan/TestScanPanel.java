/*
 * Runs a throwaway test scan with the selected camera and sample mover, shows the live realtime
 * view in the centre and puts its controls in the shared hardware side panel. showEntry builds the
 * side-panel section and, if the camera is connected, calls updateSettings to create a
 * MeasurementTaker. The Scan button connects the hardware, rebuilds the settings and starts
 * measurement taking, and stopRecord ends it, keeps the resulting measurements, returns the mover
 * and re-enables the controls. Recordings go into an in-memory workflow group backed by a temp
 * folder, and delete discards them before each rebuild. The nested panels supply the acquisition
 * mode, the reference choice and an integration-time recommendation, while TestRuntimeApplication
 * and main host the panel in a standalone frame with a simulated tray mover.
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

import javax.swing.JFrame;
import javax.swing.JPanel;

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
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;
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
 * Also acts as the measurement-info source for recording, with a fixed name, comment and type.
 */
public class TestScanPanel extends AbstractViewPanel implements PlaceSampleStep.MeasurementInfoInterface {

    /**
     * Null until updateSettings first runs; stopRecord and delete dereference it without a check,
     * so they need updateSettings to have run.
     */
    private MeasurementTaker measurementTaker;
    /**
     * Results of the last completed scan; read by updateSettings, updateFromCamera and the
     * Calculate button, which uses only the first entry.
     */
    private final List<Measurement> measurements = new ArrayList<>();
    private final GroupWithoutIO group;
    /**
     * Rebuilt together with measurementTaker; its first reference camera is compared by identity
     * to detect a camera switch.
     */
    private MeasureSettings measureSettings;

    private final BreezeDescriptionButton scanButton;
    private final TestScanAdvancedSettingPanel advancedSettingPanel = new TestScanAdvancedSettingPanel();
    private final BreezeCenterPanel centerPanel = new BreezeCenterPanel();
    private final HardwareSidePanel hardwareSidePanel;
    private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

    /**
     * Carried over into each new MeasurementTaker so the chosen realtime variable survives a
     * rebuild; starts as RGB render mode.
     */
    private RtBasicVariable currentVariable = new RtRenderModeVariable(RenderMode.Rgb);

    public TestScanPanel(final MaintenancePanel mainPanel) {
        super(mainPanel);
        setLayout(new BorderLayout());

        hardwareSidePanel = mainPanel.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.TestScan);

        activeTablePanel = new ActiveRealtimePanel.ActiveTablePanel(mainPanel);

        // Created once per panel; the group's getFolder override returns it, so recorded data
        // lands here rather than in a workflow folder.
        File tempFolder = FileHelper.createTempFolderInWorkspace();
        // In-memory workflow that is never saved to disk
        final Workflow workflow = new Workflow("Test Scan", FileHelper.newNonExistingFile()) {
            @Override
            public void save() {}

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
        workflow.getProperties().setPropertyLocal("measure/maxSaturatedBand", "1");
        group = new GroupWithoutIO(workflow) {
            @Override
            public File getFolder() {
                return tempFolder;
            }
        };

        add(centerPanel, BorderLayout.CENTER);

        // Placeholder until updateSettings swaps in the realtime panel.
        centerPanel.setCenter(BreezeMessagePanel.dark("Turn on the Scan switch to capture image data"));

        scanButton = new BreezeDescriptionButton();
        scanButton.setDescription("Scan");
        scanButton.setName("focusScan");
        scanButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Disabled at once so repeated clicks can't start a second connect or stop;
                // connectionFailed turns it back on.
                scanButton.setEnabled(false);
                scanButton.requestFocus();
                // Untoggled means idle, so the click connects and starts a scan; toggled means a
                // scan is running, so the click stops it.
                if(!scanButton.isToggled()) {
                    new ConnectProgressAction.ConnectAll(getFrame(), getCameraId(), "Scan") {
                        @Override
                        public void afterConnection(final BreezeProgress progress, Camera camera, SampleMover mover) {
                            // forceCreate true rebuilds the settings on every scan, so the current
                            // acquisition mode and reference checkbox are picked up.
                            updateSettings(true);

                            updateFromCamera();

                            // Locked while scanning; the stopRecord callback re-enables it.
                            hardwareSidePanel.setEnabled(false);

                            if (ReferenceHelper.shouldTakeNewDark(camera)) {
                                ReferenceHelper.takeDarkReference(progress, camera);
                            }

                            // Only state cameras are switched: Measurement mode sets the normal
                            // state, any other mode sets the white-reference state.
                            if (camera instanceof StateCamera) {
                                StateCamera stateCamera = (StateCamera) camera;
                                if (advancedSettingPanel.getMode().equals(SampleMover.ScanMode.Measurement)) {
                                    stateCamera.changeStateToNormal();
                                } else {
                                    stateCamera.changeStateToWhiteReference();
                                }
                            }

                            // Counts the expected completions (here one); the callback that takes
                            // it to zero calls stopRecord, so that callback stops the scan exactly
                            // once. The start callback toggles the button on, and delete is handed
                            // over as another callback.
                            final AtomicInteger remaining = new AtomicInteger(1);
                            measurementTaker.startMeasurementTaking(mainPanel.getFrame(), () -> scanButton.setToggled(true, true), () -> {
                                boolean last = remaining.decrementAndGet() == 0;
                                if (last) {
                                    stopRecord(null);
                                }
                            }, TestScanPanel.this::delete, m -> {}, true);
                        }

                        @Override
                        public void connectionFailed(Exception e) {
                            scanButton.setEnabled(true);
                        }
                    };
                } else {
                    stopRecord(null);
                }
            }
        });

        // Starts collapsed when the reference checkbox is off.
        boolean collapsed = !advancedSettingPanel.useWhiteReference();
        advancedSettingPanel.setCollapsed(collapsed);
    }

    /**
     * Rebuilds settings and taker when forced, when none exist yet, or when the selected camera
     * differs from the one in the settings; otherwise it keeps the taker and only refreshes the
     * info text and centre view. For example, showEntry with the same camera passes false and
     * reuses everything.
     */
    private void updateSettings(boolean forceCreate) {
        BreezeMainPanel mainPanel = getMainPanel();
        Camera camera = getSelectedCamera();
        SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();

        //Check if camera has changed
        boolean cameraMsmtSettingsChanged = measureSettings != null && (measureSettings.referenceSettings().getCameras().getFirst() != camera);
        // Taken before delete clears the list, so a forced rebuild with the same camera and 3
        // stored measurements still counts as having measurements and shows an empty info text.
        boolean hasMeasurements = !cameraMsmtSettingsChanged && !measurements.isEmpty();

        if (forceCreate || measureSettings == null || cameraMsmtSettingsChanged) {

            // Must run before measureSettings and measurementTaker are replaced, because delete
            // uses the old ones to update reference info and reset.
            if (measurementTaker != null) {
                currentVariable = measurementTaker.getCurrentVariable();
                delete();
            }

            MoverMeasureSettings moverMeasurementSettings = MoverMeasureSettings.sampleMoverSettingsByType(sampleMover);
            moverMeasurementSettings.setMode(advancedSettingPanel.getMode());

            List<Camera> cameras = List.of(camera);

            // After each saved measurement the group's data-set cache is cleared. The first
            // reference action is always UseStoredTestScan, and the second becomes Disable when
            // the reference checkbox is unchecked.
            measureSettings = new MeasureSettings(
                    moverMeasurementSettings,
                    new ByLengthMeasureLengthSettings(camera, false),
                    new GroupRecordMmtCreateAndSaveSettings(this, measurement -> DataSetCache.clear(group)),
                    new ReferenceSettings(
                            cameras,
                            sampleMover,
                            ReferenceSettings.ReferenceAction.UseStoredTestScan,
                            advancedSettingPanel.useWhiteReference() ? ReferenceSettings.ReferenceAction.UseStoredTestScan : ReferenceSettings.ReferenceAction.Disable
                    )
            );

            measurementTaker = new MeasurementTaker(
                    mainPanel,
                    activeTablePanel,
                    group,
                    measureSettings,
                    e -> {
                        Logg.error("Error while recording", e);
                        BreezeOptionDialog.showErrorDialog(mainPanel.getFrame(), "Error while recording", e);
                        return false;
                    },
                    cameras,
                    BreezeRecorder.RecordMode.TestScan,
                    currentVariable, Camera.MultiCameraMode.Single, BreezeRecorder.RecordAnalyseMode.ON_DEMAND
            );
        }

        // Only the first runtime panel is shown, matching the single camera passed in.
        ActiveRealtimePanel panel = measurementTaker.getRuntimePanels().getFirst();

        if (panel != null) {
            panel.getRealtimePanelAddOn().setInfoText(new CameraPanelInfoText(hasMeasurements ? "" : "Turn on the Scan switch to capture image data"));
            centerPanel.setCenter(panel);
        }
    }

    /**
     * Stops taking measurements. The completion callback replaces the stored measurements with the
     * returned list (null leaves it empty), shows a toast, refreshes the fields and re-enables the
     * side panel. progress is null when called from the button and a dialog's manager when leaving
     * the view.
     */
    private void stopRecord(BreezeProgressManager progress) {
        scanButton.setEnabled(false);

        measurementTaker.stopMeasurementTaking(progress, true, list -> {
            measurements.clear();
            if (list != null) {
                measurements.addAll(list);
            }

            ToastHandler.getInstance().showToast("Test scan completed", Toast.IconType.Success, new Time.Seconds(15.0));

            updateFromCamera();

            SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
            if (sampleMover != null) {
                // The return move runs on its own thread, and the button is untoggled only after
                // the move returns; without a mover it is untoggled at once.
                new Thread(() -> {
                    sampleMover.moveToReturnPosition(getSelectedCamera());
                    scanButton.setToggled(false, true);
                }).start();
            } else {
                scanButton.setToggled(false, true);
            }

            hardwareSidePanel.setEnabled(true);
        });
    }

    /**
     * Deletes each non-null stored measurement and detaches it from the group, then clears the
     * list, refreshes reference info and resets the taker; needs measureSettings and
     * measurementTaker to be non-null.
     */
    private void delete() {
        if (ObjectUtils.isNotEmpty(measurements)) {
            for (Measurement m : measurements) {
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
     * The constructor takes a MaintenancePanel, so this cast matches the panel passed to super.
     */
    private int getCameraId() {
        return ((MaintenancePanel) mainpanel).getCameraId();
    }

    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    /**
     * Clears the shared side-panel settings. A running scan is stopped inside a progress dialog
     * and Control is returned, so the caller waits until leaveWithControl runs after the stop;
     * otherwise leaving is allowed at once.
     */
    @Override
    public WizardStep.LeaveResult leaveEntry(final WizardStep.LeaveControlCallback control) {
        hardwareSidePanel.getTopSettingsPanel().removeAll();

        if (scanButton.isToggled()) {
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    stopRecord(getProgressManager());
                    control.leaveWithControl();
                }
            }, "Done capture measurement(s)");


            return WizardStep.LeaveResult.Control;
        } else {
            return WizardStep.LeaveResult.Ok;
        }
    }

    @Override
    public void showEntry(Object arg0, Object arg1) {
        // Without a connected camera no taker is built and the placeholder message stays.
        if (Camera.connected(getSelectedCamera())) {
            updateSettings(false);
        }

        updateFromCamera();

        JPanel panel = hardwareSidePanel.getTopSettingsPanel();
        // The side panel is shared with other views, so its contents are rebuilt on every entry;
        // removeAll first prevents duplicate sections.
        panel.removeAll();

        DefaultSettingsPanel.SectionPanel topRightSection = new DefaultSettingsPanel.SectionPanel("Test Scan", hardwareSidePanel.getSettingsWidth());
        topRightSection.addComponentHorizontal(scanButton);
        // After removeAll the component count is 0, so the section goes in the first grid row.
        panel.add(topRightSection, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(2, 5, 0, 5)));

        topRightSection.addComponentHorizontal(new SettingsPanel.MeasurementLengthPanel(mainpanel));
        topRightSection.addComponentHorizontal(advancedSettingPanel);
    }

    private void updateFromCamera() {
        Camera camera = getSelectedCamera();

        // Calculate is usable only with a connected camera and at least one stored measurement,
        // which it needs as input.
        advancedSettingPanel.updateFields(Camera.connected(camera) && !measurements.isEmpty());

        hardwareSidePanel.setCameras();
        hardwareSidePanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());
    }

    @Override
    public String toString() {
        // Status text: empty when the selected camera is connected, else a not-connected message.
        return Camera.connected(getSelectedCamera()) ? "" : "Camera not connected";
    }

    /**
     * What a test scan records: a normal image with its rules, or a white reference.
     */
    public enum TestScanMode {
        Normal, WhiteReference
    }

    /**
     * Collapsible block holding the reference checkbox, acquisition mode and integration-time
     * target. useWhiteInSession is static, so the checkbox value written by its callback carries
     * over to later panels in the same JVM.
     */
    public class TestScanAdvancedSettingPanel extends CollapsePanel {
        private static boolean useWhiteInSession = false;
        private final BreezeComboBoxInputField<SampleMover.ScanMode> modeComboBox = new BreezeComboBoxInputField<>(
                "Acquisition mode",
                "",
                BreezeInputFieldHelper.Format.TwoRows);

        private final IntTimeTargetField maxValueInputField = new IntTimeTargetField();
        private final BreezeCheckBox useWhiteReference = new BreezeCheckBox("Use references to adjust spectral data", useWhiteInSession);

        public TestScanAdvancedSettingPanel() {
            super("Settings");

            useWhiteReference.setFontSize(12);
            useWhiteReference.addCallback(bool -> useWhiteInSession = bool);
            addPanel(useWhiteReference);

            modeComboBox.setLabelFontSize(12);
            modeComboBox.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
            modeComboBox.addItem(SampleMover.ScanMode.Measurement);
            modeComboBox.addItem(SampleMover.ScanMode.WhiteReferenceOnly);
            addPanel(modeComboBox);

            addPanel(maxValueInputField);
        }

        /**
         * Enables only the Calculate button, because IntTimeTargetField overrides setEnabled.
         */
        public void updateFields(boolean hasTestScan) {
            maxValueInputField.setEnabled(hasTestScan);
        }

        public SampleMover.ScanMode getMode() {
            // Read by updateSettings for the mover settings and by the scan callback to choose the
            // state-camera state.
            return modeComboBox.getSelectedItem();
        }

        public boolean useWhiteReference() {
           return useWhiteReference.isSelected();
        }
    }

    /**
     * Standalone host: builds a frame with a maintenance panel that returns this frame and ignores
     * dirty marks, registers a simulated tray mover, shows the callback's panel as the only view
     * and then blocks in waitUntilDoneAndClose.
     */
    public static class TestRuntimeApplication extends AbstractRuntimeApplication {
        public interface TestApplicationCallback {
            AbstractViewPanel createPanel(final MaintenancePanel panel);
        }

        public TestRuntimeApplication(final TestApplicationCallback callback) {
            super(new BreezeFrame(UpdateHelper.Product.Breeze), new Breeze.BreezeErrorHandlingSetup(), new DefaultBreezeRuntime());

            Breeze.initForTest();
            Breeze.setFrameIcons(breezeFrame);

            List<ViewClass> csv = new ArrayList<>();
            MaintenancePanel maintenancePanel = new MaintenancePanel(breezeFrame) {
                @Override
                public BreezeFrame getFrame() {
                    return TestRuntimeApplication.this.breezeFrame;
                }

                @Override
                public void setDirty(boolean dirty) {}
            };

            // Registered before the callback builds the panel, so HardwareRegistry returns this
            // mover when the panel looks up the sample mover.
            HardwareRegistry.getInstance().switchToSampleMover(new SimulatorSampleMoverTray());

            breezeFrame.setTitle("Test Runtime Application");
            breezeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            breezeFrame.setMainPanel(maintenancePanel);
            breezeFrame.addMainPage();

            csv.add(new ViewClass("Overview", callback.createPanel(maintenancePanel)));

            // Only the view area is shown; the other maintenance regions are hidden.
            maintenancePanel.middlePanel.setVisible(false);
            maintenancePanel.topRightPanel.setVisible(false);
            maintenancePanel.bottomRightPanel.setVisible(false);
            maintenancePanel.setLists(csv, new ArrayList<>(), "Study_big");
            breezeFrame.showFullScreen(false);

            waitUntilDoneAndClose();
        }

        @Override
        protected UpdateHelper.Product getProduct() {
            return UpdateHelper.Product.Breeze;
        }
    }

    /**
     * Read-only field with a Calculate button below, aligned right; the field is disabled, so only
     * Calculate fills it.
     */
    public class IntTimeTargetField extends JPanel {
        private final BreezeInputField inputField;
        private final BreezeButton calculateButton;

        public IntTimeTargetField() {
            super(new GridBagLayout());
            setOpaque(false);

            inputField = new BreezeInputField("Integration time target", "", "");
            inputField.setEnabled(false);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 1;
            gbc.weightx = 1;
            gbc.insets = new Insets(2, 0, 0, 0);

            add(inputField, gbc);

            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridy = 1;
            gbc2.anchor = GridBagConstraints.EAST;
            gbc2.insets = new Insets(2, 0, 0, 0);

            calculateButton = EntryMainHelper.createSmallTextButton("Calculate", () -> {
                BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        Camera camera = getSelectedCamera();

                        // Reported as an information message when no test scan has been recorded
                        // yet.
                        if(measurements.isEmpty()){
                            throw new ErrorHandler.InformationMessageException("No Test Scan available");
                        }

                        Measurement measurement = measurements.getFirst();
                        // try-with-resources closes the frame iterator even if the calculation
                        // throws. The recommendation is computed from the first measurement's raw
                        // frames together with the camera's current integration time and maximum
                        // signal.
                        try (FrameReader.FrameIterator iterator = new FrameReader(measurement.rawFile()).iterator()) {
                            IntegrationTime value = IntegrationTime.getRecommendedValue(getProgressManager(), iterator, camera.getIntegrationTime(), camera.getMaxSignal(), 0.8f);
                            inputField.setValue(value.value);
                        }
                    }
                }, "Int. time target");
            });

            add(calculateButton, gbc2);
        }

        public void setText(String text){
            inputField.setText(text);
        }

        /**
         * Toggles only the Calculate button; the panel and the input field keep their state.
         */
        @Override
        public void setEnabled(boolean enabled) {
            calculateButton.setEnabled(enabled);
        }
    }

    /**
     * Puts the side panel inside the tab and calls showEntry directly, so the controls appear
     * without navigating to the view.
     */
    static void main(String[] args){
        new TestRuntimeApplication(panel -> {
            TestScanPanel tab = new TestScanPanel(panel);
            tab.add(tab.hardwareSidePanel, BorderLayout.EAST);
            tab.showEntry(null, null);
            return tab;
        });
    }
}
