/*
 * Data source that keeps a list of included sample rows and answers lookups by row index into that
 * list, while subclasses supply the root workflow.
 */
package se.telsatia.breeze.evince.datasource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;

public abstract class AbstractBreezeDataSource extends AbstractDataSource implements DataTreeExtLibInterface {
	protected List<SampleDataRow> includedDataList = new ArrayList<SampleDataRow>();

	public AbstractBreezeDataSource() {
		super((byte) 0);
	}

	public AbstractBreezeDataSource(RandomInputStream bis, MapProperty property) throws IOException {
		super(bis, property);
	}

	protected void LoadDataLocal(RandomInputStream bis) throws IOException {
	}

	/**
	 * Rows at or beyond the end of the included list give null rather than an exception.
	 */
	public Sample getEntryAt(int row) {
		if (row < includedDataList.size())
			return includedDataList.get(row).getEntry();
		else
			return null;
	}

	/**
	 * Returns the list itself, so changes a caller makes are seen by later getEntryAt calls.
	 */
	public List<SampleDataRow> getIncludedDataList() {
		return includedDataList;
	}

	public abstract Workflow getRoot();

	protected void SaveDataLocal(RandomOutputStream bos) throws IOException {
	}

	public boolean isVisibleInTree() {
		return true;
	}
}
