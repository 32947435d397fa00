/*
 * Connects cameras and the sample mover behind progress dialogs and reports connection failures.
 * Static helpers check and connect the hardware in the HardwareRegistry. Each of the four abstract
 * nested classes starts a cancellable progress dialog in its constructor, runs the connect steps
 * in runAction, then calls subclass hooks on completion, failure or abort. connectCamera works in
 * one of two ways. When the runtime is local, it connects the camera and may take a dark
 * reference; otherwise it initializes a remote camera. Every actionFailed here goes through
 * logAndShowErrorMessage.
 */
package se.telsatia.breeze.frontend.hardware;

import java.util.List;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class ConnectProgressAction {

    /**
     * Returns true as soon as any record camera or the sample mover exists but is not connected.
     * Null cameras are skipped. An empty camera list with no mover gives false.
     */
    public static boolean anyHardwareNeedsConnect() {
        HardwareRegistry hardware = HardwareRegistry.getInstance();
        for (Camera camera : hardware.getCamerasForRecord()) {
            if (camera != null && !camera.isConnected()) {
                return true;
            }
        }
        SampleMover sampleMover = hardware.getSampleMover();
        if (sampleMover != null && !sampleMover.isConnected()) {
            return true;
        }
        return false;
    }

    public static List<Camera> connectAll(BreezeProgress pm, BreezeFrame parent) {
        // Returns the same list the registry gave, so callers see exactly the cameras that were
        // connected.
        List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
        connectAll(pm, parent, cameras);
        return cameras;
    }

    public static List<Camera> connectAll(
            BreezeProgress pm, BreezeFrame parent, List<Camera> cameras) {
        HardwareRegistry hardware = HardwareRegistry.getInstance();
        // Null entries are skipped.
        for (var camera : cameras) {
            if (camera != null) {
                new ConnectProgressAction().connectCamera(pm, parent, camera);
            }
        }
        // The sample mover is always attempted after the cameras, even with an empty camera list;
        // a null mover is skipped inside connectHardware.
        new ConnectProgressAction().connectHardware(pm, parent, hardware.getSampleMover());

        return cameras;
    }

    /**
     * Connects all record cameras and the mover, then builds a page through getPanelAfterConnect
     * and adds it to the frame.
     */
    public abstract static class ConnectAndOpenWizard {

        public ConnectAndOpenWizard(BreezeFrame parent) {
            BreezeProgressDialog.startProgressWithCancel(
                    parent,
                    new ProgressAction() {

                        // Held in the action so actionComplete adds the panel that runAction
                        // built.
                        private BreezeMainPanel panel;

                        @Override
                        public void runAction() throws Exception {
                            setInfoText("Opening window");
                            List<Camera> cameras = connectAll(getProgressManager(), parent);
                            // The page is built inside runAction, after connecting, so it sees the
                            // connected cameras.
                            panel = getPanelAfterConnect(getProgressManager(), cameras, HardwareRegistry.getInstance().getSampleMover());
                        }

                        @Override
                        public void actionComplete() {
                            parent.addPage(panel);
                        }

                        @Override
                        public boolean actionFailed(Exception e) {
                            return logAndShowErrorMessage(parent, e, "camera");
                        }

                    },
                    "Connecting to hardware");
        }

        public abstract BreezeMainPanel getPanelAfterConnect(BreezeProgress pm, List<Camera> cameras, SampleMover sampleMover);

    }

    /**
     * Connects one camera by id plus the sample mover. afterConnection runs only if the registry
     * still returns a camera for that id at completion.
     */
    public abstract static class ConnectAll {

        public ConnectAll(BreezeFrame parent, int cameraId, String dialogTitle) {
            HardwareRegistry hardware = HardwareRegistry.getInstance();

            BreezeProgressDialog.startProgressWithCancel(
                    parent,
                    new ProgressAction() {
                        @Override
                        public void runAction() throws Exception {
                            new ConnectProgressAction().connectCamera(getProgressManager(), parent, hardware.getCamera(cameraId));
                            new ConnectProgressAction().connectHardware(getProgressManager(), parent, hardware.getSampleMover());
                        }

                        @Override
                        public void actionComplete() {
                            var camera = hardware.getCamera(cameraId);
                            if (camera != null) {
                                afterConnection(getProgressManager(), camera, hardware.getSampleMover());
                            }
                        }

                        @Override
                        public boolean actionFailed(Exception e) {
                            // The subclass hook runs before logging and the error dialog.
                            connectionFailed(e);
                            return logAndShowErrorMessage(parent, e, "hardware");
                        }

                        @Override
                        public void actionAborted() {
                            // A null cause marks a cancelled dialog, as opposed to a failure.
                            connectionFailed(null);
                        }
                    },
                    dialogTitle);
        }

        public abstract void afterConnection(BreezeProgress pm, Camera camera, SampleMover sampleMover);

        public void connectionFailed(Exception cause) {
        }

    }

    /**
     * Connects one camera and lets subclasses react to first-time connection, completion and
     * failure.
     */
    public abstract static class ConnectCamera {

        private final boolean firstConnection;

        public ConnectCamera(BreezeFrame parent, Camera camera) {
            // A missing camera is rejected before any dialog opens.
            if (camera == null) {
                throw new ErrorHandler.InformationMessageException("No camera selected");
            }
            // Captured before connecting, so it reflects whether the camera was already connected
            // when the dialog started.
            firstConnection = !camera.isConnected();
            BreezeProgressDialog.startProgressWithCancel(
                    parent,
                    new ProgressAction() {
                        @Override
                        public void runAction() throws Exception {
                            new ConnectProgressAction().connectCamera(getProgressManager(), parent, camera);
                        }

                        @Override
                        public void actionComplete() {
                            if (firstConnection) {
                                // onFirstConnection runs before afterConnection.
                                onFirstConnection(camera);
                            }
                            afterConnection(getProgressManager(), camera);
                        }

                        @Override
                        public boolean actionFailed(Exception e) {
                            onFailedConnection(e);
                            return logAndShowErrorMessage(parent, e, "camera");
                        }
                    },
                    "Connect");
        }

        public void onFirstConnection(Camera camera) {
        }

        public abstract void afterConnection(BreezeProgress pm, Camera camera);

        public void onFailedConnection(Exception e) {
        }
    }

    public abstract static class ConnectMover {

        public ConnectMover(BreezeFrame parent, String title) {
            // The mover is fetched once, when the object is built; if it is null, connectHardware
            // does nothing and the hooks receive null.
            var mover = HardwareRegistry.getInstance().getSampleMover();
            BreezeProgressDialog.startProgressWithCancel(
                    parent,
                    new ProgressAction() {
                        @Override
                        public void runAction() throws Exception {
                            new ConnectProgressAction().connectHardware(getProgressManager(), parent, mover);
                            // Runs inside the progress action, after the connect, while the dialog
                            // is still open; afterConnection runs only once the action completes.
                            afterConnectionInProgress(getProgressManager(), mover);
                        }

                        @Override
                        public void actionComplete() {
                            afterConnection(mover);
                        }

                        @Override
                        public boolean actionFailed(Exception e) {
                            return logAndShowErrorMessage(parent, e, "sample mover");
                        }
                    },
                    title);
        }

        public void afterConnectionInProgress(BreezeProgress pm, SampleMover mover) {
        }

        public void afterConnection(SampleMover mover) {
        }
    }

    /**
     * Returns true only when a dark reference was taken. The local branch takes one only if
     * connectHardware has just connected the camera and the camera is set to use references and
     * has a shutter. StateCamera shows indeterminate progress and different text but makes the
     * same call.
     */
    private boolean connectCamera(BreezeProgress pm, BreezeInterface breezeInterface, Camera camera) {
        if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
            if (connectHardware(pm, breezeInterface, camera)) {
                // A dark reference is only taken when the camera was connected just now
                if (breezeInterface instanceof BreezeFrame) {
                    if (camera.useReferencesWhenRecordingWithThisCamera() && camera.hasShutter()) {
                        if (camera instanceof StateCamera) {
                            pm.setIndeterminate(true);
                            pm.setInfoText("Configuring initial parameters");
                        } else {
                            pm.setInfoText("Taking dark reference");
                        }
                        TcpManager.getInstance().takeDarkReference(
                                pm,
                                true,
                                TcpManager.ReferenceAction.Reference,
                                SpectralReference.ReferenceType.Dark,
                                null,
                                camera.getId());
                        return true;
                    }
                }
            }
        } else {
            // When the runtime is remote, a missing or unconnected camera is initialized through
            // TcpManager, with id 0 used for a null camera. This branch always returns false.
            if (camera == null || !camera.isConnected()) {
                TcpManager.getInstance().initializeRemoteCamera(pm, camera != null ? camera.getId() : 0);
            }
        }
        return false;
    }

    private boolean connectHardware(BreezeProgress pm, BreezeInterface breezeInterface, Hardware hardware) {
        // The interface is cast to BreezeFrame to reach its runtime, so any other implementation
        // throws ClassCastException.
        return connectHardware(pm, breezeInterface, ((BreezeFrame) breezeInterface).getRuntime(), hardware);
    }

    protected boolean connectHardware(BreezeProgress pm, BreezeInterface breezeInterface, BreezeRuntime runtime, Hardware hardware) {
        if (hardware != null) {
            // The progress text is set even when the hardware is already connected, though connect
            // is then skipped.
            pm.setInfoText("Connecting to " + getHardwareName(hardware));
            if (!hardware.isConnected()) {
                hardware.connect(pm, breezeInterface);
                // True means connect was called on hardware that was disconnected; null or already
                // connected hardware gives false.
                return true;
            }
        }
        return false;
    }

    public static String getHardwareName(Object hardware) {
        // Hardware instances go to the typed overload; anything else uses toString.
        if (hardware instanceof Hardware h) {
            return getHardwareName(h);
        }
        return hardware.toString();
    }

    public static String getHardwareName(Hardware hardware) {
        // A FileReader camera uses its instance name alone. Any other camera gets " using " plus
        // its type name unless the two are equal, ignoring case. For example, "Left" with type "X"
        // gives "Left using X", while "x" with type "X" gives "x".
        if (hardware instanceof Camera camera) {
            String instanceName = camera.toString();
            if (camera.getFormattedCameraType().equals("FileReader")) {
                return instanceName;
            }
            String typeName = Camera.getCameraTypeName(camera);
            if (instanceName.equalsIgnoreCase(typeName)) {
                return instanceName;
            } else {
                return instanceName + " using " + typeName;
            }
        }
        return hardware.toString();
    }

    public static boolean logAndShowErrorMessage(BreezeFrame parent, Exception e, String hardwareName) {
        // Information messages are only logged at info level, while other exceptions are logged
        // and reported.
        if (!(e instanceof ErrorHandler.InformationMessageException)) {
            ErrorHandler.logAndReportException("Exception occurred while connecting to " + hardwareName, e);
        } else {
            Logg.info(e.getMessage());
        }
        // The dialog is queued on the Swing event thread, so this method returns before it
        // appears. The title comes from the exception, with "Connection failed" passed as the
        // fallback.
        SwingUtilities.invokeLater(() ->
                BreezeOptionDialog.showErrorDialog(parent, ErrorHandler.MessageException.getTitle(e, "Connection failed"), e));
        // Always true; each actionFailed above returns this value to the progress dialog.
        return true;
    }

}
