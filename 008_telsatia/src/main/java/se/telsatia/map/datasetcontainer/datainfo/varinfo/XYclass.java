/*
 * Flags each variable as X or Y using the include/exclude boolean group. VariablesInfo treats an
 * included entry as X and clears it for Y columns, writing it with setIncluded and reading it with
 * isIncluded.
 */
package se.telsatia.map.datasetcontainer.datainfo.varinfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanXY;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * The class containing XY booleans
 * 
 */
public class XYclass extends IncExclude {
	
	/**
	 * 
	 * @param rows the number of variables
	 */
	public XYclass(int rows) {
		super(rows);
	}
	
	public XYclass(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}

	@Override
	public byte getTreeType() {
		// Tree type 3 is the number VariablesInfo passes to getGroupColumnByType before casting
		// the result to XYclass, so changing it breaks those lookups.
		return 3;
	}
	
	@Override
	public String toString() {
		return "XY";
	}
	
	@Override
	public void addValue(InnerColumnBoolean column, int pos, String data,
			boolean descArray) {
		// Unused
	}
	
	@Override
	protected DataGroupValues<InnerColumnBoolean> cloneThis() {
		return new XYclass(getRows());
	}
	
	@Override
	protected String getScriptPrefix() {
		return "setY(";
	}
	
	@Override
	public InnerColumnBoolean createInnerColumn(String columnName, CellIdentifierModel editorModel, int row) {
		// Columns use the XY boolean column type rather than the include/exclude type that Test
		// and Train create.
		return new InnerColumnBooleanXY(columnName, this, editorModel, row);
	}
}
