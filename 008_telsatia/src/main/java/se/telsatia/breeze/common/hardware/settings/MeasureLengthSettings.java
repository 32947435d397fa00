/*
 * Declares what a length measurement needs: the sample mover's scan length, the total frame count
 * for a camera, and whether the wizard's finish button stays enabled while measuring; the static
 * helper picks the camera whose width is the reference when several cameras are used.
 */
package se.telsatia.breeze.common.hardware.settings;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;

public interface MeasureLengthSettings {

    /**
     * The default does nothing, so an implementation may ignore demo mode.
     */
    default void setDemoMode(boolean demo) {
    }

    LengthValue sampleMoverScanLength();
    FrameCount totalMeasurementLengthFrameCount(Camera orgCamera);

    boolean wizardFinishButtonEnabledDuringMeasurement();

    /**
     * Returns orgCamera unless multi-mode cameras exist and the second camera is connected. In
     * that case ScaleDown returns the narrowest camera and ScaleUp the widest: widths 1024 and 640
     * give 640 for ScaleDown. Any other mode keeps orgCamera.
     */
    static Camera getReferenceCamera(Camera orgCamera) {
        if (HardwareRegistry.hasMultiModeCameras()) {
            final Camera secondCamera = HardwareRegistry.getInstance().getSecondCamera();
            if (secondCamera != null && secondCamera.isConnected()) {
                Camera camera = orgCamera;
                final Camera.MultiCameraMode multiCameraMode = BreezeProperties.getInstance().getMultiCameraSetting().mode();
                for (Camera cam : HardwareRegistry.getInstance().getCameras()) {
                    if (multiCameraMode.equals(Camera.MultiCameraMode.ScaleDown) && camera.getWidth().value > cam.getWidth().value) {
                        //Select camera with lowest number pixels
                        camera = cam;
                    }
                    if (multiCameraMode.equals(Camera.MultiCameraMode.ScaleUp) && camera.getWidth().value < cam.getWidth().value) {
                        //Select camera with highest number pixels
                        camera = cam;
                    }
                }
                return camera;
            }
        }
        return orgCamera;
    }
}
