/*
 * Describes import of .map project files. It reports that this import supports a data source. It
 * builds a MapImportPanel that opens the chosen file itself rather than its parent folder. That
 * panel then preselects the "Sample" data set instead of "Average".
 */
package se.telsatia.map.dataimport.map;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/***************************************************************************************************
 * MAPImportInfo, Import panel descriptor for Evince project.
 *
 **************************************************************************************************/
public class MapImportInfo extends AbstractImportInfo
{

	@Override
	public boolean supportDataSource()
	{
		return true;
	}

	/**********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportInfo#getDescription()
	 *********************************************************************************************/
	@Override
	public String getDescription()
	{
		return "Evince Project File (*.map)";
	}

	/**********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportInfo#getExt()
	 *********************************************************************************************/
	@Override
	public String[] getExt()
	{
		return new String[] { "map" };
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.AbstractImportInfo#createImportPanel
	 *      (se.telsatia.map.common.progress.ProgressManager,
	 *      se.telsatia.map.dataimport.ImportInterface)
	 **********************************************************************************************/
	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface ii)
			throws Exception
	{
		// Passing false means the selected file is opened directly and the default data set name
		// becomes "Sample".
		return new MapImportPanel(ii, false);
	}

	@Override
	public String toString()
	{
		// The short string form is "map", not the longer description text.
		return "map";
	}

}
