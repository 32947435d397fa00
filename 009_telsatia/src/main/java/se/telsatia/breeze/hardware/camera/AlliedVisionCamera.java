/*
 * A RemoteCamera whose type-specific settings are AlliedVisionCameraSettings. It reports no
 * shutter, uses its constructor name as the device name, and shows the type name through toString.
 * Its Swing settings panel shows the camera-type selector only while disconnected, always shows a
 * collapsible Advanced section, and adds a warnings panel only while connected. Advanced holds
 * trigger selector, source, activation, delay and mode, plus binning, and also mirror and offset
 * when disconnected. Every trigger edit is written to settings first. If the camera is connected,
 * the edit is also sent to it as a named property through TcpManager, and the callback reloads the
 * information display.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.BinningInputField;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class AlliedVisionCamera extends RemoteCamera<AlliedVisionCameraSettings> {

    private final String cameraName;
    private final String displayName;

    /**
     * cameraName becomes the device name, which the settings also send as the "Type" argument.
     * typeName is used only for display.
     */
    public AlliedVisionCamera(String cameraName, String typeName) {
        this.cameraName = cameraName;
        this.displayName = typeName;
    }

    @Override
    public boolean hasShutter() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return cameraName;
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback settingsActionListener) {
        return new SettingsPanel(breezeFrame, settingsActionListener);
    }

    @Override
    protected AlliedVisionCameraSettings createSettings() {
        return new AlliedVisionCameraSettings(this);
    }

    class SettingsPanel extends JPanel {

        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {

            setLayout(new GridBagLayout());

            // The camera type can be changed only while the camera is disconnected. Once
            // connected, the selector is left out.
            if (!isConnected()) {
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
            }

            InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));

            // Warnings come from remoteSettings and are only added while the camera is connected.
            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }

            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {

            private final Hardware.SettingsPanelCallback callback;

            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced", true, true);
                this.callback = callback;
                fillPanel(frame);
            }

            private void fillPanel(BreezeFrame frame) {

                // Each field starts from the stored setting and routes changes to the matching
                // setter below, which persists the value and pushes it to a connected camera.
                addPanel(new TriggerSourceInputField(settings.getTriggerSource(), this::setTriggerSource));

                addPanel(new TriggerSelectorInputField(settings.getTriggerSelector(), this::setTriggerSelector));

                addPanel(new TriggerActivationInputField(settings.getTriggerActivation(), this::setTriggerActivation));

                addPanel(new BreezeInputField.Number("Trigger delay", settings.getTriggerDelay(), "µs", this::setTriggerDelay));

                addPanel(new BreezeCheckBoxInputField("Trigger mode", settings.getTriggerMode(), this::setTriggerMode));

                // Mirror-line and offset fields appear only while disconnected, so they cannot be
                // changed during a live connection.
                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    addPanel(new Camera.OffsetInputField(frame, AlliedVisionCamera.this, callback));
                }

                addPanel(new BinningInputField.BinningSpatialInputField(
                    AlliedVisionCamera.this,
                    callback));

                addPanel(new BinningInputField.BinningSpectralInputField(
                    AlliedVisionCamera.this,
                    callback));
            }

            /**
             * The setting is persisted before the connection check, so an edit made while
             * disconnected is still stored. Only a connected camera also receives the property and
             * triggers an information reload.
             */
            private void setTriggerSelector(String value) {
                settings.setTriggerSelector(value);
                if (isConnected()) {
                    TcpManager.getInstance().setCameraProperty(AlliedVisionCamera.this, "TriggerSelector", value);
                    callback.reloadInformation();
                }
            }

            private void setTriggerActivation(String value) {
                settings.setTriggerActivation(value);
                if (isConnected()) {
                    TcpManager.getInstance().setCameraProperty(AlliedVisionCamera.this, "TriggerActivation", value);
                    callback.reloadInformation();
                }
            }

            private void setTriggerSource(String value) {
                settings.setTriggerSource(value);
                if (isConnected()) {
                    TcpManager.getInstance().setCameraProperty(AlliedVisionCamera.this, "TriggerSource", value);
                    callback.reloadInformation();
                }
            }

            private void setTriggerDelay(TextActionEvent actionEvent) {
                // The delay is read as a float in microseconds and stored as a double. The same
                // float is sent to the camera under "TriggerDelay".
                float delayInUs = actionEvent.getValueFloat();
                settings.setTriggerDelay(delayInUs);
                if (isConnected()) {
                    TcpManager.getInstance().setCameraProperty(AlliedVisionCamera.this, "TriggerDelay", delayInUs);
                    callback.reloadInformation();
                }
            }

            private void setTriggerMode(boolean state) {
                settings.setTriggerMode(state);
                if (isConnected()) {
                    // The boolean is sent as the text "true" or "false", the same text
                    // setTriggerMode stores in the properties.
                    TcpManager.getInstance().setCameraProperty(AlliedVisionCamera.this, "TriggerMode", Boolean.toString(state));
                    callback.reloadInformation();
                }
            }
        }

        private class TriggerSelectorInputField extends BreezeComboBoxInputField<String> {

            /**
             * The selectable values come from settings.getTriggerSelectorsAvailable, so they
             * follow the stored per-camera-type list.
             */
            public TriggerSelectorInputField(final String triggerSelector, final SelectionChangedListener<String> callback) {
                super(
                    "Trigger Selector",
                    settings.getTriggerSelectorsAvailable(),
                    triggerSelector,
                    callback);

                setFormat(BreezeInputFieldHelper.Format.TwoRows);
                setUnit(" ");
                setUsage("FrameStart is the trigger which starts each image (when acquisition is running). " +
                    "AcquisitionStart is the trigger which starts the acquisition process.");
            }
        }

        private class TriggerSourceInputField extends BreezeComboBoxInputField<String> {

            /**
             * The options come from settings.getTriggerSourcesAvailable, which is a
             * semicolon-separated property split into a list.
             */
            public TriggerSourceInputField(final String triggerSource, final SelectionChangedListener<String> callback) {
                super(
                    "Trigger Source",
                    settings.getTriggerSourcesAvailable(),
                    triggerSource,
                    callback);

                setFormat(BreezeInputFieldHelper.Format.TwoRows);
                setUnit(" ");
                setUsage("Source of trigger, when TriggerMode is On. " +
                    "This might be an hardware trigger, a fixed rate generator, or software trigger only.");
            }
        }

        private class TriggerActivationInputField extends BreezeComboBoxInputField<String> {

            /**
             * Unlike selector and source, the activation choices are a fixed list of three edges
             * and are not read from settings.
             */
            public TriggerActivationInputField(final String triggerActivation, final SelectionChangedListener<String> callback) {
                super(
                    "Trigger Activation",
                    Arrays.asList("RisingEdge","FallingEdge","AnyEdge"),
                    triggerActivation,
                    callback);

                setFormat(BreezeInputFieldHelper.Format.TwoRows);
                setUnit(" ");
                setUsage("Type of activation, for hardware triggers. " +
                    "This controls edge/level and polarity sensitivities");
            }
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}
