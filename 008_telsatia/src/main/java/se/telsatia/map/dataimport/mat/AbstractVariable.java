/*
 * Base for one variable of an imported file, holding its name, type, format and dimensions. When
 * transposed, the row and column counts swap so callers see the transposed shape. Subclasses
 * supply value access and whether the variable holds data. The FastDecimal form of getDouble marks
 * the value as an error for non-data variables instead of reading it.
 */
package se.telsatia.map.dataimport.mat;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.dataimport.FastDecimal;

public abstract class AbstractVariable extends CleanUpClass
{

	protected String name = "";
	protected byte type;
	protected byte format;
	protected int rowCount;
	protected int columnCount;
	/**
	 * Two-dimensional variables keep the default of one layer.
	 */
	protected int layerCount = 1;

	protected boolean transposed = false;

	public AbstractVariable()
	{
		super("AbstractVariable");
	}

	public int getColumnCount()
	{
		// Transposed, the stored row count is reported as the column count.
		if (isTransposed())
			return rowCount;
		return columnCount;
	}

	public FastDecimal getDouble(final int row, final int col, final int layer, final FastDecimal value)
	{
		if (!isData())
		{
			value.error();
			return value;
		}
		// Fills the caller's FastDecimal and returns that same object, so one instance can be
		// reused across cells.
		value.setValue(getDouble(row, col, layer));
		return value;
	}

	/*
	 * Byte size of the data format used in the file.
	 */
	public int getFormatByteSize()
	{
		// 8 byte (java double) as default
		return 8;
	}

	public int getLayerCount()
	{
		return layerCount;
	}

	public String getName()
	{
		return name;
	}

	public int getRowCount()
	{
		if (isTransposed())
			return columnCount;
		return rowCount;
	}

	public byte getType()
	{
		return type;
	}

	public abstract String getTypeName();

	public abstract boolean isData();

	public boolean isTransposed()
	{
		return transposed;
	}

	public void setTransposed(final boolean transposed)
	{
		this.transposed = transposed;
	}

	abstract double getDouble(final int row, final int col, final int layer);

	abstract String getString(final int row, final int col, final int layer);
}
