/*
 * Exposes the datasets of an HDF file as variables using the HDF object library rather than the
 * inherited byte stream. The constructor opens the file by its path and fetches the root group,
 * and getVariables walks the groups recursively, wrapping each dataset in an HdfVariable. An
 * HdfVariable maps dimensions shaped [layers, columns, rows], [columns, rows] or [rows] onto its
 * counts and reads values block by block. A cell outside the current block moves the dataset's
 * selection to the aligned block containing that cell and reads it. Read failures are reported and
 * give null, which getDouble turns into 0.
 */
package se.telsatia.map.dataimport.mat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;

public class HdfReader extends AbstractReader
{
	private static final Logger logger = LoggerFactory.getLogger(HdfReader.class);

	private class HdfVariable extends AbstractVariable
	{
		private Dataset data = null;
		private long[] readPosition;
		private long[] cacheSize;
		private long[] cacheWantedSize;
		private long[] fullSize;
		private Object dataCache;

		public HdfVariable(final Dataset data)
		{
			super();
			this.data = data;
			if (data != null)
			{
				data.init();
				// For a path such as /a/b/ and name x this gives a.b.x.
				name = data.getPath().substring(1).replace('/', '.') + data.getName();
				fullSize = data.getDims();
				if (fullSize != null)
				{
					if (fullSize.length > 2)
					{
						layerCount = (int) fullSize[0];
						columnCount = (int) fullSize[1];
						rowCount = (int) fullSize[2];
					} else if (fullSize.length > 1)
					{
						columnCount = (int) fullSize[0];
						rowCount = (int) fullSize[1];
					} else if (fullSize.length > 0)
					{
						columnCount = 1;
						rowCount = (int) fullSize[0];
					}
				}
				// cacheSize and readPosition are the dataset's selected-size and start arrays, so
				// writing into them sets the block that data.read returns.
				cacheSize = data.getSelectedDims();
				cacheWantedSize = new long[cacheSize.length];
				// Optimize for a 100x100 cache as default
				for (int i = 0; i < cacheSize.length; i++)
				{
					// Each dimension is capped at 100, so a two-dimensional block holds at most
					// 100x100 values.
					cacheSize[i] = Math.min(100, fullSize[i]);
					cacheWantedSize[i] = cacheSize[i];
				}
				// Optimize for a single layer as default
				if (cacheSize.length > 2)
				{
					// Three-dimensional datasets read a single layer per block.
					cacheSize[0] = 1;
					cacheWantedSize[0] = 1;
				}
				readPosition = data.getStartDims();
			}
		}

		@Override
		public double getDouble(final int row, final int col, final int layer)
		{
			Object o = getValue(row, col, layer);
			if (o instanceof Number)
				return ((Number) o).doubleValue();
			return 0;
		}

		@Override
		public String getString(final int row, final int col, final int layer)
		{
			return String.valueOf(getValue(row, col, layer));
		}

		@Override
		public String getTypeName()
		{
			if (data == null)
				return "N/A";
			return String.valueOf(data.getDatatype());
		}

		@Override
		public boolean isData()
		{
			return data != null;
		}

		@Override
		protected void cleanUpChild()
		{

		}

		private Object getValue(final int row, final int col, final int layer)
		{
			int r = row;
			int c = col;
			// Transposed cells swap row and column before being mapped onto the dataset.
			if (isTransposed())
			{
				r = col;
				c = row;
			}
			try
			{
				long startCol = 0;
				long stopCol = 0;
				long startRow = 0;
				long stopRow = 0;
				long cacheLayer = 0;
				if (readPosition.length > 2)
				{
					// Dataset has dimension [layers, columns, rows]
					cacheLayer = readPosition[0];
					startCol = readPosition[1];
					stopCol = startCol + cacheSize[1] - 1;
					startRow = readPosition[2];
					stopRow = startRow + cacheSize[2] - 1;
				} else if (readPosition.length > 1)
				{
					// Dataset has dimension [columns, rows]
					startCol = readPosition[0];
					stopCol = startCol + cacheSize[0] - 1;
					startRow = readPosition[1];
					stopRow = startRow + cacheSize[1] - 1;
				} else if (readPosition.length > 0)
				{
					// Dataset has dimension [rows]
					startRow = readPosition[0];
					stopRow = startRow + cacheSize[0] - 1;
				}
				// The block is reread only on the first call, on a different layer, or when the
				// cell lies outside it.
				if (dataCache == null || layer != cacheLayer || r < startRow || r > stopRow || c < startCol || c > stopCol)
				{
					if (readPosition.length > 2)
					{
						// Blocks are aligned to multiples of the wanted size and cut at the
						// dataset edge; c = 250 with width 100 and 230 columns gives columns 200
						// to 229, so cacheSize becomes 30.
						startCol = c - (c % cacheWantedSize[1]);
						stopCol = Math.min(startCol + cacheWantedSize[1], fullSize[1]) - 1;
						cacheSize[1] = Math.min(cacheWantedSize[1], (stopCol - startCol) + 1);

						startRow = r - (r % cacheWantedSize[2]);
						stopRow = Math.min(startRow + cacheWantedSize[2], fullSize[2]) - 1;
						cacheSize[2] = Math.min(cacheWantedSize[2], (stopRow - startRow) + 1);

						// Move read position
						readPosition[0] = layer;
						readPosition[1] = startCol;
						readPosition[2] = startRow;
					} else if (readPosition.length > 1)
					{
						startCol = c - (c % cacheWantedSize[0]);
						stopCol = Math.min(startCol + cacheWantedSize[0], fullSize[0]) - 1;
						cacheSize[0] = Math.min(cacheWantedSize[0], (stopCol - startCol) + 1);

						startRow = r - (r % cacheWantedSize[1]);
						stopRow = Math.min(startRow + cacheWantedSize[1], fullSize[1]) - 1;
						cacheSize[1] = Math.min(cacheWantedSize[1], (stopRow - startRow) + 1);

						// Move read position
						readPosition[0] = startCol;
						readPosition[1] = startRow;
					} else if (readPosition.length > 0)
					{
						startRow = r - (r % cacheWantedSize[0]);
						stopRow = Math.min(startRow + cacheWantedSize[0], fullSize[0]) - 1;
						cacheSize[0] = Math.min(cacheWantedSize[0], (stopRow - startRow) + 1);

						readPosition[0] = startRow;
					}
					dataCache = data.read(); // Actually read
				}

				// Rows vary fastest within the block; with a block at rows 200 to 299 and columns
				// 0 onward, cell (205, 3) is element 5 + 3 * 100 = 305.
				int currentPos = (int) ((r - startRow) + ((c - startCol) * (stopRow - startRow + 1)));
				// The value comes back boxed; arrays of other element types give null.
				if (dataCache instanceof double[])
					return ((double[]) dataCache)[currentPos];
				if (dataCache instanceof float[])
					return ((float[]) dataCache)[currentPos];
				if (dataCache instanceof int[])
					return ((int[]) dataCache)[currentPos];
				if (dataCache instanceof long[])
					return ((long[]) dataCache)[currentPos];
				if (dataCache instanceof short[])
					return ((short[]) dataCache)[currentPos];
				if (dataCache instanceof byte[])
					return ((byte[]) dataCache)[currentPos];
				if (dataCache instanceof String[])
					return ((String[]) dataCache)[currentPos];
			} catch (Exception e)
			{
				// Failures are reported and fall through to null, so getDouble yields 0 and
				// getString yields "null".
				ErrorHandler.logAndReportException(e);
			}
			return null;
		}
	}

	private Group root = null;
	private FileFormat file = null;

	/**
	 * Creates a new instance of HdfReader.
	 */
	public HdfReader(final RandomInputStream inStream) throws IOException
	{
		super(inStream);
		try
		{
			// A file the library cannot open leaves file and root null. The constructor then
			// throws an IOException instead of returning a reader without a root.
			file = FileFormat.getInstance(inStream.getFile().getPath());
		} catch (Exception e)
		{
			throw new IOException("Cannot open file", e);
		}
		if (file == null)
		{
			logger.error("Cannot open file");
			throw new IOException("Cannot open file");
		}

		try
		{
			file.open();
			// The root node's user object is the file's root group, which getVariables walks.
			root = (Group) ((DefaultMutableTreeNode) file.getRootNode()).getUserObject();
		} catch (Exception ex)
		{
			logger.error("Cannot open file");
			throw new IOException("Cannot open file", ex);
		}
	}

	@Override
	public void close()
	{
		try
		{
			// A failure to close is only logged.
			if (file != null)
				file.close();
		} catch (Exception e)
		{
			logger.error("Cannot close file");
		}
	}

	@Override
	public void getVariables(final ArrayList<AbstractVariable> vars) throws IOException
	{
		getVariables(root, vars);
	}

	private void getVariables(final Group root, final ArrayList<AbstractVariable> vars) throws IOException
	{
		// Depth first in member order: datasets of a subgroup are added where that subgroup
		// appears.
		List<?> rootMembers = root.getMemberList();
		for (Object obj : rootMembers)
		{
			if (obj instanceof Dataset)
				vars.add(new HdfVariable((Dataset) obj));
			else if (obj instanceof Group)
			{
				getVariables((Group) obj, vars);
			}
		}
	}
}
