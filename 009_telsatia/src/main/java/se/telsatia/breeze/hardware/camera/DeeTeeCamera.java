/*
 * Defines a remote camera whose settings are stored per camera type in BreezeProperties, sent to
 * the server as command arguments and edited in a Swing settings panel. The inner DeeTeeSettings
 * reads each value with a built-in default, and each calibration setter stores the value and then
 * sends a CameraPropertyChanged event through the TcpManager singleton. getArguments builds one
 * argument list that serves both camera start-up and camera-name listing, and adds fixed
 * test-server arguments when the useServerCameraForTest property is set. That same flag also
 * decides hasShutter and autoChangeState. While connected, the settings panel drops the
 * connection-time fields but still shows the calibration and geometric-correction groups.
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
	 * The position in this list is the integer stored as spatialBinning and sent as the
	 * SpatialBinning argument, so the order must not change: "Summing every 2 pixels" is stored
	 * and sent as 2.
	 */
	private final List<String> availableBinningModes = Arrays.asList("No binning", "Averaging every 2 pixels",
			"Summing every 2 pixels", "Averaging every 4 pixels", "Summing every 4 pixels");

	public DeeTeeCamera() {
		this(TcpManager.getInstance());
	}

	public DeeTeeCamera(TcpManager tcpManager) {
	}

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
	public boolean hasShutter() {
		// A shutter is reported only in test-server mode, and the flag is read from the stored
		// property on each call, so a changed property takes effect without rebuilding the camera.
		return settings.useServerCameraForTest();
	}

	public static class Settings extends RemoteCameraTypeSettings {
		public Settings(RemoteCamera<DeeTeeSettings> camera) {
			super(camera);
		}
	}

	/**
	 * Each constant's name is written verbatim into CameraPropertyChanged events through toString,
	 * so renaming a constant changes the text the server receives.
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
		CenterPixel
	}

	/**
	 * Declared as a non-static inner class so that every property lookup can pass the enclosing
	 * DeeTeeCamera.this together with getCameraType() as the storage key.
	 */
	public class DeeTeeSettings extends RemoteCameraTypeSettings implements NetworkAdapterIPComboBoxInputField.NetworkAdapterIPSettings {
		public DeeTeeSettings(final RemoteCamera<DeeTeeSettings> camera) {
			super(camera);
		}

		@Override
		public String getHostIp() {
			return BreezeProperties.getInstance().getCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "hostIp", "127.0.0.1");
		}

		@Override
		public void setHostIp(String hostIp) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "hostIp", hostIp);
		}

		public int getSpatialBinning() {
			// Returns the list index rather than the label; the default 0 selects "No binning".
			return BreezeProperties.getInstance().getCameraTypePropertyInt(DeeTeeCamera.this, getCameraType(), "spatialBinning", 0);
		}

		public void setSpatialBinning(int binning) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "spatialBinning", "" + binning);
		}

		public int getBaseLineOffset() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(DeeTeeCamera.this, getCameraType(), "baseLineOffset", 52000);
		}

		public void setBaseLineOffset(int value) {
			// The value is saved before the event is sent, and the event carries that same value:
			// setBaseLineOffset(52100) stores "52100" and sends
			// CameraPropertyChanged:BaseLineOffset=52100.
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "baseLineOffset", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.BaseLineOffset, value);
		}

		public boolean isDynCalibration() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(DeeTeeCamera.this, getCameraType(), "dynCalEnable", false);
		}

		public void setDynCalibration(boolean value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalEnable", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalEnable, value);
		}

		public boolean useServerCameraForTest() {
			// Has no setter here, so test-server mode can only be switched through the stored
			// property.
			return BreezeProperties.getInstance().getCameraTypePropertyBool(DeeTeeCamera.this, getCameraType(), "useServerCameraForTest", false);
		}

		public int getLines() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(DeeTeeCamera.this, getCameraType(), "dynCalLines", 100);
		}

		public void setLines(int value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalLines", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalLines, value);
		}

		public double getThreshold() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(DeeTeeCamera.this, getCameraType(), "dynCalThreshold", 0.015);
		}

		public void setThreshold(double value) {
			// The double is stored through string concatenation, so setThreshold(0.02) stores
			// "0.02" and sends DynCalThreshold=0.02.
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalThreshold", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalThreshold, value);
		}

		public int getNumberOfBlockSaved() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(DeeTeeCamera.this, getCameraType(), "dynCalNbBlockSaved", 10);
		}

		public void setNumberOfBlockSaved(int value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "dynCalNbBlockSaved", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DynCalNbBlockSaved, value);
		}

		public boolean isGeoCorrEnable() {
			return BreezeProperties.getInstance().getCameraTypePropertyBool(DeeTeeCamera.this, getCameraType(), "geoCorrEnable", true);
		}

		public void setGeoCorrEnable(boolean value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "geoCorrEnable", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.GeoCorrEnable, value);
		}

		public double getSD() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(DeeTeeCamera.this, getCameraType(), "SD", 1160);
		}

		public void setSD(double value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "SD", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.SD, value);
		}

		public double getDLe() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(DeeTeeCamera.this, getCameraType(), "DLe", 36.411);
		}

		public void setDLe(double value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "DLe", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DLE, value);
		}

		public double getDHe() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(DeeTeeCamera.this, getCameraType(), "DHe", 40.6);
		}

		public void setDHe(double value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "DHe", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.DHE, value);
		}

		public double getCenterPixel() {
			return BreezeProperties.getInstance().getCameraTypePropertyDouble(DeeTeeCamera.this, getCameraType(), "CenterPixel", 458.5);
		}

		public void setCenterPixel(double value) {
			BreezeProperties.getInstance().setCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "CenterPixel", "" + value);
			sendCameraPropertyChangedEvent(DeeTeeEnum.CenterPixel, value);
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Appends to the list returned by the base class, so base arguments come first,
			// followed by HostIp and SpatialBinning, the optional test block and finally the
			// enum-keyed calibration values.
			List<Command.Argument> arrayList = super.getArguments();
			arrayList.add(new Command.Argument("HostIp", getHostIp()));
			arrayList.add(new Command.Argument("SpatialBinning", getSpatialBinning()));
			if (useServerCameraForTest()) {
				// The warning toast appears each time the list is built in test mode, which
				// includes calls made through getListCameraNamesArguments.
				ToastHandler.getInstance().showToast("USING TEST SERVER", Toast.IconType.Warning);
				arrayList.add(new Command.Argument("UseServerCameraForTest", "true"));
				arrayList.add(new Command.Argument("BroadCastPort", 9999));
				arrayList.add(new Command.Argument("BroadCastSendPort", 8888));
				arrayList.add(new Command.Argument("CommandPort", 7777));
				arrayList.add(new Command.Argument("FrameRate", 1000));
				final File customDataFolder = getTestDataFolder();
				// The three file-path arguments are added only when the configured folder exists;
				// otherwise the test server receives the ports and frame rate without any file
				// paths.
				if (customDataFolder.exists()) {
					arrayList.add(new Command.Argument("RawDataFilePath", new File(customDataFolder, "measurement.raw")));
					arrayList.add(
							new Command.Argument("DarkReferenceFilePath", new File(customDataFolder, "darkref_measurement.raw")));
					arrayList.add(new Command.Argument("WhiteReferenceFilePath", new File(customDataFolder, "whiteref_measurement.raw")));
				}
			}
			// These arguments are keyed by DeeTeeEnum constants, the same keys the setters use for
			// their change events.
			arrayList.add(new Command.Argument(DeeTeeEnum.BaseLineOffset, getBaseLineOffset()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DynCalEnable, isDynCalibration()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DynCalLines, getLines()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DynCalThreshold, getThreshold()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DynCalNbBlockSaved, getNumberOfBlockSaved()));
			arrayList.add(new Command.Argument(DeeTeeEnum.GeoCorrEnable, isGeoCorrEnable()));
			arrayList.add(new Command.Argument(DeeTeeEnum.SD, getSD()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DLE, getDLe()));
			arrayList.add(new Command.Argument(DeeTeeEnum.DHE, getDHe()));
			arrayList.add(new Command.Argument(DeeTeeEnum.CenterPixel, getCenterPixel()));

			return arrayList;
		}

		private File getTestDataFolder() {
			// Reads the TestDataFolder property on each call, with an empty default, and wraps it
			// in a File without checking it.
			return new File(BreezeProperties.getInstance().getCameraTypeProperty(DeeTeeCamera.this, getCameraType(), "TestDataFolder", ""));
		}

		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			// Camera-name listing gets the complete start-up argument list, including the
			// test-server block when that mode is on.
			return getArguments();
		}
	}

	@Override
	public void add(InformationPanel.InformationList list) {
		super.add(list);
		// The stored binning index must lie between 0 and 4, because List.get throws
		// IndexOutOfBoundsException for any other value.
		list.add("Spatial Binning", availableBinningModes.get(settings.getSpatialBinning()));
	}

	public static void sendCameraPropertyChangedEvent(DeeTeeEnum type, Object value) {
		// Builds the payload as "CameraPropertyChanged:" + constant name + "=" + value string, for
		// example CameraPropertyChanged:DynCalLines=200 after setLines(200).
		TcpManager.getInstance().sendEvent("Event", "CameraPropertyChanged:" + type.toString() + "=" + getValueString(value), 0);
	}

	private static String getValueString(Object value) {
		// For a Number input field the decimal comma is replaced with a period, so "1,5" becomes
		// "1.5"; every other value uses plain toString.
		if (value instanceof BreezeInputField.Number) {
			return value.toString().replace(",", ".");
		}
		return value.toString();
	}

	@Override
	public JComponent getCameraSettingsPanel(final BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(callback);
	}

	class SettingsPanel extends JPanel {
		public SettingsPanel(final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());
			// Camera type, network adapter and binning are offered only while disconnected, since
			// they are sent as start-up arguments rather than as change events.
			if (!isConnected()) {
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, camera -> {
				}));
				InputFieldHelper.addPanel(this, new NetworkAdapterIPComboBoxInputField(settings));

				// The combo shows the label of the stored index, and its listener stores the index
				// of the chosen label, so the two stay in step through availableBinningModes.
				final BreezeComboBoxInputField<String> binningInputField = new BreezeComboBoxInputField<>("Spatial Binning",
						availableBinningModes,
						availableBinningModes.get(settings.getSpatialBinning()),
						evt -> settings.setSpatialBinning(availableBinningModes.indexOf(evt)));
				binningInputField.setUnit(" ");
				binningInputField.setUnitLabelWidth(85);
				InputFieldHelper.addPanel(this, binningInputField);
			}
			// The calibration panels are shown while connected too, since their setters send change
			// events to the server.
			InputFieldHelper.addPanel(this, new CalibrationAdvancedPanel());
			InputFieldHelper.addPanel(this, new RecalibrationAdvancedPanel());

			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}

		private class CalibrationAdvancedPanel extends CollapsePanel {
			private final BreezeInputField.Number linesInputField;
			private final BreezeInputField.Number thresholdInputField;
			private final BreezeInputField.Number nbBlockSavedInputField;

			public CalibrationAdvancedPanel() {
				super("Calibration");

				// The base line offset stays editable regardless of the dynamic-calibration
				// checkbox, because it is not kept in any of the three fields that
				// updateFieldEnabled toggles.
				addPanel(new BreezeInputField.Number("Ob", "Base line offset", settings.getBaseLineOffset(), ""),
						evt -> settings.setBaseLineOffset(evt.getValueInt()));

				// Toggling the checkbox both persists the flag, which sends its event, and enables
				// or disables the three dependent fields.
				addPanel(new BreezeCheckBoxInputField("Dynamic Calibration", settings.isDynCalibration(), value -> {
					settings.setDynCalibration(value);
					updateFieldEnabled(value);
				}));
				addPanel(linesInputField = new BreezeInputField.Number("Lines", "Number of lines", settings.getLines(), ""),
						evt -> settings.setLines(evt.getValueInt()));
				addPanel(thresholdInputField = new BreezeInputField.Number("Threshold", "Threshold", settings.getThreshold(), ""),
						evt -> settings.setThreshold(evt.getValue()));
				addPanel(nbBlockSavedInputField = new BreezeInputField.Number("Blocks", "Number of block saved", settings.getNumberOfBlockSaved(), ""),
						evt -> settings.setNumberOfBlockSaved(evt.getValueInt()));

				// Runs after all three fields are assigned, so the initial enabled state matches
				// the stored dynamic-calibration flag.
				updateFieldEnabled(settings.isDynCalibration());
			}

			/**
			 * Only the lines, threshold and blocks fields are affected; the checkbox itself always
			 * stays enabled so the user can switch the feature back on.
			 */
			private void updateFieldEnabled(boolean enable) {
				linesInputField.setEnabled(enable);
				thresholdInputField.setEnabled(enable);
				nbBlockSavedInputField.setEnabled(enable);
			}
		}

		private class RecalibrationAdvancedPanel extends CollapsePanel {
			private final List<BreezeInputField> fields = new ArrayList<>();

			public RecalibrationAdvancedPanel() {
				super("Geometric correction");
				// Added through addPanel rather than add, so the checkbox is kept out of fields
				// and is never disabled by its own toggle.
				addPanel(new BreezeCheckBoxInputField("Enable", settings.isGeoCorrEnable(), (value) -> {
					settings.setGeoCorrEnable(value);
					updateFieldEnabled(value);
				}));
				// getValueFloat is widened to double for the setter, so stored values are limited
				// to float precision.
				add(new BreezeInputField.Number("SD", "Source to detector surface distance", settings.getSD(), "mm"),
						evt -> settings.setSD(evt.getValueFloat()));
				add(new BreezeInputField.Number("DLe", "Detector surface to diode array LE distance", settings.getDLe(), "mm"),
						evt -> settings.setDLe(evt.getValueFloat()));
				add(new BreezeInputField.Number("DHe", "Detector surface to diode array HE distance", settings.getDHe(), "mm"),
						evt -> settings.setDHe(evt.getValueFloat()));
				add(new BreezeInputField.Number("Center pixel", "Sensor pixel number corresponding to the center of the beam", settings.getCenterPixel(), "pixel"),
						evt -> settings.setCenterPixel(evt.getValueFloat()));

				// Sets the four distance and pixel fields to match the stored geometric-correction
				// flag once they have all been registered.
				updateFieldEnabled(settings.isGeoCorrEnable());
			}

			// Adds the field and keeps it so it can be enabled/disabled together with the others
			public void add(BreezeInputField inputField, TextActionEvent.TextActionListener listener) {
				super.addPanel(inputField, listener);
				fields.add(inputField);
			}

			private void updateFieldEnabled(boolean enable) {
				// Only fields registered through add are toggled here.
				for (BreezeInputField field : fields) {
					field.setEnabled(enable);
				}
			}
		}
	}

	@Override
	public boolean autoChangeState() {
		// Automatic state change, like the shutter, is tied to test-server mode.
		return settings.useServerCameraForTest();
	}

	@Override
	public boolean hasWhiteReference() {
		// Always true, regardless of test mode or connection.
		return true;
	}
}
