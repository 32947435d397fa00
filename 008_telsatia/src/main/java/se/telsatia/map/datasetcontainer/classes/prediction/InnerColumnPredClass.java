/*
 * Holds, for each row, the class predicted by a model, as a class column with no Category. The
 * model is kept as a reference at run time and as an integer id in saved data. Saving refreshes
 * the id from the model, while loading restores only the id. createCategory copies the predictions
 * into a new Category on another data set, and replaceClassWithPrediction splits one class of this
 * column into the classes of another prediction column.
 */
package se.telsatia.map.datasetcontainer.classes.prediction;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnPredClass extends InnerColumnClass {

	private DataTreeInterface model = null;
	/**
	 * Stays -1 until an id is loaded or taken from the model at save time.
	 */
	private int modelId = -1;

	public InnerColumnPredClass(String inName, DataGroupValues parent, CellIdentifierModel model, int nrOfRows) {
		super(null, inName, parent, model, nrOfRows);
	}

	@Override
	public AbstractInnerColumn<Integer> clone(DataGroupValues parent) {
		InnerColumnPredClass pc = (InnerColumnPredClass) super.clone(parent);
		// Besides the base copy, the row array and the class list are cloned, while the model
		// reference and id are shared, so the copy refers to the same model.
		if (getArray() != null) {
			pc.setArray(getArray().clone());
		}
		pc.holdObject((ClassTypes) getObject().clone());
		pc.model = model;
		pc.modelId = modelId;
		return pc;

	}

	@Override
	public Object createCategory(ProgressManager pm, DataSet newDataSet) throws Exception {
		// The new category's class list is cleared and refilled with newly built ClassSettings, so
		// no settings objects are shared with this column. Rows are copied only up to the shorter
		// of the two columns.
		Category cc = (Category) newDataSet.createModification(pm, "obs", "category");
		InnerColumnClass newClass = cc.getInnerColumn();
		ClassTypes src = getObject();
		ClassTypes dst = newClass.getObject();
		dst.clear();
		for (int i = 0; i < src.size(); i++) {
			ClassSettings cs = src.getClassSettings(i);
			dst.add(new ClassSettings(cs.getName(), cs.getRefindex(), cs.getColor()));
		}
		int size = getSize();
		int sizeNewClass = newClass.getSize();
		for (int i = 0; i < size; i++) {
			if (i < sizeNewClass) {
				newClass.setValueShort(i, getValueShort(i));
			}
		}
		return newClass;
	}

	/**
	 * Prefers the parent group's data set, then falls back to the model's when the model is an
	 * AbstractModel, else returns null; the cast requires the parent to be a PredictionClasses.
	 */
	public DataSet getDataSet() {
		PredictionClasses parent = (PredictionClasses) getParent();
		if (parent != null && parent.getDataSet() != null) {
			return parent.getDataSet();
		}
		if (model instanceof AbstractModel) {
			return ((AbstractModel) model).getDataSet();
		}
		return null;
	}

	public DataTreeInterface getModel() {
		return model;
	}

	@Override
	public void LoadLocal(RandomInputStream is, int v) throws IOException {
		super.LoadLocal(is, v);
		// The model id is read only from version 2 on and not for reference groups.
		if (v >= 2) {
			if (parent == null || !parent.isReference()) {
				modelId = is.ReadBlockInt();
			}
		}
	}

	/**
	 * Appends the other column's classes, except "-", after this column's existing ones, starting
	 * at position dstPos; if classToRemove is not found, those classes are still appended but no
	 * row changes.
	 */
	public void replaceClassWithPrediction(String classToRemove, InnerColumnPredClass icpc) {
		ClassTypes src = icpc.getObject();
		ClassTypes dst = getObject();
		int dstPos = dst.size();
		boolean hasNoClass = false;
		for (int i = 0; i < src.size(); i++) {
			String classStr = src.getTypeDescription(i);
			// the "-" (no class) entry is not copied
			if (classStr.equals("-")) {
				hasNoClass = true;
				continue;
			}
			dst.addStringNoEvent(classStr, src.getColor(i));
		}
		beginUpdate();
		short removeClass = dst.getTypeDescriptionIndex(classToRemove);
		int size1 = getSize();
		// Each row of the removed class takes the other column's value for the same row plus
		// dstPos. When "-" was present, source value 0 stands for it and maps to 0, and the rest
		// move down one. With 3 classes here and source [-, A, B], A lands at 3 and B at 4, so
		// source value 2 gives 2+3-1=4.
		for (int i = 0; removeClass >= 0 && i < size1; i++) {
			if (getValueShort(i) == removeClass) {
				int value = (int) icpc.getValueShort(i) + dstPos;
				if (hasNoClass) {
					if (value == dstPos) {
						value = 0;
					} else {
						value--;
					}
				}
				setValueShort(i, (short) value);
			}
		}
		// Rows are already remapped, so removing the old class now only shifts higher positions
		// down by one.
		if (removeClass >= 0) {
			removeClassByIndex(removeClass);
			dst.remove(removeClass);
		}
		endUpdate();
		AbstractDataInfo info = getDataInfo();
		info.triggerGlobalEvent(new DataInfoClassEvent(info, (byte) 7, null, dst, 0));
	}

	@Override
	public void SaveLocal(RandomOutputStream os, int v) throws IOException {
		super.SaveLocal(os, v);
		if (!parent.isReference()) {
			// The id is refreshed only when a model with an id is attached; otherwise the loaded
			// id is written back unchanged.
			if (model != null && model.getID() != null) {
				modelId = model.getID().intValue();
			}
			os.WriteBlockInt(modelId);
		}
	}

	public void setModel(DataTreeInterface model) {
		this.model = model;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
	}

	@Override
	protected AbstractInnerColumn<Integer> createNew(String name, DataGroupValues parent,
			AbstractDataSource model, int nrOfRows) {
		return new InnerColumnPredClass(name, parent, model, nrOfRows);
	}

}
