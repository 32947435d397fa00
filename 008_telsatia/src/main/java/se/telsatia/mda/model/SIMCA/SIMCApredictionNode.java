/*
 * Holds a SIMCA prediction: a DModX matrix with one row per accepted class model, an optional
 * Hotelling T2 matrix, and a column in the data set's prediction-class group. calcSIMCAprediction
 * resets the column and the matrices, then runs SIMCAclassification over the model's children.
 * updateSIMCAclassification only reassigns classes from the stored rows. predTest false marks the
 * training-set variant, which gets other matrix names and a "(X Training)" suffix. The matrices
 * are written and read under "dmodx_mtx" and "hotellingt2_mtx".
 */
package se.telsatia.mda.model.SIMCA;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.AnalysPredictionNode;

public class SIMCApredictionNode extends AnalysPredictionNode {
	public static String PRED_MATRIX_NAME = "Predicted distance to model";
	public static String PRED_T2_MATRIX_NAME = "Predicted Hotelling T2";

	/**
	 * Created in every constructor. SIMCAclassification appends one row to it per accepted class
	 * model.
	 */
	private final ModelMatrix dmodx;
	
	/**
	 * Null unless the Hotelling T2 feature was on at construction or a stream restored the matrix.
	 */
	private ModelMatrix hotellingt2;

	
	public SIMCApredictionNode(DataSet dataSet, AbstractMDAModel model, Properties prop) {
		this(dataSet, model, prop, true);
	}
	public SIMCApredictionNode(DataSet dataSet, AbstractMDAModel model, Properties prop, boolean predTest) {
		super(model, dataSet, prop, predTest);
		AbstractDataMatrix absmtx = getDataSetMatrixToPredictInX();
		// Sized from the data to predict and built on its first data info, so columns line up with
		// observations.
		dmodx = new ModelMatrix(absmtx.getDataInfo(0));
		addTreeNode(dmodx);
		dmodx.resize(absmtx);
		if (predTest)
			dmodx.setName(PRED_MATRIX_NAME);
		else {
			dmodx.setName("ObsDMX");
			dmodx.setHtmlName("<html>ObsDM<b>X</b>pred</html>");
		}
		
		//lets calculate hotelling t2 can be turned on sometime or not;
		if (Evince.isHotellingT2Feature())
			addHotellingT2Matrix(predTest, absmtx);
	
		//lets add a prediction class to the column
		AbstractDataInfo info = dataSet.getObsDataInfo();
		
		//check if the column exists
		PredictionClasses _dataClass = (PredictionClasses) info.getGroupColumnByType(11);
		if (_dataClass == null) {
			_dataClass = new PredictionClasses(info.getRowCount());
			info.addTreeNode(_dataClass);
		}
		
		// Called for the side effect of creating or fetching this node's column; the return value
		// is discarded.
		_dataClass.getPredictionClass(model, getColumnName());
		
	}
	
	public SIMCApredictionNode(RandomInputStream in, MapProperty mp) throws IOException {
		super(in, mp);
		// Keys must match SavePropertyLocal.
		dmodx = (ModelMatrix) mp.resolveNodeFromName(in, "dmodx_mtx");
		hotellingt2 = (ModelMatrix) mp.resolveNodeFromName(in, "hotellingt2_mtx");
		
	}

	private void addHotellingT2Matrix(boolean predTest, AbstractDataMatrix absmtx) {
		hotellingt2 = new ModelMatrix(absmtx.getDataInfo(0));
		addTreeNode(hotellingt2);
		hotellingt2.resize(absmtx);
		if (predTest)
			hotellingt2.setName(PRED_T2_MATRIX_NAME);
		else {
			hotellingt2.setName("Hotelling T2");
			hotellingt2.setHtmlName("<html>Hotelling T2</html>");
		}
	}

	/**
	 * Resets the prediction class and the result matrices and runs the SIMCA
	 * classification for all models of this node's model.
	 * 
	 * @param proc
	 */
	public void calcSIMCAprediction(final ProgressManager proc) {

		InnerColumnClass innerClass = getAndResetInnerColumnClass();
		// Without a column (no data set or no group), nothing is computed.
		if (innerClass == null)
			return;

		final double bestDistance[] = new double[innerClass.getSize()];
		Arrays.fill(bestDistance, -1);

		// we need to add the prediction matrix and clear all previous statistics
		// description
		final AbstractDataMatrix absmtx = getDataSetMatrixToPredictInX();
		// Both matrices are resized to the current data and their descriptions cleared before new
		// per-model rows are appended.
		dmodx.resize(absmtx);
		dmodx.clearStatisticDescription();
		if (hotellingt2 != null) {
			hotellingt2.resize(absmtx);
			hotellingt2.clearStatisticDescription();
		}

		Properties prop = new Properties();
		prop.put("predclasses", "false");
		prop.put("optimize", "true");
		// Passes the node's test-or-training flag on, so predictModel decides whether to reuse
		// local predictions.
		prop.put("predtestset",  String.valueOf(ispredtestset)); 

		proc.setInfoText("Performing SIMCA classification");
		model.beginUpdateRecursive();
		
		new SIMCAclassification().performAnalysis(proc, this, dataSet, model, prop, bestDistance);
		
		model.endUpdateRecursive();
		innerClass.endUpdate();

	}

	@Override
	public boolean canCalculate() {
		return true;
	}

	
	@Override
	protected AbstractMDAResults calcOnePrediction(ProgressManager prog) {
		return null;
	}

	@Override
	public void finishPrediction(ProgressManager prog) {
		calcSIMCAprediction(prog);
	}

	public InnerColumnClass getAndResetInnerColumnClass() {
		InnerColumnClass columnClass = getInnerColumnClass();

		if (columnClass != null) {
			ClassTypes classes = columnClass.getObject();
			// "No class" is re-added at index 0 because 0 is the value written for observations
			// that no model accepts.
			classes.clear();
			classes.addStringNoEvent("No class");
		}

		return columnClass;
	}

	/**
	 * get column name for prediction class
	 */
	public String getColumnName() {
		// This name is also the lookup key for the column. A model named "M1" gives "Pred. M1", so
		// renaming the model points to a different column.
		return "Pred. " + (model != null ? model.toString() : dataSet.toString());
	}

	@Override
	public ModelMatrix getDModX() {
		return dmodx;
	}

	@Override
	public ModelMatrix getHotellingT2() {
		return hotellingt2;
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;	
	}
	
	public InnerColumnClass getInnerColumnClass() {
		if (dataSet != null) {
			PredictionClasses _dataClass = (PredictionClasses) dataSet.getObsDataInfo()
					.getGroupColumnByType(11);
			if (_dataClass != null) {
				// An existing column is found by name; if it is missing, getPredictionClass
				// creates one for the model.
				InnerColumnClass columnClass = _dataClass.getInnerColumnByName(getColumnName());
				if (columnClass != null)
					return columnClass;
				else
					return _dataClass.getPredictionClass(model, getColumnName());
			}
		}
		return null;
	}

	@Override
	public AbstractDataMatrix getMatrixByName(String name) {
		// Names are matched case-insensitively. Any other name returns null.
		if (name.equalsIgnoreCase("dmodx"))
			return dmodx;
		if (name.equalsIgnoreCase("hotellingt"))
			return hotellingt2;
		return null;
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 10;
	}

	@Override
	public boolean hasPredictions() {

		// Together with isVisibleInTree, this keeps the node hidden until DModX holds data.
		return (dmodx != null && dmodx.getN() > 0);
	}
	
	@Override
	protected  void removeOnePrediction() throws Exception {}
	
	@Override
	public AbstractMDAResults getPredictions() {
		return null;
	}

	@Override
	public boolean isVisibleInTree() {
		return super.isVisibleInTree() && hasPredictions();
	}
	
	@Override
	protected void resetPrediction() throws Exception {
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("dmodx_mtx", dmodx);
		out.writePropertyNode("hotellingt2_mtx", hotellingt2);
	}

	@Override
	public String toString() {
		// Only the training-set variant gets the suffix.
		if (ispredtestset)
			return super.toString();
		return super.toString() + " (X Training)";
	}

	/**
	 * Performs the SIMCA classification
	 */
	public void updateSIMCAclassification() {
		new SIMCAclassification().updateSIMCAclassification(this);
	}
}
