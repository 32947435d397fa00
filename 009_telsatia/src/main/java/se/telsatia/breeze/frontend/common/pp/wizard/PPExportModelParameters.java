/*
 * Export wizard that writes an analysis's base-model parameters as CSV files into a folder the
 * user chooses. It writes a B.csv matrix computed by EvinceModelParameters.calculateBprim, plus
 * the Center and UV Scale transformation nodes of the Xres and Yres matrices. Setup mirrors the
 * Ycalc export: a directory-only chooser starting in the analysis folder's Export subfolder, and a
 * settings page with the open-location checkbox. runAction drives the work through two helpers.
 * createMvmatrix copies a jblas FloatMatrix into an MVmatrix, and saveTransformation writes one
 * transformation node. When BreezeFrame.development is set, runAction also writes an HTML report.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import javax.swing.JFileChooser;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.EvinceModelParameters;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.model.AbstractModel;

public class PPExportModelParameters extends AbstractWizardPanel.AbstractExportWizard {

	/**
	 * Descriptor that names this export and creates a new PPExportModelParameters for each
	 * createWizard call.
	 */
	public static class Info extends PPInfo.PPExportInfo {

		@Override
		public String getDescription() {
			return "Model parameters (transformations and pls-weights)"; //$NON-NLS-1$ 
		}

		@Override
		public String getName() {
			return "Model parameters"; //$NON-NLS-1$ 
		}

		@Override
		public BreezeMainPanel createWizard(final EntryMainPanel source,
				final String pageType, final Object entry) {
			return new PPExportModelParameters(source, pageType, entry);
		}

	}

	private final FileChooserPanel fileSelectionPanel;
	/**
	 * Starts checked and is read only after all files have been written.
	 */
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox(
			"Open file location after export", true); //$NON-NLS-1$

	public PPExportModelParameters(EntryMainPanel source,
			final String pageType, final Object data) {
		super(source, source.getPageType(), pageType, data);
		fileSelectionPanel = new FileChooserPanel(this,
				"Select folder for model parameters export and press Finish", true); //$NON-NLS-1$ 
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The constructor argument must be an Analyse, or this cast throws ClassCastException.
		Analyse entryModel = (Analyse) data;
		File exportFolder = new File(entryModel.getFolder(), "Export"); //$NON-NLS-1$ 
		// Creates the Export subfolder so the chooser can open there. No folder is preselected.
		exportFolder.mkdirs();
		fileSelectionPanel.setCurrentDirectory(exportFolder);
		viewClassList.add(new ViewClass("Model parameters", //$NON-NLS-1$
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
		// A null result means nothing was approved, so no files are written.
		final File folder = fileSelectionPanel.approveSelectionAndGetSelectedFile();
			if (folder != null) {
			BreezeProgressDialog.startProgress(getFrame(),
					new WizardProgressAction(this) {
						
						@Override
						public void onFinish() {
							if (openExplorerCheckBox.isSelected()) {
								FileHelper.openExplorerOnPath(folder);
							}
						}
						
						@Override
						public void runAction() throws Exception {
							setInfoText("Exporting model parameters"); //$NON-NLS-1$
							Analyse analyse = (Analyse) entryData;
							AbstractModel baseModel = analyse.getBaseModel(getProgressManager());
							// calculateBprim may return null. In that case B.csv is skipped and
							// the remaining files are still written.
							FloatMatrix fm = EvinceModelParameters
									.calculateBprim(baseModel);
							if (fm != null) {
								// The matrix is transposed before copying. For example, a 3x2
								// FloatMatrix becomes a 2-row, 3-column MVmatrix in B.csv.
								MVmatrix m = createMvmatrix(fm.transpose());
								m.save(getProgressManager(), new File(folder,
										"B.csv").getAbsolutePath(), "csv"); //$NON-NLS-1$ //$NON-NLS-2$
							}
							// Both Xres transformations are attempted without a check on the
							// matrix. The Yres pair below runs only when that matrix exists.
							AbstractDataMatrix matrix = baseModel
									.getMatrixByName("Xres"); //$NON-NLS-1$
							// The description text becomes the file name. For example, the Center
							// node of Xres is saved as "Mean values of X.csv".
							saveTransformation(folder, matrix, "Center", //$NON-NLS-1$
									"Mean values of X"); //$NON-NLS-1$
							saveTransformation(folder, matrix, "UV Scale", //$NON-NLS-1$
									"1 div (standard deviation of X)"); //$NON-NLS-1$
							matrix = baseModel.getMatrixByName("Yres"); //$NON-NLS-1$
							if (matrix != null) {
								saveTransformation(folder, matrix, "Center", //$NON-NLS-1$
										"Mean values of Y"); //$NON-NLS-1$
								saveTransformation(folder, matrix, "UV Scale", //$NON-NLS-1$
										"1 div (standard deviation of Y)"); //$NON-NLS-1$
							}
							// The HTML report, named after the analysis, is written only when the
							// static development flag is set.
							if (BreezeFrame.development) {
								File file = new File(folder, analyse.getName()
										+ ".html");
								FreemarkerReportCreator.createReport(
										getProgressManager(), file, analyse);
							}
						}

						// Copies element by element, column by column, into a new MVmatrix of the
						// same dimensions. The MVmatrix supplies the save(progress, path, format)
						// call used for B.csv.
						private MVmatrix createMvmatrix(final FloatMatrix fm) {
							MVmatrix mat = new MVmatrix(fm.rows, fm.columns);
							for (int col = 0; col < fm.columns; col++) {
								for (int row = 0; row < fm.rows; row++) {
									mat.setValue(row, col, fm.get(row, col));
								}
							}
							return mat;
						}

						// Looks up the named child node of the matrix and saves its tree node at
						// index 1, not index 0, as CSV. A missing node, or one with fewer than two
						// tree children, writes nothing.
						private void saveTransformation(
								final File folder,
								final AbstractDataMatrix matrix,
								final String name,
								final String fileName) {
							DataTreeInterface treeInterface = matrix.getNodeByName(name);
							if (treeInterface != null && treeInterface.getTreeNodeCount() >= 2) { 
								((AbstractDataMatrix)treeInterface.getTreeNodeAt(1)).save(
										getProgressManager(),
										new File(folder, fileName + ".csv").getAbsolutePath(), //$NON-NLS-1$
										"csv"); //$NON-NLS-1$
							}
						}
					}, "Export model parameters"); //$NON-NLS-1$
		}
	}
}
