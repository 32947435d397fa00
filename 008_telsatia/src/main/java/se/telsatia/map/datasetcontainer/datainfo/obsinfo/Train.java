/*
 * Marks which observations belong to the training set, as an include/exclude boolean group under
 * tree type 4. It mirrors Test but with the opposite starting state: each value passed to addValue
 * is set to true regardless of its text.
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
 * Observations that should be included in the training set.
 * 
 */
public class Train extends IncExclude {

	/**
	 * Create a default training set with all observations included.
	 * 
	 * @param rows
	 *            the number of training samples.
	 */
	public Train(int rows) {
		super(rows);
	}
	
	public Train(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}
	
	@Override
	public byte getTreeType() {
		return 4;
	}
	
	@Override
	public String toString() {
		return "Train";
	}

	@Override
	public void addValue(InnerColumnBoolean column, int pos, String data,
			boolean descArray) {
		// Every observation read from a source goes into the training set; the data string is not
		// consulted.
		column.setValueBool(pos, true);
	}
	
	@Override
	protected DataGroupValues<InnerColumnBoolean> cloneThis() {
		return new Train(getRows());
	}
	
	@Override
	protected String getScriptPrefix() {
		// Script text for this group begins with setTrain and a false flag, where Test uses
		// setTest with true.
		return "setTrain(false, ";
	}
	
	@Override
	public InnerColumnBoolean createInnerColumn(String columnName, CellIdentifierModel editorModel, int row) {
		return new InnerColumnBooleanIncExc(columnName, this, editorModel, row);
	}
}
