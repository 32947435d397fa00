/*
 * Assigns each observation to the class model whose DModX is smallest among the models that accept
 * it, and writes that class number into a prediction-class column. Class 0 is "No class", and
 * model k adds class k in the order the models are handled. The script path loads models from
 * "model…" properties, while SIMCApredictionNode calls the instance performAnalysis. Both paths
 * share one bestDistance array in which -1 means no model has accepted the observation yet.
 * updateSIMCAclassification later repeats only the assignment, using the DModX and T2 rows already
 * stored on the node.
 */
package se.telsatia.mda.model.SIMCA;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PCA.PCApredictionNode;

public class SIMCAclassification extends AbstractAnalysisInfo {

	@Override
	public Object performAnalysis(ProgressManager prog, Object[] obj, Properties prop) {
		DataSet dataSet = (DataSet) obj[0];
		// The node has no model, so its column is named after the data set. The reset leaves "No
		// class" as the only class.
		SIMCApredictionNode node = new SIMCApredictionNode(dataSet, null, null);
		InnerColumnClass innerClass = node.getAndResetInnerColumnClass();
		if (prop == null)
			prop = new Properties();
		// These two values override whatever the caller passed.
		prop.put("predclasses", "false");
		prop.put("optimize", "true");
		DataTreeManager tree = new DataTreeManager(true);

		// okay lets do the prediction
		double bestDistance[] = new double[innerClass.getSize()];
		Arrays.fill(bestDistance, -1);

		// every property whose key starts with "model" holds the path of a model to load
		for (Map.Entry<Object, Object> ent : prop.entrySet()) {
			if (ent.getKey().toString().startsWith("model")) {
				try {
					AbstractModel loadModel = ModelManager.loadModel(prog, tree, (String) ent.getValue());
					performAnalysis(prog, node, dataSet, loadModel, prop, bestDistance);
					loadModel.cleanUp();
				} catch (IOException e) {
					// Load failures stop the whole analysis as unchecked exceptions.
					throw new RuntimeException(e);
				}
			}
		}
		
		return node;
	}

	public Object performAnalysis(ProgressManager prog, SIMCApredictionNode node, DataSet dataSet, AbstractModel model,
			Properties prop, double bestDistance[]) {
		// Each AbstractModel child of a container becomes its own class; other children are
		// ignored. The return value is always null.
		if (model.isModelContainer()) {
			for (int i = 0; i < model.getTreeNodeCount(); i++)
				if (model.getTreeNodeAt(i) instanceof AbstractModel)
					predictModel(prog, node, dataSet, prop, (AbstractModel) model.getTreeNodeAt(i), bestDistance);
		} else {
			predictModel(prog, node, dataSet, prop, model, bestDistance);
		}
		return null;
	}

	@Override
	public boolean supportParam(Object[] param) {
		return param.length == 1 && param[0] instanceof DataSet;
	}

	@Override
	public String toString() {
		return "SIMCA Classification";
	}

	/**
	 * Performs the SIMCA classification
	 */
	public void updateSIMCAclassification(SIMCApredictionNode node) {
		// Row currentClass of the stored matrices belongs to the currentClass-th child model, and
		// its class number is currentClass+1 because 0 is "No class". This relies on predictModel
		// having appended one row per child in the same order.
		InnerColumnClass innerClass = node.getInnerColumnClass();
		if (innerClass != null) {
			ModelMatrix setDModX = node.getDModX();
			ModelMatrix setT2 = node.getHotellingT2();
			innerClass.beginUpdate();
			short currentClass = 0;
			double[] bestDistX = new double[innerClass.getSize()];
			Arrays.fill(bestDistX, -1);
			// The cast requires the node's model to be a SIMCAModel.
			SIMCAModel simca = (SIMCAModel) node.getModel();
			for (int i = 0; i < simca.getTreeNodeCount(); i++) {
				if (simca.getTreeNodeAt(i) instanceof AbstractModel) {
					AbstractModel model = (AbstractModel) simca.getTreeNodeAt(i);
					updatePredictionClass(setDModX.getRM(currentClass),
							setT2 != null ? setT2.getRM(currentClass) : null, model, setDModX.getKref(), bestDistX,
							innerClass, (short) (currentClass + 1));
					currentClass++;
				}
			}
			innerClass.endUpdate();

			AbstractDataInfo info = innerClass.getDataInfo();
			info.triggerEvent(new DataInfoEvent(info, (byte) 7, innerClass.getCategory()));
		}
	}

	/**
	 * The existing local prediction is reused only when the model is internal, sits under dataSet
	 * in the tree, and already has DModX values. Otherwise the caller predicts again.
	 */
	private boolean isLocalPredictionNode(AbstractModel model, DataSet dataSet) {
		// check if the model is extern if so we have to calculate the prediction
		if (model.isExternal() || !DataTreeManager.isParentTo(dataSet, model))
			return false;

		AbstractPrediction pred = model.getLocalPredictionNode();

		if (pred == null || pred.getDModX() == null)
			return false;

		return true;
	}

	private void predictModel(ProgressManager prog, SIMCApredictionNode node, DataSet dataSet, Properties prop,
			AbstractModel model, double[] bestDistance) {
		InnerColumnClass innerClass = node.getInnerColumnClass();
		// Each model appends one class entry, so that entry's index is its class number. After a
		// reset the list is ["No class"]; the first model makes the size 2, which gives class 1.
		ClassTypes classType = innerClass.getObject();
		String modelName = model.toString();

		// The ref index and colour come from the model's matching class settings when there are
		// any; otherwise a plain name entry is added.
		ClassTypes modelclasstype = node.getModel() != null
				? model.getClassTypesByName(node.getModel().getClassName()) : null;
		ClassSettings classSetting = null;
		if (modelclasstype != null)
			classSetting = modelclasstype.getClassSettingsByName(modelName);

		if (classSetting != null) {
			classType.add(new ClassSettings(modelName, classSetting.getRefindex(), classSetting.getColor()));
		} else {
			classType.addStringNoEvent(modelName);
		}

		AbstractPrediction pred = null;

		boolean isLocal = isLocalPredictionNode(model, dataSet);
		boolean predTest = true;
		// "predtestset" defaults to true when the key is absent.
		if(prop != null && prop.containsKey("predtestset")){
			predTest = ScriptHelper.getPropertyBool(prop, "predtestset");
		}
		
		// The training-set run (predTest false) always predicts again, even for a local model.
		if (isLocal && predTest) {
			pred = model.getLocalPredictionNode();
		} else {
			pred = new PCApredictionNode(prog, (AbstractMDAModel) model, dataSet, prop, predTest);
		}

		ModelMatrix dModX = pred.getDModX();
		DenseVector setDModX = dModX.getLastRM();
		DenseVector setT2 = null;
		ModelMatrix Y2M = pred.getHotellingT2();
		if (Y2M != null)
			setT2 = Y2M.getLastRM();

		short currentClass = (short) (classType.size() - 1);
		// Rows are appended only when a DModX row exists. The node's matrix row order therefore
		// follows the class order used later by updateSIMCAclassification.
		if (updatePredictionClass(setDModX, setT2, model, dModX.getKref(), bestDistance, innerClass, currentClass)) {
			// class created lets add dmodX and hotelling T2 to the node
			ModelMatrix mmodX = node.getDModX(); // we know that the node exists
			mmodX.addRow(setDModX);
			mmodX.addStatisticDescription(model.toString());

			ModelMatrix hotellingM = node.getHotellingT2();
			if (hotellingM != null && setT2 != null) {
				hotellingM.addRow(setT2);
				hotellingM.addStatisticDescription(model.toString());
			}

		}
		
		
		
		DataTreeManager dataTreeManager = model.getDataTreeManager();
		if (dataTreeManager != null) {
			// Releases the model's data over the full range once its distances have been taken.
			dataTreeManager.ClearDataFromMemory(model, 0, Long.MAX_VALUE, prog);
		}
		System.gc(); // run the garbage collector to clear the references
	
		
	}

	/**
	 * An observation is accepted if its DModX is strictly below dcritX, its T2 is also below the
	 * Hotelling limit when that check applies, and its DModX beats the best so far. Example with
	 * dcritX 1.5: DModX 1.2 in class 1 gives class 1; 0.9 in class 2 gives class 2; 1.0 in class 3
	 * leaves class 2. refIndex maps position i to a column row, and null maps it to itself.
	 * Returns false and changes nothing when setDModX is null.
	 */
	private boolean updatePredictionClass(DenseVector setDModX, DenseVector setT2, AbstractModel model,
			int refIndex[], double[] bestDistance, InnerColumnClass innerClass, short currentClass) {
		if (setDModX != null) {
			double dcritX = model.getDcritX();
			if (model.isUseHotelling() && setT2 != null) { // then we have hotelling information
				double hotCritX = model.getHotellingt2();
				for (int i = 0; i < setDModX.size(); i++) {
					double val = setDModX.get(i);
					double t2Val = setT2.get(i);
					if (val < dcritX && t2Val < hotCritX && (bestDistance[i] == -1 || bestDistance[i] > val)) {
						bestDistance[i] = val;
						innerClass.setValueShort((refIndex != null ? refIndex[i] : i), currentClass);
					} else {
						// Writes 0 only while no earlier model accepted the observation, so a
						// rejection never overwrites a prior class.
						if (bestDistance[i] == -1)
							innerClass.setValueShort((refIndex != null ? refIndex[i] : i), (short) 0);
					}
				}
			} else {
				for (int i = 0; i < setDModX.size(); i++) {
					double val = setDModX.get(i);
					if (val < dcritX && (bestDistance[i] == -1 || bestDistance[i] > val)) {
						bestDistance[i] = val;
						innerClass.setValueShort((refIndex != null ? refIndex[i] : i), currentClass);
					} else {
						if (bestDistance[i] == -1)
							innerClass.setValueShort((refIndex != null ? refIndex[i] : i), (short) 0);
					}
				}
			}
			return true;
		}
		return false;
	}
}
