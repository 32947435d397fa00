/*
 * Sorts a DynamicTableModel and serves its data as a BreezeTableModel, forwarding calls through
 * the inherited view-to-model map. After each sort it rebuilds a map from row object to view row.
 * indexOf uses that map to find where a row object moved. A left click on the header calls
 * sortColumn. sortColumn saves the selected row objects and the anchor, sorts, reselects those
 * objects at their new rows and repaints the header.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;

public class SortedTableModel extends BreezeTableSorter implements BreezeTableModel
{
	/**
	 * Row objects, not row numbers, so the selection follows rows as they move.
	 */
	private Object[] selectedIndices;
	private Object anchorObj = null;
	
	/**
	 * True only while sortColumn runs.
	 */
	private boolean sorting = false;


	// use the hashMapping for indexOf (in some cases large objects!)
	private HashMap<Object, Integer> indexHashMap;

	public SortedTableModel (DynamicTableModel dataModel)
	{
		super();
		setModel(dataModel);
	}

	public void addMouseListenerToHeaderInTable(final JTable tableView) {
		tableView.setColumnSelectionAllowed(false);
		MouseAdapter listMouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) { 
				if (SwingUtilities.isLeftMouseButton(e)) {

					// A click does nothing during a column resize, or when an active edit refuses
					// to stop.
					if ((tableView.getTableHeader().getResizingColumn() != null) ||
							(tableView.isEditing() && !tableView.getCellEditor().stopCellEditing())) return;

					TableColumnModel columnModel = tableView.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column =  tableView.convertColumnIndexToModel(viewColumn);

					if ( e.getClickCount() == 1 && column != -1) {

						// A click on a new column sorts it ascending, and repeated clicks on the
						// same column toggle the direction.
						if ( column != sortedColumnIndex ) {
							ascending = true;
						} else {
							ascending = !ascending;
						}

						sortColumn ( tableView, column, ascending );
					}
				}
			}
		};

		final JTableHeader th = tableView.getTableHeader( );
		th.addMouseListener ( listMouseListener );
	}


	// Sorts by the given column while keeping the current row selection.
	public void sortColumn ( final JTable table, final int column, final boolean ascending ) {
		sorting = true;
		
		saveSelectedIndices(table);
		
		sortByColumn ( column, ascending );
		
		reselectIndices(table);
		
		table.getTableHeader().repaint();
		sorting = false;
	}


	/**
	 * @see se.telsatia.breeze.frontend.common.swing.table.BreezeTableSorter#sort()
	 */
	public void sort() {
		// indexSamples must run after the merge so the object map reflects the new order.
		super.sort();
		indexSamples();
	}

	public void addRow(Object object, Vector objectVector) {
		model.addRow(object, objectVector);
	}

	public Object getObjectAt(int rowIndex) {
		// Out-of-range view rows give null.
		checkModel();
		
		if(rowIndex >= 0 && rowIndex < indexes.length) {
			return model.getObjectAt(indexes[rowIndex]);
		}
		return null;
	}

	public HashMap<Object, Vector> getObjectVector() {
		return model.getObjectVector();
	}
	
	/**
	 * Tries an exact key lookup first. For a Sample it then scans for a SampleClass key that wraps
	 * an equal sample.
	 */
	public int indexOf( Object object ) {

		final Integer index = indexHashMap.get(object);
		if(index != null) {
			return index;
		}

		// Match a sample against keys wrapping that sample
		if (object instanceof Sample) {
			final Sample sampleObject = (Sample) object;
			final Iterator<Map.Entry<Object, Integer>> iterator = indexHashMap.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<Object, Integer> entry = iterator.next();
				// The scan ends at the first key that is not a SampleClass, and the method then
				// returns -1.
				if(!(entry.getKey() instanceof SelectSamplePanelStep.SampleClass)) {
					break;
				}
				final SelectSamplePanelStep.SampleClass sampleClass = (SelectSamplePanelStep.SampleClass) entry.getKey();
				if(sampleObject.equals(sampleClass.sample)) {
					return indexHashMap.get(sampleClass);
				}
			}
		}

		return -1;
	}  

	public void removeAllRows() {
		checkModel();
		model.removeAllRows();
		// After the model is emptied, the map shrinks to length zero.
		reallocateIndexes();
	}

	protected void reselectIndices(JTable table)
	{
		if (selectedIndices == null || selectedIndices.length == 0) {
			return;
		}
		
		final ListSelectionModel selectionModel = table.getSelectionModel();

		for (final Object selectedObject : this.selectedIndices) {
			// indexOf gives the view row the saved object holds after the sort.
			int rowIndex = indexOf(selectedObject);
			
			if (table.getRowCount() > rowIndex) {
				selectionModel.addSelectionInterval(rowIndex, rowIndex);
		}
		}
		
		if (anchorObj != null && table.getRowCount() > indexOf(anchorObj)) {
			selectionModel.setAnchorSelectionIndex(indexOf(anchorObj));
		}
	}

	private void indexSamples() {
		final int[] indices = this.indexes;
		this.indexHashMap = new HashMap<Object, Integer>();
		final Vector dataVector = model.getDataVector();
		// The bound keeps the loop inside both arrays. Each object maps to view position i; for
		// example, indices [2,0,1] map model row 2's object to view row 0.
		final int nofPoints =  Math.min(indices.length, dataVector.size());
		
		for(int i = 0; i < nofPoints; i++) {
        	DynamicTableModel.ObjectVector ov = (DynamicTableModel.ObjectVector) dataVector.get(indices[i]);
        	indexHashMap.put(ov.object, i);
        }
	}
	
	protected void saveSelectedIndices(JTable table)
	{
		int[] sel = table.getSelectedRows();
		this.selectedIndices = null;
		anchorObj = null;

		// Without an anchor nothing is saved, so reselectIndices restores no selection.
		int anchor = table.getSelectionModel().getAnchorSelectionIndex();
		// Without an anchor nothing is saved, so no selection is restored.
		if (anchor < 0) {
			return;
		}
		
		if (table.getRowCount() > anchor) {
				// The anchor object is read by its view row before the sort moves it.
				anchorObj = getObjectAt(anchor);
		}
		
		if (sel == null || sel.length == 0) {
			return;
		}

		this.selectedIndices = new Object[sel.length];

		for (int i = 0; i < sel.length; i ++ )
		{
				this.selectedIndices[i] = getObjectAt(sel[i]);
		}
	}
	
	public boolean isSorting() {
		return sorting;
	}

	@Override
	public Color getHeaderColor(int columnIndex) {
		return model.getHeaderColor(columnIndex);
	}
}
