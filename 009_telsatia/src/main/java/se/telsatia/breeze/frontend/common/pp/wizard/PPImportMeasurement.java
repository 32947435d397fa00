/*
 * Imports Breeze measurements into the group of the selected entry, following the same flow as the
 * group import but aimed at the group folder. Zip archives are extracted with "measurement.xml"
 * passed to ZipManager, and plain directories are copied only when they hold measurement.xml. All
 * copying, and a final group.syncToExisting with the progress manager, runs inside
 * MeasurementChangeManager.setApplyChangesNeededOnMeasurements for that group. The entry matching
 * the selected file's name is then selected from the current entry list.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;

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

	private final FileChooserPanel fileSelectionPanel;

	public PPImportMeasurement(EntryMainPanel mainPanel, String name, Object inData) {
		super(mainPanel, mainPanel.getPageType(), name, null);

		fileSelectionPanel = new FileChooserPanel(this, "Select measurement file and press Finish.", false);
		fileSelectionPanel.addExtension(new String[] { "zip" }, "Zip files (*.zip)");
		fileSelectionPanel.setMultiSelectionEnabled(true);
		fileSelectionPanel.addAllSupported();
		fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());

		viewClassList.add(new ViewClass("Select file(s)", "Select measurement file", fileSelectionPanel));

		setLists(viewClassList);
	}

	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}

	@Override
	protected void finishWizard() {
		AbstractWizardPanel.WizardProgressAction action = new AbstractWizardPanel.WizardProgressAction(this) {

			@Override
			public void runAction() {
				setInfoText("Importing...");

				// The group is taken from the entry selected at the time the action runs, and
				// every selected file lands in its folder.
				Group group = Group.getGroup(mainPanel.getSelectedEntry());
				MeasurementChangeManager.setApplyChangesNeededOnMeasurements(group, () -> {
					for (File file : fileSelectionPanel.getSelectedFiles()) {
						// Archives skip the folder check below; what the extraction accepts is
						// left to ZipManager.
						if (FileTools.hasExtension(file, "zip")) {
							(new ZipManager(file)).extractAllShowWarning(frame, getProgressManager(), group.getFolder().toPath(),
									true, "measurement.xml", 2);
						} else {
							// Non-zip input is sized in kilobytes, truncated; a 3,500-byte folder
							// gives a maximum of 3.
							long totalSize = FileUtils.sizeOfDirectory(file) / 1024;
							getProgressManager().setMaximumAndReset((int) totalSize);

							// The filter accepts every file and exists to move the progress bar by
							// each file's truncated kilobyte size.
							FileFilter progressFilter = f -> {
								getProgressManager().incStep((int) (f.length() / 1024));
								return true;
							};

							// Folders without measurement.xml directly inside them, and plain
							// files, are skipped silently after the progress reset.
							if (isMeasurementFolder(file)) {
								FileHelper.copyDirectory(file, new File(group.getFolder(), file.getName()), progressFilter);
							}
						}
					}
					// Sync happens once, after all files are in place, and reuses the same
					// progress manager.
					group.syncToExisting(getProgressManager());
				});

				// No new list model is set here, so the name lookup runs against the panel's
				// existing entry list.
				mainPanel.selectEntry(mainPanel.getEntryList()
						.getEntryByNameOrFirst(FileHelper.getFileName(fileSelectionPanel.getSelectedFile())));
			}

			private static boolean isMeasurementFolder(File file) {
				if (file.isDirectory())
					return new File(file, "measurement.xml").exists();
				return false;
			}
		};

		BreezeProgressDialog.startProgressWithCancel(getFrame(), action, "Importing measurements");
	}

	/**
	 * Lists this wizard as "Measurements"; inData reaches the constructor unused.
	 */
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
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String name, Object inData) {
			return new PPImportMeasurement(mainPanel, name, inData);
		}

	}

}
