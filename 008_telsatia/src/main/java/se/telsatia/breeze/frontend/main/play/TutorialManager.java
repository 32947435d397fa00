/*
 * Fetches a tutorial archive into the workspace download folder, or reuses a copy already there
 * whose CRC32 matches, then extracts it into the workspace and registers a workflow for it on the
 * record panel. download does its work inside a cancellable progress dialog. validFile decides
 * whether to reuse the file or download it, and every reused or downloaded file goes through
 * unpackFile, which saves the workflow and passes it to the caller's callback. A failed download
 * deletes the file and neither unpacks nor calls back. Each TutorialData subclass fixes the
 * expected size, CRC and help page of one archive, and getTutorials lists one instance of each.
 */
package se.telsatia.breeze.frontend.main.play;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * TutorialManager manages the download of tutorial data from the website.
 */
public class TutorialManager {
    /**
     * Callback to allow the calling GUI to handle the completed download.
     */
    public interface TutorialCallback {
        /**
         * Called at the end of unpackFile, inside the progress action, after the workflow has been
         * added to the panel and saved.
         */
        void downloadComplete(Workflow workflow);
    }

    /**
     * Is called from within GUI to download a tutorial from the website. After
     * download the GUI may be updated by using the callback.
     *
     * @param panel    current GUI panel.
     * @param type     which tutorial data should be downloaded.
     * @param callback is called after a completed download.
     */
    public static void download(RecordWorkflowPanel panel, TutorialData type, TutorialCallback callback) {
        // An entry already named like the tutorial's workflow ends the call with an information
        // message, before any dialog opens or any file is touched.
        if (panel.getEntryList().getNodeByName(type.getWorkflowName()) != null) {
            throw new ErrorHandler.InformationMessageException(type.getWorkflowName() + " tutorial is already downloaded");
        }
        BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                setInfoText("Checking " + type);
                WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
                // The path is the download folder plus the filename and ".zip", e.g.
                // Powder_Quantification.zip. A download writes to this same path, so a later call
                // finds the file and skips the network if its CRC still matches.
                File file = new File(workspace.getDownloadPath(), type.getFilename() + ".zip");

                // A local file is reused only if it exists and matches the expected CRC. A
                // missing, unreadable or mismatching file is downloaded again to the same path.
                if (type.validFile(file)) {
                    unpackFile(panel, type, callback, workspace, file);
                } else {
                    setInfoText("Downloading " + type);
                    Url url = type.getUrl();
                    // The expected byte size from getSize is passed with the dialog's progress
                    // manager. A false result sends control to the delete below, so no partial
                    // archive is left behind.
                    if (UpdateHelper.download(getProgressManager(), url, file, type.getSize())) {
                        unpackFile(panel, type, callback, workspace, file);
                    } else {
                        FileUtils.deleteQuietly(file);
                    }

                }
            }

            private void unpackFile(RecordWorkflowPanel panel, TutorialData type, TutorialCallback callback,
                    WorkspaceManager.Workspace workspace, File file) {
                // The workflow is looked up or created before extraction, so an existing entry
                // with the same name is reused rather than duplicated.
                Workflow workflow = getOrCreateWorkflow(panel, type.getWorkflowName());
                setInfoText("Unpacking " + type);
                // Every entry is extracted into the workspace root, not the download folder, and
                // the same dialog reports progress.
                new ZipManager(file).extractAll(getProgressManager(), workspace.getPath(), true);
                // When useWorkflow is true (the Peru mosaic and field shapefile tutorials), the
                // workflow is rebuilt from its folder after extraction and given the current date
                // as its created date. The other tutorials keep the object from
                // getOrCreateWorkflow.
                if (type.useWorkflow()) {
                    workflow = new Workflow(workflow.getFolder());
                    workflow.getEntryData().setCreatedDate(new Date());
                }
                // The child list is cleared before the workflow is added and saved, so the saved
                // workflow starts with no children.
                workflow.clearChildList();
                panel.addEntry(workflow);
                workflow.save();
                callback.downloadComplete(workflow);
            }

            private Workflow getOrCreateWorkflow(RecordWorkflowPanel panel, String name) {
                // Names are matched exactly and case-sensitively against the panel's entries, and
                // the first match is returned.
                List<Workflow> list = (List<Workflow>) panel.getEntryList().getList();
                for (Workflow wf : list) {
                    if (wf.getName().equals(name)) {
                        return wf;
                    }
                }
                // A new workflow is created only when no entry on the panel has this name.
                return Workflow.createWorkflow(name);
            }
        }, "Tutorial data");
    }

    /**
     * New instances are built on every call, in a fixed order. Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove items.
     */
    public static List<TutorialData> getTutorials() {
        return Arrays.asList(new TutorialData.PowderTutorialData(), new TutorialData.NutsTutorialData(),
                new TutorialData.PlasticTutorialData(), new TutorialData.DrillCoreData(),
                new TutorialData.PeruMosaicTutorialData(), new TutorialData.FieldData());
    }

    /**
     * Describes one downloadable archive: a display name and a file and workflow name, plus the
     * expected size, CRC32 and help page supplied by the subclass. The constructor is private, so
     * only the nested subclasses can extend it.
     */
    public static abstract class TutorialData {
        @Getter private final String name;
        @Getter private final String filename;
        @Getter private final String workflowName;

        private TutorialData(String name, String wfName) {
            this.name = name;
            this.workflowName = wfName;
            // filename always equals workflowName and holds no ".zip" suffix. download, validFile
            // and getUrl add the suffix where they need it.
            this.filename = wfName;
        }

        public abstract int getSize();

        public abstract long getCRC();

        public abstract String getHelpSite();

        /**
         * Returns true only when the file exists, its CRC32 can be computed, and the result equals
         * getCRC. An IOException while reading counts as invalid.
         */
        public boolean validFile(File file) {
            if (!file.exists()) {
                return false;
            }
            long crc;
            try {
                crc = FileUtils.checksumCRC32(file);
            } catch (IOException e) {
                return false;
            }
            long dataCrc = getCRC();
            if (crc != dataCrc) {
                // Logs the computed and expected checksums side by side, so a mismatch can be
                // diagnosed.
                Logg.info("CRC for tutorial file {} is different: {} : {}", getFilename(), crc, dataCrc);
                return false;
            }
            return true;
        }

        /**
         * Builds the download address from the archive name with ".zip", the registration ID and
         * the license ID. A license ID of 0 is sent as an empty value, e.g. "licenseid=" with
         * nothing after it.
         */
        public Url getUrl() throws IOException {
            RegInfo regInfo = RegisterKeyManager.getRegInfo();
            int userId = regInfo.ID;
            int licenseId = regInfo.LID;
            String url = String.format("https://tutorials.example/api/download?filename=%s&userid=%d&licenseid=%s",
                    filename + ".zip", userId, licenseId == 0 ? "" : licenseId);
            return new Url(url);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Defaults to false. Subclasses that return true make unpackFile rebuild the workflow from
         * its extracted folder.
         */
        public boolean useWorkflow() {
            return false;
        }

        /**
         * Each subclass pins the size and CRC32 of one archive. If the archive is replaced, both
         * values must change with it, or validFile rejects every local copy and each call
         * downloads the archive again.
         */
        public static class PowderTutorialData extends TutorialData {
            public PowderTutorialData() {
                super("Powder Quantification", "Powder_Quantification");
            }

            @Override
            public int getSize() {
                return 92536710;
            }

            @Override
            public long getCRC() {
                // The L suffix is needed because this checksum lies above the int range. CRC32
                // values run from 0 to 2^32 - 1.
                return 4017322142L;
            }

            @Override
            public String getHelpSite() {
                return "powder-quantification";
            }
        }

        public static class NutsTutorialData extends TutorialData {
            public NutsTutorialData() {
                super("Nuts Classification", "Nuts_Classification");
            }

            @Override
            public int getSize() {
                return 127017873;
            }

            @Override
            public long getCRC() {
                return 1614094635L;
            }

            @Override
            public String getHelpSite() {
                return "nut-classification";
            }
        }

        public static class PlasticTutorialData extends TutorialData {
            public PlasticTutorialData() {
                super("Plastic Classification", "Plastic_Classification");
            }

            @Override
            public int getSize() {
                return 70660096;
            }

            @Override
            public long getCRC() {
                return 2820050126L;
            }

            @Override
            public String getHelpSite() {
                return "plastic-classification";
            }
        }

        public static class PeruMosaicTutorialData extends TutorialData {
            public PeruMosaicTutorialData() {
                super("Peru Mineral Mosaic SAM Classification", "Peru_Mineral_Mosaic");
            }

            @Override
            public int getSize() {
                return 58622416;
            }

            @Override
            public long getCRC() {
                return 3717412155L;
            }

            @Override
            public boolean useWorkflow() {
                return true;
            }

            @Override
            public String getHelpSite() {
                return "peru-mosaic";
            }
        }

        public static class DrillCoreData extends TutorialData {
            public DrillCoreData() {
                super("Drill Core Logging and Classification", "Drill_Core");
            }

            @Override
            public int getSize() {
                return 871084032;
            }

            @Override
            public long getCRC() {
                return 1815132078L;
            }

            @Override
            public String getHelpSite() {
                return "logging-and-classification-tutorial";
            }
        }

        public static class FieldData extends TutorialData {
            public FieldData() {
                super("Field Shapefile Classification", "Field_Shapefile_Classification");
            }

            @Override
            public int getSize() {
                return 193818624;
            }

            @Override
            public long getCRC() {
                return 2334556812L;
            }

            @Override
            public boolean useWorkflow() {
                return true;
            }

            @Override
            public String getHelpSite() {
                return "shapefile-classification";
            }
        }
    }
}
