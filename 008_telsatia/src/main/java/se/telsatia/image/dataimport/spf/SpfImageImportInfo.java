/*
 * Registers SPF image files with the import framework by giving the "spf" extension and its
 * description, data source support and the display name "Spf", and by creating an SpfImportPanel
 * that reads its data source from the first chosen file.
 */
package se.telsatia.image.dataimport.spf;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * ImportInfo for SPF.
 */
public class SpfImageImportInfo extends AbstractImportInfo {
	
	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return "SPF Files (*.spf)";
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getExt() {
		return new String[] {"spf"};
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportDataSource() {
		return true;
	}
	
	/**
	 * Returns "Spf"
	 * 
	 * @return "Spf"
	 */
	public String toString() {
		return "Spf";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface importInterface) {
		return new SpfImportPanel(importInterface);
	}
}
