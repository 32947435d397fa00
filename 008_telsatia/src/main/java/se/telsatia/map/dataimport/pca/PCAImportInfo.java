/*
 * Describes the PCA import file type, giving its dialog description, its "pca" extension and its
 * "PCA" display name. It also builds the PCAImportPanel that handles the chosen files.
 */
package se.telsatia.map.dataimport.pca;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * The PCA FileType used by Evince.
 */
public class PCAImportInfo extends AbstractImportInfo {
	
	@Override
	public String getDescription() {
		return "PCA Files (*.pca)";
	}

	@Override
	public String[] getExt() {
		return new String[]{"pca"};
	}

	@Override
	public String toString() {
		return "PCA";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pq, ImportInterface importer) throws Exception {
		// The progress manager is not passed on; the panel only needs the importer, from which it
		// takes the selected files.
		return new PCAImportPanel(importer);
	}
	
}
