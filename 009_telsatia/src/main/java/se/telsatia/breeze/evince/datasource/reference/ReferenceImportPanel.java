/*
 * Builds the import preview for spectral reference files. The constructor reads every file of the
 * ImportInterface into Reference objects and adds a "Filename" entry to each reference that has a
 * file. It then gathers the union of all information keys and wraps the references and keys in a
 * ReferenceDataSource. Both table-model getters return that one cached model until cleanUpChild
 * clears it.
 */
package se.telsatia.breeze.evince.datasource.reference;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * The Class ReferenceImportPanel.
 */
public class ReferenceImportPanel extends AbstractImportPanel{

	/** The model. */
	private ReferenceDataSource dsciModel;
	
	/**
	 * Instantiates a new reference import panel.
	 *
	 * @param ii the ii
	 */
	public ReferenceImportPanel(ImportInterface ii){
		super(new BorderLayout(), ii.getFiles());

		// All selected files are read in one call, so one reference list feeds the whole table.
		List<Reference> result = Reference.read(Arrays.asList(ii.getFiles()), null);
		
		ArrayList<String> informations = new ArrayList<String>();
		for (Reference reference: result) {
			InformationPanel.InformationList list = reference.getInformation();
			File file = reference.getFile();
			// References without a file get no "Filename" entry, and their cells for that key come
			// from their own information list.
			if (file != null) {
				String name = FileHelper.getFileName(file);
				list.add("Filename", name);
			}
			
			for (Map.Entry<String, String> entry : list.getList()) {
				String string = entry.getKey();
				// The contains check keeps each key once and preserves first-seen order; for
				// example, keys [A, B] then [B, C] give [A, B, C]. That order becomes the order of
				// the information columns in ReferenceDataSource.
				if (!informations.contains(string)) {
					informations.add(string);
				}
			}
		}
		
		// ReferenceDataSource reads the first reference's wavelengths when sizing its columns, so
		// at least one reference must have been read.
		dsciModel = new ReferenceDataSource(result, informations, ii);
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// Always returns false, so this panel never reports that the import can finish.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#getCashedCiModel()
	 */
	@Override
	public CellIdentifierModel getCashedCiModel() {
		return dsciModel;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#getTableModel(se.telsatia.map.common.progress.ProgressManager, boolean)
	 */
	@Override
	public CellIdentifierModel getTableModel(	ProgressManager progressManager, boolean preview) {
		// The preview flag and progress manager are ignored; the model built in the constructor is
		// returned as is.
		return dsciModel;
	}
	
	@Override
	public String getType() {
		return "Reference";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#hasSettings()
	 */
	@Override
	public boolean hasSettings() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#cleanUpChild()
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Clearing the field means both model getters return null after cleanup.
		dsciModel = null;
	}
}
