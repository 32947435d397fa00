/*
 * Registers Envi library text files (.txt and .csv) as a reference import that opens a
 * ReferenceImportPanel. Unlike the formats matched by extension only, it also inspects a file's
 * contents before accepting it.
 */
package se.telsatia.breeze.evince.datasource.reference;

import java.io.File;

import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class EnviImportInfo extends AbstractImportInfo {

	@Override
	public String getDescription() {
		return "Envi library files (*.txt, *.csv)";
	}

	@Override
	public String[] getExt() {
		return new String[] {"txt", "csv"};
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

	@Override
	public boolean accepts(File f) {
		// A file is accepted only when Reference.isMultiple reports true for it; any exception
		// while reading is logged and turns into a rejection instead of propagating to the caller.
		try {
			return Reference.isMultiple(f);
		} catch (Exception e) {
			Logg.error("Cannot read file ", e);
			return false;
		}
	}
}
