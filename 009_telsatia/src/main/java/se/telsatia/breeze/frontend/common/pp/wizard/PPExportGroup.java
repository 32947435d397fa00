/*
 * Wizard that packs the folders of the main panel's selected groups into one zip archive. The
 * constructor sets up a single-file, zip-filtered chooser. It defaults to a time-stamped name in
 * the workspace data path and adds a Settings page with an open-location checkbox and a note
 * giving the counts. finishWizard queues each selected group's folder in a ZipManager and writes
 * the archive in a cancellable progress dialog. onFinish then optionally opens the folder holding
 * the archive.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;

public class PPExportGroup extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Public constant used as the description of the chooser's zip filter.
	 */
	public static final String ArchiveDescription = "Archive with group measurements";

	public static class Info extends PPInfo.PPExportInfo {
		@Override
		public String getDescription() {
			return "Selected groups with recorded measurements";
		}

		@Override
		public String getName() {
			return "Groups";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String processCode, Object entryData) {
			return new PPExportGroup(mainPanel, processCode, entryData);
		}
	}

	private final FileChooserPanel fileSelectionPanel;
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox("Open file location after export", true);

	public PPExportGroup(EntryMainPanel mainPanel, String processCode, Object entryData) {
		super(mainPanel, mainPanel.getPageType(), processCode, entryData);
		this.fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
		this.fileSelectionPanel.addExtension(new String[]{"zip"}, ArchiveDescription);
		this.fileSelectionPanel.addFiltersIntoDialog();
		this.fileSelectionPanel.setMultiSelectionEnabled(false);
		this.fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The name comes from PPExportHtml with date and time enabled: workflow and group names, a
		// minute-resolution timestamp and the entry type, ending in ".zip".
		File defaultFileValue = new File(WorkspaceManager.getInstance().getWorkspace().getDataPath(),
				PPExportHtml.createDefaultExportFileName(Group.getGroup(entryData), "zip", true));
		// The parent folder is created so the chooser can open in it and the archive can be
		// written there.
		defaultFileValue.getParentFile().mkdirs();
		this.fileSelectionPanel.setCurrentDirectory(defaultFileValue.getParentFile());
		this.fileSelectionPanel.setSelectedFile(defaultFileValue);

		viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));

		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Press Finish to complete export");
		viewClassList.add(new ViewClass("Settings", "Setting for export Group", descriptionPanel));

		openExplorerCheckBox.setName("openExplorer");
		descriptionPanel.addOption(this.openExplorerCheckBox);

		descriptionPanel.addBottomOption(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note,
				Group.getGroup(entryData).formatNumberGroupsAndMeasurements() + " will be exported"));

		setLists(viewClassList);
	}


	@Override
	public Object getInData(BreezeProgressManager progressBar, UpdateVisualizationJob uvj, String text) {
		// No input data is prepared here; the groups are read from the main panel when the wizard
		// finishes.
		return null;
	}

	@Override
	protected void finishWizard() {
		// A null result means no file was approved, so nothing is exported.
		File archiveFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
		if (archiveFile != null) {
			AbstractWizardPanel.WizardProgressAction action = new AbstractWizardPanel.WizardProgressAction(this) {
				@Override
				public void runAction() throws Exception {
					setInfoText("Exporting group with measurements");
					ZipManager zipManager = new ZipManager(archiveFile);
					for (Object parentEntryData : mainPanel.getSelectedEntries()) {
						// Each selected entry contributes its group's whole folder.
						zipManager.addFolder(Group.getGroup(parentEntryData).getFolder(), null);
					}
					// The archive is written only here, after all folders are queued, with
					// progress reported to the dialog's manager.
					zipManager.perform(getProgressManager());
				}

				@Override
				public void onFinish() {
					if (openExplorerCheckBox.isSelected()) {
						FileHelper.openExplorerOnPath(archiveFile.getParentFile());
					}
				}
			};

			BreezeProgressDialog.startProgressWithCancel(getFrame(), action, "Export group");
		}
	}

}
