/*
 * Describes one import format: it accepts files by extension, creates and keeps the wizard panel,
 * and finishes the import by building and running a script. finishImport reads the panel's cell
 * identifier model, so getImportPanel has to run first. It marks the original matrix as image or
 * not, replaces missing values with the median, and builds a script from the model's own script
 * and the table and model choices. It runs the script on the dataset and updates the tree with any
 * model the script left behind. performProperties runs extra analyses named by the apply property.
 */
package se.telsatia.map.dataimport;

import java.io.File;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractImportInfo extends AbstractInfo {

	protected ImportWizard importWizard;
	/**
	 * Set by getImportPanel, and finishImport reads its cell identifier model.
	 */
	protected AbstractImportPanel importPanel;

	/**
	 * Directories are rejected; any other file is matched on the text after the last dot in its
	 * name.
	 */
	public boolean accepts(File f) {
		if (f.isDirectory()) {
			return false;
		}
		return supportExtension(getExtension(f));
	}

	public void finishIdentify(ProgressManager pm) {
		importWizard.finishIdentify(pm);
	}

	/**
	 * Finish import, update tree, assosiate import model with tree
	 * 
	 * @param pm
	 * @param gui
	 * @param importCase
	 * @param mCase
	 */
	public String finishImport(ProgressManager pm, Project_GUI gui, Case importCase, AbstractModel mCase) {

		// Does nothing and returns null once the project window or its data window has been
		// cleaned up.
		if (gui == null || gui.isCleaned() || gui.getData_GUI() == null || gui.getData_GUI().isCleaned()) {
			return null;
		}

		// Set Original Matrix Image status
		AbstractDataMatrix currentOriginalMatrix = importCase.getOriginalMatrix();
		if (currentOriginalMatrix != null) {
			currentOriginalMatrix.setImage(isImage());
		}

		CellIdentifierModel ci = importPanel.getCellIdentifierModel();

		// Number of missing values replaced by the median; it only decides the message returned at
		// the end.
		int missingReplaced = ImportHelper.replaceMissingWithMedian(pm, ci, currentOriginalMatrix);

		// Create script to execute on import dataset.
		String importScript = "";
		// A script attached to the cell identifier model is the starting text and can turn off the
		// default steps below.
		boolean addImportScript = true;
		AbstractScriptInfo si = ci.getScriptInfo();
		if (si != null) {
			addImportScript = si.isAddDefaultImportScript();
			importScript = si.getScript();
		}

		if (addImportScript) {
			// Create table for input data
			if (ci.createQuickTable) {
				if (importCase.getOriginalMatrix() != null) {
					importScript += "origmatrix = dataset.get(\"originalmatrix\");";
					importScript += "createTable(\"datatable\", origmatrix);";
				}
			}

			if (ci.createDatasetTable) {
				importScript += "createTable(\"viewdataset\", dataset);";
			}

			// Create model
			if (ci.modelComponent != null) {
				// The script leaves the created model in the variable model, which is read back
				// after evaluation.
				importScript += "model = dataset.createModel(\"" + ci.modelComponent.getType() + "\", 3);";
				ModelInit init = new ModelInit(importCase.getDsContainer().getTreeNodeAt(0));
				init.setModelName(ci.modelComponent.getType().toUpperCase());
				// Only the first script info that supports a model initializer on the dataset's
				// first tree node is appended.
				for (AbstractInfo ai : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.SCRIPT_INFO)) {
					AbstractScriptInfo scriptInfo = (AbstractScriptInfo) ai;
					if (scriptInfo.supportObject(init)) {
						importScript += scriptInfo.getScript();
						break;
					}
				}
			}
		}

		// The script sees the variables dataset and, when given, calibrationmodel; any exception
		// is logged and reported, and the message below is still returned.
		if (importScript.length() > 0) {
			try {
				ScriptManager manager = new ScriptManager(gui);
				DataSet dataSet = (DataSet) importCase.getDsContainer().getTreeNodeAt(0);
				manager.addVariable(dataSet, "dataset");
				if (mCase != null) {
					manager.addVariable(mCase, "calibrationmodel");
				}

				manager.evaluteScript(pm, importScript, false, true);

				// The original dataset's transformations are copied onto the dataset the script
				// worked on as a local update, before the update below.
				dataSet.copyTransformations(importCase.getOriginalDataSet(), AbstractTransform.Type.localUpdate);

				mCase = (AbstractModel) manager.getVariable("model");
				if (mCase != null) {
					gui.updateDataTree(mCase);
				}
				manager.cleanUp();

				dataSet.doUpdate(pm);
			} catch (Exception ee) {
				ErrorHandler.logAndReportException(ee);
			}
		}

		if (missingReplaced > 0) {
			// For example, 3 gives "3 missing values replaced with median."
			return missingReplaced + " missing values replaced with median.";
		}

		return null;
	}

	public AbstractImportPanel getCurrentPanel() {
		return importPanel;
	}

	public abstract String getDescription();

	public abstract String[] getExt();

	/**
	 * Builds a new panel on every call and keeps it as the current one; a checked failure in the
	 * subclass factory comes out as a RuntimeException.
	 */
	public AbstractImportPanel getImportPanel(ProgressManager pm, ImportInterface importInterface, Properties properties) {
		importPanel = createImportPanel(pm, importInterface, properties);

		return importPanel;

	}

	public byte getMultipleMergeTypes() {
		return 0;
	}

	public boolean isMultiLayerPublic() {
		return isMultiLayer();
	}

	/**
	 * Without an apply key, or with none, nothing happens. Otherwise the value is lower-cased and
	 * passed through removeSpace, and every analysis info that accepts it for these files runs,
	 * not just the first. If none accept it, a RuntimeException is thrown.
	 */
	public void performProperties(ProgressManager pm, Object files[], Properties prop) {
		if (ScriptHelper.hasKey(prop, "apply")) {
			// look in AbstractAnalysisInfo for matching methods
			String scriptArgs = ScriptHelper.getProperty(prop, "apply");

			// if apply is none we will not do anything
			if (scriptArgs.equalsIgnoreCase("none")) {
				return;
			}

			String apply = EvinceScriptCommands.removeSpace(scriptArgs.toLowerCase());

			boolean found = false;
			List<AbstractInfo> listAi = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.ANALYSIS_INFO);
			for (AbstractInfo ai : listAi) {
				AbstractAnalysisInfo analysisInfo = (AbstractAnalysisInfo) ai;
				if (analysisInfo.supportParam(apply, files)) {
					analysisInfo.performAnalysis(pm, files, prop);
					analysisInfo.cleanUp();
					found = true;
				}
			}

			if (!found) {
				throw new RuntimeException("No apply type: " + apply);
			}
		}

	}

	public boolean requireHeaderFile() {
		return false;
	}

	public void setCalibrationProperties(Properties prop, boolean supportedColumns) {
	}

	public boolean supportCalibration() {
		return false;
	}

	public boolean supportDataSource() {
		return false;
	}

	/**
	 * Match against each extension from getExt, using the file dialog's comparison.
	 */
	public boolean supportExtension(String ext) {
		String[] exts = getExt();
		for (String ext1 : exts) {
			if (jopensaveDialog.equalExtension(ext, ext1)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	protected void cleanUpChild() {
		if (importWizard != null) {
			importWizard.cleanUp();
		}
		importWizard = null;
		if (importPanel != null) {
			importPanel.cleanUp();
		}
		importPanel = null;
	}

	protected abstract AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface importInterface) throws Exception;

	/**
	 * The default ignores properties and turns checked failures into RuntimeException.
	 */
	protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface importInterface, Properties properties) {
		try {
			return createImportPanel(pm, importInterface);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean isImage() {
		return false;
	}

	public boolean isMultiLayer() {
		return false;
	}

	/**
	 * Lower-cased text after the last dot, so data.CSV gives csv; a name with no dot gives an
	 * empty string.
	 */
	private String getExtension(File f) {
		String name = f.getName();
		int pos = name.lastIndexOf(".");
		if (pos == -1) {
			return "";
		}
		return name.substring(pos + 1).toLowerCase();
	}

	public boolean isBreezeImport() {
		return false;
	}

	public String getPreviewDescription(File file) {
		return null;
	}

	public File getPreviewFile(File file) {
		return null;
	}

	/**
	 * By default the preview reads the chosen file itself.
	 */
	public File getPreviewDataFile(File file) {
		return file;
	}

}
