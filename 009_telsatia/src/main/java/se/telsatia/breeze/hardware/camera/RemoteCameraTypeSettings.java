/*
 * Holds per-camera-type settings for a remote camera, split between values persisted in
 * BreezeProperties (type, binning, offset, RGB bands, flip, capture type, reference target file)
 * and live TcpManager reads (sensor list, image lines, serial number, wavelengths). A few live
 * values are cached in fields, and clear() drops them together with the camera's
 * RemoteCameraSettings cache. The sensor list has its own reset, clearCameraList(). getArguments()
 * gathers the persisted values into command arguments. Subclasses bind the self-referencing type
 * parameter and may override the sensor-list arguments and the default capture type.
 */
package se.telsatia.breeze.hardware.camera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

    protected final RemoteCamera<T> camera;

    /**
     * Cached sensor list, reset only by clearCameraList(); clear() leaves it in place.
     */
    private CameraType.CameraTypeList cameraTypeList;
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
    public final void changeCameraType(final CameraType cameraType) {
        BreezeProperties.getInstance().setCameraProperty(camera, "type", cameraType.getName());
    }

    /**
     * Not cached: the stored XML is parsed on every call, defaulting to "FileReader". Every
     * type-scoped getter such as getOffset() therefore follows the current type immediately after
     * changeCameraType().
     */
    @Override
    public CameraType getCameraType() {
        // If a camera type has been set and persisted, use it.
        // Otherwise use default.
        final String cameraTypeXml = BreezeProperties.getInstance().getCameraProperty(camera, "type", "FileReader");
        final CameraType cameraType = CameraType.fromXml(cameraTypeXml);
        return cameraType;
    }

    /**
     * Queries the camera only on first call. An empty result shows a 10-second warning toast and
     * is still cached, so the toast appears once until clearCameraList().
     */
    @Override
    public final CameraType.CameraTypeList listCameraNames() {
        if (cameraTypeList == null) {
            cameraTypeList = TcpManager.getInstance().getCameraTypes(camera, getListCameraNamesArguments());
            if (cameraTypeList.isEmpty()) {
                ToastHandler.getInstance().showToast("No sensors for " + camera + " detected", Toast.IconType.Warning, new Time.Seconds(10.0));
            }
        }
        return cameraTypeList;
    }

    /**
     * The default passes null as the argument list; subclasses override this to add arguments to
     * the sensor query.
     */
    protected List<Command.Argument> getListCameraNamesArguments() {
        return null;
    }

    @Override
    public final void clearCameraList() {
        cameraTypeList = null;
    }

    public void clear() {
        wriList = null;
        frameCount = null;
        formattedCameraType = null;
        if (camera != null && camera.remoteSettings != null) {
            camera.remoteSettings.clear();  // Careful when camera is being set in constructor!
        }
        captureType = null;
    }

    /**
     * Resolves the stored relative name (default "wlcalswir.wls") first under the workspace root,
     * then under the workspace data path. Returns null if there is no workspace or neither file
     * exists.
     */
    protected File getWavelengthFile() {
        final String path = BreezeProperties.getInstance().getCameraProperty(camera, "wavelengthFile", "wlcalswir.wls");
        WorkspaceManager.Workspace ws = WorkspaceManager.getInstance().getWorkspace();
        if (ws != null) {
            File workspacePath = ws.getPath().toFile();
            File ret = new File(workspacePath, path);
            if (ret.exists()) {
                return ret;
            }
            ret = new File(ws.getDataPath(), path);
            if (ret.exists()) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Splitting on ';' means an empty reply yields a single empty band name rather than an empty
     * list.
     */
    public BandNames getAllBandNames() {
        // AllWavelengths is all possible, Wavelengths is the active selection.
        String ret = TcpManager.getInstance().getCameraProperty(camera, "AllWavelengths");
        return new BandNames(ret.split(";"));
    }

    /**
     * Offset, binning and RGB bands are stored per camera and per current camera type, so
     * switching type switches to that type's values. Defaults are 0, 1 and "".
     */
    public final float getOffset() {
        return BreezeProperties.getInstance().getCameraTypePropertyFloat(camera, getCameraType(), "offset", 0.0F);
    }

    public final void setOffset(float offset) {
        BreezeProperties.getInstance().setCameraTypePropertyFloat(camera, getCameraType(), "offset", offset);
    }

    public final int getBinningSpatial() {
        return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "binningSpatial", 1);
    }

    public final void setBinningSpatial(int y) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "binningSpatial", String.valueOf(y));
    }

    public final int getBinningSpectral() {
        return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "binningSpectral", 1);
    }

    public final void setBinningSpectral(int z) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "binningSpectral", String.valueOf(z));
    }

    public final String getRgbBands() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "rgbBands", "");
    }

    public final void setRgbBands(String r) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "rgbBands", r);
    }

    /**
     * The frame count is the camera's ImageLines reply parsed as an int, cached until clear().
     */
    public final FrameCount getHeight() {
        if (frameCount == null) {
            String imageLinesStr = TcpManager.getInstance().getCameraProperty(camera, "ImageLines");
            int frameCountInt = RtDataFormat.toNumberInt(imageLinesStr);
            frameCount = new FrameCount(frameCountInt);
        }
        return frameCount;
    }

    public final void setFlipPixels(boolean flip) {
        BreezeProperties.getInstance().setCameraProperty(camera, "flipPixels", Boolean.toString(flip));
    }

    public final boolean isFlipPixels() {
        return BreezeProperties.getInstance().getCameraPropertyBool(camera, "flipPixels", false);
    }

    /**
     * Connected, the camera's "Type" reply is parsed and cached. Offline, the stored value or the
     * subclass default is returned without caching, so a later connection still reads the camera.
     */
    public final Camera.CameraCaptureType getCaptureType() {
        if (captureType == null) {
            if (isConnected()) {
                captureType = Camera.CameraCaptureType.parse(TcpManager.getInstance().getCameraProperty(camera, "Type"));
            } else {
                final String value = BreezeProperties.getInstance().getCameraProperty(camera, "captureType", getDefaultCaptureType().name());
                return Camera.CameraCaptureType.parse(value);
            }
        }
        return captureType;
    }

    protected Camera.CameraCaptureType getDefaultCaptureType() {
        return Camera.CameraCaptureType.Linescan;
    }

    public final void setCaptureType(Camera.CameraCaptureType type) {
        BreezeProperties.getInstance().setCameraProperty(camera, "captureType", type.name());
    }

    public final String getSerialNo() {
        return TcpManager.getInstance().getCameraProperty(camera, "SerialNo");
    }

    /**
     * Cached only once read while connected. Otherwise the caller's default is returned, and
     * nothing is cached offline.
     */
    public final String getFormattedCameraType(String defaultIfNull) {
        if (formattedCameraType == null && camera.isConnected()) {
            formattedCameraType = TcpManager.getInstance().getCameraProperty(camera, "FormattedCameraType");
        }
        return formattedCameraType != null ? formattedCameraType : defaultIfNull;
    }

    /**
     * The file is persisted first and sent to the camera only when connected. clear() then drops
     * wriList so the next lookup reads the new file.
     */
    public final void setWhiteReferenceTargetFile(final File f) {
        BreezeProperties.getInstance().setCameraFile(camera, "referenceTargetFile", f);
        if (camera.isConnected()) {
            TcpManager.getInstance().setCameraProperty(camera, "ReferenceTargetFile", FileHelper.getAbsolutePathOrEmpty(f));
        }
        clear();
    }

    public File getWhiteReferenceTargetFile() {
        return BreezeProperties.getInstance().getCameraFile(camera, "referenceTargetFile", null);
    }

    /**
     * Built lazily from the stored target file. getReferenceTarget() checks the result for null.
     */
    private CalibratedReflectanceTargetList getWhiteReferenceIntensityList() {
        if (wriList == null) {
            wriList = CalibratedReflectanceTargetList.fromTargetFile(getWhiteReferenceTargetFile());
        }
        return wriList;
    }

    /**
     * Picks the target entries matching the camera's current band names.
     */
    public final RtReferenceTarget getReferenceTarget() {
        CalibratedReflectanceTargetList wriList = getWhiteReferenceIntensityList();
        if (wriList != null) {
            return wriList.getReferenceTarget(camera.getBandNames());
        } else {
            return null;
        }
    }

    /**
     * Arguments are built from persisted settings, not camera reads. FieldOfView is added only
     * when the camera can change view, and WavelengthFile only when getWavelengthFile() finds an
     * existing file.
     */
    public List<Command.Argument> getArguments() {
        List<Command.Argument> ret = new ArrayList<>();
        ret.add(new Command.Argument("BinningSpatial", getBinningSpatial()));
        ret.add(new Command.Argument("BinningSpectral", getBinningSpectral()));
        ret.add(new Command.Argument("RgbBands", getRgbBands()));
        if (camera.canChangeView()) {
            ret.add(new Command.Argument("FieldOfView", camera.getFieldOfView().value));
        }
        ret.add(new Command.Argument("FlipPixels", isFlipPixels()));
        ret.add(new Command.Argument("Offset", getOffset()));
        File wlFile = getWavelengthFile();
        if (wlFile != null) {
            ret.add(new Command.Argument("WavelengthFile", wlFile));
        }
        return ret;
    }
}
