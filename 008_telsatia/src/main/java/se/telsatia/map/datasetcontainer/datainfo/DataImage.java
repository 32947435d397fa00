/*
 * Group of image-resource columns, created through createInnerColumn. addValue stores nothing, so
 * addDescription only lengthens the columns. The group always reports itself as tableable,
 * although the constructor passes false.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class DataImage extends DataGroupValues<InnerColumnImageResource> {

	public DataImage(int rows) {
		super(rows, false);
	}

	public DataImage(RandomInputStream stream, MapProperty prop)
			throws IOException {
		super(stream, prop);
	}

	/**
	 * Values are ignored; rows added by addDescription stay as the column leaves them.
	 */
	@Override
	public void addValue(InnerColumnImageResource column, int aRow,
			String value, boolean isDirty) {
	}

	@Override
	public InnerColumnImageResource createInnerColumn(String title,
			CellIdentifierModel ciModel, int rows) {
		return new InnerColumnImageResource(title, this, ciModel, rows);
	}

	@Override
	public byte getTreeType() {
		return 12;
	}

	@Override
	public boolean isTableble() {
		return true;
	}

	@Override
	public String toString() {
		return "Identifiers (" + nodeID + ")";
	}

	@Override
	protected DataGroupValues<InnerColumnImageResource> cloneThis() {
		// A new group with the same row count and no columns; the base cloneThis fills it.
		return new DataImage(getRows());
	}

}
