/*
 * Builds the file-open dialogs used for data, model and project files, each starting in a work
 * directory taken from IniManager, and runs data imports through ImportWizard. importData shows
 * the wizard and, when it is accepted with a cell identifier model, schedules a progress job: it
 * imports the case, lets the wizard and the import info finish, refreshes the data tree and
 * releases the model's resources. Cancelling, or a failed import, into a new project closes it and
 * opens a blank one. replaceMissingWithMedian fills missing matrix cells in two passes over each
 * cell's eight neighbours: first zero for isolated cells, then the neighbour median.
 */
package se.telsatia.map.dataimport;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImportHelper
{

	/**
	 * Eight {row, column} offsets covering the cells around a cell; the first entry is added to
	 * the row, the second to the column. Their order only changes the collection order, which the
	 * median sorts away.
	 */
	private static int neighbours[][]={{-1,0},{-1,-1},{0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1}};

	public static jopensaveDialog createFileDialog(Component parent, String title,
			final AbstractWizard wizard)
	{
		// With a wizard, approving a file is handed to wizard.handleDoubleClick(false) instead of
		// the default approval; without one the dialog behaves normally.
		final jopensaveDialog jDialog = new jopensaveDialog(title, parent)
			{
				@Override
				public void approveSelection()
				{
					if (wizard != null)
						wizard.handleDoubleClick(false);
					else
						super.approveSelection();
				}
			};

		jDialog.setMultiSelectionEnabled(true);
		// External import extensions are added first, then the all-supported and all-files
		// filters, all before addFiltersIntoDialog is called.
		Vector<AbstractImportInfo> importExtensions = getExternImportInfo();
		for (int i = 0; i < importExtensions.size(); i++)
			jDialog.addExtension(importExtensions.elementAt(i));
		jDialog.addAllSupported();
		jDialog.addAllFiles();
		jDialog.addFiltersIntoDialog();

		// Each dialog kind reads its own work-directory slot: 1 here, 5 for models and 0 for
		// projects.
		File currentDir = IniManager.getWorkDir((byte) 1);
		if (currentDir != null)
			try
			{
				jDialog.setCurrentDirectory(currentDir);
			}
			catch (Exception e)
			{
				// A bad directory is only printed; the dialog is still returned and opens in its
				// default directory.
				System.out.println("Cannot set current directory: " + e.getMessage());
			}
		return jDialog;
	}

	public static jopensaveDialog createFileDialog(String title, AbstractWizard wizard)
	{
		return createFileDialog(null, title, wizard);
	}

	public static File createLegalFile(File p_file)
	{
		String directoryPath = p_file.getParent();
		String filename = p_file.getName();
		// Only the name part is cleaned; the directory is kept as is. Example: "a:b?.csv" becomes
		// "a_b_.csv".
		filename = filename.replaceAll("[,/\\\\:*?\"<>|]", "_"); // Replace
																	// invalid
																	// characters
		return new File(directoryPath + IniManager.getFileSeparator() + filename); // cross-platform
																					// file
																					// separator
	}

	public static jopensaveDialog createModelDialog(Component parent, final String title,
			String defaultFile, boolean multiSelection)
	{
		jopensaveDialog jDialog = new jopensaveDialog(title, parent);
		jDialog.addExtension("mdl", "Evince Model Files (*.mdl)");
		jDialog.addExtension("map", "Evince Project Files (*.map)");

		jDialog.addAllSupported();
		jDialog.setMultiSelectionEnabled(multiSelection);
		File currentDir = IniManager.getWorkDir((byte) 5);
		if (currentDir != null)
		{
			// The default file is resolved inside the work directory, and is only set when a work
			// directory exists.
			if (defaultFile != null)
				jDialog.setSelectedFile(new File(currentDir.getAbsolutePath(), defaultFile));
			try
			{
				jDialog.setCurrentDirectory(currentDir);
			}
			catch (Exception e)
			{
				// Unlike the data dialog, a failure here is reported through ErrorHandler.
				ErrorHandler.logAndReportException(e);
			}
		}
		return jDialog;
	}

	public static jopensaveDialog createModelDialog(final String title, final String defaultFile,
			final boolean multiSelection)
	{
		return createModelDialog(null, title, defaultFile, multiSelection);
	}

	public static jopensaveDialog createProjectDialog(Component parent, final String title,
			String defaultFile, boolean multiSelection)
	{
		jopensaveDialog jDialog = new jopensaveDialog(title, parent);
		jDialog.addExtension("map", "Evince Project Files (*.map)");
		jDialog.setMultiSelectionEnabled(multiSelection);

		File currentDir = IniManager.getWorkDir((byte) 0);
		if (currentDir != null)
		{
			if (defaultFile != null)
				jDialog.setSelectedFile(new File(currentDir.getAbsolutePath(), defaultFile));
			jDialog.setCurrentDirectory(currentDir);
		}
		return jDialog;
	}

	public static Vector<AbstractImportInfo> getExternImportInfo()
	{
		Vector v = new Vector();
		// Every IMPORT_INFO entry is cast, so each must be an AbstractImportInfo or a
		// ClassCastException is thrown.
		for (AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.IMPORT_INFO))
		{
			v.addElement((AbstractImportInfo)info);
		}

		return v;
	}

	public static boolean importData(Project_GUI projectGUI, Case theCase,
			AbstractModel calibrationModel, List<File> files)
	{
		// No script file and deferred execution.
		return importData(projectGUI, theCase, calibrationModel, files, null, false);
	}

	public static boolean importData(Project_GUI p_projectGUI, Case p_theCase,
			AbstractModel calibrationModel, List<File> files, boolean immediate)
	{
		return importData(p_projectGUI, p_theCase, calibrationModel, files, null, immediate);
	}

	public static boolean importData(final Project_GUI projectGUI, final Case theCase,
			final AbstractModel calibrationModel, List<File> files, ScriptFile scriptFile,
			boolean immediate)
	{
		final ImportWizard wizard = new ImportWizard(projectGUI, calibrationModel, true);
		int result = wizard.executeWizard(files, true, scriptFile);
		// A result of 1 means the wizard was accepted; anything else is treated as cancel.
		if (result == 1)
		{
			// Without a cell identifier model nothing is imported, yet true is still returned.
			if (wizard.getCellIdentifierModel() != null)
			{
				// The wizard travels in the arguments array and is read back as arguments[0]
				// inside doWork.
				ProgressManagerImpl processDialog = new ProgressManagerImpl(new Object[] { wizard })
				{
					@Override
					public Object doWork()
					{
						// With no case the job ends at once, so wizard.cleanUp below is not
						// reached.
						if (theCase == null)
							return null;
						setInfoText("Checking file");
						ImportWizard impWiz = (ImportWizard)arguments[0];
						CellIdentifierModel cellIdentifierModel = impWiz
								.getCellIdentifierModel(this);
						AbstractImportInfo importInfo = impWiz.getImportInfo();
						// Runs after the model and import info have been fetched and before the
						// case is built from the model.
						impWiz.finishIdentify(this);

						if (theCase.importCaseFromModel(cellIdentifierModel, projectGUI, this,
								new Properties()))
						{
							AbstractDataMatrix firstMatrix = theCase.getOriginalMatrix();

							StringBuffer msg = new StringBuffer();
							if (firstMatrix != null)
							{
								// A calibration import does not rename the project.
								if (calibrationModel == null)
									projectGUI.suggestProjectName(firstMatrix.toString());
								// Wizard messages come first, then those from the import info,
								// joined into one status text.
								String msg1 = impWiz.finishImport(this, cellIdentifierModel,
										firstMatrix);
								if (msg1 != null)
									msg.append(msg1);
							}
							String msg2 = null;
							if (importInfo != null)
								msg2 = importInfo.finishImport(this, projectGUI, theCase,
										calibrationModel);
							if (msg2 != null)
								msg.append(msg2);
							// A case imported against a calibration model is marked external.
							if (calibrationModel != null)
								theCase.setExternal();

							DataTreeInterface dsContainer = theCase.getDsContainer();
							// The tree is refreshed from its first node only when the container
							// has nodes.
							if (dsContainer != null && dsContainer.getTreeNodeCount() > 0)
								projectGUI.updateDataTree(dsContainer.getTreeNodeAt(0));

							// The else belongs to the inner if: for a model that is not a data
							// source, connections are closed when the import info supports data
							// sources, otherwise its arrays are released; a data-source model is
							// left untouched.
							if (!cellIdentifierModel.isDataSource())
								if (importInfo != null && importInfo.supportDataSource())
									try
									{
										cellIdentifierModel.closeConnections();
									}
									catch (Exception e)
									{
										ErrorHandler.logAndReportException(e);
									}
								else
									// release arrays
									cellIdentifierModel.cleanUp();

							projectGUI.repaint();
							Finish();
							if (msg.length() > 0)
							{
								Main_GUI.setStatusMessage(StatusBar.MessageType.INFORMATION,
										msg.toString(), 15);
							}
						}
						else
						// import failed
						if (projectGUI != null && projectGUI.isNewProject())
						{
							projectGUI.closeProject(false);
							Main_GUI.get().newProject(null, false);
						}

						// Runs after both a successful and a failed import.
						wizard.cleanUp();
						System.gc();
						return null;
					}
				};
				// With invokeLater the method returns true before the import has run, so true
				// means the wizard was accepted, not that the data was imported.
				if (immediate)
					processDialog.invokeNow();
				else
					processDialog.invokeLater();

			}
			return true;
		}
		else
		{
			// A cancelled calibration import keeps the project open.
			if (calibrationModel == null && projectGUI != null && projectGUI.isNewProject())
			{ // Import was canceled => Close project-GUI.
				projectGUI.closeProject(false);
				Main_GUI.get().newProject(null, false);
			}
			return false;
		}
	}

	public static boolean importData(final Project_GUI projectGUI, final Case theCase,
			List<File> files)
	{
		return importData(projectGUI, theCase, null, files);
	}

	public static ImportWizard importMultiDataFile(ImportWizard wizard, Project_GUI projectGUI,
			List<File> files)
	{
		return importMultiDataFile(wizard, projectGUI, files, true);
	}

	/**
	 * Imports files with the multi data wizard. If a wizard is supplied, the supplied wizard is
	 * used.
	 */
	public static ImportWizard importMultiDataFile(ImportWizard wizard, Project_GUI projectGUI,
			List<File> files, boolean modal)
	{

		// A new wizard is executed with the files; an existing one is only shown again. Either way
		// null is returned unless the result is 1.
		if (wizard == null)
		{
			wizard = new ImportWizard(projectGUI, null, true, true, false, true);
			int result = wizard.executeWizard(files, modal, null);

			if (result == 1)
				return wizard;
		}
		else
		{
			int result = wizard.showWizard();
			if (result == 1)
				return wizard;
		}

		return null;
	}

	public static int replaceMissingWithMedian(
			ProgressManager processDialog,
			CellIdentifierModel cimodel,
			AbstractDataMatrix firstMatrix)
	{
		int numReplaced = 0;
		// Data sources and models without the median option are left unchanged and 0 is returned.
		if (!cimodel.isDataSource() && cimodel.isReplaceMissingWithMedian())
		{
			processDialog.setInfoText("Replacing missing values with median");
			if (firstMatrix instanceof LayerMatrix)
			{
				LayerMatrix l = (LayerMatrix)firstMatrix;
				InnerColumnBoolean selectedCol = null;
				// When the original data set exists, the primary column of group type 3 selects
				// which layers are filled; layer i is skipped when its value is false.
				if (firstMatrix.getCase() != null
						&& firstMatrix.getCase().getOriginalDataSet() != null)
					selectedCol = (InnerColumnBoolean)firstMatrix.getCase()
							.getOriginalDataSet().getVarDataInfo()
							.getGroupColumnByType(3).getPrimaryColumn();
				int count = l.getMatrixCount();
				// The progress step advances once per layer, skipped layers included.
				processDialog.setMaximumAndReset(count);

				for (int i = 0; i < count; i++)
				{
					if (selectedCol == null || selectedCol.getValueBool(i))
						numReplaced += replaceMissingWithMedian(l.getMatrixAt(i));
					processDialog.incStep();
				}
			}
			else
				numReplaced += replaceMissingWithMedian(firstMatrix);
		}
		return numReplaced;
	}

	private static int replaceAllMissingWithZero(AbstractDataMatrix input, int row, int col)
	{
		int numRows = input.getN();
		int numCols = input.getK();
		for (int i = 0; i < neighbours.length; i++)
		{
			int nRow = row + neighbours[i][0];
			int nCol = col + neighbours[i][1];
			// Neighbours outside the matrix are ignored, so a corner cell checks only three; a
			// cell with no neighbour inside the matrix is always set to zero.
			if (nRow >= 0 && nCol >= 0 && nRow < numRows && nCol < numCols)
				if (!input.isMissing(nRow, nCol))
					return 0;
		}
		input.setValue(row, col, 0, false);
		return 1;
	}

	private static int replaceMissingWithMedian(AbstractDataMatrix input)
	{
		int numberReplaced = 0;
		if (input.hasMissing())
		{
			// Set values to zero where all surrounding values are missing
			int missingCols[] = input.getMissingCountForColumns(false);
			int missingRows[] = input.getMissingCountForRows(false);
			for (int k = 0; k < missingCols.length; k++)
			{
				if (missingCols[k] > 0)
					for (int r = 0; r < missingRows.length; r++)
						if (missingRows[r] > 0 && input.isMissing(r, k))
							numberReplaced += replaceAllMissingWithZero(input, r, k);
			}

			// Counts are taken again because the zero pass may have filled cells.
			missingCols = input.getMissingCountForColumns(false);
			missingRows = input.getMissingCountForRows(false);
			for (int k = 0; k < missingCols.length; k++)
			{
				if (missingCols[k] > 0)
					for (int r = 0; r < missingRows.length; r++)
						if (missingRows[r] > 0 && input.isMissing(r, k))
							numberReplaced += replaceMissingWithMedian(input, r, k);
			}
		}

		return numberReplaced;
	}

	/**
	 * Median of the neighbours inside the matrix; neighbours still missing are skipped, so no
	 * stored placeholder enters the median. Example: neighbours 1,3,7,9
	 * give 0.5*(3+7)=5.
	 */
	private static int replaceMissingWithMedian(AbstractDataMatrix input, int row, int col)
	{
		// One slot per neighbour, enough for the eight offsets.
		double[] values = new double[8];
		int numberFound = 0;

		int numRows = input.getN();
		int numCols = input.getK();
		for (int i = 0; i < neighbours.length; i++)
		{
			int nRow = row + neighbours[i][0];
			int nCol = col + neighbours[i][1];
			if (nRow >= 0 && nCol >= 0 && nRow < numRows && nCol < numCols
					&& !input.isMissing(nRow, nCol))
			{
				double value = input.getValue(nRow, nCol);
				values[numberFound++] = value;
			}
		}

		// With no usable neighbour the cell stays missing and is not counted as replaced.
		if (numberFound == 0) // Nothing to do
			return 0;
		else if (numberFound == 1)
		{
			input.setValue(row, col, values[0], false);
			return 1;
		}

		Arrays.sort(values, 0, numberFound);

		// For an odd count the middle value is taken: neighbours 2, 5, 9 give n=1 and the value 5.
		int n = numberFound / 2;
		if (numberFound % 2 == 0)
			input.setValue(row, col, 0.5 * (values[n - 1] + values[n]), false);
		else
			input.setValue(row, col, values[n], false);

		return 1;
	}
}
