/*
 * Shows a data matrix in a table whose row descriptions, column descriptions and upper left corner
 * are separate fixed tables sharing one scroll pane. The constructor builds the fixed tables and
 * keeps both the fixed wrappers and their inner tables in two parallel arrays. Most overrides
 * apply a change to this table first and then repeat it on each inner table that exists. Sorting
 * and sort queries are handed entirely to the row description table. A listener on the current
 * matrix turns structure changes into a full structure refresh and other changes into a repaint.
 */
package se.telsatia.map.data;

import java.awt.Font;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.data.fixed.AbstractFixedTable;
import se.telsatia.map.data.fixed.FixedColumnTable;
import se.telsatia.map.data.fixed.FixedCornerTable;
import se.telsatia.map.data.fixed.FixedInterface;
import se.telsatia.map.data.fixed.FixedRowTable;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;

/**
 * The higher level JTable for data matrices. This table uses lower-level
 * fixed tables to present row and column descriptions next to the actual data,
 * all in the same scroll pane.
 */
public class DataTable extends SimpleTable implements FixedInterface
{
    /**
     * Keeps the view in step with the matrix that setMatrix registered it on: only a structure
     * change reported for an AbstractDataMatrix rebuilds the structure, and every other matrix
     * change just repaints.
     */
    private class MatrixListener implements DataMatrixListener {

		@Override
		public void eventFinished(DataTreeEvent event) {
		}

		@Override
		public void matrixChanged(DataMatrixEvent event) {
			if(event.getDataTreeInterface() instanceof AbstractDataMatrix && event.hasStructureChanged()) {
				// Goes through the overridden fireTableStructureChanged, so the fixed tables get
				// the structure event too.
				DataTable.this.fireTableStructureChanged();
			} else {
				DataTable.this.repaint();
			}
		}

		@Override
		public void nodeReplaced(DataTreeEvent event) {
		}

		@Override
		public void propertyChanged(DataTreeEvent event) {
		}
    	
    }
    /**
     * A mouse listener for presses on the table.
     */
    private class RightButtonListener extends MouseAdapter
    {

        @Override
		public void mousePressed(MouseEvent mouseEvent)
        {
            if (SwingUtilities.isLeftMouseButton(mouseEvent))
            {
                int row = rowAtPoint(mouseEvent.getPoint());

                if (!isRowSelected(row))
                {

                }
            }
        }
    }

    /**
     * The fixed tables: column descriptions (0), row descriptions used for
     * sorting (1) and the upper left corner (2).
     */
    private AbstractFixedTable[] fixedTable = new AbstractFixedTable[3];
    /**
     * Inner tables of the fixed tables, at the same indices as fixedTable; an entry stays null
     * when its fixed table is missing, and cleanUpChild nulls the whole array, which is why the
     * forwarding methods check both.
     */
    private SimpleTable[] table = new SimpleTable[3];
    /**
     * Registered on whichever matrix setMatrix last received, and detached again there or in
     * cleanUpChild.
     */
    private MatrixListener matrixListener = new MatrixListener();

    /**
     * Constructor.
     * 
     * @param mod
     *            This is data for the table.
     * @param scroll
     *            The scoll pane this table is located in.
     */
    public DataTable(AbstractSimpleTable mod, JScrollPane scroll)
    {
        this(mod, scroll, true, true);

    }

    /**
     * Constructor. A more customized version of the class.
     * 
     * @param mod
     *            This is data for the table.
     * @param scroll
     *            The scoll pane this table is located in.
     * @param editable
     *            Currently unused.
     * @param sortable
     *            If these tables should be sortable.
     */
    public DataTable(AbstractSimpleTable mod, JScrollPane scroll, boolean sortable,
            boolean editable)
    {
        // Field initializers of this class have not run while the superclass constructor executes,
        // so any overridden method it calls sees table and fixedTable as null and must tolerate
        // that.
        super(scroll, mod, false, false, true);

        // Create the fixed tables.
        fixedTable[1] = new FixedRowTable(mod, this, scroll, sortable);
        fixedTable[0] = new FixedColumnTable(mod, this, scroll);
        fixedTable[2] = new FixedCornerTable(mod, this, scroll, sortable);

        // Hands over the column tables of the fixed tables in index order 0, 1, 2;
        // getDescriptionTable passes null for any that is missing.
        setDescriptionTables(getDescriptionTable(0),
                getDescriptionTable(1), getDescriptionTable(2));

        // Copies out the inner tables so later forwarding can loop over plain SimpleTables.
        for (int i = 0; i < 3; i++)
        {
            if (fixedTable[i] != null)
            {
            	this.table[i] = fixedTable[i].getTable();
            }
        }

       
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // The same listener instance is attached to this table and to the column description
        // table.
        RightButtonListener mousel = new RightButtonListener();
        this.addMouseListener(mousel);
        if (table[0] != null)
            table[0].addMouseListener(mousel);
    }

    @Override
	public void addDropTarget(DropTargetListener dl)
    {
        super.addDropTarget(dl);
        if (table == null)
            return;

        // Registers the same drop listener on every existing inner table, after this table.
        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null)
            {
                table[i].addDropTarget(dl);
            }
        }
    }

    // Can be used to add a mouse adapter for all tables
    @Override
	public void addGlobalMouseListener(MouseListener lis)
    {
        // Calls super.addMouseListener and then adds the listener to each inner table, so one
        // listener sees presses anywhere in the combined view; removeGlobalMouseListener undoes
        // this in the same order.
        super.addMouseListener(lis);

        if (table == null)
            return;

        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null)
            {
                table[i].addMouseListener(lis);
            }
        }
    }

    @Override
	public void fireColumnChanged()
    {
        super.fireColumnChanged();
        // Column changes refresh the fixed tables without re-sorting the rows.
        fireFixedTableChanged(false);
    }

    /**
     * Fires a table change. Also fires the change for the 
     * fixed tables.
     */
    @Override
    public void fireTableChanged()
    {
        super.fireTableChanged();
        // Unlike fireColumnChanged, this also re-sorts the row description table after refreshing
        // it.
        fireFixedTableChanged(true);
    }
    
    /**
     * Called when the table has changed structure. Also calls 
     * fireTableStructureChanged for all lower-level fixed tables.
     */
    @Override
    public void fireTableStructureChanged() {
    	super.fireTableStructureChanged();
    	if(table == null) return;
    	
        // Each inner table gets its own structure event after this table's.
        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null)
            {
            	table[i].fireTableStructureChanged();
            }
        }
    }

    @Override
	public int getCellWidth()
    {
        // Width comes from the column description table when present, otherwise from the
        // superclass.
        if (fixedTable != null)
        {
            if (fixedTable[0] != null)
            {
                return fixedTable[0].getCellWidth();
            }
        }
        return super.getCellWidth();
    }

    /**
     * Index 0, 1 or 2 as in fixedTable; returns null after cleanUpChild, and an index outside 0 to
     * 2 throws ArrayIndexOutOfBoundsException.
     */
    public AbstractFixedTable getFixedTable(int fixed)
    {
        if (fixedTable == null) return null;
        return fixedTable[fixed];
    }

    @Override
	public String getOrderBy()
    {
        // Ordering is read from the row description table, which performs the sorting; the
        // superclass value is used only when that fixed table has no inner table.
        SimpleTable rowTable = getFixedTable(1).getTable();
        if (rowTable != null)
            return rowTable.getOrderBy();
        return super.getOrderBy();
    }

    @Override
	public String getSortBy()
    {
        // Same delegation to the row description table as getOrderBy.
        SimpleTable rowTable = getFixedTable(1).getTable();
        if (rowTable != null)
            return rowTable.getSortBy();
        return super.getSortBy();
    }

    @Override
	public String getToolTipText(MouseEvent e)
    {
        // The tooltip is the value in row 0 of the row description table at the hovered column,
        // whatever row is hovered; hovering row 7, column 3 shows the value at (0, 3) of that
        // table as text, or "null" if it is null.
        int index = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());

        if (index < 0 || column < 0 || fixedTable[1] == null)
            return super.getToolTipText(e);

        Object value = fixedTable[1]
                .getTable().getValueAt(0, column);

        return String.valueOf(value);
    }

    @Override
	public void noSort()
    {
        // Only the row description table is told to drop sorting; nothing is done on this table
        // itself.
        if (table == null || table[1] == null)
            return; 
        table[1].noSort();
    }

    // Can be used to remove a mouse adapter for all tables
    @Override
	public void removeGlobalMouseListener(MouseListener lis)
    {
        super.removeMouseListener(lis);

        if (table == null)
            return;

        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null)
            {
            	table[i].removeMouseListener(lis);
            }
        }
    }

    @Override
	public void setCellWidth(int width)
    {
        // When fixedTable is still null only the column loop below runs; otherwise the column
        // description table and the superclass take the width first.
        if (fixedTable != null)
        {
            if (fixedTable[0] != null)
            {
                fixedTable[0].setCellWidth(width);
            }
            super.setCellWidth(width);
        }

        // Every column of this table then gets the width as both preferred and actual width, for
        // example 75 from setModel; each value is written only when it differs.
        TableColumnModel tabCol = getColumnModel();
        int columns = getColumnCount();
        for (int i = 0; i < columns; i++)
        {
            TableColumn col = tabCol.getColumn(i);
            if(col.getPreferredWidth() != width) col.setPreferredWidth(width);
            if(col.getWidth() != width) col.setWidth(width);

        }
    }

    /**
     * Sets the current column and passes it on to the row description table.
     * 
     * @param selectedColumn
     *            The selected column
     */
    @Override
	public void setCurrentColumn(int selectedColumn)
    {
        // The selected column is also recorded on the row description table through its
        // non-propagating setter.
        super.setCurrentColumn(selectedColumn);
        getFixedTable(1).getTable()
                .setCurrentColumnNoPropagate(selectedColumn);
    }

    @Override
	public void setFont(Font newFont)
    {
        super.setFont(newFont);
        if (table == null)
            return;
        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null)
            {
                table[i].setFont(newFont);
            }
        }
    }

    @Override
	public void setMatrix(AbstractDataMatrix dataMatrix, boolean sort)
    {
    	// this.matrix is read before super.setMatrix runs, so the listener leaves the matrix
    	// currently held before joining the new one; a null argument only detaches it.
    	if(this.matrix != null) {
    		this.matrix.removeDataTreeChangeListener(matrixListener);
    	}
    	if(dataMatrix != null) {
    		dataMatrix.addDataTreeChangeListener(matrixListener);
    	}
        super.setMatrix(dataMatrix, sort);
    }

    @Override
	public void setModel(SimpleTableModel tabMod)
    {
        // fixedTable is null if this runs before the field initializers, as from the superclass
        // constructor, or after cleanUpChild; the fixed tables get the model before the width of
        // 75 is set and before this table takes the model.
        if (fixedTable != null)
        {
            for (int i = 0; i < 3; i++)
            {
                if (fixedTable[i] != null)
                {
                    fixedTable[i].setModel(tabMod);
                }
            }
        }
        setCellWidth(75);

        super.setModel(tabMod);
    }

    @Override
	public void setRowHeight(int height)
    {
        // Only the column description table follows the row height; the row and corner tables keep
        // theirs.
        super.setRowHeight(height);
        if (table != null && table[0] != null)
        {
        	table[0].setRowHeight(height);
        }

    }

    @Override
	public void setShowGrid(boolean show)
    {
        super.setShowGrid(show);
        if (table == null)
            return;

        for (int i = 0; i < 3; ++i)
        {
            if (table[i] != null)
            {
            	table[i].setShowGrid(show);
            }
        }
    }

    /**
     * Sorts the rows of the table through the row description table.
     */
    @Override
	public void sort()
    {
        // Does nothing when the row table is missing or after cleanUpChild.
        if (table == null || table[1] == null)
            return;

        table[1].sort();
    }

    /**
     * Sorts the rows of the table on all sort levels through the row
     * description table.
     */
    @Override
	public void sortAll()
    {
        if (table == null || table[1] == null)
            return;

        table[1].sortAll();
    }
    
    @Override
    protected void cleanUpChild() {
    	
    	// Detaches from the matrix before the superclass cleanup runs; matrixListener is nulled
    	// only when a matrix was set.
    	if(matrix != null) {
    		matrix.removeDataTreeChangeListener(matrixListener);
    		matrixListener = null;
    	}
    	super.cleanUpChild();
    	// Each fixed table is cleaned before the arrays are dropped; afterwards the methods that
    	// check table return early.
    	if(fixedTable != null) {
    		for(int i = 0; i < 3; i++) {
    			if(fixedTable[i] != null) {
    				fixedTable[i].cleanUp();
    			}
    		}
    	}
    	fixedTable = null;
    	table = null;
    }

    /**
     * Refreshes each inner table; with doSort, the row description table at index 1 is sorted
     * right after its own refresh, so new data shows in sorted order.
     */
    private void fireFixedTableChanged(boolean doSort)
    {
        if (table == null)
            return;

        for (int i = 0; i < 3; i++)
        {
            if (table[i] != null){
            	table[i].fireTableChanged();
                if(i == 1 && doSort) table[i].sort();
            }
        }
    }

    /**
     * Returns the column table of the fixed table at the given index, or null when that fixed
     * table or the array is missing; the parameter is a fixedTable index, not a data column.
     */
    private ExtendScrollTable getDescriptionTable(int column)
    {
        if (fixedTable != null)
        {
            if (fixedTable[column] != null)
                return fixedTable[column].getColumnTable();
        }

        return null;
    }
}
