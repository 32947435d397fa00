/*
 * Registers import of .h5, .hdf5 and .hdf files (extensions listed without the dot) and hands the
 * import interface to a MatImportPanel.
 */
package se.telsatia.map.dataimport.mat;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class HdfImportInfo extends AbstractImportInfo
{
	@Override
	public String getDescription()
	{
		return "HDF files (*.h5, *.hdf5, *.hdf)";
	}

	@Override
	public String[] getExt()
	{
		return new String[]
		{ "h5", "hdf5", "hdf" };
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface importInterface)
	{
		return new MatImportPanel(importInterface);
	}
}
