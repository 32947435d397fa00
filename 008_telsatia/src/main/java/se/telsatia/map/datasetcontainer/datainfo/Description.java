/*
 * Group of string identifier columns. addValue writes each value straight into its column, so
 * addDescription fills the new rows. The group reports tree type 0, and its label shows the node
 * id when one exists.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class Description extends DataGroupValues<InnerColumnString> {
	public Description(int rows) {
		super(rows, false);
	}

	public Description(RandomInputStream stream, MapProperty prop)
			throws IOException {
		super(stream, prop);
	}

	/**
	 * Same as createInnerColumn with no model and -1 rows, but the column is also appended,
	 * becoming primary if none exists.
	 */
	public InnerColumnString addStringColumn(String title) {
		InnerColumnString toReturn = new InnerColumnString(title, this,
				null, -1);
		addColumn(toReturn);
		return toReturn;
	}

	@Override
	public void addValue(InnerColumnString column, int aRow,
			String value, boolean isDirty) {
		column.setValue(aRow, value);
	}

	@Override
	public InnerColumnString createInnerColumn(String title,
			CellIdentifierModel ciModel, int rows) {
		return new InnerColumnString(title, this, ciModel, rows);
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	@Override
	public String toString() {
		// Without a node id the label is just "Identifiers".
		if (nodeID!=null)
			return "Identifiers (" + nodeID + ")";
		return "Identifiers";
	}

	@Override
	protected DataGroupValues<InnerColumnString> cloneThis() {
		// A new group with the same row count and no columns; the base cloneThis adds the column
		// copies.
		return new Description(getRows());
	}
}
