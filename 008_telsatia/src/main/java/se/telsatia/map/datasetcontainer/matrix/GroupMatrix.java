package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeManager;

/**
 * Matrix whose rows are groups: besides its values each row keeps the indices of the samples
 * that make up the group.
 */
public class GroupMatrix extends MVmatrix {
	private int[][] groups;
	private final int groupId;

	public GroupMatrix(int n, int k, int groupId) {
		super(n, k);
		this.groupId = groupId;
		this.groups = new int[n][];
	}

	public GroupMatrix(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
		this.groupId = property.getPropertyInt("groupid", 0);
		// Missing groups load as an empty array, and getGroup gives empty sets for those rows.
		this.groups = property.getPropertyIntArray2d("groups", new int[0][]);
	}

	/**
	 * Sets the sample indices of the group in the row.
	 */
	public void setGroup(int row, int[] members) {
		if (row >= groups.length) {
			// The array grows to at least getN() rows. For example, row 7 in a matrix of 5 rows
			// grows it to 8.
			groups = Arrays.copyOf(groups, Math.max(row + 1, getN()));
		}
		groups[row] = members;
	}

	/**
	 * The sample indices of the group in the row; empty when none are set.
	 */
	public int[] getGroup(int row) {
		if (row >= 0 && row < groups.length && groups[row] != null) {
			return groups[row];
		}
		return new int[0];
	}

	/**
	 * The sorted sample indices of the groups in the rows; all rows when nref is null.
	 */
	@Override
	public int[] getGroup(int[] nref) {
		TreeSet<Integer> members = new TreeSet<Integer>();
		// With a null nref, all rows of the groups array are used, not getN(). The TreeSet sorts
		// and removes duplicate members.
		int count = nref != null ? nref.length : groups.length;
		for (int i = 0; i < count; i++) {
			for (int member : getGroup(nref != null ? nref[i] : i)) {
				members.add(member);
			}
		}
		int[] result = new int[members.size()];
		int pos = 0;
		for (Integer member : members) {
			result[pos++] = member;
		}
		return result;
	}

	@Override
	public int getGroupID() {
		int id = super.getGroupID();
		// A nonzero ID from the superclass wins over the one given at construction.
		return id != 0 ? id : groupId;
	}

	/**
	 * The groups follow their rows; deleteNrefs maps each old row to the number of rows removed
	 * before it, or -1 for a removed row (see Case.createIndex).
	 */
	@Override
	public void deleteData(int[] deleteNrefs, int[] deleteKrefs) {
		if (deleteNrefs != null) {
			int[][] kept = new int[groups.length][];
			int count = 0;
			// The last entry of deleteNrefs is not a row. For example, {0, -1, 1, 1, x} keeps rows
			// 0, 2 and 3 as 0, 1 and 2, and count becomes 3.
			for (int i = 0; i < groups.length && i < deleteNrefs.length - 1; i++) {
				if (deleteNrefs[i] >= 0) {
					kept[i - deleteNrefs[i]] = groups[i];
					count = i - deleteNrefs[i] + 1;
				}
			}
			groups = Arrays.copyOf(kept, count);
		}
		super.deleteData(deleteNrefs, deleteKrefs);
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.GROUPMATRIX;
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyInt("groupid", groupId);
		int[][] saved = new int[groups.length][];
		for (int i = 0; i < groups.length; i++) {
			// Rows without a group are saved as empty arrays, not null.
			saved[i] = getGroup(i);
		}
		out.writePropertyIntArray("groups", saved);
	}
}
