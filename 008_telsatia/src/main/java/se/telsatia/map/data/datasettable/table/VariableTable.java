/*
 * Shows a data set's variables in a control table whose context menu marks the selected variables
 * as X or Y. createSimpleTable casts the DataInit to a DataSet, takes its variable info and builds
 * a DataControlTable with variable settings and a toolbar. setXY writes through variableInfo and
 * then refreshes and repaints, as the observation table does.
 */
package se.telsatia.map.data.datasettable.table;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.datasettable.VariableSettings;
import se.telsatia.map.data.datasettable.VariableSettingsToolbar;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class VariableTable extends AbstractControlTable
{
	public VariableTable(DataSetTable dataSetTable, DataInit dti)
	{
		super(dataSetTable, dti);
		this.table = dataSetTable;
	}
	
	public int getColumnType()
	{
		return 16;
	}

	
	public String getGUI_Name()
	{	
		return "Variables";
	}
		
	public int getInteractiveTag()
	{
		return 2;
	}
	
	public int getOrigCount(boolean fromSimpleTable)
	{
		// Inverts the flag before delegating, so a call with true returns the superclass count for
		// false and the reverse.
		return super.getOrigCount(!fromSimpleTable);
	}

	public int getRowType()
	{
		return 2;
	}
	
	public void setCreated(AbstractWindow_GUI window_GUI, boolean isSecondTime)
	{
		super.setCreated(window_GUI, isSecondTime);
		
		// Passes false to the selection dialog, whereas the observation table passes true.
		setSelectionDialog(new DataSetSelectionDialog(table, false));
	}
	
	public void setXY(boolean isX)
	{
		// setXY(true) assigns X and setXY(false) assigns Y, and each call sets only one of the two
		// roles for the selection from getSelectedOrigIndex(true).
		variableInfo.setXY(getSelectedOrigIndex(true), isX);
		
		dataSetTable.updateInformation();
		
		simpleTable.repaint();
	}

	
	protected boolean addToPopupInternal(Point point, JPopupMenu contextMenu, boolean isEmpty)
	{
		boolean isNonEmptySelection = simpleTable.getSelectedRowCount() > 0;
		
		CMenuItem xItem = new CMenuItem("X", true)
		{
			public void actionPerformed(ActionEvent e)
			{
				setXY(true);
			}
		};
		// Uses the same enabling rule as Y: there must be a selection and the data set must not be
		// protected.
		xItem.setEnabled(isNonEmptySelection && !dataSet.isProtected());
		contextMenu.add(xItem);
			
		CMenuItem yItem = new CMenuItem("Y", true)
		{
			public void actionPerformed(ActionEvent e)
			{
				setXY(false);
			}
		};	
		yItem.setEnabled(isNonEmptySelection && !dataSet.isProtected());	
		contextMenu.add(yItem);
		

		contextMenu.addSeparator();
		
		// Returns true in every case, and no group-specific entries are added here.
		return true;
	}
	
	protected SimpleTable createSimpleTable()
	{
		// Sets dataSet and variableInfo for the popup and setXY; dti must be a DataSet or the cast
		// throws.
		dataSet = (DataSet) dti;

		variableInfo = dataSet.getVarDataInfo();

		DataControlTable dataControlTable = new DataControlTable(this, centerPane, variableInfo);
		
		controlSettings = new VariableSettings(dataSet, dataControlTable);
		
		controlToolbar = new VariableSettingsToolbar(dataControlTable, dataSet);
		
		return dataControlTable;
	}
}
