/*
 * Table window for data that VisualizationDataHelper recognises as a Breeze matrix. The nested
 * Info describes the table type and creates the window; the window's table model is a
 * MeasurementTableModel bound to it.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import javax.swing.ImageIcon;

import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class MeasurementTable extends BreezeInteractionTable
{
	public static class Info extends AbstractTableInfo
	{
		public AbstractWindow createWindow(AbstractWindow_GUI abstractWindow_GUI, AbstractInit abstractInit)
		{
			// Casting through Object lets the init be narrowed to DataInit; a non-DataInit value
			// fails at run time with ClassCastException.
			return new MeasurementTable((DataInit)(Object)abstractInit);
		}
		public ImageIcon getWizardImage()
		{
			// No image is supplied for the wizard.
			return null;
		}
		public String getWizardInfo()
		{
			return "Creates a table per entries";
		}
		public boolean supportData(DataTreeInterface dataTreeInterface)
		{
			// Only data recognised as a Breeze matrix is accepted for this table.
			return VisualizationDataHelper.isBreezeMatrix(dataTreeInterface);
		}
		public String toString()
		{
			return "Measurement Table";
		}
	}
	
	
	public MeasurementTable(DataInit init)
	{
		super(init, 1);
	}	

	public String getGUI_Name()
	{
		return "MeasurementTable";
	}
	
	protected BreezeTablePanelInterface createTableModel()
	{
		// Each call creates a new model tied to this table.
		return new MeasurementTableModel(this);
	}
}
