/*
 * Builds a Swing side panel that shows one section per camera slot and one section for the sample
 * mover, each filled with connect buttons, labels and input fields for the hardware currently held
 * by HardwareRegistry. updateAll defers a full rebuild through a 100 ms timer whose action calls
 * performUpdateAll, which refills every camera section and then the sample mover section from the
 * registry. Connect actions, camera mode changes and integration time edits either rebuild a
 * section in place, mark the owning main panel dirty, or notify HardwareSideCallback, depending on
 * the HardwareType in use. Live temperature and motor position labels bind to live properties when
 * created and unbind when they are removed from the component hierarchy.
 */
package se.telsatia.breeze.frontend.main.settings.sidepanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelEllipsis;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeResponsivePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.live.FloatLiveCameraProperty;
import se.telsatia.breeze.frontend.common.swing.live.LiveMotorPosition;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferencesSettingsPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopsCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.PositionInputField;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.RecorderHelper;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.SwingTimer;

/**
 * This panel displays information about the sample mover and the cameras used in the
 * measurement process.
 */
public class HardwareSidePanel extends DefaultSettingsPanel {

    /**
     * Extra settings container placed at grid row 0 above the camera and mover sections; callers
     * fill it through the getter, and setEnabled toggles each of its direct children.
     */
    @Getter
    private final JPanel additionSettingsPanel = new JPanel(new GridBagLayout());
    /**
     * One section per supported camera slot, indexed by camera id; setCameras, setActiveCamera and
     * getFrameRateSecondCamera all rely on list index equal to camera id.
     */
    private final List<SectionPanel> cameraSections = new ArrayList<>();
    private final SectionPanel sampleMoverSection;
    private final EntryMainPanelInterface mainPanel;
    private final BreezeFrame frame;
    private final HardwareSideCallback callback;
    private final CameraStreamGrabber grabber;
    /**
     * Action runs performUpdateAll after the 100 ms delay, so updateAll never rebuilds
     * synchronously.
     */
    private final SwingTimer updateTimer = new SwingTimer(100, (e) -> performUpdateAll());

    /**
     * The type of hardware that is used in the panel
     */
    @Setter
    private HardwareType type;

    /**
     * Lays out the additional settings panel in row 0 and the responsive section container in row
     * 1, then creates every camera slot up front so later calls only refill them; the type decides
     * how connections and integration time edits are reported.
     */
    public HardwareSidePanel(EntryMainPanelInterface mainPanel, HardwareType type, CameraStreamGrabber grabber, HardwareSideCallback callback) {
        super(300, false);
        this.mainPanel = mainPanel;
        this.type = type;
        this.grabber = grabber;
        this.callback = callback;
        frame = mainPanel.getFrame();

        additionSettingsPanel.setOpaque(false);
        contentPanel.add(additionSettingsPanel, GridBagHelper.createWithWeigthX1(0, new Insets(2, 5, 0, 5)));

        BreezeResponsivePanel panel = new BreezeResponsivePanel(this, 210);
        contentPanel.add(panel, GridBagHelper.createLast(1, new Insets(2, 5, 0, 5)));

        // Setup section for cameras
        for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
            // Each slot starts with the generic "Camera" title until setCameraSection sets a title
            // from an actual camera.
            var section = new SectionPanel("Camera", settingsWidth);
            panel.addChildPanel(section);
            // Hides the slot while it has no content, so unused camera slots take no space.
            section.hideIfEmpty();
            cameraSections.add(section);
        }

        // Setup section for sample mover
        sampleMoverSection = addSection("Sample mover");
    }

    /**
     * Propagates the flag to each direct child of the additional settings panel, every camera
     * section and the sample mover section.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Enable or disable additional settings panel
        for (int i = 0; i < additionSettingsPanel.getComponentCount(); i++) {
            additionSettingsPanel.getComponent(i).setEnabled(enabled);
        }

        for (var section : cameraSections) {
            section.setEnabled(enabled);
        }
        sampleMoverSection.setEnabled(enabled);
    }

    /**
     * Marks the border of the camera section with the given id as active
     */
    public void setActiveCamera(int id) {
        // Compares the id with the list index; for example id 1 activates only the second section,
        // and an id outside 0..size-1 leaves every section inactive.
        for (int i = 0; i < cameraSections.size(); i++) {
            var section = cameraSections.get(i);
            section.getRoundedTitledBorder().setActive(id == i);
        }
        // Border state changes do not repaint themselves here, so the panel is repainted
        // explicitly.
        repaint();
    }

    public void clearActiveCamera() {
        for (var section : cameraSections) {
            section.getRoundedTitledBorder().setActive(false);
        }
        repaint();
    }

    /**
     * Clears all camera sections
     */
    public void clearCameras() {
        for (var section : cameraSections) {
            // Hiding right after clearing makes every slot disappear until a camera fills it
            // again.
            section.clear();
            section.hideIfEmpty();
        }
    }

    /**
     * Clears all slots first so cameras missing from the list leave their slot hidden; each camera
     * is placed at index getId(), so an id that is negative or not below MaxSupportedCameras makes
     * get throw. One ConnectedFields instance is shared by every field built in this call, and
     * integration time updates are always allowed on this path.
     */
    public synchronized void setCameras(List<Camera> cameras) {
        clearCameras();

        // Set each camera in the section matching its id
        var connectedFields = new Camera.ConnectedFields();
        for (var camera_ : cameras) {
            var section = cameraSections.get(camera_.getId());
            setCameraSection(section, camera_, connectedFields, true);
        }
    }

    public void updateAll() {
        // Restarting the timer delays the rebuild to 100 ms after the latest call.
        updateTimer.restart();
    }

    /**
     * Refreshes cameras first and then the sample mover, both read fresh from the registry
     * singleton.
     */
    public void performUpdateAll() {
        setCameras();
        setSampleMover(HardwareRegistry.getInstance().getSampleMover());
    }

    /**
     * Sets all camera sections for each camera in the HardwareRegistry
     */
    public void setCameras() {
        setCameras(HardwareRegistry.getInstance().getCameras());
    }

    /**
     * Sets the camera information in a section
     */
    private void setCameraSection(SectionPanel section, Camera camera, Camera.ConnectedFields connectedFields, boolean canUpdateIntegrationTime) {
        // Clearing and retitling happen before the null check, so a null camera leaves an empty
        // section titled from null.
        section.clear();
        section.setTitle(camera);
        if (camera == null) {
            return;
        }

        JPanel panel = section.getPanel();

        // Row container for the connect button, the type label and, when present, the camera mode
        // field.
        JPanel c = new JPanel(new GridBagLayout());
        c.setOpaque(false);

        // Connect button
        if (!camera.isConnected()) {
            // NONE fill with EAST anchor keeps the connect button at its preferred size on the
            // right edge.
            var gbc = GridBagHelper.createLast(0, new Insets(5, 0, 5, 0));
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            // After connecting, the record wizard rebuilds only this section with the now
            // connected camera, reusing the same shared fields and update flag, while other panel
            // types mark the main panel dirty; both go through invokeLater so the Swing work runs
            // on the event thread.
            BreezeButton button = EntryMainHelper.createSmallTextButton("Connect", () -> new ConnectProgressAction.ConnectCamera(frame, camera) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    if (type.equals(HardwareType.RecordWizard)) {
                        SwingUtilities.invokeLater(() -> setCameraSection(section, camera, connectedFields, canUpdateIntegrationTime));
                    } else {
                        SwingUtilities.invokeLater(() -> mainPanel.setDirty(true));
                    }
                    if (callback != null) {
                        callback.onConnected(camera);
                    }
                }
            });
            // Gives each connect button a stable per-camera name, for example connectCamera0 for
            // id 0.
            button.setName("connectCamera" + camera.getId());
            c.add(button, gbc);
        }

        // Type label
        c.add(new BreezeLabelEllipsis.BreezeLabelFieldEllipsis("Type:", 35, 5, Camera.getCameraTypeName(camera), 0, 20, 12, 14),
                GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));

        // Add all common options to the section
        panel.add(c, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(5, 0, 0, 0)));
        // Temperature and calibration labels exist only for connected cameras, and their holder
        // panel is added only when at least one label was created.
        if (camera.isConnected()) {
            JPanel labels = new JPanel(new BorderLayout());
            labels.setOpaque(false);
            if (camera.isTemperature()) {
                labels.add(new LiveCameraTemperatureLabel(camera), BorderLayout.CENTER);
            }
            if (camera instanceof HySpexTelopsCamera hySpexTelopsCamera) {
                labels.add(new HySpexTelopsCalibrationComponent(frame, hySpexTelopsCamera), BorderLayout.EAST);
            }
            if (labels.getComponentCount() > 0) {
                panel.add(labels, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(5, 0, 5, 0)));
            }
        }
        Camera.FieldOfViewInputField fieldOfViewInputField = new Camera.FieldOfViewInputField(frame,
                camera, mainPanel::repaintEntryList);
        // Field of view is editable only when the camera is connected, the view is not fixed and
        // the camera allows changing the view; a fixed view hides the field entirely.
        fieldOfViewInputField.setEnabled(camera.isConnected() && !camera.isFieldOfViewFixed() && camera.canChangeView());
        fieldOfViewInputField.setVisible(!camera.isFieldOfViewFixed());

        // Cameras with modes
        if (camera instanceof Camera.ICameraMode cameraWithMode &&
                camera.isConnected()) {
            // The mode is captured once when the section is built; reloadInformation compares the
            // camera's current mode against this captured value to detect a change.
            var mode = cameraWithMode.getCameraMode();

            if (mode != null) {
                var modeField = cameraWithMode.createCameraModeField(new Hardware.SettingsPanelCallbackAdapter() {
                    @Override
                    public void reloadInformation() {
                        // Refreshes the field of view on every reload, because a mode change can
                        // alter the available view.
                        fieldOfViewInputField.setCamera(camera);
                        if (!mode.equals(cameraWithMode.getCameraMode()) && callback != null) {
                            // Mode has changed, update hardware panels
                            callback.onModeChanged(camera);
                        }
                    }
                });
                // Reload fills the mode field with the camera's current state before it is added
                // to the row container.
                modeField.hideEmptyPanel();
                modeField.reload();
                c.add(modeField, GridBagHelper.createWithWeigthX1(c.getComponentCount(), new Insets(5, 0, 0, 10)));
            }
        }

        addComponentHorizontal(section, fieldOfViewInputField);

        // Frame average field
        if (camera instanceof IFramesToAverage) {
            // Frames to average is offered only for cameras implementing IFramesToAverage and
            // shares the grabber and ConnectedFields with the other timing fields.
            var framesToAverageField = new Camera.FramesToAverageInputField(frame, camera, grabber,
                    mainPanel::repaintEntryList, connectedFields);
            addComponentHorizontal(section, framesToAverageField);

            // Only allow to change frame average when the integration time may be updated
            framesToAverageField.setEnabled(camera.isConnected() &&
                    framesToAverageField.isEnabled() && canUpdateIntegrationTime);
            framesToAverageField.setToolTipText(canUpdateIntegrationTime ? null :
                    "Cannot change Frames to average in Record with " +
                            "cached references");
        }

        // Frame rate fields
        if (BreezeProperties.getInstance().getFrameRateDisplayUnit().equals(Camera.FpsUnit.framesPerSecond)) {
            // The stored display unit picks either a frame rate field or a frame period field;
            // getFrameRateSecondCamera looks for either type.
            var framerate = new Camera.FrameRateInputField(frame, camera, grabber,
                    mainPanel::repaintEntryList, connectedFields);
            // Both variants are editable only on a connected camera with an unfixed frame rate,
            // and hidden when the rate is fixed.
            framerate.setEnabled(camera.isConnected() && !camera.isFrameRateFixed());
            framerate.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(framerate);
        } else {
            var framerateTime = new Camera.FramePeriodInputField(frame, camera, grabber,
                    mainPanel::repaintEntryList, connectedFields);
            framerateTime.setEnabled(camera.isConnected() && !camera.isFrameRateFixed());
            framerateTime.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(framerateTime);
        }

        // Integration time field
        var integrationTimeField = new Camera.IntegrationTimeInputField(frame, camera, grabber,
                () -> {
                    // Measurement panels just mark the main panel dirty; other panels reset a
                    // references settings view shown inside a maintenance panel, then repaint the
                    // entry list.
                    if (type.equals(HardwareType.Measurement)) {
                        mainPanel.setDirty(true);
                    } else {
                        if (mainPanel instanceof MaintenancePanel maintenancePanel
                                && maintenancePanel.getViewClass().getPanel() instanceof ReferencesSettingsPanel referencesPanel) {
                            referencesPanel.showEntry(null, null);
                        }
                        mainPanel.repaintEntryList();
                    }
                }, connectedFields);
        // Requires an unfixed integration time, a connected camera, the field's own enabled state
        // and permission to update; a fixed integration time hides the field.
        integrationTimeField.setEnabled(!camera.isIntegrationTimeFixed() && camera.isConnected() && integrationTimeField.isEnabled()
                && canUpdateIntegrationTime);
        integrationTimeField.setVisible(!camera.isIntegrationTimeFixed());
        integrationTimeField.setToolTipText(canUpdateIntegrationTime ? null :
                "Cannot change Integration time in Record with " +
                        "cached references");
        addComponentHorizontal(section, integrationTimeField);

        // Show white reference target for cameras supporting a white reference intensity
        if (camera instanceof Camera.WhiteReferenceIntensity cameraWithReferenceTarget) {
            // Edits are turned into a file through FileFromAbsolutePath and whatever fileOrNull
            // returns is stored as the camera's white reference target file.
            var wwr = new HySpexCamera.CalibratedReflectanceTargetInputField.CalibratedReflectanceTargetWithFocusInputField(frame,
                    cameraWithReferenceTarget.getWhiteReferenceTargetFile(),
                    (e) -> cameraWithReferenceTarget.setWhiteReferenceTargetFile(
                            new FileFromAbsolutePath(e.getText()).fileOrNull()), BreezeInputFieldHelper.Format.TwoRows);
            section.addComponentHorizontal(wwr);
        }

        // Show movement offset for remote devices
        if (camera instanceof RemoteCamera remoteCamera &&
                ((HardwareRegistry.hasSecondCamera() || camera.getOffset().value > 0) &&
                        HardwareRegistry.getInstance().getSampleMover() != null &&
                        HardwareRegistry.getInstance().getSampleMover().allowSensorOffset())) {
            // Offset is shown only for remote cameras when a second camera exists or this camera
            // already has a positive offset, and a sample mover exists that allows sensor offsets;
            // a single camera with offset 0 therefore shows no field, while offset 5 does.
            var offset = new Camera.OffsetInputField(frame, remoteCamera,
                    null, BreezeInputFieldHelper.Format.TwoRows);
            addComponentHorizontal(section, offset);
        }

        // Hide section if empty
        section.hideIfEmpty();

        // Section contents changed size, so the whole panel is revalidated and repainted.
        revalidate();
        repaint();
    }

    /**
     * Sets the tray information in a section
     * <p>
     * Shows information for moving using live properties if top level mover is connected
     */
    public void setSampleMover(SampleMover sampleMover) {
        // A null mover leaves the section cleared with a title set from null, adds nothing, and is
        // then hidden by hideIfEmpty.
        sampleMoverSection.clear();

        sampleMoverSection.setTitle(sampleMover);
        JPanel panel = sampleMoverSection.getPanel();

        // Type reads "N/A" while the mover is disconnected, since the type is only queried from a
        // connected mover.
        if (sampleMover != null) {
            // Type field
            panel.add(new BreezeLabelField("Type:", 35, 5,
                            sampleMover.isConnected() ? sampleMover.getType().toString() : "N/A", 0, 20, 12, 14),
                    GridBagHelper.createWithWeigthX1(panel.getComponentCount(),
                            new Insets(5, 0, 0, 0)));

            // Add connect button

            if (!sampleMover.isConnected()) {
                // Anchored east so the connect button sits at the right edge of the section.
                GridBagConstraints gbc = GridBagHelper.create(0, 0,
                        new Insets(5, 0, 0, 0), true);
                gbc.anchor = GridBagConstraints.EAST;
                // After connecting, the record wizard rebuilds this section with the connected
                // mover, other panel types mark the main panel dirty, and the callback is notified
                // with the mover.
                panel.add(EntryMainHelper.createSmallTextButton("Connect", () -> new ConnectProgressAction.ConnectMover(frame, "Connecting") {
                    @Override
                    public void afterConnection(SampleMover sampleMover) {
                        if (type.equals(HardwareType.RecordWizard)) {
                            SwingUtilities.invokeLater(() -> setSampleMover(sampleMover));
                        } else {
                            SwingUtilities.invokeLater(() -> mainPanel.setDirty(true));
                        }
                        if (callback != null) {
                            callback.onConnected(sampleMover);
                        }
                    }
                }), gbc);
            }
        }

        // Only non-conveyor remote movers get tray controls; a connected conveyor gets a single
        // label in the else branch below.
        if (sampleMover instanceof RemoteSampleMover<?> trayMover && !trayMover.isConveyor()) {

            // Top level settings to access trays/conveyors
            RemoteMotor remoteMotor = trayMover.getRemoteMotor();
            RemoteSampleMoverSettings settings = trayMover.getSettings();
            RemoteMotor whiteReferenceMotor = trayMover.getWhiteReferenceMotor();

            // Inside this block this local callback shadows the HardwareSideCallback field; it
            // drives the main motor to an absolute position using the movement speed read from the
            // settings at call time.
            var callback = new PositionInputField.TrayCallback() {
                @Override
                public void moveToPosition(float position) {
                    remoteMotor.move(trayMover.getSettings().movementSpeed(), position,
                            RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                }

                @Override
                public void stop() {
                    remoteMotor.stopMotor();
                }
            };

            // Position live update label
            if (remoteMotor.isConnected()) {
                // Live update label
                addComponentHorizontal(sampleMoverSection, new MoverPositionLabel(trayMover));
            }

            // Get focus motor field
            RemoteMotor focusMotor = trayMover.getMotor("HySpexFocusMotor");
            // The focus motor is looked up by name and used only if present and connected; its
            // height field moves at the vertical speed rather than the regular movement speed.
            if (focusMotor != null && focusMotor.isConnected()) {
                var focusInputField = new PositionInputField("Height", settings.verticalLocation(), new PositionInputField.TrayCallback() {
                    @Override
                    public void moveToPosition(float position) {
                        focusMotor.move(settings.verticalMovementSpeed(), position,
                                RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                    }

                    @Override
                    public void stop() {
                        focusMotor.stopMotor();
                    }
                }, trayMover);
                addComponentHorizontal(sampleMoverSection, focusInputField);
            }

            // Focus location is omitted in the record wizard but shown for every other panel type.
            if (!type.equals(HardwareType.RecordWizard)) {
                // Add focus location
                addComponentHorizontal(sampleMoverSection, new PositionInputField("Focus location",
                        settings.focusLocation(), callback, trayMover, (e) ->
                        settings.changeFocusLocation(e.getValueFloat())));
            }

            // Add white reference location
            addComponentHorizontal(sampleMoverSection, new PositionInputField("White reference location",
                    settings.whiteRefLocation(), new PositionInputField.TrayCallback() {
                @Override
                public void moveToPosition(float position) {
                    // Uses the dedicated white reference motor when it is connected; otherwise the
                    // move falls back to the main motor callback.
                    if (RemoteSampleMover.isConnected(whiteReferenceMotor)) {
                        whiteReferenceMotor.move(settings.movementSpeed(), position,
                                RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                    } else {
                        // Use default callback of above
                        callback.moveToPosition(position);
                    }
                }

                @Override
                public void stop() {
                    // Stop follows the same choice as the move, so the motor that was driven is
                    // the one stopped.
                    if (RemoteSampleMover.isConnected(whiteReferenceMotor)) {
                        whiteReferenceMotor.stopMotor();
                    } else {
                        callback.stop();
                    }
                }
            }, trayMover, (e) -> settings.changeWhiteRefLocation(e.getValueFloat())));

            // Scan length is a plain number in the mover type's unit, stored on edit without
            // moving any motor.
            addComponentHorizontal(sampleMoverSection,
                    new BreezeInputField.Number("White reference scan length",
                            settings.whiteRefScanLength(),
                            sampleMover.getType().getUnit(),
                            (e) -> settings.changeWhiteRefScanLength(e.getValueFloat())));

            // Only allow direct movements if connected to top level
            if (remoteMotor.isConnected()) {

                // Add scan start location
                addComponentHorizontal(sampleMoverSection, new PositionInputField("Scan start location",
                        settings.scanStartLocation(), callback,
                        trayMover, (e) -> settings.changeScanStartLocation(e.getValueFloat())));

                // Add return location
                addComponentHorizontal(sampleMoverSection, new PositionInputField("Return location",
                        settings.returnLocation(), callback,
                        trayMover, (e) -> settings.changeReturnLocation(e.getValueFloat())));
            }
        } else if (sampleMover instanceof RemoteSampleMover && ((RemoteSampleMover<?>) sampleMover).isConveyor()
                && sampleMover.isConnected()) {
            // Italic text only reports that a connected conveyor is present; no controls are
            // offered for it.
            BreezeLabelField l = new BreezeLabelField("", 0,
                    "Conveyor connected", 20);
            l.setFontStyle(Font.ITALIC);
            sampleMoverSection.addComponentHorizontal(l);
        }

        // Hides the section when no mover controls were added.
        sampleMoverSection.hideIfEmpty();

        revalidate();
        repaint();
    }

    /**
     * Appends to whatever setSampleMover built; setSampleMover starts by clearing this section, so
     * the checkbox must be added again after each rebuild that should show it.
     */
    public void addDemoCheckBox(MeasureSettings measureSettings, Workflow workflow, SampleMover sampleMover) {
        // Add demo checkbox - only for sample mover section
        var demo = new BreezeCheckBox("Run back and forth (demo mode)", sampleMover.isDemoMode(), (e) ->
                RecorderHelper.updateDemoSettings(measureSettings, workflow, sampleMover, e));
        demo.setFontSize(12);
        demo.setName("demo");
        demo.setEnabled(true);
        sampleMoverSection.addComponentHorizontal(demo);
    }

    /**
     * Thin wrapper kept so calls read the same whether the section is local or a field.
     */
    private static void addComponentHorizontal(SectionPanel section, JPanel field1) {
        section.addComponentHorizontal(field1);
    }

    /**
     * Toggles the parent panel when its visibility differs from the stored hardware settings visibility
     */
    @Override
    public void showEntry(Object selectedList, Object selectedEntry, boolean recordIsReference) {
        // Toggles the parent only when the stored flag differs from recordIsReference: stored true
        // with false toggles to visible, stored true with true does nothing. The parent must be an
        // EntrySettingsPanel or the cast throws.
        boolean visible = BreezeProperties.getInstance().isShowHardwareSettings();

        if (visible != recordIsReference) {
            EntrySettingsPanel parent = ((EntrySettingsPanel) getParent());
            parent.toggleVisible(visible);
        }
    }

    @Override
    public void toggled(boolean visible) {
        super.toggled(visible);
        // Persists the visibility so showEntry compares against the latest choice.
        BreezeProperties.getInstance().setShowHardwareSettings(visible);
    }

    /**
     * Get the frame rate or frame period field of the second camera
     */
    public BreezeSpinnerInputPanel getFrameRateSecondCamera() {
        // The second camera always occupies slot index 1; only direct children of that section's
        // panel are scanned, returning the first frame rate or frame period field found, or null
        // if neither is there.
        var section = cameraSections.get(1);
        var panel = section.getPanel();

        for (int i = 0; i < panel.getComponentCount(); i++) {
            if (panel.getComponent(i) instanceof Camera.FrameRateInputField field) {
                return field;
            } else if (panel.getComponent(i) instanceof Camera.FramePeriodInputField field) {
                return field;
            }
        }

        return null;
    }

    @Override
    public String getDescription() {
        return "Hardware controls";
    }

    /**
     * Within this class only Measurement and RecordWizard change behaviour; the other values
     * follow the default branches.
     */
    public enum HardwareType {
        Focus,
        IntegrationTime,
        TestScan,
        Hardware,
        Measurement,
        RecordWizard
    }

    /**
     * Optional listener; every call site checks for null before notifying.
     */
    public interface HardwareSideCallback {

        public void onConnected(Hardware hardware);

        public void onModeChanged(Hardware hardware);

    }

    /**
     * Shows the main motor position, seeded once from a TCP property query when the mover is
     * connected, otherwise "Position: -", and then updated from live "MotorPosition" events.
     */
    public static class MoverPositionLabel extends JPanel {
        private final LiveMotorPosition liveEventProperty;
        private final BreezeLabel positionLabel;

        public MoverPositionLabel(RemoteSampleMover<?> trayMover) {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            liveEventProperty = new LiveMotorPosition(trayMover.getRemoteMotor().getDeviceId(), "MotorPosition", 0f);
            // Binding happens before positionLabel is assigned, so an event arriving that early
            // finds a null label; handlePropertyChange unbinds in that case instead of failing.
            liveEventProperty.bind(this::handlePropertyChange);

            String tmp = "Position: -";

            if (trayMover.isConnected()) {
                // Add position label
                var defValue = TcpManager.getInstance().getMotorProperty(trayMover.getRemoteMotor(), "Position", false);
                var value = RtDataFormat.toNumber(defValue);
                tmp = "Position: " + RtDataFormat.toString(value);
            }
            positionLabel = new BreezeLabel(tmp, false, 12);

            setOpaque(false);
            add(positionLabel);
        }

        /**
         * Formats each live position the same way as the initial value and repaints the label.
         */
        public void handlePropertyChange(float position) {
            if (positionLabel == null) {
                // Remove listener
                liveEventProperty.unbind();
                return;
            }
            positionLabel.setText("Position: " + RtDataFormat.toString(position));
            repaint();
        }

        @Override
        public void removeNotify() {
            // Unbinding on removal stops live events from reaching a panel that is no longer
            // displayed.
            liveEventProperty.unbind();
            super.removeNotify();
        }
    }

    /**
     * Temperature label seeded from the camera's current reading and kept current through the live
     * "CameraTemperature" property for this camera id.
     */
    private static class LiveCameraTemperatureLabel extends BreezeLabelEllipsis.BreezeLabelFieldEllipsis {

        private final FloatLiveCameraProperty liveEventProperty;

        public LiveCameraTemperatureLabel(Camera camera) {
            // Read once before the super call so the initial text and the live property's starting
            // value come from the same reading.
            Temperature temperature = camera.getTemperature();
            super("Temperature:", 85, 5,
                    temperature.getFormattedString(), 0, 20, 12, 14);
            liveEventProperty = new FloatLiveCameraProperty("CameraTemperature",
                    temperature.value(), camera.getId());
            liveEventProperty.bind(this::handlePropertyChange);
        }

        /**
         * Formats the live value with the same Temperature formatting as the initial text.
         */
        public void handlePropertyChange(float temperature) {
            setValue(Temperature.getFormattedString(temperature));
            repaint();
        }

        @Override
        public void removeNotify() {
            // Unbinds before removal so the listener does not outlive the label.
            liveEventProperty.unbind();
            super.removeNotify();
        }
    }
}
