/*
 * Adds one derived column per included source variable, holding the square of that variable's
 * value. Nothing is written into the data: applyTransformationLocal returns unchanged, and values
 * are computed on read. createSourceMatrix records the source and counts included columns into
 * size, and each lookup maps output column idx to the idx-th included source column by a linear
 * scan. The source and size are saved under the keys src and rsize, and the stream constructor
 * reads them back.
 */
package se.telsatia.map.datasetcontainer.transform.quadterm;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class QuadTerm extends AbstractDataTransform {
	/**
	 * Null until createSourceMatrix or a load sets it; until then the accessors report zero rows,
	 * zero columns or default values.
	 */
	private AbstractDataMatrix sourceMatrix;
	private int size;

	public QuadTerm(AbstractDataInfo parent, boolean onX) {
		super(parent, onX);
	}

	public QuadTerm(RandomInputStream in, MapProperty clPr) throws IOException {
		super(in, clPr);
		sourceMatrix = (AbstractDataMatrix) clPr.resolveNodeFromName(in, "src");
		size = clPr.getPropertyInt("rsize");
	}

	public QuadTerm(Transformations trans, QuadTerm from) {
		super(trans, from);
		// A copy shares the original's source matrix reference and its column count.
		if (from.sourceMatrix != null) {
			sourceMatrix = from.sourceMatrix;
			size = from.size;
		}
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix sourceMatrix, Matrix m,
			ProgressManager progress) throws Exception {
		// Do nothing here!
		return sourceMatrix;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations trans) {
		return new QuadTerm(trans, this);
	}

	@Override
	public int getColumnCount() {
		if (sourceMatrix == null)
			return 0;
		return size;
	}

	@Override
	public String getColumnDescription(int idx, int sampleIx) {
		// Example: with included columns 0, 2 and 5, idx 1 resolves to column 2 and is labelled
		// with its description plus ^2.
		int cnt = 0;
		int k = getColumnSize();
		for (int i = 0; i < k; i++) {
			if (isIncluded(i)) {
				if (cnt == idx)
					return sourceMatrix.getColumnDescription(i, 0) + "^2";
				cnt++;
			}
		}
		return "";
	}

	@Override
	public String getName() {
		return "Quad Term";
	}

	@Override
	public int getRowCount() {
		if (sourceMatrix == null)
			return 0;
		return sourceMatrix.getN();
	}

	@Override
	public String getShortName() {
		return "Quad";
	}

	@Override
	public Type getTransformationType() {
		return Type.localAdd;
	}

	@Override
	public byte getTreeType() {
		return 3;
	}

	@Override
	public double getValue(AbstractDataMatrix parent, int sampleIx, int colIx) {
		if (parent == null)
			return 0.0;

		int cnt = 0;
		int k = getColumnSize();
		for (int i = 0; i < k; i++) {
			if (isIncluded(i)) {
				if (cnt == colIx) {
					double d = sourceMatrix.getValue(sampleIx, i);
					return d * d;
				}
				cnt++;
			}
		}
		// Should not go here
		return 0;
	}

	@Override
	public double getValue(int sampleIx, int colIx) {
		if (sourceMatrix == null)
			return 0.0;

		int cnt = 0;
		int k = getColumnSize();
		for (int i = 0; i < k; i++) {
			if (isIncluded(i)) {
				if (cnt == colIx) {
					// Example: a source value of -3 in the matched column yields 9.
					double d = sourceMatrix.getValue(sampleIx, i);
					return d * d;
				}
				cnt++;
			}
		}
		// Should not go here
		return 0;
	}

	@Override
	public String[] getVarDescriptionArray() {
		int idx = 0;
		// Array length follows size, and the loop stops once size names are filled.
		String[] ret = new String[size];
		int k = getColumnSize();
		for (int i = 0; i < k && idx < size; i++) {
			if (isIncluded(i)) {
				ret[idx] = sourceMatrix.getColumnDescription(i, 0) + "^2";
				idx++;
			}
		}
		return ret;
	}

	@Override
	public boolean isMissing(int sampleIx, int idx) {
		if (sourceMatrix == null)
			return false;

		int cnt = 0;
		int k = getColumnSize();
		for (int i = 0; i < k; i++) {
			if (isIncluded(i)) {
				if (cnt == idx)
					return sourceMatrix.isMissing(sampleIx, i);
				cnt++;
			}
		}
		return false;
	}

	@Override
	public boolean isObservation() {
		return !isObs;
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		out.writePropertyNode("src", sourceMatrix);
		out.writePropertyInt("rsize", size);
	}

	@Override
	protected byte changeEffects() {
		return 6;
	}

	@Override
	protected void createSourceMatrix(AbstractDataMatrix sourceMatrix) {
		// size reflects the include flags at the moment the source is set.
		size = 0;
		int k = getColumnSize();
		for (int i = 0; i < k; i++) {
			if (isIncluded(i))
				size++;
		}
		this.sourceMatrix = sourceMatrix;
	}

	@Override
	protected void setIcDefault() {
		setIcDefault(false);
	}
}
