/*
 * Base wizard page for an import, which keeps the chosen files and builds a cell identifier model
 * from them on demand through getTableModel, caching it until a refresh is requested.
 */
package se.telsatia.map.dataimport;

import java.awt.LayoutManager;
import java.io.File;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractImportPanel extends WizardPageClass {

	protected File[] filenames;

	protected CellIdentifierModel ciModel = null;

	public AbstractImportPanel(File[] fileNames) {
		filenames = fileNames;
	}

	public AbstractImportPanel(LayoutManager layout, File[] fileNames) {
		super(layout);
		this.filenames = fileNames;
	}

	public void finishIdentify(ProgressManager pm) {
	}

	public CellIdentifierModel getCashedCiModel() {
		return null;
	}

	public CellIdentifierModel getCellIdentifierModel() {
		return getCellIdentifierModel(null, false);
	}

	public CellIdentifierModel getCellIdentifierModel(ProgressManager pm) {
		return getCellIdentifierModel(pm, false);
	}

	/**
	 * Returns the cached model unless refresh is true. A freshly built model is cleared and its
	 * structure change is announced. After a refresh the new model is returned but not cached, so
	 * the next call without refresh builds again.
	 */
	public CellIdentifierModel getCellIdentifierModel(ProgressManager pm, boolean refresh) {

		if (!refresh && ciModel != null) {
			return ciModel;
		}

		CellIdentifierModel ciModel = getTableModel(pm, refresh);
		if (ciModel != null) {
			ciModel.clear(true);

			ciModel.fireTableStructureChanged();
		}
		if (refresh) {
			this.ciModel = null;
		} else {
			this.ciModel = ciModel;
		}

		return ciModel;
	}

	public File getFile() {
		if (filenames != null) {
			return filenames[0];
		}
		return null;
	}

	/**
	 * Name up to its first dot, so data.v2.csv gives data; N/A when there is no file.
	 */
	public String getFilename() {
		File f = getFile();
		if (f == null) {
			return "N/A";
		}
		String filenemae = f.getName();
		int pos = filenemae.indexOf(".");
		if (pos == -1) {
			return filenemae;
		}
		return filenemae.substring(0, pos);
	}

	public abstract String getType();

	public abstract boolean hasSettings();

	public void updateInfo(ImportInterface importInterface) {
	}

	@Override
	protected void cleanUpChild() {
		filenames = null;
		ciModel = null;
	}

	protected int getNrCellIdentiferModels() {
		// One model per chosen file.
		return filenames.length;
	}

	protected abstract CellIdentifierModel getTableModel(ProgressManager pm, boolean refresh);

	public boolean isSac() {
		return false;
	}

}
