/*
 * Describes a measurement that runs continuously instead of for a fixed frame count, with a scan
 * length of -1 and the wizard finish button left enabled while measuring.
 */
package se.telsatia.breeze.common.hardware.settings;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.hardware.Camera;

/**
 * Implementation of {@link MeasureLengthSettings} that defines measurement
 * length by object.
 * 
 *
 */
public class ByObjectMeasureLengthSettings implements MeasureLengthSettings {

    @Override
    public FrameCount totalMeasurementLengthFrameCount(Camera camera) {
        // The camera is not read, so every camera gets the same answer.
        return FrameCount.Continuously;
    }

    @Override
    public LengthValue sampleMoverScanLength() {
        return new LengthValue(-1.0f);
    }

    @Override
    public boolean wizardFinishButtonEnabledDuringMeasurement() {
        return true;
    }

}
