package se.telsatia.map.model;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.script.ScriptManager;

/** Contains all predictions from a model with respect to a test set. 
  * @see se.telsatia.map.datasetcontainer.AbstractDataNode */
public abstract class AbstractPrediction extends DataContainer implements DataTreeExtLibInterface {
	/** tree icon */
	protected static final ImageIcon predictionIcon = new ImageIcon(Main_GUI.class.getResource("gif/prediction.gif"));
	/** tree icon when expanded */
	protected static final ImageIcon predictionExpandedIcon = new ImageIcon(Main_GUI.class.getResource("gif/prediction_open.gif"));
	
	/** Reference to dataset used to calculate predictions */
	protected DataSet dataSet = null;
	/** Model used to calculate predictions */
	protected AbstractModel model = null;
	/** true if test set prediction from predicting a training set*/
	protected boolean ispredtestset = true;
	/** true if prediction classes are keep after extracting prediction */
	protected boolean keep_predclass = false;
	
	/** Loads a Prediction node from File
	  * @param in Inputstream in the Random access File
	  * @param mProp Property reader for the stored node
	  * @throws IOException if any exception is thrown */
	public AbstractPrediction(RandomInputStream in, MapProperty mProp) throws IOException {
		super(in, mProp);
		// The dataset and model are resolved by the names written in SavePropertyLocal, so the
		// keys "dS", "model", "iptt" and "kpc" must stay in step with it.
		dataSet = (DataSet)mProp.resolveNodeFromName(in, "dS");
		model   = (AbstractModel)mProp.resolveNodeFromName(in, "model");
		// A stored node without the "iptt" property is read as a test set prediction, matching the
		// default of the field.
		ispredtestset = mProp.getPropertyBoolean("iptt", true);
		keep_predclass = mProp.getPropertyBoolean("kpc");
	}

	/** Create Predictions
	  * @param dataSet Test set for the predictions to calculate
	  * @param model   Model to calculate predictions */
	public AbstractPrediction(String name, DataSet dataSet, AbstractModel model) {
		this(name, dataSet, model, true);
	}
	
	/** Create Predictions
	  * @param dataSet Test set for the predictions to calculate
	  * @param model   Model to calculate predictions
		* @param setpredtesttrue if test set prediction from predicting a training set  */
	public AbstractPrediction(String name, DataSet dataSet, AbstractModel model, boolean setpredtesttrue) {
		// Node type 3 is passed to the parent node; the number is kept as given.
		super(name, (byte) 3);
		this.dataSet  = dataSet;
		this.model    = model;
		this.ispredtestset = setpredtesttrue;
	}
	
	public void addToPopupMenu(Project_GUI project, JPopupMenu popup) {
		if (project == null) return;
		if (dataSet != null) {
			popup.add(project.getData_GUI().getTableMenu(this));
			popup.add(project.getPlot_GUI().getPlotMenu(this));
			popup.addSeparator();
			CMenu scriptMenu = new CMenu("Apply Template", true);
			ScriptManager.addScriptToMenu(scriptMenu, this, dataSet, "prediction", this.toString());
			popup.add(scriptMenu);
		}
	}
	
	@Override
	public void cleanUpChild() {
		super.cleanUpChild();
		if (dataSet != null) {
			AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
			// Prediction classes are removed from the dataset only when they are not marked to be
			// kept after extraction.
			if (dataInfo != null && !keep_predclass) {
				PredictionClasses predClasses = (PredictionClasses)dataInfo.getGroupColumnByType(11);
				if (predClasses != null && model != null) {
					// The class name must be built exactly as in getPredictionCategory, "Pred. "
					// plus the model text, or the class would not be found for removal.
					String realName = "Pred. "+model;
					predClasses.removePredictionClass(model, realName);
				}
			}
			// An external dataset owns its own case, so that case is cleaned up here together with
			// the prediction.
			if (dataSet.isExternal()) {
				Case _case = dataSet.getCase();
				if (_case != null) {_case.cleanUp(); purgeSignal();}
			}
			// References are dropped last, since the class removal and case clean-up above still
			// need them.
			dataSet = null;
		}
		model = null;
	}

	public BasicTreeInterface get(String name) {
		if (name.equalsIgnoreCase("dataset")) return dataSet;
		AbstractDataMatrix matrix = getMatrixByName(name);
		if (matrix != null) return matrix;
		// An unknown name is reported as a runtime error rather than by returning null.
		throw new RuntimeException("Data "+name+" not found");
	}	
	
	/** Returns the TestSet dataset */
	public DataSet getDataSet() {
		return dataSet;
	}
	
	/** Returns the dataset matrix used for prediction in X */
	public AbstractDataMatrix getDataSetMatrixToPredictInX() {
		if (dataSet != null) {
			// Matrix 1 is used instead of matrix 0 only for a test set prediction whose dataset is
			// the model's own calibration set and neither side is external. The model must be set
			// here, since it is dereferenced without a null check.
			if (ispredtestset && !dataSet.isExternal() && equalDataSet() && !model.isExternal()) {
				return dataSet.getMatrix(1);
			}
			return dataSet.getMatrix(0);
		}
		return null;
	}

	/** Returns the dataset matrix used for prediction in Y */
	public AbstractDataMatrix getDataSetMatrixToPredictInY() {
		if (dataSet != null) {
			// Same choice as for X, matrix 3 against matrix 2, but the model being external is not
			// checked for Y.
			if (ispredtestset && !dataSet.isExternal() && equalDataSet()) {
				return dataSet.getMatrix(3);
			}
			return dataSet.getMatrix(2);
		}
		return null;
	}

	/** Returns the Distance-to-Model matrix */
	public abstract ModelMatrix getDModX();

	/** Returns the Hotelling T2 matrix */
	public abstract ModelMatrix getHotellingT2();
	
	@Override
	public ImageIcon getIcon(byte type) {
		if (type == 0) return predictionIcon;
		return predictionExpandedIcon;
	}
	
	/** Returns a specific matrix using the matrix name (predictions/model) */
	public abstract AbstractDataMatrix getMatrixByName(String matName);
	
	/** Returns the Model used for the predictions */
	public AbstractModel getModel() {
		return model;
	}
	public boolean hasPredictions() {
		return isVisibleInTree();
	}
	/** True if the dataset in this prediction is external */
	public boolean isExternal() {
		if (dataSet != null) return dataSet.isExternal();
		return false;
	}
	/** true if test set prediction from predicting a training set*/
	public boolean isPredTestSet() {
		return ispredtestset;
	}
	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("dS", dataSet);
		out.writePropertyNode("model", model);
		out.writePropertyBoolean("iptt", ispredtestset);
		out.writePropertyBoolean("kpc",keep_predclass);
	}
	
	public String toString() {
		if (model != null && getTreeParent() instanceof AbstractDataNode) {
			AbstractDataNode adn= (AbstractDataNode)getTreeParent();
			// Under a parent node of type 14 the prediction is named after its model and the
			// model's case instead of its dataset.
			if(adn.getType()==14){
				String str= model.toString();
				Case _case = model.getCase();
				if (_case != null) return str+" ("+_case+")";
				else return str;
			}
		}
		return "Predictions ("+dataSet+")";
	}
	
	public String toStringShortcut() {
		// Throws if the dataset has already been cleared by cleanUpChild.
		return "" + dataSet.toString();
	}
	
	/** True if the dataset used for prediction is the same which is used for calibration */
	protected boolean equalDataSet() {
		// Both the dataset and the model must be non-null here.
		return dataSet.equals(model.getDataSet());
	}
	
	/** Returns the prediction category group. */
	protected InnerColumnPredClass getPredictionCategory(boolean doCreate) {
		AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
		PredictionClasses predClasses = (PredictionClasses)dataInfo.getGroupColumnByType(11); 
		if (predClasses == null) {
			if (!doCreate) return null;
			// The new class group is sized to the observation row count of the dataset.
			predClasses = new PredictionClasses(dataInfo.getRowCount());
			dataInfo.addTreeNode(predClasses);
		}
		String className = "Pred. "+model.toString();
		return predClasses.getPredictionClass(model, className); 
	}
	
	protected void setPredTestSet(boolean _ispredtest){
		ispredtestset = _ispredtest;
	}
}
