/*
 * Holds string columns as a Description subclass with tree type 8 and the label "Smiles".
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;

public class Smiles extends Description {

	public Smiles(int rows) {
		super(rows);
	}
	
	public Smiles(RandomInputStream ris, MapProperty mp) throws IOException { 
		super(ris,mp);
	}
	
	@Override
	protected DataGroupValues<InnerColumnString> cloneThis() {
		return new Smiles(getRows());
	}

	@Override
	public void addValue(InnerColumnString column,int row, String s, boolean clear) {
		// Ignores s and clear, and only writes "" into the row when its current value is not a
		// String, such as null.
		if (!(column.getValue(row) instanceof String)) {
			column.setValue(row,"");
		}
	}
	@Override
	public byte getTreeType() {
		return 8;
	}
	public String toString() {
		return "Smiles";
	}

}
