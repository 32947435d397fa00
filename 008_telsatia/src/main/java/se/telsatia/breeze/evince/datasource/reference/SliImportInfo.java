/*
 * Describes the import option for .sli Envi library files. It reports no data-source, image or
 * multi-layer support and hands the import to a ReferenceImportPanel.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class SliImportInfo extends AbstractImportInfo {

	@Override
	public String getDescription() {
		// Shares the "Envi library files" label with the txt/csv importer but covers only the .sli
		// extension.
		return "Envi library files (*.sli)";
	}

	@Override
	public String[] getExt() {
		return new String[] {"sli"};
	}

	@Override
	public byte getMultipleMergeTypes() {
		return 1;
	}

	@Override
	public boolean supportDataSource() {
		return false;
	}

	protected AbstractImportPanel createImportPanel(ProgressManager progress, ImportInterface ii) {
		return new ReferenceImportPanel(ii);
	}

	protected boolean isImage() {
		return false;
	}

	@Override
	public boolean isMultiLayer() {
		return false;
	}

}
