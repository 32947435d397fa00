/*
 * A remote camera whose device name and display name are set at construction. The device name is
 * what getDeviceName returns and is sent as the "Type" argument, while the display name is used
 * only by toString. Its settings object adds the "Type" and "SpectralRoi" arguments to the
 * inherited command arguments. The spectral ROI is written to the camera and stored in
 * BreezeProperties under the current camera type. The settings panel shows the type selector,
 * mirror line and offset fields only while disconnected; the binning fields are always shown.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.BinningInputField;
import se.telsatia.breeze.hardware.tcp.Command;

public class BaslerCamera extends RemoteCamera<BaslerCamera.BaslerCameraSettings> {
	/**
	 * Inner (non-static) class, so each settings object belongs to one BaslerCamera; `camera` is
	 * the owning camera passed to the parent constructor.
	 */
	public class BaslerCameraSettings extends RemoteCameraTypeSettings<BaslerCameraSettings> {

		public BaslerCameraSettings(RemoteCamera<BaslerCameraSettings> c) {
			super(c);
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Appends to the list the parent settings build, so "Type" and "SpectralRoi" come
			// after the parent's arguments.
			List<Command.Argument> list = super.getArguments();
			list.add(new Command.Argument("Type", camera.getDeviceName()));
			list.add(new Command.Argument("SpectralRoi", getSpectralRoi()));
			return list;
		}

		/**
		 * Updates the live camera first, then persists the value keyed by the current camera type,
		 * so each type keeps its own ROI.
		 */
		public void setSpectralRoi(String roi) {
			camera.setSpectralROI(roi);
			BreezeProperties.getInstance().setCameraTypeProperty(this.camera, getCameraType(), "spectralRoi", roi);
		}

		public String getSpectralRoi() {
			// Reads the value stored for the current camera type and falls back to "1" when none
			// has been saved.
			return BreezeProperties.getInstance().getCameraTypeProperty(this.camera, getCameraType(), "spectralRoi", "1");
		}
	}

	class SettingsPanel extends JPanel {
		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback panelCallback) {
			super();
			setLayout(new GridBagLayout());
			// The camera type can only be chosen while disconnected, so the selector is left out
			// entirely once connected.
			if (!isConnected()) {
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(panelCallback, BaslerCamera.this.settings));
			}
			InputFieldHelper.addPanel(this, new AdvancedPanel(frame, panelCallback));
			setOpaque(false);
		}

		private class AdvancedPanel extends CollapsePanel {
			private final Hardware.SettingsPanelCallback callback;

			public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
				super("Advanced", true, true);
				this.callback = callback;
				fillPanel(frame);
			}

			private void fillPanel(BreezeFrame frame) {
				// Mirror line and offset are shown only while disconnected; the binning fields
				// below are added in both states.
				if (!isConnected()) {
					addPanel(new Camera.MirrorLineInputField(BaslerCamera.this.settings));
					addPanel(new Camera.OffsetInputField(frame, BaslerCamera.this, callback));
				}
				addPanel(new BinningInputField.BinningSpatialInputField(BaslerCamera.this, callback));
				addPanel(new BinningInputField.BinningSpectralInputField(BaslerCamera.this, callback));
			}
		}
	}

	private final String cameraName;
	private final String displayName;

	public BaslerCamera(String cameraName, String displayName) {
		this.cameraName = cameraName;
		this.displayName =  displayName;
	}

	@Override
	public boolean hasShutter() {
		return false;
	}

	@Override
	public String getDeviceName() {
		return this.cameraName;
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback panelCallback) {
		return new SettingsPanel(frame, panelCallback);
	}

	@Override
	protected BaslerCameraSettings createSettings() {
		return new BaslerCameraSettings(this);
	}

	@Override
	public String toString() {
		return this.displayName;
	}
}
