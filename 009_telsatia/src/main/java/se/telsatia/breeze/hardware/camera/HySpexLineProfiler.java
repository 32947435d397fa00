/*
 * Describes a remotely controlled HySpex line profiler camera. It supplies fixed device and
 * display names, a Swing settings panel, and a nested settings class whose values live in
 * BreezeProperties. The panel edits the settings file and the external-trigger flag only while the
 * camera is disconnected, and shows remote warnings once it is connected. Those stored values
 * become command arguments through getArguments and getListCameraNamesArguments, and the settings
 * file is also listed in the information panel.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexLineProfiler extends RemoteCamera<HySpexLineProfiler.HySpexLineProfilerSettings>{

	@Override
	protected HySpexLineProfilerSettings createSettings() {
		// Passes this camera in so the settings can key their property reads and writes by it.
		return new HySpexLineProfilerSettings(this);
	}
	
	public HySpexLineProfiler() {}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback settingsPanelCallback) {
		return new HySpexLineProfilerSettingsPanel(breezeFrame,settingsPanelCallback);
	}

	@Override
	public boolean hasShutter() {
		return true;
	}

	@Override
	public String getDeviceName() {
		return "HySpexLineProfiler";
	}
	@Override
	public void add(InformationPanel.InformationList informationList) {
		super.add(informationList);
		
		informationList.add("Settings file", settings.getSettingsFile());		
	}
	public class HySpexLineProfilerSettingsPanel extends JPanel{
		public HySpexLineProfilerSettingsPanel(final BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback settingsPanelCallback) {
			setLayout(new GridBagLayout());
			
			// Editable fields appear only while disconnected; the connected branch below shows
			// just the warnings from remoteSettings.
			if(!isConnected()){
				final CameraType.CameraTypeInputField cameraTypeInputField = new CameraType.CameraTypeInputField(settingsPanelCallback, settings);
				InputFieldHelper.addPanel(this, cameraTypeInputField);
				
				final FileInputField fileInputField = new FileInputField(
						breezeFrame,"HySpex Telops settings file *.json", settings.getSettingsFile(), (t) ->{
					// The typed text becomes a File through FileFromAbsolutePath and is stored,
					// then the camera type field reloads from the updated settings.
					settings.setSettingsFile(new FileFromAbsolutePath(t.getText()).fileOrNull());
					cameraTypeInputField.reload(settings);
				},true, BreezeInputFieldHelper.Format.TwoRows) {
					@Override
					protected void customizeDialog(jopensaveDialog dialog) {
						// Limits the file chooser to .json files.
						dialog.addExtension(new String []{"json"}, 
								"HySpex Line Profiler *.json", (byte)0, null);
					}
				};

				InputFieldHelper.addPanel(this,fileInputField);
				
				InputFieldHelper.addPanel(this,new BreezeCheckBoxInputField("Use external trigger", 
						settings.isExternalTrigger(), settings::setExternalTrigger));
				
			}
			if (isConnected())
				InputFieldHelper.addWarningsPanel(this, remoteSettings);
			
			setOpaque(false);					
		}		
	}
	@Override
	public String toString() {
		return "HySpex Line Profiler";
	}
	public static class HySpexLineProfilerSettings extends RemoteCameraTypeSettings<HySpexLineProfilerSettings>{

		
		public HySpexLineProfilerSettings(RemoteCamera<HySpexLineProfilerSettings> remoteCamera) {
			super(remoteCamera);
		}
		@Override
		public String toString() {
			return "HySpexLineProfilerSettings";
		}
		public File getSettingsFile() {			
			// Stored per camera under settingsFile, and falls back to hyspex_lineprofiler.json in
			// the HySpex default settings directory.
			return BreezeProperties.getInstance().getCameraFile(camera,"settingsFile",			
					new File(HySpexCamera.DEFAULT_SETTINGS_PATH,"hyspex_lineprofiler.json"));			
		}
		
		public boolean isExternalTrigger() {			
			// Stored per camera and per camera type, so each type can hold its own value; the
			// default is true.
			return BreezeProperties.getInstance().getCameraTypePropertyBool(camera,getCameraType(),"externalTrigger",true);
		}
		
		public void setSettingsFile(File file) {			
			BreezeProperties.getInstance().setCameraFile(camera,"settingsFile",file);
		}
		public void setExternalTrigger(boolean e) {			
			// Saved as text, so false becomes "false", which isExternalTrigger reads back as a
			// boolean.
			BreezeProperties.getInstance().setCameraTypeProperty(camera,getCameraType(),"externalTrigger",Boolean.toString(e));
		}
		@Override
		public List<Command.Argument> getArguments() {
			// Appends SettingsFile and ExternalTrigger after the arguments the base class returns,
			// so a base list of two arguments yields four.
			List<Command.Argument> arguments = super.getArguments();
			arguments.add(new Command.Argument("SettingsFile", getSettingsFile()));
			arguments.add(new Command.Argument("ExternalTrigger", isExternalTrigger()));			
			return arguments;
		}
		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			// Starts from an empty list rather than the base arguments, so the camera-name query
			// carries only SettingsFile.
			List<Command.Argument> arguments = new ArrayList<>();
			arguments.add(new Command.Argument("SettingsFile", getSettingsFile()));			
			return arguments;
		}
	}


	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return false;
	}
}
