/*
 * Registers JCAMP import: files ending in dx or jdx are offered under this description, and chosen
 * files go to a JdfImportPanel, which reads them at once.
 */
package se.telsatia.map.dataimport.jdf;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/***************************************************************************************************
 * JdfImportInfo extends the AbstractImportInfo class to give possibilities to
 * import JDF files.
 *
 **************************************************************************************************/
public class JdfImportInfo extends AbstractImportInfo
{

	@Override
	public String getDescription()
	{
		return "JCAMP files (*.dx, *.jdx)";
	}

	@Override
	public String[] getExt()
	{
		return new String[] { "dx", "jdx" };
	}

	@Override
	public byte getMultipleMergeTypes()
	{
		return 1;
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm,
			ImportInterface ii)
	{
		// The progress manager is not passed on, because the panel reads its files in its own
		// constructor.
		return new JdfImportPanel(ii);
	}

}
