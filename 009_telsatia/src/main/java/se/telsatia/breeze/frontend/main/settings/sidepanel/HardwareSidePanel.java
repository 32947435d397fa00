/*
 * Builds a hardware settings side panel with one section per supported camera slot and one sample
 * mover section, and fills them from HardwareRegistry. updateAll restarts a SwingTimer whose
 * action, performUpdateAll, rebuilds every camera section by camera id and then the mover section.
 * Connect buttons start connection actions whose afterConnection either rebuilds that section in
 * place (RecordWizard) or marks the main panel dirty, and then notify the HardwareSideCallback.
 * The mutable type field is read when callbacks fire and picks these branches and some inputs.
 * Live labels bind to property events and unbind in removeNotify.
 */
package se.telsatia.breeze.frontend.main.settings.sidepanel;

import java.awt.BorderLayout;
import java.awt.Component;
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
import se.telsatia.breeze.frontend.common.swing.live.FloatLiveEventProperty;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferencesSettingsPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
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

public class HardwareSidePanel extends DefaultSettingsPanel {
    /**
     * Exposed so callers can place extra controls in grid row 0, above the camera and mover
     * sections; setEnabled forwards the enabled state to each of its children.
     */
    @Getter
    private final JPanel additionSettingsPanel = new JPanel(new GridBagLayout());
    /**
     * Indexed by camera id: setCameras looks up cameraSections.get(camera.getId()), so an id at or
     * beyond HardwareRegistry.MaxSupportedCameras throws IndexOutOfBoundsException.
     */
    private final List<SectionPanel> cameraSections = new ArrayList<>();
    private final SectionPanel sampleMoverSection;
    private final EntryMainPanelInterface mainPanel;
    private final BreezeFrame frame;
    private final HardwareSideCallback callback;
    private final CameraStreamGrabber grabber;
    /**
     * Built with a 100 ms delay and performUpdateAll as its action; updateAll only restarts it, so
     * the rebuild runs in the timer's action and not inside the caller.
     */
    private final SwingTimer updateTimer = new SwingTimer(100, e -> performUpdateAll());
    /**
     * Read when the connect and integration-time callbacks run, not when they are built, so
     * calling the setter later changes how controls that already exist behave.
     */
    @Setter
    private HardwareType type;

    public HardwareSidePanel(EntryMainPanelInterface mainPanel, HardwareType type, CameraStreamGrabber grabber,
            HardwareSideCallback callback) {
        super(300, false);
        this.mainPanel = mainPanel;
        this.type = type;
        this.grabber = grabber;
        this.callback = callback;
        this.frame = mainPanel.getFrame();
        additionSettingsPanel.setOpaque(false);
        contentPanel.add(additionSettingsPanel, GridBagHelper.createWithWeigthX1(0, new Insets(2, 5, 0, 5)));
        BreezeResponsivePanel responsivePanel = new BreezeResponsivePanel(this, 210);
        contentPanel.add(responsivePanel, GridBagHelper.createLast(1, new Insets(2, 5, 0, 5)));
        // All slots are created up front and hidden while empty, so slots with no camera take no
        // space until setCameraSection fills them.
        for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
            SectionPanel section = new SectionPanel("Camera", settingsWidth);
            responsivePanel.addChildPanel(section);
            section.hideIfEmpty();
            cameraSections.add(section);
        }
        sampleMoverSection = addSection("Sample mover");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwards the state to child components and sections and does not call super.setEnabled.
        for (int i = 0; i < additionSettingsPanel.getComponentCount(); i++) {
            additionSettingsPanel.getComponent(i).setEnabled(enabled);
        }
        for (SectionPanel section : cameraSections) section.setEnabled(enabled);
        sampleMoverSection.setEnabled(enabled);
    }

    /**
     * Highlights only the border of the section whose index equals activeIndex; a value out of
     * range such as -1 matches no section and clears every highlight.
     */
    public void setActiveCamera(int activeIndex) {
        for (int i = 0; i < cameraSections.size(); i++) cameraSections.get(i).getRoundedTitledBorder()
                .setActive(activeIndex == i);
        repaint();
    }

    public void clearActiveCamera() {
        for (SectionPanel section : cameraSections) section.getRoundedTitledBorder().setActive(false);
        repaint();
    }

    public void clearCameras() {
        for (SectionPanel section : cameraSections) {
            section.clear();
            section.hideIfEmpty();
        }
    }

    /**
     * Clears every slot first, so slots with no camera in the list stay empty and hidden. One
     * ConnectedFields instance is shared by the frame-rate, frames-to-average and integration-time
     * fields of every camera built in this pass, and integration-time changes are always allowed
     * here.
     */
    public synchronized void setCameras(final List<Camera> cameras) {
        clearCameras();
        Camera.ConnectedFields connectedFields = new Camera.ConnectedFields();
        for (Camera camera : cameras) {
            setCameraSection(cameraSections.get(camera.getId()), camera, connectedFields, true);
        }
    }

    public void updateAll() {
        updateTimer.restart();
    }

    /**
     * Cameras are rebuilt before the sample mover, each from the registry's current state.
     */
    public void performUpdateAll() {
        setCameras();
        setSampleMover(HardwareRegistry.getInstance().getSampleMover());
    }

    public void setCameras() {
        setCameras(HardwareRegistry.getInstance().getCameras());
    }

    /**
     * Rebuilds one slot from scratch. A null camera returns right after clear and setTitle, so
     * hideIfEmpty, revalidate and repaint are skipped. canUpdateIntegrationTime false disables
     * frames-to-average and integration time and sets a tooltip that gives the reason.
     */
    private void setCameraSection(final SectionPanel section, final Camera camera,
            final Camera.ConnectedFields connectedFields, final boolean canUpdateIntegrationTime) {
        section.clear();
        section.setTitle(camera);
        if (camera == null) return;
        JPanel contentPanel = section.getPanel();
        JPanel headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setOpaque(false);
        // Only a camera that is not connected gets a Connect button, kept at its natural size and
        // anchored to the east edge.
        if (!camera.isConnected()) {
            GridBagConstraints c = GridBagHelper.createLast(0, new Insets(5, 0, 5, 0));
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            final BreezeButton connectButton = EntryMainHelper.createSmallTextButton("Connect",
                    () -> new ConnectProgressAction.ConnectCamera(frame, camera) {
                        @Override
                        public void afterConnection(BreezeProgress progress, Camera connectedCamera) {
                            // In RecordWizard the slot is rebuilt with the connected camera,
                            // reusing the same ConnectedFields and flag; elsewhere only the main
                            // panel is marked dirty. Both are posted with invokeLater so the Swing
                            // change runs on the event dispatch thread.
                            if (type.equals(HardwareType.RecordWizard)) {
                                SwingUtilities.invokeLater(
                                        () -> setCameraSection(section, connectedCamera, connectedFields,
                                                canUpdateIntegrationTime));
                            } else {
                                SwingUtilities.invokeLater(() -> {
                                    mainPanel.setDirty(true);
                                });
                            }
                            // The callback runs as soon as the update is queued, not after it has
                            // run.
                            if (callback != null) callback.onConnected(connectedCamera);
                        }
                    });
            // The name carries the camera id, for example connectCamera1, so each slot's button
            // can be found by name.
            connectButton.setName("connectCamera" + camera.getId());
            headerPanel.add(connectButton, c);
        }
        headerPanel.add(
                new BreezeLabelEllipsis.BreezeLabelFieldEllipsis("Type:", 35, 5, Camera.getCameraTypeName(camera),
                        0, 20, 12, 14),
                GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
        contentPanel.add(headerPanel,
                GridBagHelper.createWithWeigthX1(contentPanel.getComponentCount(), new Insets(5, 0, 0, 0)));

        // Temperature is only shown for a connected camera; a HySpexTelopsCamera also gets its
        // calibration component on the east side.
        if (camera.isConnected()) {
            JPanel temperaturePanel = new JPanel(new BorderLayout());
            temperaturePanel.setOpaque(false);
            temperaturePanel.add(new LiveCameraTemperatureLabel(camera), BorderLayout.CENTER);
            if (camera instanceof HySpexTelopsCamera telopsCamera) {
                temperaturePanel.add(new HySpexTelopsCalibrationComponent(frame, telopsCamera), BorderLayout.EAST);
            }
            contentPanel.add(temperaturePanel,
                    GridBagHelper.createWithWeigthX1(contentPanel.getComponentCount(), new Insets(5, 0, 5, 0)));
        }

        // The field of view can only be edited when it is not fixed and the camera can change
        // view; a fixed field of view hides the field.
        Camera.FieldOfViewInputField fov = new Camera.FieldOfViewInputField(frame, camera, mainPanel::repaintEntryList);
        fov.setEnabled(!camera.isFieldOfViewFixed() && camera.canChangeView());
        fov.setVisible(!camera.isFieldOfViewFixed());
        // The mode selector is offered only for a connected ICameraMode camera whose current mode
        // is not null.
        if (camera instanceof Camera.ICameraMode modeCamera && camera.isConnected()) {
            CameraMode cmode = modeCamera.getCameraMode();
            if (cmode != null) {
                CameraMode.CameraModeInputField mode = modeCamera.createCameraModeField(
                        new Hardware.SettingsPanelCallbackAdapter() {
                            @Override
                            public void reloadInformation() {
                                // The mode is compared with cmode, captured when the section was
                                // built. For example, built in mode A and switched to B, the
                                // callback gets onModeChanged, which by default calls onConnected;
                                // reselecting A sends nothing.
                                fov.setCamera(camera);
                                if (!cmode.equals(modeCamera.getCameraMode()) && callback != null)
                                    callback.onModeChanged(camera);
                            }
                        });
                // The selector goes into the header row after the Type label, not into the section
                // body.
                mode.hideEmptyPanel();
                mode.reload();
                headerPanel.add(mode,
                        GridBagHelper.createWithWeigthX1(headerPanel.getComponentCount(), new Insets(5, 0, 0, 10)));
            }
        }
        addComponentHorizontal(section, fov);

        if (camera instanceof IFramesToAverage) {
            Camera.FramesToAverageInputField framesToAverage = new Camera.FramesToAverageInputField(frame, camera,
                    grabber, mainPanel::repaintEntryList, connectedFields);
            addComponentHorizontal(section, framesToAverage);
            // Enabled only if the camera is connected, the field enabled itself, and
            // integration-time changes are allowed; any one false leaves it disabled.
            framesToAverage
                    .setEnabled(camera.isConnected() && framesToAverage.isEnabled() && canUpdateIntegrationTime);
            framesToAverage.setToolTipText(
                    canUpdateIntegrationTime ? null : "Cannot change Frames to average in Record with cached references");
        }

        // The display-unit property chooses a frame rate field or a frame period field. Either is
        // disabled and hidden when the camera's frame rate is fixed, and getFrameRateSecondCamera
        // accepts both types.
        if (BreezeProperties.getInstance().getFrameRateDisplayUnit().equals(Camera.FpsUnit.framesPerSecond)) {
            Camera.FrameRateInputField frameRate = new Camera.FrameRateInputField(frame, camera, grabber,
                    mainPanel::repaintEntryList, connectedFields);
            frameRate.setEnabled(!camera.isFrameRateFixed());
            frameRate.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(frameRate);
        } else {
            final Camera.FramePeriodInputField framePeriod = new Camera.FramePeriodInputField(frame, camera, grabber,
                    mainPanel::repaintEntryList, connectedFields);
            framePeriod.setEnabled(!camera.isFrameRateFixed());
            framePeriod.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(framePeriod);
        }

        Camera.IntegrationTimeInputField integrationTimeInput = new Camera.IntegrationTimeInputField(frame, camera,
                grabber, () -> {
                    // Measurement marks the main panel dirty. A MaintenancePanel that shows a
                    // ReferencesSettingsPanel has its entry cleared with showEntry(null, null) and
                    // then repaints the entry list; any other panel only repaints the list.
                    if (type.equals(HardwareType.Measurement)) {
                        mainPanel.setDirty(true);
                    } else
                    if (mainPanel instanceof MaintenancePanel) {
                        var viewClass = ((MaintenancePanel) mainPanel).getViewClass();
                        if (viewClass.getPanel() instanceof ReferencesSettingsPanel referencesPanel) {
                            referencesPanel.showEntry(null, null);
                        }
                        mainPanel.repaintEntryList();
                    } else {
                        mainPanel.repaintEntryList();
                    }
                }, connectedFields);
        // Editable only if the time is not fixed, the camera is connected, the field enabled
        // itself, and changes are allowed; a fixed time also hides the field.
        integrationTimeInput.setEnabled(!camera.isIntegrationTimeFixed() && camera.isConnected()
                && integrationTimeInput.isEnabled() && canUpdateIntegrationTime);
        integrationTimeInput.setVisible(!camera.isIntegrationTimeFixed());
        integrationTimeInput
                .setToolTipText(canUpdateIntegrationTime ? null
                        : "Cannot change Integration time in Record with cached references");
        addComponentHorizontal(section, integrationTimeInput);

        if (camera instanceof Camera.WhiteReferenceIntensity) {
            var whiteRef = (Camera.WhiteReferenceIntensity) camera;
            var whiteRefField = new HySpexCamera.CalibratedReflectanceTargetInputField.CalibratedReflectanceTargetWithFocusInputField(
                    frame, whiteRef.getWhiteReferenceTargetFile(),
                    e -> {
                        whiteRef.setWhiteReferenceTargetFile(new FileFromAbsolutePath(e.getText()).fileOrNull());
                    }, BreezeInputFieldHelper.Format.TwoRows);
            section.addComponentHorizontal(whiteRefField);
        }

        if (camera instanceof RemoteCamera rcam) {
            // The offset field needs a RemoteCamera, either a second camera or an offset already
            // above 0, and a sample mover that allows sensor offset. For example, a single camera
            // with offset 0 gets no field, while offset 5 with such a mover shows it.
            if ((HardwareRegistry.hasSecondCamera() || camera.getOffset().value > 0) &&
                    HardwareRegistry.getInstance().getSampleMover() != null &&
                    HardwareRegistry.getInstance().getSampleMover().allowSensorOffset()) {
                addComponentHorizontal(section,
                        new Camera.OffsetInputField(frame, rcam, null, BreezeInputFieldHelper.Format.TwoRows));
            }
        }

        // Hides the slot if nothing was added, then revalidates and repaints so the rebuilt layout
        // shows.
        section.hideIfEmpty();
        revalidate();
        repaint();
    }

    /**
     * Shows the motor position: read once over TcpManager when the mover is connected, otherwise
     * "Position: -", then kept current by the MotorPosition live event.
     */
    public static class MoverPositionLabel extends JPanel {
        private final FloatLiveEventProperty liveEventProperty = new FloatLiveEventProperty("MotorPosition", 0);
        private final BreezeLabel positionLabel;

        public MoverPositionLabel(final RemoteSampleMover<?> mover) {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // Bound before positionLabel is assigned below; handlePropertyChange checks for that
            // case.
            liveEventProperty.bind(this::handlePropertyChange);
            String labelText = "Position: -";
            if (mover.isConnected()) {
                labelText = "Position: "
                        + RtDataFormat.toString(RtDataFormat.toNumber(TcpManager.getInstance()
                                .getMotorProperty(mover.getRemoteMotor(), "Position", false)));
            }
            positionLabel = new BreezeLabel(labelText, false, 12);
            setOpaque(false);
            add(positionLabel);
        }

        public void handlePropertyChange(float value) {
            // A value that arrives before the constructor has assigned positionLabel unbinds the
            // property and is dropped.
            if (positionLabel == null) {
                liveEventProperty.unbind();
                return;
            }
            positionLabel.setText("Position: " + RtDataFormat.toString(value));
            repaint();
        }

        /**
         * Unbinding when the panel leaves the component hierarchy stops a label dropped by a
         * rebuild from getting further events.
         */
        @Override
        public void removeNotify() {
            liveEventProperty.unbind();
            super.removeNotify();
        }
    }

    /**
     * Starts from the camera's current temperature and then shows the CameraTemperature live
     * property for this camera's id.
     */
    private static class LiveCameraTemperatureLabel extends BreezeLabelEllipsis.BreezeLabelFieldEllipsis {
        private final FloatLiveCameraProperty liveEventProperty;

        public LiveCameraTemperatureLabel(final Camera camera) {
            super("Temperature:", 85, 5,
                    camera.getTemperature().getFormattedString(), 0,
                    20, 12, 14);

            liveEventProperty = new FloatLiveCameraProperty("CameraTemperature",
                    camera.getTemperature().value(), camera.getId());
            liveEventProperty.bind(this::handlePropertyChange);
        }

        public void handlePropertyChange(float value) {
            // The raw float is formatted through Temperature so live updates look the same as the
            // first value.
            setValue(Temperature.getFormattedString(value));
            repaint();
        }

        @Override
        public void removeNotify() {
            liveEventProperty.unbind();
            super.removeNotify();
        }
    }

    /**
     * Rebuilds the mover section. A null mover leaves it cleared with only its title; a mover that
     * is not connected shows type N/A and a Connect button whose afterConnection follows the same
     * RecordWizard-or-dirty rule as cameras.
     */
    public void setSampleMover(final SampleMover mover) {
        sampleMoverSection.clear();
        sampleMoverSection.setTitle(mover);
        JPanel contentPanel = sampleMoverSection.getPanel();
        if (mover != null) {
            contentPanel.add(new BreezeLabelField("Type:", 35, 5,
                    mover.isConnected() ? mover.getType().toString() : "N/A",
                    0, 20, 12, 14),
                    GridBagHelper.createWithWeigthX1(contentPanel.getComponentCount(), new Insets(5, 0, 0, 0)));
            if (!mover.isConnected()) {
                GridBagConstraints c = GridBagHelper.create(0, 0, new Insets(5, 0, 0, 0), true);
                c.anchor = GridBagConstraints.EAST;
                contentPanel.add(EntryMainHelper.createSmallTextButton("Connect",
                        () -> new ConnectProgressAction.ConnectMover(frame, "Connecting") {
                            @Override
                            public void afterConnection(SampleMover mover) {
                                if (type.equals(HardwareType.RecordWizard)) {
                                    SwingUtilities.invokeLater(() -> {
                                        setSampleMover(mover);
                                    });
                                } else {
                                    SwingUtilities.invokeLater(() -> {
                                        mainPanel.setDirty(true);
                                    });
                                }
                                if (callback != null) callback.onConnected(mover);
                            }
                        }), c);
            }
        }

        // A tray mover (not a conveyor) gets a live position label, a height field if it moves
        // vertically, a focus field outside RecordWizard, and white reference, scan start and
        // return fields.
        if (mover instanceof RemoteSampleMover rsm) {
            if (!rsm.isConveyor()) {
                RemoteSampleMoverSettings settings = rsm.getSettings();
                // This local callback hides the field of the same name. It moves forward in
                // absolute mode at the movement speed read from rsm.getSettings() at each move,
                // not from the settings captured above.
                var callback = new PositionInputField.TrayCallback() {
                    @Override
                    public void moveToPosition(float value) {
                        rsm.getRemoteMotor().move(rsm.getSettings().movementSpeed(), value,
                                RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                    }

                    @Override
                    public void stop() {
                        rsm.getRemoteMotor().stopMotor();
                    }
                };
                addComponentHorizontal(sampleMoverSection, new MoverPositionLabel(rsm));
                if (rsm.supportVerticalMovement()) {
                    addComponentHorizontal(sampleMoverSection,
                            new PositionInputField("Height", settings.verticalLocation(),
                                    new PositionInputField.TrayCallback() {
                                        @Override
                                        public void moveToPosition(float value) {
                                            // Height moves use the vertical speed from the
                                            // settings captured when the section was built, upward
                                            // in absolute mode.
                                            rsm.getRemoteMotor().move(settings.verticalMovementSpeed(), value,
                                                    RemoteMotor.MotorDirection.Up,
                                                    RemoteMotor.MotorDriveMode.Absolute);
                                        }

                                        @Override
                                        public void stop() {
                                            rsm.getRemoteMotor().stopMotor();
                                        }
                                    },
                                    rsm));
                }
                if (!type.equals(HardwareType.RecordWizard)) {
                    addComponentHorizontal(sampleMoverSection,
                            new PositionInputField("Focus location", settings.focusLocation(),
                                    callback, rsm,
                                    e -> settings.changeFocusLocation(e.getValueFloat())));
                }
                addComponentHorizontal(sampleMoverSection,
                        new PositionInputField("White reference location", settings.whiteRefLocation(),
                                callback, rsm,
                                e -> settings.changeWhiteRefLocation(e.getValueFloat())));
                // The scan length is a plain number in the mover type's unit, not a position with
                // move and stop buttons.
                addComponentHorizontal(sampleMoverSection,
                        new BreezeInputField.Number("White reference scan length", settings.whiteRefScanLength(),
                                mover.getType().getUnit(),
                                e -> settings.changeWhiteRefScanLength(e.getValueFloat())));
                addComponentHorizontal(sampleMoverSection,
                        new PositionInputField("Scan start location", settings.scanStartLocation(),
                                callback, rsm,
                                e -> settings.changeScanStartLocation(e.getValueFloat())));
                addComponentHorizontal(sampleMoverSection,
                        new PositionInputField("Return location", settings.returnLocation(),
                                callback, rsm,
                                e -> settings.changeReturnLocation(e.getValueFloat())));
            } else if (mover instanceof RemoteSampleMover rsm2) {
                if (rsm2.isConveyor() && rsm2.isConnected()) {
                    BreezeLabelField info = new BreezeLabelField("", 0, "Conveyor connected", 20);
                    info.setFontStyle(Font.ITALIC);
                    sampleMoverSection.addComponentHorizontal(info);
                }
            }
        }

        sampleMoverSection.hideIfEmpty();
        revalidate();
        repaint();
    }

    /**
     * Appends to the mover section. setSampleMover starts by clearing that section, so this must
     * be called again after each rebuild. Toggling passes the choice to
     * RecorderHelper.updateDemoSettings with the given settings, workflow and mover.
     */
    public void addDemoCheckBox(final MeasureSettings settings,
            final Workflow workflow, final SampleMover mover) {
        BreezeCheckBox demoCheckbox = new BreezeCheckBox("Run back and forth (demo mode)",
                mover.isDemoMode(), (selected) -> {
                    RecorderHelper.updateDemoSettings(settings, workflow, mover, selected);
                });
        demoCheckbox.setFontSize(12);
        demoCheckbox.setName("demo");
        demoCheckbox.setEnabled(true);
        sampleMoverSection.addComponentHorizontal(demoCheckbox);
    }

    private static void addComponentHorizontal(SectionPanel panel, JPanel content) {
        panel.addComponentHorizontal(content);
    }

    @Override
    public void showEntry(Object object1, Object object2, boolean visible) {
        // Acts only when the stored preference differs from the current visibility. The parent
        // must be an EntrySettingsPanel, or the cast throws ClassCastException.
        boolean show = BreezeProperties.getInstance().isShowHardwareSettings();
        if (show != visible) {
            ((EntrySettingsPanel) getParent()).toggleVisible(show);
        }
    }

    @Override
    public void toggled(boolean hidden) {
        super.toggled(hidden);
        // Stores the toggled hidden flag as the showHardwareSettings preference, which showEntry
        // compares with the visibility on later calls.
        BreezeProperties.getInstance().setShowHardwareSettings(hidden);
    }

    /**
     * Looks only at camera slot 1 and returns its first frame rate or frame period field, or null
     * when the slot has neither, for example when no second camera is set.
     */
    public BreezeSpinnerInputPanel getFrameRateSecondCamera() {
        var sc = cameraSections.get(1).getPanel();
        for (int i = 0; i < sc.getComponentCount(); i++) {
            final Component comp = sc.getComponent(i);
            if (comp instanceof Camera.FrameRateInputField) {
                return (BreezeSpinnerInputPanel) comp;
            } else if (comp instanceof Camera.FramePeriodInputField) {
                return (BreezeSpinnerInputPanel) comp;
            }
        }
        return null;
    }

    /**
     * Connection events go to onConnected; onModeChanged defaults to the same handling.
     */
    public static interface HardwareSideCallback {
        public void onConnected(Hardware hardware);

        /**
         * A mode change is handled as a new connection unless the callback says otherwise.
         */
        public default void onModeChanged(Hardware hardware) {
            onConnected(hardware);
        }
    }

    public static enum HardwareType {
        /**
         * This panel has its own branches only for RecordWizard and Measurement; the other values
         * take the default paths.
         */
        Focus, IntegrationTime, TestScan, Hardware, Measurement, RecordWizard
    }

    @Override
    public String getDescription() {
        return "Hardware controls";
    }
}
