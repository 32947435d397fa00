/*
 * Configures a camera fed by a data server that listens on a TCP port, with every geometry and
 * format setting stored per camera type in BreezeProperties. DataServerCameraSettings reads these
 * values with defaults and turns them into TCP command arguments. The settings panel, editable
 * only while disconnected, writes each field back as soon as it changes and mostly asks the
 * callback to refresh the information view. An Import button fills width, band count, band names
 * and RGB bands from an ENVI header by triggering the same field listeners, so imported values are
 * saved exactly like typed ones. The information panel shows port, data size, capture type and,
 * for snapshots, the frame count.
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
import se.telsatia.breeze.frontend.common.swing.BreezeFieldInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class TelsatiaDataServerCamera extends RemoteCamera<TelsatiaDataServerCamera.DataServerCameraSettings> implements StateCamera {
	
	public static class DataServerCameraSettings extends RemoteCameraTypeSettings<DataServerCameraSettings> {

		public DataServerCameraSettings(RemoteCamera<DataServerCameraSettings> camera) {
			super(camera);
		}

		@Override
		public List<Command.Argument> getArguments() {
			List<Command.Argument> list = super.getArguments();
			list.add(new Command.Argument("Port", getPort()));
			Camera.CameraCaptureType captureType = getCaptureType();
			list.add(new Command.Argument("CaptureType", captureType));
			list.add(new Command.Argument("Width", getPixelWidth()));
			list.add(new Command.Argument("Height", getBandCount()));
			if (captureType.equals(Camera.CameraCaptureType.Snapshot)) {
				list.add(new Command.Argument("Frames", getFrameCount()));
			}
			list.add(new Command.Argument("Wavelength", getWavelength()));
			list.add(new Command.Argument("MaxSignal", getMaxSignal()));
			list.add(new Command.Argument("DataSize", getDataSize()));
			
			return list;
		}
		
		public final String getPort() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "port", "");
		}
		
		public final void setPort(String port) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "port", port);
		}
		
		/**
		 * Unset values fall back to defaults: width 100, band count 100, frames 100, max signal 1
		 * and data size "Float".
		 */
		public final int getPixelWidth() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "width", 100);
		}

		public final void setPixelWidth(int pixelWidth) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "width", String.valueOf(pixelWidth));
		}

		/**
		 * The band count is stored under the "height" key, the same name used for the Height
		 * command argument, so the getter and setter must both keep using that key.
		 */
		public final int getBandCount() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "height", 100);
		}

		public final void setBandCount(int bandCount) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "height", String.valueOf(bandCount));
		}
		
		public final int getFrameCount() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "frames", 100);
		}

		public final void setFrameCount(int frameCount) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "frames", String.valueOf(frameCount));
		}
		
		public final String getWavelength() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "wavelength", "");
		}

		public final void setWavelength(String wavelength) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "wavelength", wavelength);
		}
		
		public final int getMaxSignal() {
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "maxSignal", 1);
		}

		public final void setMaxSignal(int maxSignal) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "maxSignal", String.valueOf(maxSignal));
		}
		
		public final String getDataSize() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "dataSize", "Float");
		}

		public final void setDataSize(String dataSize) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "dataSize", dataSize);
		}
	}
	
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

	private static class DataSizeComboBox extends BreezeComboBoxInputField<String> {

		public DataSizeComboBox(String dataSize, BreezeComboBoxInputField.SelectionChangedListener<String> selectionChangedListener) {
			// These four names are the only choices offered; the stored value is passed as the
			// initial selection.
			super("Data size", List.of("Byte", "Short", "Float", "Double"), dataSize, selectionChangedListener);
			setFormat(BreezeInputFieldHelper.Format.OneRow);
			// 170 matches the label width that SettingsPanel.addPanel applies, so this row lines
			// up with the rows added through it.
			setLabelWidth(170);
			setUnit("");
		}
	}

	private class SettingsPanel extends JPanel {
		private BreezeInputField.Number widthField;
		private BreezeInputField.Number heightField;
		private BreezeInputField wavelengthField;
		private BreezeInputField.Number framesField;
		private RgbUsbCamera.CaptureTypeInputField captureTypeField;
		private RgbBandsInputField rgbBandsField;

		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());

			// Editable fields exist only while disconnected. The Advanced panel is added in both
			// states, but it checks the connection itself and stays empty when connected.
			if (!isConnected()) {

				// The type field's listener does nothing here, because no other field depends on
				// the camera type.
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, (cameraType) -> {
				}));

				addPanel(new BreezeInputField("TCP listen port", settings.getPort(), "", (value) -> {
					settings.setPort(value.getText());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));
				
				// Whenever the capture type changes, the frames field is re-enabled for Snapshot
				// and disabled otherwise, and the information view is refreshed.
				addPanel(captureTypeField = new RgbUsbCamera.CaptureTypeInputField(TelsatiaDataServerCamera.this, settings, () -> {
					// Update frame enabled state
					framesField.setEnabled(getCaptureType().equals(Camera.CameraCaptureType.Snapshot));
					callback.reloadInformation();
				}));
				// The capture type has no unit, so the unit label is hidden.
				captureTypeField.getUnitLabel().setVisible(false);

				addPanel(widthField = new BreezeInputField.Number("Width (pixels)", settings.getPixelWidth(), "", (value) -> {
					settings.setPixelWidth(value.getValueInt());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));
				addPanel(heightField = new BreezeInputField.Number("Number of bands (height)", settings.getBandCount(), "", (value) -> {
					settings.setBandCount(value.getValueInt());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));
				addPanel(framesField = new BreezeInputField.Number("Frames (snapshot)", settings.getFrameCount(), "", (value) -> {
					settings.setFrameCount(value.getValueInt());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));
				// Only enabled for snapshot capture
				framesField.setEnabled(getCaptureType().equals(Camera.CameraCaptureType.Snapshot));

				addPanel(wavelengthField = new BreezeInputField("Band names", settings.getWavelength(), "", (value) -> {
					settings.setWavelength(value.getText());
					callback.reloadInformation();
				}, BreezeInputFieldHelper.Format.OneRow));
				
				// Unlike most fields, changing the RGB bands saves the setting without refreshing
				// the information view.
				addPanel(rgbBandsField = new RgbBandsInputField(frame, settings.getRgbBands(), (value) -> {
					settings.setRgbBands(value.getText());
				}));

				// This is added through InputFieldHelper directly rather than addPanel; its 170
				// label width comes from the DataSizeComboBox constructor.
				InputFieldHelper.addPanel(this, new DataSizeComboBox(settings.getDataSize(), settings::setDataSize));
				// Max signal is also saved without refreshing the information view.
				addPanel(new BreezeInputField.Number("Max signal", settings.getMaxSignal(), "", (value) -> settings.setMaxSignal(value.getValueInt()),
						BreezeInputFieldHelper.Format.OneRow));

				BreezeLabel label = new BreezeLabel(
						"If you have an Envi image header specifying the format you want to use, you can import settings from its header file:");
				label.setFont(new Font("Tahoma", Font.PLAIN, 14));
				InputFieldHelper.addPanel(this, label, true, new Insets(10, 0, 0, 0));

				// Imports values from a chosen .hdr file, starting in the workspace folder.
				// Nothing changes if the dialog is cancelled.
				InputFieldHelper.addPanel(this, EntryMainHelper.createSmallTextButton("Import", () -> {
					jopensaveDialog openSaveDialog = new jopensaveDialog("Select header file", frame);
					openSaveDialog.setMultiSelectionEnabled(true);
					openSaveDialog.setCurrentDirectory(WorkspaceManager.getWorkspaceFolder());
					openSaveDialog.addExtension("hdr", "Envi header file");
					if (openSaveDialog.openshow()) {
						RawHeader rawHeader = new RawHeader(openSaveDialog.getSelectedFile());
						// The AndTrigger setters run each field's listener, so the header values
						// are written to settings just as if they had been typed in.
						widthField.setValueAndTrigger(rawHeader.pixelWidth().value);
						heightField.setValueAndTrigger(rawHeader.bandCount().value);
						wavelengthField.setTextAndTrigger(rawHeader.bandNames().toWavelength());
						// RgbBandsInputField is a composite, so its text is set through the inner
						// input field.
						rgbBandsField.getInputField().setTextAndTrigger(rawHeader.rgbBands().toCommaSeparatedString());
						callback.reloadInformation();
					}
				}), false, null);
			}

			InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));

			setOpaque(false);
		}

		public void addPanel(JComponent jComponent) {
			// Fields that implement BreezeFieldInterface get a 170 label width directly; an
			// RgbBandsInputField gets it through its inner field; any other component is added
			// unchanged.
			if (jComponent instanceof BreezeFieldInterface) {
				((BreezeFieldInterface) jComponent).setLabelWidth(170);
			} else if (jComponent instanceof RgbBandsInputField) {
				((RgbBandsInputField) jComponent).getInputField().setLabelWidth(170);
			}
			InputFieldHelper.addPanel(this, jComponent);
		}

		private class AdvancedPanel extends CollapsePanel {

			public AdvancedPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
				super("Advanced");
				// The Advanced panel checks the connection state itself, so it is empty when the
				// outer panel is built for a connected camera.
				if (!TelsatiaDataServerCamera.this.isConnected()) {
					addPanel(new Camera.MirrorLineInputField(TelsatiaDataServerCamera.this.settings));
					addPanel(new Camera.OffsetInputField(frame, TelsatiaDataServerCamera.this, callback));
				}
			}
		}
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
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(frame, callback);
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return false;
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
	public String toString() {
		return "Telsatia Data Server";
	}

    @Override
    public void add(InformationPanel.InformationList information) {
        super.add(information);
        information.add("Port", getSettings().getPort());
        information.add("Data size", getSettings().getDataSize());
        // The frame count is listed only for Snapshot capture, matching when getArguments sends
        // Frames.
        Camera.CameraCaptureType captureType = settings.getCaptureType();
        information.add("Capture type", captureType);
        if (captureType.equals(Camera.CameraCaptureType.Snapshot)) {
            information.add("Frames (snapshot)", settings.getFrameCount());
        }
    }
	
}
