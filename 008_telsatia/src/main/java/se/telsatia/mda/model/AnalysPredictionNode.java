/*
 * Applies an MDA model to a data set and keeps one prediction matrix per component round in
 * predMR. The constructors read switches from properties and, when the data set is not the model's
 * own, register a listener so data changes or node replacement reset and recalculate all
 * predictions. calcAllPredictions runs calcOnePrediction once per model round inside
 * beginCalculations/endCalculations, then calls finishPrediction. Subclasses supply those hooks
 * plus canCalculate. checkDimensions reconciles variable counts by rewriting the data set's
 * include flags, or throws when it cannot.
 */
package se.telsatia.mda.model;

import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetEvent;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractPrediction;

public abstract class AnalysPredictionNode extends AbstractPrediction implements DataTypeInterface {
	/**
	 * Both content changes and node replacement trigger a full reset and recalculation using the
	 * event's progress manager. All other events are ignored.
	 */
	private class PredictionListener implements DataSetListener {

		@Override
		public void dataSetChanged(DataSetEvent event) {
			recalcAllPredictions(event.getProgressManager());
		}

		@Override
		public void dataSetPurged(DataSetEvent event) {
		}

		@Override
		public void eventFinished(DataTreeEvent dte) {

		}

		@Override
		public void nodeReplaced(DataTreeEvent dte) {
			recalcAllPredictions(dte.getProgressManager());
		}

		@Override
		public void propertyChanged(DataTreeEvent dte) {
		}

	}
	/**
	 * Defaults to true and is overridden by the "dmodx" property. It is the only switch written by
	 * SavePropertyLocal and read back by the stream constructor.
	 */
	protected boolean calcDModXY = true;
	protected boolean predClasses = true;
	protected boolean optimize = false;
	/**
	 * Indexed by component in getPredMR and searched by display name in getMatrixByName. It is set
	 * to null by cleanUpChild.
	 */
	protected ModelMatrix[] predMR;
	private final PredictionListener predictionListener = new PredictionListener();

	/**
	 * Each key overrides its field default only when present. init runs last, after super has set
	 * dataSet and model.
	 */
	public AnalysPredictionNode(AbstractMDAModel m, DataSet p, Properties prop, boolean isSingle) {
		super("AnalysPredictionNode", p, m, isSingle);
		if (prop != null) {
			if (prop.containsKey("dmodx")) {
				calcDModXY = ScriptHelper.getPropertyBool(prop, "dmodx");
			}
			if (prop.containsKey("predclasses")) {
				predClasses = ScriptHelper.getPropertyBool(prop, "predclasses");
			}
			if (prop.containsKey("optimize")) {
				optimize = ScriptHelper.getPropertyBool(prop, "optimize");
			}
		}
		init();
	}

	public AnalysPredictionNode(RandomInputStream rs, MapProperty prop) throws IOException {
		super(rs, prop);
		// Only dmodx is restored here, so predclasses and optimize keep their field defaults.
		calcDModXY = prop.getPropertyBoolean("dmodx", true);
		init();
	}

	/**
	 * Does nothing when canCalculate is false. With a null model or null results no rounds run,
	 * but finishPrediction is still called. endCalculations sits in finally so it runs even when a
	 * round throws.
	 */
	public void calcAllPredictions(ProgressManager pm) {
		if (canCalculate()) {
			beginCalculations();
			try {
				if (model != null && model.getResults() != null) {
					for (int i = 0; i < model.getResults().getRound(); i++) {
						 calcOnePrediction(pm);
					}
				}
				finishPrediction(pm);
			} finally {
				endCalculations();
			}
		}
	}

	public abstract boolean canCalculate();

	@Override
	public void cleanUpChild() {
		// Detaches the listener added by init so later data-set events no longer recalculate this
		// node.
		if (dataSet != null) {
			dataSet.removeDataTreeChangeListener(predictionListener);
		}
		super.cleanUpChild();
		predMR = null;
	}

	/**
	 * Requires every one of the first expK descriptions (mapped through refk when given) to appear
	 * in models in the same order, because each search starts where the previous match was found.
	 * Example: models [a,b,c] with descriptions [b,c] gives index 1, then 2, so the result is
	 * true. Descriptions [c,b] give index 2, then b is not found from 2, so the result is false.
	 */
	public boolean dataSetContainsModelDescriptions(InnerColumnString models, InnerColumnString newdescripts, int[] refk, int expK) {
		if (newdescripts == null)
			return false;
		int newDescr = 0;
		for (int i = 0; i < expK; i++) {
			String modelDescr;
			modelDescr = newdescripts.getValueLocal((refk != null) ? refk[i] : i);
			newDescr = indexOfString(models, null, modelDescr, newDescr);
			if (newDescr < 0) {
				return false;
			}
		}
		return true;
	}

	public abstract void finishPrediction(ProgressManager pm);

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;
	}

	@Override
	public String getInformation() {
		StringBuilder sb = new StringBuilder("<HTML><BODY>");
		sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		sb.append("<TR><TD>Model:</TD><TD>").append(model.toString()).append("</TD></TR>");
		sb.append("<TR><TD>DataSet:</TD><TD>").append(dataSet.toString()).append("</TD></TR>");
		sb.append("<TR><TD>Case:</TD><TD>").append(dataSet.getCase().toString()).append("</TD></TR>");
		sb.append("</TABLE></BODY></HTML>");
		return sb.toString();
	}

	@Override
	public AbstractDataMatrix getMatrixByName(String name) {
		// Prediction matrices are searched before tree nodes, and the first name match wins.
		if (predMR != null) {
			for (ModelMatrix mp : predMR) {
				if (mp != null) {
					if (mp.toString().equals(name))
						return mp;
				}
			}
		}
		DataTreeInterface mp = getNodeByName(name);
		if (mp instanceof AbstractDataMatrix) {
			return (AbstractDataMatrix) mp;
		}
		return null;
	}

	public ModelMatrix getPredMR(int comp) {
		// An out-of-range index or an empty slot yields null. predMR itself must already be
		// non-null.
		if (comp >= 0 && comp < predMR.length && predMR[comp] != null) {
			return predMR[comp];
		}
		return null;
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	public AbstractMVmatrix getXMatrix() {
		return null;
	}

	public AbstractMVmatrix getYMatrix() {
		return null;
	}

	/**
	 * The first parameter is the column that is searched. Both sides are lowercased and trimmed.
	 * When both parse as numbers with NiceDataFormat.toNumber, numeric equality also counts as a
	 * match. Null entries are skipped. The returned value is the logical index i, not refk[i], and
	 * is -1 when nothing matches from start onward.
	 */
	public int indexOfString(InnerColumnString newdescripts, int[] refk, String modelDescr, int start) {
		if (modelDescr == null)
			return -1;
		int oldK = refk != null ? refk.length : newdescripts.getSize();
		modelDescr = modelDescr.toLowerCase().trim();
		double modelNum = NiceDataFormat.toNumber(modelDescr);
		for (int i = start; i < oldK; i++) {
			String d1 = newdescripts.getValueLocal((refk != null) ? refk[i] : i);
			if (d1 == null)
				continue;
			d1 = d1.toLowerCase().trim();
			double num = NiceDataFormat.toNumber(d1);
			if (!Double.isNaN(modelNum)) {
				if (!Double.isNaN(num) && modelNum == num) {
					return i;
				}
			}
			if (modelDescr.equals(d1)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isVisibleInTree() {
		// The node stays hidden while the subclass reports that it cannot calculate.
		return super.isVisibleInTree() && canCalculate();
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream rs) throws IOException {
		super.SavePropertyLocal(rs);
		rs.writePropertyBoolean("dmodx", calcDModXY);
	}

	protected abstract AbstractMDAResults calcOnePrediction(ProgressManager pm);

	public abstract AbstractMDAResults getPredictions();

	/**
	 * This method should be called before calculation to determine dimension of
	 * dataset and model
	 * 
	 * @return true or exception if does not match
	 */
	protected boolean checkDimensions() {
		// The model's variable count comes from Xres when that matrix has columns, otherwise from
		// the reference matrix.
		AbstractDataMatrix xresult = model.getMatrixByName("Xres");
		AbstractDataMatrix mat = getReferenceMatrix();

		int modelK = ((xresult != null && xresult.getK() > 0) ? xresult.getK() : mat.getK());
		int dataK = getDataSetMatrixToPredictInX().getK();
		// A mismatch with a non-empty data set is resolved by three strategies in order: matching
		// by name, copying include flags from the model's data set, and copying the model's
		// included array. Each successful strategy updates references and returns true; if none
		// succeeds, the method throws. A data set with zero variables always passes.
		if (dataK > 0 && modelK != dataK) {
			VariablesInfo vi = dataSet.getVarDataInfo();
			Description modelNames = mat.getRowDescription();
			if (modelNames != null) {
				InnerColumnString modelN = modelNames.getPrimaryColumn();
				InnerColumnString dataNames = ((Description) vi.getGroupColumnByType(0)).getPrimaryColumn();
				int[] modelK2 = mat.getKref();

				if (dataSetContainsModelDescriptions(dataNames, modelN, modelK2, modelK)) {
					IncExclude incExc = (IncExclude) vi.getGroupColumnByType(1);
					InnerColumnBoolean incColumn = incExc.getPrimaryColumn();
					IncExclude incExcOld = (IncExclude) vi.getGroupColumnByType(3);
					InnerColumnBoolean incColumnOld = incExcOld.getPrimaryColumn();
					int xidx = 0;
					// Each row already included in the type-3 column becomes included in the
					// type-1 column only if its name is found in the model names from xidx onward.
					// xidx advances to the last match, which enforces model order. Rows excluded
					// in type 3 keep their flag.
					for (int i = 0; i < incExc.getRows(); i++) {
						if (incColumnOld.getValueBool(i)) {
							int vidx = indexOfString(modelN, modelK2, dataNames.getValueLocal(i), xidx);
							incColumn.setValueBool(i, (vidx >= 0));
							if (vidx >= 0) {
								xidx = vidx;
							}
						}
					}
					dataSet.updateReferences();
					return true;
				}
			}
			// Applies when the count of included type-3 rows in the model's data set equals this
			// data set's row count. Their type-1 flags are copied in order. Example: type-3
			// [T,F,T] with type-1 [T,x,F] gives new flags [T,F].
			if (model.getDataSet() != null) {
				VariablesInfo modelVI = model.getDataSet().getVarDataInfo();
				IncExclude incOld = (IncExclude) modelVI.getGroupColumnByType(3);
				IncExclude incNew = (IncExclude) vi.getGroupColumnByType(1);
				if (modelVI != null && countX(incOld) == incNew.getRows()) {
					IncExclude incOldModel = (IncExclude) modelVI.getGroupColumnByType(1);
					int xIdx = 0;
					for (int i = 0; i < incOldModel.getRows(); i++) {
						if (incOld.isIncluded(i)) {
							incNew.setIncluded(xIdx++, incOldModel.isIncluded(i));
						}
					}
					dataSet.updateReferences();
					return true;
				}
			}
			// The model's included array is copied one-to-one only when its length equals the data
			// set's row count.
			if (model.getIncludedArray() != null) {
				boolean[] inc = model.getIncludedArray();
				IncExclude incNew = (IncExclude) vi.getGroupColumnByType(1);
				if (inc.length == incNew.getRows()) {
					for (int i = 0; i < inc.length; i++) {
						incNew.setIncluded(i, inc[i]);
					}
					dataSet.updateReferences();
					return true;
				}
			}
			throw new RuntimeException("The number of variables in the model and in the dataset does not agree (" + modelK + "/" + dataK + ")");
		}
		return true;
	}

	/**
	 * @return matrix used to predict
	 */
	protected AbstractDataMatrix getReferenceMatrix() {
		// Subclasses can override this to predict from a matrix other than "P".
		return model.getMatrixByName("P");
	}

	protected abstract void removeOnePrediction() throws Exception;

	protected abstract void resetPrediction() throws Exception;

	private int countX(IncExclude incOld) {
		int k = 0;
		for (int i = 0; i < incOld.getRows(); i++) {
			if (incOld.isIncluded(i))
				k++;
		}
		return k;
	}

	private void init() {
		if (dataSet != null && model != null) {
			// No listener is added when predicting the model's own data set.
			if (!dataSet.equals(model.getDataSet())) {
				dataSet.addDataTreeChangeListener(predictionListener);
			}
		}
	}

	/**
	 * Synchronized so concurrent events cannot interleave a reset with a recalculation. Exceptions
	 * are swallowed so the event source is not disrupted, which can leave the predictions reset or
	 * partly recalculated.
	 */
	private synchronized void recalcAllPredictions(ProgressManager pm) {
		try {
			beginUpdateRecursive();
			try {
				resetPrediction();
				calcAllPredictions(pm);
			} finally {
				endUpdateRecursive();
			}
		} catch (Exception e) {
			// prediction failed
		}
	}

}
