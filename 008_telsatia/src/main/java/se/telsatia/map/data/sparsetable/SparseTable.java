/*
 * Window of the editable sparse table. Like the data table, it adds to AbstractDataTable only its
 * name with the node in brackets, its tree type and its default title.
 */
package se.telsatia.map.data.sparsetable;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.AbstractDataTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeManager;

/**
 * Editable table of a sparse matrix.
 */
public class SparseTable extends AbstractDataTable {

	public SparseTable(DataInit init) {
		super(init);
	}

	public SparseTable(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
	}

	@Override
	public String getGUI_Name() {
		// Without a node the name is just the plain title.
		return dti != null ? "Sparse Table (" + dti + ")" : "Sparse Table";
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.SPARSETABLE;
	}

	@Override
	protected String getDefaultTitle() {
		return "Sparse Table";
	}
}
