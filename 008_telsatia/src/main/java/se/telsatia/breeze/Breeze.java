/*
 * Entry point and startup sequence for the Breeze product. main routes java.util.logging to SLF4J
 * and runs startBreeze. startBreeze sets up version and features, builds the runtime manager,
 * frame and application object, and connects to the runtime. It can then record a workflow by
 * driving the GUI from command-line options, and finally blocks until the application is stopped.
 * Nested classes install the global error-handling hooks that the base classes call at GUI display
 * and before shutdown, and read the Breeze-specific command-line options.
 */
package se.telsatia.breeze;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.bridge.SLF4JBridgeHandler;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.performance.TasklistProcess;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.GeneralErrorDialog;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.main.AbstractMainPanel;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.breeze.frontend.main.MainProjectPanel;
import se.telsatia.breeze.frontend.main.play.PlayWorkflowPanel;
import se.telsatia.breeze.frontend.main.play.group.PlayGroupPanel;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.recorder.RecordWizard;
import se.telsatia.breeze.util.appcenter.AppCenterUploader;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.breeze.util.automation.GuiNavigationHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;

public class Breeze extends AbstractBreeze {

    public static void main(String[] args) {
        try {
            // Root-logger handlers are removed before the bridge is installed, so
            // java.util.logging records go to SLF4J instead of also being printed by the default
            // console handler.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();

            startBreeze(new CommandLineBreezeArgs(args));

            // Reached only after startBreeze has returned from waitUntilDoneAndClose, so the
            // shutdown hook finds isClosed already set.
            System.exit(0);
        } catch(WorkspaceManager.WorkspacePermissionException e){
            Logg.error("Workspace cannot be accessed", e);
        } catch(Exception e) {
            Logg.error("Cannot start Breeze", e);
            JOptionPane.showMessageDialog(null, "Cause: " + e.getMessage(),
                    "Cannot start Breeze", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void startBreeze(final CommandLineBreezeArgs commandLineArgs){
        // Options are applied before the license manager, frame and application object are
        // created, so feature changes and the workspace override are in effect when the
        // constructor checks the license and workspace.
        final UpdateHelper.UpdateVersion version = InitClass.getBreezeVersion();
        Logg.info("Starting Breeze {}", version.format(false));
        Logg.trace("Current jar folder {}", FileHelper.getJarPath());

        Evince.initForBreeze(false, UpdateHelper.Product.Breeze, version);
        readGeneralCommandLineArgs(commandLineArgs);

        final LicenseManager licenseManager = new LicenseManager();

        final DefaultBreezeRuntime breezeRuntimeManager = new DefaultBreezeRuntime();

        // createMainPanel is handed over as the factory for the frame's main panel, and the frame
        // goes on the first screen device.
        final BreezeFrame breezeFrame = new BreezeFrame(WorkspaceManager.getInstance(), breezeRuntimeManager, getGraphicsDevice(), Breeze::createMainPanel, UpdateHelper.Product.Breeze, commandLineArgs.showCursor(), commandLineArgs.isTouchScreen(), commandLineArgs.isDevelopment());
        // The new error setup registers global uncaught-exception handling when this argument is
        // built. The constructor then shows the frame and chooses login, the workspace prompt or
        // an error.
        Breeze breeze = new Breeze(breezeFrame, new BreezeErrorHandlingSetup(), breezeRuntimeManager, licenseManager, WorkspaceManager.getInstance(), commandLineArgs.isFullscreen());

        // Runs after the frame has been shown, so its warning and restart dialogs have a visible
        // parent.
        breeze.connectToRuntime();

        // Automation failures go to the uncaught-exception handler instead of ending startBreeze,
        // so the application still reaches the wait below.
        try {
            if(commandLineArgs.getWorkflow() != null){
                startWorkflow(breezeFrame, commandLineArgs);
            }
        } catch (RuntimeException e) {
            ErrorHandler.handleUncaughtException(e);
        }

        // Blocks until stop or a cancelled workspace dialog, then exits the frame.
        breeze.waitUntilDoneAndClose();
    }

    /**
     * Automation: opens the named workflow, picks or creates a group, sets the raw-data option,
     * presses the recorder's record button and goes through the record wizard when it opens.
     * Each await blocks until the component appears.
     */
    static void startWorkflow(final BreezeFrame breezeFrame, final CommandLineBreezeArgs commandLineArgs){
            // The command-line value may be either the workflow's uid or its name.
            Workflow workflow = (Workflow) BreezeMasterCache.getInstance().getWorkflowList().workflowByUidOrName(commandLineArgs.getWorkflow());
            if(workflow == null){
                // An unknown workflow name aborts the automation with an exception, which
                // startBreeze reports in an error dialog.
                throw new RuntimeException("Cannot find workflow with name: " + commandLineArgs.getWorkflow() );
            }

            // The start page is the Projects page or, without the project feature, the main panel.
            final AbstractMainPanel panel = GuiComponentFinder.awaitComponent(breezeFrame, AbstractMainPanel.class);
            if (panel instanceof MainProjectPanel projectPanel) {
                projectPanel.openPanel(BreezeType.Workflow, workflow);
            } else {
                ((MainPanel) panel).openPanel(BreezeType.Workflow, workflow, null);
            }

            // Opening the workflow shows its play panel, and openEntry moves on to the group list.
            final PlayWorkflowPanel playWorkflowPanel = GuiComponentFinder.awaitComponent(breezeFrame, PlayWorkflowPanel.class);
            GuiNavigationHelper.awaitAndClickButton(playWorkflowPanel, "openEntry");

            final PlayGroupPanel playGroupPanel = GuiComponentFinder.awaitComponent(breezeFrame, PlayGroupPanel.class);

            // Without a groupName option the first listed group is used. A name with no match
            // creates a new group by that name through the add dialog.
            final Group selectGroup = getGroupByName(playGroupPanel.getSelectedEntries(), commandLineArgs.getGroupName());
            if(selectGroup != null){
                playGroupPanel.selectEntry(selectGroup);
            } else {
                GuiNavigationHelper.awaitAndClickButton(playGroupPanel, "addEntry");
                GuiNavigationHelper.awaitAndSetTextFieldValue(breezeFrame, "input", commandLineArgs.getGroupName());
                GuiNavigationHelper.awaitAndClickDialogOk(breezeFrame);
            }

            // next leads from the group choice to the recorder.
            GuiNavigationHelper.awaitAndClickButton(playGroupPanel, "next");

            final BreezeRecorder recorder = GuiComponentFinder.awaitComponent(breezeFrame, BreezeRecorder.class);
            // The save-raw box is the continuous mode's; a fixed-length recording keeps its raw data.
            if (!workflow.getRecordMode().isMeasurement()) {
                GuiNavigationHelper.awaitAndCheckBox(recorder, "saverawdata", commandLineArgs.isSaveRaw());
            }

            // The recorder's record (Play) button connects the cameras and starts the recording.
            final BreezeButton recordButton = GuiComponentFinder.awaitButton(recorder, "record");
            // Blocks until the record button is enabled, then clicks it.
            GuiNavigationHelper.awaitEnabledButtonAndClick(recordButton);

            // References taken by hand open the record wizard first: its next button is clicked
            // (Take, ..., Record) until it closes; otherwise the recording disables the button.
            final GuiComponentFinder.ComponentFilter shownWizard = c -> c instanceof RecordWizard && c.isShowing();
            // Waits up to 60 seconds for whichever comes first: the recording disabling the
            // button, or the wizard showing.
            GuiComponentFinder.waitForGuiState(() -> !recordButton.isEnabled() || GuiComponentFinder.getComponent(breezeFrame, shownWizard, RecordWizard.class) != null, new Time.Seconds(60));
            final RecordWizard wizard = GuiComponentFinder.getComponent(breezeFrame, shownWizard, RecordWizard.class);
            // Each click first waits for the wizard's next button to be enabled. The loop ends
            // when the wizard stops showing, so the wizard decides the number of steps; with no
            // wizard found it does nothing.
            while (wizard != null && wizard.isShowing()) {
                GuiNavigationHelper.awaitEnabledButtonAndClick(GuiComponentFinder.awaitButton(wizard, "next"));
            }
    }

    @SuppressWarnings("unchecked")
    private static Group getGroupByName(List<Object> groups, String name){
        if(name != null) {
            for (Group group : (List<Group>) (List) groups) {
                if (group.getName().equalsIgnoreCase(name)) {
                    return group;
                }
            }
            return null;
        } else{
            if(!groups.isEmpty()){
                return (Group) groups.getFirst();
            }
            return null;
        }
    }

    public Breeze(BreezeFrame breezeFrame, BreezeErrorHandlingSetup errorHandlingSetup, DefaultBreezeRuntime breezeRuntimeManager, LicenseManager licenseManager, WorkspaceManager workspaceManager, boolean isFullscreen) {
        super(breezeFrame, errorHandlingSetup, breezeRuntimeManager, licenseManager, workspaceManager, isFullscreen);
        // Set after the base constructor has already run the startup flow. From then on the
        // frame's exit request calls stop, which ends the wait in waitUntilDoneAndClose.
        breezeFrame.setRequestExit(this::stop);
    }


    @Override
    protected UpdateHelper.Product getProduct() {
        return UpdateHelper.Product.Breeze;
    }


    /**
     * With the project main feature the start page is the Projects panel, otherwise the plain main
     * panel; startWorkflow handles both.
     */
    public static JPanel createMainPanel(BreezeFrame breezeFrame){
        if(BreezeFrame.isProjectMainFeature()){
            return new MainProjectPanel(breezeFrame);
        } else {
            return new MainPanel(breezeFrame);
        }
    }


    /**
     * Sets up global error handling in three phases. The constructor registers handlers for all
     * threads and the event queue, onGuiDisplay routes uncaught exceptions to a dialog on the
     * frame, and beforeShutdown removes that route.
     */
    public static class BreezeErrorHandlingSetup {
        public BreezeErrorHandlingSetup() {
            ErrorHandler.setProductType(ErrorHandler.ProductType.BREEZE);
            ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();
        }

        public void onGuiDisplay(BreezeFrame gui) {
            ErrorHandler.setOnUncaughtExceptionCallback(new GeneralErrorDialog(gui).onExceptionCallback());
        }

        public void beforeShutdown() {
            ErrorHandler.clearUncaughtExceptionCallback();
        }
    }

    @Deprecated
    public static class BreezeErrorHandlingSetupWithReportingAndScreenshot extends BreezeErrorHandlingSetup {
        @Deprecated
        public BreezeErrorHandlingSetupWithReportingAndScreenshot(final LicenseManager licenseManager) {
            final int userId = licenseManager.getLicenseUserId();
            final String email = licenseManager.getLicenseUserEmail();
            final String uac = licenseManager.getLicenseUac();
            ErrorHandler.setErrorUploader(new AppCenterUploader(userId, email, uac));
        }

        @Override
        @Deprecated
        public void onGuiDisplay(BreezeFrame gui) {
            // The screenshot callback is set before the superclass installs the dialog callback.
            ErrorHandler.setScreenshotCallback(gui::takeScreenShot);
            super.onGuiDisplay(gui);
        }
    }

    public static void setFrameIcons(Window window){
        UpdateHelper.Product.Breeze.setFrameIcons(window);
    }

    /**
     * Windows only: returns true when the task list has a line for Breeze.exe. On other platforms
     * it always returns false.
     */
    public static boolean isRunning(){
        if(UpdateHelper.getPlatform().equals(UpdateHelper.Platform.Windows)) {
            String line = TasklistProcess.getFirstTaskListProcessLine("Breeze.exe");
            return line != null;
        } else {
            return false;
        }
    }


    /**
     * Initializes Evince for tests with a null version.
     */
    public static void initForTest(){
        Evince.initForBreeze(true, UpdateHelper.Product.Breeze, null);
    }

    /**
     * Each getter reads the inherited parser on every call and returns its given default when the
     * option is absent. For example, saveRaw, savePrediction, shutter and whiteReference default
     * to true, numberOfCameras to 2 and motorType to "translation".
     */
    public static class CommandLineBreezeArgs extends CommandLineArgs {

        public CommandLineBreezeArgs(String[] args) {
            super(args);
        }
        public boolean isNoAddons() {
            return parser.getFlag("noAddons", false);
        }

        public boolean isRecorder() {
            return parser.getFlag("recorder", false);
        }

        public String getWorkflow() {
            return parser.getString("workflow", null);
        }

        /**
         * Null makes startWorkflow take the first listed group.
         */
        public String getGroupName() {
            return parser.getString("groupName", null);
        }

        /**
         * startWorkflow applies this only to workflows whose record mode is not a measurement.
         */
        public boolean isSaveRaw() {
            return parser.getFlag("saveRaw", true);
        }

        public boolean isSavePrediction() {
            return parser.getFlag("savePrediction", true);
        }
        /**
         * A non-null path makes readGeneralCommandLineArgs create a multi-simulator; the
         * dual-simulator option below works the same way.
         */
        public String getMultiSimulatorPath(){
            return parser.getString("multiSimulator", null);
        }

        public String getDualSimulatorPath(){
            return parser.getString("dualSimulator", null);
        }

        public boolean hasShutter() {
            return parser.getFlag("shutter", true);
        }

        public boolean hasWhiteReference() {
            return parser.getFlag("whiteReference", true);
        }

        public int getNumberOfCameras() {
            return parser.getInt("numberOfCameras", 2);
        }

        public String getMotortype() {
            return parser.getString("motorType", "translation");
        }

        public boolean showTray(){
            return parser.getFlag("showTray", false);
        }

        public String getBadPixels(){
            return parser.getString("badPixels","");
        }
    }


}
