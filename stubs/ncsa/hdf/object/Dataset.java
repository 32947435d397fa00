/*
 * Stands in for ncsa.hdf.object.Dataset of the HDF-Java object library (not served by any
 * registry): an HDF5 data set read block by block. The block read is the selection: it starts at
 * getStartDims() and has the size getSelectedDims(), both arrays the caller changes in place.
 * The values are read by the HDF5 library ch.systemsx.cisd.hdf5 (jhdf5), numbers as double[]
 * and text as String[], flattened with the last dimension varying fastest.
 */
package ncsa.hdf.object;

import java.util.Arrays;

import ch.systemsx.cisd.hdf5.HDF5DataClass;
import ch.systemsx.cisd.hdf5.HDF5DataSetInformation;
import ch.systemsx.cisd.hdf5.IHDF5Reader;

public class Dataset {
	private final IHDF5Reader reader;
	private final String fullPath;
	private final String path;
	private final String name;
	private HDF5DataSetInformation information;
	private long[] dims;
	private long[] selectedDims;
	private long[] startDims;

	Dataset(IHDF5Reader reader, String fullPath, String path, String name) {
		this.reader = reader;
		this.fullPath = fullPath;
		this.path = path;
		this.name = name;
	}

	/**
	 * Reads the size of the data set; the selection becomes the whole data set.
	 */
	public void init() {
		if (information == null) {
			information = reader.object().getDataSetInformation(fullPath);
			dims = information.getDimensions();
			selectedDims = dims.clone();
			startDims = new long[dims.length];
		}
	}

	/**
	 * The path of the group holding the data set, ending with "/".
	 */
	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long[] getDims() {
		init();
		return dims;
	}

	public long[] getSelectedDims() {
		init();
		return selectedDims;
	}

	public long[] getStartDims() {
		init();
		return startDims;
	}

	/**
	 * The type of the values, as text through toString().
	 */
	public Object getDatatype() {
		init();
		// Here this is jhdf5's type information rather than the HDF-Java Datatype object.
		return information.getTypeInformation();
	}

	/**
	 * Reads the selected block.
	 */
	public Object read() throws Exception {
		init();
		if (information.getTypeInformation().getDataClass() == HDF5DataClass.STRING) {
			// Text is read whole and the block cut out of it; only one dimension is supported.
			String[] all = reader.string().readArray(fullPath);
			int start = (int) startDims[0];
			return Arrays.copyOfRange(all, start, start + (int) selectedDims[0]);
		}
		int[] blockDims = new int[selectedDims.length];
		for (int i = 0; i < blockDims.length; i++) {
			blockDims[i] = (int) selectedDims[i];
		}
		return reader.float64().readMDArrayBlockWithOffset(fullPath, blockDims, startDims.clone()).getAsFlatArray();
	}

	@Override
	public String toString() {
		return name;
	}
}
