/*
 * Registers the USGS PRISM MICA library format with the import framework. It lists three extension
 * entries, and it is declared neither an image, multi-layer nor a data source. Reading is
 * delegated to ReferenceImportPanel, the same panel the other reference import infos in this
 * package use.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * The Class McfImportInfo.
 */
public class McfImportInfo extends AbstractImportInfo {

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return "USGS PRISM MICA library file (*.mcf, *.specpr, *.*)";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getExt()
	 */
	@Override
	public String[] getExt() {
		return new String[]{"mcf", "specpr", ""};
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
		// The shared panel decides how the content is parsed, so this class only supplies the
		// extension and description metadata.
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
