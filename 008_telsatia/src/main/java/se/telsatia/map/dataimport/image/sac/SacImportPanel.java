/*
 * Wraps one SacDataSource, built in the constructor from the import files, merge type and SAC
 * type. The archive is unpacked there, so a missing image type fails construction with an
 * IOException. getTableModel returns that same source, whatever its arguments.
 */
package se.telsatia.map.dataimport.image.sac;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Import panel of a SAC archive; it reads the capture or one of its references.
 */
public class SacImportPanel extends AbstractImportPanel {
	private SacDataSource sacModel;

	public SacImportPanel(ImportInterface importInterface, byte sacType) throws IOException {
		super(importInterface.getFiles());
		this.sacModel = new SacDataSource(importInterface.getFiles(), importInterface.getMergeType(), sacType);
	}

	@Override
	public CellIdentifierModel getTableModel(ProgressManager progressManager, boolean readHeaderOnly) {
		return sacModel;
	}

	@Override
	public String getType() {
		return "SAC Data File";
	}

	@Override
	public boolean hasSettings() {
		return false;
	}

	@Override
	public boolean isSac() {
		return true;
	}

	@Override
	protected void cleanUpChild() {
		// After cleanup getTableModel returns null.
		sacModel = null;
	}
}
