/*
 * Registers GRAMS SPC files with the import framework under the single extension spc. When a panel
 * is needed it creates an SpcImportPanel from the importer; the progress manager is not passed on.
 */
package se.telsatia.map.dataimport.spc;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * Holds information about the file type thats used to create the import-panel.
 * 
 */
public class SpcImportInfo extends AbstractImportInfo {
	@Override
	public String getDescription() {
		return "GRAMS files (*.spc)";
	}

	@Override
	public String[] getExt() {
		return new String[] { "spc" };
	}

	@Override
	public byte getMultipleMergeTypes() {
		return 1;
	}

	@Override
	protected AbstractImportPanel createImportPanel(
			ProgressManager progressManager, ImportInterface importer) {
		return new SpcImportPanel(importer);
	}

}
