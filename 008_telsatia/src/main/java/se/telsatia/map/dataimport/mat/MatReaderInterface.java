/*
 * Common contract for the MATLAB file readers. The per-variable queries feed the selection table,
 * and after selectVariables the row, column, layer and cell queries describe the chosen variables
 * as one grid for MatTableModel.
 */
package se.telsatia.map.dataimport.mat;

import se.telsatia.map.dataimport.FastDecimal;

public interface MatReaderInterface {

	public void close();

	public int getColumnCount();

	public int getDataType();

	public double getDouble(int row, int column, int layer);
	public FastDecimal getDouble(int row, int column, int layer, FastDecimal buffer);

	public int getExtraColsCount();

	public int getExtraRowsCount();

	public int getLayerCount();

	public String getLayerName(int layer);

	public String getPath();

	public int getRowCount();

	public String getString(int row, int column, int layer);

	public int getVariableColumnCount(int variable);

	public int getVariableCount();

	public int getVariableLayerCount(int variable);

	public String getVariableName(int variable);

	public int getVariableRowCount(int variable);

	public String getVariableTypeName(int variable);
	public boolean isData(int variable);

	public boolean isHdf5();

	public boolean isTransposed(int variable);

	public boolean readFile();

	/**
	 * Fixes which variables the whole-grid getters report, and whether they are stacked as layers.
	 */
	public void selectVariables(boolean stackIntoLayers, final int[] variables);

	public void setTransposed(int variable, boolean transposed);

	public int getMaxVariableIndex();

}
