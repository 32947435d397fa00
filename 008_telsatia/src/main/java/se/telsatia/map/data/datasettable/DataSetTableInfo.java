/*
 * Registers the "View DataSet" table type in the table generator wizard. supportData accepts only
 * DataSet nodes, and createWindow builds a DataSetTable from a DataInit and applies the generic
 * settings to it.
 */
package se.telsatia.map.data.datasettable;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class DataSetTableInfo extends AbstractTableInfo	{
	/**
	 * The image is resolved relative to TableGeneratorWizard's package, not this class's.
	 */
	private final ImageIcon imageIcon = new ImageIcon( TableGeneratorWizard.class.getResource( "images/datasettable.gif" ) );
	
	public AbstractWindow createWindow(AbstractWindow_GUI parent_gui, AbstractInit properties)	{
		// The properties must be a DataInit whose node is a DataSet, since DataSetTable casts
		// both.
		DataSetTable table = new DataSetTable( (DataInit)properties );
		
		applySettings(table);
		
		return table;
	}
	
	public ImageIcon getWizardImage()	{
		return imageIcon;
	}
	
	public String getWizardInfo()	{
		return "Displays the data set. Changes can only be made if the data set is unprotected.";
	}
	
	public boolean supportData(DataTreeInterface dti)	{
		return dti instanceof DataSet;
	}
	
	public String toString()	{
		return "View DataSet";
	}
}
