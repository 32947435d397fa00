/*
 * Registers a data-source-capable import of measurement files with the xml extension; it offers no
 * import panel, as createImportPanel returns null.
 */
package se.telsatia.breeze.evince.datasource;

import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class MeasurementImportInfo extends AbstractImportInfo {

	@Override
	public String getDescription() {
		return "Measurement XML-File";
	}

	@Override
	public String[] getExt() {
		return new String[] { "xml" };
	}

	@Override
	public boolean supportDataSource() {
		return true;
	}

	protected AbstractImportPanel createImportPanel(ImportInterface import_interface) throws Exception {
		return null;
	}
}
