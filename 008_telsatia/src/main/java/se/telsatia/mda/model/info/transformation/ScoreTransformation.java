/*
 * Transformation that adds a new matrix holding the base-10 logarithm of the rows or columns
 * selected in its boolean inner column ic. applyTransformationLocal counts the selected entries,
 * sizes the result from that count, and fills one output row (isObs) or column per selected entry.
 * Each output row or column is labelled "log " plus the source description. The attached model is
 * not used in the calculation; it is persisted under the "model" property and handed on when the
 * transform is cloned.
 */
package se.telsatia.mda.model.info.transformation;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.mda.model.AbstractMDAModel;

public class ScoreTransformation extends AbstractDataTransform implements
		DataTreeExtLibInterface {

	/**
	 * Kept across clones and written by SaveProperty.
	 */
	private final AbstractMDAModel model;

	public ScoreTransformation(AbstractDataInfo dataInfo, boolean isObs,
			AbstractMDAModel model) {
		super(dataInfo, isObs);
		this.model = model;
	}

	public ScoreTransformation(RandomInputStream stream, MapProperty node)
			throws IOException {
		super(stream, node);
		// Reads the model back by the property name "model" that SaveProperty writes.
		model = (AbstractMDAModel) node.resolveNodeFromName(stream, "model");
	}

	public ScoreTransformation(Transformations transform,
			AbstractDataTransform parent, AbstractMDAModel model) {
		super(transform, parent);
		this.model = model;
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(
			final AbstractDataMatrix m, Matrix m1, ProgressManager progressManager)
			throws Exception {
		// Counts the selected entries to size the result; e.g. flags {true, false, true} give k =
		// 2.
		int k = 0;
		final InnerColumnBoolean bl = (InnerColumnBoolean) this.ic;
		for (int i = 0; i < ic.getSize(); i++)
			if (bl.getValueBool(i))
				k++;
		// With nothing selected the result is null, but progress is still advanced by 2·N·K so the
		// step count stays consistent.
		if (k == 0) {
			if (progressManager != null)
				progressManager
						.incStep(2 * m.getN() * m.getK());
			return null;
		}

		final MVmatrix ret;
		// isObs gives k rows by K columns; otherwise the result is N rows by k columns.
		if (isObs)
			ret = new MVmatrix(k, m.getK());
		else
			ret = new MVmatrix(m.getN(), k);
		ret.setName(this.toString());
		String[] desc = new String[k];
		// k is reused as the output index, advanced only for selected entries.
		k = 0;
		// A = 1/ln 10 turns natural logs into base-10 ones, e.g. ln(100)·A = 2; Math.log yields
		// -Infinity for 0 and NaN for negative values.
		final double A = 1 / Math.log(10);
		for (int j = 0; j < ic.getSize(); j++) {
			if (!bl.getValueBool(j)) {
				// A skipped entry is charged the same 2 steps per value that a processed one
				// costs.
				if (progressManager != null)
					progressManager.incStep(2 * (isObs ? m.getK() : m.getN()));
				continue;
			}
			if (isObs) {
				desc[k] = "log " + m.getRowDescription(j, 0);
				for (int i = 0; i < m.getK(); i++) {
					ret.setValueCheckMissing(k, i, Math.log(m.getValue(i, j))
							* A);
					if (progressManager != null)
						progressManager.incStep(2);
				}
			} else {
				desc[k] = "log " + m.getColumnDescription(j, 0);
				for (int i = 0; i < m.getN(); i++) {
					ret.setValueCheckMissing(i, k, Math.log(m.getValue(i, j))
							* A);
					if (progressManager != null)
						progressManager.incStep(2);
				}
			}
			k++;
		}
		// The labels go on the side the new entries were added to.
		if (isObs)
			setObsDescription(ret, desc);
		else
			setVarDescription(ret, desc);
		return ret;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parentDataTree) {
		// The clone shares the same model reference.
		return new ScoreTransformation(parentDataTree, this, this.model);
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;
	}

	@Override
	public String getName() {
		return "Scores";
	}

	@Override
	public String getShortName() {
		return "Scores";
	}

	@Override
	public Type getTransformationType() {
		return Type.localAdd;
	}

	@Override
	public byte getTreeType() {
		return 6;
	}

	@Override
	public boolean isObservation() {
		return !isObs;
	}

	@Override
	public void SaveProperty(RandomOutputStream stream) throws IOException {
		super.SaveProperty(stream);
		// The model is written after the superclass properties, mirroring the order the stream
		// constructor reads them in.
		stream.writePropertyNode("model", model);
	}

	public void setSettingsPanel(ScoreTransformationPanel scorePanel,
			AbstractDataMatrix abstractDataMatrix) {
	}

	@Override
	protected byte changeEffects() {
		return 6;
	}

	@Override
	protected boolean hasResultMatrix() {
		return true;
	}

	/**
	 * Nothing is selected by default, so until entries are chosen the transform returns null.
	 */
	@Override
	protected void setIcDefault() {
		((InnerColumnBoolean) ic).setDefaultValue(false);
	}
}
