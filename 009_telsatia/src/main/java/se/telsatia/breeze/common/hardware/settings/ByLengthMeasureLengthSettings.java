/*
 * Supplies measurement lengths taken from the first camera's configured measurement length and
 * converted through the reference camera that getReferenceCamera picks by multi-camera mode and
 * sensor width. In demo mode the total length is continuous.
 */
package se.telsatia.breeze.common.hardware.settings;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.hardware.Camera;

public class ByLengthMeasureLengthSettings implements MeasureLengthSettings {
    private final Camera fistCamera;
    /**
     * Not final, because setDemoMode can change it after construction.
     */
    private boolean demo = false;

    public ByLengthMeasureLengthSettings(Camera fistCamera, boolean demo) {
        this.fistCamera = fistCamera;
        this.demo = demo;
    }

    @Override
    public FrameCount totalMeasurementLengthFrameCount(Camera camera) {
        if(demo) {
            // In demo mode the measurement has no fixed end, whichever camera is asked about.
            return FrameCount.Continuously;
        } else {
            // The first camera's length is given in terms of the reference camera and then
            // converted into frames of the requested camera.
            return FrameCount.fromReference(this.fistCamera.getMeasurementLength(),
                    MeasureLengthSettings.getReferenceCamera(this.fistCamera), camera);
        }
    }

    /**
     * The configured length of one measurement in frames of the first camera; unlike the total
     * length this is finite in demo mode too.
     */
    public FrameCount getIndividualMeasurementLengthFrameCount() {
        return FrameCount.fromReference(this.fistCamera.getMeasurementLength(),
                MeasureLengthSettings.getReferenceCamera(this.fistCamera), this.fistCamera);
    }

    @Override
    public LengthValue sampleMoverScanLength() {
        Camera referenceCamera = MeasureLengthSettings.getReferenceCamera(this.fistCamera);

        // The scan length comes from the same measurement length, taken against the reference
        // camera rather than the first camera.
        return this.fistCamera.getMeasurementLength().getLength(referenceCamera);
    }

    @Override
    public boolean wizardFinishButtonEnabledDuringMeasurement() {
        return false;
    }

    @Override
    public void setDemoMode(boolean flag) {
        this.demo = flag;
    }

    public Camera getFirstCamera() {
        return fistCamera;
    }
}
