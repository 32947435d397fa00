/*
 * Builds one derived column for every unordered pair of included source columns, whose value is
 * the product of the two scaled source values in the same row. createSourceMatrix must run first:
 * it counts the included columns and sets the pair count that the getters report. getFirstRow and
 * getSecondRow turn a pair index into two positions among the included columns, and parseRow turns
 * such a position back into a real column index. applyTransformationLocal returns the source
 * unchanged, so products are computed on demand by getValue. The source node, pair count and
 * included count are saved under src, rsize and nincl, and read back under the same keys.
 */
package se.telsatia.map.datasetcontainer.transform.interactionterm;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class InteractionTerm extends AbstractDataTransform {

	private AbstractDataMatrix sourceMatrix;
	/**
	 * Number of pair columns exposed, not the number of source columns.
	 */
	private int size;
	/**
	 * Included source columns counted at the last createSourceMatrix; all pair indexing depends on
	 * it.
	 */
	private int nIncluded;

	public InteractionTerm(AbstractDataInfo dataInfo, boolean isObs) {
		super(dataInfo, isObs);
	}

	/**
	 * Restores the state written by SaveProperty, so the key names here must match those used
	 * there.
	 */
	public InteractionTerm(RandomInputStream fin, MapProperty properties) throws IOException {
		super(fin, properties);
		sourceMatrix = (AbstractDataMatrix) properties.resolveNodeFromName(fin, "src");
		size = properties.getPropertyInt("rsize");
		nIncluded = properties.getPropertyInt("nincl");
	}

	/**
	 * The included count is copied along with the size, so the pair indexing in a clone matches the
	 * original until a later createSourceMatrix recomputes it.
	 */
	public InteractionTerm(Transformations trans, InteractionTerm other) {
		super(trans, other);
		if (other.sourceMatrix != null) {
			sourceMatrix = other.sourceMatrix;
			size = other.size;
			nIncluded = other.nIncluded;
		}

	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(final AbstractDataMatrix source, final Matrix workingMatrix,
			final ProgressManager pmanager) throws Exception {
		return source;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations trans) {
		return new InteractionTerm(trans, this);
	}

	@Override
	public int getColumnCount() {
		if (sourceMatrix == null) {
			return 0;
		}
		return size;
	}

	@Override
	public String getColumnDescription(int col, int RDim) {
		if (sourceMatrix == null) {
			return "";
		}
		// If the pair maps past the included columns, parseRow gives -1 and the description
		// becomes empty.
		int row1 = parseRow(getFirstRow(col));
		int row2 = parseRow(getSecondRow(col));
		return ((row1 < 0 || row2 < 0) ? "" : sourceMatrix.getColumnDescription(row1, 0) + "*"
				+ sourceMatrix.getColumnDescription(row2, 0));
	}

	@Override
	public String getName() {
		return "Interaction term";
	}

	@Override
	public int getOriginatingRow(int col) {
		// Reports only the first column of the pair as the origin of the derived column.
		return parseRow(getFirstRow(col));
	}

	@Override
	public int getRowCount() {
		if (sourceMatrix == null) {
			return 0;
		}
		return sourceMatrix.getN();
	}

	@Override
	public String getShortName() {
		return "Interaction";
	}

	@Override
	public Type getTransformationType() {
		return Type.localAdd;
	}

	@Override
	public byte getTreeType() {
		return 2;
	}

	@Override
	public double getValue(AbstractDataMatrix source, int row, int col) {
		if (source == null) {
			return 0.0d;
		}
		int row1 = parseRow(getFirstRow(col));
		int row2 = parseRow(getSecondRow(col));
		// The pair is first resolved to two real source column indices, and those two cells of the
		// same row are multiplied.
		return sourceMatrix.getScaledValue(row, row1) * sourceMatrix.getScaledValue(row, row2);
	}

	@Override
	public double getValue(int row, int col) {
		if (sourceMatrix == null) {
			return 0.0d;
		}
		int row1 = parseRow(getFirstRow(col));
		int row2 = parseRow(getSecondRow(col));
		return sourceMatrix.getScaledValue(row, row1) * sourceMatrix.getScaledValue(row, row2);
	}

	@Override
	public String[] getVarDescriptionArray() {
		String[] array = new String[size];
		for (int i = 0; i < size; i++) {
			array[i] = getColumnDescription(i, 0);
		}
		return array;
	}

	@Override
	public boolean isMissing(int obs, int col) {
		if (sourceMatrix == null) {
			return false;
		}
		int row1 = parseRow(getFirstRow(col));
		int row2 = parseRow(getSecondRow(col));
		// A pair that cannot be resolved to real columns counts as missing, as does a pair where
		// either source cell is missing.
		if (row1 < 0 || row2 < 0) {
			return true;
		}
		return sourceMatrix.isMissing(obs, row1) || sourceMatrix.isMissing(obs, row2);
	}

	@Override
	public boolean isObservation() {
		return !isObs;
	}

	@Override
	public void SaveProperty(RandomOutputStream fileOut) throws IOException {
		super.SaveProperty(fileOut);
		fileOut.writePropertyNode("src", sourceMatrix);
		fileOut.writePropertyInt("rsize", size);
		fileOut.writePropertyInt("nincl", nIncluded);
	}

	@Override
	protected byte changeEffects() {
		return 6;
	}

	@Override
	protected void createSourceMatrix(AbstractDataMatrix source) {
		nIncluded = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				nIncluded++;
			}
		}
		// Each pair is counted once, e.g. 4 included columns give 4*3/2 = 6 pairs; 0 or 1 included
		// gives 0 columns.
		size = (nIncluded * (nIncluded - 1)) / 2;
		sourceMatrix = source;
	}

	@Override
	protected void setIcDefault() {
		setIcDefault(false);
	}

	// nCol = index of a pair of included rows
	// returns the index, among the included rows, of the first row of the pair
	private int getFirstRow(int nCol) {
		int x = nCol;
		for (int firstRow = 0; firstRow < nIncluded - 1; firstRow++) {
			int nRows = nIncluded - (firstRow + 1);
			if (x < nRows) {
				return firstRow;
			}
			x -= nRows;
		}
		return 0;
	}

	private int getSecondRow(int nCol) {
		int x = nCol;
		for (int firstRow = 0; firstRow < nIncluded - 1; firstRow++) {
			int nRows = nIncluded - (firstRow + 1);
			if (x < nRows) {
				// Same walk as getFirstRow, but the offset left inside the block picks the
				// partner; in the nCol 4 example it gives 1 + 1 + 1 = 3, so the pair is (1,3).
				return firstRow + x + 1;
			}
			x -= nRows;
		}
		return 0;
	}

	/**
	 * Returns the real column index of the ix-th included column, e.g. with columns 0, 2 and 5
	 * included, ix 1 gives 2; it returns -1 when fewer than ix + 1 columns are included.
	 */
	private int parseRow(int ix) {
		int x = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				if (x == ix) {
					return i;
				} else {
					x++;
				}
			}

		}
		return -1;
	}
}
