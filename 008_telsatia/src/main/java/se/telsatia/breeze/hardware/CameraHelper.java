/*
 * Static helpers over the cameras held by HardwareRegistry. One copies or adapts a changed
 * camera's frame rate to the other connected cameras, according to the multi-camera mode in
 * BreezeProperties. The other two scan a camera list for the first camera that uses references.
 */
package se.telsatia.breeze.hardware;

import java.util.List;
import java.util.Optional;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class CameraHelper {

    /**
     * Does nothing unless a second camera is selected and the mode is a multi mode. Parallel and
     * ScaleDown give every other connected camera the same frame rate, SeparateFiles derives a
     * target per camera from the changed one, and any other mode leaves the others unchanged.
     */
    public static void alignCameras(Camera changedCamera) {
        if (HardwareRegistry.hasMultiModeCameras()) {
            FrameRate changedFrameRate = changedCamera.getFrameRate();
            for (Camera camera : HardwareRegistry.getInstance().getCameras()) {
                if (camera != changedCamera && camera.isConnected()) {
                    Camera.MultiCameraMode mode =
                            BreezeProperties.getInstance().getMultiCameraSetting()
                                    .mode();
                    if (mode.equals(Camera.MultiCameraMode.Parallel) || mode
                            .equals(Camera.MultiCameraMode.ScaleDown)) {
                        camera.setFrameRate(changedFrameRate);
                    } else if (mode.equals(Camera.MultiCameraMode.SeparateFiles)) {
                        camera.setFrameRate(FrameRate.calculateTargetFrameRate(changedCamera, camera));
                    }
                }
            }
        }
    }

    /**
     * Null entries are skipped, and an empty list gives false.
     */
    public static boolean useAnyUsingReferences(List<Camera> cameras) {
        for (Camera camera : cameras) {
            if (camera != null && camera.useReferencesWhenRecordingWithThisCamera()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the reference type of the first camera whose setting is not None, so list order
     * decides which type is reported when cameras differ. Empty when the list is empty or every
     * camera reports None.
     */
    public static Optional<RtFramePredictor.ReferenceUsage> anyCameraReferences(List<Camera> cameras,
                                                                                MeasureSettings measureSettings) {
        for (Camera camera : cameras) {
            RtFramePredictor.ReferenceUsage ru = measureSettings.referenceSettings().referenceType(camera);
            if (ru != RtFramePredictor.ReferenceUsage.None) {
                return Optional.of(ru);
            }
        }
        return Optional.empty();
    }
}
