/*
 * Stands in for ncsa.hdf.object.FileFormat of the HDF-Java object library (not served by any
 * registry): an HDF5 file opened for reading, whose root group is the user object of the root
 * tree node. The reading is handed on to the HDF5 library ch.systemsx.cisd.hdf5 (jhdf5).
 */
package ncsa.hdf.object;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.IHDF5Reader;

public class FileFormat {
	private final String path;
	private IHDF5Reader reader;
	private DefaultMutableTreeNode rootNode;

	protected FileFormat(String path) {
		this.path = path;
	}

	/**
	 * The file at the path, or null when it is no HDF5 file.
	 */
	public static FileFormat getInstance(String path) {
		File file = new File(path);
		if (!file.isFile() || !HDF5Factory.isHDF5File(file)) {
			return null;
		}
		return new FileFormat(path);
	}

	/**
	 * Unlike the library's open, this returns no file identifier.
	 */
	public void open() throws Exception {
		if (reader == null) {
			reader = HDF5Factory.openForReading(path);
			rootNode = new DefaultMutableTreeNode(new Group(reader, "/", "/"));
		}
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	public void close() throws Exception {
		if (reader != null) {
			reader.close();
			reader = null;
			rootNode = null;
		}
	}
}
