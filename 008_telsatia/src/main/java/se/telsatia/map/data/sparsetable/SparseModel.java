package se.telsatia.map.data.sparsetable;

import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;

/**
 * Table model of a sparse matrix: the table is larger than the filled part, cells hold what was
 * typed (text or numbers) and an emptied cell is removed from the matrix.
 */
public class SparseModel extends SimpleTableModel {
	private final SparseMatrix sparseMatrix;

	public SparseModel(SparseMatrix matrix, int rrows, int ccolumns, boolean transpose) {
		super(matrix, rrows, ccolumns, transpose);
		this.sparseMatrix = matrix;
	}

	@Override
	public Object getValueAt_Sort(int ix2, int ix) {
		Object value = sparseMatrix.getValue_Object(ix2, ix);
		// Empty cells show as empty text rather than null.
		return value != null ? value : "";
	}

	@Override
	public void setValueAt_Sort(Object aValue, int row, int col) {
		// An empty or null entry removes the cell from the matrix.
		if (aValue == null || aValue.toString().length() == 0) {
			sparseMatrix.setValue(row, col, null, true);
		} else {
			Double d = parseObject(aValue);
			// Text that parses as a number is stored as Double; anything else is kept as typed.
			sparseMatrix.setValue(row, col, d != null ? d : aValue);
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Every cell is editable, including those past the filled part.
		return true;
	}

	@Override
	protected int getColumnDescriptionCountInternal() {
		// No description rows or columns, so every cell maps straight to the matrix.
		return 0;
	}

	@Override
	protected int getRowDescriptionCountInternal() {
		return 0;
	}
}
