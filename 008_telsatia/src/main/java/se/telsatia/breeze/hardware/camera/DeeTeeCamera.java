/*
 * Drives a remote camera whose settings are read from and written to BreezeProperties under keys
 * scoped to this camera and its current camera type, with a default returned when a key is unset.
 * Calibration and geometric-correction setters first store the value and then broadcast a
 * CameraPropertyChanged event through TcpManager, so changes reach a running camera without a
 * restart. getArguments gathers every setting into the command argument list. SettingsPanel builds
 * the Swing editor: connection fields only while disconnected, and the two collapsible calibration
 * panels in every case, with field listeners that call those setters. The test-server flag turns
 * on shutter and automatic state change and adds fixed ports and test files to the arguments.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.component.NetworkAdapterIPComboBoxInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class DeeTeeCamera extends RemoteCamera<DeeTeeCamera.DeeTeeSettings> implements StateCamera {
	
	/**
	 * The stored spatialBinning integer is an index into this list, so reordering entries changes
	 * what a stored value means. A stored value outside 0..4 makes get throw
	 * IndexOutOfBoundsException in add and in SettingsPanel.
	 */
	private final List<String> availableBinningModes = Arrays.asList("No binning",
			"Averaging every 2 pixels", "Summing every 2 pixels",
			"Averaging every 4 pixels", "Summing every 4 pixels");

	@Override
	protected DeeTeeSettings createSettings() {
		return new DeeTeeSettings(this);
	}
	
	@Override
	public String toString() {
		return "Detection Technology";
	}

	@Override
	public String getXmlNodeName() {
		return "DetectionTechnology";
	}

	@Override
	public String getDeviceName() {
		return "DeeTeeCamera";
	}
	
	@Override
	public boolean hasWhiteReference() {
		return true;
	}
	
	@Override
	public boolean hasShutter() {
		// Shutter support and autoChangeState both follow the test-server setting, so they are
		// true only when useServerCameraForTest is enabled.
		return settings.useServerCameraForTest();
	}
	
	@Override
	public boolean autoChangeState() {
		return settings.useServerCameraForTest();
	}
	
	@Override
	public void add(InformationPanel.InformationList list) {
		super.add(list);
		// The label is looked up by stored index; for example a stored 2 shows "Summing every 2
		// pixels".
		list.add("Spatial Binning", availableBinningModes.get(settings
				.getSpatialBinning()));
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame,
			Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(callback);
	}

	/**
	 * Inner, non-static class, so every property lookup passes DeeTeeCamera.this as the owner
	 * together with the current camera type. A different camera type therefore reads its own set
	 * of values and defaults.
	 */
	public class DeeTeeSettings extends RemoteCameraTypeSettings<DeeTeeSettings>
			implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings {
		
		public DeeTeeSettings(final RemoteCamera<DeeTeeSettings> camera) {
			super(camera);
	    }

		@Override
		public String getHostIp() {
			// Falls back to the loopback address when no host has been configured for this camera
			// type.
			return BreezeProperties.getInstance().getCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "hostIp", "127.0.0.1");
		}

		@Override
		public void setHostIp(String hostIp) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "hostIp", hostIp);
		}

		public int getSpatialBinning() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(
					DeeTeeCamera.this, getCameraType(), "spatialBinning", 0);
		}

		public void setSpatialBinning(int spatialBinning) {
			// Stored as a string and parsed back by getCameraTypePropertyInt. No change event is
			// sent, so the value only reaches the camera through getArguments.
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "spatialBinning",
							spatialBinning + "");
		}

		public int getBaseLineOffset() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(
					DeeTeeCamera.this, getCameraType(), "baseLineOffset", 52000);
		}

		public void setBaseLineOffset(int baseLineOffset) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "baseLineOffset",
							baseLineOffset + "");
			// The event goes out after the property is stored; for example
			// setBaseLineOffset(52000) sends "CameraPropertyChanged:BaseLineOffset=52000".
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.BaseLineOffset, baseLineOffset);
		}

		public boolean isDynCalibration() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(
					DeeTeeCamera.this, getCameraType(), "dynCalEnable", false);
		}

		public void setDynCalibration(boolean dynCalibration) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalEnable",
							dynCalibration + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalEnable, dynCalibration);
		}

		/**
		 * No setter exists in this class, so this flag is only changed through the properties
		 * themselves.
		 */
		public boolean useServerCameraForTest() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(
					DeeTeeCamera.this, getCameraType(), "useServerCameraForTest",
					false);
		}

		public int getLines() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(
					DeeTeeCamera.this, getCameraType(), "dynCalLines", 100);
		}

		public void setLines(int lines) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this,
					getCameraType(), "dynCalLines", lines + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalLines, lines);
		}

		public double getThreshold() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(
					DeeTeeCamera.this, getCameraType(), "dynCalThreshold", 0.015);
		}

		/**
		 * Double concatenation uses Double.toString, which always writes a decimal point
		 * regardless of locale; 0.015 is stored and sent as "0.015".
		 */
		public void setThreshold(double threshold) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalThreshold",
							threshold + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalThreshold, threshold);
		}

		public int getNumberOfBlockSaved() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(
					DeeTeeCamera.this, getCameraType(), "dynCalNbBlockSaved", 10);
		}

		public void setNumberOfBlockSaved(int numberOfBlockSaved) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(),
							"dynCalNbBlockSaved", numberOfBlockSaved + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalNbBlockSaved, numberOfBlockSaved);
		}

		public boolean isGeoCorrEnable() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(
					DeeTeeCamera.this, getCameraType(), "geoCorrEnable", true);
		}

		public void setGeoCorrEnable(boolean geoCorrEnable) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "geoCorrEnable",
							geoCorrEnable + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.GeoCorrEnable, geoCorrEnable);
		}

		public double getSD() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(
					DeeTeeCamera.this, getCameraType(), "SD", 1160.0);
		}

		public void setSD(double sD) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this,
					getCameraType(), "SD", sD + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.SD, sD);
		}

		public double getDLe() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(
					DeeTeeCamera.this, getCameraType(), "DLe", 36.411);
		}

		public void setDLe(double dLe) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this,
					getCameraType(), "DLe", dLe + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DLE, dLe);
		}

		public double getDHe() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(
					DeeTeeCamera.this, getCameraType(), "DHe", 40.6);
		}

		public void setDHe(double dHe) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this,
					getCameraType(), "DHe", dHe + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.DHE, dHe);
		}

		public double getCenterPixel() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(
					DeeTeeCamera.this, getCameraType(), "CenterPixel", 458.5);
		}

		public void setCenterPixel(double centerPixel) {
			BreezeProperties
					.getInstance()
					.setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "CenterPixel",
							centerPixel + "");
			DeeTeeCamera.sendCameraPropertyChangedEvent(DeeTeeEnum.CenterPixel, centerPixel);
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Appends to the list returned by the superclass, so that list must accept add.
			final List<Command.Argument> args = super.getArguments();
			args.add(new Command.Argument("HostIp", getHostIp()));
			args.add(new Command.Argument("SpatialBinning", getSpatialBinning()));
			// The toast shows every time arguments are built with the flag on, and
			// getListCameraNamesArguments also builds them.
			if (useServerCameraForTest()) {
				ToastHandler.getInstance().showToast("USING TEST SERVER",
						Toast.IconType.Warning);
				args.add(new Command.Argument("UseServerCameraForTest", "true"));
				args.add(new Command.Argument("BroadCastPort", 9999));
				args.add(new Command.Argument("BroadCastSendPort", 8888));
				args.add(new Command.Argument("CommandPort", 7777));
				args.add(new Command.Argument("FrameRate", 1000));
				File testDataFolder = getTestDataFolder();
				// The three file paths are added only when the folder exists; otherwise the test
				// server gets just the fixed ports and frame rate.
				if (testDataFolder.exists()) {
					args.add(new Command.Argument("RawDataFilePath", new File(
							testDataFolder, "measurement.raw")));
					args.add(new Command.Argument("DarkReferenceFilePath", new File(
							testDataFolder, "darkref_measurement.raw")));
					args.add(new Command.Argument("WhiteReferenceFilePath", new File(
							testDataFolder, "whiteref_measurement.raw")));
				}
			}
			// Calibration arguments are keyed by the same DeeTeeEnum constants used in change
			// events, so start-up values and live updates refer to the same settings.
			args.add(new Command.Argument(DeeTeeEnum.BaseLineOffset, getBaseLineOffset()));
			args.add(new Command.Argument(DeeTeeEnum.DynCalEnable, isDynCalibration()));
			args.add(new Command.Argument(DeeTeeEnum.DynCalLines, getLines()));
			args.add(new Command.Argument(DeeTeeEnum.DynCalThreshold, getThreshold()));
			args.add(new Command.Argument(DeeTeeEnum.DynCalNbBlockSaved, getNumberOfBlockSaved()));
			args.add(new Command.Argument(DeeTeeEnum.GeoCorrEnable, isGeoCorrEnable()));
			args.add(new Command.Argument(DeeTeeEnum.SD, getSD()));
			args.add(new Command.Argument(DeeTeeEnum.DLE, getDLe()));
			args.add(new Command.Argument(DeeTeeEnum.DHE, getDHe()));
			args.add(new Command.Argument(DeeTeeEnum.CenterPixel, getCenterPixel()));
			return args;
		}
		
		private File getTestDataFolder() {
			return new File(BreezeProperties.getInstance().getCameraTypeProperty(
				DeeTeeCamera.this, getCameraType(), "TestDataFolder", ""));
		}
		
		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			// Listing camera names sends the full argument list, including the test-server entries
			// when that flag is set.
			return getArguments();
		}
	}
	
	/**
	 * Constant names are sent verbatim via toString in change events, so renaming one changes the
	 * text the receiver sees.
	 */
	public enum DeeTeeEnum {
		BaseLineOffset,
		DynCalEnable,
		DynCalLines,
		DynCalThreshold,
		DynCalNbBlockSaved,
		GeoCorrEnable,
		SD,
		DLE,
		DHE,
		CenterPixel,
	}
	
	/**
	 * The message text has the form "CameraPropertyChanged:<name>=<value>" and is sent as an
	 * "Event".
	 */
	public static void sendCameraPropertyChangedEvent(DeeTeeEnum name, Object value) {
		TcpManager.getInstance().sendEvent("Event",
				"CameraPropertyChanged:" + name.toString() + "=" + getValueString(value), 0);
	}
	
	private static String getValueString(Object value) {
		if (value instanceof BreezeInputField.Number)
			// Use decimal point instead of decimal comma
			return value.toString().replace(",", ".");
		// Values from the setters are boxed primitives, so their own toString applies; Boolean
		// true gives "true" and Integer 10 gives "10".
		return value.toString();
	}

	/**
	 * Reads and writes the outer camera's settings; the fields hold their initial values from
	 * construction and are not refreshed afterwards.
	 */
	class SettingsPanel extends JPanel {

		public SettingsPanel(final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());
			
			// Camera type, network adapter and binning are editable only while disconnected,
			// because they reach the camera only through start-up arguments.
			if (!isConnected()) {
				// The empty listener means a camera-type change triggers nothing extra in this
				// panel.
				final CameraType.CameraTypeInputField field = new CameraType.CameraTypeInputField(callback, settings, (e) -> {});
				InputFieldHelper.addPanel(this, field);
				
				// Selecting a network adapter reloads the camera-type field from settings so that
				// it reflects the new host.
				InputFieldHelper.addPanel(this, new NetworkAdapterIPComboBoxInputField(settings,
						() -> field.reload(settings)));
	
				// The initial selection is the stored index, and the listener stores indexOf the
				// chosen label; for example "Averaging every 4 pixels" is saved as 3.
				final BreezeComboBoxInputField field2 = new BreezeComboBoxInputField<String>(
						"Spatial Binning", availableBinningModes, availableBinningModes
								.get(settings.getSpatialBinning()),
						(e) -> settings.setSpatialBinning(availableBinningModes.indexOf(e)));
				field2.setUnit(" ");
				field2.setUnitLabelWidth(85);
				InputFieldHelper.addPanel(this, field2);
			}
			
			// The calibration panels are shown while connected too, since their setters send live
			// change events.
			InputFieldHelper.addPanel(this, new CalibrationAdvancedPanel());
			InputFieldHelper.addPanel(this, new RecalibrationAdvancedPanel());
			
			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}

		@SuppressWarnings("unchecked")
		private class CalibrationAdvancedPanel extends CollapsePanel {
			/**
			 * Kept as fields so that the dynamic-calibration checkbox can enable or disable them
			 * together.
			 */
			private final BreezeInputField.Number linesInputField;
			private final BreezeInputField.Number thresholdInputField;
			private final BreezeInputField.Number nbBlockSavedInputField;
			
			public CalibrationAdvancedPanel() {
				super("Calibration");
				addPanel(new BreezeInputField.Number("Ob", "Base line offset", settings.getBaseLineOffset(), ""),
						(e) -> settings.setBaseLineOffset(e.getValueInt()));
				addPanel(new BreezeCheckBoxInputField("Dynamic Calibration",
						settings.isDynCalibration(), (b) -> {
							settings.setDynCalibration(b);
							// The setter runs first, so the event is sent before the dependent
							// fields change state.
							updateFieldEnabled(b);
						}));
				addPanel(linesInputField = new BreezeInputField.Number("Lines", "Number of lines", settings.getLines(), ""),
						(e) -> settings.setLines(e.getValueInt()));
				addPanel(thresholdInputField = new BreezeInputField.Number("Threshold", "Threshold", settings.getThreshold(), ""),
						(e) -> settings.setThreshold(e.getValue()));
				addPanel(nbBlockSavedInputField = new BreezeInputField.Number("Blocks", "Number of block saved", settings.getNumberOfBlockSaved(), ""),
						(e) -> settings.setNumberOfBlockSaved(e.getValueInt()));
				// Sets the starting state from the stored flag; with the default false the three
				// fields start disabled.
				updateFieldEnabled(settings.isDynCalibration());
			}
			
			private void updateFieldEnabled(boolean enabled) {
				linesInputField.setEnabled(enabled);
				thresholdInputField.setEnabled(enabled);
				nbBlockSavedInputField.setEnabled(enabled);
			}
		}
		
		/**
		 * Value fields go through the local add so that they are tracked, while the Enable
		 * checkbox uses addPanel directly, is left out of fields and therefore stays enabled.
		 */
		private class RecalibrationAdvancedPanel extends CollapsePanel {
			private final List<BreezeInputField> fields = new ArrayList<BreezeInputField>();
					
			public RecalibrationAdvancedPanel() {
				super("Geometric correction");

				addPanel(new BreezeCheckBoxInputField("Enable",
						settings.isGeoCorrEnable(), (b) -> {
							settings.setGeoCorrEnable(b);
							updateFieldEnabled(b);
						}));
				
				add(new BreezeInputField.Number("SD", "Source to detector surface distance",
						settings.getSD(), "mm"),
						(e) -> settings.setSD(e.getValueFloat()));
				add(new BreezeInputField.Number("DLe", "Detector surface to diode array LE distance",
						settings.getDLe(), "mm"),
						(e) -> settings.setDLe(e.getValueFloat()));
				add(new BreezeInputField.Number("DHe", "Detector surface to diode array HE distance",
						settings.getDHe(), "mm"),
						(e) -> settings.setDHe(e.getValueFloat()));
				add(new BreezeInputField.Number("Center pixel",
						"Sensor pixel number corresponding to the center of the beam",
						settings.getCenterPixel(), "pixel"),
						(e) -> settings.setCenterPixel(e.getValueFloat()));
				
				// With the default of true, the geometric fields start enabled.
				updateFieldEnabled(settings.isGeoCorrEnable());
			}
			
			/** Adds the field to the panel and keeps it so that it can be enabled or disabled together with the others. */
			public void add(BreezeInputField field, TextActionEvent.TextActionListener listener) {
				// Delegates placement and listener wiring to CollapsePanel, then records the field
				// for updateFieldEnabled.
				super.addPanel(field, listener);
				fields.add(field);
			}

			/**
			 * Only fields registered through add are toggled.
			 */
			private void updateFieldEnabled(boolean enabled) {
				for (BreezeInputField field : fields)
					field.setEnabled(enabled);
			}
		}

	}

}
