/*
 * Runs a reflectivity scan through the remote sample mover and keeps copies of the reference files
 * it produces, one map per camera, keyed by reflective type. sendReflectivityScanCommand reads up
 * to two file paths from the map the scan returns. It hands each path to copyAndLog, which copies
 * the file into the workspace's runtime reference folder and records timestamp and
 * integration-time properties for that camera and scan mode. Any failure during the scan or the
 * copy is logged and reported as false.
 */
package se.telsatia.breeze.backend.measure;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.wizard.telops.ReflectiveType;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.map.common.error.Logg;

public class HySpexTelopReflectivityHandler {

    private final Camera lwirCamera, mwirCamera;
    /**
     * Holds the latest copied file per type for each camera; a later scan of the same type
     * replaces the entry.
     */
    @Getter
    private Map<ReflectiveType, File> scFilesLwir = new HashMap<>(), scFilesMwir = new HashMap<>();

    public HySpexTelopReflectivityHandler(Camera lwirCamera, Camera mwirCamera) {
        this.lwirCamera = lwirCamera;
        this.mwirCamera = mwirCamera;
    }

    public boolean sendReflectivityScanCommand(BreezeProgress progress, ReflectiveType type) {
        // The cast sits outside the try, so the registered sample mover must be a
        // RemoteSampleMover or the exception reaches the caller instead of producing false.
        RemoteSampleMover mover = (RemoteSampleMover) HardwareRegistry.getInstance().getSampleMover();
        try {
            // Only the LWIR camera is passed as the scanning camera, with a zero frame count; the
            // returned map may still carry a second path, which is attributed to the MWIR camera.
            Map<?, ?> map = mover.remoteScan(progress, 0.0F, new LengthValue(0.0F), type.getScanMode(), lwirCamera,
                    List.of(lwirCamera), List.of(new FrameCount(0)), false, false, false);
            // Each key is optional; an absent key leaves that camera's map unchanged for this
            // type.
            if (map.containsKey("scFilePath1"))
                scFilesLwir.put(type, copyAndLog((String) map.get("scFilePath1"), lwirCamera, type));
            if (map.containsKey("scFilePath2"))
                scFilesMwir.put(type, copyAndLog((String) map.get("scFilePath2"), mwirCamera, type));
            return true;
        } catch (Exception e) {
            Logg.error("Command failed", e);
            return false;
        }
    }

    private static File copyAndLog(String path, Camera camera, ReflectiveType type) throws IOException {
        File src = new File(path);
        // A missing source is logged, not thrown, so the caller still stores an entry, pointing at
        // a file that does not exist.
        if (!src.exists()) {
            Logg.error("Could not find file: " + src.getAbsolutePath());
            return FileHelper.newNonExistingFile();
        }
        //set correct properties:
        Map<String, String> map = Map.of("timestamp", Instant.now().toString(), "integrationTime",
                RtDataFormat.toString(camera.getIntegrationTime().value));

        // The destination keeps the source file name, so FileUtils.copyFile overwrites an earlier
        // reference with the same name.
        File dst = new File(WorkspaceManager.getInstance().getWorkspace().getRuntimeScReferencePath(), src.getName());
        FileUtils.copyFile(src, dst);
        BreezeProperties.getInstance().setCameraTypeProperty(camera, camera.getCameraType(), type.getScanMode().name().toLowerCase(), dst.getAbsolutePath(), map);
        return dst;
    }

}
