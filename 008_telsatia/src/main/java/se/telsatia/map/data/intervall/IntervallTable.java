/*
 * Ties the include state of the interval table to the missing flags of the table's matrix. A cell
 * reads as included while the matrix value at that data row and column is not missing. Toggling a
 * cell writes the same value back with the missing flag set to the opposite of include. With no
 * matrix every cell reads as excluded, and a protected matrix is left as it is.
 */
package se.telsatia.map.data.intervall;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

/**
 * Filter table of a matrix: a cell counts as included while its value is not missing, and
 * excluding a cell marks its value missing.
 */
public class IntervallTable extends AbstractIntervalTable {

	public IntervallTable(DataInit init) {
		super(init);
	}

	public IntervallTable(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
	}

	@Override
	public String getGUI_Name() {
		return dti != null ? "Filter Table (" + dti + ")" : "Filter Table";
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.FILTERTABLE;
	}

	@Override
	protected String getDefaultTitle() {
		return "Filter Table";
	}

	@Override
	protected boolean isCellIncludedSorted(int index, int row) {
		AbstractDataMatrix matrix = getMatrix();
		return matrix != null && !matrix.isMissing(index, row);
	}

	@Override
	protected void setCellIncludedSorted(int index, int row, boolean include, boolean repaint) {
		AbstractDataMatrix matrix = getMatrix();
		if (matrix != null && !matrix.isProtected()) {
			// The value is written back as it was read, so the call changes only the missing flag.
			matrix.setValue(index, row, matrix.getValue(index, row), !include);
			// With repaint false the caller repaints once after a run of cells, as the mouse
			// release of the interval table does.
			if (repaint) {
				simpleTable.repaint();
			}
		}
	}
}
