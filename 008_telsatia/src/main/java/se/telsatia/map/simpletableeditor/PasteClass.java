/*
 * Records a pasted block as a shift edit whose size is the number of pasted columns, keeping the
 * text in a grid indexed by pasted column, then pasted row. Reads and writes address the grid
 * relative to the edit's anchor, so the block follows the anchor after ShiftClass.transpose swaps
 * it. The grid is saved after the base fields and restored from the same keys only when both
 * counts are positive.
 */
package se.telsatia.map.simpletableeditor;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.FastDecimal;

public class PasteClass extends ShiftClass {
	private String[][] pastedData = null;

	public PasteClass(final MapProperty mainProp) {
		super(mainProp);
		final int r = mainProp.getPropertyInt("dSrow");
		final int c = mainProp.getPropertyInt("dScolumn");
		if (r > 0 && c > 0) {
			pastedData = new String[c][r];
			for (int i = 0; i < c; i++)
				for (int j = 0; j < r; j++)
					// A paste saved under the earlier key form still loads from it.
					pastedData[i][j] = mainProp.getPropertyStringUTF("str" + i + "_" + j, mainProp.getPropertyStringUTF("str" + i + (i * j)));
		}
	}

	public PasteClass(final String[][] pastedData, final byte type, final int row, final int column) {
		super(type, row, column, pastedData.length);
		this.pastedData = pastedData;
	}

	@Override
	public FastDecimal getDoubleAt(final int row, final int column, final FastDecimal dl) {
		return dl.parseString(getValue(row, column));
	}

	@Override
	public String getValue(int row, int column) {
		int dcolumn, drow;
		if (this.row == -1) {
			drow = row;
			dcolumn = column - this.column;
		} else {
			drow = column;
			dcolumn = row - this.row;
		}
		// Any position outside the grid, or an unset cell, reads as empty text.
		if (pastedData != null && pastedData.length > 0 && dcolumn >= 0 && dcolumn < pastedData.length &&
				drow >= 0 && drow < pastedData[0].length) {
			if (pastedData[dcolumn][drow] == null)
				return "";
			return pastedData[dcolumn][drow];
		}
		return "";
	}

	@Override
	public void saveProperty(final RandomOutputStream fos) throws IOException {
		super.saveProperty(fos);
		final int c = pastedData == null ? 0 : pastedData.length;
		// The row count comes from the first column, which relies on setValue keeping every column
		// equally long.
		final int r = c > 0 ? pastedData[0].length : 0;
		fos.writePropertyInt("dScolumn", c);
		fos.writePropertyInt("dSrow", r);
		for (int i = 0; i < c; i++) {
			final int rr = pastedData[i].length;
			for (int j = 0; j < rr; j++) {
				fos.writePropertyStringUTF("str" + i + "_" + j, pastedData[i][j]);
			}
		}
	}

	@Override
	public void setValue(final Object value, final int row, final int column) {
		int dcolumn, drow;
		if (this.row == -1) {
			drow = row;
			dcolumn = column - this.column;
		} else {
			drow = column;
			dcolumn = row - this.row;
		}
		// Writes outside the column range are dropped; a row past the end grows the grid.
		if (pastedData != null && dcolumn >= 0 && dcolumn < pastedData.length && drow >= 0) {
			if (pastedData.length > 0) {
				// grow all columns so the new row index fits
				if (drow >= pastedData[0].length) {
					for (int i = 0; i < pastedData.length; i++) {
						final String[] aString = new String[drow + 1];
						System.arraycopy(pastedData[i], 0, aString, 0, pastedData[i].length);
						pastedData[i] = aString;
					}
				}

				// value must be non-null, as its toString is stored.
				pastedData[dcolumn][drow] = value.toString();
			}
		}
	}
}
