/*
 * Models a remote camera whose integration time and frame rate are fixed, which has a shutter, and
 * whose view cannot be changed. Its image height is a constant line count minus the frames skipped
 * at the start and end. Every setting lives in BreezeProperties, keyed by this camera and its
 * current camera type, and is read again on each call rather than cached. The settings object
 * turns these values into command arguments for the remote side. The Swing panel lets the user
 * edit the type and rotation only while the camera is disconnected.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.Command;

public class SonyCamera extends RemoteCamera<SonyCamera.SonyCameraSettings> implements StateCamera {

    @Override
    public FrameCount getHeight() {
        // The height is recomputed from the stored skip counts on every call. For example,
        // skipping 10 frames at the start and 5 at the end gives 6336 - 10 - 5 = 6321; with the
        // default of 0 for both it stays 6336.
        return new FrameCount(6336 - getSettings().getFrameSkippedAtStart() - getSettings().getFrameSkippedAtEnd());
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public boolean hasWhiteReference() {
        return false;
    }

    @Override
    public boolean isIntegrationTimeFixed() {
        return true;
    }

    @Override
    public boolean isFrameRateFixed() {
        return true;
    }

    @Override
    public boolean canChangeView() {
        return false;
    }

    @Override
    protected SonyCameraSettings createSettings() {
        return new SonyCameraSettings(this);
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(callback);
    }

    @Override
    public String getDeviceName() {
        return "SonyCamera";
    }

    @Override
    public String toString() {
        return "Sony Camera";
    }

    @Override
    public String getDisplayName() {
        return "Sony ILCE-7RM5";
    }

    @Override
    public String getXmlNodeName() {
        return "Sony";
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        // The base class rows come first, so the camera-specific rows are appended after the
        // common information.
        super.add(list);
        list.add("Mode", getCaptureType().toString());
        list.add("Serial no", settings.getSerialNo());
        list.add("CameraHeight", getHeight().value);
        // Rotate image input option will be hidden if the camera is connected
        // However, the "rotate" information should be displayed regardless of if the camera is connected.
        list.add("Rotate image", Boolean.toString(settings.rotateImage()));
        // The test-camera row is added only when the property is true, so normal setups never show
        // it.
        if (settings.useServerCameraForTest()) {
            list.add("Using server test camera", "true");
        }
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        return false;
    }

    /**
     * Input fields are built only when the camera is not connected. A connected camera therefore
     * gets an empty, transparent panel with no way to edit the type or rotation.
     */
    private class SettingsPanel extends JPanel {
        public SettingsPanel(Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());
            setOpaque(false);
            if (!isConnected()) {
                InputFieldHelper.addPanel(this,
                        new CameraType.CameraTypeInputField(callback, settings));
                // The checkbox listener writes straight through to setRotateImage, so a toggle is
                // persisted immediately under the current camera type.
                InputFieldHelper.addPanel(this, new BreezeCheckBoxInputField("Rotate image",
                        settings.rotateImage(), "Rotate the image 180 degrees", BreezeInputFieldHelper.Format.OneRow, settings::setRotateImage));
            }
        }
    }

    /**
     * Holds no values of its own beyond the base class. Each getter queries BreezeProperties with
     * the current getCameraType(), so switching the type changes every returned value without any
     * reset.
     */
    public class SonyCameraSettings extends RemoteCameraTypeSettings<SonyCameraSettings> {

        public SonyCameraSettings(RemoteCamera<SonyCameraSettings> camera) {
            super(camera);
        }

        /**
         * Defaults to false when the property is absent for this camera type.
         */
        public boolean useServerCameraForTest() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SonyCamera.this, getCameraType(),
                    "useServerCameraForTest", false);
        }

        public boolean rotateImage() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SonyCamera.this, getCameraType(),
                    "rotateImage", false);
        }

        public void setRotateImage(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SonyCamera.this, getCameraType(),
                    "rotateImage", Boolean.toString(value));
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            List<Command.Argument> arguments = new ArrayList<>();
            if (useServerCameraForTest()) {
                arguments.add(new Command.Argument("UseServerCameraForTest", "true"));
            }
            return arguments;
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Extends the base argument list in a fixed order: the optional test flag, then
            // rotation, then the two skip counts.
            List<Command.Argument> arguments = super.getArguments();
            if (useServerCameraForTest()) {
                arguments.add(new Command.Argument("UseServerCameraForTest", "true"));
            }
            arguments.add(new Command.Argument("RotateImage", rotateImage()));
            arguments.add(new Command.Argument("NumberOfFrameToSkipStart", getFrameSkippedAtStart()));
            arguments.add(new Command.Argument("NumberOfFrameToSkipEnd", getFrameSkippedAtEnd()));
            return arguments;
        }

        /**
         * Defaults to 0 when unset, which leaves getHeight at its full value. Any stored value is
         * subtracted from the height.
         */
        public int getFrameSkippedAtStart() {
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SonyCamera.this, getCameraType(),
                    "frameSkippedAtStart", 0);
        }

        public void setFrameSkippedAtStart(float value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SonyCamera.this, getCameraType(),
                    "frameSkippedAtStart", String.valueOf(value));
        }

        public int getFrameSkippedAtEnd() {
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SonyCamera.this, getCameraType(),
                    "frameSkippedAtEnd", 0);
        }

        public void setFrameSkippedAtEnd(float value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SonyCamera.this, getCameraType(),
                    "frameSkippedAtEnd", String.valueOf(value));
        }
    }
}
