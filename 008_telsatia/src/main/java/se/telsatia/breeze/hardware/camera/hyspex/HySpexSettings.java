/*
 * Holds the configuration of one HySpex camera. Most values are read from and written to
 * BreezeProperties, keyed by the camera, with a fixed default for each. The field of view and the
 * lens list are fetched over TcpManager and cached in fields. Changing the settings folder clears
 * the cached field of view, and switching lenses also drops it; the lens list is cleared
 * separately by clearCameraModeList. Region-of-interest calls are forwarded to the camera.
 * getArguments and getListCameraNamesArguments turn the stored values into TCP command arguments.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class HySpexSettings extends RemoteCameraTypeSettings<HySpexSettings> implements CameraMode.CameraModeSettings {

	/**
	 * Lens list cache; null means it has not been fetched yet or was discarded after a camera-type
	 * change.
	 */
	private CameraMode.CameraModeList	cameraModeList	= null;
	/**
	 * Field-of-view cache; it stays null until fetched from a connected camera.
	 */
	private FieldOfView					fow;

	public HySpexSettings(RemoteCamera<HySpexSettings> camera) {
		super(camera);
	}

	public void setSettingsFile(File file) {
		// clear() follows the write so values cached for the previous folder are dropped.
		BreezeProperties.getInstance().setCameraFile(camera, "setfile", file);
		clear();
	}

	public File getSettingsFile() {
		return BreezeProperties.getInstance().getCameraFile(camera, "setfile", HySpexCamera.DEFAULT_SETTINGS_PATH);
	}

	public void setFramesToAverage(int frames) {
		BreezeProperties.getInstance().setCameraProperty(camera, "framesToAverage", String.valueOf(frames));
	}

	public int getFramesToAverage() {
		return BreezeProperties.getInstance().getCameraPropertyInt(camera, "framesToAverage", 1);
	}

	public String getImageOption() {
		return BreezeProperties.getInstance().getCameraProperty(camera, "imageOption", "RAW_BP");
	}

	public void setImageOption(String imageOption) {
		BreezeProperties.getInstance().setCameraProperty(camera, "imageOption", imageOption);
	}

	public FieldOfView getFieldOfView() {
		// Cached until cleared or the camera mode changes
		if (fow == null && camera.isConnected()) {
			// The camera returns the field of view as text, which is parsed into a float before
			// wrapping.
			String rawstr = TcpManager.getInstance().getCameraProperty(camera, "FieldOfView");
			fow = new FieldOfView(RtDataFormat.toNumberFloat(rawstr));
		}
		return fow;
	}

	@Override
	public void clear() {
		super.clear();
		fow = null;
	}



	public boolean isMaster() {
		// Exact, case-sensitive match against the lowercase "master" value stored by
		// ControlModeComboBox.
		return getControlMode().equals("master");
	}

	public String setSpectralRoi(String wavelength) {
		return camera.setSpectralROI(wavelength);
	}

	public String getSpectralRoi() {
		return camera.getSpectralROI();
	}

	public void setSpatialRoi(String spatialRoi) {
		camera.setSpatialRoi(spatialRoi);
	}

	public String getSpatialRoi() {
		return camera.getSpatialRoi();
	}

	@Override
	public CameraMode.CameraModeList listCameraModes() {
		// Fetched lazily using the current camera type and the settings folder argument. If the
		// fetch returns null, every call fetches again.
		if (cameraModeList == null)
			cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
		return cameraModeList;
	}

	@Override
	public void clearCameraModeList() {
		cameraModeList = null;
	}

	@Override
	public void changeCameraMode(CameraMode cameraMode) {
		// A lens change alters the field of view, so the cache is dropped after the live camera is
		// switched. The choice is saved either way, so a lens picked while disconnected is kept.
		if (isConnected()) {
			TcpManager.getInstance().setCameraProperty(camera, "Mode", cameraMode.getId());
			fow = null;
		}
		BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), cameraMode);
	}

	@Override
	public CameraMode getCameraMode() {
		return CameraMode.getCameraMode(camera, this);
	}

	public boolean canChangeView() {
		// Defaults to false, so by default HySpexCamera uses the field of view reported by the
		// camera.
		return BreezeProperties.getInstance().getCameraPropertyBool(camera, "editFow", false);
	}

	public void setChangeView(boolean editFow) {
		BreezeProperties.getInstance().setCameraProperty(camera, "editFow", String.valueOf(editFow));
	}

	public boolean takeDarkAfterMeasurement() {
		return BreezeProperties.getInstance().getCameraPropertyBool(camera, "darkAfter", true);
	}

	public void setTakeDarkAfterMeasurement(boolean takeDarkAfter) {
		BreezeProperties.getInstance().setCameraProperty(camera, "darkAfter", String.valueOf(takeDarkAfter));
	}

	public final void setBufferSize(int bufferSize) {
		BreezeProperties.getInstance().setCameraProperty(camera, "bufferSize", String.valueOf(bufferSize));
	}

	public final int getBufferSize() {
		return BreezeProperties.getInstance().getCameraPropertyInt(camera, "bufferSize", 1024);
	}

	public final void setBufferPreProcessingSize(int bufferPreProcessingSize) {
		BreezeProperties.getInstance().setCameraProperty(camera, "bufferPreProSize", String.valueOf(bufferPreProcessingSize));
	}

	public final int getBufferPreProcessingSize() {
		return BreezeProperties.getInstance().getCameraPropertyInt(camera, "bufferPreProSize", 128);
	}

	public final String getControlMode() {
		return BreezeProperties.getInstance().getCameraProperty(camera, "controlMode", "disabled");
	}

	public final void setControlMode(String controlMode) {
		BreezeProperties.getInstance().setCameraProperty(camera, "controlMode", controlMode);
	}

	public final String getTriggerMode() {
		return BreezeProperties.getInstance().getCameraProperty(camera, "triggerMode", "default");
	}

	public final void setTriggerMode(String triggerMode) {
		BreezeProperties.getInstance().setCameraProperty(camera, "triggerMode", triggerMode);
	}

	@Override
	protected List<Command.Argument> getListCameraNamesArguments() {
		List<Command.Argument> values = new ArrayList<>();
		File file = getSettingsFile();
		if (file != null)
			values.add(new Command.Argument("SetFilePath", file.getAbsolutePath()));
		return values;
	}

	@Override
	public List<Command.Argument> getArguments() {
		// Adds to the inherited argument list. SetFilePath and ReferenceTargetFile are each added
		// only when their file is not null, and the reference target is passed as a File rather
		// than a path string. MotorType comes from the registry's sample mover.
		List<Command.Argument> values = super.getArguments();
		values.add(new Command.Argument("FramesToAverage", getFramesToAverage()));
		values.add(new Command.Argument("LensId", getCameraMode().getId()));
		File file = getSettingsFile();
		if (file != null)
			values.add(new Command.Argument("SetFilePath", file.getAbsolutePath()));
		File calibratedReflectorFile = getWhiteReferenceTargetFile();
		if (calibratedReflectorFile != null) {
			values.add(new Command.Argument("ReferenceTargetFile", calibratedReflectorFile.getAbsoluteFile()));
		}
		values.add(new Command.Argument("BufferSize", getBufferSize()));

		values.add(new Command.Argument("BufferSizePreProcessing", getBufferPreProcessingSize()));

		values.add(new Command.Argument("ImageOption", getImageOption()));
		values.add(new Command.Argument("MotorType", HardwareRegistry.getInstance().getSampleMoverType().getType()));
		values.add(new Command.Argument("ControlMode", getControlMode()));
		values.add(new Command.Argument("Trigger", getTriggerMode()));

		return values;
	}

	public boolean hasShutter() {
		// Stored per camera type rather than per camera, and treated as present unless set
		// otherwise.
		return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(), "shutter", true);
	}
}
