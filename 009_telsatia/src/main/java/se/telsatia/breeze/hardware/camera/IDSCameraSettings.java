/*
 * Stores the options of an IDS camera in BreezeProperties, keyed by camera and by the currently
 * selected camera type, and turns them into command arguments. Each getter returns a fixed default
 * when nothing is stored. Each setter writes straight through to the properties, so this object
 * holds no copy of its own that could drift. Because every key includes getCameraType(), changing
 * the type switches to a separate set of stored values. getArguments combines the inherited
 * arguments with these values and with the trigger fields required by TriggerSettings.
 */
package se.telsatia.breeze.hardware.camera;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.component.TriggerSettings;
import se.telsatia.breeze.hardware.tcp.Command;

/**
 * Implements TriggerSettings so that shared trigger code, including fillArgumentsWithTrigger, can
 * read and write trigger values through this object.
 */
public class IDSCameraSettings extends RemoteCameraTypeSettings<IDSCameraSettings> implements TriggerSettings {

    public IDSCameraSettings(RemoteCamera<IDSCameraSettings> camera) {
        super(camera);
    }

    /**
     * Appends to the list returned by the superclass, so that list must be mutable. Type carries
     * the camera's device name, and the trigger arguments are added last, after the ROI, gain and
     * offset entries.
     */
    @Override
    public List<Command.Argument> getArguments() {
        List<Command.Argument> arguments = super.getArguments();
        arguments.add(new Command.Argument("Type", camera.getDeviceName()));
        arguments.add(new Command.Argument("CaptureType", getCaptureType()));
        arguments.add(new Command.Argument("SpatialROIX", getSpatialRoiX()));
        arguments.add(new Command.Argument("SpatialROIY", getSpatialRoiY()));
        arguments.add(new Command.Argument("DigitalAllGain", getDigitalAllGain()));
        arguments.add(new Command.Argument("DigitalRedGain", getDigitalRedGain()));
        arguments.add(new Command.Argument("DigitalGreenGain", getDigitalGreenGain()));
        arguments.add(new Command.Argument("DigitalBlueGain", getDigitalBlueGain()));
        arguments.add(new Command.Argument("AnalogGain", getAnalogGain()));
        arguments.add(new Command.Argument("OffsetY", getOffsetY()));
        fillArgumentsWithTrigger(arguments);
        return arguments;
    }


    /**
     * Doubles are written as text through RtDataFormat and read back as double; every gain reads
     * 1.0 when unset.
     */
    public final void setAnalogGain(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "gainAnalog", RtDataFormat.valueOf(value));
    }

    public final double getAnalogGain() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "gainAnalog", 1.0d);
    }

    public final void setDigitalAllGain(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "gainDigitalAll", RtDataFormat.valueOf(value));
    }

    public final void setDigitalRedGain(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "gainDigitalRed", RtDataFormat.valueOf(value));
    }

    public final void setDigitalGreenGain(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "gainDigitalGreen", RtDataFormat.valueOf(value));
    }
    public final void setDigitalBlueGain(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "gainDigitalBlue", RtDataFormat.valueOf(value));
    }



    public final double getDigitalAllGain() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "gainDigitalAll", 1.0d);
    }

    public final double getDigitalRedGain() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "gainDigitalRed", 1.0d);
    }

    public final double getDigitalBlueGain() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "gainDigitalBlue", 1.0d);
    }

    public final double getDigitalGreenGain() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "gainDigitalGreen", 1.0d);
    }


    /**
     * Stored as the raw text typed in the ROI field; no parsing or range check happens here.
     */
    public String getSpatialRoiX() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spatialRoiX", "");
    }

    public void setSpatialRoiX(String spatialRoiX) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spatialRoiX", spatialRoiX);
    }

    public String getSpatialRoiY() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spatialRoiY", "");
    }

    public void setSpatialRoiY(String spatialRoiY) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spatialRoiY", spatialRoiY);
    }


    /**
     * Stored as decimal text; reads 760 when unset.
     */
    public final void setOffsetY(int offset) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "offsetY", String.valueOf(offset));
    }

    public final int getOffsetY() {
        return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "offsetY", 760);
    }



    public final void setImageWidth(int imageWidth) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "imageWidth", String.valueOf(imageWidth));
    }

    /**
     * Updates the camera first, then persists the same string under spectralRoi; the getter reads
     * "1" when unset.
     */
    public void setSpectralRoi(String spectralRoi) {
        camera.setSpectralROI(spectralRoi);
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "spectralRoi", spectralRoi);
    }

    public String getSpectralRoi() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "spectralRoi", "1");
    }

    /**
     * Trigger strings are stored as text; String.valueOf turns a null argument into the text
     * "null" rather than clearing the key.
     */
    @Override
    public String getTriggerSelector() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSelector", "FrameStart");
    }

    @Override
    public void setTriggerSelector(String triggerSelector) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "TriggerSelector",String.valueOf(triggerSelector));
    }

    @Override
    public String getTriggerActivation() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerActivation", "RisingEdge");
    }

    @Override
    public void setTriggerActivation(String triggerActivation) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerActivation", String.valueOf(triggerActivation));
    }

    /**
     * Reads 0 when no delay is stored.
     */
    @Override
    public double getTriggerDelay() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "TriggerDelay", 0d);
    }

    @Override
    public void setTriggerDelay(double triggerDelay) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerDelay", RtDataFormat.valueOf(triggerDelay));
    }

    /**
     * Stored as "true" or "false" by Boolean.toString; reads false when unset, so trigger mode
     * starts off.
     */
    @Override
    public boolean getTriggerMode() {
        return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(), "TriggerMode", false);
    }

    @Override
    public void setTriggerMode(boolean triggerMode) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerMode",Boolean.toString(triggerMode));
    }

    /**
     * Both exposure-time limits read -1 when nothing is stored.
     */
    @Override
    public double getTriggerControlledExposureTimeMax() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "TriggerControlledExposureTimeMax", -1);
    }

    @Override
    public void setTriggerControlledExposureTimeMax(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerControlledExposureTimeMax", RtDataFormat.valueOf(value));
    }

    @Override
    public double getTriggerControlledExposureTimeMin() {
        return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "TriggerControlledExposureTimeMin", -1);
    }

    @Override
    public void setTriggerControlledExposureTimeMin(double value) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerControlledExposureTimeMin", RtDataFormat.valueOf(value));
    }

    @Override
    public String getTriggerSource() {
        return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSource", "Software");
    }

    @Override
    public void setTriggerSource(String triggerSource) {
        BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(),"TriggerSource", String.valueOf(triggerSource));
    }

    /**
     * The stored value is a single semicolon-separated string; the default splits into FrameStart
     * and AcquisitionStart. Arrays.asList returns a fixed-size list, so adding or removing entries
     * throws UnsupportedOperationException.
     */
    @Override
    public List<String> getTriggerSelectorsAvailable() {
        return Arrays.asList(BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(),"TriggerSelectorsAvailable", "FrameStart;AcquisitionStart").split(";"));
    }

    /**
     * The default splits into Line0, Line1 and Line2; String.split drops trailing empty strings,
     * so a trailing semicolon adds no blank entry.
     */
    @Override
    public List<String> getTriggerSourcesAvailable() {
        return Arrays.asList(BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "TriggerSourcesAvailable", "Line0;Line1;Line2").split(";"));
    }
}
