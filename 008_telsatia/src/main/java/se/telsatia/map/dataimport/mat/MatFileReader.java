/*
 * Opens a MAT file, picks one of three format readers from its leading bytes, and exposes the
 * variables that reader produces as rows, columns and layers for the import code. The constructor
 * inspects the header, seeks back to the start and hands the stream to a level four, level five or
 * HDF reader, which appends AbstractVariable objects to the shared variables list. It then flags
 * variables whose shape looks swapped relative to the main data variable. Per-index accessors
 * return neutral values (0, "N/A", false, empty string) for indices out of range instead of
 * throwing.
 */
package se.telsatia.map.dataimport.mat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.dataimport.FastDecimal;

public class MatFileReader extends AbstractMatReader
{

	/**
	 * Filled once by the chosen format reader in the constructor; its order defines the variable
	 * index used by every accessor.
	 */
	private final ArrayList<AbstractVariable>	variables	= new ArrayList<AbstractVariable>();
	private final RandomInputStream				inStream;
	/**
	 * Assigned by exactly one of hdfRead, levelFiveRead or levelFourRead; close and getDataType
	 * delegate to it.
	 */
	private AbstractReader						reader;



	/**
	 * Prints every variable name and at most the top-left 10 by 10 block of variable 0, using a
	 * built-in path when no argument is given.
	 */
	public static void main(String[] args)
	{
		String filePath = null;
		if(args.length == 0)
		{
			filePath = "D:/Data/Breeze/Record/ER000054/E000533/h4.mat";
		}
		else
		{
			filePath = args[0];
		}
		MatFileReader reader;
		try
		{
			reader = new MatFileReader(filePath);
			int varCount = reader.getVariableCount();
			reader.setDataVariable(0);
			if(varCount == 0)
			{
				System.out.println("No variables found!");
			}
			else
			{
				System.out.println("Variables:");
				for(int i = 0; i < varCount; i++)
				{
					System.out.println("\t" + reader.getVariableName(i));
				}
				for(int i = 0; i < reader.getVariableRowCount(0) && i < 10; i++)
				{
					for(int j = 0; j < reader.getVariableColumnCount(0) && j < 10; j++)
					{
						System.out.print(reader.getDouble(i, j, 0) + " ");
					}
					System.out.println();
				}
			}
		}
		catch(IOException e)
		{
			ErrorHandler.logAndReportException(e);
		}
	}

	public MatFileReader(String path) throws IOException
	{
		this.path = path;
		inStream = new RandomInputStream(new File(path), null);
		// Detect the file format from the header bytes
		byte a = inStream.readByte();
		byte b = inStream.readByte();
		byte c = inStream.readByte();
		byte d = inStream.readByte();
		// Any zero among the first four bytes sends the file to the level four reader; otherwise
		// the header must match one of the two signatures below or an IOException is thrown.
		if(a != 0 && b != 0 && c != 0 && d != 0)
		{
			// For the first signature only the eighth byte is kept: one specific value selects the
			// level five reader, and any other value falls through to the HDF reader.
			if(a == 77 && b == 65 && c == 84 && d == 76)
			{
				inStream.readByte();
				inStream.readByte();
				inStream.readByte();
				byte version = inStream.readByte();
				// Rewinding to byte 0 lets each format reader parse the header itself.
				inStream.seek(0);
				if(version == 0x35)
				{
					levelFiveRead();
				}
				else
				{
					hdfRead();
				}
			}
			else if(b == 72 && c == 68 && d == 70)
			{
				inStream.seek(0);
				hdfRead();
			}
			else
			{
				throw new IOException("Unrecognized MAT file format: " + path);
			}
		}
		else
		{
			inStream.seek(0);
			levelFourRead();
		}
		// Must run after a format reader has filled variables, since it compares their shapes.
		guessVariableTranspose();

	}

	@Override
	public void cleanUpChild()
	{
		super.cleanUpChild();
		if(variables != null)
		{
			for(AbstractVariable v : variables)
			{
				v.cleanUp();
			}
			variables.clear();
		}

	}

	@Override
	public void close()
	{
		reader.close();

	}

	@Override
	public int getDataType()
	{
		return reader.getDataType();
	}

	/**
	 * When variables are treated as layers and there are several layers, the global layer index
	 * becomes a pair (position in selectedIndices, layer inside that variable) and row and col are
	 * used as is. Otherwise the base class maps row and col to a variable, and the position inside
	 * it is read back from the shared currentVarRow and currentVarColumn fields. A cell outside
	 * every variable yields 0.
	 */
	@Override
	public double getDouble(int row, int col, int layer)
	{
		AbstractVariable var = null;
		if(treatVariablesAsLayers && getLayerCount() > 1)
		{
			int[] varLayer = getVariableIndexContainingLayer(layer);
			var = getVariable(selectedIndices[varLayer[0]]);
			layer = varLayer[1];
			currentVarRow = row;
			currentVarColumn = col;
		}
		else
		{
			var = getVariableAt(row, col);
		}
		if(var == null)
		{
			return 0;
		}
		return var.getDouble(currentVarRow, currentVarColumn, layer);
	}

	/**
	 * Same variable resolution as the plain getDouble, but a miss marks the reusable value as an
	 * error instead of returning 0.
	 */
	@Override
	public FastDecimal getDouble(int row, int col, int layer, FastDecimal reusable)
	{

		AbstractVariable var = null;
		if(treatVariablesAsLayers && getLayerCount() > 1)
		{
			int[] varLayer = getVariableIndexContainingLayer(layer);
			var = getVariable(selectedIndices[varLayer[0]]);
			layer = varLayer[1];
			currentVarRow = row;
			currentVarColumn = col;
		}
		else
		{
			var = getVariableAt(row, col);
		}
		if(var == null)
		{
			reusable.error();
			return reusable;
		}
		return var.getDouble(currentVarRow, currentVarColumn, layer, reusable);

	}

	public String getFileDescription()
	{
		return "";
	}

	/**
	 * Uses only the row and column mapping, never the variables-as-layers path that getDouble
	 * takes.
	 */
	@Override
	public String getString(int row, int col, int layer)
	{
		AbstractVariable var = getVariableAt(row, col);
		if(var == null)
		{
			return "";
		}
		return var.getString(currentVarRow, currentVarColumn, layer);
	}

	@Override
	public int getVariableColumnCount(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return 0;
		}
		return var.getColumnCount();
	}

	@Override
	public int getVariableCount()
	{
		return variables.size();
	}

	@Override
	public int getVariableLayerCount(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return 0;
		}
		return var.getLayerCount();
	}

	@Override
	public String getVariableName(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return "N/A";
		}
		return var.getName();
	}

	@Override
	public int getVariableRowCount(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return 0;
		}
		return var.getRowCount();
	}

	@Override
	public String getVariableTypeName(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return "N/A";
		}
		return var.getTypeName();
	}

	@Override
	public boolean isData(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return false;
		}
		return var.isData();

	}

	@Override
	public boolean isHdf5()
	{
		return false;
	}

	@Override
	public boolean isTransposed(int varIndex)
	{
		AbstractVariable var = getVariable(varIndex);
		if(var == null)
		{
			return false;
		}
		return var.isTransposed();
	}

	@Override
	public boolean readFile()
	{
		return false;
	}

	/**
	 * Returns the last list index, which is -1 when no variables were read.
	 */
	@Override
	public int getMaxVariableIndex()
	{
		return variables.size() - 1;
	}

	@Override
	public void setTransposed(int index, boolean val)
	{
		AbstractVariable var = getVariable(index);
		if(var == null)
		{
			return;
		}
		var.setTransposed(val);

	}



	private AbstractVariable getVariable(int varIndex)
	{
		if(varIndex < 0 || varIndex >= variables.size())
		{
			return null;
		}
		return variables.get(varIndex);
	}

	private AbstractVariable getVariableAt(int row, int col)
	{
		int varIndex = getVariableIndexAt(row, col);
		if(varIndex == -1)
		{
			return null;
		}
		return getVariable(varIndex);
	}

	/**
	 * The candidate starts as the first data variable and is replaced by any later data variable
	 * with more rows or more columns, so the choice depends on list order: after 100x3, a 50x4
	 * variable still wins because it has more columns.
	 */
	private final void guessVariableTranspose()
	{
		AbstractVariable candidate = null;
		for(AbstractVariable var : variables)
		{
			if(var.isData() && (candidate == null || var.getRowCount() > candidate.getRowCount() || var.getColumnCount() > candidate.getColumnCount()))
			{
				candidate = var;
			}
		}
		if(candidate == null)
		{
			return;
		}
		int rows = candidate.getRowCount();
		int columns = candidate.getColumnCount();

		for(AbstractVariable var : variables)
		{
			int candRows = var.getRowCount();
			int candCols = var.getColumnCount();
			// A variable is flagged only when both its dimensions differ from the candidate's and
			// one of them matches the candidate's opposite dimension. With a 100x3 candidate,
			// 3x100 and 5x100 are flagged, while 100x1 is not because its row count matches; the
			// candidate itself is never flagged.
			if(candRows != rows && candCols != columns && ((candCols == rows || candRows == columns)))
			{
				var.setTransposed(true);
			}
		}

	}

	/**
	 * Each of the three format paths stores its reader in the field and lets it append directly to
	 * the shared variables list.
	 */
	private final void hdfRead() throws IOException
	{
		reader = new HdfReader(inStream);
		reader.getVariables(variables);
	}

	private final void levelFiveRead() throws IOException
	{
		reader = new LevelFiveReader(inStream);
		reader.getVariables(variables);
	}

	private final void levelFourRead() throws IOException
	{
		reader = new LevelFourReader(inStream);
		reader.getVariables(variables);
	}





}
