/*
 * Presents two matrices as one data source, stacked by rows when mergeType is 1 or joined by
 * columns when it is 2. refreshDataSourceLocal sets the combined size. Each cell read goes through
 * resolveLocalIndex, which picks the matrix and shifts the index into it. The two matrices are
 * written as property nodes m1 and m2 and read back under the same names.
 */
package se.telsatia.map.dataimport.merge;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class MergeDataSource extends AbstractDataSource {

	private final AbstractDataMatrix[]	matrices;
	/**
	 * Scratch results of resolveLocalIndex, read by the cell getter right after it.
	 */
	private int							lindex, lrow, lcol;

	public MergeDataSource(final AbstractDataMatrix[] matrices, final byte mergetype) throws IOException {
		super(mergetype);
		this.matrices = matrices;
		refreshDataSourceLocal(null);
	}

	public MergeDataSource(final RandomInputStream in, final MapProperty mp) throws IOException {
		super(in, mp);
		matrices = new AbstractDataMatrix[2];
		matrices[0] = (AbstractDataMatrix) mp.resolveNodeFromName(in, "m1");
		matrices[1] = (AbstractDataMatrix) mp.resolveNodeFromName(in, "m2");
	}

	@Override
	public void closeConnections() {
	}

	public final FastDecimal getDoubleAt_Transpose(final int row, final int column) {
		// Returns the shared fastDecimal field, overwritten on each call, so a caller that keeps
		// the value must copy it before the next read.
		if (!refreshing && isloaded) {
			resolveLocalIndex(row, column);
			fastDecimal.setValue(matrices[lindex].getValue(lrow, lcol));
			return fastDecimal;
		}
		// Returns fastDecimal.error() when no value has been read.
		return fastDecimal.error();
	}

	@Override
	public String getInformation() {
		final StringBuilder out = new StringBuilder("");
		return out.toString();
	}

	@Override
	public String getName() {
		return "Merge";
	}

	@Override
	public byte getTreeType() {
		return 1;
	}

	@Override
	public final Object getValueAt_Transpose(final int row, final int column) {
		if (!refreshing && isloaded) {
			resolveLocalIndex(row, column);
			return "MV";
		} else {
			return "1.0";
		}
	}

	@Override
	public boolean isMultiImport() {
		return true;
	}

	@Override
	public void refreshDataSourceLocal(final ProgressManager pm) throws IOException {
		// Matrices of 5x3 and 4x3 give 9x3 when stacked by rows; 5x3 and 5x2 give 5x5 when joined
		// by columns. The unjoined dimension comes from the first matrix only, and any other
		// mergeType leaves the size unchanged.
		switch (mergeType) {
		case 1:
			rows = matrices[0].getN() + matrices[1].getN();
			columns = matrices[0].getK();
			break;
		case 2:
			rows = matrices[0].getN();
			columns = matrices[0].getK() + matrices[1].getK();
			break;
		}
	}

	@Override
	public void SavePropertyLocal(final RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("m1", matrices[0]);
		out.writePropertyNode("m2", matrices[1]);
	}

	private void resolveLocalIndex(final int lrow, final int lcol) {
		switch (mergeType) {
		case 1:
			this.lcol = lcol;
			this.lrow = lrow;
			// With a first matrix of 5 rows, global row 7 maps to row 2 of the second matrix,
			// while row 4 stays in the first.
			if (lrow >= matrices[0].getN()) {
				// Data from second matrix
				lindex = 1;
				this.lrow = lrow - matrices[0].getN();
			} else {
				// Data from first matrix
				lindex = 0;
			}
			break;
		case 2:
			this.lcol = lcol;
			this.lrow = lrow;
			if (lcol >= matrices[0].getK()) {
				// Data from second matrix
				lindex = 1;
				this.lcol = lcol - matrices[0].getK();
			} else {
				// Data from first matrix
				lindex = 0;
			}
			break;
		}
	}
}
