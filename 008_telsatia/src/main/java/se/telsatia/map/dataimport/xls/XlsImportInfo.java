/*
 * Registers Excel files with the import framework for the xls and xlsx extensions and shows as
 * Excel in lists via toString. It creates an XlsImportPanel, letting that constructor's
 * file-opening exceptions propagate.
 */
package se.telsatia.map.dataimport.xls;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class XlsImportInfo extends AbstractImportInfo {
	@Override
	public String getDescription() {
		return "Excel Files (*.xls, *.xlsx)";
	}

	@Override
	public String[] getExt() {
		return new String[] { "xls", "xlsx" };
	}

	@Override
	public String toString() {
		return "Excel";
	}

	@Override
	protected AbstractImportPanel createImportPanel(
			ProgressManager progressManager, ImportInterface importer)
			throws Exception {
		return new XlsImportPanel(importer);
	}

}
