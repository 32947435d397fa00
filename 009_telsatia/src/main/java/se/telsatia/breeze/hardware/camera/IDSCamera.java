/*
 * Drives a remote camera whose identifier and label are given at construction, and builds its
 * Swing settings panel and information list. Values live in an IDSCameraSettings object made by
 * createSettings. The panel reads its starting values from that object, and each control writes
 * back to it and, for most controls, also sends the same value to the camera through TcpManager.
 * Which controls appear depends on isConnected() at the moment the panel is built. While
 * disconnected it shows type, capture, mirror and offset inputs; while connected it shows sliders
 * bounded by the server, plus warnings.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.camera.component.TriggerCollapsePanel;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * Reports both a shutter and a white reference, but answers false for using references when
 * recording; these flags are independent of each other.
 */
public class IDSCamera extends RemoteCamera<IDSCameraSettings> implements StateCamera {
    /**
     * Returned by getDeviceName, which IDSCameraSettings also sends as the Type command argument.
     */
    private final String cameraName;
    /**
     * Used only by toString.
     */
    private final String displayName;

    public IDSCamera(final String cameraName, final String displayName) {
        this.cameraName = cameraName;
        this.displayName = displayName;
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public boolean hasWhiteReference() {
        return true;
    }

    @Override
    public String getDeviceName() {
        return cameraName;
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    protected IDSCameraSettings createSettings() {
        return new IDSCameraSettings(this);
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    @Override
    public FrameCount getHeight() {
        return this.settings.getHeight();
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        return false;
    }

    /**
     * Passes only the vendor prefix; the settings object builds the final text from it.
     */
    @Override
    public String getFormattedCameraType() {
        return this.settings.getFormattedCameraType("IDS");
    }

    /**
     * The isConnected() checks run once in the constructor, so the layout matches the connection
     * state at the time getCameraSettingsPanel was called.
     */
    class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());
            // Camera type and capture type can be edited only while disconnected; both feed the
            // arguments built by IDSCameraSettings.getArguments.
            if (!isConnected()) {
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
                InputFieldHelper.addPanel(this, new RgbUsbCamera.CaptureTypeInputField(IDSCamera.this, settings, callback));
            }
            InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
            // Warnings are read from remoteSettings, so they are only added for a connected
            // camera.
            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }
            setOpaque(false);
        }

        /**
         * Keeps the callback so that the ROI handlers can ask for the information view to be
         * reloaded after an edit.
         */
        private class AdvancedPanel extends CollapsePanel {
            private final Hardware.SettingsPanelCallback callback;

            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced", true, true);
                this.callback = callback;
                fillPanel(frame);
            }

            /**
             * Trigger settings appear in both states, the middle part splits on isConnected(), and
             * the two ROI fields are added last in every case.
             */
            private void fillPanel(BreezeFrame frame) {
                addPanel(new TriggerCollapsePanel(IDSCamera.this, callback, settings));
                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    addPanel(new Camera.OffsetInputField(frame, IDSCamera.this, callback));
                } else {
                    // Each slider takes its limits from remoteSettings under the given key and
                    // starts at the stored value. Moving it calls the matching setter below, which
                    // stores the value and sends it.
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "AnalogAll", "Analog gain", this::setAnalogGain, (float) settings.getAnalogGain()));
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "DigitalAll", "Digital all gain", this::setDigitalAllGain, (float) settings.getDigitalAllGain()));
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "DigitalRed", "Digital red channel gain", this::setDigitalRedGain, (float) settings.getDigitalRedGain()));
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "DigitalGreen", "Digital green channel gain", this::setDigitalGreenGain, (float) settings.getDigitalGreenGain()));
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "DigitalBlue", "Digital blue channel gain", this::setDigitalBlueGain, (float) settings.getDigitalBlueGain()));
                    addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "BinningHorizontal", "Horizontal Binning", this::setBinningHorizontal, settings.getBinningSpatial()));
                    // Snapshot capture gets the vertical binning slider and other capture types
                    // get the Y offset slider, so only one of the two is ever shown.
                    if (settings.getCaptureType().isSnapshot()) {
                        addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "BinningVertical", "Vertical Binning", this::setBinningVertical, settings.getBinningSpectral()));
                    } else {
                        addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "OffsetY", "Offset Y", this::setYOffset, settings.getOffsetY()));
                    }
                }
                String spatialRoiX = settings.getSpatialRoiX();
                // On commit the text is stored first and sent as SpatialROI only when connected.
                // The cached remote settings are then cleared, and the information list is
                // reloaded last so that it is rebuilt after the new value has been stored.
                SpatialRoiInputField spatialRoiXField = new SpatialRoiInputField(SpatialRoiInputField.Dimension.X, spatialRoiX, (TextActionEvent event) -> {
                    settings.setSpatialRoiX(event.getText());
                    if (isConnected()) TcpManager.getInstance().setCameraProperty(IDSCamera.this, "SpatialROI", event.getText());
                    remoteSettings.clear();
                    callback.reloadInformation();
                }, "X Spatial region of interest with start pixel to end pixel (100-200)");
                String spatialRoiY = settings.getSpatialRoiY();
                // Same steps for Y, sent under SpatialROIY; add() later reads that property back
                // from TcpManager.
                SpatialRoiInputField spatialRoiYField = new SpatialRoiInputField(SpatialRoiInputField.Dimension.Y, spatialRoiY, (TextActionEvent event) -> {
                    settings.setSpatialRoiY(event.getText());
                    if (isConnected()) TcpManager.getInstance().setCameraProperty(IDSCamera.this, "SpatialROIY", event.getText());
                    remoteSettings.clear();
                    callback.reloadInformation();
                }, "Y Spatial region of interest with start pixel to end pixel (100-200)");
                // The Y field is built in every case but is visible only for snapshot capture,
                // matching the vertical binning slider.
                spatialRoiYField.setVisible(settings.getCaptureType().isSnapshot());
                addPanel(spatialRoiXField, null, 250);
                addPanel(spatialRoiYField, null, 250);
            }


            /**
             * Each gain setter saves the value locally first and then sends it through TcpManager;
             * these setters are wired only to sliders, which exist only in panels built while
             * connected.
             */
            private void setAnalogGain(float value) {
                settings.setAnalogGain(value);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"AnalogGain", value);
            }

            private void setDigitalAllGain(float value) {
                settings.setDigitalAllGain(value);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"DigitalAllGain", value);
            }

            private void setDigitalRedGain(float value) {
                settings.setDigitalRedGain(value);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"DigitalRedGain", value);
            }

            private void setDigitalGreenGain(float value) {
                settings.setDigitalGreenGain(value);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"DigitalGreenGain", value);
            }

            private void setDigitalBlueGain(float value) {
                settings.setDigitalBlueGain(value);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this, "DigitalBlueGain", value);
            }

            /**
             * Truncates the slider value, so 760.9 becomes 760. It sends the value through
             * remoteSettings instead of TcpManager.
             */
            private void setYOffset(float value) {
                settings.setOffsetY((int)value);
                remoteSettings.setCameraProperty("OffsetY", (int)value);
            }

            /**
             * Horizontal binning is stored and sent as BinningSpatial; the float is truncated to
             * an int, so 2.0 gives 2.
             */
            private void setBinningHorizontal(float value) {
                int binning = (int)value;
                settings.setBinningSpatial(binning);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"BinningSpatial",binning);
            }

            /**
             * Vertical binning maps to BinningSpectral, by the same truncation.
             */
            private void setBinningVertical(float value) {
                int binning = (int)value;
                settings.setBinningSpectral(binning);
                TcpManager.getInstance().setCameraProperty(IDSCamera.this,"BinningSpectral", binning);
            }
        }
    }

    /**
     * Appends this camera's rows after the inherited ones. Trigger source and activation rows
     * appear only when trigger mode is on, and the height row only for Snapshot capture.
     */
    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);
        list.add("Mode", getCaptureType().toString());
        list.add("Trigger mode", settings.getTriggerMode() ? "On" : "Off");
        if(settings.getTriggerMode()){
            list.add("Trigger source",settings.getTriggerSource());
            list.add("Trigger activation",settings.getTriggerActivation());
        }
        if(getCaptureType() == Camera.CameraCaptureType.Snapshot){
            list.add("CameraHeight", getHeight().value);
        }
        // A null or empty ROI string adds no row.
        String spatialRoi = getSpatialRoi();
        if (StringUtils.isNotEmpty(spatialRoi)) {
            list.add("Spatial ROI X", spatialRoi);
        }
        // Y is read through TcpManager rather than from the stored setting, unlike X.
        String spatialY = TcpManager.getInstance().getCameraProperty(this, "SpatialROIY");
        if (StringUtils.isNotEmpty(spatialY)) {
            list.add("Spatial ROI Y", spatialY);
        }
        list.add("Packet size", remoteSettings.getPacketSize()+ " bytes");
        list.add("Analog gain", settings.getAnalogGain());
        list.add("Digital all gain", settings.getDigitalAllGain());
        list.add("Digital red gain",settings.getDigitalRedGain());
        list.add("Digital green gain", settings.getDigitalGreenGain());
        list.add("Digital blue gain",settings.getDigitalBlueGain());
        // A factor of 1 shows as None; any other value gets an X suffix, so 2 shows as 2X. The
        // same applies to vertical binning.
        list.add("Binning horizontal",settings.getBinningSpatial()==1?"None":settings.getBinningSpatial()+"X");
        list.add("Binning vertical",settings.getBinningSpectral()==1?"None":settings.getBinningSpectral()+"X");
    }

}
