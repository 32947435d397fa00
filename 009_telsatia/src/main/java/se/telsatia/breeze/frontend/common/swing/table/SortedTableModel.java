/*
 * Wraps a DynamicTableModel in a sorted view. Header clicks choose the column and direction, and
 * sorting reorders the superclass's indexes array. indexSamples then maps each row object to its
 * view row in indexHashMap. getObjectAt and indexOf translate between view rows and row objects
 * through these two structures, which lets sortColumn carry the table selection across a re-sort
 * by object rather than by row number.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

public class SortedTableModel extends BreezeTableSorter implements BreezeTableModel {
    
    /**
     * Row objects that were selected before a sort; null when nothing was saved.
     */
    private Object[] selectedIndices;
    /**
     * Row object at the selection anchor, set back after the sort so the anchor stays on the same
     * row.
     */
    private Object anchorObj = null;
    /**
     * True only while sortColumn runs, and read through isSorting.
     */
    private boolean sorting = false;
    
    /**
     * Maps each row object to its view row; it is rebuilt by sort() and read by indexOf, and stays
     * null until sort() first runs.
     */
    private HashMap<Object, Integer> indexHashMap;

    public SortedTableModel(DynamicTableModel model){
        setModel(model);
    }
    
    public void addMouseListenerToHeaderInTable(JTable table) { 
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {

                    // A press while a column border is being dragged is a resize, not a sort
                    // request.
                    if (tableView.getTableHeader().getResizingColumn() != null) {
                        return;
                    }
                    // Any open edit is committed first; if the editor rejects its value, the click
                    // is dropped and the order stays.
                    if (tableView.isEditing()) {
                        boolean ok = tableView.getCellEditor().stopCellEditing();
                        if (!ok) {
                            return;
                        }
                    }
                    TableColumnModel columnModel = tableView.getColumnModel();
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    // Maps the clicked view column to its model column, so moved columns still
                    // sort by their own data; -1 means no column is under the pointer.
                    int column = tableView.convertColumnIndexToModel(viewColumn);
                    if (e.getClickCount() == 1 && column != -1) {
                        // A new column starts ascending, and clicking the sorted column again
                        // flips it: column 2 ascending becomes column 2 descending.
                        if (column != sortedColumnIndex) {
                            ascending = true;
                        } else {
                            ascending = !ascending;
                        }
                        sortColumn(tableView, column, ascending);
                    }
                }
            }
        };
        table.getTableHeader().addMouseListener(listMouseListener);        
    }
    
    /**
     * The selection is captured as row objects before sortByColumn and matched back by object
     * afterwards, so it follows the rows rather than the row numbers; the header is repainted to
     * show the new sort state.
     */
    public void sortColumn(JTable table, int column, boolean ascending) {
        sorting = true;
        saveSelectedIndices(table);
        sortByColumn(column, ascending);
        reselectIndices(table);
        table.getTableHeader().repaint();
        sorting = false;
    }
    
    @Override
    public void sort() {
        // After the superclass reorders, indexSamples rebuilds the object-to-row map so indexOf
        // matches the new order.
        super.sort();
        indexSamples();
    }
    
    @Override
    public void addRow(Object valueObject, Vector object) {
        model.addRow(valueObject, object);
    }
    
    @Override
    public Object getObjectAt(int aRow) {
    	checkModel();
        // The view row is mapped through indexes to a model row; rows outside 0 to
        // indexes.length-1 give null.
        if (aRow >= 0 && aRow < indexes.length) {
            return model.getObjectAt(indexes[aRow]);
        } else {
            return null;
        }
    }
    
    @Override
    public HashMap<Object, Vector> getObjectVector() {
        return model.getObjectVector();
    }
    
    @Override
    public int indexOf(Object obj) {
        // Objects not in the map give -1.
        Integer index = indexHashMap.get(obj); 
        if(index != null)
            return index.intValue();    
        else
            return -1;
    }
    
    @Override
    public void removeAllRows() {
    	checkModel();
        model.removeAllRows();
        // Lets the superclass resize its index array to the now empty model.
        reallocateIndexes();
    }
    
    @Override
    protected void reselectIndices(JTable table) {
        // With nothing saved there is nothing to restore, and the current selection is left as it
        // is.
        if (selectedIndices == null || selectedIndices.length == 0)
            return;
        ListSelectionModel selectionModel = table.getSelectionModel();
        for (Object selectedIndex : selectedIndices) {
            int index = indexOf(selectedIndex);
            // Intervals are added to whatever selection the table already holds.
            if (table.getRowCount() > index) {
                selectionModel.addSelectionInterval(index, index);
            }
        }
        if (anchorObj != null) {
            if (table.getRowCount() > indexOf(anchorObj)) {
                selectionModel.setAnchorSelectionIndex(indexOf(anchorObj));
            }
        }
    }

    /**
     * For each view row i, takes the object of model row indexes[i] and records i, so indexes
     * {2,0,1} maps the object of model row 2 to 0. Only the first min(indexes length, data rows)
     * view rows are indexed, and each data row is cast to DynamicTableModel.ObjectVector.
     */
    private void indexSamples() {
        int[] localIndexes = indexes;
        indexHashMap = new HashMap<>(); 
        Vector<Vector> dv = model.getDataVector();
        int length = Math.min( localIndexes.length, dv.size());
        for (int i = 0; i < length; i++) {
            indexHashMap.put(((DynamicTableModel.ObjectVector)dv.get(localIndexes[i])).object, i);
        }
    }
    
    @Override
    protected void saveSelectedIndices(JTable table) {
        int[] indices=table.getSelectedRows();
        ListSelectionModel selectionModel = table.getSelectionModel();
        // Clears the previous save so an old selection is not restored.
        selectedIndices = null;
        anchorObj = null;
        
        int index=selectionModel.getAnchorSelectionIndex();
        // Without an anchor nothing is saved, so no selection is restored.
        if (index<0)
            return;
        // An anchor past the last row is skipped, and only the selected rows are saved.
        if (table.getRowCount() > index) {
            anchorObj=getObjectAt(index);
        }
        if (indices==null || indices.length==0)
            return;
        selectedIndices = new Object[indices.length];
        // Each selected view row is stored as its object, read through the current indexes.
        for (int i=0; i<indices.length; ++i)
            selectedIndices[i]=getObjectAt(indices[i]);
    }

    @Override
    public boolean isSorting() {
        return sorting;
    }
    
    @Override
    public Color getHeaderColor(int column) {
        return model.getHeaderColor(column);
    }    

}
