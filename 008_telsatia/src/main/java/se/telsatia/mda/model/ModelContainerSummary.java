/*
 * Read-only one-column table with one row per model in a container. Each cell shows the final row
 * of that model's cumulative SSXY or Q2Y cross-validation matrix, chosen by the summary type.
 * Values are never stored; they are read from the models on demand, and the setters do nothing.
 * The display names of the source matrices are cached when the matrices are first fetched, and
 * they are saved and loaded with the container reference and type.
 */
package se.telsatia.mda.model;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;

public class ModelContainerSummary extends AbstractDataMatrix implements DataTreeExtLibInterface {
	private final ModelContainer modelContainer;
	private final int summaryType;
	public static final int SSX_CUM = 0;
	public static final int Q2Y_CUM = 1;
	/**
	 * Cached display names that start as "N/A" and are updated by getModelMatrix whenever a matrix
	 * is found.
	 */
	private String SSXY_CUM_name = "N/A";
	private String Q2Y_CUM_name = "N/A";

	public ModelContainerSummary(ModelContainer modelContainer, int type) {
		super("ModelContainerSummary");
		this.modelContainer = modelContainer;
		this.summaryType = type;
		this.setRowType(4);
		this.setColumnType(4);
	}

	public ModelContainerSummary(RandomInputStream in, MapProperty mapProperty) throws IOException {
		super(in, mapProperty);
		// The stream keys "MC", "sT" and the two name keys must match those written by
		// SavePropertyLocal.
		this.modelContainer = (ModelContainer) mapProperty.resolveNodeFromName(in, "MC");
		this.summaryType = mapProperty.getPropertyInt("sT");
		this.SSXY_CUM_name = mapProperty.getPropertyStringUTF("SSXY_CUM_name", "N/A");
		this.Q2Y_CUM_name = mapProperty.getPropertyStringUTF("Q2Y_CUM_name", "N/A");
	}

	@Override
	protected void ClearChild() throws IOException {

	}

	@Override
	public Object clone() {
		// The copy keeps the container and type, but its cached names start again as "N/A".
		return new ModelContainerSummary(this.modelContainer, this.summaryType);
	}

	@Override
	public SimpleTableModel createTableModel(boolean sortable) {
		return new SimpleTableModel(this, this.getN(), this.getK(), false) {
			@Override
			protected int getColumnDescriptionCountInternal() {
				return 1;
			}

			@Override
			protected int getRowDescriptionCountInternal() {
				return 1;
			}

		};
	}

	@Override
	public String getColumnDescription(int col, int level) {
		return this.toString();
	}

	@Override
	public int getColumnType() {
		return 4;
	}

	@Override
	public AbstractDataInfo getDataInfo(int direction) {
		// Row and column metadata are borrowed from the first model's matrix; the result is null
		// when there is no model or no matrix.
		if (modelContainer.getModelCount() > 0) {
			ModelMatrix modelMatrix = getModelMatrix(0);
			if (modelMatrix != null) {
				return modelMatrix.getDataInfo(direction);
			}
		}
		return null;
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;
	}

	@Override
	public int getK() {
		return 1;
	}

	@Override
	public int getN() {
		return modelContainer.getModelCount();
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public Description getRowDescription() {
		// A new single-column Description is built on every call, so it follows changes in the
		// model count.
		this.rowDescription = new Description(getN());
		InnerColumnString column = rowDescription.addStringColumn(this.toString());
		for (int row = 0; row < this.getN(); row++) {
			column.setValueLocal(row, getRowDescription(row, 0));
		}
		return this.rowDescription;
	}

	@Override
	public String getRowDescription(int row, int level) {
		AbstractModel model = modelContainer.getModelAt(row);
		if (model != null) {
			ModelMatrix modelMatrix = getModelMatrix(row);
			if (modelMatrix == null) {
				return "N/A";
			}
			// Uses the description of the source matrix's last row followed by the model in
			// brackets; a model without a matrix shows "N/A".
			return modelMatrix.getRowDescription(modelMatrix.getN() - 1, level) + " (" + model + ")";
		} else {
			return "N/A";
		}
	}

	@Override
	public int getRowType() {
		return 8;
	}

	@Override
	public byte getTreeType() {
		return 14;
	}

	@Override
	public double getValue(int row, int col) {
		ModelMatrix modelMatrix = getModelMatrix(row);
		if (modelMatrix != null) {
			// Only the last row of each model's matrix is read, with the column passed straight
			// through. Missing models or matrices read as 0.
			return modelMatrix.getValue(modelMatrix.getN() - 1, col);
		} else {
			return 0;
		}
	}

	public boolean hasValidData() {
		// True when any row has a non-zero value, so a container whose values are all zero counts
		// as having no data.
		for (int i = 0; i < getN(); i++) {
			if (this.getValue(i, 0) != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isModel() {
		return true;
	}

	@Override
	protected void LoadChild(RandomInputStream in) throws IOException {

	}

	@Override
	protected void SaveChild(RandomOutputStream out) throws IOException {

	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("MC", modelContainer);
		out.writePropertyInt("sT", summaryType);
		out.writePropertyStringUTF("SSXY_CUM_name", SSXY_CUM_name);
		out.writePropertyStringUTF("Q2Y_CUM_name", Q2Y_CUM_name);
	}

	@Override
	public void setKInfo(int k, int level, String description) {
	}

	@Override
	public void setNInfo(int n, int level, String description) {
	}

	@Override
	public void setValue(int row, int col, double value) {
	}

	@Override
	public void setValue(int row, int col, double value, boolean undo) {
	}

	@Override
	public String toString() {
		if (this.SSXY_CUM_name.equals("N/A") && this.Q2Y_CUM_name.equals("N/A")) {
			// Fetching the first model's matrix here is done only to fill the cached names before
			// they are used.
			getModelMatrix(0);
		}

		String str = "N/A";
		switch (summaryType) {
		case SSX_CUM:
			str = SSXY_CUM_name + " (Summary)";
			break;
		case Q2Y_CUM:
			str = Q2Y_CUM_name + " (Summary)";
			break;
		default:
			break;
		}
		return str;
	}

	private ModelMatrix getModelMatrix(int row) {
		AbstractModel model = modelContainer.getModelAt(row);
		if (model != null && model.getResults() != null) {
			// The results are cast to cross-validation results without a check, so every model in
			// the container is expected to produce them.
			AbstractCVResults cvResults = (AbstractCVResults) model.getResults();
			ModelMatrix retVal = null;
			switch (summaryType) {
			case SSX_CUM:
				retVal = cvResults.getSSXY_CUM();
				if (retVal != null) {
					this.SSXY_CUM_name = retVal.toString();
				}
				return retVal;
			case Q2Y_CUM:
				retVal = cvResults.getQ2Y_CUM();
				if (retVal != null) {
					this.Q2Y_CUM_name = retVal.toString();
				}
				return retVal;
			default:
				return null;
			}
		}
		return null;
	}

}
