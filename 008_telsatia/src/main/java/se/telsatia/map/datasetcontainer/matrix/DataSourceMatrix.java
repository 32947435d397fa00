/*
 * Presents one layer of an AbstractDataSource as a data matrix of N rows and K columns. Every cell
 * read first selects the layer on the model, then decodes the cell into one shared FastDecimal, so
 * reads and writes are synchronized on the matrix. refreshModel reads the sizes from the model,
 * counts missing cells and copies header text into the row and column descriptions. It also copies
 * into the descriptions of each DataSet in the case's container. Values are written back to the
 * model as strings, and cell edits fire a DataMatrixEvent.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class DataSourceMatrix extends AbstractDataMatrix {

	private final AbstractDataSource model;
	private final int layer;
	/**
	 * A single reused decode buffer; the synchronized methods keep concurrent calls from
	 * overwriting each other's result.
	 */
	private final FastDecimal fastDecimal = new FastDecimal();

	/**
	 * The cell model must be an AbstractDataSource or the cast throws; the sizes and descriptions
	 * are filled right away by refreshModel.
	 */
	public DataSourceMatrix(CellIdentifierModel cimodel, int layer) {
		super("DataSource");
		model = (AbstractDataSource) cimodel;
		this.layer = layer;
		refreshModel();
	}

	public DataSourceMatrix(RandomInputStream istream, MapProperty p) throws IOException {
		super(istream, p);
		model = (AbstractDataSource) p.resolveNodeFromName(istream, "model");
		layer = p.getPropertyInt("layer");
	}

	@Override
	public Object clone() {
		return null;
	}

	@Override
	public SimpleTableModel createTableModel(boolean editable) {
		// The anonymous model reads the description counts on each call, so it reports 0 while a
		// description is null and follows later changes to the descriptions.
		return new SimpleTableModel(this, getN(), getK(), false) {

			@Override
			protected int getColumnDescriptionCountInternal() {
				return DataSourceMatrix.this.colDescription == null ? 0 : DataSourceMatrix.this.colDescription.getColumnCount();
			}

			@Override
			protected int getRowDescriptionCountInternal() {
				return DataSourceMatrix.this.rowDescription == null ? 0 : DataSourceMatrix.this.rowDescription.getColumnCount();
			}
		};
	}

	@Override
	public synchronized String getColumnDescription(int i, int j) {
		if (colDescription != null) {
			return (String) colDescription.getValue(i, j);
		}
		return String.valueOf(model.getColumnValueAt(i, j));
	}

	@Override
	public AbstractDataInfo getDataInfo(int i) {
		return null;
	}

	@Override
	public int getK() {
		return K;
	}

	@Override
	public int getN() {
		return N;
	}

	@Override
	public synchronized String getRowDescription(int i, int j) {
		if (rowDescription != null) {
			return (String) rowDescription.getValue(i, j);
		}
		return String.valueOf(model.getRowValueAt(i, j));
	}

	@Override
	public byte getTreeType() {
		return 7;
	}

	@Override
	public synchronized double getValue(int i, int j) {
		model.setCurrentLayer(layer);
		model.getDataValueAt(i, j, fastDecimal);
		return fastDecimal != null ? fastDecimal.getValue() : 0d;
	}

	@Override
	public boolean isDataSource() {
		return true;
	}

	@Override
	public synchronized boolean isMissing(int i, int j) {
		model.setCurrentLayer(layer);
		model.getDataValueAt(i, j, fastDecimal);
		return fastDecimal != null ? fastDecimal.isMissing() : true;
	}

	@Override
	public boolean isModel() {
		return false;
	}

	@Override
	public boolean isProtected() {
		return false;
	}

	@Override
	public void LoadDataLocal(RandomInputStream istream) throws IOException {
		// Re-runs the case-based description lookup, which assigns descriptions only if none were
		// loaded.
		setMatrixDataSetContainer(dataSetContainer);
		LoadChild(istream);
	}

	/**
	 * Must be called again after the source changes, since N, K and the missing count are only
	 * cached here.
	 */
	public void refreshModel() {
		N = model.analyzeObs();
		K = model.analyzeVar();

		nrMV = 0;
		// Visits all N*K cells through isMissing, so a 100 by 20 source costs 2000 model reads.
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < K; j++) {
				if (isMissing(i, j)) {
					nrMV++;
				}
			}
		}
		updateDescription(getRowDescription(), true);
		updateDescription(getColumnDescription(), false);

		// Without an owning case only this matrix's own descriptions are refreshed.
		Case c = getCase();
		if (c == null) {
			return;
		}

		DataContainer dsc = c.getDsContainer();
		// Each DataSet in the container gets its first observation and variable group columns
		// refreshed from the same source.
		for (int j = 0; j < dsc.getTreeNodeCount(); j++) {
			if (dsc.getTreeNodeAt(j) instanceof DataSet) {
				DataSet ds = (DataSet) dsc.getTreeNodeAt(j);
				updateDescription((Description) ds.getObsDataInfo().getGroupColumnByIndex(0), true);
				updateDescription((Description) ds.getVarDataInfo().getGroupColumnByIndex(0), false);
			}
		}

		DataSet ods = c.getOriginalDataSet();
		for (int i = 0; i < 0; i++) {
			try {
				InnerColumnClass ic = ods.getCategory(model.getReferenceCategory(i));
				ClassTypes ches = ic.getObject();
				ic.setSize(N * 2);
				for (int j = 0; j < N; j++) {
					ches.addString(model.getReferenceCategoryValue(j), true);
				}
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
			}
		}

	}

	@Override
	public void SaveDataLocal(RandomOutputStream ostream) throws IOException {
		SaveChild(ostream);
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream ostream) throws IOException {
		super.SavePropertyLocal(ostream);
		ostream.writePropertyNode("model", model);
		ostream.writePropertyInt("layer", layer);
	}

	@Override
	public synchronized void setKInfo(int i, int j, String aniInfo) {
		if (colDescription != null) {
			colDescription.setValue(i, j, aniInfo);
		}
	}

	@Override
	public synchronized void setNInfo(int i, int j, String aniInfo) {
		if (rowDescription != null) {
			rowDescription.setValue(i, j, aniInfo);
		}
	}

	@Override
	public synchronized void setValue(int i, int j, double value) {
		model.setCurrentLayer(layer);
		model.setDataValueAt(i, j, String.valueOf(value));
	}

	@Override
	public synchronized void setValue(int i, int j, double value, boolean iseq) {
		model.setCurrentLayer(layer);
		if (iseq) {
			model.setDataValueAt(i, j, "MV");
		} else {
			setValue(i, j, value);
		}
		if (!isProtected()) {
			// The event is cleaned up right after triggerEvent, so listeners must not keep it for
			// later use.
			DataMatrixEvent dme = new DataMatrixEvent(this, this, i, j);
			triggerEvent(dme);
			dme.cleanUp();
		}
	}

	@Override
	protected void ClearChild() throws IOException {
	}

	@Override
	protected void LoadChild(RandomInputStream istream) throws IOException {
	}

	@Override
	protected void SaveChild(RandomOutputStream ostream) throws IOException {
	}

	/**
	 * Reads headers and values through the model's transposed view, in which index 0 holds the
	 * header and data starts at index 1.
	 */
	private void updateDescription(Description o, boolean row) {
		if (o != null) {
			for (int j = 0; j < o.getColumnCount(); j++) {
				InnerColumnString ic = o.getColumn(j);
				Object objDescription;
				if (row) {
					objDescription = model.getValueAt_Transpose(0, j);
				} else {
					objDescription = model.getValueAt_Transpose(j, 0);
				}

				if (row) {
					// Row descriptions are only refreshed when the column header matches
					if (objDescription.toString().equals(ic.getName())) {
						// Sizes the column to twice N and copies transposed rows 1..N into indices
						// 0..N-1; with N = 3, rows 1, 2 and 3 fill slots 0, 1 and 2.
						ic.setSize(2 * N);
						for (int i = 0; i < N; i++) {
							ic.setValueLocal(i, model.getValueAt_Transpose(i + 1, j).toString());
						}
					}
				} else {
					// Column descriptions are refreshed without any header check: each gets K
					// values from transposed cells (j, 1..K), formatted through NiceDataFormat.
					ic.setSize(2 * K);
					for (int i = 0; i < K; i++) {
						ic.setValueLocal(i, NiceDataFormat.tryGetNiceString(model.getValueAt_Transpose(j, i + 1).toString()));
					}
				}
			}
		}
	}

}
