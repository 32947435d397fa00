/*
 * Registers ENVI spectral library files with the "sli" extension with the import framework. It is
 * declared neither an image, multi-layer nor a data source. The files are read by
 * ReferenceImportPanel, the same panel the ASD, MICA and ENVI text importers use.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * The Class SliImportInfo.
 */
public class SliImportInfo extends AbstractImportInfo {

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Envi library files (*.sli)";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getExt()
	 */
	@Override
	public String[] getExt() {
		return new String[]{"sli"};
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getMultipleMergeTypes()
	 */
	@Override
	public byte getMultipleMergeTypes() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#supportDataSource()
	 */
	@Override
	public boolean supportDataSource() {
		return false;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#createImportPanel(se.telsatia.map.dataimport.ImportInterface)
	 */
	@Override
	protected AbstractImportPanel createImportPanel(ImportInterface ii) {
		// Which reader runs for an .sli file is decided inside the shared panel, not here.
		return new ReferenceImportPanel(ii);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#isImage()
	 */
	@Override
	protected boolean isImage() {
		return false;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#isMultiLayer()
	 */
	@Override
	public boolean isMultiLayer() {
		return false;
	}
}
