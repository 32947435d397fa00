/*
 * Marks which observations belong to the test set, as an include/exclude boolean group under tree
 * type 5. Its columns start false, and every value passed to addValue is set to false whatever its
 * text.
 */
package se.telsatia.map.datasetcontainer.datainfo.obsinfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Observations that should be included in the test set.
 * 
 */
public class Test extends IncExclude {
	
	/**
	 * Create a default test set with no observations included.
	 * 
	 * @param rows
	 *            the number of test samples.
	 */
	public Test(int rows) {
		super(rows);
	}

	public Test(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}	
	
	@Override
	public byte getTreeType() {
		return 5;
	}

	@Override
	public String toString() {
		return "Test";
	}
	
	@Override
	public void addValue(InnerColumnBoolean column, int pos, String data,
			boolean descArray) {
		// The data text is ignored: whatever the source cell holds, the observation starts outside
		// the test set.
		column.setValueBool(pos, false);
	}
	
	@Override
	protected DataGroupValues<InnerColumnBoolean> cloneThis() {
		return new Test(getRows());
	}
	
	@Override
	protected String getScriptPrefix() {
		return "setTest(true, ";
	}
	
	@Override
	public InnerColumnBoolean createInnerColumn(String columnName, CellIdentifierModel editorModel, int row) {
		InnerColumnBoolean column = new InnerColumnBooleanIncExc(columnName, this, editorModel, row);
		// Default false keeps new rows out of the test set, unlike Train, which keeps the column's
		// own default.
		column.setDefaultValue(false);
		return column;
	}
}
