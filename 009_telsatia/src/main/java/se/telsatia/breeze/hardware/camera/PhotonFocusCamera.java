/*
 * Models a remote PhotonFocus camera and builds the Swing fields that edit its trigger,
 * correction, ROI, spectral range and binning settings. Each field calls a private setter on the
 * advanced panel. That setter saves the value through the inherited `settings` object and, while a
 * connection is up, also sends it to the camera (through `TcpManager` or `remoteSettings`) and
 * asks the callback to reload information. Which fields appear depends on `isConnected()` at the
 * moment the panels are built, so a panel made while disconnected keeps its disconnected-only
 * fields. `add` reports the current values from `settings` and `remoteSettings` to an information
 * list.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.BinningInputField;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * PhotonFocus based remote camera whose properties can be changed while connected
 */
public abstract class PhotonFocusCamera extends RemoteCamera<PhotonFocusCameraSettings>
{
    /**
     * `cameraName` is the device name, which the settings class also sends as the "Type" argument;
     * `displayName` is used only as the `toString` text.
     */
    private final String cameraName, displayName;

    public PhotonFocusCamera(String cameraName, String displayName) {
        this.cameraName = cameraName;
        this.displayName = displayName;
    }

    @Override
    public boolean hasShutter() {
        return false;
    }

    /**
     * @see Camera#getDeviceName
     */
    @Override
    public String getDeviceName() {
        return cameraName;
    }

    /**
     * @see Camera#getCameraSettingsPanel
     */
    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        // A new panel is built on every call, so it reflects the connection state at the time of
        // the call.
        return new PhotonFocusSettingsPanel(frame, callback);
    }

    @Override
    protected PhotonFocusCameraSettings createSettings() {
        // The settings get this camera so they can read its device name and key their stored
        // properties by this camera.
        return new PhotonFocusCameraSettings(this);
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        // The base entries are added first, so the PhotonFocus rows follow them in the list.
        super.add(list);
        list.add("Correction mode", settings.getCorrectionMode());
        list.add("Trigger source", settings.getTriggerSource());
        list.add("Trigger activation", settings.getTriggerActivation());
        // The stored delay is formatted with a "µs" suffix here, the same unit the input field
        // edits the value in.
        list.add("Trigger delay", RtDataFormat.valueOf(settings.getTriggerDelay()) + " µs");
        list.add("Trigger mode", settings.getTriggerMode()? "On" : "Off");
        // Packet size and binning come from `remoteSettings`, while the rows above come from the
        // per-type stored `settings`.
        list.add("Packet size", remoteSettings.getPacketSize() + " bytes");
        list.add("Spatial binning", remoteSettings.getBinningSpatial());
        list.add("Spectral binning", remoteSettings.getBinningSpectral());
        // The spatial ROI row is left out when the ROI string is empty.
        if (!getSpatialRoi().isEmpty()) {
            list.add("Spatial ROI", getSpatialRoi());
        }
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The top-level settings panel: the camera type selector, the advanced panel, then warnings,
     * chosen by connection state.
     */
    public class PhotonFocusSettingsPanel extends JPanel
    {
        /**
         * PhotonFocus camera settings panel
         */
        public PhotonFocusSettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            // Camera type, only while disconnected
            if (!isConnected())
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));

            // `allowBinning` is true here, so a connected camera also gets the spectral ROI,
            // spatial ROI and binning fields.
            InputFieldHelper.addPanel(this, new PhotonFocusAdvancedPanel(frame, callback, true));

            // Warnings, only while connected
            if (isConnected())
                InputFieldHelper.addWarningsPanel(this, remoteSettings);

            // Non-opaque so the parent container's background shows through.
            setOpaque(false);
        }
    }

    /**
     * Collapsable advanced settings panel
     */
    protected class PhotonFocusAdvancedPanel extends CollapsePanel
    {
        /**
         * `callback` is used by each setter to reload the information view after a live change.
         */
        private final Hardware.SettingsPanelCallback callback;
        /**
         * `allowBinning` controls both the connected-mode ROI fields and the binning fields at the
         * end of `fillPanel`.
         */
        private final boolean allowBinning;

        public PhotonFocusAdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback, final boolean allowBinning) {
            super("Advanced", true, true);
            this.callback = callback;
            this.allowBinning = allowBinning;

            // Called after both fields are assigned, because `fillPanel` reads `allowBinning` and
            // the setters it registers use `callback`.
            fillPanel(frame);
        }

        private void fillPanel(BreezeFrame frame) {
            // Trigger source
            addPanel(new TriggerSourceInputField(settings.getTriggerSource(), this::setTriggerSource));

            // Trigger activation
            addPanel(new TriggerActivationInputField(settings.getTriggerActivation(), this::setTriggerActivation));

            // Trigger delay
            addPanel(new BreezeInputField.Number("Trigger delay", settings.getTriggerDelay(), "µs", this::setTriggerDelay));

            // Trigger mode
            addPanel(new BreezeCheckBoxInputField("Trigger mode", settings.getTriggerMode(), this::setTriggerMode));

            // While disconnected, the correction mode, mirror line, offset and spatial ROI fields
            // only store values, and `getArguments` later sends them. While connected, the ROI
            // fields appear only if `allowBinning` is set; otherwise no ROI field is shown.
            if (!isConnected()) {
                // Correction mode
                addPanel(new CorrectionModeInputField(settings.getCorrectionMode(), settings::setCorrectionMode));
                addPanel(new Camera.MirrorLineInputField(settings));

                // Image offset
                addPanel(new Camera.OffsetInputField(frame, PhotonFocusCamera.this, callback));

                // Spatial ROI
                BreezeInputField field = new BreezeInputField(
                        "Spatial ROI",
                        settings.getSpatialRoi(),
                        " ",
                        event -> settings.setSpatialRoi(event.getText()),
                        BreezeInputFieldHelper.Format.TwoRows
                );
                field.setUsage("Spatial Region Of Interest in format 'OffsetX-EndPixel' (64-256)");
                field.reFormat();
                addPanel(field);
            }
            /* If Camera is connected */
            else if (allowBinning) {
                // The spectral ROI field reports changes through `setSpectralRoi`, which stores
                // the value and refreshes the information view.
                addPanel(new SpectralRoiInputField(frame, PhotonFocusCamera.this, this::setSpectralRoi));
                // In connected mode this spatial ROI field only writes the stored setting; unlike
                // the trigger setters, it sends no camera property.
                BreezeInputField field = new BreezeInputField(
                        "Spatial ROI",
                        settings.getSpatialRoi(),
                        "",
                        event -> settings.setSpatialRoi(event.getText()),
                        BreezeInputFieldHelper.Format.TwoRows
                );
                InputFieldHelper.addPanel(this, field);
                field.setUsage("Spatial Region Of Interest in format 'OffsetX-EndPixel' (64-256)");
                field.reFormat();
            }

            // Spectral range
            BreezeInputField field = new BreezeInputField(
                    "Spectral range",
                    getSpectralRange(),
                    "nm",
                    this::setSpectralRange,
                    BreezeInputFieldHelper.Format.TwoRows
            );
            // The usage text tells the user the range is "from-to" in nm and that the applied
            // range follows the camera's increment requirements.
            field.setUsage("<html>Specify a desired spectral range (e.g., <b>950-1700</b>) in nm<br/>" +
                    "Breeze will apply best effort to only include bands in that range, limited by camera increment requirements</html>");
            field.reFormat();
            addPanel(field);

            // The binning fields receive the camera and callback directly, not a setter from this
            // panel.
            if (allowBinning) {
                // Spatial binning
                addPanel(new BinningInputField.BinningSpatialInputField(PhotonFocusCamera.this, callback));

                // Spectral binning
                addPanel(new BinningInputField.BinningSpectralInputField(PhotonFocusCamera.this, callback));
            }
        }

        private String getSpectralRange() {
            return settings.getSpectralRange();
        }

        /**
         * When connected, the range is first sent through `remoteSettings` and the view is
         * reloaded. The range is then stored in every case, so the next connection sends it as the
         * "SpectralRange" argument.
         */
        private void setSpectralRange(TextActionEvent event) {
            if (isConnected()) {
                remoteSettings.setCameraProperty("SpectralRange", event.getText());
                callback.reloadInformation();
            }
            settings.setSpectralRange(event.getText());
        }

        /**
         * `settings.setSpectralRoi` passes the value to the camera and stores the ROI the camera
         * reports. This method returns the value it was given.
         */
        private String setSpectralRoi(String value) {
            settings.setSpectralRoi(value);
            callback.reloadInformation();
            return value;
        }

        /**
         * The value is stored first and sent to the camera only while connected. The trigger
         * activation, delay and mode setters below follow the same order.
         */
        private void setTriggerSource(String value) {
            settings.setTriggerSource(value);
            if (isConnected()) {
                TcpManager.getInstance().setCameraProperty(PhotonFocusCamera.this, "TriggerSource", value);
                callback.reloadInformation();
            }
        }

        private void setTriggerActivation(String value) {
            settings.setTriggerActivation(value);
            if (isConnected()) {
                TcpManager.getInstance().setCameraProperty(PhotonFocusCamera.this, "TriggerActivation", value);
                callback.reloadInformation();
            }
        }

        private void setTriggerDelay(TextActionEvent value) {
            // The field text is read as a float, for example "12.5" becomes 12.5f. It is stored as
            // a double and sent as the float.
            float old = value.getValueFloat();
            settings.setTriggerDelay(old);
            if (isConnected()) {
                TcpManager.getInstance().setCameraProperty(PhotonFocusCamera.this, "TriggerDelay", old);
                callback.reloadInformation();
            }
        }

        private void setTriggerMode(final boolean value) {
            settings.setTriggerMode(value);
            if (isConnected()) {
                // Sent as "true"/"false", the same text `setTriggerMode` stores.
                TcpManager.getInstance().setCameraProperty(PhotonFocusCamera.this, "TriggerMode", Boolean.toString(value));
                callback.reloadInformation();
            }
        }
    }

    /**
     * Helper - Input field for TriggerSource
     */
    private class TriggerSourceInputField extends BreezeComboBoxInputField<String> {
        /**
         * The choices come from the stored semicolon list, which is ["Line0", "Line1"] when unset.
         * The class is non-static because it reads the outer camera's `settings`.
         */
        public TriggerSourceInputField(final String trigger_source, final SelectionChangedListener<String> setTriggerSource) {
            super("Trigger source", settings.getTriggerSourcesAvailable(), trigger_source, setTriggerSource);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
            setUsage("Select physical line to activate camera");
        }
    }

    /**
     * Helper - Input field for TriggerActivation
     */
    private static class TriggerActivationInputField extends BreezeComboBoxInputField<String> {
        public TriggerActivationInputField(String value, final SelectionChangedListener<String> setTriggerSource) {
            // Three fixed choices. The class is static because it needs no camera state.
            super("Trigger activation", Arrays.asList("RisingEdge", "FallingEdge", "AnyEdge"), value, setTriggerSource);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
            setUsage("<html>Specifies the activation mode of the trigger.<br/>" +
                            "<ul>" +
                            "<li>RisingEdge &rarr; Specifies that the trigger is considered valid on the rising edge of the source signal.</li>" +
                            "<li>FallingEdge &rarr; Specifies that the trigger is considered valid on the falling edge of the source signal.</li>" +
                            "<li>AnyEdge &rarr; Specifies that the trigger is considered valid on the falling or rising edge of the source signal.</li>" +
                            "</ul>" +
                    "</html>");
        }
    }

    /**
     * Helper - Input field for correction mode
     */
    private static class CorrectionModeInputField extends BreezeComboBoxInputField<String> {
        public CorrectionModeInputField(String value, final SelectionChangedListener<String> setCorrectionMode) {
            // Six fixed modes. The stored default, "OffsetGainHotpixel", is one of them.
            super("Camera correction mode", Arrays.asList("Off","Offset","OffsetHotpixel","Hotpixel","OffsetGain","OffsetGainHotpixel"), value, setCorrectionMode);
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
            setUnit(" ");
            setUsage("<html>Select the mode of fixed pattern noise (FPN) correction. <br/>" +
                    "The Offset correction is based on a internal black reference image stored in the camera from the manufacturer. <br />" +
                    "The Gain correction is based on a grey reference image, collected using mid intensity uniform lighting. <br />" +
                    "If the hot pixel correction is switched on, the camera replaces the value of a defect pixel by an average of its neighbour pixels.<br/>" +
                    "<ul>" +
                    "<li>Off &rarr; No correction.</li>\n" +
                    "<li>Offset &rarr; Only Offset correction.</li>\n" +
                    "<li>OffsetHotpixel &rarr;  Offset and Hotpixel correction.</li>\n" +
                    "<li>Hotpixel &rarr;  Only Hotpixel correction.</li>\n" +
                    "<li>OffsetGain &rarr;  Offset and Gain correction.</li>\n" +
                    "<li>OffsetGainHotpixel &rarr;  Offset, Gain and Hotpixel correction.</li>" +
                    "</ul>" +
                    "</html>");
            // Not editable, so only a listed mode can be chosen; the stored value is then selected
            // explicitly.
            setEditable(false);
            setSelectedItem(value);
        }
    }
}
