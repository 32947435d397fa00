/*
 * Describes a remote camera fed by a data server that listens on a TCP port, with the frame layout
 * described entirely by the user. Port, width, band count, band names, data size and max signal
 * are stored as per-camera-type properties, and getArguments sends them to the server. The
 * settings panel can only edit these while disconnected. An Import button fills width, band count
 * and band names from an Envi header file by triggering the same field listeners used for typed
 * input. The capability overrides report no shutter, no white reference, no reference use when
 * recording, a fixed view, linked frame rate and integration time, and automatic state changes.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class TelsatiaDataServerCamera extends RemoteCamera<TelsatiaDataServerCamera.DataServerCameraSettings> implements StateCamera {

	@Override
	public boolean isFrameRateAndIntegrationTimeConnected() {
		return true;
	}

	@Override
	protected DataServerCameraSettings createSettings() {
		return new DataServerCameraSettings(this);
	}

	@Override
	public boolean canChangeView() {
		return false;
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(frame, callback);
	}

	@Override
	public String getDeviceName() {
		return "DataServerCamera";
	}

	@Override
	public boolean autoChangeState() {
		return true;
	}

	@Override
	public String toString() {
		return "Telsatia Data Server";
	}

	@Override
	public void add(InformationPanel.InformationList list) {
		super.add(list);
		list.add("Port", getSettings().getPort());
		list.add("Data size", getSettings().getDataSize());
	}

	@Override
	public boolean hasShutter() {
		return false;
	}

	@Override
	public boolean hasWhiteReference() {
		return false;
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return false;
	}

	/**
	 * Each getter and setter pair maps to one camera-type property key, so values survive restarts
	 * and are read fresh each time arguments are built.
	 */
	public static class DataServerCameraSettings extends RemoteCameraTypeSettings {

		public DataServerCameraSettings(RemoteCamera<DataServerCameraSettings> camera) {
			super(camera);
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Width, Height, Wavelength, MaxSignal and DataSize describe the incoming frames;
			// Height is the band count stored under the "height" key.
			List<Command.Argument> arguments = super.getArguments();
			arguments.add(new Command.Argument("Port", getPort()));
			arguments.add(new Command.Argument("Width", getWidth()));
			arguments.add(new Command.Argument("Height", getHeight2()));
			arguments.add(new Command.Argument("Wavelength", getWavelength()));
			arguments.add(new Command.Argument("MaxSignal", getMaxSignal()));
			arguments.add(new Command.Argument("DataSize", getDataSize()));
			return arguments;
		}

		public final String getPort() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "port", "");
		}

		public final void setPort(String value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "port", value);
		}

		/**
		 * Non-numeric or missing values fall back to 100 through getCameraTypePropertyInt.
		 */
		public final int getWidth() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "width", 100);
		}

		public final void setWidth(int value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "width", String.valueOf(value));
		}

		public final int getHeight2() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "height", 100);
		}

		public final void setHeight2(int value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "height", String.valueOf(value));
		}

		public final String getWavelength() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "wavelength", "");
		}

		public final void setWavelength(String value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "wavelength", value);
		}

		public final int getMaxSignal() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "maxSignal", 1);
		}

		public final void setMaxSignal(int value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "maxSignal", String.valueOf(value));
		}

		/**
		 * Stored as the combo box's plain text, one of Byte, Short, Float or Double, with Float as
		 * the default.
		 */
		public final String getDataSize() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "dataSize", "Float");
		}

		public final void setDataSize(String value) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "dataSize", value);
		}
	}

	/**
	 * Fixed label width 170 matches the width SettingsPanel.addPanel gives the other fields, so
	 * all labels line up.
	 */
	private static class DataSizeComboBox extends BreezeComboBoxInputField<String> {
		public DataSizeComboBox(String selectedItem, final BreezeComboBoxInputField.SelectionChangedListener<String> listener) {
			super("Data size", List.of("Byte", "Short", "Float", "Double"), selectedItem, listener);
			setFormat(BreezeInputFieldHelper.Format.OneRow);
			setLabelWidth(170);
			setUnit("");
		}
	}

	private class SettingsPanel extends JPanel {

		/**
		 * These fields are kept so the Import action can set them. They are only assigned while
		 * disconnected, the same branch that creates the Import button.
		 */
		private BreezeInputField.Number widthField;
		private BreezeInputField.Number heightField;
		private BreezeInputField wavelengthField;

		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());
			if (!isConnected()) {
				// The type-change listener is empty, so picking a camera type triggers nothing
				// further here.
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, type -> {
				}));

				// Each field writes straight to its property and then reloads the information
				// list, which shows port and data size.
				addPanel(new BreezeInputField("TCP listen port", settings.getPort(), "", event -> {
					settings.setPort(event.getText());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));

				addPanel(widthField = new BreezeInputField.Number("Width (pixels)", settings.getWidth(), "", event -> {
					settings.setWidth(event.getValueInt());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));

				addPanel(heightField = new BreezeInputField.Number("Number of bands (height)", settings.getHeight2(), "", event -> {
					settings.setHeight2(event.getValueInt());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));

				addPanel(wavelengthField = new BreezeInputField("Band names", settings.getWavelength(), "", event -> {
					settings.setWavelength(event.getText());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));

				InputFieldHelper.addPanel(this, new DataSizeComboBox(settings.getDataSize(), settings::setDataSize));

				// This field doesn't reload the information list; max signal is not among the
				// values add() shows.
				addPanel(new BreezeInputField.Number("Max signal", settings.getMaxSignal(), "", event -> {
					settings.setMaxSignal(event.getValueInt());
				}, BreezeInputFieldHelper.Format.OneRow));

				BreezeLabel importLabel = new BreezeLabel("If you have an Envi image header specifying the format you want to use, you can import settings from its header file:");
				importLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
				InputFieldHelper.addPanel(this, importLabel, true, new Insets(10, 0, 0, 0));

				InputFieldHelper.addPanel(this, EntryMainHelper.createSmallTextButton("Import", () -> {
					jopensaveDialog browseDialog = new jopensaveDialog("Select header file", frame);
					browseDialog.setMultiSelectionEnabled(true);
					browseDialog.setCurrentDirectory(WorkspaceManager.getWorkspaceFolder());
					browseDialog.addExtension("hdr", "Envi header file");
					// Only the single selected file is read, through getSelectedFile.
					if (browseDialog.openshow()) {
						RawHeader header = new RawHeader(browseDialog.getSelectedFile());
						// setValueAndTrigger fires each field's listener, so imported values reach
						// the settings exactly as typed input would.
						widthField.setValueAndTrigger(header.pixelWidth().value);
						heightField.setValueAndTrigger(header.bandCount().value);
						wavelengthField.setTextAndTrigger(header.bandNames().toWavelength());

						callback.reloadInformation();
					}
				}), false, null);
			}

			InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));

			setOpaque(false);
		}

		/**
		 * Applies the shared 170-pixel label width before adding, so rows align with the data size
		 * combo box.
		 */
		public void addPanel(BreezeInputField panel) {
			panel.setLabelWidth(170);
			InputFieldHelper.addPanel(this, panel);
		}

		private class AdvancedPanel extends CollapsePanel {
			public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
				super("Advanced");
				// Once connected, this collapse panel has no fields, because mirror line and
				// offset can't be changed on a running stream.
				if (!isConnected()) {
					addPanel(new Camera.MirrorLineInputField(settings));
					addPanel(new Camera.OffsetInputField(frame, TelsatiaDataServerCamera.this, callback));
				}
			}
		}
	}
}
