/*
 * Configures a remote camera reached over TCP, with its settings persisted through
 * BreezeProperties under keys tied to this camera instance and its camera type. The inner settings
 * class turns stored values into command arguments, caches the mode list fetched from TcpManager,
 * and reads and saves the selected camera mode. The camera uses those settings for its RGB bands,
 * for the arguments used to list camera names, for its information list, and for a settings panel
 * that offers editing only while disconnected.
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
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.component.NetworkAdapterIPComboBoxInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class HaipCamera extends RemoteCamera<HaipCamera.HaipCameraSettings>
{
	@Override
	protected HaipCameraSettings createSettings() {
		return new HaipCameraSettings(this);
	}

	@Override
	public boolean hasShutter()
	{
		return false;
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(callback);
	}
	

	@Override
	public String toString() {
		return "HAIP Solutions";
	}

	@Override
	public String getXmlNodeName() {
		return "Haip";
	}
	
	@Override
	public String getDeviceName()
	{
		return "HaipCamera";
	}

	/**
	 * Parses the comma-separated bands kept in settings; an empty result, for example from an
	 * unset value, falls back to the parent's bands.
	 */
	@Override
	public RgbBands getRgbBands() {
		RgbBands rgbBands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
		if(rgbBands.size() > 0)
		{
			return rgbBands;
		}
		return super.getRgbBands();
	}

	/**
	 * An inner class, so each property lookup can pass the enclosing HaipCamera.this as part of
	 * the key.
	 */
	public class HaipCameraSettings extends RemoteCameraTypeSettings<HaipCameraSettings>
			implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings, CameraMode.CameraModeSettings
	{
		private CameraMode.CameraModeList cameraModeList = null;
		
		public HaipCameraSettings(RemoteCamera<HaipCameraSettings> camera) {
			super(camera);
		}

		@Override
		public String getHostIp() {
			return BreezeProperties
					.getInstance()
					.getCameraTypeProperty(HaipCamera.this, getCameraType(), "hostIp", "127.0.0.1");
		}
	
		@Override
		public void setHostIp(String hostIp)
		{
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(HaipCamera.this, getCameraType(), "hostIp", hostIp);
		}
	
		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			return HaipCamera.this.getCameraNamesArguments();
		}
	
		@Override
		public List<Command.Argument> getArguments()
		{
			List<Command.Argument> args = super.getArguments();
			
			if(useServerCameraForTest())
			{
				args.add(new Command.Argument("UseServerCameraForTest", "true"));
			}
			
			if(getDataOffset() != -1)
			{
				args.add(new Command.Argument("PixelDataOffset", getDataOffset()));
			}
	
			args.add(new Command.Argument("HostIp", getHostIp()));
			
			args.add(new Command.Argument("ModeId", getCameraMode().getId()));
			
			return args;
		}
	
		public boolean useServerCameraForTest() {
			return 
			BreezeProperties
					.getInstance()
					.getCameraTypePropertyBool(HaipCamera.this, getCameraType(),"useServerCameraForTest", false);
		}
	
		/**
		 * -1 is the unset marker; getArguments and add leave the offset out when they read it.
		 */
		public int getDataOffset() {
			return BreezeProperties
					.getInstance()
					.getCameraTypePropertyInt(HaipCamera.this, getCameraType(),"dataOffset", -1);
		}
	
		/**
		 * Saved as text; storing -1 makes the offset count as unset again.
		 */
		public void setDataOffset(int offset)
		{
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(HaipCamera.this, this.getCameraType(),"dataOffset", "" + offset);
		}

		/**
		 * Fetched from TcpManager once, then served from the cache until clearCameraModeList
		 * empties it, after which the next call fetches again.
		 */
		@Override
		public CameraMode.CameraModeList listCameraModes()
		{
			if(cameraModeList == null)
				cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
			return cameraModeList;
		}

		@Override
		public void clearCameraModeList()
		{
			this.cameraModeList = null;
		}

		/**
		 * Persists the choice; getCameraMode then resolves the current mode through CameraMode
		 * from these settings.
		 */
		@Override
		public void changeCameraMode(CameraMode mode) {
			BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), mode);
		}

		@Override
		public CameraMode getCameraMode() {
			return CameraMode.getCameraMode(camera, this);
		}
	}

	/**
	 * Builds the arguments for listing camera names: HostIp on every call, plus the test flag when
	 * enabled. Each call with the flag enabled also shows a warning toast, so the user sees that
	 * the test server is in use.
	 */
	protected List<Command.Argument> getCameraNamesArguments() {
		List<Command.Argument> args = new ArrayList<>();
		
		args.add(new Command.Argument("HostIp", settings.getHostIp()));
				
		if(settings.useServerCameraForTest())
		{
			Toast.IconType icon = Toast.IconType.Warning;
			ToastHandler.getInstance().showToast("USING TEST SERVER", icon);
			args.add(new Command.Argument("UseServerCameraForTest", "true"));
		}
		
		return args;
	}

	/**
	 * Appends after the parent's entries; the data offset line appears only when an offset is
	 * saved, so 512 shows as 512 bytes.
	 */
	@Override
	public void add(InformationPanel.InformationList information)
	{
		super.add(information);
		information.add("Serial no", settings.getSerialNo());
		information.add("Mode", settings.getCameraMode().getName());
		information.add("Temperature", getTemperature().toString());
		
		if(settings.getDataOffset() != -1)
		{
			information.add("Data offset", settings.getDataOffset() + " bytes");
		}
	}
		
	class SettingsPanel extends JPanel
	{
		public SettingsPanel(final Hardware.SettingsPanelCallback callback)
		{
		

			setLayout(new GridBagLayout());
			
			// The IP, camera type and mode fields are added only while disconnected, so a
			// connected camera gets a panel without input fields.
			if(!HaipCamera.this.isConnected())
			{
				NetworkAdapterIPComboBoxInputField field = new NetworkAdapterIPComboBoxInputField(settings);
				field.setDescription("Camera IP");
				InputFieldHelper.addPanel(this, field);
				
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
				InputFieldHelper.addPanel(this, new CameraMode.CameraModeInputFieldReload("Mode", "modes", callback, settings));
			}
					
			// Added in both cases, after any input fields.
			InputFieldHelper.addBottomFillPanel(this);	
			
			setOpaque(false);
		}
	}
}
