/*
 * Export wizard that saves two matrices of an analysis's base model, looked up by the names Ycalc
 * and YcalcCV, as CSV files in a folder the user picks. The constructor limits the chooser to
 * directories, starts it in an Export subfolder of the analysis folder, and adds a settings page
 * with the open-location checkbox. On Finish the chosen folder goes to a progress action. Its
 * runAction loads the base model and calls saveMatrix once per name, and its onFinish may open
 * that folder.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.common.util.FileHelper;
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
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.model.AbstractModel;

public class PPExportModelDataParameters extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Descriptor that names this export and creates a new PPExportModelDataParameters for each
	 * createWizard call.
	 */
	public static class Info extends PPInfo.PPExportInfo {

		@Override
		public String getDescription() {
			return "Ycalc and YcalcCV (require full crossvalidation)"; //$NON-NLS-1$ 
		}

		@Override
		public String getName() {
			return "Ycalc"; //$NON-NLS-1$ 
		}

		@Override
		public BreezeMainPanel createWizard(final EntryMainPanel source,
				final String pageType, final Object entry) {
			return new PPExportModelDataParameters(source, pageType, entry);
		}

	}

	private final FileChooserPanel fileSelectionPanel;
	/**
	 * Starts checked and is consulted only in onFinish, after both matrices have been handled.
	 */
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox(
			"Open file location after export", true); //$NON-NLS-1$

	public PPExportModelDataParameters(EntryMainPanel source,
			final String pageType, final Object data) {
		super(source, source.getPageType(), pageType, data);
		fileSelectionPanel = new FileChooserPanel(this,
				"Select folder for model parameters export and press Finish", true); //$NON-NLS-1$ 
		fileSelectionPanel.setMultiSelectionEnabled(false);
		// In directory mode the selected File is the target folder, and each CSV name is derived
		// from its matrix inside that folder.
		fileSelectionPanel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Casts the constructor argument directly, so opening this wizard on anything other than
		// an Analyse throws ClassCastException.
		Analyse entryModel = (Analyse) data;
		File exportFolder = new File(entryModel.getFolder(), "Export"); //$NON-NLS-1$ 
		// Creates the Export subfolder ahead of time so the chooser can open in it. Unlike the zip
		// exports, no file is preselected.
		exportFolder.mkdirs();
		fileSelectionPanel.setCurrentDirectory(exportFolder);
		viewClassList.add(new ViewClass("Select folder", //$NON-NLS-1$ 
				"Select export folder", fileSelectionPanel)); //$NON-NLS-1$ 
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(
				"Press Finish to complete export"); //$NON-NLS-1$
		viewClassList.add(new ViewClass("Settings", "Setting for export", //$NON-NLS-1$ //$NON-NLS-2$
				descriptionPanel));
		openExplorerCheckBox.setName("openExplorer"); //$NON-NLS-1$
		descriptionPanel.addOption(openExplorerCheckBox);
		setLists(viewClassList);
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager,
			UpdateVisualizationJob updateVisualizationJob, String inDataType) {
		return null;
	}

	@Override
	protected void finishWizard() {
		final File folder = fileSelectionPanel
				.approveSelectionAndGetSelectedFile();
		if (folder != null) {
			// Uses the non-cancellable progress dialog, unlike the zip exports.
			BreezeProgressDialog.startProgress(getFrame(),
					new WizardProgressAction(this) {

						@Override
						public void onFinish() {
							if (openExplorerCheckBox.isSelected()) {
								// Opens the chosen folder itself rather than its parent, because
								// the CSV files are written directly into it.
								FileHelper.openExplorerOnPath(folder);
							}
						}

						@Override
						public void runAction() throws Exception {
							setInfoText("Exporting model data"); //$NON-NLS-1$
							Analyse analyse = (Analyse) entryData;
							// getBaseModel receives the progress manager, so loading the model is
							// reported in the same dialog.
							AbstractModel baseModel = analyse
									.getBaseModel(getProgressManager());
							AbstractDataMatrix matrix = baseModel
									.getMatrixByName("Ycalc"); //$NON-NLS-1$ 
							// A missing Ycalc matrix does not prevent the YcalcCV attempt, because
							// saveMatrix skips null without failing.
							saveMatrix(folder, matrix);
							matrix = baseModel.getMatrixByName("YcalcCV"); //$NON-NLS-1$ 
							saveMatrix(folder, matrix);
						}

						// Only MatrixContainer matrices are saved, using their last matrix; null,
						// other types or an empty container write nothing.
						private void saveMatrix(File folder, final AbstractDataMatrix matrix) {
							if (matrix instanceof MatrixContainer mc && mc.getLastAbstractMatrix() != null) {
								// The file name comes from the container's name, not from the
								// inner matrix. For example, a container named Ycalc is written as
								// Ycalc.csv in the chosen folder.
								mc.getLastAbstractMatrix().save(getProgressManager(),
										new File(folder, matrix.getName() + ".csv") //$NON-NLS-1$
												.getAbsolutePath(), "csv");
							}
						}
					}, "Export model data"); //$NON-NLS-1$
		}
	}
}
