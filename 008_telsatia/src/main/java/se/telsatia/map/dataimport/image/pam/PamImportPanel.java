/*
 * Import panel for PAM files that hands the importer a PamDataSource for the first chosen file and
 * offers no settings. The data source starts unparsed; its init reads the file later.
 */
package se.telsatia.map.dataimport.image.pam;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class PamImportPanel extends AbstractImportPanel {

	private PamDataSource pamModel;

	public PamImportPanel(final ImportInterface importInterface) throws IOException {
		super(importInterface.getFiles());
		// Data type 0 is only a starting value; init replaces it with 0 or 1 from the file's
		// sample size.
		pamModel = new PamDataSource(importInterface.getFiles(), (byte) 0);
	}

	@Override
	public CellIdentifierModel getTableModel(ProgressManager progressManager, boolean shallReturnNullIfAlreadyRunning) {
		// Returns the same instance each call, ignoring both arguments; after cleanup it returns
		// null.
		return pamModel;
	}

	@Override
	public String getType() {
		return "PAM Data File";
	}

	@Override
	public boolean hasSettings() {
		return false;
	}

	@Override
	protected void cleanUpChild() {
		if (pamModel != null) {
			pamModel = null;
		}
	}

}
