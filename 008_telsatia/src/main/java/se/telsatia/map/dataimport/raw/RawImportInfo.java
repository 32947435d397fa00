/*
 * Registers the delimited-text import with its file filter label and three extensions, merge-type
 * value 3 and data-source support. It creates a RawImportPanel for settings and marks itself as
 * neither an image nor a multi-layer import.
 */
package se.telsatia.map.dataimport.raw;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class RawImportInfo extends AbstractImportInfo
{
	
	public String getDescription()
	{
		return "Text Files (*.txt, *.csv, *.dat)";
	}

	public String[] getExt()
	{
		return new String[] { "txt", "csv", "dat" };
	}

	public byte getMultipleMergeTypes()
	{
		return 3;
	}

	public boolean supportDataSource()
	{
		return true;
	}
	
	protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface target)
	{
		return new RawImportPanel(target);
	}
	
	protected boolean isImage()
	{
		return false;
	}

	public boolean isMultiLayer() {
		return false;
	}
}
