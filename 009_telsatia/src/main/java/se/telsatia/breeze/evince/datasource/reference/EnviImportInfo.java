/*
 * Registers ENVI library text and CSV files with the import framework, with reading done by
 * ReferenceImportPanel. Unlike the other reference import infos here, it overrides accepts. A file
 * with a matching extension is taken only when Reference.isMultiple returns true for it, so other
 * .txt or .csv files can be left for other importers.
 */
package se.telsatia.breeze.evince.datasource.reference;

import java.io.File;

import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * The Class EnviImportInfo.
 */
public class EnviImportInfo extends AbstractImportInfo{

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Envi library files (*.txt, *.csv)";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#getExt()
	 */
	@Override
	public String[] getExt() {
		return new String[]{"txt", "csv"};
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

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#accepts(java.io.File)
	 */
	@Override
	public boolean accepts(File file) {
		try {
			// The file is inspected by Reference.isMultiple, so accepting a file may mean reading
			// it.
			return Reference.isMultiple(file);
		} catch (Exception e) {
			// A read failure is logged rather than rethrown, and the method falls through to
			// reject the file.
			Logg.error("Cannot read file ", e);
		}
		return false;
	}
}
