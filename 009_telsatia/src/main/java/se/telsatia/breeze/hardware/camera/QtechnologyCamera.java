/*
 * Describes a remote camera whose settings are kept as per-camera-type properties and sent to the
 * server as command arguments. Its Swing settings panel has two modes. Before connecting, it edits
 * local values such as host IP, mirror line, offset, pixel format and skipped frames. Once
 * connected, it pushes spectral ROI, binning and horizontal cropping through remoteSettings and
 * stores the value the server answers with. Each change asks the callback to reload the
 * information list, which add() fills from the same stored settings.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRangeSliderPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class QtechnologyCamera extends RemoteCamera<QtechnologyCamera.QtechnologyCameraSettings> {
	@Override
	public boolean hasShutter() {
		return false;
	}

	@Override
	public String getDeviceName() {
		return "QtechnologyCamera";
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(frame, callback);
	}

	@Override
	public String getXmlNodeName() {
		return "Qtech";
	}

	@Override
	protected QtechnologyCameraSettings createSettings() {
		return new QtechnologyCameraSettings(this);
	}

	@Override
	public String toString() {
		return "Qtechnology Camera";
	}

	@Override
	public void add(InformationPanel.InformationList list) {
		super.add(list);
		QtechnologyCameraSettings settings = getSettings();
		list.add("IP address", settings.getHostIp());
		// The stored ROI is a ';'-separated list of flags. If any entry is "0", the number of "1"
		// entries is shown over the total, so "1;0;1" shows "2 of 3 included". The default "1" has
		// no "0" and shows all bands.
		List<String> spectralRois = Arrays.asList(settings.getSpectralRoi().split(";"));
		list.add("Spectral ROI", spectralRois.contains("0") ? Collections.frequency(spectralRois, "1") + " of " + spectralRois.size() + " included" : "All bands included");
		list.add("Spectral binning", settings.getBinningSpectral() == 1 ? "None" : (settings.getBinningSpectral() + "X"));
		String cropping = settings.getSpatialRoi();
		MinMax hr = new MinMax(cropping);
		// Cropping counts as full when nothing is stored or its span equals maxHorizontalCrop.
		// That field is only set when the connected settings panel is built and stays 0 until
		// then.
		list.add("Horizontal cropping", cropping.isEmpty() || hr.max().intValue() - hr.min().intValue() == this.settings.getMaxHorizontalCrop() ? "All pixels included" : String.format("Start: %d, End: %d", hr.min().intValue(), hr.max().intValue()));
		list.add("Horizontal binning", settings.getBinningSpatial() == 1 ? "None" : (settings.getBinningSpatial() + "X"));
	}

	class SettingsPanel extends JPanel {
		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
			setLayout(new GridBagLayout());
			// Camera type and IP are only editable while disconnected; getHostIp feeds the Host
			// argument used for connecting and listing cameras.
			if (!isConnected()) {
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings));
				InputFieldHelper.addPanel(this, new BreezeInputField("Camera IP address", settings.getHostIp(), " ", event -> settings.setHostIp(event.getText()), BreezeInputFieldHelper.Format.OneRow));
			}


			// Always added; fillPanel decides its contents from the connection state at
			// construction time.
			InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));

			if (isConnected()) {
				// Server-side warnings are only available through remoteSettings, so they are
				// shown only when connected.
				InputFieldHelper.addWarningsPanel(this, remoteSettings);
			}
			setOpaque(false);
		}

		private class AdvancedPanel extends CollapsePanel {

			private final Hardware.SettingsPanelCallback callback;

			public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
				super("Advanced", true, true);
				this.callback = callback;
				// callback must be assigned first, because fillPanel hands it to OffsetInputField
				// at construction and the slider handlers read it later.
				fillPanel(frame);
			}

			private void fillPanel(BreezeFrame frame) {
				// Disconnected, only local properties are edited. Connected, each control
				// round-trips through remoteSettings so the stored value matches what the camera
				// accepted.
				if (!isConnected()) {
					addPanel(new Camera.MirrorLineInputField(settings));
					addPanel(new Camera.OffsetInputField(frame, QtechnologyCamera.this, callback));

					addPanel(new BreezeComboBoxInputField<>("Pixel format",
							Arrays.asList(QtechnologyCameraSettings.PixelType.values()),
							settings.getPixelType(),
							settings::setPixelType,
							BreezeInputFieldHelper.Format.OneRow));

					addPanel(new BreezeSpinnerInputPanel("Skip initial frames", "Skip a number of frames when connecting a new data stream to mitigate for initial over saturation of sensor data",
							0, 100, 1, settings.getSkipInitialFrames(), BreezeInputFieldHelper.Format.OneRow, BreezeSpinner.NumberInputLocation.LEFT, "frames", settings::setSkipInitialFrames));

				} else {
					//Spectral ROI
					addPanel(new SpectralRoiInputField(frame, QtechnologyCamera.this, spectralRoiValue -> {
						// An empty entry falls back to the stored ROI instead of clearing it. The
						// result of setSpectralROI is stored, while the field gets back the value
						// it sent.
						if (spectralRoiValue.isEmpty()) {
							spectralRoiValue = settings.getSpectralRoi();
						}
						settings.setSpectralRoi(setSpectralROI(spectralRoiValue));
						callback.reloadInformation();
						return spectralRoiValue;
					}));

					// Spectral binning
					addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "BinningVertical", "Vertical binning",
							this::setBinningVertical, settings.getBinningSpectral()));

					// Spatial binning
					addPanel(BreezeSlider.getSliderWithMinAndMaxFromServer(remoteSettings, "BinningHorizontal", "Horizontal binning",
							this::setBinningHorizontal, settings.getBinningSpatial()));

					// Spatial ROI
					BreezeLabel label = new BreezeLabel("Horizontal cropping", false, 14);

					JPanel CroppingPanel = new JPanel(new GridBagLayout());
					GridBagConstraints labelConstraints = new GridBagConstraints();
					labelConstraints.gridx = 0;
					// The large right inset keeps a fixed gap between the label and the range
					// slider in column 1.
					labelConstraints.insets = new Insets(0, 0, 0, 155);
					labelConstraints.anchor = GridBagConstraints.WEST;
					CroppingPanel.add(label, labelConstraints);

					GridBagConstraints constraints = new GridBagConstraints();
					constraints.gridx = 1;
					constraints.weightx = 1;
					constraints.gridwidth = GridBagConstraints.REMAINDER;
					constraints.anchor = GridBagConstraints.WEST;
					constraints.fill = GridBagConstraints.HORIZONTAL;

					// The server's HorizontalCrop limits define the full sensor range. This range
					// is the slider bounds, the fallback when nothing is stored, and the reference
					// for "all pixels" in add().
					TcpManager.DataSettings horizontalCrop = remoteSettings.getDataSettingsForProperty("HorizontalCrop");
					MinMax cameraRange = new MinMax(horizontalCrop.min().floatValue(), horizontalCrop.max().floatValue());
					MinMax currentRange = getSpatialRoi(cameraRange);

					// Recording the upper limit lets add() recognise a full-width crop later, even
					// without a server query.
					settings.setMaxHorizontalCrop(cameraRange.max().intValue());
					CroppingPanel.add(new BreezeRangeSliderPanel(horizontalCrop.min().floatValue(), horizontalCrop.max().floatValue(), currentRange.min().floatValue(), currentRange.max().floatValue(), 1, range -> setSpatialRoi(range, cameraRange), BreezeInputFieldHelper.Format.OneRow), constraints);
					addPanel(CroppingPanel);
				}
			}

			/**
			 * No stored cropping means the whole camera range, so the slider starts fully open.
			 */
			private MinMax getSpatialRoi(MinMax defaultValue) {
				String cropping = settings.getSpatialRoi();
				if (StringUtils.isEmpty(cropping)) {
					return defaultValue;
				}
				return new MinMax(cropping);
			}

			private MinMax setSpatialRoi(MinMax range, MinMax cameraRange) {
				// Choosing the full camera range is sent as an empty string rather than explicit
				// bounds.
				String croppingToSet = range.equals(cameraRange) ? "" : range.formatRange();

				// The server's reply, not the requested range, is stored and returned to the
				// slider, so any adjustment by the camera shows up in both.
				MinMax serverRange = new MinMax(remoteSettings.setSpatialRoi(croppingToSet));
				settings.setSpatialRoi(serverRange.formatRange());
				callback.reloadInformation();
				return serverRange;
			}

			private void setBinningHorizontal(float value) {
				// The slider's float is truncated to int. The server returns the binning it
				// actually applied, and that is what gets stored.
				int realBinningHorizontal = remoteSettings.setBinningSpatial((int) value);
				getSettings().setBinningSpatial(realBinningHorizontal);
				callback.reloadInformation();
			}

			private void setBinningVertical(float value) {
				int realBinningVertical = remoteSettings.setBinningSpectral((int) value);
				getSettings().setBinningSpectral(realBinningVertical);
				callback.reloadInformation();
			}
		}
	}

	public class QtechnologyCameraSettings extends RemoteCameraTypeSettings<QtechnologyCameraSettings> {

		/**
		 * Held only in memory, not in BreezeProperties; it is 0 until the connected panel reads
		 * the server's HorizontalCrop maximum.
		 */
		@Getter
		@Setter
		private int maxHorizontalCrop = 0;

		public QtechnologyCameraSettings(RemoteCamera<QtechnologyCameraSettings> camera) {
			super(camera);
		}

		/**
		 * An empty default means no cropping; getSpatialRoi in the panel and add() both treat
		 * empty as the full range.
		 */
		public String getSpatialRoi() {
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spatialRoi", "");
		}

		public void setSpatialRoi(String s) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spatialRoi", s);
			clear();
		}

		public void setSpectralRoi(String s) {
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRoi", s);
			clear();
		}

		public String getSpectralRoi() {
			// Default "1" is a single flag with no "0", which add() reports as all bands included.
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spectralRoi", "1");
		}

		public String getHostIp() {
			return BreezeProperties.getInstance().getCameraTypeProperty(QtechnologyCamera.this, getCameraType(), "hostIp", "10.100.10.100");
		}

		public void setHostIp(String s) {
			BreezeProperties.getInstance().setCameraTypeProperty(QtechnologyCamera.this, getCameraType(), "hostIp", s);
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Camera-specific values are appended to the inherited argument list; every value is
			// read fresh from the properties.
			List<Command.Argument> arguments = super.getArguments();
			arguments.add(new Command.Argument("Host", getHostIp()));
			arguments.add(new Command.Argument("SpectralRoi", getSpectralRoi()));
			arguments.add(new Command.Argument("SpatialRoi", getSpatialRoi()));
			arguments.add(new Command.Argument("PixelType", getPixelType()));
			arguments.add(new Command.Argument("SkipInitialSaturatedFrameCount", getSkipInitialFrames()));
			return arguments;
		}

		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			// Listing camera names needs only the host, so just that argument is sent.
			return List.of(new Command.Argument("Host", getHostIp()));
		}

		public PixelType getPixelType() {
			// valueOf needs the stored text to be an exact enum constant name; the default is
			// Short.
			return PixelType.valueOf(BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "pixelType", PixelType.Short.toString()));
		}

		public void setPixelType(PixelType type) {
			BreezeProperties.getInstance().setCameraTypeProperty(QtechnologyCamera.this, getCameraType(), "pixelType", type.toString());
		}

		public void setSkipInitialFrames(Double skipInitialFrames) {
			// The spinner delivers a Double; intValue truncates it before storing, and the getter
			// reads it back as a float with default 20.
			BreezeProperties.getInstance().setCameraTypeProperty(QtechnologyCamera.this, getCameraType(), "initialFramesDiscardCount", RtDataFormat.toString(skipInitialFrames.intValue()));
		}

		public float getSkipInitialFrames() {
			return BreezeProperties.getInstance().getCameraTypePropertyFloat(QtechnologyCamera.this, getCameraType(), "initialFramesDiscardCount", 20);
		}

		public enum PixelType {
			Byte, Short
		}
	}
}
