/*
 * Import panel for SC files. It creates one ScDataSource from the import object's files and
 * returns that same instance as the table model; it has no settings.
 */
package se.telsatia.map.dataimport.image.sc;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Import panel for Telops SC files
 *
 */
public class ScImportPanel extends AbstractImportPanel {

	/**
	 * The source parses nothing until its init runs.
	 */
	private ScDataSource model;

	public ScImportPanel(final ImportInterface importObject) throws IOException {
		super(importObject.getFiles());

		// Data order 0 goes to the superclass, while ScDataSource reports a fixed order through
		// getDataOrder.
		model = new ScDataSource(importObject.getFiles(), (byte) 0);
	}

	@Override
	public CellIdentifierModel getTableModel(ProgressManager pm, boolean background) {
		return model;
	}

	@Override
	public String getType() {
		return "Telops Data File";
	}

	@Override
	public boolean hasSettings() {
		return false; // no settings
	}

	@Override
	protected void cleanUpChild() {
		// Dropping the reference lets the parsed cube be garbage-collected once nothing else holds
		// the source.
		if (model != null) {
			model = null;
		}
	}
}
