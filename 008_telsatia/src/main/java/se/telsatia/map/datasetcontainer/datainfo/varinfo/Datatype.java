/*
 * Holds the per-variable data type as a group of type columns under tree type 6, the same number
 * VariablesInfo uses when it adds its default Datatype column. Values offered through addValue are
 * dropped, so addValue never fills these columns.
 */
package se.telsatia.map.datasetcontainer.datainfo.varinfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnType;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class Datatype extends DataGroupValues<InnerColumnType> {
	
	public Datatype(int rows) {
		super(rows, true);
	}
	
	public Datatype(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}

	@Override
	public byte getTreeType() {
		return 6;
	}
	
	@Override
	public String toString() {
		return "Datatype";
	}

	@Override
	public void addValue(InnerColumnType column, int pos, String data,
			boolean descArray) {
		// Ignore this
	}
	
	@Override
	protected DataGroupValues<InnerColumnType> cloneThis() {
		// Cloning yields a fresh group with the same row count only.
		return new Datatype(getRows());
	}

	@Override
	public InnerColumnType createInnerColumn(String columnName, CellIdentifierModel editorModel, int row) {
		return new InnerColumnType(columnName, this, editorModel, row);
	}
}
