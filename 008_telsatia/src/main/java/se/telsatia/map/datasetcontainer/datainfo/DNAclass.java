/*
 * Holds string columns in a DataGroupValues that reports tree type 9 and displays as "DNA". New
 * columns added through addColumn have every row set to an empty string. addValue does nothing and
 * createInnerColumn returns null. A clone keeps only the row count.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class DNAclass extends DataGroupValues<InnerColumnString>{

	public DNAclass(int rows) {
		super(rows, false);
	}

    public DNAclass(RandomInputStream ris, MapProperty properties) throws IOException {
        super(ris, properties);
    }

    @Override
	public InnerColumnString addColumn(String name) {
		InnerColumnString addColumn = super.addColumn(name);
		// Each of the parent's rows gets "" through setValue.
		for (int i = 0; i < addColumn.getSize(); i++)
			addColumn.setValue(i, "");
		return addColumn;
	}

	@Override
	public void addValue(InnerColumnString col, int index, String str,
			boolean suppressevent) {
		

	}

	@Override
	public InnerColumnString createInnerColumn(String name, CellIdentifierModel ciModel,
			int dsIndex) {
		return null;
	}

	@Override
	protected DataGroupValues<InnerColumnString> cloneThis() {				
		// Copies only the row count, not the columns.
		return new DNAclass(getRows());
	}

	@Override
	public byte getTreeType() {
		return 9;
	}

	
	
	@Override
	public String toString() {

		return "DNA";
	}
	
	

}
