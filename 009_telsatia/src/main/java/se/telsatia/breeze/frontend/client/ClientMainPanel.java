/*
 * Builds the client-side main panel for a remote runtime. It offers Connect and Recordings
 * entries. When Connect is chosen, it asks the runtime for camera statuses through the TCP manager
 * singleton and wraps those cameras into holders. It then chooses either a workflow selection
 * panel or a panel for the workflow already loaded on the runtime. The breezeClientIsMaster flag
 * persists across calls to connectAndCreatePanel and is never reset. The includeObjectShape flag
 * is read once from the command-line arguments and passed to whichever panel is created.
 */
package se.telsatia.breeze.frontend.client;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.BreezeClient;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.client.select.RuntimeWorkflowSelectionPanel;
import se.telsatia.breeze.frontend.client.select.active.ActiveRuntimeWorkflowPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.main.MainClass;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper;

public class ClientMainPanel extends MainPanel {
    private final boolean includeObjectShape;
    /**
     * Starts false and is only ever set to true. Once it is true, every later Connect goes
     * straight to the selection panel. On the path that builds ActiveRuntimeWorkflowPanel it is
     * therefore always false.
     */
    private boolean breezeClientIsMaster = false;

    public ClientMainPanel(BreezeFrame frame, BreezeClient.CommandLineClientArgs args) {
        super(frame);
        this.includeObjectShape = args.isIncludeObjectShape();
    }

    protected void updateTheme() {
        super.updateTheme();
    }


    @Override
    public EntryMainPanel createEntryMainPanel(BreezeProgress progress, BreezeType type, Workflow workflow) {
        // Settings is handled here even though createMainList does not offer it. Any type other
        // than Recordings, Connect and Settings yields null.
        return switch (type) {
            case Recordings -> new RecordingsPanel(progress, frame);
            case Connect -> connectAndCreatePanel(progress);
            case Settings -> new MaintenancePanel(progress, frame);
            default -> null;
        };
    }

    private EntryMainPanel connectAndCreatePanel(BreezeProgress progress) {
        progress.setInfoText("Connecting to Breeze Runtime");
        // All cameras are checked first, so the holders and the master decision use the same
        // snapshot of statuses. Only the first status decides whether a workflow is already
        // loaded.
        List<StatusList.CameraStatus> statuses = checkStatusAndInitializeRemoteCameras(progress);
        CameraHolder.CameraHolderList cameraHolders = getCameraHolders(statuses);
        // Without an already loaded workflow on the runtime, this client becomes master and selects one
        if (breezeClientIsMaster || statuses.isEmpty() || !statuses.getFirst().status().hasLoadedWorkflow()) {
            breezeClientIsMaster = true;
            return new RuntimeWorkflowSelectionPanel(frame, TcpManager.getInstance().getWorkflows(), cameraHolders, includeObjectShape);
        }
        return new ActiveRuntimeWorkflowPanel(frame, cameraHolders, TcpManager.getInstance().getWorkflowSetup(), breezeClientIsMaster, includeObjectShape);
    }

    public List<StatusList.CameraStatus> checkStatusAndInitializeRemoteCameras(BreezeProgress progress) {
        // A positive NumberOfCameras property from the runtime takes precedence, and cameras are
        // then addressed by index. For example, a value of 2 checks cameras 0 and 1. Zero or a
        // negative value falls back to the locally registered record cameras, addressed by their
        // own ids.
        int propertyInt = TcpManager.getInstance().getPropertyInt("NumberOfCameras");
        if (propertyInt > 0) {
            List<StatusList.CameraStatus> statuses = new ArrayList<>();
            for (int i = 0; i < propertyInt; i++) {
                statuses.add(TcpManager.getInstance().checkStatusAndInitializeRemoteCamera(progress, i));
            }
            return statuses;
        }
        List<StatusList.CameraStatus> statuses = new ArrayList<>();
        for (Camera camera : HardwareRegistry.getInstance().getCamerasForRecord()) {
            if (camera != null) {
                statuses.add(TcpManager.getInstance().checkStatusAndInitializeRemoteCamera(progress, camera.getId()));
            }
        }
        return statuses;
    }

    private static CameraHolder.CameraHolderList getCameraHolders(List<StatusList.CameraStatus> list) {
        // Holders follow the order of the statuses, so the first holder belongs to the first
        // checked camera. The multi-camera mode comes from a runtime property string parsed by
        // Camera.MultiCameraMode.
        ArrayList<Camera> cameras = new ArrayList<>();
        for (StatusList.CameraStatus cameraStatus : list) {
            cameras.add(cameraStatus.camera());
        }
        return CameraHolder.getHolders(cameras, Camera.MultiCameraMode.parse(TcpManager.getInstance().getProperty("MultiCameraMode")));
    }


    protected UpdateHelper.Product getProduct() {
        return UpdateHelper.Product.BreezeRuntimeClient;
    }


    /**
     * Only Connect and Recordings are listed, in that order.
     */
    protected List<MainClass> createMainList() {
        List<MainClass> list = new ArrayList<>();
        list.add(new MainClass(BreezeType.Connect, "Connect to Runtime"));
        list.add(new MainClass(BreezeType.Recordings, "View runtime recordings"));
        return list;
    }
}
