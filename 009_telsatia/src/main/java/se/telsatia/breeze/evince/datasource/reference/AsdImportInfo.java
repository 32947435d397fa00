/*
 * Registers the ASD file format with the import framework. Files are matched by the "asd"
 * extension and are declared neither an image, multi-layer nor a data source. Reading is handed to
 * a ReferenceImportPanel built on the given ImportInterface.
 */
package se.telsatia.breeze.evince.datasource.reference;

import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * The Class AsdImportInfo.
 */
public class AsdImportInfo  extends AbstractImportInfo{

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return "ASD file format (*.asd)";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getExt()
	 */
	@Override
	public String[] getExt() {
		// The single extension is given without a leading dot, in the same form as the other
		// import infos in this package.
		return new String[]{"asd"};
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
		// A new panel is built on each call, and its constructor reads every file in the
		// ImportInterface, so the parsing cost is paid here.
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
