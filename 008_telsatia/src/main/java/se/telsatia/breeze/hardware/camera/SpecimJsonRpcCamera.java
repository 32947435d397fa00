/*
 * Configures a camera reached through the same remote TCP layer. Shutter, host IP, buffer size and
 * a test-server flag are read per camera type from BreezeProperties and turned into Command
 * arguments. Some values come from the camera side through TcpManager: HasReference is cached
 * until clear, while spectral and spatial windowing are read and written on each call. Setting a
 * windowing value clears the remote settings and the local cache before sending it. The Swing
 * panel shows type, network adapter, buffer size and band fields only while disconnected, and
 * windowing editors only while connected; the offset and binning fields appear in both states.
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
 * Settings come from createSettings as the inner settings class and are reached through the
 * inherited settings field.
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
	public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback onSettingsChanged) {
	     return new SettingsPanel(breezeFrame, onSettingsChanged);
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
		// Reference use during recording follows the remote HasReference property, which is cached
		// after the first read.
		return settings.hasReference();
	}

    /**
     * Both autoChangeState and hasWhiteReference follow the per-type test-server flag, so both are
     * true only when the test server is selected.
     */
    @Override
    public boolean autoChangeState() {
        return settings.useServerCameraForTest();
    }

    @Override
    public boolean hasWhiteReference() {
        return settings.useServerCameraForTest();
    }

    @Override
    public RgbBands getRgbBands() {
        // A non-empty parse of the stored comma-separated bands wins; an empty one falls back to
        // the base class bands.
        RgbBands bands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
        if (bands.size() > 0) {
            return bands;
        }

        return super.getRgbBands();
    }

    /**
     * Also passed to the network adapter combo box as its NetworkAdapterIPSettings.
     */
    public class SpecimJsonRpcCameraSettings extends RemoteCameraTypeSettings<SpecimJsonRpcCameraSettings> implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings  {
        /**
         * Boxed so that null can mean not fetched yet; clear resets it to null.
         */
        private Boolean hasReference;

        public SpecimJsonRpcCameraSettings(RemoteCamera<SpecimJsonRpcCameraSettings> camera) {
            super(camera);
        }

        @Override
        public void clear() {
            super.clear();
            hasReference = null;
        }

        public boolean hasShutter() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimJsonRpcCamera.this, getCameraType(), "shutter", true);
        }

        public void setShutter(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "shutter", Boolean.toString(value));
        }

        public String getHostIp() {
            return BreezeProperties.getInstance().getCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "hostIp", "127.0.0.1");
        }

        public void setHostIp(String networkAdapterIp) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "hostIp", networkAdapterIp);
        }

        public boolean hasReference() {
            if (hasReference == null) {
                // Fetched once from TcpManager. parseBoolean yields false for null or for any text
                // other than "true" (case ignored), so a missing property means no reference.
                hasReference = Boolean.parseBoolean(TcpManager.getInstance().getCameraProperty(this.camera, "HasReference"));
            }
            return hasReference;
        }

        @Override
        public List<Command.Argument> getArguments() {
            List<Command.Argument> arguments = super.getArguments();
            // The test flag is added only when enabled, as the string "true"; HostIp and
            // BufferSize are always appended.
            if (useServerCameraForTest()) {
                arguments.add(new Command.Argument("UseServerCameraForTest", "true"));
            }

            arguments.add(new Command.Argument("HostIp", getHostIp()));
            arguments.add(new Command.Argument("BufferSize", getBufferSize()));

            return arguments;
        }

        public int getBufferSize() {
            // Defaults to 100 when nothing is stored.
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SpecimJsonRpcCamera.this, getCameraType(), "bufferSize", 100);
        }

        public void setBufferSize(int size) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimJsonRpcCamera.this, getCameraType(), "bufferSize", String.valueOf(size));
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            // Delegates to the outer method, so listing camera names uses the same HostIp and test
            // flag and can show the warning toast.
            return SpecimJsonRpcCamera.this.getCameraNamesArguments();
        }

        public String getWindowing(String key) {
            // Reads straight from TcpManager on every call, with no local caching.
            return TcpManager.getInstance().getCameraProperty(SpecimJsonRpcCamera.this, key);
        }

        public void setWindowing(String key, String value) {
            // Both caches are cleared before the new value is sent, so later reads such as
            // HasReference are fetched from the camera again.
            SpecimJsonRpcCamera.this.remoteSettings.clear();
            clear();
            TcpManager.getInstance().setCameraProperty(SpecimJsonRpcCamera.this, key, value);
        }

        public boolean useServerCameraForTest() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimJsonRpcCamera.this, getCameraType(), "useServerCameraForTest", false);
        }
    }


    /**
     * Builds a fresh list on each call. HostIp is always first, and the test flag follows only
     * when enabled, with a warning toast every time.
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

    class SettingsPanel extends JPanel {
        public SettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback reloadCamera) {
            setLayout(new GridBagLayout());

            if (!isConnected()) {
                // Unlike the other camera's panel, this type field gets no type-change callback.
                CameraType.CameraTypeInputField cameraTypeField = new CameraType.CameraTypeInputField(reloadCamera, settings);
                InputFieldHelper.addPanel(this, cameraTypeField);
                // After an adapter change, the camera type field is reloaded from the same
                // settings.
                InputFieldHelper.addPanel(this, new NetworkAdapterIPComboBoxInputField(settings, ()-> cameraTypeField.reload(settings)));
            }
            InputFieldHelper.addPanel(this, new AdvancedPanel(breezeFrame, reloadCamera));

            InputFieldHelper.addBottomFillPanel(this);
            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {
            private WindowingInputField spectralWindowingField;
            private WindowingInputField spatialWindowingField;

            public AdvancedPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback reloadCamera) {
                super("Advanced");

                if (!isConnected()) {
                    addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), ""), e -> settings.setBufferSize(e.getValueInt()));
                    addPanel(new RgbBandsInputField(breezeFrame, settings.getRgbBands(), event -> settings.setRgbBands(event.getText())));
                } else {
                    // The windowing editors exist only while connected, because their values are
                    // read from and written to the camera through TcpManager.
                    addPanel(spectralWindowingField = new WindowingInputField("Spectral Windowing", "Spectral windowing with 0-based top offset and absolute height (example: 25;100)", settings.getWindowing("SpectralWindowing"),
                            e-> setSpectralWindowing(e, "SpectralWindowing", spectralWindowingField, reloadCamera, breezeFrame)));
                    addPanel(spatialWindowingField = new WindowingInputField("Spatial Windowing", "Spatial windowing with absolute 0-based left offset and absolute 0-based width (example: 250;500)", settings.getWindowing("SpatialWindowing"),
                            e-> setSpectralWindowing(e, "SpatialWindowing", spatialWindowingField, reloadCamera, breezeFrame)));
                }

                addPanel(new Camera.OffsetInputField(breezeFrame, SpecimJsonRpcCamera.this, reloadCamera));
                addPanel(new BinningInputField.BinningSpatialInputField(SpecimJsonRpcCamera.this, reloadCamera));
                addPanel(new BinningInputField.BinningSpectralInputField(SpecimJsonRpcCamera.this, reloadCamera));
            }

            /**
             * Despite its name, this handles both windowing fields. Empty text resets the keyed
             * windowing; any other text, such as 25;100, is sent and the field is refilled with
             * what the camera then reports. Either way, camera information is reloaded and a toast
             * is shown.
             */
            private void setSpectralWindowing(TextActionEvent e, String key, WindowingInputField field, Hardware.SettingsPanelCallback reloadCamera, BreezeFrame breezeFrame) {
                if (e.getText().isEmpty()) {
                    resetWindowing(key);
                } else {
                    settings.setWindowing(key, e.getText());
                    field.setText(settings.getWindowing(key));
                }

                reloadCamera.reloadInformation();
                ToastHandler.getInstance().showToast(breezeFrame, "Windowing saved!");
            }

            private void resetWindowing(String key) {
                // Only the keyed windowing is sent empty, and both fields are reread from the server
                // afterwards.
                settings.setWindowing(key, "");
                // Both fields are set here because this handler is wired up only in the connected
                // branch, where both are built.
                spatialWindowingField.setText(settings.getWindowing("SpatialWindowing"));
                spectralWindowingField.setText(settings.getWindowing("SpectralWindowing"));
            }
        }
    }

    /**
     * The validator expects digits, a semicolon, then digits, as in 250;500. The usage text
     * explains the offset and size meaning to the user.
     */
    public static class WindowingInputField extends BreezeInputField {
        public WindowingInputField(String label, String usage, String windowing, TextActionEvent.TextActionListener onChange) {
            super(label, windowing, " ");
            setUsage(usage);
            addChangeListener(onChange);
            addValidator(new RegexValidator("\\d+;\\d+", "Positive_Number;Positive_Number"));
        }
    }
}
