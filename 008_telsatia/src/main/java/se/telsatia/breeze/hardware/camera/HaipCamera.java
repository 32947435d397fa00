/*
 * Configures a remote camera that is driven over TCP, with its settings stored in BreezeProperties
 * under both the camera and the camera type. The settings panel is built only while disconnected
 * and chains its fields together. Changing the host IP disables the mode field and reloads the
 * camera type field. Choosing a type clears the cached mode list and reloads the mode field. The
 * settings object builds the TCP command arguments: host IP, mode id, an optional pixel data
 * offset and an optional test-server flag. It fetches camera modes from TcpManager the first time
 * they are needed and caches them until clearCameraModeList is called.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.component.NetworkAdapterIPComboBoxInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class HaipCamera extends RemoteCamera<HaipCamera.HaipCameraSettings> {

	@Override
	protected HaipCameraSettings createSettings() {
		return new HaipCameraSettings(this);
	}

    @Override
    public boolean hasShutter() {
        return false;
    }

    @Override
	public JComponent getCameraSettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(callback);
	}
	
	class SettingsPanel extends JPanel {

		public SettingsPanel(final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());
			
			// Editable fields are added only while disconnected; a connected camera gets a panel
			// holding just the bottom filler.
			if (!isConnected()) {				
				// The mode field is created first because the callbacks of both the type field and
				// the IP field refer to it.
				CameraMode.CameraModeInputField cameraModeInputField = new CameraMode.CameraModeInputField("Mode", "modes", callback, settings);
				
				CameraType.CameraTypeInputField cameraTypeInputField = new CameraType.CameraTypeInputField(callback, settings, (cameraType) -> {
				    // The cached list is cleared before the reload; otherwise the mode field would
				    // reload the modes cached for the previous camera type.
				    settings.clearCameraModeList();
                    cameraModeInputField.reload();
				}, false);

				NetworkAdapterIPComboBoxInputField networkAdapterIPComboBoxInputField = new NetworkAdapterIPComboBoxInputField(settings, () -> {
				    // Disable until camera type has been reloaded!
                    cameraModeInputField.setEnabled(false);
                    cameraTypeInputField.reload(settings);
				});

				networkAdapterIPComboBoxInputField.setDescription("Camera IP");

				InputFieldHelper.addPanel(this, networkAdapterIPComboBoxInputField);
				InputFieldHelper.addPanel(this, cameraTypeInputField);
				InputFieldHelper.addPanel(this, cameraModeInputField);
			}

			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}
	}

	@Override
	public String toString() {
		return "HAIP Solutions";
	}

	@Override
	public RgbBands getRgbBands() {
		RgbBands rgbBands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
		// If the stored comma-separated setting yields no bands, for example when it is empty, the
		// inherited default bands are returned.
		if (rgbBands.size() > 0) {
			return rgbBands;
		} else {
			return super.getRgbBands();
		}
	}

	@Override
	public String getXmlNodeName() {
		return "Haip";
	}

	@Override
	public String getDeviceName() {
		return "HaipCamera";
	}

    /**
     * Builds the arguments for listing camera names. HostIp is always included;
     * UseServerCameraForTest is added when the per-type flag is set, and each such call also shows
     * a warning toast.
     */
    protected List<Command.Argument> getCameraNamesArguments() {
        List<Command.Argument> args = new ArrayList<Command.Argument>();
        args.add(new Command.Argument("HostIp", settings.getHostIp()));

        if (settings.useServerCameraForTest()) {
            ToastHandler.getInstance().showToast("USING TEST SERVER", Toast.IconType.Warning);
            args.add(new Command.Argument("UseServerCameraForTest", "true"));
        }
        return args;
    }

	public class HaipCameraSettings extends RemoteCameraTypeSettings<HaipCameraSettings>
			implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings, CameraMode.CameraModeSettings {

        private CameraMode.CameraModeList cameraModeList;

        public HaipCameraSettings(RemoteCamera<HaipCameraSettings> camera) {
            super(camera);
        }

		@Override
		public String getHostIp() {
			return BreezeProperties.getInstance().getCameraProperty(HaipCamera.this, "hostIp",
					BreezeProperties.getInstance().getCameraTypeProperty(HaipCamera.this, getCameraType(), "hostIp", "127.0.0.1"));
		}

		@Override
		public void setHostIp(String hostIp) {
			BreezeProperties.getInstance().setCameraProperty(HaipCamera.this, "hostIp", hostIp);
			BreezeProperties.getInstance().setCameraTypeProperty(HaipCamera.this, getCameraType(), "hostIp", hostIp);
		}
        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            return HaipCamera.this.getCameraNamesArguments();
        }
        @Override
		public List<Command.Argument> getArguments() {
			List<Command.Argument> list = super.getArguments();
			
			// Test option
			if (useServerCameraForTest()) {
				list.add(new Command.Argument("UseServerCameraForTest", "true"));
			}
			
			// The stored default of -1 means no offset is configured, so PixelDataOffset is sent
			// only for explicit values, 0 included.
			if (getDataOffset() != -1) {
			    list.add(new Command.Argument("PixelDataOffset", getDataOffset()));
			}
			list.add(new Command.Argument("HostIp", getHostIp()));
			list.add(new Command.Argument("ModeId", getCameraMode().getId()));
			
			return list;
		}

		public boolean useServerCameraForTest() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(HaipCamera.this, getCameraType(), "useServerCameraForTest",
					false);
		}

		public int getDataOffset() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(HaipCamera.this, getCameraType(), "dataOffset", -1);
		}

		public void setDataOffset(int dataOffset) {
		    // The int is stored as text through concatenation, so 512 becomes "512" and
		    // getDataOffset reads it back as an int.
		    BreezeProperties.getInstance().setCameraTypeProperty(HaipCamera.this, getCameraType(), "dataOffset", dataOffset+"");
		}

		// -- Modes -----------------------------------------------
		@Override
		public CameraMode.CameraModeList listCameraModes() {
			// Modes are fetched once and cached in the field until clearCameraModeList resets it
			// to null. If listCameraNames returns nothing, an empty list is cached, so TcpManager
			// is not asked for modes.
			if (cameraModeList == null) {
				if (listCameraNames().isEmpty()) {
					// No cameras listed, use an empty mode list
					cameraModeList = new CameraMode.CameraModeList(Collections.emptyList());
				} else {
					cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
				}
			}
			return cameraModeList;
		}

        @Override
        public void clearCameraModeList() {
            cameraModeList = null;
		}
		
		@Override
		public void changeCameraMode(CameraMode c) {
			BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), c);
		}
		
		@Override
		public CameraMode getCameraMode() {
			return CameraMode.getCameraMode(camera, this);
		}
    }

    @Override
    public void add(InformationPanel.InformationList information) {
        super.add(information);

        information.add("Serial no", settings.getSerialNo());
        information.add("Mode", settings.getCameraMode().getName());
        // The same -1 rule applies: the offset line is shown only when an offset was stored, for
        // example "Data offset: 512 bytes".
        if (settings.getDataOffset() != -1) {
            information.add("Data offset", settings.getDataOffset() + " bytes");
        }
    }
}
