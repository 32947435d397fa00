/*
 * Builds a side panel of hardware settings with one section per camera slot and one sample mover
 * section, filled from the HardwareRegistry or from lists the caller passes in. The camera
 * sections are created once in the constructor and reused: setCameras clears every slot and then
 * rebuilds the section whose index equals each camera's id. Each rebuild shares one
 * Camera.ConnectedFields across all the camera fields it creates. Connect buttons start a
 * ConnectProgressAction, and the current HardwareType decides whether a finished connection
 * rebuilds the section or marks the main panel dirty. Whether the panel is shown is kept in
 * BreezeProperties through toggled and showEntry.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import java.awt.Component;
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
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeResponsivePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferencesSettingsPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.HySpexCamera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.PositionInputField;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.util.FileFromAbsolutePath;

/**
 * Side panel whose content column holds the extra settings row first, then a responsive container
 * of camera sections, then the sample mover section.
 */
public class HardwareSidePanel extends DefaultSettingsPanel {

    /**
     * Exposed so callers can put their own controls above the hardware sections; setEnabled also
     * switches every direct child of this panel.
     */
    @Getter
    private final JPanel additionSettingsPanel = new JPanel(new GridBagLayout());
    /**
     * The list position is the camera id, because setCameras looks sections up by camera.getId();
     * an id at or above MaxSupportedCameras would throw IndexOutOfBoundsException.
     */
    private final List<SectionPanel> cameraSections = new ArrayList<>();
    private final SectionPanel sampleMoverSection;

    private final EntryMainPanelInterface mainPanel;
    private final BreezeFrame frame;
    private final HardwareConnectedCallback connectedCallback;
    /**
     * Read when callbacks fire, not when they are built, so a later setType changes how
     * connections and integration time edits that are already pending get handled.
     */
    @Setter
    private HardwareType type;
    private final CameraStreamGrabber grabber;

    public HardwareSidePanel(EntryMainPanelInterface mainPanel, HardwareType type
            , CameraStreamGrabber grabber, HardwareConnectedCallback connectedCallback) {
        super(300, false);
        this.mainPanel = mainPanel;
        this.type = type;
        this.grabber = grabber;
        this.connectedCallback = connectedCallback;
        this.frame = mainPanel.getFrame();

        additionSettingsPanel.setOpaque(false);
        contentPanel.add(additionSettingsPanel, GridBagHelper
                .createWithWeigthX1(0, new Insets(2, 5, 0, 5)));

        BreezeResponsivePanel sections = new BreezeResponsivePanel(this, 210);
        contentPanel.add(sections, GridBagHelper.createLast(1, new Insets(2, 5, 0, 5)));

        // Every slot gets its section up front so index lookups always succeed; empty slots stay
        // hidden until a camera is put into them.
        for (int i = 0; i < HardwareRegistry.MaxSupportedCameras; i++) {
            SectionPanel panel = new SectionPanel("Camera", settingsWidth);
            sections.addChildPanel(panel);
            panel.hideIfEmpty();
            cameraSections.add(panel);
        }

        sampleMoverSection = addSection("Sample mover");
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Enabling is pushed down by hand to the extra settings children, every camera section and
        // the sample mover section.
        for (int i = 0; i < additionSettingsPanel.getComponentCount(); i++) {
            additionSettingsPanel.getComponent(i).setEnabled(enabled);
        }

        for (SectionPanel sectionPanel : cameraSections) {
            sectionPanel.setEnabled(enabled);
        }

        sampleMoverSection.setEnabled(enabled);
    }

    /**
     * Highlights only the border of the section at index; an index outside 0..size-1, such as -1,
     * leaves every border inactive, the same as clearActiveCamera.
     */
    public void setActiveCamera(int index) {
        for (int i = 0; i < cameraSections.size(); i++) {
            cameraSections.get(i).getRoundedTitledBorder().setActive(index == i);
        }
        repaint();
    }

    public void clearActiveCamera() {
        for (SectionPanel panel : cameraSections) {
            panel.getRoundedTitledBorder().setActive(false);
        }
        repaint();
    }

    public void clearCameras() {
        for (SectionPanel section : cameraSections) {
            section.clear();
            section.hideIfEmpty();
        }
    }

    /**
     * Clearing every slot first means a camera that has left the list leaves no stale fields in
     * its section; slots with no matching camera stay empty and hidden.
     */
    public synchronized void setCameras(List<Camera> cameras) {
        clearCameras();
        // One shared instance per rebuild, passed to the frames to average, frame rate or period,
        // and integration time fields of all cameras.
        Camera.ConnectedFields connectedFields = new Camera.ConnectedFields();
        for (Camera camera : cameras) {
            setCameraSection(cameraSections.get(camera.getId()), camera, connectedFields, true);
        }
    }

    /**
     * Refreshes both the cameras and the sample mover from the registry singleton.
     */
    public void updateAll() {
        setCameras();
        setSampleMover(HardwareRegistry.getInstance().getSampleMover());
    }

    public void setCameras() {
        setCameras(HardwareRegistry.getInstance().getCameras());
    }

    /**
     * Rebuilds one section from scratch: an inline row (type label, camera mode field, connect
     * button), then field of view, frames to average, frame rate or period, integration time,
     * white reference target and offset, in that order.
     */
    private void setCameraSection(SectionPanel section, Camera camera
            , Camera.ConnectedFields connectedFields, boolean canUpdateIntegrationTime) {
        section.clear();
        section.setTitle(camera);

        // A null camera leaves the section cleared with only its title set.
        if (camera == null) {
            return;
        }

        JPanel panel = section.getPanel();


        // Inline row for the type label, the camera mode field and the connect button, each placed
        // at the row's next free column index.
        JPanel inlinePanel = new JPanel(new GridBagLayout());
        inlinePanel.setOpaque(false);
        inlinePanel.add(new BreezeLabelField("Type:", 35, 5, Camera.getCameraTypeName(camera)
                        , 0, 20, 12, 14),
                GridBagHelper.createWithWeigthX1(inlinePanel.getComponentCount(), new Insets(5, 0, 0, 0)));

        Camera.FieldOfViewInputField fovField = new Camera.FieldOfViewInputField(frame, camera, mainPanel::repaintEntryList);
        // Editable only when the field of view is not fixed and the camera allows a view change;
        // hidden completely when it is fixed.
        fovField.setEnabled(!camera.isFieldOfViewFixed() && camera.canChangeView());
        fovField.setVisible(!camera.isFieldOfViewFixed());

        // Camera mode is offered only for connected cameras that expose a non-null mode; when the
        // mode field asks to reload, the field of view field is refreshed from the same camera.
        if (camera instanceof Camera.ICameraMode && camera.isConnected()) {
            Camera.ICameraMode hsCamera = (Camera.ICameraMode) camera;
            if (hsCamera.getCameraMode() != null) {
                CameraMode.CameraModeInputField cameraMode
                        = hsCamera.createCameraModeField(new Hardware.SettingsPanelCallbackAdapter() {
                    @Override
                    public void reloadInformation() {
                        fovField.setCamera(camera);
                    }
                });
                cameraMode.hideEmptyPanel();
                cameraMode.reload();
                inlinePanel.add(cameraMode, GridBagHelper.createWithWeigthX1(inlinePanel.getComponentCount(), new Insets(5, 0, 0, 10)));
            }
        }

        // A disconnected camera gets a Connect button at the right end of the inline row (anchor
        // EAST with no fill, so it keeps its natural size).
        if (!camera.isConnected()) {
            GridBagConstraints gridBagConstraints = GridBagHelper.
                    createLast(0, new Insets(5, 0, 5, 0));
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            BreezeButton button = EntryMainHelper.createSmallTextButton("Connect"
                    , () -> new ConnectProgressAction.ConnectCamera(frame, camera) {
                        @Override
                        public void afterConnection(BreezeProgress progress, Camera camera) {
                            // In RecordWizard the finished connection rebuilds only this section
                            // on the event thread, reusing the same ConnectedFields; other types
                            // only mark the main panel dirty. The callback below runs on whatever
                            // thread calls afterConnection.
                            if (type.equals(HardwareType.RecordWizard)) {
                                SwingUtilities.invokeLater(() -> {
                                    setCameraSection(section, camera, connectedFields, canUpdateIntegrationTime);
                                });
                            } else {
                                SwingUtilities.invokeLater(() -> {
                                    mainPanel.setDirty(true);
                                });
                            }
                            if(connectedCallback != null){
                                connectedCallback.onConnected(camera);
                            }
                        }
                    });
            // The name carries the camera id, for example connectCamera1 for id 1.
            button.setName("connectCamera" + camera.getId());
            inlinePanel.add(button, gridBagConstraints);
        }

        // Appended as the next row of the section panel, below anything already in it.
        panel.add(inlinePanel, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(5, 0, 0, 0)));
        addComponentHorizontal(section, fovField);

        // Only cameras that implement IFramesToAverage get this field. It stays editable only when
        // the camera is connected, the field enabled itself on construction, and integration time
        // may be updated.
        if (camera instanceof IFramesToAverage) {
            Camera.FramesToAverageInputField fta =
                    new Camera.FramesToAverageInputField(frame, camera, grabber
                            , mainPanel::repaintEntryList, connectedFields);
            addComponentHorizontal(section, fta);
            fta.setEnabled(camera.isConnected() && fta.isEnabled() && canUpdateIntegrationTime);
            // A null tooltip removes it; the text is set only when editing is blocked.
            fta.setToolTipText(canUpdateIntegrationTime ? null :
                    "Cannot change Frames to average in Record with cached references");
        }

        // The display unit preference picks frame rate or frame period, never both;
        // getFrameRateSecondCamera depends on one of these two field types being present.
        if (BreezeProperties.getInstance().getFrameRateDisplayUnit()
                .equals(Camera.FpsUnit.framesPerSecond)) {
            Camera.FrameRateInputField frameRateField = new Camera.FrameRateInputField(frame, camera, grabber, mainPanel::repaintEntryList, connectedFields);
            frameRateField.setEnabled(!camera.isFrameRateFixed());
            frameRateField.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(frameRateField);
        } else {
            Camera.FramePeriodInputField framePeriodField = new Camera.FramePeriodInputField(frame, camera, grabber, mainPanel::repaintEntryList, connectedFields);
            framePeriodField.setEnabled(!camera.isFrameRateFixed());
            framePeriodField.setVisible(!camera.isFrameRateFixed());
            section.addComponentHorizontal(framePeriodField);
        }

        // When integration time changes, Measurement marks the main panel dirty. Any other type
        // repaints the entry list, and first resets a ReferencesSettingsPanel shown inside a
        // MaintenancePanel by calling showEntry(null, null).
        Camera.IntegrationTimeInputField itField = new Camera.IntegrationTimeInputField(frame, camera,
                grabber, () -> {
                    if (HardwareSidePanel.this.type.equals(HardwareType.Measurement)) {
                        mainPanel.setDirty(true);
                    } else {
                        if (mainPanel instanceof MaintenancePanel) {
                            MaintenancePanel maintenance = (MaintenancePanel) mainPanel;
                            if (maintenance.getViewClass().getPanel() instanceof
                                    ReferencesSettingsPanel) {
                                ((ReferencesSettingsPanel) maintenance.getViewClass().getPanel())
                                        .showEntry(null, null);
                            }
                        }
                        mainPanel.repaintEntryList();
                    }
                }, connectedFields);
        // Needs all four conditions: the value is not fixed, the camera is connected, the field
        // enabled itself, and updates are allowed.
        itField.setEnabled(
                !camera.isIntegrationTimeFixed() && camera.isConnected() && itField.isEnabled()
                        && canUpdateIntegrationTime);
        itField.setVisible(!camera.isIntegrationTimeFixed());
        itField.setToolTipText(canUpdateIntegrationTime ? null :
                "Cannot change Integration time in Record with cached references");
        addComponentHorizontal(section, itField);


        // Cameras with a white reference intensity get a target file field; each edit stores the
        // result of fileOrNull() for the typed path on the camera.
        if (camera instanceof Camera.WhiteReferenceIntensity) {
            Camera.WhiteReferenceIntensity ca = (Camera.WhiteReferenceIntensity) camera;
            section.addComponentHorizontal(
                    new HySpexCamera.CalibratedReflectanceTargetInputField.CalibratedReflectanceTargetWithFocusInputField(frame,
                            ca.getWhiteReferenceTargetFile(), event -> {
                        ca.setWhiteReferenceTargetFile(new FileFromAbsolutePath(event.getText()).fileOrNull());
                    }, BreezeInputFieldHelper.Format.TwoRows));
        }



        // The offset field needs a RemoteCamera and a registered sample mover, plus either a
        // second camera or an offset already above zero. For example, a lone camera with offset 0
        // gets no field, while one with offset 0.5 does.
        if (camera instanceof RemoteCamera && (HardwareRegistry.hasSecondCamera()
                || camera.getOffset().value > 0.0F) && HardwareRegistry.getInstance().getSampleMover() != null) {
            RemoteCamera remoteCamera = (RemoteCamera) camera;
            addComponentHorizontal(section, new Camera.OffsetInputField(frame
                    , remoteCamera, null, BreezeInputFieldHelper.Format.TwoRows));
        }
        // Visibility is re-checked after filling, then the layout is revalidated and repainted so
        // the new children get sized and drawn.
        section.hideIfEmpty();
        revalidate();
        repaint();
    }

    /**
     * Rebuilds the mover section. A null mover leaves only the title, a connected mover gets a
     * type label, and a disconnected one gets a right-anchored Connect button. Position fields
     * depend on the mover class, not on whether it is connected.
     */
    public void setSampleMover(SampleMover sampleMover) {
        sampleMoverSection.clear();
        sampleMoverSection.setTitle(sampleMover);
        JPanel panel = sampleMoverSection.getPanel();


        if (sampleMover != null) {
            if (sampleMover.isConnected()) {
                panel.add(new BreezeLabelField("Type:", 35, 5, sampleMover.getType().toString(),
                                0, 20, 12, 14),
                        GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(5, 0, 0, 0)));
            } else {
                GridBagConstraints gridBagConstraints
                        = GridBagHelper.create(0, panel.getComponentCount(), new Insets(5, 0, 0, 0), true);
                gridBagConstraints.anchor = GridBagConstraints.EAST;
                panel.add(EntryMainHelper.createSmallTextButton("Connect", () -> {
                    new ConnectProgressAction.ConnectMover(frame, "Connecting") {
                        @Override
                        public void afterConnection(SampleMover connectedMover) {
                            // Same rule as for cameras: RecordWizard rebuilds this section with
                            // the mover that just connected, other types mark the main panel
                            // dirty, and the callback is notified afterwards when one is set.
                            if (type.equals(HardwareType.RecordWizard)) {
                                SwingUtilities.invokeLater(() -> {
                                    setSampleMover(connectedMover);
                                });
                            } else {
                                SwingUtilities.invokeLater(() -> {
                                    mainPanel.setDirty(true);
                                });
                            }
                            if(connectedCallback != null){
                                connectedCallback.onConnected(connectedMover);
                            }
                        }
                    };
                }), gridBagConstraints);
            }
        }

        // A RemoteSampleMover that is not a conveyor gets the position fields below, whether or
        // not it is connected.
        if (sampleMover instanceof RemoteSampleMover && !((RemoteSampleMover) sampleMover).isConveyor()) {
            RemoteSampleMover remoteSampleMover = (RemoteSampleMover) sampleMover;
            RemoteSampleMoverSettings settings = remoteSampleMover.getSettings();

            // Shared by the focus, white reference, scan start and return fields: moves the motor
            // forward to the absolute position at the normal movement speed, and stop halts the
            // motor.
            PositionInputField.TrayCallback callback = new PositionInputField.TrayCallback() {
                @Override
                public void moveToPosition(float pos) {
                    remoteSampleMover.getRemoteMotor()
                            .move(remoteSampleMover.getSettings().movementSpeed(), pos, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                }

                @Override
                public void stop() {
                    remoteSampleMover.getRemoteMotor().stopMotor();
                }
            };

            // Height uses its own callback because it moves with the vertical speed and direction
            // Up; it is offered only when the mover supports vertical movement.
            if (remoteSampleMover.supportVerticalMovement()) {
                PositionInputField heightField =
                        new PositionInputField("Height", settings.verticalLocation(),
                                new PositionInputField.TrayCallback() {
                                    @Override
                                    public void moveToPosition(float pos) {
                                        remoteSampleMover.getRemoteMotor().move(settings.verticalMovementSpeed(), pos, RemoteMotor.MotorDirection.Up, RemoteMotor.MotorDriveMode.Absolute);
                                    }

                                    @Override
                                    public void stop() {
                                        remoteSampleMover.getRemoteMotor().stopMotor();
                                    }
                                }, remoteSampleMover);
                addComponentHorizontal(sampleMoverSection,
                        heightField);
            }

            // Focus location is left out of RecordWizard.
            if (!type.equals(HardwareType.RecordWizard)) {
                addComponentHorizontal(sampleMoverSection
                        , new PositionInputField("Focus location", settings.focusLocation(), callback, remoteSampleMover,
                                event -> {
                                    settings.changeFocusLocation(event.getValueFloat());
                                }));
            }

            addComponentHorizontal(sampleMoverSection,
                    new PositionInputField("White reference location", settings.whiteRefLocation(), callback, remoteSampleMover,
                            event -> settings.changeWhiteRefLocation(event.getValueFloat())));

            // Scan length is a plain number with the mover type's unit, not a position, so it has
            // no move or stop callback.
            addComponentHorizontal(sampleMoverSection,
                    new BreezeInputField.Number("White reference scan length", settings.whiteRefScanLength(), sampleMover.getType().getUnit()
                            , event -> settings.changeWhiteRefScanLength(event.getValueFloat())));

            addComponentHorizontal(sampleMoverSection,
                    new PositionInputField("Scan start location", settings.scanStartLocation(), callback, remoteSampleMover,
                            event -> settings.changeScanStartLocation(event.getValueFloat())));

            addComponentHorizontal(sampleMoverSection,
                    new PositionInputField("Return location", settings.returnLocation(), callback, remoteSampleMover,
                            event -> settings.changeReturnLocation(event.getValueFloat())));
        } else if (sampleMover instanceof RemoteSampleMover) {
            // For a conveyor, the only addition is an italic "Conveyor connected" label, shown
            // only while it is connected.
            RemoteSampleMover remoteSampleMover = (RemoteSampleMover) sampleMover;
            if (remoteSampleMover.isConveyor() && remoteSampleMover.isConnected()) {
                BreezeLabelField field = new BreezeLabelField("", 0, "Conveyor connected", 20);
                field.setFontStyle(Font.ITALIC);
                sampleMoverSection.addComponentHorizontal(field);
            }
        }

        sampleMoverSection.hideIfEmpty();

        revalidate();
        repaint();
    }

    /**
     * Narrows the argument to JPanel before passing it to SectionPanel.addComponentHorizontal.
     */
    private static void addComponentHorizontal(SectionPanel panel, JPanel component) {
        panel.addComponentHorizontal(component);
    }

    /**
     * Ignores entry and info. When the stored preference differs from forceEntryVisible, the
     * parent is toggled to the preference; for example, preference true with force false calls
     * toggleVisible(true). The parent must be an EntrySettingsPanel or the cast throws.
     */
    @Override
    public void showEntry(Object entry, Object info, boolean forceEntryVisible) {
        boolean show = BreezeProperties.getInstance().isShowHardwareSettings();
        if (show != forceEntryVisible) {
            EntrySettingsPanel settingsPanel = (EntrySettingsPanel) getParent();
            settingsPanel.toggleVisible(show);
        }
    }

    /**
     * Stores the new visibility so the next showEntry restores it.
     */
    @Override
    public void toggled(boolean visible) {
        super.toggled(visible);
        BreezeProperties.getInstance().setShowHardwareSettings(visible);
    }

    @Override
    public String getDescription() {
        return null;
    }


    /**
     * Scans only slot 1, the second camera, for whichever rate field was added there; returns null
     * when that slot has no such field, for example when it is empty.
     */
    public BreezeSpinnerInputPanel getFrameRateSecondCamera() {
        SectionPanel section = cameraSections.get(1);
        JPanel panel = section.getPanel();
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component component = panel.getComponent(i);
            if (component instanceof Camera.FrameRateInputField) {
                return (Camera.FrameRateInputField) component;
            } else if (component instanceof Camera.FramePeriodInputField) {
                return (Camera.FramePeriodInputField) component;
            }
        }
        return null;
    }

    /**
     * Only Measurement and RecordWizard are tested by name in this class; every other value takes
     * the non-Measurement and non-RecordWizard branches.
     */
    public enum HardwareType {
        Focus, IntegrationTime, TestScan, Hardware, Measurement, RecordWizard
    }


    /**
     * Called after a Connect button succeeds, with the Camera or SampleMover that connected; a
     * null callback is allowed and skipped.
     */
    public interface HardwareConnectedCallback {
        void onConnected(Hardware hardware);
    }
}
