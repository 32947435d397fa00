/*
 * Builds a wizard that exports a workflow's project into one zip archive, adding a file-chooser
 * view and then a settings view of checkboxes. The chooser accepts a single .zip file and is
 * pre-filled with a default name under the workspace data path. On Finish, finishWizard takes the
 * approved file and runs export inside a cancellable progress dialog. export reads the checkbox
 * states and queues the main workflow, its connected models and each cached workflow matched by
 * the AnalyseStudy filter into a ZipManager, then performs it. Opening the containing folder
 * happens in onFinish, after the action.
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
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;

public class PPExportProject extends AbstractWizardPanel.AbstractExportWizard {


    /**
     * Lists this export under the name "Project" and builds a PPExportProject for the given page,
     * title and selected object.
     */
    public static class Info extends PPInfo.PPExportInfo {

        @Override
        public String getDescription() {
            return "Project with recorded measurements, connected models and workflows";
        }

        @Override
        public String getName() {
            return "Project";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel parentPage, String title, Object object) {
            return new PPExportProject(parentPage, title, object);
        }
    }

    /**
     * Chooser for the target archive; it is configured in the constructor and read back in
     * finishWizard.
     */
    private final FileChooserPanel fileSelectionPanel;

    /**
     * Every option starts selected, and export reads the states only when it runs, not when a box
     * changes.
     */
    private final BreezeCheckBox includeStudyFilesCheckBox =
            new BreezeCheckBox("Include Record measurements", true);
    private final BreezeCheckBox includeConnectedModelFilesCheckBox =
            new BreezeCheckBox("Include Connected models", true);
    private final BreezeCheckBox includeConnectedEndMemberFilesCheckBox =
            new BreezeCheckBox("Include Connected end member files and groupings", true);
    private final BreezeCheckBox includePlayFilesCheckBox =
            new BreezeCheckBox("Include Play measurements", true);
    private final BreezeCheckBox openExplorerCheckBox =
            new BreezeCheckBox("Open file location after export", true);

    public PPExportProject(EntryMainPanel parentPage, String title, Object object) {
        super(parentPage, parentPage.getPageType(), title, object);

        this.fileSelectionPanel = new FileChooserPanel(this,
                PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
        this.fileSelectionPanel.addExtension(new String[]{"zip"}, "Zip file (*.zip)");
        this.fileSelectionPanel.addFiltersIntoDialog();
        this.fileSelectionPanel.setMultiSelectionEnabled(false);
        this.fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);

        //-------------------------------------------------------------------------------
        // define default file name and workspace folder
        //-------------------------------------------------------------------------------
        File defaultFile = new File(WorkspaceManager.getInstance().getWorkspace().getDataPath(),
                PPExportHtml.createDefaultExportFileName(Workflow.getWorkflow(object), "zip", true));
        // Creates the data folder if it is absent so the chooser can open in it; the mkdirs result
        // is not checked.
        defaultFile.getParentFile().mkdirs();
        this.fileSelectionPanel.setCurrentDirectory(defaultFile.getParentFile());
        this.fileSelectionPanel.setSelectedFile(defaultFile);

        ViewClass fileSettingsViewClass = new ViewClass("Export file",
                PPTextHelper.getChooseFolderDefaultText(), this.fileSelectionPanel);
        viewClassList.add(fileSettingsViewClass);

        PPDescriptionPanel settingsPanel = new PPDescriptionPanel("Press " +
                "Finish to complete export");
        ViewClass settingsViewClass = new ViewClass("Settings",
                "Setting for export Study", settingsPanel);
        viewClassList.add(settingsViewClass);

        includeStudyFilesCheckBox.setName("includeStudyFiles");
        settingsPanel.addOption(includeStudyFilesCheckBox);
        includePlayFilesCheckBox.setName("includePlayFiles");
        settingsPanel.addOption(includePlayFilesCheckBox);

        openExplorerCheckBox.setName("openExplorer");
        settingsPanel.addOption(openExplorerCheckBox);
        // Hands the collected views to the base wizard once both have been added.
        setLists(viewClassList);
    }

    @Override
    protected void finishWizard() {
        // A null result skips the export entirely, and no progress dialog opens.
        File archiveFile = this.fileSelectionPanel.approveSelectionAndGetSelectedFile();
        if (archiveFile != null) {
            BreezeProgressDialog.startProgressWithCancel(getFrame(),
                    new AbstractWizardPanel.WizardProgressAction(this) {

                        @Override
                        public void onFinish() {
                            // Runs after the action and uses the archive's parent, because the
                            // explorer is opened on a folder.
                            if (openExplorerCheckBox.isSelected()) {
                                FileHelper.openExplorerOnPath(archiveFile.getParentFile());
                            }
                        }

                        @Override
                        public void runAction() throws Exception {
                            setInfoText("Exporting study, connected models and play workflows to archive file");
                            // The workflow is resolved again from entryData at run time rather
                            // than taken from the constructor.
                            export(getProgressManager(), Workflow.getWorkflow(entryData), archiveFile);
                        }
                    }, "Export study");
        }
    }

    /**
     * Flags are copied into locals before any zip work. The study flag then governs the main
     * workflow, the play flag governs each analysis workflow found for it, and the end-member flag
     * applies to both.
     */
    protected void export(BreezeProgress progress, Workflow workflow, File targetFile) {
        ZipManager zipManager = new ZipManager(targetFile);
        final boolean addStudyMetaData = this.includeStudyFilesCheckBox.isSelected();
        final boolean addConnectedModelFiles = this.includeConnectedModelFilesCheckBox.isSelected();

        final boolean addPlayFiles = this.includePlayFilesCheckBox.isSelected();
        final boolean addConnectedEndMemberFiles = this.includeConnectedEndMemberFilesCheckBox.isSelected();

        PPExportWorkflow.addFolderOrXmlFile(workflow, addStudyMetaData, addConnectedEndMemberFiles, zipManager);
        if (addConnectedModelFiles) {
            // Adds models for the main workflow only; the loop below adds none for the analysis
            // workflows.
            PPExportWorkflow.includeAllModels(true, zipManager, workflow);
        }

        // Scans the whole cached workflow list and casts each entry that passes the AnalyseStudy
        // filter to Workflow. The filter must therefore yield only Workflow instances, or a
        // ClassCastException stops the export.
        for (BasicWorkflow analyseWorkflow : BreezeMasterCache.getInstance().getWorkflowList()
                .filter(new BreezeFilter.AnalyseStudy(workflow))) {
            PPExportWorkflow.addFolderOrXmlFile(
                    (Workflow) analyseWorkflow, addPlayFiles, addConnectedEndMemberFiles, zipManager);
        }

        // Runs once, after all entries are queued, and reports through the progress handle
        // supplied by the dialog.
        zipManager.perform(progress);
    }

}
