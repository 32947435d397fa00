/*
 * Configures a remote camera that captures in snapshot mode by default, keeps gain, dark reference
 * value, frame rate and spectral ROI in BreezeProperties, and sends most of them as command
 * arguments. Frame rate and integration time are reported as linked, the state switches
 * automatically, and a white reference is always available. The settings panel offers camera type
 * only while disconnected. Its advanced section edits the spectral ROI on the camera when
 * connected, or mirror line and offset otherwise, and edits dark reference value and gain in both
 * cases.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.NiceDataFormat;

public class UnispectralCamera extends RemoteCamera<UnispectralCamera.UnispectralCameraSettings> implements StateCamera {

    @Override
    public boolean isFrameRateAndIntegrationTimeConnected() {
        return true;
    }

    @Override
    protected UnispectralCameraSettings createSettings() {
        return new UnispectralCameraSettings(this);
    }

    @Override
    public FieldOfView getFieldOfView() {
        if (isConnected()) {
            // When connected, the field of view is the current frame width; otherwise the stored
            // per-camera value is used.
            return new FieldOfView(getWidth().value);
        }
        return BreezeProperties.getInstance().getCameraFieldOfView(this);
    }

    @Override
    public boolean canChangeView() {
        return false;
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    public String getDeviceName() {
        return "UnispectralCamera";
    }

    @Override
    public boolean autoChangeState() {
        return true;
    }

    @Override
    public String toString() {
        return "Unispectral Camera";
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);
        list.add("Mode", getCaptureType().toString());
        // Camera height is listed only for snapshot capture.
        if (getCaptureType() == CameraCaptureType.Snapshot) {
            list.add("CameraHeight", getHeight().value);
        }
        list.add("Gain", getSettings().getGain());
    }

    public static class UnispectralCameraSettings extends RemoteCameraTypeSettings<UnispectralCameraSettings> {
        /**
         * Loaded lazily from properties with a default of 480 on first use, and replaced by
         * setFrameRate, which also persists it.
         */
        private FrameRate frameRate;

        public UnispectralCameraSettings(RemoteCamera<UnispectralCameraSettings> camera) {
            super(camera);
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Capture type, gain, dark reference value and spectral ROI are appended after the
            // base arguments, in that order.
            List<Command.Argument> arguments = super.getArguments();
            arguments.add(new Command.Argument("Type", getCaptureType()));
            arguments.add(new Command.Argument("Gain", getGain()));
            arguments.add(new Command.Argument("DarkReferenceValue", getDarkReferenceValue()));
            arguments.add(new Command.Argument("SpectralRoi", getSpectralRoi()));
            return arguments;
        }

        public FrameRate frameRate() {
            if (frameRate == null) {
                frameRate = new FrameRate(BreezeProperties.getInstance().getCameraPropertyInt(camera, "frameRate", 480));
            }
            return frameRate;
        }

        public void setFrameRate(FrameRate frameRate) {
            this.frameRate = frameRate;
            BreezeProperties.getInstance().setCameraProperty(camera, "frameRate", NiceDataFormat.toString(frameRate.value));
        }

        @Override
        protected CameraCaptureType getDefaultCaptureType() {
            return CameraCaptureType.Snapshot;
        }

        public String setSpectralRoi(String roi) {
            // The ROI is sent to the camera first; what the camera returns, not the requested
            // text, is stored for the current camera type and returned to the caller.
            String result = camera.setSpectralROI(roi);
            BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRoi", result);
            return result;
        }

        public String getSpectralRoi() {
            // The default ROI is ten entries of 1 separated by semicolons.
            return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spectralRoi", "1;1;1;1;1;1;1;1;1;1");
        }

        public void setDarkReferenceValue(int value) {
            // Stored per camera, not per camera type, unlike the spectral ROI.
            BreezeProperties.getInstance().setCameraProperty(camera, "darkReferenceValue", String.valueOf(value));
        }

        public int getDarkReferenceValue() {
            // Defaults to 64 when nothing is stored.
            return RtDataFormat.toNumberInt(BreezeProperties.getInstance().getCameraProperty(camera, "darkReferenceValue", "64"));
        }

        public void setGain(float gain) {
            BreezeProperties.getInstance().setCameraProperty(camera, "gain", RtDataFormat.toString(gain));
        }

        public float getGain() {
            // Gain is stored per camera and defaults to 1.1.
            return RtDataFormat.toNumberFloat(BreezeProperties.getInstance().getCameraProperty(camera, "gain", "1.1"));
        }
    }

    private class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());
            if (!isConnected()) {
                // The type-change listener is empty, so choosing a type triggers no extra action
                // here.
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, type -> {
                }));
            }
            InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {
            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced");
                if (isConnected()) {
                    addPanel(new SpectralRoiInputField(frame, UnispectralCamera.this, text -> {
                        String roi = text;
                        // An empty entry resends the currently stored ROI, so clearing the field
                        // reapplies the saved value instead of sending empty text.
                        if (roi.isEmpty()) {
                            roi = settings.getSpectralRoi();
                        }
                        String result = settings.setSpectralRoi(roi);
                        callback.reloadInformation();
                        return result;
                    }));
                } else {
                    addPanel(new MirrorLineInputField(settings));
                    addPanel(new OffsetInputField(frame, UnispectralCamera.this, callback));
                }
                addPanel(new BreezeInputField.Number("Default dark reference value", settings.getDarkReferenceValue(), "", event -> settings.setDarkReferenceValue(event.getValueInt())));
                // The gain slider spans 1 to 10 and writes each change through setGain.
                addPanel(new BreezeSlider.BreezeSliderInputField("Gain", 1f, 10f, settings.getGain(), settings::setGain, 10f));
            }
        }
    }

    @Override
    public boolean hasShutter() {
        // A shutter is reported only when the stored dark reference value is positive; with the
        // default of 64 this is true, and setting the value to 0 turns it off.
        return settings.getDarkReferenceValue() > 0;
    }

    @Override
    public FrameCount getHeight() {
        // Height always comes from the settings, even while connected, unlike the field of view.
        return settings.getHeight();
    }

    @Override
    public boolean hasWhiteReference() {
        return true;
    }
}
