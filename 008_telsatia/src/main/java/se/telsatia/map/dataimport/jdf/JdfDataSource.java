/*
 * Presents JCAMP observations as an identifier table in which row 0 holds wavelengths and each
 * later row holds one observation, with an optional first column of titles. The constructor sizes
 * the table from the observation count plus one header row, and from the first observation's value
 * count plus the title column if file names are included. autoIdentifyData marks those header rows
 * and columns. The two transposed getters then subtract the same offsets before they read from the
 * observations.
 */
package se.telsatia.map.dataimport.jdf;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/***************************************************************************************************
 * JdfDataSource, special cell identifier model that also holds the observations read from JCAMP
 * files.
 *
 **************************************************************************************************/
public class JdfDataSource extends CellIdentifierModel
{

	/**
	 * Read by index: table row r maps to observation r - 1, and the column maps to a value index
	 * once the title column is removed.
	 */
	private final JdfReader.Observations obs;

	/**
	 * Stays null unless file names are included, and that null check is the only flag for whether
	 * column 0 holds titles; when filled it has one entry per observation.
	 */
	private String[] titles = null;

	/***********************************************************************************************
	 * Creates a new JdfDataSource object
	 * 
	 * @param obs
	 *            observations read from the files
	 * @param ii
	 *            import settings
	 **********************************************************************************************/
	public JdfDataSource(JdfReader.Observations obs, ImportInterface ii) throws IOException,
			IndexOutOfBoundsException
	{
		// Column count uses observation 0 only. Example: 3 observations of 100 values, with file
		// names, gives 4 rows by 101 columns. If the reader kept no observations,
		// getWavelengthCount(0) throws ArrayIndexOutOfBoundsException.
		super(obs.getObservationCount() + 1, obs.getWavelengthCount(0)
				+ (ii.includeFileNames() ? 1 : 0));
		this.obs = obs;
		if (ii.includeFileNames())
		{
			titles = new String[obs.getObservationCount()];
			for (int i = 0; i < obs.getObservationCount(); i++)
			{
				// Missing TITLE headers fall back to a numbered label; the third observation
				// without a title becomes "Obs: 2".
				titles[i] = obs.getHeaderValue(i, "TITLE");
				if (titles[i] == null)
					titles[i] = "Obs: " + i;
			}
		}
	}

	/**********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.simpletableeditor.CellIdentifierModel#autoIdentifyData(
	 *      se.telsatia.map.common.progress.ProgressManager, int)
	 *********************************************************************************************/
	@Override
	public void autoIdentifyData(ProgressManager pm, int maxSize)
	{
		// Row 0 holds the wavelengths, so it becomes the primary row.
		addInterval(0, 0, (byte) 0);
		this.setPrimaryRow(0);
		if (titles != null)
		{
			// Column 0 is only set up as identifiers when it really holds titles.
			addInterval(1, 0, (byte) 1);
			this.setPrimaryCol(0);
		}
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.simpletableeditor.CellIdentifierModel#getDoubleAt_Transpose
	 *      (int, int)
	 **********************************************************************************************/
	@Override
	public FastDecimal getDoubleAt_Transpose(int row, int col, FastDecimal fd)
	{
		// The wavelength row has no numeric observation value, so it returns the error marker.
		if (row == 0)
			return fd.error();
		if (titles != null)
		{
			// The title column is text; any other column shifts left by one so column 1 reads
			// value index 0.
			if (col == 0)
				return fd.error();
			else
				col--;
		}
		// Example with titles: row 2, column 5 reads observation 1, value index 4.
		fd.setValue(obs.getValueAt(row - 1, col));
		return fd;
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.simpletableeditor.CellIdentifierModel#getValueAt_Transpose
	 *      (int, int)
	 **********************************************************************************************/
	@Override
	public Object getValueAt_Transpose(int row, int col)
	{
		// Gives strings for display; the corner cell at row 0, column 0 is empty when titles
		// exist.
		if (titles != null)
		{
			if (col == 0)
			{
				if (row > 0)
					return titles[row - 1];
				else
					return "";
			}
			else
				col--;
		}
		// Every column header comes from observation 0's wavelengths; with a start of 400 and an
		// increment of 2, column 3 shows "406.0".
		if (row == 0)
			return Double.toString(obs.getWavelength(0, col));
		else
			return Double.toString(obs.getValueAt(row - 1, col));
	}

}
