/*
 * Configures a remote camera reached through the TCP manager, keeping its connection settings in
 * per-camera-type properties and offering a Swing settings panel. The inner settings object reads
 * host IP, buffer size, shutter and test-server flags from BreezeProperties, appends them as
 * command arguments, and caches whether the camera has a reference until clear() runs. While
 * disconnected, the panel edits stored settings such as camera type, network adapter, buffer size
 * and RGB bands. While connected, it reads and writes spectral and spatial windowing directly on
 * the camera. Each windowing write first clears the remote settings and the local cache, so later
 * reads ask the camera again.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.validator.RegexValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.BinningInputField;
import se.telsatia.breeze.hardware.camera.component.NetworkAdapterIPComboBoxInputField;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * The inherited settings field holds the inner settings object built by createSettings, and most
 * capability queries below delegate to it.
 */
public class SpecimJsonRpcCamera extends RemoteCamera<SpecimJsonRpcCamera.SpecimJsonRpcCameraSettings> implements StateCamera {

    @Override
    protected SpecimJsonRpcCameraSettings createSettings() {
        return new SpecimJsonRpcCameraSettings(this);
    }

    @Override
    public boolean hasShutter() {
        return settings.hasShutter();
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    public String toString() {
        return "Generic Camera";
    }

    @Override
    public String getDisplayName() {
        return "Specim FX50";
    }

    @Override
    public String getXmlNodeName() {
        return "Generic";
    }

    @Override
    public String getDeviceName() {
        return "SpecimJsonRpcCamera";
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        return settings.hasReference();
    }

    /**
     * Automatic state switching and white-reference support both follow the stored test-server
     * flag, which defaults to false.
     */
    @Override
    public boolean autoChangeState() {
        return settings.useServerCameraForTest();
    }

    @Override
    public boolean hasWhiteReference() {
        return settings.useServerCameraForTest();
    }

    /**
     * Parses the comma-separated band list stored in the settings; when the parsed list is empty,
     * the inherited bands are returned instead.
     */
    @Override
    public RgbBands getRgbBands() {
        RgbBands bands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
        if (bands.size() > 0) {
            return bands;
        }
        return super.getRgbBands();
    }

    public class SpecimJsonRpcCameraSettings extends RemoteCameraTypeSettings<SpecimJsonRpcCameraSettings> implements
            NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings {
        /**
         * Boxed so that null means not yet fetched; clear() resets it, so the next hasReference()
         * asks the TCP manager again.
         */
        private Boolean hasReference;

        public SpecimJsonRpcCameraSettings(final RemoteCamera<SpecimJsonRpcCameraSettings> camera) {
            super(camera);
        }

        @Override
        public void clear() {
            super.clear();
            hasReference = null;
        }

        public boolean hasShutter() {
            // Read per camera type with a default of true, so a type that never saved a value
            // reports a shutter.
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimJsonRpcCamera.this, getCameraType(), "shutter", true);
        }

        public void setShutter(boolean shutter) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "shutter", Boolean.toString(shutter));
        }

        @Override
        public String getHostIp() {
            return BreezeProperties.getInstance().getCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "hostIp", "127.0.0.1");
        }

        @Override
        public void setHostIp(String hostIp) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "hostIp", hostIp);
        }

        public boolean hasReference() {
            if (hasReference == null) {
                // Fetched from the camera once and then cached; parseBoolean turns a null reply or
                // any text other than "true" into false, and that false is cached too.
                hasReference = Boolean.parseBoolean(TcpManager.getInstance().getCameraProperty(camera, "HasReference"));
            }
            return hasReference;
        }

        @Override
        public List<Command.Argument> getArguments() {
            // The test-server flag is sent only when enabled, while host IP and buffer size are
            // always appended after the base arguments.
            List<Command.Argument> arguments = super.getArguments();
            if (useServerCameraForTest()) {
                arguments.add(new Command.Argument("UseServerCameraForTest", "true"));
            }
            arguments.add(new Command.Argument("HostIp", getHostIp()));
            arguments.add(new Command.Argument("BufferSize", getBufferSize()));
            return arguments;
        }

        public int getBufferSize() {
            // Buffer size is stored per camera type and defaults to 100.
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SpecimJsonRpcCamera.this, getCameraType(), "bufferSize",
                    100);
        }

        public void setBufferSize(int bufferSize) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "bufferSize",
                    String.valueOf(bufferSize));
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            // Delegates to the outer camera, so listing camera names uses the same host and
            // test-server arguments.
            return SpecimJsonRpcCamera.this.getCameraNamesArguments();
        }

        public String getWindowing(String name) {
            // Windowing is read from the camera through the TCP manager rather than from stored
            // properties; the panel calls this only in its connected branch.
            return TcpManager.getInstance().getCameraProperty(SpecimJsonRpcCamera.this, name);
        }

        public void setWindowing(String name, String value) {
            // The outer camera's remoteSettings and this object's cached fields are cleared before
            // the write, so cached values such as hasReference are fetched again after the change.
            SpecimJsonRpcCamera.this.remoteSettings.clear();
            clear();
            TcpManager.getInstance().setCameraProperty(SpecimJsonRpcCamera.this, name, value);

        }

        public boolean useServerCameraForTest() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimJsonRpcCamera.this, getCameraType(),
                    "useServerCameraForTest", false);
        }
    }

    /**
     * Host IP is always included; when the test-server flag is on, the flag is added and a warning
     * toast is shown on every call.
     */
    protected List<Command.Argument> getCameraNamesArguments() {
        List<Command.Argument> list = new ArrayList<>();
        list.add(new Command.Argument("HostIp", settings.getHostIp()));
        if (settings.useServerCameraForTest()) {
            ToastHandler.getInstance().showToast("USING TEST SERVER", Toast.IconType.Warning);
            list.add(new Command.Argument("UseServerCameraForTest", "true"));
        }
        return list;
    }

    /**
     * Camera type and network adapter can be chosen only while disconnected; the advanced section
     * is always added, followed by a bottom fill panel.
     */
    class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());
            if (!isConnected()) {
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
                InputFieldHelper.addPanel(this, new NetworkAdapterIPComboBoxInputField(settings));
            }
            InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
            InputFieldHelper.addBottomFillPanel(this);
            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {
            private WindowingInputField spectralWindowingField;
            private WindowingInputField spatialWindowingField;

            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced");
                // Disconnected: edit the stored buffer size and RGB bands. Connected: edit
                // windowing on the camera itself, with each field starting from the camera's
                // current value.
                if (!isConnected()) {
                    addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), ""), event -> settings.setBufferSize(
                            event.getValueInt()));
                    addPanel(new RgbBandsInputField(frame, settings.getRgbBands(), event -> settings.setRgbBands(event.getText())));
                } else {
                    // The field is assigned inside the addPanel call, and the listener reads the
                    // instance field only when it fires. Both listeners route to
                    // setSpectralWindowing, each with its own property name.
                    addPanel(spectralWindowingField = new WindowingInputField("Spectral Windowing", "Spectral windowing with 0-based top offset and absolute height (example: 25;100)", settings.getWindowing("SpectralWindowing"), event -> setSpectralWindowing(event, "SpectralWindowing", spectralWindowingField, callback, frame)));
                    addPanel(spatialWindowingField = new WindowingInputField("Spatial Windowing", "Spatial windowing with absolute 0-based left offset and absolute 0-based width (example: 250;500)", settings.getWindowing("SpatialWindowing"), event -> setSpectralWindowing(event, "SpatialWindowing", spatialWindowingField, callback, frame)));
                }
                addPanel(new Camera.OffsetInputField(frame, SpecimJsonRpcCamera.this, callback));
                addPanel(new BinningInputField.BinningSpatialInputField(SpecimJsonRpcCamera.this, callback));
                addPanel(new BinningInputField.BinningSpectralInputField(SpecimJsonRpcCamera.this, callback));
            }

            /**
             * An empty entry resets the named window. Otherwise the text is written and the field
             * is reloaded with what the camera reports back, so typing 25;100 shows the camera's
             * answer rather than the typed text. Either way, information is reloaded and a toast
             * confirms.
             */
            private void setSpectralWindowing(TextActionEvent event, String name, WindowingInputField field, Hardware.SettingsPanelCallback callback, BreezeFrame frame) {
                if (event.getText().isEmpty()) {
                    resetWindowing(name);
                } else {
                    settings.setWindowing(name, event.getText());
                    field.setText(settings.getWindowing(name));
                }
                callback.reloadInformation();
                ToastHandler.getInstance().showToast(frame, "Windowing saved!");
            }

            private void resetWindowing(String name) {
                // Only the named windowing is cleared here, and both fields are then reloaded from
                // the camera so they show whatever it now reports.
                settings.setWindowing(name, "");
                spatialWindowingField.setText(settings.getWindowing("SpatialWindowing"));
                spectralWindowingField.setText(settings.getWindowing("SpectralWindowing"));
            }

        }
    }

    public static class WindowingInputField extends BreezeInputField {
        public WindowingInputField(String label, String usage, String value, TextActionEvent.TextActionListener listener) {
            super(label, value, " ");
            setUsage(usage);
            addChangeListener(listener);
            // The pattern is two runs of digits joined by a semicolon, as in 250;500.
            addValidator(new RegexValidator("\\d+;\\d+", "Positive_Number;Positive_Number"));
        }
    }
}
