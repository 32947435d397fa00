/*
 * Holds PhotonFocus camera settings in `BreezeProperties`, keyed by the camera and its current
 * camera type. Each getter reads the property again on every call and falls back to a fixed
 * default, and each setter writes through at once, so nothing is cached except the host IP list.
 * `getArguments` adds these values to the base argument list sent to the remote side. `clear`
 * drops the IP cache so the list is fetched again on the next call.
 */
package se.telsatia.breeze.hardware.camera;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * PhotonFocus camera settings, stored per camera type
 */
public class PhotonFocusCameraSettings extends RemoteCameraTypeSettings<PhotonFocusCameraSettings>
{
    /**
     * Cached host IPs read from the camera's "AvailableIps" property. It is null until first
     * requested and again after `clear`.
     */
    private List<String> availableIps;

    public PhotonFocusCameraSettings(
            RemoteCamera<PhotonFocusCameraSettings> camera
    ) {
        super(camera);
    }

    @Override
    public List<Command.Argument> getArguments() {
        // The base arguments come first and the PhotonFocus ones are appended to that same list.
        List<Command.Argument> list = super.getArguments();
        // "Type" carries the camera's device name, which `PhotonFocusCamera` sets from its
        // constructor.
        list.add(new Command.Argument(
                "Type", camera.getDeviceName()
        ));
        list.add(new Command.Argument(
                "CorrectionMode", getCorrectionMode()
        ));
        list.add(new Command.Argument(
                "SpectralRoi", getSpectralRoi()
        ));
        list.add(new Command.Argument(
                "SpectralRange", getSpectralRange()
        ));
        list.add(new Command.Argument(
                "SpatialRoi", getSpatialRoi()
        ));
        list.add(new Command.Argument(
                "TriggerSource", getTriggerSource()
        ));
        list.add(new Command.Argument(
                "TriggerActivation", getTriggerActivation()
        ));
        list.add(new Command.Argument(
                "TriggerDelay", getTriggerDelay()
        ));
        list.add(new Command.Argument(
                "TriggerMode", getTriggerMode()
        ));

        return list;
    }

    /**
     * @see RemoteCameraTypeSettings#clear()
     */
    @Override
    public void clear() {
        super.clear();
        availableIps = null;
    }

    public List<String> getHostIps() {
        // The list is fetched again while it is null or empty. For example "a;b" is split into
        // ["a", "b"]. `Arrays.asList` returns a fixed-size list.
        if (availableIps == null || availableIps.isEmpty()) {
            availableIps = Arrays.asList(TcpManager.getInstance().getCameraProperty(camera,"AvailableIps").split(";"));
        }
        return availableIps;
    }

    public String getCorrectionMode() {
        // "OffsetGainHotpixel" is used until a mode has been stored for this camera type.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "correctionMode", "OffsetGainHotpixel");
    }

    /**
     * @param value Camera correction mode
     */
    public void setCorrectionMode(String value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "correctionMode", value);
    }

    /**
     * @param roi Requested spectral region of interest
     * @return The spectral region of interest applied by the camera
     */
    public String setSpectralRoi(String roi) {
        // The camera decides the ROI it applies. That result, not the request, is what gets stored
        // and returned.
        String actualRoi = camera.setSpectralROI(roi);
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRoi", actualRoi);
        return actualRoi;
    }

    public String getSpectralRoi() {
        // Until a spectral ROI is stored, "1" is returned.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(),"spectralRoi", "1");
    }

    public void setSpectralRange(String value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRange", value);
    }

    public String getSpectralRange() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spectralRange", "");
    }

    // TRIGGER SOURCE
    public String getTriggerSource() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSource", "Software");
    }

    public void setTriggerSource(String value) {
        // `String.valueOf` turns a null value into the text "null" instead of failing. The trigger
        // activation setter behaves the same way.
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerSource", String.valueOf(value));
    }

    // TRIGGER ACTIVATION
    public String getTriggerActivation() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerActivation",  "RisingEdge");
    }

    public void setTriggerActivation(String value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerActivation",  String.valueOf(value));
    }

    // TRIGGER DELAY
    public double getTriggerDelay() {
        // The delay is stored as text formatted by `RtDataFormat` and read back as a double, with
        // 0.0 when unset.
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "TriggerDelay", 0.0);
    }

    public void setTriggerDelay(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerDelay", RtDataFormat.valueOf(value));
    }

    // TRIGGER MODE
    public boolean getTriggerMode() {
        // Stored as "true"/"false" by `setTriggerMode`, and read as false when unset.
        return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(),"TriggerMode", false);
    }

    public void setTriggerMode(boolean mode) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerMode", Boolean.toString(mode));
    }

    // CAMERA TRIGGER SOURCES AVAILABLE
    public List<String> getTriggerSourcesAvailable() {
        // A semicolon-separated property split into a fixed-size list, with "Line0;Line1" as the
        // default.
        return Arrays.asList(BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(),"TriggerSourcesAvailable", "Line0;Line1").split(";"));
    }

    public String getSpatialRoi() {
        // Empty until set, and `PhotonFocusCamera.add` hides its ROI row when the camera's ROI
        // string is empty.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spatialRoi", "");
    }

    public void setSpatialRoi(String value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spatialRoi", value);
    }
}
