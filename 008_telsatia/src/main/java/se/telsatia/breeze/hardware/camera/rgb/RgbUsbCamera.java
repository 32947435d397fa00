/*
 * Represents a remote RGB camera whose settings live in the shared BreezeProperties store, keyed
 * per camera, rather than in object fields; only the frame rate is also cached in memory.
 * RgbUsbCameraSettings reads and writes those properties and turns them into the command arguments
 * sent to the device. The Swing settings panel edits the same properties directly. The
 * capture-type combo also pushes the new type to the device over TcpManager when the camera is
 * connected. Field of view and the information panel are derived from the current settings and
 * connection state.
 */
package se.telsatia.breeze.hardware.camera.rgb;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.NiceDataFormat;

public class RgbUsbCamera
        extends RemoteCamera<RgbUsbCamera.RgbUsbCameraSettings>
        implements StateCamera {

    @Override
    protected RgbUsbCameraSettings createSettings() {
        return new RgbUsbCameraSettings(this);
    }

    @Override
    public FieldOfView getFieldOfView() {
        // The width-based field of view applies only while connected and when the capture type
        // reports useFrameCount; otherwise the stored per-camera field of view from
        // BreezeProperties is returned.
        if (isConnected() && settings.getCaptureType().useFrameCount()) {
            return new FieldOfView(getWidth().value);
        } else {
            return BreezeProperties.getInstance().getCameraFieldOfView(this);
        }
    }

    @Override
    public boolean canChangeView() {
        // View changes are allowed only for capture types that report isPushbroom.
        return settings.getCaptureType().isPushbroom();
    }

    @Override
    public JComponent getCameraSettingsPanel(final BreezeFrame frame,
                                             final Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    private class SettingsPanel extends JPanel {

        public SettingsPanel(
                final BreezeFrame frame,
                final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            // Editable inputs are added only while disconnected, so a connected camera shows an
            // empty, transparent panel.
            if (!isConnected()) {
                // The third argument is a callback that does nothing, so choosing a camera type
                // here triggers no extra action beyond what CameraTypeInputField does itself.
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, callback2 -> {
                }));
                InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
            }
            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {

            public AdvancedPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
                super("Advanced");
                // The checkbox writes straight to the "useReference" property, which
                // useReferencesWhenRecordingWithThisCamera reads back.
                addPanel(new BreezeCheckBoxInputField(
                        "Use first line as white reference",
                        settings.useReference(),
                        settings::setUseReference));
                addPanel(new Camera.MirrorLineInputField(RgbUsbCamera.this.settings));
                // Passing the camera lets the combo send the new capture type to the device if it
                // is connected, and the callback reloads the information panel.
                addPanel(new CaptureTypeInputField(RgbUsbCamera.this, settings, callback));

                // Each edit is persisted at once through setImageWidth or setImageHeight; nothing
                // is buffered until the panel closes.
                addPanel(new BreezeInputField.Number(
                        "Width",
                        settings.getImageWidth(),
                        "px",
                        event -> settings.setImageWidth(event.getValueInt())));
                addPanel(new BreezeInputField.Number(
                        "Height",
                        settings.getImageHeight(),
                        "px",
                        event -> settings.setImageHeight(event.getValueInt())));

                // The ROI is read once when the panel is built, so later changes made elsewhere
                // are not shown until the panel is rebuilt.
                String spatialRoi = settings.getSpatialRoi();
                addPanel(new SpatialRoiInputField(
                        spatialRoi,
                        event -> {
                            // The ROI is stored before reloadInformation runs, so the refreshed
                            // information list shows the new value.
                            settings.setSpatialRoi(event.getText());
                            callback.reloadInformation();
                        },
                        "Spatial region of interest with start pixel to end pixel (100-200)"),
                        null,
                        250);
                addPanel(new Camera.OffsetInputField(frame, RgbUsbCamera.this, callback));
            }
        }
    }

    @Override
    public String getDeviceName() {
        return "RgbUsbCamera";
    }

    @Override
    public boolean hasWhiteReference() {
        return true;
    }

    @Override
    public boolean autoChangeState() {
        return true;
    }

    @Override
    public String toString() {
        return "Rgb USB Camera";
    }

    /**
     * Static and typed against RemoteCamera, so any remote camera can reuse it. Only Snapshot and
     * Linescan are offered.
     */
    public static class CaptureTypeInputField extends BreezeComboBoxInputField<Camera.CameraCaptureType> {
        public CaptureTypeInputField(RemoteCamera camera,
                                     RemoteCameraTypeSettings settings,
                                     Hardware.SettingsPanelCallback callback) {
            this(camera, settings, () -> callback.reloadInformation());
        }

        public CaptureTypeInputField(RemoteCamera camera,
                                     RemoteCameraTypeSettings settings,
                                     Runnable runnable) {
            super("Capture type", " ", BreezeInputFieldHelper.Format.OneRow);

            addItem(Camera.CameraCaptureType.Snapshot);
            addItem(Camera.CameraCaptureType.Linescan);

            setSelectedItem(settings.getCaptureType());
            // Order on change: store the type locally, send it as the "CameraType" property only
            // if connected, then run the callback so the UI reloads with the new value.
            setChangedListener(type -> {
                settings.setCaptureType(type);
                if (camera.isConnected()) {
                    TcpManager.getInstance().setCameraProperty(camera, "CameraType", type.name());
                }
                runnable.run();
            });
        }
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        return settings.useReference();
    }

    /**
     * Apart from frameRate, every value here is read from or written to BreezeProperties on each
     * call, so a getter always returns the last persisted value.
     */
    public static class RgbUsbCameraSettings extends RemoteCameraTypeSettings<RgbUsbCameraSettings> {

        private FrameRate frameRate;

        public RgbUsbCameraSettings(RemoteCamera<RgbUsbCameraSettings> camera) {
            super(camera);
        }

        @Override
        protected Camera.CameraCaptureType getDefaultCaptureType() {
            return Camera.CameraCaptureType.Snapshot;
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Adds this camera's arguments after the ones from the superclass list. For example,
            // with the defaults the result ends with ImageWidth=640, ImageHeight=480, CaptureType
            // and an empty SpatialROI.
            List<Command.Argument> args = super.getArguments();
            args.add(new Command.Argument("ImageWidth", getImageWidth()));
            args.add(new Command.Argument("ImageHeight", getImageHeight()));
            args.add(new Command.Argument("CaptureType", getCaptureType()));
            args.add(new Command.Argument("SpatialROI", getSpatialRoi()));
            return args;
        }

        public FrameRate frameRate() {
            // The frame rate is loaded lazily on the first call, defaulting to 480 when no
            // property is stored, and then served from the field.
            if (frameRate == null) {
                frameRate = new FrameRate(BreezeProperties.getInstance().getCameraPropertyInt(camera, "frameRate", 480));
            }
            return frameRate;
        }

        public void setFrameRate(FrameRate frameRate) {
            // Updates the cache and persists the value so both stay in step.
            this.frameRate = frameRate;
            BreezeProperties.getInstance().setCameraProperty(camera, "frameRate", NiceDataFormat.toString(frameRate.value));
        }

        public boolean useReference() {
            return BreezeProperties.getInstance().getCameraPropertyBool(camera, "useReference", false);
        }

        public void setUseReference(boolean useReference) {
            BreezeProperties.getInstance().setCameraProperty(camera, "useReference", Boolean.toString(useReference));
        }

        public void setSpatialRoi(String spatialRoi) {
            BreezeProperties.getInstance().setCameraProperty(camera, "spatialRoi", spatialRoi);
        }

        public String getSpatialRoi() {
            // An empty string means no spatial ROI is stored.
            return BreezeProperties.getInstance().getCameraProperty(camera, "spatialRoi", "");
        }

        public final void setImageWidth(int imageWidth) {
            BreezeProperties.getInstance().setCameraProperty(camera, "imageWidth", String.valueOf(imageWidth));
        }

        public final int getImageWidth() {
            // Defaults of 640 by 480 pixels apply when no size has been stored for this camera.
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "imageWidth", 640);
        }

        public final void setImageHeight(int imageHeight) {
            BreezeProperties.getInstance().setCameraProperty(camera, "imageHeight", String.valueOf(imageHeight));
        }

        public final int getImageHeight() {
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "imageHeight", 480);
        }
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public FrameCount getHeight() {
        // Height comes from settings.getHeight as a FrameCount, which is a different getter from
        // getImageHeight used for the Height field.
        return settings.getHeight();
    }

    @Override
    public void add(InformationPanel.InformationList informationList) {
        // The superclass entries come first; the mode, height and ROI are appended after them.
        super.add(informationList);
        informationList.add("Mode", getCaptureType().toString());
        informationList.add("CameraHeight", getHeight().value);
        informationList.add("Spatial ROI", getSpatialRoi());
    }
}
