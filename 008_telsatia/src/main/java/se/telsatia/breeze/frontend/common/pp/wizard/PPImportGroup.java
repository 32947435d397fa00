/*
 * An import wizard with a single file step brings previously exported groups into the workflow of
 * the currently selected entry. Several items can be selected. Zip archives are extracted into the
 * workflow folder, while other items are treated as folders and copied only if they contain
 * group.xml. Copying reports progress in kilobytes through a file filter. All of this runs inside
 * MeasurementChangeManager.setApplyChangesNeededOnMeasurements. Afterwards the workflow's child
 * list is cleared, loaded into the main panel, and the entry named after the selected file is
 * selected, or the first entry if none matches.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.measurement.MeasurementChangeManager;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.FileTools;

public class PPImportGroup extends AbstractWizardPanel.AbstractImportWizard {
    public static class Info extends PPInfo.PPImportInfo {
        @Override
        public String getName() {
            return "Groups";
        }

        @Override
        public String getDescription() {
            return "Groups (exported by Breeze)";
        }

        @Override
        public BreezeMainPanel createWizard(final EntryMainPanel mainPanel, final String filename, final Object selectedItem) {
            return new PPImportGroup(mainPanel, filename, selectedItem);
        }
    }

    private final FileChooserPanel fileSelectionPanel;

    public PPImportGroup(final EntryMainPanel mainPanel, final String filename, final Object selectedItem) {
        // null is passed instead of selectedItem. The target workflow is read from
        // mainPanel.getSelectedEntry when Finish runs.
        super(mainPanel, mainPanel.getPageType(), filename, null);

        fileSelectionPanel = new FileChooserPanel(this, "Select group file and press Finish.", false);
        fileSelectionPanel.addExtension(new String[]{"zip"}, "Zip files (*.zip)");
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());
        // Approving in the chooser, for example by double-clicking a file, sets the selection
        // again and moves the wizard on, without the user pressing Next.
        fileSelectionPanel.addFileChooserActionListener(event -> {
            if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
                fileSelectionPanel.setSelectedFile(fileSelectionPanel.getSelectedFile());
                moveToNextStep(false);
            }
        });
        viewClassList.add(new ViewClass("Select file(s)", "Select group file", fileSelectionPanel));

        setLists(viewClassList);
    }

    public FileChooserPanel getFileSelectionPanel() {
        return fileSelectionPanel;
    }

    @Override
    public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateVisualizationJob, String title) {
        // This wizard produces no in-data; the import is done entirely in finishWizard.
        return null;
    }

    @Override
    protected void finishWizard() {
        BreezeProgressDialog.startProgressWithCancel(getFrame(), new WizardProgressAction(this) {
            @Override
            @SuppressWarnings("PMD.AvoidPrintStackTrace")
            public void runAction() throws IOException {
                setInfoText("Importing...");
                Workflow workflow = Workflow.getWorkflow(mainPanel.getSelectedEntry());
                // The import runs as a callback given to MeasurementChangeManager, together with
                // the workflow whose measurements it affects.
                MeasurementChangeManager.setApplyChangesNeededOnMeasurements(workflow, () -> {
                    final BreezeProgressManager progressManager = getProgressManager();
                    for (File file : fileSelectionPanel.getSelectedFiles()) {

                        if (!FileTools.hasExtension(file, "zip")) {
                            // Sizes are in whole kilobytes. A 5,000,000-byte folder sets the
                            // maximum to 4882, and each file copied adds its own length divided by
                            // 1024, so files under 1 KB add 0. The filter always returns true, so
                            // it only counts and never excludes a file.
                            long folderSizeKb = FileUtils.sizeOfDirectory(file) / 1024;
                            progressManager.setMaximumAndReset((int) folderSizeKb);
                            FileFilter progressFilter = file1 -> {
                                progressManager.incStep((int) (file1.length() / 1024));
                                return true;
                            };
                            // A non-zip item that is a plain file, or a folder without group.xml,
                            // is skipped without a message.
                            if (isGroupFolder(file)) {
                                FileHelper.copyDirectory(file,
                                        new File(workflow.getFolder(), file.getName()), progressFilter);
                            }
                            continue;
                        }
                        // Archives are extracted straight into the workflow folder. ZipManager is
                        // given the frame for warnings, the shared progress manager, and group.xml
                        // as the name to look for.
                        new ZipManager(file).extractAllShowWarning(frame, progressManager,
                                workflow.getFolder().toPath(), true, "group.xml", 2);
                    }
                    // This runs once, after every selected item is handled and before getChildList
                    // is read below.
                    workflow.clearChildList();
                });

                mainPanel.setEntryListModel(workflow.getChildList());
                // The chooser's selected file name, as returned by FileHelper.getFileName, is used
                // to find the imported entry; if no entry has that name, the first entry is
                // selected.
                mainPanel.selectEntry(mainPanel.getEntryList().getEntryByNameOrFirst(FileHelper.getFileName(fileSelectionPanel.getSelectedFile())));
            }

            // Returns true only for a directory that has group.xml directly inside it. Plain files
            // and missing paths return false.
            private static boolean isGroupFolder(final File file) {
                if (file.isDirectory()) {
                    return new File(file, "group.xml").exists();
                }
                return false;
            }
        }, "Importing groups");
    }
}
