/*
 * Imports exported groups into the workflow of the currently selected entry through a one-page
 * wizard whose file chooser accepts several files at once. On Finish, an action runs under a
 * progress dialog with a cancel option. For each selected file, the action either extracts a zip
 * archive into the workflow folder or copies a directory that holds group.xml, and it reports
 * progress in kilobytes. The whole import runs as the callback given to
 * MeasurementChangeManager.setApplyChangesNeededOnMeasurements for that workflow. Afterwards the
 * entry list is rebuilt from the workflow's children and an entry matching the selected file's
 * name is selected.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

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

	private final FileChooserPanel fileSelectionPanel;

	public PPImportGroup(EntryMainPanel mainPanel, String name, Object inData) {
		super(mainPanel, mainPanel.getPageType(), name, null);

		fileSelectionPanel = new FileChooserPanel(this, "Select group file and press Finish.", false);
		fileSelectionPanel.addExtension(new String[] { "zip" }, "Zip files (*.zip)");
		// Multi-selection is what lets runAction loop over several archives or folders in one
		// import.
		fileSelectionPanel.setMultiSelectionEnabled(true);
		fileSelectionPanel.addAllSupported();
		fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());

		viewClassList.add(new ViewClass("Select file(s)", "Select group file", fileSelectionPanel));

		setLists(viewClassList);
	}

	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager,
			UpdateVisualizationJob visualisationJob, String typeOfSubject) {
		return null;
	}

	@Override
	protected void finishWizard() {
		AbstractWizardPanel.WizardProgressAction action = new AbstractWizardPanel.WizardProgressAction(this) {

			@Override
			public void runAction() throws IOException {
				setInfoText("Importing...");

				// The target workflow is resolved from whatever entry is selected when the action
				// runs.
				Workflow workflow = Workflow.getWorkflow(mainPanel.getSelectedEntry());
				MeasurementChangeManager.setApplyChangesNeededOnMeasurements(workflow, () -> {
					BreezeProgressManager progressManager = getProgressManager();
					for (File file : fileSelectionPanel.getSelectedFiles()) {
						// Zip archives are extracted directly into the workflow folder, with
						// "group.xml" and 2 passed on to ZipManager.
						if (FileTools.hasExtension(file, "zip")) {
							(new ZipManager(file)).extractAllShowWarning(frame, progressManager, workflow.getFolder().toPath(),
									true, "group.xml", 2);
						} else {
							// Any file that is not a zip is sized as a directory in whole
							// kilobytes, and the result sets the progress maximum; for example,
							// 5,000,000 bytes gives 4882 steps.
							long totalSize = FileUtils.sizeOfDirectory(file) / 1024;
							progressManager.setMaximumAndReset((int) totalSize);

							// The filter accepts every file and only advances progress by each
							// file's size in kilobytes, so files under 1024 bytes add zero steps.
							FileFilter progressFilter = f -> {
								progressManager.incStep((int) (f.length() / 1024));
								return true;
							};

							// Progress is reset before this check, but only a directory with
							// group.xml at its top level is copied, into a same-named subfolder of
							// the workflow folder.
							if (isGroupFolder(file)) {
								FileHelper.copyDirectory(file, new File(workflow.getFolder(), file.getName()), progressFilter);
							}
						}
					}
					// Runs once after every selected file has been handled, still inside the
					// callback, before the child list is read below.
					workflow.clearChildList();
				});

				// The list model is replaced by the workflow's children, then the entry named like
				// the chooser's selected file is selected, or the first entry if none matches.
				mainPanel.setEntryListModel(workflow.getChildList());
				mainPanel.selectEntry(mainPanel.getEntryList()
						.getEntryByNameOrFirst(FileHelper.getFileName(fileSelectionPanel.getSelectedFile())));
			}

			private static boolean isGroupFolder(File file) {
				if (file.isDirectory())
					return new File(file, "group.xml").exists();
				return false;
			}
		};

		// The title is shown in the progress dialog that runs the action.
		BreezeProgressDialog.startProgressWithCancel(getFrame(), action, "Importing groups");
	}

	/**
	 * Lists this wizard as "Groups" and builds it on request; the constructor accepts inData but
	 * does not use it.
	 */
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
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String name, Object inData) {
			return new PPImportGroup(mainPanel, name, inData);
		}

	}
}
