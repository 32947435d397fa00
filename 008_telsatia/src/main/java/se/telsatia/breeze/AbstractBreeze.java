/*
 * Drives startup for a product frame. The constructor shows the frame and then logs straight in,
 * asks for a workspace, or shows a license or startup error, depending on the license check,
 * whether a workspace exists and whether the user manager is enabled. Subclasses supply the
 * product the license is checked for. They can also override the direct-start rule or the
 * workspace prompt. Cancelling the workspace dialog sets the inherited shallContinue flag to
 * false, which ends the inherited wait for the application to finish. A static helper applies
 * command-line options to simulators, license features, the workspace path and the tray dialog.
 */
package se.telsatia.breeze;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.TrayDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.register.RegInfo;

public abstract class AbstractBreeze extends AbstractRuntimeApplication {

    public AbstractBreeze(BreezeFrame breezeFrame, Breeze.BreezeErrorHandlingSetup errorHandlingSetup, DefaultBreezeRuntime breezeRuntimeManager, LicenseManager licenseManager, WorkspaceManager workspaceManager, boolean isFullscreen) {
        super(breezeFrame, errorHandlingSetup, breezeRuntimeManager);
        // Installed right after the frame exists, so uncaught exceptions from the startup steps
        // below are routed to the error dialog for this frame.
        errorHandlingSetup.onGuiDisplay(breezeFrame);
        try {
            BreezeProperties.getInstance().setRuntimeDefaults();

            // With a valid license, a workspace and no user manager enabled, login runs before the
            // frame is shown, so the frame opens straight on the main page. Otherwise the frame is
            // shown first and the license is checked again to choose between the license error,
            // the workspace prompt and login.
            if (showMainPageDirectly(licenseManager, workspaceManager)) {
                initAndLogin(breezeFrame, workspaceManager);
                breezeFrame.showFullScreen(isFullscreen);
            } else {
                breezeFrame.showFullScreen(isFullscreen);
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
            // Any startup failure is logged and reported, and the frame is still shown so the
            // startup error can be displayed in it.
            ErrorHandler.logAndReportException(e);
            breezeFrame.showFullScreen(isFullscreen);
            breezeFrame.showStartupError(e);
        }
    }

    /**
     * Only reached when a workspace already exists; its path is stored before the login starts.
     */
    private void initAndLogin(BreezeFrame breezeFrame, WorkspaceManager workspaceManager){
        workspaceManager.getWorkspace().storeWorkspacePath();
        breezeFrame.login();
    }


    /**
     * Takes the first screen device the local graphics environment reports; startBreeze places the
     * frame on it.
     */
    public static GraphicsDevice getGraphicsDevice(){
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
    }


    /**
     * Operands are checked left to right, so the workspace and the user manager are queried only
     * when the license is valid.
     */
    protected boolean showMainPageDirectly(LicenseManager licenseManager, WorkspaceManager workspaceManager){
        return licenseManager.checkLicense(getProduct()) && workspaceManager.hasWorkspace() && !BreezeUserManager.getInstance().isEnabled();
    }


    /**
     * A failed switch leads back here through the error dialog's action, so the user is asked
     * again until a workspace works or the dialog is cancelled.
     */
    protected void showSetWorkspace(BreezeFrame breezeFrame, WorkspaceManager workspaceManager){
        breezeFrame.showSetWorkspaceDialog(new BreezeFrame.WorkspaceDialogCallback() {

            @Override
            public void workspacePathChosen(String workspacePath) {
                try {
                    // On a permission problem, the dialog names the folder that could not be used,
                    // and its retry action reopens this prompt.
                    workspaceManager.switchToNewWorkspace(workspacePath);
                    breezeFrame.login();
                } catch(WorkspaceManager.WorkspacePermissionException e){
                    breezeFrame.showFolderPermissionErrorDialog(() -> showSetWorkspace(breezeFrame, workspaceManager), e.getFolder(), false);
                } catch (Exception e) {
                    BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                            .setColor(BreezeType.Project.getColor())
                            .setTitle("Failed to set workspace")
                            .setText("Failed to set workspace to: '" + workspacePath + "'.")
                            .setActionListener(event -> showSetWorkspace(breezeFrame, workspaceManager))
                    );
                }
            }

            @Override
            public void cancelled() {
                // Cancelling ends the run: the caller blocked in waitUntilDoneAndClose returns and
                // the frame exits.
                shallContinue.set(false);
            }
        });
    }

    /**
     * Applies startup options. The simulator objects are created and not kept, so only their
     * constructors' effects count.
     */
    public static void readGeneralCommandLineArgs(Breeze.CommandLineBreezeArgs commandLineArgs){
        if(commandLineArgs.getMultiSimulatorPath() != null){
            new BreezeMultiSimulator(commandLineArgs);
        }
        if(commandLineArgs.getDualSimulatorPath() != null){
            new BreezeDualSimulator(commandLineArgs);
        }

        // noAddons takes precedence over recorder and only disables Geo. Recorder mode changes
        // features only when the Application feature is on: it switches Application and Geo off
        // and adds Record if it is not already set.
        if(commandLineArgs.isNoAddons()){
            RegInfo.disableFeature(RegInfo.LicenseFeature.Geo);
        } else if(commandLineArgs.isRecorder()){
            if(RegInfo.isApplicationFeature()){
                RegInfo.disableFeature(RegInfo.LicenseFeature.Geo);
                RegInfo.disableFeature(RegInfo.LicenseFeature.Application);
                if(!RegInfo.isRecordFeature()){
                    RegInfo.addFeature(RegInfo.LicenseFeature.Record);
                }
            }
        }

        if(commandLineArgs.workspacePath() != null){
            WorkspaceManager.getInstance().overrideWorkspacePath(new File(commandLineArgs.workspacePath()));
        }

        // The tray dialog needs a remote sample mover; with any other mover, or none, showTray has
        // no effect.
        if(commandLineArgs.showTray()){
            final HardwareRegistry hardwareRegistry = HardwareRegistry.getInstance();
            if(hardwareRegistry.getSampleMover() instanceof RemoteSampleMover sampleMover){
                TrayDialog.showDialog(sampleMover);
            }
        }
    }
}
