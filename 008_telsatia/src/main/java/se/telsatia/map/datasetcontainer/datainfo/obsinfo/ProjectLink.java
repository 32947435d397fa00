/*
 * Defines a group of free-text string columns shown in the tree as a project link, labelled with
 * its node id. Each value is stored exactly as given, and the group can be loaded from a stream or
 * built empty for a row count.
 */
package se.telsatia.map.datasetcontainer.datainfo.obsinfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ProjectLink extends DataGroupValues<InnerColumnString> {
	
	/**
	 * @param rows
	 *            the number of columns for this data
	 */
	public ProjectLink(int rows) {
		super(rows, false);
	}
	public ProjectLink(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}
		
	
	/**
	 * Builds a string column with no editor model and row -1, attaches it to this group and
	 * returns it so the caller can fill it.
	 */
	public InnerColumnString addStringColumn(String name) {
		InnerColumnString col = new InnerColumnString(toString(), this, null, -1);
		addColumn(col);
		return col;
	}
	
	@Override
	public byte getTreeType() {
		return 13;
	}
	
	@Override
	public String toString() {
		return "Project Link (" + nodeID + ")";
	}

	@Override
	public void addValue(InnerColumnString column, int pos, String data,
			boolean descArray) {
		column.setValue(pos, data);
	}
	
	@Override
	public InnerColumnString createInnerColumn(String columnName, CellIdentifierModel editorModel, int row) {
		return new InnerColumnString(columnName, this, editorModel, row);
	}

	@Override
	protected DataGroupValues<InnerColumnString> cloneThis() {
		return new ProjectLink(getRows());
	}

}
