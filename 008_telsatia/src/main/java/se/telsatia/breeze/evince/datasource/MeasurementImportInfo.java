/*
 * Describes a measurement XML import to the import framework through fixed values returned by
 * overrides of AbstractImportInfo: a display description, the single extension "xml", and support
 * for data sources.
 */
package se.telsatia.breeze.evince.datasource;

import se.telsatia.map.common.progress.ProgressManager;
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
		return new String[]{"xml"};
	}

	@Override
	public boolean supportDataSource() {
		return true;
	}

	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface importInterface)
			throws Exception {
		return null;
	}
}
