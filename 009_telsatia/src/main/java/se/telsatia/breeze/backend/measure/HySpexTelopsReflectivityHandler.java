/*
 * Starts a reflectivity scan on the remote sample mover with the lwir camera, the mwir camera, or
 * both. It then copies each reported reference file into the workspace and records that path in
 * the camera's settings for the scan mode. Results are kept in one map per camera, keyed by
 * reflective type, so a later scan of the same type replaces the earlier entry. Once the try block
 * is entered, the sample mover is sent to its end-scan position whether the scan succeeded or
 * failed.
 */
package se.telsatia.breeze.backend.measure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.wizard.telops.ReflectiveType;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopCameraSettings;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class HySpexTelopsReflectivityHandler {

    /**
     * Holds, per type, the workspace copy of the reference file, or a new non-existing file when
     * the reported path could not be found.
     */
    @Getter private final Map<ReflectiveType, File> scFilesLwir;
    @Getter private final Map<ReflectiveType, File> scFilesMwir;
    private final Camera lwirCamera;
    private final Camera mwirCamera;

    public HySpexTelopsReflectivityHandler(Camera lwirCamera, Camera mwirCamera) {
        scFilesLwir = new HashMap<>();
        scFilesMwir = new HashMap<>();
        this.lwirCamera = lwirCamera;
        this.mwirCamera = mwirCamera;
    }

    public boolean sendReflectivityScanCommand(BreezeProgress progress, ReflectiveType reflectiveType) {

        // The cast and the camera check come before the try, so if either throws, the finally
        // block's end-scan move is skipped.
        RemoteSampleMover sampleMover =
                (RemoteSampleMover)HardwareRegistry.getInstance().getSampleMover();

        if (lwirCamera == null && mwirCamera == null) {
            throw new ErrorHandler.ErrorMessageException("No camera");
        }

        try {
            List<Camera> cameras = new ArrayList<>();
            if (lwirCamera != null) {
                cameras.add(lwirCamera);
            }
            if (mwirCamera != null) {
                cameras.add(mwirCamera);
            }
            // One frame count of 0 per camera, in camera-list order. For example, with only the
            // mwir camera present, both lists have a single entry.
            List<FrameCount> frameCounts = cameras.stream().map(cam -> new FrameCount(0)).toList();

            Map<String, String> result = sampleMover.remoteScan(
                    progress,
                    new LengthValue(0f),
                    reflectiveType.getScanMode(),
                    cameras,
                    frameCounts,
                    false,
                    false,
                    false);

            Logg.debug(
                    "Reflectivity scan command result: "
                            + result.keySet().stream()
                                    .map(k -> k + "=" + result.get(k))
                                    .collect(Collectors.joining(", ")));
            // scFilePath1 is paired with the lwir camera and scFilePath2 with the mwir camera. A
            // key reported for a camera that is not present is ignored.
            if (result.containsKey("scFilePath1") && lwirCamera != null) {
                scFilesLwir.put(reflectiveType, copyAndLog(result.get("scFilePath1"), lwirCamera, reflectiveType));
            }
            if (result.containsKey("scFilePath2") && mwirCamera != null) {
                scFilesMwir.put(reflectiveType, copyAndLog(result.get("scFilePath2"), mwirCamera, reflectiveType));
            }
            // Success always returns true; every failure leaves instead as an
            // ErrorMessageException.
            return true;
        } catch (Exception e) {
            Logg.error("Command failed", e);
            // Any exception, including a failed file copy, is logged with its stack and rethrown
            // carrying only the original message text.
            throw new ErrorHandler.ErrorMessageException("Command failed: " + e.getMessage());
        } finally {
            // The progress is switched to indeterminate because the end-scan move gives no step
            // updates here.
            progress.setInfoText("Moving to end of scan position");
            progress.setIndeterminate(true);
            sampleMover.moveToEndScanPosition();
        }
    }

    public boolean hasLwir() {
        return lwirCamera != null;
    }

    public boolean hasMwir() {
        return mwirCamera != null;
    }

    /**
     * Copies the reported file into the workspace's runtime references folder under the same file
     * name, overwriting any existing file of that name. It then points the camera's reflectivity
     * setting for this scan mode at the copy. A missing source is only logged: it returns a
     * non-existing placeholder and leaves the settings unchanged.
     */
    private static File copyAndLog(String path, Camera camera, ReflectiveType type) throws IOException {
        File scFile = new File(path);
        if (!scFile.exists()) {
            Logg.error("Could not find file: " + scFile.getAbsolutePath());
            return FileHelper.newNonExistingFile();
        } else {
            File referenceFile = new File(
                    WorkspaceManager.getInstance().getWorkspace().getRuntimeTelopsReferencesPath(), scFile.getName());
            FileUtils.copyFile(scFile, referenceFile);
            HySpexTelopCameraSettings.setReflectivityFilePath(camera, type.getScanMode(), referenceFile.getAbsolutePath());
            return referenceFile;
        }
    }
}
