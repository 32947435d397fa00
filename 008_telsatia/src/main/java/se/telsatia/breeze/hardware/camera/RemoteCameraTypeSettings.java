/*
 * Per-camera-type settings that mix values stored in BreezeProperties with values queried over
 * TcpManager. Some stored values are keyed by camera and others by the current camera type; the
 * queried values are cached in fields until `clear`. `getArguments` collects the stored values
 * into the list `RemoteCamera.connect` sends to set up the camera. `clear` drops every cache
 * except the camera type list, which only `clearCameraList` resets.
 */
package se.telsatia.breeze.hardware.camera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public abstract class RemoteCameraTypeSettings<T extends RemoteCameraTypeSettings<T>> implements CameraType.CameraTypeSettings {

	/**
	 * Filled by the first `listCameraNames` call. `clear` does not reset it; only
	 * `clearCameraList` does.
	 */
	private CameraType.CameraTypeList cameraTypeList;
	protected final RemoteCamera<T> camera;
	private String formattedCameraType;
	private FrameCount frameCount;
	private CalibratedReflectanceTargetList wriList = null;
	private Camera.CameraCaptureType captureType;

	public RemoteCameraTypeSettings(RemoteCamera<T> camera) {
		this.camera = camera;
	}

	protected boolean isConnected() {
		return camera.isConnected();
	}

	@Override
	public final void changeCameraType(CameraType cameraType) {
		// Because offset, binning and RGB bands are stored under the current camera type, changing
		// the type switches which stored values those getters read.
		BreezeProperties.getInstance().setCameraProperty(camera, "type", cameraType.getId(), Map.of("DisplayName", cameraType.getEscapedDisplayName()));
	}

	@Override
	public CameraType getCameraType() {
		// Read from the properties on every call, with no caching.
		return CameraType.fromXml(BreezeProperties.getInstance().getCameraPropertyWithAttributes(camera, "type", "FileReader"));
	}

	@Override
	public final CameraType.CameraTypeList listCameraNames() {

		// Expensive call
		if (cameraTypeList == null) {
			// Queried only when no list is cached, so the warning toast shows for 10 seconds only
			// on the query that finds no sensors.
			this.cameraTypeList = TcpManager.getInstance().getCameraTypes(camera, getListCameraNamesArguments());
            if (cameraTypeList.isEmpty()) {
                // If no cameras are available, show a toast message to the user
                ToastHandler.getInstance().showToast("No sensors for " + camera + " detected", Toast.IconType.Warning, new Time.Seconds(10));
            }
		}
		return cameraTypeList;
	}
	protected List<Command.Argument> getListCameraNamesArguments() {
		// Null by default; subclasses override this to send arguments with the type query.
		return null;
	}

	@Override
	public final void clearCameraList() {
		this.cameraTypeList = null;
	}

	/**
	 * Resets the cached values so the next getter queries the camera again. The null checks let
	 * this run even before `camera.remoteSettings` has been assigned.
	 */
	public void clear() {
		wriList = null;
		frameCount = null;
		formattedCameraType = null;
		if (camera != null && camera.remoteSettings != null)
			camera.remoteSettings.clear();
		captureType = null;
	}

	protected File getWavelengthFile() {
		// The file name comes from the `wavelengthFile` property, defaulting to `wlcalswir.wls`.
		// The workspace root is checked first, then its data path. Returns null when there is no
		// workspace or the file is in neither place, and `getArguments` then leaves out
		// `WavelengthFile`.
		String wavelengthFileName = BreezeProperties.getInstance().getCameraProperty(camera, "wavelengthFile", "wlcalswir.wls");
		WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
		if(workspace != null) {
			File file = workspace.getPath().toFile();
			File file1 = new File(file, wavelengthFileName);
			if (file1.exists()) {
				return file1;
			}else {
				file1 = new File(workspace.getDataPath(), wavelengthFileName);
				if (file1.exists()) {
					return file1;
				}
			}
		}
		return null;
	}

	public BandNames getAllBandNames() {
		// The camera answers with one semicolon-separated string; for example, `400;500;600` gives
		// three band names.
		return new BandNames(TcpManager.getInstance().getCameraProperty(camera, "AllWavelengths").split(";"));
	}

	public final float getOffset() {
		// Defaults to 0 for a camera type with no stored offset.
		return BreezeProperties.getInstance().getCameraTypePropertyFloat(camera, getCameraType(), "offset", 0);
	}

	public final void setOffset(float offset) {
		BreezeProperties.getInstance().setCameraTypePropertyFloat(camera, getCameraType(), "offset", offset);
	}


	public final int getBinningSpatial() {
		// Both binning factors default to 1 when nothing is stored for the type.
		return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "binningSpatial", 1);
	}

	public final void setBinningSpatial(int n) {
		BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "binningSpatial", String.valueOf(n));
	}

	public final int getBinningSpectral() {
		return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "binningSpectral", 1);
	}

	public final void setBinningSpectral(int n) {
		BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "binningSpectral", String.valueOf(n));
	}

	public final String getRgbBands() {
		// Defaults to an empty string.
		return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "rgbBands", "");
	}

	public final void setRgbBands(String rgbBands) {
		BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "rgbBands", rgbBands);
	}

	public final FrameCount getHeight() {
		// Parsed from the camera's `ImageLines` value on first use and kept until `clear`.
		if (frameCount == null)
			this.frameCount = new FrameCount(RtDataFormat.toNumberInt(TcpManager.getInstance().getCameraProperty(camera, "ImageLines")));
		return frameCount;
	}

	public final void setFlipPixels(boolean b) {
		// Stored per camera, not per type, so it survives `changeCameraType`.
		BreezeProperties.getInstance().setCameraProperty(camera, "flipPixels", Boolean.toString(b));
	}

	public final boolean isFlipPixels() {
		return BreezeProperties.getInstance().getCameraPropertyBool(camera, "flipPixels", false);
	}

	/**
	 * Returned cached camera capture type or ask camera if connected
	 */
	public final Camera.CameraCaptureType getCaptureType() {
		// When connected, the camera's `Type` answer is cached. When disconnected, the stored or
		// default value is parsed on each call without caching, so a later connection still
		// queries the camera.
		if (captureType == null) {
			if (isConnected()) {
				captureType = Camera.CameraCaptureType.parse(
						TcpManager.getInstance().getCameraProperty(camera, "Type"));
			} else {
				return Camera.CameraCaptureType.parse(
						BreezeProperties.getInstance().getCameraProperty(camera, "captureType",
								getDefaultCaptureType().name()));
			}
		}
		return captureType;
	}

	/**
	 * `Linescan` is used when no `captureType` property is stored.
	 */
	protected Camera.CameraCaptureType getDefaultCaptureType() {
		return Camera.CameraCaptureType.Linescan;
	}

	public final void setCaptureType(Camera.CameraCaptureType captureType) {
		// Only the stored property changes. An already cached `captureType` keeps being returned
		// until `clear`.
		BreezeProperties.getInstance().setCameraProperty(camera, "captureType", captureType.name());
	}

	public final String getSerialNo() {
		return TcpManager.getInstance().getCameraProperty(camera, "SerialNo");
	}

	/**
	 * Ask camera if possible, otherwise return the given default
	 */
	public final String getFormattedCameraType(String cameraType) {
		// The camera is asked only while connected and nothing is cached. Otherwise, if
		// disconnected, the argument is returned unchanged: passing "X" gives "X".
		if (formattedCameraType == null && camera.isConnected()) {
			formattedCameraType = TcpManager.getInstance().getCameraProperty(camera, "FormattedCameraType");
		}
		if (formattedCameraType != null)
			return formattedCameraType;
		return cameraType;
	}

	public final void setWhiteReferenceTargetFile(File file) {
		// The file is stored first, then its absolute path, or an empty string, is pushed to a
		// connected camera. `clear()` then drops the cached reflectance list so it is reloaded
		// from the new file.
		BreezeProperties.getInstance().setCameraFile(camera, "referenceTargetFile", file);
		if (camera.isConnected())
			TcpManager.getInstance().setCameraProperty(camera, "ReferenceTargetFile", FileHelper.getAbsolutePathOrEmpty(file));
		clear();
	}

	public File getWhiteReferenceTargetFile() {
		return BreezeProperties.getInstance().getCameraFile(camera, "referenceTargetFile", null);
	}

	private CalibratedReflectanceTargetList getWhiteReferenceIntensityList() {
		// Loaded from the target file once and cached until `clear`.
		if (wriList == null)
			wriList = CalibratedReflectanceTargetList.fromTargetFile(getWhiteReferenceTargetFile());
		return wriList;
	}

	public final RtReferenceTarget getReferenceTarget() {
		CalibratedReflectanceTargetList whiteReferenceIntensityList = getWhiteReferenceIntensityList();
		if (whiteReferenceIntensityList != null)
			return whiteReferenceIntensityList.getReferenceTarget(camera.getBandNames());
		return null;
	}

	/**
	 * Override and add more here...
	 *
	 * @return A list of parameters that are sent to the camera to initialize it.
	 */
	public List<Command.Argument> getArguments() {
		// The order is fixed. `FieldOfView` is added only when the camera can change view, which
		// `RemoteCamera` always allows, and `WavelengthFile` only when such a file is found.
		ArrayList<Command.Argument> arguments = new ArrayList<>();
		arguments.add(new Command.Argument("BinningSpatial", getBinningSpatial()));
		arguments.add(new Command.Argument("BinningSpectral", getBinningSpectral()));
		arguments.add(new Command.Argument("RgbBands", getRgbBands()));
		if (camera.canChangeView())
			arguments.add(new Command.Argument("FieldOfView", camera.getFieldOfView().value));
		arguments.add(new Command.Argument("FlipPixels", isFlipPixels()));
		arguments.add(new Command.Argument("Offset", getOffset()));
		File wavelengthFile = getWavelengthFile();
		if (wavelengthFile != null)
			arguments.add(new Command.Argument("WavelengthFile", wavelengthFile));
		return arguments;
	}

}
