package se.telsatia.map.data.intervall;

import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.AbstractDataTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.SimpleTableModel;

/**
 * Table whose bar columns show include intervals: a press on a cell of a bar column toggles it,
 * and dragging down or up sets every cell passed to the same state.
 */
public abstract class AbstractIntervalTable extends AbstractDataTable {
	/**
	 * View column of the press that started a change, or -1 when none is in progress; with -1 a
	 * release does nothing.
	 */
	private int dragColumn = -1;
	private int dragStartRow = -1;
	/**
	 * The state every passed cell gets: the opposite of what the pressed cell had, so one drag
	 * either includes or excludes, never both.
	 */
	private boolean dragInclude;

	public AbstractIntervalTable(DataInit init) {
		super(init);
	}

	public AbstractIntervalTable(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
	}

	/**
	 * Called when a change of the include intervals is done.
	 *
	 * @param eventMode the mouse event that ended the change
	 */
	public void cellSelectionFinished(int eventMode) {
	}

	/**
	 * Called when the cells of a column have been changed.
	 *
	 * @param column model column
	 */
	public void endUpdate(int column) {
	}

	/**
	 * True if the cell, in view coordinates, lies in an include interval.
	 */
	public boolean isCellIncluded(int row, int col) {
		// Rows and columns outside the view count as excluded, so callers may ask about neighbours
		// past either edge.
		if (simpleTable == null || row < 0 || col < 0 || row >= simpleTable.getRowCount()) {
			return false;
		}
		SimpleTableModel model = simpleTable.getSimpleTableModel();
		// The view row goes through the model's row mapping; a negative data row has no data and
		// counts as excluded.
		int dataRow = model.getDataRow(row);
		if (dataRow < 0) {
			return false;
		}
		return isCellIncludedSorted(dataRow, simpleTable.convertColumnIndexToModel(col));
	}

	/**
	 * Includes or excludes the cell given in view coordinates.
	 */
	public void setCellIncluded(int row, int col, boolean include, boolean repaint) {
		if (simpleTable == null || row < 0 || col < 0 || row >= simpleTable.getRowCount()) {
			return;
		}
		int dataRow = simpleTable.getSimpleTableModel().getDataRow(row);
		if (dataRow >= 0) {
			setCellIncludedSorted(dataRow, simpleTable.convertColumnIndexToModel(col), include, repaint);
		}
	}

	/**
	 * True if the model column shows include bars.
	 */
	public boolean showBar(int col) {
		return false;
	}

	@Override
	public void mousePressed(MouseEvent me) {
		super.mousePressed(me);
		// Cleared on every press so a press of another button, or outside a bar column, leaves no
		// drag for mouseReleased.
		dragColumn = -1;
		if (simpleTable == null || me.getSource() != simpleTable || !SwingUtilities.isLeftMouseButton(me) || me.isPopupTrigger()) {
			return;
		}
		int row = simpleTable.rowAtPoint(me.getPoint());
		int col = simpleTable.columnAtPoint(me.getPoint());
		if (row >= 0 && col >= 0 && showBar(simpleTable.convertColumnIndexToModel(col))) {
			dragColumn = col;
			dragStartRow = row;
			dragInclude = !isCellIncluded(row, col);
			// Cells are set without their own repaint; the whole table is repainted once after.
			setCellIncluded(row, col, dragInclude, false);
			simpleTable.repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		super.mouseReleased(me);
		if (dragColumn < 0 || simpleTable == null) {
			return;
		}
		int col = dragColumn;
		// Cleared before the cells are set, so a second release does nothing.
		dragColumn = -1;
		int row = simpleTable.rowAtPoint(me.getPoint());
		if (row < 0) {
			// Released below the last row: the interval runs to the end.
			row = me.getY() < 0 ? 0 : simpleTable.getRowCount() - 1;
		}
		// Example: press on row 7 and release on row 3 sets rows 3 to 7, the same as dragging
		// downward.
		int first = Math.min(dragStartRow, row);
		int last = Math.max(dragStartRow, row);
		for (int r = first; r <= last; r++) {
			setCellIncluded(r, col, dragInclude, false);
		}
		// The listeners get the model column, while the cells above were set by view column.
		endUpdate(simpleTable.convertColumnIndexToModel(col));
		cellSelectionFinished(me.getID());
		simpleTable.repaint();
	}

	/**
	 * @param index data row
	 * @param row model column
	 */
	protected abstract boolean isCellIncludedSorted(int index, int row);

	/**
	 * @param index data row
	 * @param row model column
	 */
	protected abstract void setCellIncludedSorted(int index, int row, boolean include, boolean repaint);
}
