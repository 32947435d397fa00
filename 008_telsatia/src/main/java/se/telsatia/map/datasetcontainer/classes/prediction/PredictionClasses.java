/*
 * Groups prediction class columns, one per model, named "Pred. " plus the model's text by default.
 * Columns are found by model identity and name, and are created on demand with their model
 * attached. getSpecificPredictionClasses answers for a matrix or model node with either this whole
 * group or a new group holding only the matching prediction column.
 */
package se.telsatia.map.datasetcontainer.classes.prediction;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.Classes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class PredictionClasses extends Classes {

	/**
	 * Optional tree parent; when set, it takes precedence over the superclass's parent.
	 */
	private AbstractDataInfo dataInfo;

	public PredictionClasses(AbstractDataInfo parent, int rows) {
		super(rows);
		dataInfo = parent;
	}

	public PredictionClasses(int rows) {
		super(rows);
	}

	public PredictionClasses(RandomInputStream is, MapProperty mapProperty) throws IOException {
		super(is, mapProperty);
	}

	@Override
	public InnerColumnClass createInnerColumn(String inName, CellIdentifierModel model, int nrOfRows) {
		return new InnerColumnPredClass(inName, this, model, nrOfRows);
	}

	public InnerColumnPredClass getPredictionClass(DataTreeInterface dti) {
		return getPredictionClass(dti, "Pred. " + dti.toString());
	}

	/**
	 * Reuses the column found by getPredClass; only a newly added column gets the model set, so a
	 * column matched by name alone keeps its own model.
	 */
	public InnerColumnPredClass getPredictionClass(DataTreeInterface dti, String key) {
		InnerColumnPredClass out = getPredClass(dti, key);
		if (out == null) {
			out = (InnerColumnPredClass) addColumn(key);
			out.setModel(dti);
		}
		return out;
	}

	/**
	 * For measurement data, the whole group is returned. Otherwise the prediction is sought at
	 * dti's tree parent, or for a FoldMatrix with a referenced matrix at that matrix's parent, one
	 * level further up past a MatrixContainer. A model's prediction gives a new group holding just
	 * its column, and a DataContainer gives this group. Anything else, or a null dti, gives a new
	 * group to which no column was added.
	 */
	public PredictionClasses getSpecificPredictionClasses(DataTreeInterface dti) {
		DataTreeInterface getData = getTreeParent();
		AbstractDataInfo adi = null;
		if (getData instanceof AbstractDataInfo) {
			adi = (AbstractDataInfo) getData;
			Case case1 = ((AbstractDataInfo) getData).getCase();
			if (case1 != null && case1.getDataSource() != null
					&& case1.getDataSource().getName().equals("MeasurementDataSource")) {
				return this;
			}
		}
		PredictionClasses out = new PredictionClasses(adi, getRows());
		if (dti != null) {
			DataTreeInterface pred = dti.getTreeParent();
			if (dti instanceof FoldMatrix && ((FoldMatrix) dti).getReferencedMatrix() != null) {
				pred = ((FoldMatrix) dti).getReferencedMatrix().getTreeParent();
				if (pred instanceof MatrixContainer) {
					pred = ((MatrixContainer) pred).getTreeParent();
				}
			}
			if (pred instanceof AbstractPrediction) {
				AbstractModel model = ((AbstractPrediction) pred).getModel();
				String key = "Pred. " + model.toString();
				InnerColumnPredClass predClass = getPredClass(model, key);
				if (predClass != null) {
					out.addColumn(predClass);
				}
			} else if (pred instanceof DataContainer) {
				return this;
			}
		}
		return out;
	}

	@Override
	public DataTreeInterface getTreeParent() {
		if (dataInfo != null) {
			return dataInfo;
		}
		return super.getTreeParent();
	}

	@Override
	public byte getTreeType() {
		return 11;
	}

	public void removePredictionClass(DataTreeInterface model, String key) {
		InnerColumnPredClass pred = getPredClass(model, key);
		if (pred != null) {
			removeColumn(pred);
		}
	}

	@Override
	public String toString() {
		return "Prediction Classes";
	}

	@Override
	public void triggerEvent(AbstractInnerColumn column, byte type) {
		// events of type 0 are not forwarded
		if (type != 0) {
			super.triggerEvent(column, type);
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		dataInfo = null;
	}

	@Override
	protected DataGroupValues<InnerColumnClass> cloneThis() {
		// The copy starts without dataInfo, so its tree parent comes from the superclass.
		return new PredictionClasses(getRows());
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream os) throws IOException {
		super.SavePropertyLocal(os);
	}

	/**
	 * Matches the model by identity and the name exactly; when no column matches, the column found
	 * by the key name alone is returned, whatever its model.
	 */
	private InnerColumnPredClass getPredClass(DataTreeInterface model, String key) {
		for (int i = 0; i < getColumnCount(); i++) {
			InnerColumnPredClass ipc = (InnerColumnPredClass) getInnerColumn(i);
			if (ipc.getModel() == model && ipc.getName().equals(key)) {
				return ipc;
			}
		}
		return (InnerColumnPredClass) getInnerColumnByName(key);
	}

}
