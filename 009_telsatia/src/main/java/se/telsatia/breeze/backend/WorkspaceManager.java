/*
 * Resolves the Breeze workspace folder, builds its folder tree and exposes the paths of its
 * subfolders. The current Workspace comes first from an override path, otherwise from the folder
 * stored by SettingsManager, and it is created lazily on the first getWorkspace or hasWorkspace.
 * switchToNewWorkspace builds a new Workspace, stores its folder through SettingsManager and then
 * makes it current. Building a Workspace creates the root folder, then creates and checks the
 * required subfolders and empties Temp, throwing WorkspacePermissionException when a folder cannot
 * be made, read or written. Static helpers give per-user Breeze home locations and prepare a
 * disposable integration-test workspace.
 */
package se.telsatia.breeze.backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class WorkspaceManager {
    
    /**
     * These instance flags start false. With SKIP_CREATE_DIRECTORIES set, a new Workspace only
     * creates its root folder and skips the subfolder check and the Temp clearing. With the
     * reading flag set, no folder is taken from the settings unless an override exists. With the
     * storing flag set, switches are not written to the settings, and isUnitTesting reports true.
     */
    public boolean SKIP_CREATE_DIRECTORIES = false;
    public boolean SKIP_READING_EVINCE_INI_FOR_UNIT_TEST = false;
    public boolean SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST = false;
    
    /**
     * This static flag is only read by logError, which returns it unchanged.
     */
    public static boolean GUITEST = false;

    private static WorkspaceManager instance;
    private File overrideWorkspacePath = null;
    
    Workspace currentWorkspace;
    
    private WorkspaceManager() {
    }
    
    /**
     * The instance is created on the first call. After clearInstance, the next call starts a fresh
     * manager with no workspace, no override and all instance flags false.
     */
    public static WorkspaceManager getInstance() {
        if (instance == null) {
            instance = new WorkspaceManager();
        }
        return instance;
    }
    
    public static void clearInstance() {
        instance = null;
    }

    public static boolean logError() {
        return GUITEST;
    }
    
    public boolean switchToNewWorkspace(String workspacePathString) {
        Path workspacePath = Paths.get(workspacePathString);
        // Paths are compared as given, without normalising, so switching to the path that is
        // already current returns false and writes nothing. A differently spelled path to the same
        // folder counts as new.
        if (currentWorkspace != null && currentWorkspace.hasPath(workspacePath)) {
            return false;
        }
        // The constructor can throw WorkspacePermissionException, and storing can throw from save,
        // before the assignment below. A failed switch therefore leaves the previous workspace
        // current.
        final Workspace newWorkspace = new Workspace(workspacePath);
        newWorkspace.storeWorkspacePath();
        currentWorkspace = newWorkspace;
        return true;
    }
    
    public boolean hasWorkspace() {
        try {
            // A permission failure while lazily building the workspace yields false. A false
            // result also comes when no path can be resolved, that is, when reading the settings
            // is skipped and no override is set. Other exceptions propagate.
            affirmExistingWorkspace();
            return currentWorkspace != null;
        } catch (WorkspacePermissionException e) {
            return false;
        }
    }
    
    /**
     * The result can still be null when no path could be resolved. In that case the static
     * getWorkspaceFolder and getTempPath fail with a NullPointerException.
     */
    public Workspace getWorkspace() {
        affirmExistingWorkspace();
        return currentWorkspace;
    }

    public String getCurrentOrDefaultWorkspacePath() {
        return getCurrentOrDefaultWorkspaceFile().getAbsolutePath();
    }
    
    /**
     * Nothing is created here. With no workspace and no override, the fallback is the same Breeze
     * folder under the user home that SettingsManager uses as its default.
     */
    public File getCurrentOrDefaultWorkspaceFile() {
        if (currentWorkspace != null) {
            return currentWorkspace.getFolder();
        } else if (overrideWorkspacePath != null) {
            return overrideWorkspacePath;
        } else {
            return new File(System.getProperty("user.home"), "Breeze");
        }
    }

    public static File getWorkspaceFolder() {
        return getInstance().getWorkspace().getFolder();
    }

    public static File getTempPath() {
        return getInstance().getWorkspace().getTempPath();
    }

    /**
     * Only runs while no workspace is set. The whole folder chain is created first, and then the
     * Workspace constructor adds the subfolders.
     */
    private void affirmExistingWorkspace() {
        if (currentWorkspace == null) {
            File path = readWorkspacePathFromSettingsFile();
            if (path != null) {
                path.mkdirs();
                currentWorkspace = new Workspace(path.toPath());
            }
        }
    }

    public void overrideWorkspacePath(File workspacePath) {
        overrideWorkspacePath = workspacePath;
        // Dropping the current workspace forces the next getWorkspace or hasWorkspace to rebuild
        // it from the override path. The BreezeProperties instance is reset at the same time.
        currentWorkspace = null;
        BreezeProperties.clearInstance();
    }

    private File readWorkspacePathFromSettingsFile() {
        if (overrideWorkspacePath != null) {
            return overrideWorkspacePath;
        }

        // Returns SettingsManager's current folder. That folder is never null, because the
        // SettingsManager constructor always sets a default.
        if (!SKIP_READING_EVINCE_INI_FOR_UNIT_TEST) {
            return SettingsManager.getInstance().getCurrentWorkspace();
        }
        return null;
    }

    public boolean isUnitTesting() {
        return SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST;
    }

    /**
     * This is an inner class, so it reads the outer manager's SKIP flags at construction time and
     * when storing.
     */
    public class Workspace {
        private final Path path;
        
        public Workspace(final Path path) {
            this.path = path;
            // The root folder is created even when SKIP_CREATE_DIRECTORIES is set. A failure here
            // is wrapped in a WorkspacePermissionException that carries the root folder.
            if (!Files.exists(path)) {
                createWorkspaceDirectory(path);
            }
            if (!SKIP_CREATE_DIRECTORIES) {
                createFoldersAndCheckFolderPermissions();
            }
        }
        
        private void createFoldersAndCheckFolderPermissions() {
            // Only these nine folders are created and checked. The Recycled, Backup and Runtime
            // subfolders such as References and Telops are not created here.
            List<File> requiredFolders = Arrays.asList(getRecordPath(),
                    getModelPath(), getPlayPath(), getDataPath(), getImportPath(), getDownloadPath(), getTempPath(), getRuntimePath(), getCustomizePath());
            for (File requiredFolder : requiredFolders) {
                // A folder fails the check if it is missing and mkdirs cannot create it, or if it
                // exists but is not both readable and writable. The logged message then reports
                // the actual read and write state, and the exception stops the check at the first
                // failing folder.
                if ((!requiredFolder.exists() && !requiredFolder.mkdirs()) || !requiredFolder.canRead() || !requiredFolder.canWrite()) {
                    Logg.error("Incorrect folder permission for folder " + requiredFolder.getAbsolutePath() +
                            " (Read: " + (requiredFolder.canRead() ? "Yes" : "No") + ", Write: " + (requiredFolder.canWrite() ? "Yes" : "No") + ")");
                    throw new WorkspacePermissionException(requiredFolder);
                }
            }
            // Temp is emptied on every Workspace construction, which happens on each successful
            // switch, each lazy resolve and each rebuild after an override.
            clearTempFolder();
        }

        public void clearTempFolder() {
            try {
                // A failure to clean Temp is only logged. It does not prevent the workspace from
                // being used.
                FileUtils.cleanDirectory(getTempPath());
            } catch (IOException e) {
                Logg.error("Cannot clear temp folder: " + e.getMessage());
            }
        }

        public void storeWorkspacePath() {
         if (!WorkspaceManager.this.SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST) {
             // The previous current folder moves into SettingsManager's recent list, and the
             // settings file is rewritten.
             SettingsManager.getInstance().setCurrentWorkspace(path.toFile());
            }
        }
        
        public boolean hasPath(Path path) {
            return this.path.equals(path);
        }
        
        public Path getPath() {
            return path;
        }
        
        public File getFolder() {
            return path.toFile();
        }
        
        private void createWorkspaceDirectory(Path workspacePath) {
            try {
                Files.createDirectories(workspacePath);
            } catch (IOException e) {
                throw new WorkspacePermissionException("Failed to create directory for workspace: " + workspacePath,
                        e, workspacePath.toFile());
            }
        }

        public File getBreezeProperties() {
            return new File(path.toFile(), "BreezeProperties.xml");
        }

        public File getRecordPath() {
            return new File(path.toFile(), "Record");
        }
        
        public File getModelPath() {
            return new File(path.toFile(), "Model");
        }
        
        public File getPlayPath() {
            return new File(path.toFile(), "Play");
        }
        
        public File getDataPath() {
            return new File(path.toFile(), "Data");
        }

        /**
         * Import, Download, Recycled, Temp, Backup, Runtime and Customize all sit under Data. For
         * example, a workspace at W/ has its temp folder at W/Data/Temp.
         */
        public File getImportPath() {
            return new File(getDataPath(), "Import");
        }
        
        public File getDownloadPath() {
            return new File(getDataPath(), "Download");
        }
        
        public File getRecyclePath() {
            return new File(getDataPath(), "Recycled");
        }
        
        public File getTempPath() {
            return new File(getDataPath(), "Temp");
        }

        public File getBackupPath() {
            return new File(getDataPath(), "Backup");
        }
        
        public File getRuntimePath() {
            return new File(getDataPath(), "Runtime");
        }

        /**
         * The reference folders nest under Data/Runtime/References as White, WhiteIntensity, Dark
         * and SC. The Telops folders nest under Data/Runtime/Telops as References and Calibration.
         */
        public File getRuntimeReferencesPath() {
            return new File(getRuntimePath(), "References");
        }

        public File getRuntimeWhiteReferencePath() {
            return new File(getRuntimeReferencesPath(), "White");
        }

        public File getRuntimeWhiteIntensityReferencePath() {
            return new File(getRuntimeReferencesPath(), "WhiteIntensity");
        }

        public File getRuntimeDarkReferencePath() {
            return new File(getRuntimeReferencesPath(), "Dark");
        }

        public File getRuntimeScReferencePath() {
            return new File(getRuntimeReferencesPath(), "SC");
        }

        public File getRuntimeTelopsPath() {
            return new File(getRuntimePath(), "Telops");
        }

        public File getRuntimeTelopsReferencesPath() {
            return new File(getRuntimeTelopsPath(), "References");
        }

        public File getRuntimeTelopsCalibrationPath() {
            return new File(getRuntimeTelopsPath(), "Calibration");
        }

        public File getRuntimeMeasurementsPath() {
            return new File(getRuntimePath(), "Measurements");
        }

        public File getCustomizePath() { return new File(getDataPath(), "Customize"); }

        public long getTotalSpace() throws IOException {
            // Both space figures come from the file store of the path's root, so they describe the
            // whole disk rather than the workspace folder alone.
            return Files.getFileStore(path.getRoot()).getTotalSpace();
        }

        public long getUsableSpace() throws IOException {
            return Files.getFileStore(path.getRoot()).getUsableSpace();
        }

        public boolean hasLowDiskSpace() {
            try {
                // Bytes are divided by 1024 three times to give GiB, and the threshold is 10. For
                // example, 8,589,934,592 usable bytes is 8.0 GiB, so the result is true. When the
                // space cannot be read, the disk is reported as not low.
                return (getUsableSpace()/1024.0/1024.0/1024.0) < 10;
            } catch (IOException e) {
                System.err.println("Cannot get usable disk space: " + e.getMessage());
                return false;
            }
        }

        /**
         * The dialog shows usable and total space formatted by UpdateHelper. If either figure
         * cannot be read, only a message is printed and no dialog appears.
         */
        public void showDiscSpaceDialog(BreezeFrame owner) {
            try {
                long totalSpace = getTotalSpace();
                long usableSpace = getUsableSpace();

                BreezeOptionDialog.showDialog(owner, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Low disk space")
                        .setText("Workspace disk (" + path.getRoot() + ") is running low on disk space\n\n" +
                                "Available: " + UpdateHelper.formatSize(usableSpace) + " of total " + UpdateHelper.formatSize(totalSpace) + "\n\n" +
                                "Please free more space before running Breeze"));
            } catch (IOException e) {
                System.err.println("Cannot get usable space: " + e.getMessage());
            }
        }
    }
    
    /**
     * Lombok generates a constructor taking only the folder, plus getFolder. The explicit
     * constructor adds a message and the IOException cause.
     */
    @RequiredArgsConstructor
    @Getter
    public static class WorkspacePermissionException extends RuntimeException {
        private final File folder;

        public WorkspacePermissionException(final String message, final IOException e, final File workspacePath) {
            super(message, e);
            this.folder = workspacePath;
        }
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * The Breeze home, which holds Settings.yaml and BreezeRuntime.log, is .Telsatia/Breeze under
     * the user home.
     */
    public static File getTelsatiaHome() {
        return new File(getUserHome(), ".Telsatia");
    }

    public static File getBreezeHome() {
        return new File(getTelsatiaHome(), "Breeze");
    }
    
    public static File getBreezeRuntimeLogFile() {
        return new File(getBreezeHome(), "BreezeRuntime.log");
    }
    
    public static File getIntegrationTestWorkspace() {
        return new File(getUserHome(), "breezeintegrationtest");
    }
    
    /**
     * Storing to the settings is turned off before any switch, so tests never overwrite the user's
     * stored workspace. A switch that throws is retried once, and a second failure propagates. If
     * the test folder is already the current workspace, the switch returns false and its
     * subfolders are not recreated after the deletion. The white and dark reference frame counts
     * are then set to 25 on a fresh BreezeProperties instance.
     */
    public static WorkspaceManager setupTestWorkspace(final boolean deleteBeforeStart, final boolean varannatTest) {
        if (deleteBeforeStart) {
            deleteWorkspaceBeforeStart(getIntegrationTestWorkspace());
        }
        WorkspaceManager workspaceManager = WorkspaceManager.getInstance();
        workspaceManager.SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST = true;
        if (varannatTest) {
            try {
                workspaceManager.switchToNewWorkspace(WorkspaceManager.getIntegrationTestWorkspace().getAbsolutePath());
            } catch (Exception e) {
                // Retry once
                workspaceManager.switchToNewWorkspace(WorkspaceManager.getIntegrationTestWorkspace().getAbsolutePath());
            }
        }
        BreezeProperties.clearInstance();
        BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(25));
        BreezeProperties.getInstance().setDarkReferenceFrames(new FrameCount(25));
        return workspaceManager;
    }
    
    private static void deleteWorkspaceBeforeStart(File workspace) {
        // Deletion is attempted up to 10 times, sleeping one second after each failure. The loop
        // breaks on success or as soon as the folder no longer exists. The assertion after the
        // loop fails the test if the folder survived all attempts.
        for (int i = 0; i < 10; i++) {
            if (workspace.exists()) {
                try {
                    FileUtils.deleteDirectory(workspace);
                } catch (IOException e) {
                    Logg.error("Cannot delete workspace for GuiTest (try " + (i+1) + " of 10): " + e.getMessage());
                    ThreadUtil.sleep(1000);
                    continue;
                }
            }
            break;
        }
        MatcherAssert.assertThat("Workspace was not deleted", workspace.exists(), CoreMatchers.is(false));
    }

}
