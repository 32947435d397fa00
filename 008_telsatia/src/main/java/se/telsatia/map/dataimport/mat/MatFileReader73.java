/*
 * Reads every dataset of an HDF5-based file through the JHDF5 library and exposes each dataset as
 * a variable with rows, columns and layers. The constructor only records the file, and readFile
 * must run before any other call. readFile opens the HDF5 reader, walks the group tree from the
 * root and wraps each dataset in Hdf5DataWrapper, which loads the whole dataset into a flat double
 * array. Along the way it records wavelengths found in attributes and the dataset with the most
 * cells. Per-index accessors index the list directly, so an index out of range throws, and cell
 * reads resolve variables through the same base-class row and column mapping as the other MAT
 * reader.
 */
package se.telsatia.map.dataimport.mat;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.HDF5LinkInformation;
import ch.systemsx.cisd.hdf5.IHDF5Reader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ch.systemsx.cisd.hdf5.exceptions.HDF5FileNotFoundException;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.dataimport.FastDecimal;

public class MatFileReader73 extends AbstractMatReader
{
	/**
	 * As an inner class it uses the outer hdfReader, so wrappers can only be built and loaded
	 * while that reader is open.
	 */
	private class Hdf5DataWrapper extends AbstractVariable
	{
		private final HDF5LinkInformation	linkInfo;
		private double[]					dataCache;
		private boolean						transposed;

		public Hdf5DataWrapper(HDF5LinkInformation link)
		{
			linkInfo = link;
			// HDF5 dimension order is reversed here: dims [3, 200, 100] gives 100 rows, 200
			// columns and 3 layers. A two-dimensional set takes rows from dims[1], and any other
			// rank becomes a single column of dims[0] rows; each size is cast from long to int.
			long[] dims = hdfReader.getDataSetInformation(link.getPath()).getDimensions();
			if(dims.length == 3)
			{
				// The HDF5 dimensions are in reverse order compared to rows, columns and layers
				rowCount = (int)dims[2];
				columnCount = (int)dims[1];
				layerCount = (int)dims[0];

			}
			else if(dims.length == 2)
			{
				rowCount = (int)dims[1];
				columnCount = (int)dims[0];
			}
			else
			{
				rowCount = (int)dims[0];
				columnCount = 1;
			}
			name = link.getName();
		}

		public void clearCache()
		{
			dataCache = null;
		}

		@Override
		public String getTypeName()
		{
			return null;
		}

		@Override
		public boolean isData()
		{
			return true;
		}

		@Override
		public boolean isTransposed()
		{
			return transposed;
		}

		@Override
		public void setTransposed(boolean v)
		{
			transposed = v;
		}

		@Override
		protected void cleanUpChild()
		{
			dataCache = null;

		}

		@Override
		double getDouble(int row, int col, int layer)
		{
			return dataCache[getIndex(row, col, layer)];
		}

		@Override
		String getString(int row, int col, int layer)
		{
			return null;
		}

		/**
		 * Column-major flat layout in which row varies fastest, then column, then layer. With 100
		 * rows and 200 columns, (row 5, col 2, layer 1) maps to 1*20000 + 2*100 + 5 = 20205.
		 */
		private int getIndex(int row, int col, int layer)
		{
			return layer * rowCount * columnCount + col * rowCount + row;
		}

		private double getValue(int row, int col, int layer)
		{
			int index = getIndex(row, col, layer);
			return dataCache[index];
		}

		/**
		 * Loads the entire dataset as doubles; if the read fails for any reason, the cache becomes
		 * a zero-filled array of rows*columns*layers, so later reads return 0 instead of failing.
		 */
		private double[] setCache()
		{
			try
			{
				dataCache = hdfReader.readDoubleArray(linkInfo.getPath());
			}
			catch(Exception e)
			{
				dataCache = new double[rowCount * columnCount * layerCount];
			}
			return dataCache;
		}

		public HDF5LinkInformation getLinkInfo()
		{
			return linkInfo;
		}

		/**
		 * Looks for an attribute whose trimmed string value equals "Wavelength" ignoring case,
		 * strips " Name" from that attribute's name and reads the attribute so named as a double
		 * array. Attributes that are not strings throw and are skipped. If no attribute matches, a
		 * dataset whose name is "wavelength" returns its own cache, which requires setCache to
		 * have run first.
		 */
		public double[] findWavelengths()
		{
			for(String attName : hdfReader.object().getAttributeNames(linkInfo.getPath()))
			{
				try
				{
					String val = hdfReader.string().getAttr(linkInfo.getPath(), attName);
					if(!"Wavelength".equalsIgnoreCase(val.trim()))
					{
						continue;
					}
					val = attName.replace(" Name", "");
					double[] res = hdfReader.float64().getArrayAttr(linkInfo.getPath(), val);
					return res;

				}
				catch(Exception e)
				{
					// Attribute could not be read as expected, try the next one
				}
			}
			if(linkInfo.getName().equalsIgnoreCase("wavelength"))
			{
				return dataCache;
			}

			return null;
		}
	}

	private final File file;
	private final List<Hdf5DataWrapper>	variables	= new ArrayList<Hdf5DataWrapper>();
	private IHDF5Reader	hdfReader;
	/**
	 * readFile stores 5 here, and getDataType maps it to a type code.
	 */
	private int	maximumformatbytesize;
	private double[] wavelengths;
	/**
	 * The dataset with the largest rows*columns*layers product; ties keep the earlier one.
	 */
	private Hdf5DataWrapper maxVariable;

	public MatFileReader73(String filePath)
	{
		path = filePath;
		file = new File(path);
	}

	@Override
	public void cleanUpChild()
	{
		super.cleanUpChild();
		hdfReader.close();
		for(Hdf5DataWrapper v : variables)
		{
			v.clearCache();
		}
	}

	@Override
	public void close()
	{
		if(hdfReader != null)
		{
			hdfReader.close();
			hdfReader = null;
		}
	}

	/**
	 * The value 5 stored by readFile matches no case, so after a successful read the default
	 * branch returns 4.
	 */
	@Override
	public int getDataType()
	{
		switch(maximumformatbytesize)
		{
			case 1 :
				return 0;
			case 2 :
				return 1;
			case 4 :
				return 4;
			case 8 :
				return 5;
			default :
				return 4;
		}
	}

	@Override
	public double getDouble(int row, int col, int layer)
	{
		Hdf5DataWrapper var = null;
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
		return getLocalDouble(var, currentVarRow, currentVarColumn, layer);
	}

	@Override
	public FastDecimal getDouble(int row, int col, int layer, FastDecimal reusable)
	{
		Hdf5DataWrapper var = null;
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

	/**
	 * Layer names become formatted wavelength values when an array was found and the index falls
	 * inside it; otherwise the base naming is used.
	 */
	@Override
	public String getLayerName(int index)
	{
		if(wavelengths != null && index < wavelengths.length)
		{
			return NiceDataFormat.toString(wavelengths[index]);
		}
		return super.getLayerName(index);
	}

	/**
	 * Ignores which variable a value came from and checks only whether variable 0 is data.
	 */
	public FastDecimal getFastDecimal(double v, FastDecimal fd)
	{
		if(!isData(0))
		{
			fd.error();
			return fd;
		}
		fd.setValue(v);
		return fd;

	}

	@Override
	public String getString(int row, int col, int layer)
	{
		return String.valueOf(getDouble(row, col, layer));
	}

	@Override
	public int getVariableColumnCount(int varIndex)
	{
		return variables.get(varIndex).getColumnCount();
	}

	@Override
	public int getVariableCount()
	{
		return variables.size();
	}

	@Override
	public int getVariableLayerCount(int varIndex)
	{
		return variables.get(varIndex).getLayerCount();
	}

	@Override
	public String getVariableName(int varIndex)
	{
		return variables.get(varIndex).getName();
	}

	@Override
	public int getVariableRowCount(int varIndex)
	{
		return variables.get(varIndex).getRowCount();
	}

	@Override
	public String getVariableTypeName(int varIndex)
	{
		return variables.get(varIndex).getLinkInfo().getType().name();
	}

	/**
	 * A dataset counts as data when its type information reports a data class; the lookup goes to
	 * the file each time, so hdfReader must still be open.
	 */
	@Override
	public boolean isData(int varIndex)
	{
		return hdfReader.getDataSetInformation(variables.get(varIndex).getLinkInfo().getPath()).getTypeInformation().getDataClass() != null;
	}

	@Override
	public boolean isHdf5()
	{
		return true;
	}

	@Override
	public boolean isTransposed(int varIndex)
	{
		return variables.get(varIndex).isTransposed();
	}

	/**
	 * Returns the list position of the largest dataset, or 0 when readFile recorded none.
	 */
	@Override
	public int getMaxVariableIndex()
	{
		if(maxVariable != null)
		{
			return variables.indexOf(maxVariable);
		}
		return 0;
	}

	/**
	 * Returns false only when the file is not found. Any other exception is printed and still
	 * returns true, and the variables added before the failure stay in the list.
	 */
	@Override
	public boolean readFile()
	{
		int cellCountMax = 0;
		maxVariable = null;
		try
		{
			hdfReader = HDF5Factory.openForReading(file.getAbsolutePath());
			for(HDF5LinkInformation link : findDatasetsInGroup("/"))
			{
				Hdf5DataWrapper variable = new Hdf5DataWrapper(link);
				variables.add(variable);
				// Every dataset is loaded in full as soon as it is found, so all datasets are held
				// in memory at once. Wavelengths from a later dataset overwrite those from an
				// earlier one.
				variable.setCache();
                double[] wrl = variable.findWavelengths();
                if (wrl != null) {
                    wavelengths = wrl;
                }
                int cellCount = variable.getColumnCount() * variable.getRowCount() * variable.getLayerCount();
				if(cellCount > cellCountMax)
				{
					cellCountMax = cellCount;
					maxVariable = variable;
				}
			}
			maximumformatbytesize = 5;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return !(e instanceof HDF5FileNotFoundException);
		}

		return true;
	}

	/**
	 * Depth-first: datasets are listed in group-member order, and a subgroup's datasets are
	 * inserted where the subgroup appears.
	 */
	private List<HDF5LinkInformation> findDatasetsInGroup(String path)
	{
		List<HDF5LinkInformation> result = new ArrayList<HDF5LinkInformation>();
		List<HDF5LinkInformation> children = hdfReader.object().getGroupMemberInformation(path, true);
		for(HDF5LinkInformation hdf5LinkInformation : children)
		{
			String childPath = hdf5LinkInformation.getPath();
			if(hdfReader.object().isDataSet(childPath))
			{
				result.add(hdf5LinkInformation);
			}
			else if(hdfReader.object().isGroup(childPath))
			{
				result.addAll(findDatasetsInGroup(childPath));
			}
		}
		return result;
	}

	@Override
	public void setTransposed(int index, boolean val)
	{
		variables.get(index).setTransposed(val);

	}

	private double getLocalDouble(Hdf5DataWrapper var, int row, int col, int layer)
	{
		return var.getValue(row, col, layer);
	}

	private Hdf5DataWrapper getVariable(int varIndex)
	{
		return variables.get(varIndex);
	}

	private Hdf5DataWrapper getVariableAt(int row, int col)
	{
		int varIndex = getVariableIndexAt(row, col);
		if(varIndex == -1)
		{
			return null;
		}
		return getVariable(varIndex);
	}

	/**
	 * Opens a fixed path and prints each dataset's rows, columns and layers, plus the first
	 * wavelength if any was found.
	 */
	public static void main(String[] args)
	{
		MatFileReader73 mfr = new MatFileReader73("C:\\TestData\\H5\\NEONDSImagingSpectrometerData.h5");
		mfr.readFile();
		System.out.println(mfr.variables.size());
		for(Hdf5DataWrapper var : mfr.variables)
		{
			System.out.println(var.rowCount + ", " + var.columnCount + ", " + var.layerCount);
		}
		if(mfr.wavelengths != null)
		{
			System.out.println("Wavelength:" + mfr.wavelengths[0]);
		}

	}


}
