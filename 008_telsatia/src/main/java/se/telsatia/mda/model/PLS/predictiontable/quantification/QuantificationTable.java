/*
 * Shows the per-variable quantification results of a PLS prediction in a table where one whole row
 * is selected at a time, and lets the user edit the model's scale factor and offset for that row
 * from the right-click menu. createTableModel builds the contents through
 * QuantificationTableModel, and a custom renderer paints the cells. The popup actions read and
 * write the arrays held by the PLSModel, then repaint and flag the model's data set as changed.
 * Because the table model reads those arrays again on each cell access, the PLSModel is the state
 * the two classes share.
 */
package se.telsatia.mda.model.PLS.predictiontable.quantification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTable;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTableModel;

public class QuantificationTable extends PredictionTable
{

    
	/**
	 * Constructor
	 */
	public QuantificationTable(DataInit ini)
	{
		super(ini);
		// Only whole rows can be selected, one at a time, which matches the popup actions that
		// each edit a single variable's row.
		simpleTable.setColumnSelectionAllowed(false);
		simpleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/**
	 * Constructor
	 */
	public QuantificationTable(RandomInputStream in, MapProperty prop) throws IOException
	{
		// Restores the table from a stream and sets up selection the same way as the other
		// constructor.
		super(in,prop);
		simpleTable.setColumnSelectionAllowed(false);
		simpleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Get GUI name
	 */
	public String getGUI_Name()
	{
	    // Adds the bound node's string form when a node is attached.
	    if (dti!=null) return "Quantification Table ("+dti+")";
		return "Quantification Table";
	}
	
	public byte getTreeType() 
	{
		return 17;
	}

	/**
	 * Override this method to add items to popup Menu
	 */
	public boolean addToPopup(Project_GUI gui,DataTreeInterface node, Point p,JPopupMenu m, boolean ismultiselect)
	{
		// The base class adds its items first, and the entries below go after a separator.
		super.addToPopup(gui,node, p,m,ismultiselect);
		
		// The row under the click decides which variable the actions edit. A click outside every
		// row gives -1 and adds no extra items.
		int row = simpleTable.rowAtPoint(p);
		if (row>=0)
		{
		    // Only PLS predictions get the editing actions, since they write into the PLSModel
		    // behind the node.
		    if (dti instanceof PLSpredictionNode)
		    {
		        final PLSpredictionNode predNode = ((PLSpredictionNode)dti);
				final QuantificationTableModel qmodel = (QuantificationTableModel)simpleTable.getModel(); 
				final PLSModel plsmodel = (PLSModel)predNode.getModel();
				final DataSet dataset = plsmodel.getDataSet();
				
				final String rowname = qmodel.getColumnDescription(row, 0);
				// These values are captured once when the menu opens, and the actions below use
				// them instead of reading the model again.
				final double[] quantification = qmodel.getQuantification();
				
				m.addSeparator();
				m.add(new CMenuItem("Set Scale Factor")
				{
					public void actionPerformed(ActionEvent e)
					{
							// If the model has no scale array yet, one is made the length of the
							// quantification array and filled with 1, the neutral factor, so only
							// this row moves away from its default.
							double[] a = plsmodel.getScalefactor();
							if (a==null)
							{
								a = new double[quantification.length];
								Arrays.fill(a, 1);
							}
							Object o = JOptionPane.showInputDialog(QuantificationTable.this,"Set Scale Factor for \""+rowname+"\"", "Scale Factor", JOptionPane.QUESTION_MESSAGE, null, null, NiceDataFormat.toString(a[row]));
							// A cancelled dialog returns null and leaves the model untouched.
							// Otherwise the whole array is stored back, the table repaints and the
							// data set is flagged as changed.
							if (o!=null)
							{
								a[row] = NiceDataFormat.toNumber(o.toString());
								plsmodel.setScalefactor(a);
								simpleTable.repaint();
								if (dataset!=null) dataset.setChangedAskApplyChanges();
							}
					}
				});
				m.add(new CMenuItem("Set Offset")
				{
					public void actionPerformed(ActionEvent e)
					{
							// A missing offset array defaults to all 0, which matches the "0" the
							// table model shows when no offsets exist.
							double[] a = plsmodel.getOffset();
							if (a==null)
							{
								a = new double[quantification.length];
								Arrays.fill(a, 0);
							}
							Object o = JOptionPane.showInputDialog(QuantificationTable.this,"Set Offset for \""+rowname+"\"", "Offset", JOptionPane.QUESTION_MESSAGE, null, null, NiceDataFormat.toString(a[row]));
							if (o!=null)
							{
								a[row] = NiceDataFormat.toNumber(o.toString());
								plsmodel.setOffset(a);
								simpleTable.repaint();
								if (dataset!=null) dataset.setChangedAskApplyChanges();
							}
					}
				});
				m.add(new CMenuItem("Set Expected Quantification Value")
				{
					public void actionPerformed(ActionEvent e)
					{
							// Works backwards from a target value. The dialog shows the mean times
							// the current scale, and the entry is stored as the target divided by
							// the mean. For example, a mean of 2.5 with scale 1 shows 2.5, and
							// entering 5 stores a scale of 2.
							double[] a = plsmodel.getScalefactor();
							if (a==null)
							{
								a = new double[quantification.length];
								Arrays.fill(a, 1);
							}
							Object o = JOptionPane.showInputDialog(QuantificationTable.this,"Set Expected Quantification Value for \""+rowname+"\"", "Expected Quantification Value", JOptionPane.QUESTION_MESSAGE, null, null, NiceDataFormat.toString(quantification[row]*a[row]));
							if (o!=null)
							{
								double d = NiceDataFormat.toNumber(o.toString());
								a[row] = d/quantification[row];
								plsmodel.setScalefactor(a);
								simpleTable.repaint();
								if (dataset!=null) dataset.setChangedAskApplyChanges();
							}
					}
				});
			}	
		}	
		
		// Always reports the menu as handled.
		return true;
	}

	/**
	 * If a DTI needs to prepare for interactions, then write it here
	 */
	public void prepareInteraction()
	{
	}
    
    protected DefaultTableCellRenderer createDefaultRenderer()
    {
        return new CustomTableCellRenderer();
    }
    
	/**
	 * Paints every cell black on white, or in the table's selection colours when selected,
	 * overriding the colours the base renderer set.
	 */
	private class CustomTableCellRenderer extends DefaultTableCellRenderer
    {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            comp.setForeground(Color.black);
            if (isSelected)
            {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            }
            else
            {
                comp.setBackground(Color.white);
            }
            return comp;
        }
    }





	@Override
	protected PredictionTableModel createTableModel(AbstractPrediction p)
	{
		// Binds the new model to this table so it can fire structure changes on it after
		// recalculating.
		return new QuantificationTableModel(this,p);
	}





}
