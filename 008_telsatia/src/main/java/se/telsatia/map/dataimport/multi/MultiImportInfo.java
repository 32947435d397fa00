/*
 * Offers an already built CellIdentifierModel as an import source. The panel it creates hands that
 * same model back from both getCellIdentifierModel and getTableModel, ignoring the progress
 * manager and the loading flag, so no file is read.
 */
package se.telsatia.map.dataimport.multi;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MultiImportInfo extends AbstractImportInfo {
	private class MultiImportPanel extends AbstractImportPanel {

		public MultiImportPanel() {
			super(null);
		}

		@Override
		public CellIdentifierModel getCellIdentifierModel(ProgressManager progressManager,
				boolean useProjectLoading) {
			return multiModel;
		}

		@Override
		public String getType() {
			return null;
		}

		@Override
		public boolean hasSettings() {
			return false;
		}

		@Override
		protected CellIdentifierModel getTableModel(ProgressManager progressManager, boolean useProjectLoading) {
			return multiModel;
		}

	}

	/**
	 * Set at construction and returned unchanged by every panel this creates.
	 */
	private final CellIdentifierModel multiModel;

	public MultiImportInfo(CellIdentifierModel multiModel) {
		this.multiModel = multiModel;
	}

	@Override
	public String getDescription() {
		return "Multi image import";
	}

	@Override
	public String[] getExt() {
		return null;
	}

	@Override
	public boolean supportDataSource() {
		return true;
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface file) throws Exception {
		return new MultiImportPanel();
	}
}
