/*
 * Abstract table model that presents a stored grid either as is or transposed, optionally through
 * row and column index arrays that pick and reorder the shown lines. Each view lookup first maps
 * the view row and column through getRowIndex and getColumnIndex, which swap which stored array
 * they return when transpose is set. It then hands stored coordinates to the subclass's
 * getValueAt_Transpose or setValueAt_Transpose. Counts follow the same swap: with transpose on,
 * the view column count comes from rows or rowIndex. SavePropertyLocal writes the dimensions and
 * flag under the keys the stream constructor reads back.
 */
package se.telsatia.map.simpletableeditor;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpTableModel;
import se.telsatia.map.dataimport.FastDecimal;

public abstract class ExtendTableModel extends CleanUpTableModel {
	protected boolean transpose;
	protected int[] columnIndex, rowIndex;
	protected int rows, columns;
	/**
	 * Shared result holder for the two-argument getDoubleAt: each call reparses into this same
	 * object, so a value returned earlier changes too.
	 */
	protected FastDecimal fastDecimal = new FastDecimal();

	public ExtendTableModel(final int rows, final int columns, final boolean transpose) {
		this.rows = rows;
		this.columns = columns;
		this.transpose = transpose;
	}

	/**
	 * Fields whose property key is absent keep Java defaults: zero rows or columns and transpose
	 * off.
	 */
	public ExtendTableModel(final RandomInputStream stream, final MapProperty mainProp) throws IOException {
		if (mainProp.hasProperty("rows"))
			rows = mainProp.getLVInt();
		if (mainProp.hasProperty("cols"))
			columns = mainProp.getLVInt();
		if (mainProp.hasProperty("tp"))
			transpose = mainProp.getLVBoolean();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		if (transpose) {
			if (rowIndex != null)
				return rowIndex.length;
			return rows;
		} else {
			if (columnIndex != null)
				return columnIndex.length;
			return columns;
		}
	}

	public final int[] getColumnIndex() {
		return transpose ? rowIndex : columnIndex;
	}

	@Override
	public String getColumnName(final int column) {
		return String.valueOf(column + 1);
	}

	public int[] getDataOrder() {
		if (transpose)
			return new int[] { 0, 1, 2 };
		return new int[] { 1, 0, 2 };
	}

	public FastDecimal getDoubleAt(final int row, final int column) {
		return getDoubleAt(row, column, fastDecimal);
	}

	/**
	 * An index array is applied only when the position lies inside it; a position past its end
	 * passes through unmapped. Example: transpose on, columnIndex {4,7}, no rowIndex; view (1,0)
	 * maps the row through columnIndex to 7, then calls getValueAt_Transpose(0,7).
	 */
	public FastDecimal getDoubleAt(int row, int column, final FastDecimal result) {
		final int[] rI = getRowIndex();
		if (rI != null && (row < rI.length))
			row = rI[row];
		final int[] cI = getColumnIndex();
		if (cI != null && (column < cI.length))
			column = cI[column];
		if (transpose)
			return getDoubleAt_Transpose(column, row, result);
		else
			return getDoubleAt_Transpose(row, column, result);
	}

	public FastDecimal getDoubleAt_Transpose(final int row, final int column, final FastDecimal result) {
		// The cell's text form is parsed, with its byte length narrowed to short for the parser.
		final byte[] b = getValueAt_Transpose(row, column).toString().getBytes();
		result.parseString(b, (short) b.length);
		return result;
	}

	/**
	 * Size of the stored grid in view orientation, ignoring any index array.
	 */
	public int getOrigColumnCount() {
		if (transpose)
			return rows;
		return columns;
	}

	public int getOrigRowCount() {
		if (transpose)
			return columns;
		return rows;
	}

	public Object getRenderedTableValue(final int row, final int col) {
		return getValueAt(row, col);
	}

	@Override
	public int getRowCount() {
		if (transpose) {
			if (columnIndex != null)
				return columnIndex.length;
			return columns;
		} else {
			if (rowIndex != null)
				return rowIndex.length;
			return rows;
		}
	}

	public final int[] getRowIndex() {
		return transpose ? columnIndex : rowIndex;
	}

	public boolean getTranspose() {
		return transpose;
	}

	public byte getTypeAt(final int row, final int col) {
		return 4;
	}

	@Override
	public Object getValueAt(int row, int column) {
		final int[] rI = getRowIndex();
		if (rI != null && (row < rI.length))
			row = rI[row];
		final int[] cI = getColumnIndex();
		if (cI != null && (column < cI.length))
			column = cI[column];
		// A mapped index below zero yields this message text instead of reaching the subclass.
		if (row < 0 || column < 0)
			return "Index out of bounds < 0";
		if (transpose)
			return getValueAt_Transpose(column, row);
		return getValueAt_Transpose(row, column);
	}

	public abstract Object getValueAt_Transpose(final int row, final int column);

	/**
	 * Writes the keys the stream constructor reads, so a reloaded model gets the same size and
	 * orientation; index arrays are not written.
	 */
	public void SavePropertyLocal(final RandomOutputStream file) throws IOException {
		file.writePropertyInt("rows", rows);
		file.writePropertyInt("cols", columns);
		file.writePropertyBoolean("tp", transpose);
	}

	/**
	 * While an index array governs the view column count, the stored size is left alone and only a
	 * structure change is fired.
	 */
	@Override
	public void setColumnCount(final int columnCount) {
		if (transpose) {
			if (rowIndex == null)
				rows = columnCount;
		} else {
			if (columnIndex == null)
				columns = columnCount;
		}
		fireTableStructureChanged();
	}

	/**
	 * The array is stored on the axis that currently appears as columns, so with transpose on it
	 * becomes rowIndex; the same array is returned.
	 */
	public int[] setColumnIndex(final int[] objs) {
		if (transpose) {
			rowIndex = objs;
			return objs;
		}
		columnIndex = objs;
		return objs;
	}

	@Override
	public void setRowCount(final int rowCount) {
		if (transpose) {
			if (columnIndex == null)
				columns = rowCount;
		} else {
			if (rowIndex == null)
				rows = rowCount;
		}
		fireTableStructureChanged();
	}

	public int[] setRowIndex(final int[] objs) {
		if (transpose) {
			columnIndex = objs;
			return objs;
		}
		rowIndex = objs;
		return objs;
	}

	/**
	 * Flipping the flag swaps the view axes and which index array acts as rows or columns, so
	 * listeners get a structure change.
	 */
	public void setTranspose(final boolean transpose) {
		this.transpose = transpose;
		fireTableStructureChanged();
	}

	@Override
	public void setValueAt(final Object arg0, int row, int column) {
		final int[] rI = getRowIndex();
		if (rI != null)
			row = rI[row];
		final int[] cI = getColumnIndex();
		if (cI != null)
			column = cI[column];
		if (transpose)
			setValueAt_Transpose(arg0, column, row);
		else
			setValueAt_Transpose(arg0, row, column);
	}

	/**
	 * Does nothing here, so a subclass that keeps edits must override it.
	 */
	public void setValueAt_Transpose(final Object arg0, final int row, final int column) {
	}

	@Override
	protected void cleanUpChild() {
		columnIndex = null;
		rowIndex = null;
	}
}
