package se.telsatia.image.dataimport.spf;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * JPanel responsible for the import panel for an SPF data file type.
 * <p>
 * The panel has no settings; the data source is read directly from the file.
 * 
 * 
 */
@SuppressWarnings("serial")
public class SpfImportPanel extends AbstractImportPanel {

	private SpfDataSource spfModel;

	/**
	 * Constructor
	 * 
	 * @param importInterface
	 */
	public SpfImportPanel(ImportInterface importInterface) {
		super(importInterface.getFiles());
		try {
			// On IOException the model stays null and getTableModel returns null.
			spfModel = new SpfDataSource(importInterface.getFiles(),
					(byte) 0);
		} catch (IOException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellIdentifierModel getTableModel(ProgressManager pm,
			boolean runThread) {
		return spfModel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return "Spf Data File";
	}

	@Override
	public boolean hasSettings() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void cleanUpChild() {
		// Drops the data source so it can be collected when the panel is discarded.
		spfModel = null;
	}

}
