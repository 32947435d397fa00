/*
 * Per-camera-type Allied Vision settings stored in BreezeProperties under the owning camera and
 * its current camera type. Each getter reads one named property with a built-in default, and each
 * setter writes the value back as text. getArguments extends the inherited command arguments with
 * the device name as "Type" and the trigger arguments, and the AlliedVisionCamera settings panel
 * reads and writes the trigger properties. The two "available" lists are semicolon-separated
 * property strings split into lists.
 */
package se.telsatia.breeze.hardware.camera;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.component.TriggerSettings;
import se.telsatia.breeze.hardware.tcp.Command;

public class AlliedVisionCameraSettings extends RemoteCameraTypeSettings<AlliedVisionCameraSettings> implements TriggerSettings {

    public AlliedVisionCameraSettings(RemoteCamera<AlliedVisionCameraSettings> camera) {
        super(camera);
    }

    @Override
    public List<Command.Argument> getArguments() {
        // Appends to the list returned by super.getArguments, so that list must accept additions.
        // The inherited arguments come first, then "Type", then the trigger arguments.
        List<Command.Argument> arguments = super.getArguments();
        arguments.add(new Command.Argument("Type", camera.getDeviceName()));
        fillArgumentsWithTrigger(arguments);
        return arguments;
    }

    public void setSpectralRoi(String value) {
        // Applies the ROI to the camera immediately, then persists it under "spectralRoi" for this
        // camera type.
        camera.setSpectralROI(value);
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRoi", value);
    }

    public String getSpectralRoi() {
        // Returns "1" when no ROI has been stored for this camera type.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spectralRoi", "1");
    }

    public String getTriggerSelector() {
        // Defaults to "FrameStart", the first entry of the default selector list.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSelector", "FrameStart");
    }

    public void setTriggerSelector(String triggerSelector) {
        // String.valueOf turns a null argument into the text "null" instead of failing, and that
        // text is what gets stored.
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerSelector", String.valueOf(triggerSelector));
    }

    public String getTriggerActivation() {
        // Defaults to "RisingEdge", one of the three activation choices the settings panel offers.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerActivation", "RisingEdge");
    }

    public void setTriggerActivation(String triggerActivation) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerActivation", String.valueOf(triggerActivation));
    }

    public double getTriggerDelay() {
        // Read as a double, defaulting to 0.0 when no delay is stored for this camera type.
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "TriggerDelay", 0.0);
    }

    public void setTriggerDelay(double triggerDelay) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerDelay", RtDataFormat.valueOf(triggerDelay));
    }

    public boolean getTriggerMode() {
        // Defaults to false, so trigger mode is off until it is set explicitly.
        return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(), "TriggerMode", false);
    }

    public void setTriggerMode(boolean triggerMode) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerMode", Boolean.toString(triggerMode));
    }

    public String getTriggerSource() {
        // Defaults to "Software" when no source has been stored.
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSource", "Software");
    }

    public void setTriggerSource(String triggerSource) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerSource", String.valueOf(triggerSource));
    }

    /**
     * Return available 'TriggerSelector' to use for the target camera
     *
     * @return a list of trigger selectors
     */
    public List<String> getTriggerSelectorsAvailable() {
        // The stored string is split on ';'. For example, the default
        // "FrameStart;AcquisitionStart" gives the two entries FrameStart and AcquisitionStart.
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(
            BreezeProperties.getInstance().getCameraTypeProperty(
                camera,
                getCameraType(),
                "TriggerSelectorsAvailable",
                "FrameStart;AcquisitionStart"
            ).split(";"));
    }

    /**
     * Return available 'TriggerSource' to use for the target camera
     *
     * @return a list of trigger sources
     */
    public List<String> getTriggerSourcesAvailable() {
        // Splitting the default "Freerun;Line1;Line2" gives three entries. A stored override
        // replaces the whole list for this camera type.
        return Arrays.asList(
            BreezeProperties.getInstance().getCameraTypeProperty(
                camera,
                getCameraType(),
                "TriggerSourcesAvailable",
                "Freerun;Line1;Line2"
            ).split(";"));
    }
}
