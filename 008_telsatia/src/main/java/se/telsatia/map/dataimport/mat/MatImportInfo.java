/*
 * Registers MAT file import with the import framework: its description, the single "mat"
 * extension, support for calibration, and a MatImportPanel to drive the import.
 */
package se.telsatia.map.dataimport.mat;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class MatImportInfo extends AbstractImportInfo
{

	@Override
	public String getDescription()
	{
		return "Matlab files (*.mat)";
	}

	@Override
	public String[] getExt()
	{
		return new String[] { "mat" };
	}

	@Override
	public boolean supportCalibration()
	{
		return true;
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface ii)
	{
		return new MatImportPanel(ii);
	}

}
