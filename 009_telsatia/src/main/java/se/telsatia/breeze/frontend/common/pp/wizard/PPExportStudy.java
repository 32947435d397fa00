/*
 * Two-page wizard that exports a study workflow to a zip archive. The first page picks the target
 * file, defaulting to a generated name in the workspace data folder, and the second offers
 * checkboxes for which files go in. Pressing Finish confirms the file and runs export inside a
 * cancellable progress dialog, reading the checkbox states when the job runs. export queues the
 * study, optionally its connected models, and each play workflow the AnalyseStudy filter matches
 * into a ZipManager, then calls perform once. When the job completes, the wizard closes and shows
 * the export toast.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.AbstractWizard;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.util.ZipManager;

public class PPExportStudy extends AbstractWizard.AbstractExportWizard {

    public static final String ArchiveDescription = "Archive with study, connected models and play workflows";
    private final FileChooserPanel fileSelectionPanel;

    /**
     * Catalogue entry for this export, giving its name, its description and a factory that creates
     * the wizard.
     */
    public static class Info extends PPInfo {

        @Override
        public String getDescription() {
            return "Export study with recorded measurements, connected models and play workflows";
        }

        @Override
        public String getName() {
            return "Export study";
        }

        @Override
        public AbstractWizard createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
            return new PPExportStudy(pManager, mainPanel, title, entryData);
        }
    }

    /**
     * All options start checked; they are read when the export job runs, not when the pages are
     * built.
     */
    private final BreezeCheckBox includeStudyFilesCheckBox = new BreezeCheckBox("Include Record measurements", true);
    private final BreezeCheckBox includeConnectedModelFilesCheckBox = new BreezeCheckBox("Include Connected models", true);
    private final BreezeCheckBox includePlayFilesCheckBox = new BreezeCheckBox("Include Play measurements", true);
    private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox("Open file location after export", true);

    public PPExportStudy(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {

        super(pManager, mainPanel, mainPanel.getPageType(), title, entryData);

        fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText());
        fileSelectionPanel.addExtension(new String[]{"zip"}, "Archive with study, connected models and play workflows");
        fileSelectionPanel.addFiltersIntoDialog();
        fileSelectionPanel.setMultiSelectionEnabled(false);
        fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The default target is a generated .zip name in the workspace data path; its parent
        // folder is created so the chooser can open in it.
        File file = new File(WorkspaceManager.getInstance().getWorkspace().getDataPath(), PPExportHtml.createDefaultExportFileName(Workflow.getWorkflow(entryData), "zip", true));
        file.getParentFile().mkdirs();
        fileSelectionPanel.setCurrentDirectory(file.getParentFile());
        fileSelectionPanel.setSelectedFile(file);
        // Pages are added in order, file page first, and numbered by setLists at the end; with two
        // pages the back button is shown.
        viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));

        PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel("Press Finish to complete export");
        viewClassList.add(new ViewClass("Settings", "Setting for export Study", settingsViewPanel));

        includeStudyFilesCheckBox.setName("includeStudyFiles");
        settingsViewPanel.addOption(includeStudyFilesCheckBox);

        settingsViewPanel.addOption(includeConnectedModelFilesCheckBox);

        includePlayFilesCheckBox.setName("includePlayFiles");
        settingsViewPanel.addOption(includePlayFilesCheckBox);
        openExplorerCheckBox.setName("openExplorer");
        settingsViewPanel.addOption(openExplorerCheckBox);

        setLists(viewClassList);
    }

    @Override
    public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixType) {
        return null;
    }

    @Override
    protected void finish() {

        // A null result, with no file confirmed, leaves the wizard on its last page and starts
        // nothing.
        File archiveFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();

        if (archiveFile != null) {

            BreezeProgressDialog.startProgressWithCancel(getFrame(), new WizardProgressAction(this) {

                // Runs before the wizard closes and opens the folder holding the archive if that
                // option is checked.
                @Override
                public void onFinish() {

                    if (openExplorerCheckBox.isSelected()) {

                        FileHelper.openExplorerOnPath(archiveFile.getParentFile());
                    }
                }

                @Override
                public void runAction() throws Exception {

                    setInfoText("Exporting study, connected models and play workflows to archive file");

                    // Export from this wizard always passes includeEvinceModelFiles as true.
                    export(getProgressManager(), Workflow.getWorkflow(entryData),
                            archiveFile, true,
                            includeStudyFilesCheckBox.isSelected(),
                            includeConnectedModelFilesCheckBox.isSelected(),
                            includePlayFilesCheckBox.isSelected());
                }

            }, "Export study");
        }
    }

    protected static void export(BreezeProgress pManager, Workflow study, File archiveFile,
                                 boolean includeEvinceModelFiles, boolean includeStudyFiles,
                                 boolean includeConnectedModelFiles,
                                 boolean includePlayFiles) {

        // Entries are queued on the ZipManager and handed to perform at the end, with progress
        // reported through pManager.
        ZipManager zipManager = new ZipManager(archiveFile);

        // The study is always passed in; includeStudyFiles only controls what addFolderOrXmlFile
        // adds for it.
        PPExportWorkflow.addFolderOrXmlFile(study, includeStudyFiles, false, zipManager);

        if (includeConnectedModelFiles) {

            PPExportWorkflow.includeAllModels(includeEvinceModelFiles, zipManager, study);
        }

        // Every workflow that the AnalyseStudy filter matches for this study is passed in whatever
        // includePlayFiles is; the flag is forwarded the same way as for the study.
        for (BasicWorkflow playWorkflow : BreezeMasterCache.getInstance().
                getWorkflowList().filter(new BreezeFilter.AnalyseStudy(study))) {

            PPExportWorkflow.addFolderOrXmlFile((Workflow) playWorkflow, includePlayFiles, false, zipManager);
        }

        zipManager.perform(pManager);
    }
}
