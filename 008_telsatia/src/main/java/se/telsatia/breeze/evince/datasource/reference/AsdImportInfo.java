/*
 * Describes the import option for .asd reference files. It supplies the dialog description and
 * single extension, reports no data-source, image or multi-layer support, and hands the actual
 * import to a ReferenceImportPanel.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class AsdImportInfo extends AbstractImportInfo {

	@Override
	public String getDescription() {
		return "ASD file format (*.asd)";
	}

	@Override
	public String[] getExt() {
		return new String[] {"asd"};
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
		// The progress manager is not passed on; the panel is built from the import interface
		// alone.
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
