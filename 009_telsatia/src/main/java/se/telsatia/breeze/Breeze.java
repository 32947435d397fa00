/*
 * Starts the Breeze product from command line arguments and optionally drives its GUI into a
 * recording session. startBreeze logs the version, may start a dual simulator, initialises Evince,
 * adjusts license features from flags, applies any workspace override, then builds the runtime
 * manager and frame and constructs Breeze, whose superclass constructor runs the startup.
 * Afterwards it either warns about another running Breeze, or, for a local runtime, marks Breeze
 * running, starts the runtime and offers a restart when a runtime not created by this session is
 * detected. When a workflow is given, it waits for each panel in turn and clicks through to the
 * recorder. The nested classes set up process-wide error handling and parse the Breeze-specific
 * arguments.
 */
package se.telsatia.breeze;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.performance.TasklistProcess;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.GeneralErrorDialog;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.breeze.frontend.main.MainProjectPanel;
import se.telsatia.breeze.frontend.main.play.PlayWorkflowPanel;
import se.telsatia.breeze.frontend.main.play.group.PlayGroupPanel;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.BreezeProcess;
import se.telsatia.breeze.util.appcenter.AppCenterUploader;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.breeze.util.automation.GuiNavigationHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;
import se.telsatia.map.register.RegInfo;

/**
 * Main class of Breeze.
 */
public class Breeze extends AbstractBreeze {
    /**
     * A workspace permission failure is only logged; any other failure, such as an unknown
     * -workflow name, is logged and also shown in a message box with the exception message.
     */
    public static void main(String[] args) {
        try {
            startBreeze(new CommandLineBreezeArgs(args));
        } catch (WorkspaceManager.WorkspacePermissionException e) {
            Logg.error("Workspace cannot be accessed", e);
        } catch (Exception e) {
            Logg.error("Cannot start Breeze", e);

            JOptionPane.showMessageDialog(null, "Cause: " + e.getMessage(), "Cannot start Breeze", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void startBreeze(CommandLineBreezeArgs commandLineArgs) {
        UpdateHelper.UpdateVersion version = InitClass.getBreezeVersion();
        Logg.info("Starting Breeze {}", version.format(false));

        // The simulator instance is not kept, and startup continues normally after it is created.
        if (commandLineArgs.getDualSimulatorPath() != null) {
            // Dual simulator mode
            new BreezeDualSimulator(commandLineArgs);
        }

        Evince.initForBreeze(false, UpdateHelper.Product.Breeze, version);

        // Disable/enable various app specific features
        if(commandLineArgs.isNoAddons()) {
            // -noAddons wins over -recorder: only Geo is disabled and the recorder branch is
            // skipped even if both flags are given.
            RegInfo.disableFeature(RegInfo.LicenseFeature.Geo);
        } else if (commandLineArgs.isRecorder() && RegInfo.isApplicationFeature()) {
            RegInfo.disableFeature(RegInfo.LicenseFeature.Geo);
            RegInfo.disableFeature(RegInfo.LicenseFeature.Application);

            // Record is added only when missing, so recorder mode always ends up with the record
            // feature.
            if (!RegInfo.isRecordFeature()) {
                // Recorder mode needs the record feature
                RegInfo.addFeature(RegInfo.LicenseFeature.Record);
            }
        }

        final LicenseManager licenseManager = new LicenseManager();

        // The override is applied before the frame is built, since the frame and the Breeze
        // constructor use the same WorkspaceManager singleton.
        if(commandLineArgs.workspacePath() != null) {
            WorkspaceManager.getInstance().overrideWorkspacePath(new File(commandLineArgs.workspacePath()));
        }

        // Create breeze breezeRuntimeManager and breezeFrame
        DefaultBreezeRuntime breezeRuntimeManager = new DefaultBreezeRuntime();
        // createMainPanel is passed as the factory the frame uses to build its main panel.
        BreezeFrame breezeFrame = new BreezeFrame(WorkspaceManager.getInstance(), breezeRuntimeManager, AbstractBreeze.getGraphicsDevice(),
                Breeze::createMainPanel, UpdateHelper.Product.Breeze, commandLineArgs.showCursor(), commandLineArgs.touchScreen(), commandLineArgs.development());
        // The instance is not kept; construction itself runs the whole startup in the superclass
        // constructor.
        new Breeze(breezeFrame, new BreezeErrorHandlingSetup(), breezeRuntimeManager, licenseManager,
                WorkspaceManager.getInstance(), commandLineArgs.fullscreen());

        // This check runs after the frame exists so the warning can use it as its parent; when no
        // pid is known the message shows process id 0.
        if (BreezeProcess.isBreezeRunning()) {
            Long pid = BreezeProcess.getPid().orElse(0L);

            BreezeOptionDialog.showDialog(breezeFrame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.WARNING_OPTION,
                    "Breeze already running",
                    String.format("Breeze is already running (with process id: %d).\n\nClick OK to close this Breeze window", pid),
                    null, event -> {
                        // Clicking OK exits with status 1 from inside a progress dialog; this
                        // branch skips starting the local runtime.
                        BreezeProgressDialog.startProgress(breezeFrame, new ProgressAction() {
                            @Override
                            public void runAction() {
                                System.exit(1);
                            }
                        }, "Closing");
                    });
        } else if (BreezeProperties.getInstance().isBreezeRuntimeLocal()) {
            // The process is marked as running before the runtime is started.
            BreezeProcess.setBreezeRunning();

            breezeRuntimeManager.startRuntime(BreezeProgressManager.createEmpty());

            // A source of "Breeze" with no process created by this session means an existing
            // runtime was picked up; confirming force-closes it and starts a new one reporting to
            // the progress dialog.
            if (StringUtils.equals(breezeRuntimeManager.getSource(), "Breeze") && !breezeRuntimeManager.hasCreatedBreezeRuntimeProcess()) {
                BreezeOptionDialog.showDialog(breezeFrame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                        "Breeze Runtime already running",
                        "A already running instance of Breeze Runtime has been detected.\n" +
                            "This instance is not managed by the current session, this can cause unexpected behavior.\n\n" +
                            "Click OK to restart Breeze Runtime",
                        null, event -> BreezeProgressDialog.startProgress(breezeFrame, new ProgressAction() {

                            @Override
                            public void runAction() {
                                setInfoText("Restarting Breeze Runtime");
                                setIndeterminate();

                                breezeRuntimeManager.forceClose();
                                breezeRuntimeManager.startRuntime(getProgressManager());
                            }
                        }, "Restarting"));
            }
        }

        // GUI automation runs only when -workflow is given; the workflow is looked up by uid or
        // name and a miss throws, which reaches main's error dialog.
        if (commandLineArgs.getWorkflow() != null) {
            Workflow workflow = BreezeMasterCache.getInstance().getWorkflowList().workflowByUidOrName(commandLineArgs.getWorkflow());

            if (workflow == null) {
                throw new RuntimeException("Cannot find workflow with name: " + commandLineArgs.getWorkflow());
            }

            // Each await call waits for the next panel to appear: the main panel opens the
            // workflow, openEntry moves to the group panel, and so on.
            MainPanel mainPanel = GuiComponentFinder.awaitComponent(breezeFrame, MainPanel.class);
            mainPanel.openPanel(BreezeType.Workflow, workflow, null);
            PlayWorkflowPanel playWorkflowPanel = GuiComponentFinder.awaitComponent(breezeFrame, PlayWorkflowPanel.class);
            GuiNavigationHelper.awaitAndClickButton(playWorkflowPanel, "openEntry");
            PlayGroupPanel playGroupPanel = GuiComponentFinder.awaitComponent(breezeFrame, PlayGroupPanel.class);

            // The group is chosen by -groupName, or the first selected entry when no name was
            // given.
            Group group = getGroupByName(playGroupPanel.getSelectedEntries(), commandLineArgs.getGroupName());

            if (group != null) {
                playGroupPanel.selectEntry(group);
            } else {
                // Add group
                GuiNavigationHelper.awaitAndClickButton(playGroupPanel, "addEntry");
                GuiNavigationHelper.awaitAndSetTextFieldValue(breezeFrame, "input", commandLineArgs.getGroupName());
                GuiNavigationHelper.awaitAndClickDialogOk(breezeFrame);
            }

            GuiNavigationHelper.awaitAndClickButton(playGroupPanel, "next");
            BreezeRecorder recorder = GuiComponentFinder.awaitComponent(breezeFrame, BreezeRecorder.class);
            // The raw-data checkbox follows -saveRaw, which defaults to true.
            GuiNavigationHelper.awaitAndCheckBox(recorder, "saverawdata", commandLineArgs.getSaveRaw());

            BreezeButton nextButton = GuiComponentFinder.awaitButton(recorder, "next");
            // The same next button is clicked twice, each time only after it becomes enabled.
            GuiNavigationHelper.awaitEnabledButtonAndClick(nextButton);
            GuiNavigationHelper.awaitEnabledButtonAndClick(nextButton);
        }
    }

    /**
     * With a name, the first entry whose name matches ignoring case is returned, so "group a"
     * matches "Group A"; without a name, the first entry or null for an empty list. Entries are
     * cast to Group.
     */
    private static Group getGroupByName(List<Object> entries, String groupName) {
        if (groupName != null) {
            for (Object entry : entries) {
                Group group = (Group)entry;
                if (group.getName().equalsIgnoreCase(groupName)) {
                    return group;
                }
            }
            return null;
        } else {
            if (!entries.isEmpty()) {
                return (Group)entries.getFirst();
            }
            return null;
        }
    }

    public Breeze(BreezeFrame breezeFrame, BreezeErrorHandlingSetup errorHandlingSetup,
            DefaultBreezeRuntime breezeRuntimeManager, LicenseManager licenseManager,
            WorkspaceManager workspaceManager, boolean fullscreen) {
        super(breezeFrame, errorHandlingSetup, breezeRuntimeManager, licenseManager, workspaceManager, fullscreen);
    }

    @Override
    protected UpdateHelper.Product getProduct() {
        return UpdateHelper.Product.Breeze;
    }

    /**
     * The project main panel is used when the project main feature is on, otherwise the plain main
     * panel.
     */
    public static JPanel createMainPanel(BreezeFrame frame) {
        return BreezeFrame.isProjectMainFeature() ? new MainProjectPanel(frame) : new MainPanel(frame);
    }

    /**
     * The constructor registers uncaught exception handling for all threads and the event queue as
     * soon as it is created; onGuiDisplay routes those exceptions to a GeneralErrorDialog on the
     * frame, and beforeShutdown removes that callback.
     */
    public static class BreezeErrorHandlingSetup {
        public BreezeErrorHandlingSetup() {
            ErrorHandler.setProductType(ErrorHandler.ProductType.BREEZE);
            ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();
        }

        public void onGuiDisplay(BreezeFrame breezeFrame) {
            ErrorHandler.setOnUncaughtExceptionCallback(new GeneralErrorDialog(breezeFrame).onExceptionCallback());
        }

        public void beforeShutdown() {
            ErrorHandler.clearUncaughtExceptionCallback();
        }
    }

    @Deprecated
    public static class BreezeErrorHandlingSetupWithReportingAndScreenshot extends BreezeErrorHandlingSetup {
        /**
         * The superclass constructor runs first, so product type and handlers are already
         * registered before the uploader is set with the license user data.
         */
        public BreezeErrorHandlingSetupWithReportingAndScreenshot(LicenseManager licenseManager) {
            int licenseUserId = licenseManager.getLicenseUserId();
            String licenseUserEmail = licenseManager.getLicenseUserEmail();
            String licenseUac = licenseManager.getLicenseUac();

            ErrorHandler.setErrorUploader(new AppCenterUploader(licenseUserId, licenseUserEmail, licenseUac));
        }

        @Override
        public void onGuiDisplay(BreezeFrame breezeFrame) {
            // The screenshot callback is installed before the superclass sets the exception
            // callback.
            ErrorHandler.setScreenshotCallback(breezeFrame::takeScreenShot);

            super.onGuiDisplay(breezeFrame);
        }
    }

    public static void setFrameIcons(Window window) {
        UpdateHelper.Product.Breeze.setFrameIcons(window);
    }

    public static boolean isRunning() {
        // Only Windows is checked, by looking for a Breeze.exe task list line; every other
        // platform reports false.
        if (UpdateHelper.getPlatform().equals(UpdateHelper.Platform.Windows)) {
            return TasklistProcess.getFirstTaskListProcessLine("Breeze.exe") != null;
        }
        return false;
    }

    public static void initForTest() {
        // Test initialisation passes true and no version, unlike startBreeze.
        Evince.initForBreeze(true, UpdateHelper.Product.Breeze, null);
    }

    /**
     * This class contains Breeze specific command line argument parsing.
     *
     * To add new e.g. arguments "-myString" to Breeze via command line:
     * Breeze -myString test
     *
     * Create a string variable myString in this class, and add the following override to {@code #argument}:
     * parseValue(argument, "-myString", value -> myString = value);
     */
    public static class CommandLineBreezeArgs extends CommandLineArgs {
        @Getter private String workflow;
        @Getter private String groupName;

        /**
         * saveRaw, savePrediction, shutter and whiteReference start as true through setDefaults;
         * the other fields keep Java defaults.
         */
        private boolean saveRaw;
        @Getter
        private String dualSimulatorPath;
        @Getter
        private boolean noAddons;
        @Getter
        private boolean recorder;
        private boolean savePrediction;
        private boolean shutter;
        private boolean whiteReference;

        public CommandLineBreezeArgs(String[] args) {
            super(args);
        }

        @Override
        protected void setDefaults() {
            // NOTE! All variables not set here has by default the default values as in java
            savePrediction = true;
            saveRaw = true;
            whiteReference = true;
            shutter = true;

        }

        @Override
        protected void argument(String argument) {
            // Shared arguments are parsed first, then each Breeze option is tested against the
            // same argument.
            super.argument(argument);

            // These two are flags without values; the parseValue options below take a value.
            parse(argument, "-noAddons", () -> noAddons = true);
            parse(argument, "-recorder", () -> recorder = true);

            parseValue(argument, "-workflow", value -> workflow = value);
            parseValue(argument, "-groupName", value -> groupName = value);
            // Boolean.parseBoolean yields true only for "true" ignoring case, so "-saveRaw yes"
            // turns raw saving off.
            parseValue(argument, "-saveRaw", value -> saveRaw = Boolean.parseBoolean(value));
            parseValue(argument, "-savePrediction", value -> savePrediction = Boolean.parseBoolean(value));
            parseValue(argument, "-dualSimulator", value -> dualSimulatorPath = value);
            parseValue(argument, "-shutter", value -> shutter = Boolean.parseBoolean(value));
            parseValue(argument, "-whitereference", value -> whiteReference = Boolean.parseBoolean(value));

        }

        public boolean getSaveRaw() {
            return saveRaw;
        }
        public boolean getSavePrediction() {
            return savePrediction;
        }

        public boolean hasWhiteReference(){
            return whiteReference;
        }
        public boolean hasShutter(){
            return shutter;
        }
    }
}
