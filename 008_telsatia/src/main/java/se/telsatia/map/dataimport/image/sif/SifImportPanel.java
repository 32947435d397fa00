/*
 * Import panel for SIF files. It creates one SifDataSource from the import object's files and
 * returns that instance as the table model; it has no settings.
 */
package se.telsatia.map.dataimport.image.sif;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Import panel for SIF files
 *
 */
public class SifImportPanel extends AbstractImportPanel {

	/**
	 * The source parses nothing until its init runs.
	 */
	private SifDataSource sifModel;

	public SifImportPanel(final ImportInterface importObject) throws IOException {
		super(importObject.getFiles());

		// Data order 0 goes to the superclass, while SifDataSource reports a fixed order through
		// getDataOrder.
		sifModel = new SifDataSource(importObject.getFiles(), (byte) 0);
	}

	@Override
	public CellIdentifierModel getTableModel(ProgressManager pm, boolean background) {
		return sifModel;
	}

	@Override
	public String getType() {
		return "SIF Data File";
	}

	@Override
	public boolean hasSettings() {
		return false; // no settings
	}

	@Override
	protected void cleanUpChild() {
		// Dropping the reference lets the parsed cube be garbage-collected once nothing else holds
		// the source.
		if (sifModel != null) {
			sifModel = null;
		}
	}
}
