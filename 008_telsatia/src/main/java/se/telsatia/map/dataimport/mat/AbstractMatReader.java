/*
 * Merges a set of selected variables into one table. selectVariables picks a data variable, sorts
 * every other selected variable into extra columns or extra rows, and computes the layer count.
 * getRowCount and getColumnCount size the merged table, and getVariableIndexAt maps a table cell
 * back to a variable. Each variable's dimensions and data flag come from getVariableRowCount,
 * getVariableColumnCount, getVariableLayerCount and isData, called with the variable index.
 * selectVariables must run before the counts and cell lookups mean anything.
 */
package se.telsatia.map.dataimport.mat;

import java.util.ArrayList;

import se.telsatia.map.common.cleanup.CleanUpClass;

public abstract class AbstractMatReader extends CleanUpClass implements MatReaderInterface
{
	protected final ArrayList<Integer> extraRows = new ArrayList<Integer>();
	protected final ArrayList<Integer> extraCols = new ArrayList<Integer>();
	/**
	 * Indices passed to the last selectVariables call; their order sets the layer order when
	 * variables are treated as layers.
	 */
	protected int[] selectedIndices = null;
	protected String path;
	protected int extraRowsCount;
	protected int extraColsCount;
	protected int layerCount; // number of layers in selected dataset
	/**
	 * Set by getVariableIndexAt to the position inside the returned variable; this is shared
	 * state, so each lookup overwrites the previous result.
	 */
	protected int currentVarRow = 0;
	protected int currentVarColumn = 0;
	/**
	 * -1 means no data variable has been chosen.
	 */
	protected int dataVariable = -1;
	protected boolean treatVariablesAsLayers = false;

	@Override
	public void cleanUpChild()
	{
		if (extraRows != null)
			extraRows.clear();

		if (extraCols != null)
			extraCols.clear();

		selectedIndices = null;
		path = null;
	}

	@Override
	public int getColumnCount()
	{
		if (dataVariable < 0 && extraRows == null && extraCols == null)
			return 0;
		// Data variable columns, or the first extra-row variable's columns when that is zero, plus
		// all extra-column widths; e.g. data 10x3 with an extra 10x2 variable gives 5.
		int retValue = getVariableColumnCount(dataVariable);
		if (retValue == 0 && extraRows != null && extraRows.size() > 0)
			retValue = getVariableColumnCount(extraRows.get(0));
		for (Integer extraVar : extraCols)
			retValue += getVariableColumnCount(extraVar);
		return retValue;
	}

	@Override
	public int getExtraColsCount()
	{
		return extraColsCount;
	}

	@Override
	public int getExtraRowsCount()
	{
		return extraRowsCount;
	}

	@Override
	public int getLayerCount()
	{
		return layerCount;
	}

	@Override
	public String getLayerName(final int index)
	{
		return String.valueOf(index + 1);
	}

	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public int getRowCount()
	{
		if (dataVariable < 0 && extraRows == null && extraCols == null)
			return 0;
		// Mirrors getColumnCount: data rows (falling back to the first extra-column variable) plus
		// the heights of all extra-row variables stacked on top.
		int retValue = getVariableRowCount(dataVariable);
		if (retValue == 0 && extraCols.size() > 0)
			retValue = getVariableRowCount(extraCols.get(0));
		for (Integer extraVar : extraRows)
			retValue += getVariableRowCount(extraVar);
		return retValue;
	}

	public int[] getVariableIndexContainingLayer(final int layerIndex)
	{
		if (selectedIndices == null || getLayerCount() < layerIndex)
			return null;

		int[] indices = new int[2];
		int offset = 0;
		// Walks layers cumulatively; with selected layer counts 2 and 3, layerIndex 3 passes
		// offset 2 and returns {1, 1}: a position in selectedIndices plus the layer inside it.
		for (int i = 0; i < selectedIndices.length; i++)
		{
			int layers = getVariableLayerCount(selectedIndices[i]);
			if (offset + layers > layerIndex)
			{
				indices[0] = i;
				indices[1] = layerIndex - offset;
				return indices;
			}
			offset += layers;
		}
		return null;
	}

	@Override
	public void selectVariables(final boolean treatAsLayers, final int[] selectedIndices)
	{
		treatVariablesAsLayers = treatAsLayers;
		dataVariable = -1;
		extraRows.clear();
		extraRowsCount = 0;
		extraCols.clear();
		extraColsCount = 0;
		this.selectedIndices = selectedIndices;
		int rowCount = 0;
		int columnCount = 0;
		for (int index : selectedIndices)
		{
			int varRowCount = getVariableRowCount(index);
			int varColCount = getVariableColumnCount(index);
			if (isData(index))
				if (dataVariable < 0 || (varRowCount > getVariableRowCount(dataVariable)) || (varColCount > getVariableColumnCount(dataVariable)))
				{
					dataVariable = index;
				}
			if (varRowCount > rowCount)
				rowCount = varRowCount;
			if (varColCount > columnCount)
				columnCount = varColCount;
		}
		// With no data variable among the selection, the first selected index is used.
		if (dataVariable < 0 && selectedIndices.length > 0)
			dataVariable = selectedIndices[0];

		// Mark all other variables as variables to append in the table or add as layers depending on dimensions
		if (!treatVariablesAsLayers)
			for (int index : selectedIndices)
			{
				if (index == dataVariable)
					continue;
				int varRowCount = getVariableRowCount(index);
				int varColCount = getVariableColumnCount(index);
				// A variable as tall as the tallest selected one goes beside the data; with max
				// rows 100 and max columns 5, a 50x1 variable is also a column (1 != 5, 50 > 1),
				// while a 1x5 one becomes an extra row.
				if (varRowCount == rowCount)
				{
					extraCols.add(index);
					extraColsCount += varColCount;
				} else if (varColCount != columnCount && varRowCount > varColCount)
				{
					extraCols.add(index);
					extraColsCount += varColCount;
				} else
				{
					extraRows.add(index);
					extraRowsCount += varRowCount;
				}
			}
		if (dataVariable < 0 && extraRows == null && extraCols == null && this.selectedIndices != null)
			layerCount = 0;
		else
		{
			layerCount = 0;
			// As layers, counts add up across all selected variables; otherwise the table has as
			// many layers as its deepest member.
			if (treatVariablesAsLayers)
				for (int index : this.selectedIndices)
					layerCount += getVariableLayerCount(index);
			else
			{
				layerCount = getVariableLayerCount(dataVariable);
				for (Integer index : extraCols)
				{
					int layers = getVariableLayerCount(index);
					if (layers > layerCount)
						layerCount = layers;
				}
				for (Integer index : extraRows)
				{
					int layers = getVariableLayerCount(index);
					if (layers > layerCount)
						layerCount = layers;
				}
			}
		}
	}

	public void setDataVariable(final int params)
	{
		dataVariable = params;
	}

	/*
	 * Returns index of variable at position (row, col) in the merged
	 * table and places the position within that variable in
	 * currentVarRow and currentVarColumn.
	 */
	protected int getVariableIndexAt(final int row, final int col)
	{
		currentVarRow = row;
		currentVarColumn = col;
		if (dataVariable < 0 || dataVariable >= getVariableCount())
			return -1;

		// Empty corner where extra rows and extra columns meet
		if (currentVarRow < extraRowsCount && currentVarColumn < extraColsCount)
			return -1;

		// Extra column variables
		for (Integer varIndex : extraCols)
		{
			int varCount = getVariableColumnCount(varIndex);
			if (currentVarColumn < varCount)
			{
				// Extra columns start below the extra rows; e.g. with 2 extra rows, cell (5,0) is
				// row 3 of the first extra-column variable.
				currentVarRow -= extraRowsCount;
				return varIndex;
			}
			currentVarColumn -= varCount;
		}

		// Extra row variables
		for (Integer varIndex : extraRows)
		{
			int varCount = getVariableRowCount(varIndex);
			if (currentVarRow < varCount)
				return varIndex;
			// Past this loop both offsets have been reduced by all extra rows and columns; e.g. 2
			// extra rows and a 1-column extra variable map cell (5,3) to data position (3,2).
			currentVarRow -= varCount;
		}
		// return datavariable
		return dataVariable;
	}

}
