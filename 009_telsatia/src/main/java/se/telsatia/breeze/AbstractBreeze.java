/*
 * Runs the shared startup and shutdown sequence for the Breeze entry points, with subclasses
 * supplying only the product through getProduct(). The constructor does all startup work: it hands
 * the runtime manager to the TCP singleton, registers shutdown as the frame's close callback and
 * attaches error handling to the frame. It then shows the main page directly, or shows the frame
 * and lets the license and workspace checks pick a login, a workspace dialog or a license error.
 * Startup exceptions end in the frame's startup error view. Shutdown clears error handling, then
 * disconnects hardware and closes the runtime for the Breeze product or when this session created
 * the runtime process.
 */
package se.telsatia.breeze;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public abstract class AbstractBreeze {

    /**
     * Contructor of Breeze/BreezeClient entry point.
     *
     * @param breezeFrame           BreezeFrame
     * @param errorHandlingSetup    BreezeErrorHandlingSetup
     * @param breezeRuntimeManager  BreezeRuntimeManager
     * @param licenseManager        LicenseManager
     * @param workspaceManager      WorkspaceManager
     * @param fullscreen            True if BreezeFrame should be shown in fullscreen
     */
    public AbstractBreeze(BreezeFrame breezeFrame, Breeze.BreezeErrorHandlingSetup errorHandlingSetup,
            DefaultBreezeRuntime breezeRuntimeManager, LicenseManager licenseManager,
            WorkspaceManager workspaceManager, boolean fullscreen) {
        TcpManager.getInstance().setBreezeRuntimeManager(breezeRuntimeManager);

        // getProduct() is evaluated inside the callback, at close time, and the same runtime
        // manager given to TcpManager above is the one shutdown closes.
        breezeFrame.addOnCloseCallback(pManager -> shutdown(pManager, getProduct(), errorHandlingSetup, breezeRuntimeManager));

        errorHandlingSetup.onGuiDisplay(breezeFrame);

        try {
            // On this path login happens before the frame is shown, so the main page is the first
            // thing displayed; the else branch shows the frame first and then decides what it
            // displays.
            if (showMainPageDirectly(licenseManager, workspaceManager)) {
                initAndLogin(breezeFrame, workspaceManager);

                breezeFrame.showFullScreen(fullscreen);
            } else {
                breezeFrame.showFullScreen(fullscreen);

                // The license is checked again because the else branch is also reached when both
                // checks pass but the user manager is enabled; for example a valid license, an
                // existing workspace and an enabled user manager end up in initAndLogin through
                // the next branch.
                if (licenseManager.checkLicense(getProduct())) {
                    if (workspaceManager.hasWorkspace()) {
                        initAndLogin(breezeFrame, workspaceManager);
                    } else {
                        showSetWorkspace(breezeFrame, workspaceManager);
                    }
                } else {
                    breezeFrame.showLicenseError();
                }
            }
        } catch (Exception e) {
            // Any exception above, including one from login, lands here; showFullScreen is called
            // again because the failure may happen before either earlier call.
            ErrorHandler.logAndReportException(e);

            breezeFrame.showFullScreen(fullscreen);
            breezeFrame.showStartupError(e);
        }
    }

    /**
     * The workspace path is stored before login, so login runs with the current workspace already
     * recorded.
     */
    private void initAndLogin(BreezeFrame breezeFrame, WorkspaceManager workspaceManager) {
        workspaceManager.getWorkspace().storeWorkspacePath();
        breezeFrame.login();
    }

    protected abstract UpdateHelper.Product getProduct();

    /**
     * Takes the first entry of the local screen device array; Breeze passes this device to its
     * frame.
     */
    public static GraphicsDevice getGraphicsDevice() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
    }

    /**
     * Short-circuit order means the license is checked first and the workspace and user manager
     * are consulted only when it passes.
     */
    protected boolean showMainPageDirectly(LicenseManager licenseManager, WorkspaceManager workspaceManager) {
        return licenseManager.checkLicense(getProduct()) && workspaceManager.hasWorkspace() && !BreezeUserManager.getInstance().isEnabled();
    }

    /**
     * Each failure path reopens this same dialog, so the user is prompted until a workspace is set
     * or the dialog is cancelled, which exits the frame.
     */
    protected void showSetWorkspace(BreezeFrame breezeFrame, WorkspaceManager workspaceManager) {
        breezeFrame.showSetWorkspaceDialog(new BreezeFrame.WorkspaceDialogCallback() {
            @Override
            public void workspacePathChosen(String workspacePath) {
                try {
                    workspaceManager.switchToNewWorkspace(workspacePath);

                    breezeFrame.login();
                } catch (WorkspaceManager.WorkspacePermissionException e) {
                    // The permission error dialog gets a callback that reopens the workspace
                    // dialog.
                    breezeFrame.showFolderPermissionErrorDialog(() -> showSetWorkspace(breezeFrame, workspaceManager), e.getFolder(), false);
                } catch (Exception e) {
                    // Any other failure shows an error dialog naming the chosen path, and its
                    // action reopens the workspace dialog.
                    BreezeOptionDialog.showDialog(breezeFrame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.ERROR_OPTION,
                            "Failed to set workspace",
                            "Failed to set workspace to: '" + workspacePath + "'.",
                            null, event -> showSetWorkspace(breezeFrame, workspaceManager));
                }
            }

            @Override
            public void cancelled() {
                breezeFrame.exit();
            }
        });
    }

    public static void shutdown(BreezeProgressManager pManager, UpdateHelper.Product product,
            Breeze.BreezeErrorHandlingSetup errorHandlingSetup, DefaultBreezeRuntime breezeRuntimeManager) {
        // Error handling is prepared for shutdown before hardware and runtime are torn down.
        errorHandlingSetup.beforeShutdown();

        // For products other than Breeze, hardware and runtime are torn down only when this
        // session started the runtime process itself; each step logs its own failure so the second
        // still runs if the first throws.
        if (product.equals(UpdateHelper.Product.Breeze) || breezeRuntimeManager.hasCreatedBreezeRuntimeProcess()) {
            // Dispose all hardware, e.g. cameras
            pManager.setInfoText("Disconnecting hardware");
            try {
                HardwareRegistry.disconnectAndClearInstance(pManager);
            } catch (Exception e) {
                Logg.error("Error disconnecting camera(s)", e);
            }
            // Kill Breeze Runtime if it was started
            pManager.setInfoText("Terminating Breeze Runtime");
            try {
                breezeRuntimeManager.closeServer();
            } catch (Exception e) {
                Logg.error("Error closing down Breeze Runtime", e);
            }
        }
    }
}
