/*
 * Import panel for JCAMP files that reads every selected file in its constructor into one
 * JdfDataSource. It then returns that same model, unchanged, from each getTableModel call. It has
 * no settings page, and cleanUpChild releases the model.
 */
package se.telsatia.map.dataimport.jdf;

import javax.swing.JOptionPane;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/***************************************************************************************************
 * JDFImportPanel.
 *
 **************************************************************************************************/
public class JdfImportPanel extends AbstractImportPanel
{

	/**
	 * Null if reading failed or after cleanUpChild; getTableModel then returns null.
	 */
	private JdfDataSource jdfModel;

	/***********************************************************************************************
	 * Creates a new JdfImportPanel object.
	 * 
	 * @param ii
	 *            import settings holding the files to import
	 **********************************************************************************************/
	public JdfImportPanel(ImportInterface ii)
	{
		super(ii.getFiles());
		try
		{
			// All files feed one observation list, so observations from several files become
			// consecutive table rows in file order.
			jdfModel = new JdfDataSource(JdfReader.readJdf(ii.getFiles()), ii);
		}
		catch (Exception e)
		{
			// Every exception, including a missing file or a file with no data values, ends here
			// as a warning dialog instead of being thrown, and jdfModel stays null.
			JOptionPane.showMessageDialog(null,
					"Error while trying to open file, file corrupt?",
					"Error opening file", JOptionPane.WARNING_MESSAGE);
		}

	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#getTableModel
	 *      (se.telsatia.map.common.progress.ProgressManager, boolean)
	 **********************************************************************************************/
	@Override
	public CellIdentifierModel getTableModel(ProgressManager pm, boolean unusedBoolean)
	{
		// The progress manager and flag are ignored; there is no reload, and the same instance
		// comes back on every call.
		return jdfModel;
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportPanel#getType()
	 **********************************************************************************************/
	@Override
	public String getType()
	{
		return "JCAMP Data File";
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportPanel#hasSettings()
	 **********************************************************************************************/
	@Override
	public boolean hasSettings()
	{
		return false;
	}

	protected boolean isMultiLayer()
	{
		return false;
	}

	protected boolean preLoadData()
	{
		return false;
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#cleanUpChild()
	 **********************************************************************************************/
	@Override
	protected void cleanUpChild()
	{
		// Drops the only reference this panel holds to the observations.
		jdfModel = null;

	}
}
