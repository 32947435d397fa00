/*
 * Shows a data set's observations in a control table whose context menu marks the selected rows as
 * training, test or both. createSimpleTable casts the DataInit to a DataSet, takes its observation
 * info and builds a DataControlTable together with matching settings and toolbar objects.
 * setTrainTest and the popup then work through those fields. Marking writes to observationInfo,
 * refreshes the enclosing DataSetTable and repaints the table, and group data sets append their
 * own menu entries.
 */
package se.telsatia.map.data.datasettable.table;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.datasettable.ObservationSettings;
import se.telsatia.map.data.datasettable.ObservationSettingsToolbar;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class ObservationTable extends AbstractControlTable
{
	public ObservationTable(DataSetTable dataSetTable, DataInit dti)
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
		return "Observations";
	}
		
	public int getInteractiveTag()
	{
		return 1;
	}
	
	public int getRowType()
	{
		return 1;
	}
	public void setCreated(AbstractWindow_GUI window_GUI, boolean isSecondTime)
	{
		super.setCreated(window_GUI, isSecondTime);
		
		// After the superclass setup, installs a selection dialog over the enclosing table; the
		// variable table passes false where this passes true.
		setSelectionDialog(new DataSetSelectionDialog(table, true));
	}
	
	public void setTrainTest(boolean isTraining, boolean isTest)
	{
		// Both flags are written in one call: Train sends (true, false), Test (false, true) and
		// "Train, Test" (true, true), applied to the selection as given by
		// getSelectedOrigIndex(true).
		observationInfo.setTrainTest(getSelectedOrigIndex(true), isTraining, isTest);
		
		// The summary is refreshed before the repaint so the redrawn rows and the information
		// agree.
		dataSetTable.updateInformation();
		
		simpleTable.repaint();
	}
		
	protected boolean addToPopupInternal(Point point, JPopupMenu contextMenu, boolean isEmpty)
	{
		// The menu items are always added but are disabled when nothing is selected or when the
		// data set is protected.
		boolean isNonEmptySelection = simpleTable.getSelectedRowCount() > 0;
		
		CMenuItem trainItem = new CMenuItem("Train", true)
		{
			public void actionPerformed(ActionEvent e)
			{
				setTrainTest(true, false);
			}
		};

		trainItem.setEnabled(isNonEmptySelection && !dataSet.isProtected());
		
		contextMenu.add(trainItem);
			
		CMenuItem testItem = new CMenuItem("Test", true)
		{
			public void actionPerformed(ActionEvent e)
			{
				setTrainTest(false, true);
			}
		};

		testItem.setEnabled(isNonEmptySelection && !dataSet.isProtected());
		
		contextMenu.add(testItem);

		CMenuItem trainTestItem = new CMenuItem("Train, Test", true)
		{
			public void actionPerformed(ActionEvent e)
			{
				setTrainTest(true, true);
			}
		};

		trainTestItem.setEnabled(isNonEmptySelection && !dataSet.isProtected());
		
		contextMenu.add(trainTestItem);

		contextMenu.addSeparator();
		

		// Only DataSetGroup instances add more entries, placed after the separator; this table is
		// passed along so those entries can act on it.
		if(dataSet instanceof DataSetGroup)
		{
			DataSetGroup group = (DataSetGroup) dataSet;
			
			group.addToPopupInternal(this, point, contextMenu, isEmpty);
		}
		
		return true;
	}
	
	protected SimpleTable createSimpleTable()
	{
		// Sets dataSet and observationInfo, which the popup and setTrainTest read; the cast throws
		// ClassCastException if dti is not a DataSet.
		dataSet = (DataSet) dti;

		observationInfo = dataSet.getObsDataInfo();

		DataControlTable dataControlTable = new DataControlTable(this, centerPane, observationInfo);
		
		// The settings and the toolbar share the same DataControlTable instance that is returned
		// as the simple table.
		controlSettings = new ObservationSettings(dataSet, dataControlTable);
		
		controlToolbar = new ObservationSettingsToolbar(dataControlTable, dataSet);
		
		return dataControlTable;
	}
}
