/*
 * Keeps the frame rates of connected cameras in step with a camera that was just changed,
 * according to the configured multi-camera mode, and answers whether any camera in a list records
 * with references.
 */
package se.telsatia.breeze.hardware;

import java.util.List;
import java.util.Optional;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

/**
 * @see Camera
 */
public class CameraHelper {

    /**
     * Does nothing unless the registry reports multi-mode cameras. The changed camera itself is
     * never modified. Each other connected camera copies its rate in Parallel and ScaleDown modes,
     * or gets a rate computed from both cameras in SeparateFiles mode. Any other mode leaves it
     * untouched.
     */
    public static void alignCameras(Camera changedCamera) {
        if (HardwareRegistry.hasMultiModeCameras()) {
            FrameRate changedFrameRate = changedCamera.getFrameRate();
            for (Camera camera : HardwareRegistry.getInstance().getCameras()) {
                // Cameras are compared by identity, so only the exact changed instance is skipped.
                if (camera != changedCamera) {
                    final Camera remoteCamera = camera;
                    if (remoteCamera.isConnected()) {
                        final Camera.MultiCameraMode multiCameraMode = BreezeProperties.getInstance().getMultiCameraSetting().mode();
                        if (multiCameraMode.equals(Camera.MultiCameraMode.Parallel)
                                || multiCameraMode.equals(Camera.MultiCameraMode.ScaleDown)) {
                            remoteCamera.setFrameRate(changedFrameRate);
                        } else if (multiCameraMode.equals(Camera.MultiCameraMode.SeparateFiles)) {
                            FrameRate targetFrameRate = FrameRate.calculateTargetFrameRate(changedCamera, remoteCamera);
                            remoteCamera.setFrameRate(targetFrameRate);
                        }
                    }
                }
            }
        }
    }


    public static boolean useAnyUsingReferences(List<Camera> cameras) {
        for (Camera camera : cameras) {
            // Null entries are skipped, and the loop stops at the first camera that records with
            // references.
            if (camera != null && camera.useReferencesWhenRecordingWithThisCamera()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first reference type other than None, in list order. It is empty when every
     * camera has None or the list is empty.
     */
    public static Optional<RtFramePredictor.ReferenceType> anyCameraReferences(List<Camera> cameras, MeasureSettings measureSettings) {
        for (Camera camera : cameras) {
            RtFramePredictor.ReferenceType referenceType = measureSettings.referenceSettings().referenceType(camera);
            if (referenceType != RtFramePredictor.ReferenceType.None) {
                return Optional.of(referenceType);
            }
        }
        return Optional.empty();
    }

}
