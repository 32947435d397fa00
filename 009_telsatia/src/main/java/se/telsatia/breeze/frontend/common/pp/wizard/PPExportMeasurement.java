/*
 * Export wizard that writes the folders of the currently selected measurements into one zip
 * archive. The constructor builds two pages and hands them to setLists: a file chooser preset to a
 * default zip name under the workspace data path, and a settings page that holds the open-location
 * checkbox. On Finish, finishWizard takes the approved file and runs the zipping in a cancellable
 * progress dialog. The progress action's onFinish then reads the checkbox and may open the
 * archive's parent folder.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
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

public class PPExportMeasurement extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Label for the zip filter that the constructor adds to the file chooser.
	 */
	public static final String ArchiveDescription = "Archive with measurement"; //$NON-NLS-1$ 

	/**
	 * Descriptor for this export: it supplies the name and description shown for it and builds a
	 * new wizard for the given source panel, page type and entry on each createWizard call.
	 */
	public static class Info extends PPInfo.PPExportInfo {

		@Override
		public String getDescription() {
			return "Selected measurements"; //$NON-NLS-1$ 
		}

		@Override
		public String getName() {
			return "Measurements"; //$NON-NLS-1$ 
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel source,
				final String pageType, final Object entry) {
			return new PPExportMeasurement(source, pageType, entry);
		}

	}

	private final FileChooserPanel fileSelectionPanel;
	/**
	 * Starts checked. Its state is read only in onFinish after the export, so whatever it shows
	 * when Finish is pressed is what counts.
	 */
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox(
			"Open file location after export", true); //$NON-NLS-1$

	public PPExportMeasurement(EntryMainPanel source, final String pageType,
			final Object entry) {
		super(source, source.getPageType(), pageType, entry);
		fileSelectionPanel = new FileChooserPanel(this,
				PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
		fileSelectionPanel.addExtension(new String[] { "zip" }, ArchiveDescription); //$NON-NLS-1$
		fileSelectionPanel.addFiltersIntoDialog();
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The default name is built from the measurement of the entry the wizard was opened on.
		// The export itself zips every entry selected in mainPanel, not only this one.
		File defaultFile = new File(WorkspaceManager.getInstance()
				.getWorkspace().getDataPath(),
				PPExportHtml.createDefaultExportFileName(
						Measurement.getMeasurement(entry), "zip", true));
		// Creates the data path if it is absent, so the chooser can open in it and the default
		// file can be written there.
		defaultFile.getParentFile().mkdirs();
		fileSelectionPanel.setCurrentDirectory(defaultFile.getParentFile());
		fileSelectionPanel.setSelectedFile(defaultFile);
		viewClassList.add(new ViewClass("Export file", PPTextHelper
				.getChooseFolderDefaultText(), fileSelectionPanel));
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(
				"Press Finish to complete export"); //$NON-NLS-1$
		viewClassList.add(new ViewClass("Settings", //$NON-NLS-1$
				"Setting for export measurement", descriptionPanel)); //$NON-NLS-1$
		openExplorerCheckBox.setName("openExplorer"); //$NON-NLS-1$
		descriptionPanel.addOption(openExplorerCheckBox);
		// Registers the pages in the order they were added: file selection first, settings second.
		setLists(viewClassList);
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager,
			UpdateVisualizationJob updateVisualizationJob, String inDataType) {
		// This wizard takes no input data, so it supplies none.
		return null;
	}

	@Override
	protected void finishWizard() {
		final File archiveFile = fileSelectionPanel
				.approveSelectionAndGetSelectedFile();
		// A null file means no selection was approved, and then no export is started.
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
							setInfoText("Exporting measurement"); //$NON-NLS-1$
							ZipManager zip = new ZipManager(archiveFile);
							// Each selected entry is resolved to its measurement, and that
							// measurement's whole folder is queued. Nothing is written until
							// perform runs after the loop.
							for (Object entry : mainPanel.getSelectedEntries()) {
								zip.addFolder(
										Measurement.getMeasurement(entry)
												.getFolder(), null);
							}
							zip.perform(getProgressManager());
						}
					}, "Export measurement"); //$NON-NLS-1$
		}
	}
}
