/*
 * Describes the remotely controlled HySpex Telops camera. It is a snapshot and state camera with a
 * constant height of 256 frames, a fixed frame rate, a shutter and a white reference. Its settings
 * panel edits the settings file path and the distance set point while disconnected. Once
 * connected, the panel instead offers a button that opens the reference wizard, along with the
 * remote warnings. The nested settings class stores every value in BreezeProperties and turns them
 * into command arguments, including one reflectivity file per reflectivity scan mode. The
 * information panel lists the stored settings path and the distance set point.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.wizard.telops.HySpexTelopReferenceWizard;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexTelopCamera extends RemoteCamera<HySpexTelopCamera.HySpexTelopCameraSettings> 
implements Camera.SnapshotCamera, StateCamera {


	@Override
	public FrameCount getHeight() {
		// The height is a constant and is not read from the remote side.
		return new FrameCount(256);
	}

	@Override
	public boolean isFrameRateFixed() {
		return true;
	}

	@Override
	protected HySpexTelopCameraSettings createSettings() {
		return new HySpexTelopCameraSettings(this);
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame,
			Hardware.SettingsPanelCallback settingsPanelCallback) {
		return new SettingsPanel(breezeFrame, settingsPanelCallback);
	}

	@Override
	public boolean hasWhiteReference() {
		return true;
	}

	@Override
	public boolean hasShutter() {
		return true;
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return false;
	}

	@Override
	public String getDeviceName() {
		return "HySpexTelopsCamera";
	}

	class SettingsPanel extends JPanel{
		public SettingsPanel(final BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback settingsPanelCallback) {
			setLayout(new GridBagLayout());

			// Settings can only be edited while disconnected; the connected branch below replaces
			// them with the wizard button and warnings.
			if(!isConnected()){
				final CameraType.CameraTypeInputField cameraTypeInputField = new CameraType.CameraTypeInputField(settingsPanelCallback, settings);
				InputFieldHelper.addPanel(this, cameraTypeInputField);
				FileInputField fileInputField = new FileInputField(
						breezeFrame,"HySpex Telops settings file *.json", settings.getSettingsFilePath(),  (t) ->{
							File settingsFile = new FileFromAbsolutePath(t.getText()).fileOrNull();
							// A null file is skipped, so setSettingsFilePath, which calls
							// getAbsolutePath, never receives null; the type field still reloads
							// in either case.
							if (settingsFile != null)
								settings.setSettingsFilePath(settingsFile);
							cameraTypeInputField.reload(settings);
						},true, BreezeInputFieldHelper.Format.TwoRows) {
					@Override
					protected void customizeDialog(jopensaveDialog dialog) {
						dialog.addExtension(new String []{"json"}, 
								"HySpex Telops *.json", (byte)0, null);
					}
				};

				InputFieldHelper.addPanel(this,fileInputField);

				// The spinner covers 0 to 9999 cm in steps of 1 and starts from the stored set
				// point, which defaults to 190. Each change is stored as an int.
				BreezeSpinnerInputPanel spinnerInputPanel = new BreezeSpinnerInputPanel("Distance set point","",0,9999,1,
						getSettings().getDistanceSetPoint(),"cm",(t)->{
							getSettings().setDistanceSetPoint(t.intValue());
						});
				InputFieldHelper.addPanel(this,spinnerInputPanel);
			}

			if (isConnected()){				
				BreezeButton breezeButton = new BreezeButton("Start Reference Wizard",
						() -> {
									// The wizard opens inside a progress dialog titled Opening...,
									// whose action builds the wizard panel in createOpenPanel; the
									// wizard's completion callback only logs DONE.
									BreezeProgressDialog.startProgress(breezeFrame, new OpenEntryProgressAction(breezeFrame, 0.70) {
									@Override
									protected BreezeMainPanel createOpenPanel() {
										HySpexTelopReferenceWizard hySpexReferenceWizard = new HySpexTelopReferenceWizard(breezeFrame,
												() -> {Logg.info("DONE");});
										return hySpexReferenceWizard;
									}
								},"Opening...",0);
						});
				breezeButton.setPreferredSize(new Dimension(250, 30));
				breezeButton.setTextFont(new java.awt.Font("Tahoma", 0, 16));
				
				// The FlowLayout wrapper keeps the button at its preferred 250 by 30 size, aligned
				// to the left.
				JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				panel.add(breezeButton);				
				InputFieldHelper.addPanel(this, panel);
				InputFieldHelper.addWarningsPanel(this, remoteSettings);
			}			
			setOpaque(false);					
		}		
	}

	@Override
	public String toString() {
		return "HySpex Telops";
	}

	@Override
	public String getXmlNodeName() {
		return "HySpexTelops";
	}
	public static class HySpexTelopCameraSettings extends RemoteCameraTypeSettings<HySpexTelopCameraSettings>{
		
		public HySpexTelopCameraSettings(RemoteCamera<HySpexTelopCameraSettings> remoteCamera) {
			super(remoteCamera);
		}

		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			List<Command.Argument> arguments = new ArrayList<>();
			String settingsFile = getSettingsFilePath();
			// Omits the argument when the lookup returns null, so the name query can be sent
			// without a settings file.
			if (settingsFile != null)
				arguments.add(new Command.Argument("settingsFile", settingsFile));

			return arguments;
		}

		@Override
		public List<Command.Argument> getArguments() {
			// After the base arguments, appends the settings path, the distance set point and four
			// reflectivity paths, each named by its scan mode's toString.
			List<Command.Argument> arguments = super.getArguments();

			arguments.add(new Command.Argument("settingsFile", getSettingsFilePath()));
			arguments.add(new Command.Argument("distanceSetPoint", getDistanceSetPoint()));

			arguments.add(new Command.Argument(SampleMover.ScanMode.Reflectivity1.toString(), getReflectivityFilePath(SampleMover.ScanMode.Reflectivity1)));
			arguments.add(new Command.Argument(SampleMover.ScanMode.Reflectivity2.toString(), getReflectivityFilePath(SampleMover.ScanMode.Reflectivity2)));
			arguments.add(new Command.Argument(SampleMover.ScanMode.Reflectivity3.toString(), getReflectivityFilePath(SampleMover.ScanMode.Reflectivity3)));
			arguments.add(new Command.Argument(SampleMover.ScanMode.Reflectivity4.toString(), getReflectivityFilePath(SampleMover.ScanMode.Reflectivity4)));

			return arguments;		
		}

		public final String getSettingsFilePath() {			
			return BreezeProperties.getInstance().getCameraProperty(camera,"settingsFilePath",	
					"C:\\Users\\public\\HySpex\\hyspex_ftir.json");			
		}

		public String getReflectivityFilePath(SampleMover.ScanMode scanMode) {
			// Stored per camera type under the lower-cased enum name; for example, Reflectivity3
			// reads the key reflectivity3.
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, camera.getCameraType(), scanMode.name().toLowerCase(), "");
		}

		public final void setSettingsFilePath(File file) {			
			// Stores the absolute path as text; the panel calls this only with a non-null file.
			BreezeProperties.getInstance().setCameraProperty(camera,"settingsFilePath",file.getAbsolutePath());
		}

		public final int getDistanceSetPoint() {
			// Defaults to 190 cm, which is also the spinner's starting value when nothing is
			// stored.
			return BreezeProperties.getInstance().getCameraPropertyInt(camera, "distanceSetPoint", 190);

		}

		public final void setDistanceSetPoint(int distanceSetPoint) {
			// Written as text through RtDataFormat and read back by getCameraPropertyInt in
			// getDistanceSetPoint.
			BreezeProperties.getInstance().setCameraProperty(camera, "distanceSetPoint", RtDataFormat.toString(distanceSetPoint));
		}
	}

	@Override
	public void add(InformationPanel.InformationList informationList) {
		super.add(informationList);

		// Adds the settings path and the distance after the base class entries.
		informationList.add("Settings file", getSettings().getSettingsFilePath());
		informationList.add("Distance set point", RtDataFormat.toString(getSettings().getDistanceSetPoint()));
	}
}
