/*
 * Export wizard that packs the model of the analysis entry it was opened on into a zip archive.
 * Its pages and flow match the measurement export: a zip file chooser preset under the workspace
 * data path, a settings page with the open-location checkbox, and on Finish a cancellable progress
 * dialog that builds the archive. PPExportWorkflow.addModel decides which model content goes into
 * the zip. The static export method calls it before ZipManager.perform writes the archive.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;

public class PPExportModel extends AbstractWizardPanel.AbstractExportWizard {

	public static final String ArchiveDescription = "Archive model"; //$NON-NLS-1$ 
	public static final String OnnxDescription = "ONNX model"; //$NON-NLS-1$ 

	/**
	 * Descriptor that names this export and creates a new PPExportModel for the source panel, page
	 * type and entry each time createWizard is called.
	 */
	public static class Info extends PPInfo.PPExportInfo {

		@Override
		public String getDescription() {
			return "Model folder to zip file"; //$NON-NLS-1$ 
		}

		@Override
		public String getName() {
			return "Model"; //$NON-NLS-1$ 
		}

		@Override
		public BreezeMainPanel createWizard(final EntryMainPanel source,
				final String pageType, final Object entry) {
			return new PPExportModel(source, pageType, entry);
		}

	}

	private final FileChooserPanel fileSelectionPanel;
	/**
	 * Starts checked and is read only after the export finishes, so its state at Finish is what
	 * decides whether the folder opens.
	 */
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox(
			"Open file location after export", true); //$NON-NLS-1$

	public PPExportModel(EntryMainPanel source, final String pageType,
			final Object entry) {
		super(source, source.getPageType(), pageType, entry);
		fileSelectionPanel = new FileChooserPanel(this,
				PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
		fileSelectionPanel.addExtension(new String[] { "zip" }, ArchiveDescription); //$NON-NLS-1$
		fileSelectionPanel.addFiltersIntoDialog();
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The entry must be an Entry here, or this cast throws ClassCastException. runAction later
		// casts entryData to Analyse.
		File defaultFile = new File(WorkspaceManager.getInstance()
				.getWorkspace().getDataPath(),
				PPExportHtml.createDefaultExportFileName((Entry) entry, "zip",
						true));
		// Makes sure the workspace data path exists before the chooser is pointed at it.
		defaultFile.getParentFile().mkdirs();
		fileSelectionPanel.setCurrentDirectory(defaultFile.getParentFile());
		fileSelectionPanel.setSelectedFile(defaultFile);
		viewClassList.add(new ViewClass("Export file", PPTextHelper
				.getChooseFolderDefaultText(), fileSelectionPanel));
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(
				"Press Finish to complete export"); //$NON-NLS-1$
		viewClassList.add(new ViewClass("Settings", //$NON-NLS-1$
				"Setting for export model", descriptionPanel)); //$NON-NLS-1$
		openExplorerCheckBox.setName("openExplorer"); //$NON-NLS-1$
		descriptionPanel.addOption(openExplorerCheckBox);
		// Registers the file page first and the settings page second.
		setLists(viewClassList);
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager,
			UpdateVisualizationJob updateVisualizationJob, String inDataType) {
		// No input data is needed for this export.
		return null;
	}

	@Override
	protected void finishWizard() {
		final File archiveFile = fileSelectionPanel
				.approveSelectionAndGetSelectedFile();
		// Without an approved file nothing happens, and no progress dialog is opened.
		if (archiveFile != null) {
			BreezeProgressDialog.startProgressWithCancel(getFrame(),
					new WizardProgressAction(this) {

						@Override
						public void onFinish() {
							if (openExplorerCheckBox.isSelected()) {
								FileHelper.openExplorerOnPath(archiveFile
										.getParentFile());
							}
						}

						@Override
						public void runAction() throws Exception {
							setInfoText("Exporting model"); //$NON-NLS-1$
							// Runs inside the cancellable progress dialog, so zipping progress is
							// reported through its progress manager.
							export(getProgressManager(),
									(Analyse) entryData, archiveFile);
						}
					}, "Export model"); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a fresh ZipManager for the target file and lets PPExportWorkflow.addModel queue the
	 * model's content. Then perform writes the archive while reporting to the given progress.
	 * Because it is static, it depends only on its arguments and not on wizard fields.
	 */
	private static void export(final BreezeProgress progressManager,
			final Analyse entryModel, final File file) {
		ZipManager zip = new ZipManager(file);
		PPExportWorkflow.addModel(true, zip, entryModel);
		zip.perform(progressManager);
	}

}
