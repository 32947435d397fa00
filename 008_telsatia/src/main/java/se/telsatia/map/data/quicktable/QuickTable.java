/*
 * Data table window for a matrix. It adds to AbstractDataTable only its name, its tree type and
 * its default title. The name carries the node when there is one, for example Data Table (node).
 */
package se.telsatia.map.data.quicktable;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.AbstractDataTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeManager;

/**
 * Table that shows a data matrix with its row and column descriptions.
 */
public class QuickTable extends AbstractDataTable {

	public QuickTable(DataInit init) {
		super(init);
	}

	public QuickTable(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
	}

	@Override
	public String getGUI_Name() {
		return dti != null ? "Data Table (" + dti + ")" : "Data Table";
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.QUICKTABLE;
	}

	@Override
	protected String getDefaultTitle() {
		return "Data Table";
	}
}
