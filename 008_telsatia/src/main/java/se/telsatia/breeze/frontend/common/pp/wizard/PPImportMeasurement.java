/*
 * An import wizard with a single file step brings Breeze measurements into the group of the
 * currently selected entry. Several items can be selected. Zip archives are extracted into the
 * group folder, while other items are copied only if they are folders containing measurement.xml.
 * Copy progress is counted in kilobytes. The copying runs inside
 * MeasurementChangeManager.setApplyChangesNeededOnMeasurements and ends with group.syncToExisting.
 * Afterwards the entry named after the selected file is selected, or the first entry if none
 * matches.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.MeasurementChangeManager;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.FileTools;

public class PPImportMeasurement extends AbstractWizardPanel.AbstractImportWizard {
    public static class Info extends PPInfo.PPImportInfo {
        @Override
        public String getName() {
            return "Measurements";
        }

        @Override
        public String getDescription() {
            return "Breeze Measurements";
        }

        @Override
        public BreezeMainPanel createWizard(final EntryMainPanel mainPanel, final String filename, final Object selectedItem) {
            return new PPImportMeasurement(mainPanel, filename, selectedItem);
        }
    }

    private final FileChooserPanel fileSelectionPanel;

    public PPImportMeasurement(final EntryMainPanel mainPanel, final String filename, final Object selectedItem) {
        // selectedItem is not passed on. The target group comes from mainPanel.getSelectedEntry
        // when Finish runs, not from when the wizard opened.
        super(mainPanel, mainPanel.getPageType(), filename, null);

        fileSelectionPanel = new FileChooserPanel(this, "Select measurement file and press Finish.", false);
        fileSelectionPanel.addExtension(new String[]{"zip"}, "Zip files (*.zip)");
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());
        // Approving in the chooser sets the selection again and advances the wizard, so a
        // double-click is enough to move on.
        fileSelectionPanel.addFileChooserActionListener(event -> {
            if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
                fileSelectionPanel.setSelectedFile(fileSelectionPanel.getSelectedFile());
                moveToNextStep(false);
            }
        });
        viewClassList.add(new ViewClass("Select file(s)", "Select measurement file", fileSelectionPanel));

        setLists(viewClassList);
    }

    @Override
    protected void finishWizard() {
        BreezeProgressDialog.startProgressWithCancel(getFrame(), new WizardProgressAction(this) {
            @Override
            @SuppressWarnings("PMD.AvoidPrintStackTrace")
            public void runAction() {
                setInfoText("Importing...");
                Group group = Group.getGroup(mainPanel.getSelectedEntry());
                // The import is a callback run for this group by MeasurementChangeManager.
                MeasurementChangeManager.setApplyChangesNeededOnMeasurements(group, () -> {
                    for (File file : fileSelectionPanel.getSelectedFiles()) {
                        if (!FileTools.hasExtension(file, "zip")) {
                            // The maximum is the folder size in KB. For a 3,072,000-byte folder it
                            // is 3000, and each copied file adds length/1024. The filter always
                            // returns true, so every file is copied.
                            long folderSizeKb = FileUtils.sizeOfDirectory(file) / 1024;
                            getProgressManager().setMaximumAndReset((int) folderSizeKb);
                            FileFilter progressFilter = subFile -> {
                                getProgressManager().incStep((int) (subFile.length() / 1024));
                                return true;
                            };
                            // Non-zip items that are not directories containing measurement.xml
                            // are skipped without a message.
                            if (isMeasurementFolder(file)) {
                                FileHelper.copyDirectory(file,
                                        new File(group.getFolder(), file.getName()), progressFilter);
                            }
                            continue;
                        }
                        // Archives are extracted into the group folder, with measurement.xml given
                        // to ZipManager as the name to look for.
                        new ZipManager(file).extractAllShowWarning(frame, getProgressManager(),
                                group.getFolder().toPath(), true, "measurement.xml", 2);
                    }
                    // syncToExisting runs once after all items are handled, using the same
                    // progress manager as the copy.
                    group.syncToExisting(getProgressManager());
                });

                // The entry list is not reloaded here, unlike the group import. The lookup uses
                // the chooser's selected file name and falls back to the first entry.
                mainPanel.selectEntry(mainPanel.getEntryList().getEntryByNameOrFirst(FileHelper.getFileName(fileSelectionPanel.getSelectedFile())));
            }

            // Returns true only for a directory with measurement.xml directly inside it.
            private static boolean isMeasurementFolder(final File file) {
                if (file.isDirectory()) {
                    return new File(file, "measurement.xml").exists();
                }
                return false;
            }
        }, "Importing measurements");
    }
}
