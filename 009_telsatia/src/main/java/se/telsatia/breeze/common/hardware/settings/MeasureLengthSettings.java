package se.telsatia.breeze.common.hardware.settings;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;

public interface MeasureLengthSettings {
    ////////////////////////
    // Abstract interface //
    ////////////////////////

    /**
     * Recalculate the total measurement length. This should typically be done whenever the camera integration time is changed.
     * @param current The current camera to use for sample rate and frame size.
     * @return The total measurement length
     */
    public FrameCount totalMeasurementLengthFrameCount(Camera current);

    /**
     * @return The scan length for the current sample
     */
    public LengthValue sampleMoverScanLength();

    /**
     * @return True if the finish button of the wizard should be enabled during measurement.
     */
    public boolean wizardFinishButtonEnabledDuringMeasurement();

    /**
     * Get the camera that represents the reference length.
     * @param current The camera to be used for identifying the reference length value
     * @return See description
     */
    public static Camera getReferenceCamera(Camera current) {
        // Falls back to the given camera when there are no multi-mode cameras, when the second
        // camera is missing or disconnected, or when the mode is neither ScaleDown nor ScaleUp.
        Camera returnCamera = current;
        if (HardwareRegistry.hasMultiModeCameras()) {
            Camera compare = HardwareRegistry.getInstance().getSecondCamera();
            if(compare != null && compare.isConnected()) {
                int currentSize = current.getWidth().value;
                int compareSize = compare.getWidth().value;

                Camera.MultiCameraMode localMode = BreezeProperties.getInstance().getMultiCameraSetting().mode();
                // ScaleDown picks the narrower camera and ScaleUp picks the wider one. Widths are
                // compared in pixels.
                if(localMode.equals(Camera.MultiCameraMode.ScaleDown)) {
                    returnCamera = currentSize <= compareSize ? current : compare;

                } else if(localMode.equals(Camera.MultiCameraMode.ScaleUp)) {
                    returnCamera = currentSize >= compareSize ? current : compare;
                }

                //In both upsample and downsample case, if the sizes are equal, then the primary is selected as reference.
            }
        }

        return returnCamera;
    }

    //////////////////////
    // Default methods ///
    //////////////////////

    /**
     * @param flag True if the demo mode is activated
     */
    public default void setDemoMode(boolean flag) {}
}
