/*
 * Describes the import option for MICA library files (.mcf and .specpr). It reports no
 * data-source, image or multi-layer support and hands the import to a ReferenceImportPanel.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class McfImportInfo extends AbstractImportInfo {

	@Override
	public String getDescription() {
		return "USGS PRISM MICA library file (*.mcf, *.specpr, *.*)";
	}

	@Override
	public String[] getExt() {
		// Besides mcf and specpr, a third, empty extension entry is listed; the description shows
		// it as *.*.
		return new String[] {"mcf", "specpr", ""};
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
