/*
 * Imports a project, either a zip archive or a folder, into the workspace and then shows it in the
 * main entry list. The file panel's leave check rejects archives with no "Record" subdirectory. If
 * a study with the same name already exists, it asks before going on. finishWizard then copies or
 * extracts the selection in a progress dialog. After that it reloads the master cache's study list
 * and selects the imported entry. checkOverwrite links the confirm dialog to the next leave
 * attempt.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.FileTools;

public class PPImportWorkflow extends AbstractWizardPanel.AbstractImportWizard {

	@Getter
	private final FileChooserPanel fileSelectionPanel;
	private final BreezeMasterCache masterCache;
	/**
	 * Starts true and is set to false only by the confirm action, so once the user agrees to
	 * overwrite, later leave checks in this wizard skip the name clash test.
	 */
	private boolean checkOverwrite = true;

	public PPImportWorkflow(EntryMainPanel mainpanel, String namefilter, Object creatorCache) {
		super(mainpanel, mainpanel.getPageType(), namefilter, null);
		// The creator cache is cast directly, so callers must pass a BreezeMasterCache or a
		// ClassCastException follows.
		masterCache = (BreezeMasterCache) creatorCache;

		fileSelectionPanel = new FileChooserPanel(this, "Select workflow project file and press Finish.", false) {
			@Override
			public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
				// The further checks run only when the base panel has already accepted the
				// selection.
				if (super.checkValidContent(callback).ok()) {
					List<String> files = ZipManager.getSubdirectoriesInFolder(fileSelectionPanel.getSelectedFile(),
							"Record");
					if (files.isEmpty()) {
						BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
								.setTitle("Invalid archive").setText("Not a valid project archive"));
						return WizardStep.LeaveResult.Failed;
					} else {
						if (checkOverwrite) {
							// Only the first name returned is checked against the existing
							// studies.
							var entry = masterCache.getStudyList().byName(files.getFirst());
							if (entry != null) {
								BreezeOptionDialog
										.showDialog(mainpanel,
												AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setTitle("Project exists")
														.setText(
																"A project with the same name already exists. Do you want to overwrite it?")
														.setActionListener(e -> {
															checkOverwrite = false;
															callback.leaveWithControl();
														}));
								// Fails while the confirm dialog is open, so the wizard moves on
								// only through the action above.
								return WizardStep.LeaveResult.Failed;
							}
						}
						return WizardStep.LeaveResult.Ok;
					}
				}
				return WizardStep.LeaveResult.Failed;
			}

		};
		fileSelectionPanel.addExtension(new String[] { "zip" }, "Zip file (*.zip)");
		fileSelectionPanel.addFiltersIntoDialog();
		fileSelectionPanel
				.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());
		viewClassList.add(new ViewClass("Select file(s)", "Select workflow project file", fileSelectionPanel));
		setLists(viewClassList);

	}

	@Override
	protected void finishWizard() {
		final File file = fileSelectionPanel.getSelectedFile();
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
			@Override
			public void onFinish() {
				mainPanel.selectTab("Table");
			}

			@Override
			public void runAction() throws IOException {
				setInfoText("Importing...");
				File selectedWorkflow = file;

				// A folder selection is copied as is, and its progress is measured in kilobytes
				// rather than steps.
				if (!FileTools.hasExtension(file, "zip")) {
					long kB = FileUtils.sizeOfDirectory(file)/1024;
					getProgressManager().setMaximumAndReset((int) kB);
					// The filter accepts every entry and is used only to advance progress by each
					// file's size. For example, a 5000-byte file adds 4, since 5000 / 1024 is
					// truncated.
					FileFilter filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							getProgressManager().incStep((int) (pathname.length() / 1024));
							return true;
						}
					};
					// A folder holding workflow.xml is one workflow, copied under its own name
					// into the record path. A folder holding "Record" is copied into the workspace
					// folder itself. Any other folder is not copied.
					if (isWorkflowFolder(file)) {
						FileUtils.copyDirectory(file, new File(
								WorkspaceManager.getInstance().getWorkspace().getRecordPath(), file.getName()), filter);
					} else if (isExtractedZip(file)) {
						FileUtils.copyDirectory(file,
								WorkspaceManager.getInstance().getWorkspace().getFolder(), filter);
					}

				} else {
					List<File> files = new ZipManager(file).extractAllShowWarning(frame,
							getProgressManager(),
							WorkspaceManager.getInstance().getWorkspace().getPath(), true, "workflow.xml", 3);
					if (files.size() > 0) {
						// With a zip, the imported workflow is taken as the parent folder of the
						// first extracted file. If nothing was extracted, the zip file itself
						// stays as the name source.
						selectedWorkflow = files.getFirst().getParentFile();
					}
				}

				// The list is cleared before the model is reset, so the study list is rebuilt and
				// includes the new workflow.
				masterCache.clearAllList();
				mainPanel.setEntryListModel(masterCache.getStudyList());
				// Selects by the workflow's file name, or the first entry when no name matches.
				Entry entry = mainPanel.getEntryList().getEntryByNameOrFirst(FileHelper.getFileName(selectedWorkflow));
				mainPanel.selectEntry(entry);
			}

			private static boolean isWorkflowFolder(File file) {
				if (file.isDirectory()) {
					File workflowFile = new File(file, "workflow.xml");
					return workflowFile.exists();
				}
				return false;
			}

			private static boolean isExtractedZip(File file) {
				if (file.isDirectory()) {
					File workflowFile = new File(file, "Record");
					return workflowFile.exists();
				}
				return false;
			}
		}, "Importing workflow");

	}


	/**
	 * Registers this wizard under the name "Project", and createWizard builds a new
	 * PPImportWorkflow for each use.
	 */
	public static class Info extends PPInfo.PPImportInfo {

		@Override
		public String getDescription() {
			return "Project with recorded measurements, connected models and play workflows from archive";
		}

		@Override
		public String getName() {
			return "Project";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainpanel, String namefilter, Object creatorCache) {
			return new PPImportWorkflow(mainpanel, namefilter, creatorCache);
		}
	}

}
