/*
 * Builds and owns the connection to a Breeze runtime, then offers reference, predict and shutdown
 * operations over it. The constructor registers a runtime manager with the TcpManager singleton
 * and resolves the workspace. It then optionally launches a runtime process and brings up remote
 * cameras, grouping them into holders whose first reference becomes the primary camera. The sample
 * mover is initialised last. Later methods delegate to TcpManager. The workspace path is reused to
 * read back the latest reference files for quality checks. The sample mover, when present, is
 * stopped by stopPredict and close.
 */
package se.telsatia.breeze;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.ReferenceFile;
import se.telsatia.breeze.common.util.measure.SpectralReferenceQuality;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.main.IniManager;

public class BreezeRuntimeWithSampleMoverAndCamera {

    /**
     * Tracks whether a runtime process is running, and is shut down through closeServer in close.
     */
    private final DefaultBreezeRuntime breezeRuntimeManager;
    @Getter
    final SampleMover sampleMover;
    @Getter
    private RuntimeWorkflow runtimeWorkflow;
    /**
     * Either the constructor argument or the settings workspace; used to find the latest reference
     * files.
     */
    private final File workspacePath;
    @Getter
    private final CameraHolder.CameraHolderList cameraHolderList;
    @Getter
    final Camera camera;

    public BreezeRuntimeWithSampleMoverAndCamera(
        BreezeProgress progress,
        File workspace,
        boolean showEventServer,
        boolean useFileWatcher,
        boolean startBreezeRuntime
    ) {

        // Registered with TcpManager first, ahead of any of the camera and mover initialisation
        // that follows.
        breezeRuntimeManager = new DefaultBreezeRuntime();
        TcpManager.getInstance().setBreezeRuntimeManager(breezeRuntimeManager);

        if (showEventServer) {
            breezeRuntimeManager.setEventServerHost("localhost");
        }

        // An explicit workspace wins. Otherwise the settings workspace is used, and if that is
        // null too the constructor throws before any camera is initialised.
        if (workspace != null) {
            workspacePath = workspace;
        } else {
            workspacePath = SettingsManager.getInstance().getCurrentWorkspace();

            if (workspacePath == null) {
                throw new IllegalArgumentException("No workspace directory");
            }
        }

        // This passes workspacePath, so when the settings fallback was used the runtime gets the
        // resolved directory here.
        breezeRuntimeManager.setWorkspacePath(workspacePath);
        breezeRuntimeManager.setUseFileWatcher(useFileWatcher);

        // A runtime process is started only if requested and none is already running, so an
        // existing runtime is reused.
        if (startBreezeRuntime && !breezeRuntimeManager.isAnyBreezeRuntimeRunning()) {
            final BreezeProperties config = BreezeProperties.getInstance();
            breezeRuntimeManager.startBreezeRuntime(config.getBreezeRuntimeExeFile(),
                config.getCommandPort(), config.showTerminalWindow(), BreezeProgressManager
                    .createEmpty());
        }

        // Camera 0 is always initialised, so the list passed to getHolders has at least one entry.
        final RemoteCamera camera0 = TcpManager.getInstance().initializeRemoteCamera(progress, 0);
        final List<RemoteCamera> cameras = new ArrayList<>();
        cameras.add(camera0);


        // If multimode, we also initialize the other cameras
        if (HardwareRegistry.hasMultiModeCameras()) {
            final HardwareRegistry hr = HardwareRegistry.getInstance();
            final List<Camera> hrCameras = hr.getCameras();

            // Starts at index 1 because camera 0 is already in the list, and skips empty registry
            // slots. For example, registry slots [c0, null, c2] give cameras 0 and 2.
            for (int i = 1; i < hrCameras.size(); i++) {
                if (hrCameras.get(i) == null) continue;
                final RemoteCamera nextCamera = TcpManager
                    .getInstance().initializeRemoteCamera(progress, i);
                cameras.add(nextCamera);
            }
        }

        // The grouping mode is read as a property over the TCP connection, not from local
        // settings.
        final Camera.MultiCameraMode mode = Camera.MultiCameraMode.parse(
            TcpManager.getInstance().getProperty("MultiCameraMode"));
        cameraHolderList = CameraHolder.getHolders(cameras, mode);
        camera = cameraHolderList.getFirst().getReference();

        sampleMover = TcpManager.getInstance().initializeRemoteSampleMover(progress);
    }

    /**
     * Stores and returns what TcpManager gives back, loaded against the first camera holder.
     */
    public RuntimeWorkflow loadWorkflow(RuntimeWorkflow runtimeWorkflow) {
        this.runtimeWorkflow = TcpManager.getInstance()
            .loadWorkflow(runtimeWorkflow, cameraHolderList.getFirst());
        return this.runtimeWorkflow;
    }

    /**
     * After the capture, quality is checked only when a camera is given. It reads the newest dark
     * and white references from the workspace and prints the white one's quality against the
     * camera's maximum signal.
     */
    public void takeWhiteReference(
        BreezeProgress progress,
        TcpManager.ReferenceAction action,
        Camera camera,
        int cameraId
    ) {
        TcpManager.getInstance().takeWhiteReference(progress, action, null, cameraId,
            null, null, true);

        if (camera != null) {
            final ReferenceFile.ReferenceFiles ref = getLastReferences(workspacePath);

            final SpectralReferenceQuality quality = SpectralReferenceQuality.fromWhiteReference(
                ref.white.getFile(), camera.getMaxSignal());

            System.out.println(quality);
        }
    }

    /**
     * Same pattern as takeWhiteReference, but for the dark reference.
     */
    public void takeDarkReference(Camera camera, int cameraId) {
        TcpManager.getInstance().takeDarkReference(null, cameraId);

        if (camera != null) {
            final ReferenceFile.ReferenceFiles ref = getLastReferences(workspacePath);

            final SpectralReferenceQuality quality = SpectralReferenceQuality.fromDarkReference(
                ref.dark.getFile(), camera.getMaxSignal());

            System.out.println(quality);
        }
    }

    /**
     * Starts continuous prediction, then a named thread that repeats non-stop scans of length 100.
     * The loop continues while a runtime is running and the mover reports the scan as not
     * finished. Because it is a do-while, at least one scan is started.
     */
    public void startPredict(boolean saveImages) {
        TcpManager.getInstance().startPredict(FrameCount.Continuously, saveImages);

        if (sampleMover != null) {
            new Thread("BreezeRuntimeDemoScan") {
                @Override
                public void run() {
                    do {
                        sampleMover.startNonStop(new LengthValue(100), SampleMover.ScanMode.Measurement, 0);
                    } while (breezeRuntimeManager.isAnyBreezeRuntimeRunning() &&
                             !sampleMover.isScanFinished()
                    );
                }
            }.start();
        }
    }

    /**
     * The mover is stopped before prediction.
     */
    public void stopPredict() {
        if (sampleMover != null) {
            sampleMover.stop();
        }

        TcpManager.getInstance().stopPredict(null);
    }

    public boolean isRunning() {
        return breezeRuntimeManager.isAnyBreezeRuntimeRunning();
    }

    /**
     * Stops the mover first, then closes the runtime manager's server.
     */
    public void close() {
        if (sampleMover != null) {
            sampleMover.stop();
        }
        breezeRuntimeManager.closeServer();
    }

    /**
     * Loads the ini data if needed before searching the workspace for the latest dark and white
     * reference files.
     */
    private ReferenceFile.ReferenceFiles getLastReferences(final File workspace) {
        IniManager.LoadIniIfNeeded();
        return ReferenceFile.getLastDarkAndWhiteReferencesFromWorkspace(workspace);
    }
}
