/*
 * Contract for a two-dimensional matrix of doubles with N rows and K columns, per-cell missing
 * flags, and row and column descriptions with per-axis type codes.
 */
package se.telsatia.map.datasetcontainer.matrix;

import se.telsatia.map.datasetcontainer.MemoryInterface;
import se.telsatia.map.datasetcontainer.datainfo.Description;

public interface BasicMatrixInterface extends MemoryInterface, MatrixInterface {
	public Description getColumnDescription();

	public String getColumnDescription(int i, int j);

	public byte getColumnType(int i);

	@Override
	public int getK();

	public int getMissingCountForColumn(int i);

	public int getMissingCountForRow(int i);

	@Override
	public int getN();

	public Description getRowDescription();

	public String getRowDescription(int i, int j);

	public byte getRowType(int i);

	public double getValue(int i, int j);

	public boolean hasMissing();

	public boolean isMissing(int i, int j);

	public void setValue(int i, int j, double value);

	/**
	 * The missing flag lets a cell be marked missing instead of holding a real value.
	 */
	public void setValue(int i, int j, double value, boolean missing);

}
