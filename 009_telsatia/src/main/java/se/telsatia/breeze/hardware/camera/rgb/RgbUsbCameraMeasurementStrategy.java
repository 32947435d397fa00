package se.telsatia.breeze.hardware.camera.rgb;

import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

/**
 * useful for simply displaying the stream
 */
public class RgbUsbCameraMeasurementStrategy implements MeasurementStrategy {

    /**
     * Camera height read once at construction, so later height changes on the camera are not
     * picked up.
     */
    private final int cameraHeight;

    public RgbUsbCameraMeasurementStrategy(RgbUsbCamera camera) {
        this.cameraHeight = camera.getHeight().value;
    }

    @Override
    public boolean shouldStartMeasurement(RtObjectIdentification.SampleInLine line, int maxLines) {
        return true;
    }

    @Override
    public boolean shouldStopMeasurement(int maxLines, RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, RtObjectIdentification.SampleInLine line, int minArea) {
        // With a camera height of 480, measuring stops when the 480th frame stack is collected.
        return currentFrameStacks.size() >= cameraHeight;
    }

    @Override
    public boolean isValidMeasurement(RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, int minArea) {
        return true;
    }

    @Override
    public RtSpatialObject getBaseArea() {
        return null;
    }

    @Override
    public boolean isPartial() {
        return false;
    }

    @Override
    public int getNextObjectStartLine() {
        return 0;
    }

    @Override
    public boolean isCropImage() {
        return false;
    }
}
