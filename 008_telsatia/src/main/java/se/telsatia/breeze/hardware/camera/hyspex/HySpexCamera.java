/*
 * Represents a HySpex camera that is controlled remotely, along with the Swing panel used to
 * configure it. Nearly every getter and setter delegates to HySpexSettings, which keeps its values
 * per camera in the application properties and fetches live values such as the field of view over
 * TCP. SettingsPanel builds different fields depending on connection state. While disconnected,
 * the settings folder, camera type, buffer sizes and image, control and trigger modes can be
 * edited. While connected, the spectral and spatial region-of-interest fields are shown. The
 * static nested classes are reusable input fields for the reference-target file and the three mode
 * choices.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextFieldEmptyText;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexCamera extends RemoteCamera<HySpexSettings> implements IFramesToAverage, Camera.WhiteReferenceIntensity, Camera.ICameraMode {

	public static final String				CAMERA_NAME				= "HySpex SDK";
	public static final String				DEVICE_NAME				= "HySpexCamera";
	/**
	 * System.getenv returns null when PUBLIC is unset, and the File(String, String) constructor
	 * then treats the path as the bare relative name "HySpex".
	 */
	public static final File				DEFAULT_SETTINGS_PATH	= new File(System.getenv("PUBLIC"), "HySpex");

	@Override
	protected HySpexSettings createSettings() {
		// The settings keep a reference to this camera, and every property lookup and TCP call
		// they make is keyed by it.
		return new HySpexSettings(this);
	}

	@Override
	public boolean hasShutter() {
		return settings.hasShutter();
	}

	@Override
	public RtReferenceTarget getReferenceTarget() {
		return settings.getReferenceTarget();
	}

	@Override
	public File getWhiteReferenceTargetFile() {
		return settings.getWhiteReferenceTargetFile();
	}

	@Override
	public void setWhiteReferenceTargetFile(File file) {
		settings.setWhiteReferenceTargetFile(file);
	}

	@Override
	public SettingsPanel getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(frame, callback);
	}

	@Override
	public int getFramesToAverage() {
		return settings.getFramesToAverage();
	}

	@Override
	public void setFramesToAverage(final int frames) {
		// The value is stored in the persisted settings and also pushed to the live camera, so the
		// two stay in step.
		settings.setFramesToAverage(frames);
		remoteSettings.setCameraProperty("FramesToAverage", frames);
	}

	@Override
	public CameraMode getCameraMode() {
		return settings.getCameraMode();
	}

	@Override
	public String toString() {
		return CAMERA_NAME;
	}

	@Override
	public String getXmlNodeName() {
		return "HySpex";
	}

	@Override
	public String getDeviceName() {
		return DEVICE_NAME;
	}

	@Override
	public FieldOfView getFieldOfView() {
		// Use the camera's own field of view unless the user is allowed to edit it
		if (!canChangeView()) {
			// The settings return a cached value or fetch it from the connected camera; they
			// return null when disconnected and nothing is cached, and the code then falls back to
			// the inherited field of view.
			FieldOfView fieldOfView = settings.getFieldOfView();
			if (fieldOfView != null)
				return fieldOfView;
		}
		return super.getFieldOfView();
	}

	@Override
	public boolean canChangeView() {
		return settings.canChangeView();
	}

	@Override
	public void add(InformationPanel.InformationList list) {
		// Entries appear in insertion order, so the settings folder is listed before the inherited
		// entries and the HySpex-specific values after them.
		list.add("Settings folder", new FilePathString(settings.getSettingsFile()).toString());
		super.add(list);
		list.add("Temperature", getTemperature().toString());
		list.add("Frames to average", settings.getFramesToAverage());
		list.add("Lens", settings.getCameraMode().getName());
		File calibratedReflectorFile = settings.getWhiteReferenceTargetFile();
		if (calibratedReflectorFile != null) {
			list.add("Calibrated reflectance target", calibratedReflectorFile.getAbsolutePath());
		}
		// Readout time is shown only when the camera reports one, with the microsecond sign
		// appended.
		if (getReadoutTime() != null) {
			list.add("Readout time", getReadoutTime() + " \u03BCs");
		}
		list.add("Buffer size", settings.getBufferSize());
		list.add("Trigger", settings.getTriggerMode());
		list.add("Control mode", settings.getControlMode());
		list.add("Image mode", settings.getImageOption());
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		// The check is a substring match on the stored option name, so the default "RAW_BP" turns
		// references on.
		return settings.getImageOption().contains("RAW");
	}

	@Override
	public boolean takeDarkAfterMeasurement() {
		return settings.takeDarkAfterMeasurement();
	}

	@Override
	public CameraMode.CameraModeInputField createCameraModeField(Hardware.SettingsPanelCallback callback) {
		// Passing the settings as CameraModeSettings means listing and switching lenses go through
		// HySpexSettings.listCameraModes and changeCameraMode.
		return new CameraMode.CameraModeInputField("Lens", "lenses", callback, settings);
	}

	@Override
	public Resolution getResolutionForSpeedCalculation() {
		// The pixel width comes from the remote "ResampledSpatialSize" property, paired with
		// whichever field of view getFieldOfView picks.
		return new Resolution(getFieldOfView(), new PixelWidth(remoteSettings.getCameraPropertyInt("ResampledSpatialSize")));
	}

	public class SettingsPanel extends JPanel {

		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());

			// The mode field is created first because the camera-type listener below needs it to
			// reload the mode list after the cached list is cleared.
			CameraMode.CameraModeInputField cameraModeField = createCameraModeField(callback);
			if (!isConnected()) {
				// Changing the camera type discards the cached lens list, so reload queries the
				// camera again with the new type.
				CameraType.CameraTypeInputField cameraTypeField = new CameraType.CameraTypeInputField(callback, settings, t -> {
					settings.clearCameraModeList();
					cameraModeField.reload();
				}, false);

				// A second HySpex camera shares the settings folder of the first one
				Camera connectedCamera = HardwareRegistry.getInstance().getCameras().stream()
				 .filter(c -> c.getDeviceName().equals(DEVICE_NAME))
				 .findFirst().orElse(null);
				// The search takes the first registered camera with the HySpex device name. If
				// that is a different instance, this camera adopts its settings folder and shows
				// it read-only, with the label naming the other camera's id as an ordinal. If the
				// first match is this camera, the editable branch is used.
				if (connectedCamera instanceof HySpexCamera cc && cc.getId() != getId()) {
					// setSettingsFile also clears this settings object's cached state, so the
					// camera-type field is reloaded right after it.
					settings.setSettingsFile(cc.getSettings().getSettingsFile());
					cameraTypeField.reload(settings);
					FileInputField.FolderInputField fileField = new FileInputField.FolderInputField(this, "Settings folder"
							+ " (from " + StringUtils.capitalize(StringHelper.numberToOrdinal(cc.getId()))
							+ " camera)", settings.getSettingsFile(), null, true, BreezeInputFieldHelper.Format.TwoRows);
					fileField.setEditable(false);
					InputFieldHelper.addPanel(this, fileField);
				} else {
					// An edited path becomes a File, or null if it cannot be resolved. The
					// camera-type field is reloaded, and later tabs are asked to reload because
					// the available types and lenses depend on the folder.
					InputFieldHelper.addPanel(this, new FileInputField.FolderInputField(this, "Settings folder", settings.getSettingsFile(), e -> {
						settings.setSettingsFile(new FileFromAbsolutePath(e.getText()).fileOrNull());
						cameraTypeField.reload(settings);
						callback.reloadSubsequentTabs();
					}, true, BreezeInputFieldHelper.Format.TwoRows) {
						@Override
						protected void customizeDialog(jopensaveDialog dialog) {
							super.customizeDialog(dialog);
							// The folder dialog also lists ".set" files and an all-files filter on
							// top of the inherited customisation.
							dialog.addExtension("set", "Set files");
							dialog.addAllFiles();
						}
					});
				}
				InputFieldHelper.addPanel(this, cameraTypeField);
			} else {
				// When connected, only the lens field is shown, reloaded to match the camera's
				// current modes.
				cameraModeField.reload();
			}

			InputFieldHelper.addPanel(this, cameraModeField);
			InputFieldHelper.addPanel(this, new CalibratedReflectanceTargetInputField(frame, settings.getWhiteReferenceTargetFile(), e -> {
				// An empty or unresolvable path clears the reference target, because fileOrNull
				// yields null.
				setWhiteReferenceTargetFile(new FileFromAbsolutePath(e.getText()).fileOrNull());
			}, BreezeInputFieldHelper.Format.TwoRows));
			InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}

		private class AdvancedPanel extends CollapsePanel {

			/**
			 * Buffer sizes and the image, control and trigger modes can be edited only while
			 * disconnected; they reach the camera as command arguments built in
			 * HySpexSettings.getArguments.
			 */
			public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
				super("Advanced");
				if (!isConnected()) {
					addPanel(new Camera.MirrorLineInputField(settings));
					addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), "", (e) -> {
						settings.setBufferSize(e.getValueInt());
					}));

					addPanel(new BreezeInputField.Number("Buffer size (pre processing)", settings.getBufferPreProcessingSize(), "", (e) -> {
						settings.setBufferPreProcessingSize(e.getValueInt());
					}));

					addPanel(new ImageOptionComboBox(settings.getImageOption(), settings::setImageOption));
					addPanel(new ControlModeComboBox(settings.getControlMode(), settings::setControlMode));
					addPanel(new TriggerComboBox(settings.getTriggerMode(), settings::setTriggerMode));
				}
				addPanel(new Camera.OffsetInputField(frame, HySpexCamera.this, callback));
				addPanel(new RgbBandsInputField(frame, settings.getRgbBands(), e -> settings.setRgbBands(e.getText())));
				if (isConnected()) {
					String spectralROI = settings.getSpectralRoi();
					SpectralRoiInputField spectralROIField = new SpectralRoiInputField(frame, HySpexCamera.this, r -> {
						// Empty input is replaced by the current ROI, so submitting nothing
						// re-applies the existing value. The camera's reply string is returned to
						// the field, and the information panel is refreshed.
						if (r.isEmpty())
							r = settings.getSpectralRoi();
						final String result = settings.setSpectralRoi(r);
						callback.reloadInformation();
						return result;
					});
					// The ROI is read once before the field is built; the field is disabled when
					// the camera reports "SPECTRAL_NOT_SUPPORTED".
					spectralROIField.setEnabled(!spectralROI.equals("SPECTRAL_NOT_SUPPORTED"));
					addPanel(spectralROIField);

					String spatialRoi = settings.getSpatialRoi();
					SpatialRoiInputField spatialRoiField = new SpatialRoiInputField(spatialRoi, e -> {
						settings.setSpatialRoi(e.getText());
						callback.reloadInformation();
					}, "Spatial region of interest with start value and size (example: 100;10)");

					// The field is enabled only when the current value starts with a digit. For
					// example, "100;10" enables it, while a non-numeric status text disables it.
					// (?s) lets the dot match line breaks.
					spatialRoiField.setEnabled(Pattern.matches("(?s)^[0-9].*", spatialRoi));
					addPanel(spatialRoiField, null, 250);

				}
				// Both check boxes are shown whether or not the camera is connected, and write
				// straight into the settings through method references.
				addPanel(new BreezeCheckBoxInputField("Edit field of view", settings.canChangeView(), "Allow editing Field of view of connected camera", BreezeInputFieldHelper.Format.OneRow, settings::setChangeView));
				addPanel(new BreezeCheckBoxInputField("Dark after record", settings.takeDarkAfterMeasurement(), "Take dark reference after recorded measurement", BreezeInputFieldHelper.Format.OneRow,
						settings::setTakeDarkAfterMeasurement));
			}
		}

	}

	/**
	 * File picker for the calibrated reflectance target, with constructors that take either a
	 * File, shown through FilePathString, or a raw path string.
	 */
	public static class CalibratedReflectanceTargetInputField extends FileInputField {

		public CalibratedReflectanceTargetInputField(Component parent, File initialFile, TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
			super(parent, "Calibrated reflectance target", new FilePathString(initialFile).toString(), listener, true, format);
		}

		public CalibratedReflectanceTargetInputField(Component parent) {
			this(parent, "Calibrated reflectance target");
		}

		public CalibratedReflectanceTargetInputField(Component parent, String initialFilePath) {
			super(parent, initialFilePath, (File) null, null);
		}

		public CalibratedReflectanceTargetInputField(Component parent, String initialFilePath, BreezeInputFieldHelper.Format format) {
			super(parent, initialFilePath, "", null, true, format);
		}

		@Override
		protected void customizeDialog(jopensaveDialog dialog) {
			// This override does not call super.customizeDialog, so only these filters are added:
			// text, CSV, all supported and all files.
			dialog.addExtension("txt", "Text format");
			dialog.addExtension("csv", "CSV format");
			dialog.addAllSupported();
			dialog.addAllFiles();
		}

		
		
		/**
		 * Shows only the file name while the text field is unfocused and the full path while it is
		 * focused, with the full path also available as the tooltip. file holds the value last
		 * read by setFileName so setFullpath can restore it.
		 */
		public static class CalibratedReflectanceTargetWithFocusInputField extends CalibratedReflectanceTargetInputField {

			private final BreezeTextFieldEmptyText					textField;
			private File file;
			
			
			public CalibratedReflectanceTargetWithFocusInputField(Component parent, File initialFile, TextActionEvent.TextActionListener listener, BreezeInputFieldHelper.Format format) {
				super(parent, initialFile, listener, format);
				getBrowseButton().setToolTipText("Select calibrated reflectance target file");
				getInputField().setDescription("Cal. reflectance target");
				textField = getTextField().getTextField();
				// Show the full path while editing and only the file name otherwise
				textField.addFocusListener(new FocusAdapter() {
					
					@Override
					public void focusLost(FocusEvent e) {
						setFileName();
					}
					
					@Override
					public void focusGained(FocusEvent e) {
						setFullpath();
					}
					
				});
				// Called once at construction so the field starts out showing just the file name.
				setFileName();
			}

			@Override
			protected boolean useIcon() {
				return true;
			}
			
			@Override
			protected void onBrowse() {
				// Switches to the full path when browsing starts, the same as on focus gain.
				setFullpath();
			}
			
			@Override
			protected void onFileSelected() {
				setFileName();
			}
			
			private void setFullpath() {
				// With no file known, the current text is left as it is; selectAll makes typing
				// replace the whole path.
				if(file != null) {
					textField.setText(file.getAbsolutePath());
					textField.selectAll();
				}
			}
			
			private void setFileName() {
				// The file is re-read from the field each time focus is lost or a file is chosen,
				// so typed edits are captured before the text is shortened to the name.
				file = getFile();
				getInputField().setToolTipText(FileHelper.getAbsolutePathOrEmpty(file));
				textField.setText(FileHelper.getFileName(file));
			}
		}
	}

	public static class ImageOptionComboBox extends BreezeComboBoxInputField<String> {

		public ImageOptionComboBox(String selectedImageOption, SelectionChangedListener<String> listener) {
			super("Image option", " ", BreezeInputFieldHelper.Format.OneRow);
			// Items are the enum constant names, which are the strings the settings store as the
			// image option.
			for (RawFile.ImageOption imageOption : RawFile.ImageOption.values())
				addItem(imageOption.name());

			setSelectedItem(selectedImageOption);
			setChangedListener(listener);
		}

	}

	public static class ControlModeComboBox extends BreezeComboBoxInputField<String> {

		public ControlModeComboBox(String selectedControlMode, SelectionChangedListener<String> listener) {
			super("Control mode", " ", BreezeInputFieldHelper.Format.OneRow);
			// Values are stored lowercase exactly as listed; HySpexSettings.isMaster compares
			// against "master" and the default is "disabled". The renderer only changes how they
			// are displayed.
			final String[] CONTROL_MODES = { "disabled", "master", "slave" };
			for (String controlMode : CONTROL_MODES)
				addItem(controlMode);
			setRenderer(new BreezeComboBox.FormatStringCellRenderer());
			setSelectedItem(selectedControlMode);
			setChangedListener(listener);
		}

	}

	public static class TriggerComboBox extends BreezeComboBoxInputField<String> {

		public TriggerComboBox(String selectedControlMode, SelectionChangedListener<String> listener) {
			super("Trigger mode", " ", BreezeInputFieldHelper.Format.OneRow);
			// The listed values include "default", which the settings return when no trigger mode
			// is stored.
			final String[] TRIGGER_MODES = { "default", "internal", "external" };
			for (String controlMode : TRIGGER_MODES)
				addItem(controlMode);
			setRenderer(new BreezeComboBox.FormatStringCellRenderer());
			setSelectedItem(selectedControlMode);
			setChangedListener(listener);
		}

	}

}
