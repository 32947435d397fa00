/*
 * Stands in for ncsa.hdf.object.Group of the HDF-Java object library (not served by any
 * registry): an HDF5 group whose members are its data sets and groups. The members are listed by
 * the HDF5 library ch.systemsx.cisd.hdf5 (jhdf5).
 */
package ncsa.hdf.object;

import java.util.ArrayList;
import java.util.List;

import ch.systemsx.cisd.hdf5.HDF5LinkInformation;
import ch.systemsx.cisd.hdf5.IHDF5Reader;

public class Group {
	private final IHDF5Reader reader;
	private final String fullPath;
	private final String name;

	Group(IHDF5Reader reader, String fullPath, String name) {
		this.reader = reader;
		this.fullPath = fullPath;
		this.name = name;
	}

	/**
	 * The data sets (Dataset) and groups (Group) in this group; other objects are left out.
	 */
	public List<Object> getMemberList() {
		List<Object> members = new ArrayList<Object>();
		for (HDF5LinkInformation link : reader.object().getGroupMemberInformation(fullPath, true)) {
			String parent = fullPath.endsWith("/") ? fullPath : fullPath + "/";
			if (link.isDataSet()) {
				members.add(new Dataset(reader, link.getPath(), parent, link.getName()));
			} else if (link.isGroup()) {
				members.add(new Group(reader, link.getPath(), link.getName()));
			}
		}
		return members;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
