/*
 * Keeps a row permutation over a subclass's raw cells, so reads and writes by view position reach
 * the sorted model row. sortByColumn asks a lazily created TableSorter for the permutation and
 * builds its inverse in resolveindexes. The permutation is either one shared row order or, when
 * sortAll is set, one order per column. A negative column drops both arrays and returns to natural
 * order. getValueAt and setValueAt apply the permutation, then the inherited row and column maps,
 * then swap row and column under transpose, before calling the abstract _Sort accessors.
 */
package se.telsatia.map.simpletableeditor.sortable;

import javax.swing.table.TableModel;

import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.ExtendTableModel;

/**
 * This ExtendTableModel adds sorting by rows, for individual row or for all
 */
public abstract class ExtendSortableTableModel extends ExtendTableModel {
	/**
	 * indexes[k][viewRow] gives the model row, where k is the column under sortAll and otherwise
	 * always 0. Null means unsorted.
	 */
	private int[][] indexes;

	/**
	 * Inverse of indexes: resolveindexes[k][modelRow] gives the view row.
	 */
	private int[][] resolveindexes;
	private boolean sortAll = false;
	private TableSorter sorter;

	public ExtendSortableTableModel(int row, int col, boolean transpose) {
		super(row,col,transpose);
	}

	public FastDecimal getDoubleAt_Transpose(int row, int col,FastDecimal fa) {
		// In transposed mode the view column is the sorted axis, so the permutation is applied to
		// col.
		if(transpose)
			return getDoubleAt_Transpose_Sort(row, getSortedRow(col, row), fa);
		else
			return getDoubleAt_Transpose_Sort(getSortedRow(row, col), col, fa);
		
	}

	public abstract FastDecimal getDoubleAt_Transpose_Sort(int row, int col,FastDecimal fa);

	public int[][] getIndexes() {
		int lim = getRowCount();
		int ll = sortAll ? getColumnCount() : 1;
		// Arrays are reused when the outer count and row count both match; otherwise zero-filled
		// inner arrays of the current row count are allocated.
		if (indexes != null && indexes.length == ll) {
			if (indexes[0].length == lim)
				return indexes;
		} else
			indexes = new int[ll][];

		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = new int[lim];
		}
		return indexes;
	}

	public int getSortedRow(int row, int col) {
		if (sortAll) {
			// Under sortAll each column has its own order, so one view row can map to different
			// model rows in different columns. indexes must be non-null here.
			return indexes[col][row];
		} else
			return getSortIndexForRow(row);
	}

	public int getSortIndexForRow(int row) {
		// Rows beyond the sorted length, such as rows added after the last sort, keep their own
		// position.
		return indexes == null || row >= indexes[0].length ? row: indexes[0][row];
	}

	public Object getValueAt(int row, int col) {
		int[] rindex = getRowIndex();
		int[] cindex = getColumnIndex();
		
		if(indexes != null && row<indexes[0].length)
			row = getSortedRow(row, col);
		if (rindex != null && row<rindex.length)
			row = rindex[row];
		

		if (cindex != null && col<cindex.length)
			col = cindex[col];
		
		// A negative index yields a message string instead of an exception.
		if(row<0 || col<0)
			return "Index out of bounds < 0";
		else if (transpose)
			return getValueAt_Sort(col, row);
		else
			return getValueAt_Sort(row, col);
	}

	public abstract Object getValueAt_Sort(int row, int col);

	public Object getValueAt_Transpose(int row, int col) {
		if(transpose)
			return getValueAt_Sort(row, getSortedRow(col, row));
		else
			return getValueAt_Sort(getSortedRow(row, col), col);
	}

	public int resolveRowSortIndex(int row) {
		if (resolveindexes != null) {
			// Returns -1 for rows outside the sorted range, and the row itself when unsorted.
			if (row < 0 || row >= resolveindexes[0].length)
				return -1;
			else
				return resolveindexes[0][row];
		} else
			return row;
	}

	public void setValueAt(Object v, int row, int col) {
		int[] rindex = getRowIndex();
		int[] cindex = getColumnIndex();
		if(indexes != null && row<indexes[0].length)
			row = getSortedRow(row, col);
		if (rindex != null)
			row = rindex[row];
		if (cindex != null)
			col = cindex[col];

		if (transpose)
			setValueAt_Sort(v, col, row);
		else
			setValueAt_Sort(v, row, col);
	}

	public abstract void setValueAt_Sort(Object val, int row, int col);

	public void setValueAt_Transpose(Object v, int row, int col) {
		if(transpose)
			setValueAt_Sort(v, row, getSortedRow(col, row));
		else
			setValueAt_Sort(v, getSortedRow(row, col), col);
	}

	public void sortByColumn(boolean sortAll, int col, boolean ascent,TableModel model) {
		this.sortAll = sortAll;
		if (col < 0) {
			indexes = null;
			resolveindexes = null;
		} else {
			if (sorter == null)
				sorter = new TableSorter(this);

			indexes = sorter.sort(sortAll, col,model, ascent);

			if (indexes != null) {
				resolveindexes = new int[indexes.length][];
				for (int i = 0; i < indexes.length; i++) {
					resolveindexes[i] = new int[indexes[i].length];
					// For example, indexes[0] = {2,0,1} gives resolveindexes[0] = {1,2,0}, so
					// model row 2 is shown at view row 0.
					for (int j = 0; j < indexes[i].length; j++)

						resolveindexes[i][indexes[i][j]] = j;
				}
			}

		}

	}
}
