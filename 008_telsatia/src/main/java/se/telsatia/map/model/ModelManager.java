package se.telsatia.map.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class ModelManager {

	public ModelManager(boolean scanImportantDirectories) {
		if (scanImportantDirectories) {
			ExtClassLoader.findExtendedLibrariesByClassDir();
		}
	}
	public static void addModelIntoProject(Project_GUI project, AbstractModel model) {
		if (model.getDataSet() != null) {
			DataSet dataSet = model.getDataSet();
			Case _case = dataSet.getCase();
			_case.setModel();
			_case.setName(dataSet.toString());
			project.getRootNode().addTreeNode(_case);
		} else {
			project.getRootNode().addTreeNode(model);
		}
	}

	/** Collect all Models which exists in the DataTreeInterface. This methods looks for Leafnodes 
	  * which are AbstractModel */
	public static void collectModels(DataTreeInterface dti, List<AbstractModel> modelList) {
		collectModels(dti, modelList, false, true);
	}
	public static void collectModels(DataTreeInterface dti, List<AbstractModel> modelList, boolean recursive, boolean ignoreNonVisible) {
		if (dti == null) return;
		// Hidden or cleaned nodes are skipped together with their whole subtree.
		if (!dti.isVisibleInTree() || dti.isCleaned()) return;
		if (dti instanceof AbstractModel) collectModel(modelList, (AbstractModel)dti, ignoreNonVisible);
		
		for (int i = 0; i < dti.getTreeNodeCount(); i++) {
			collectModels(dti.getTreeNodeAt(i), modelList, recursive, ignoreNonVisible);
		}
	}
	/** Read models from external framework */
	public static void collectModels(ProgressManager progManager, File modelPath, List<AbstractModel> modelList) {
		RandomInputStream in = null;
		try {
			in = new RandomInputStream(modelPath, progManager);
			DataTreeManager dataTreeManager = new DataTreeManager(true);
			in.setDataTreeManager(dataTreeManager);
			in.readFileFramework(true, false);
			
			DataTreeInterface root = in.resolveRoot();
			if (root != null) {
				if (!(root instanceof AbstractModel)) {
					// A case is found, this means a new folder is selected
					for (int i = 0; i < root.getTreeNodeCount(); i++) {
						if (root.getTreeNodeAt(i) instanceof Case) {
							Case _case = (Case)root.getTreeNodeAt(i);
							if (_case.isVisibleInTree()) {
								collectModels(_case, modelList);
								for (AbstractModel model : modelList) {
									model.setExternal();
								}
								break;
							}
						}
					}
				} else {
					collectModels(root, modelList);
				}
				
				if (root instanceof DataContainer) {
					((DataContainer)root).setRootNode(dataTreeManager);
				}
				
				// Load the child nodes into memory
				for (int i = root.getTreeNodeCount()-1; i >= 0; i--) {
					if (root.getTreeNodeAt(i).isNode()) {
						DataTreeManager.LoadIntoMemory(null, progManager, root.getTreeNodeAt(i), false);
					}
				}
			}
		} catch (IOException e) {
			// An unreadable file yields no models
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e2) {
				// A failure while closing is rethrown unchecked, even when reading succeeded.
				throw new RuntimeException(e2);
			}
		}
	}
	/** Returns the Model with a specific Model ID. */
	public static AbstractModel getModelByID(List<AbstractModel> modelList, int modelID) {
		for (AbstractModel model : modelList) {
			if (model.getID() == modelID) {
				// The found model is bound to the current project's tree manager before it is
				// returned.
				model.setDataTreeManager(Main_GUI.get().getCurrentProject().getDataTreeManager(), true);
				return model;
			}
		}
		return null;
	}
	/** Extracts a Model from a FrameWork. */
	public static AbstractModel getModelByID(ProgressManager progManager, File modelFile, int modelID) {
		ArrayList<AbstractModel> modelList = new ArrayList<>();
		collectModels(progManager, modelFile, modelList);
		return getModelByID(modelList, modelID);
	}
	public static AbstractModel loadModel(ProgressManager progManager, DataTreeManager dataTreeManager, File modelPath) {
		if (!modelPath.exists()) throw new RuntimeException("Model path does not exist: "+modelPath.getAbsolutePath());
		if (progManager != null) progManager.setInfoText("Loading model: "+modelPath.getName());
		
		if (dataTreeManager == null) dataTreeManager = new DataTreeManager(true);
		
		try {
			RandomInputStream in = new RandomInputStream(modelPath, progManager);
			// Ugly code to load external framework
			in.setDataTreeManager(new DataTreeManager(true));
			in.readFileFramework(true);
			AbstractModel model = (AbstractModel)in.resolveRoot();
			if (model != null) {
				DataTreeInterface parent = model;
				// When the model has a case, the whole case is loaded and rebound so its dataset
				// comes along.
				if (model.getCase() != null) parent = model.getCase();
				
				DataTreeManager.LoadIntoMemory(null, progManager, parent, false);
				parent.setDataTreeManager(dataTreeManager, true);
			}
			// The stream is not closed if loading throws.
			in.close();
			return model;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static AbstractModel loadModel(ProgressManager progManager, DataTreeManager dataTreeManager, String modelPath) throws IOException {
		return loadModel(progManager, dataTreeManager, new File(modelPath));
	}

	/** Loads a model from File and adds it to the project. */
	public static AbstractModel loadModelIntoProject(ProgressManager progManager, File modelPath) {
		return loadModelIntoProject(progManager, Main_GUI.get().getCurrentProject(), modelPath);
	}
	
	public static AbstractModel loadModelIntoProject(ProgressManager progManager, Project_GUI project, File modelPath) {
		AbstractModel model = loadModel(progManager, project.getDataTreeManager(), modelPath);
		addModelIntoProject(project, model);
		return model;
	}
	
	/** Make prediction using a model list. */
	public static AbstractPrediction predictWithModelList(ProgressManager prog, List<AbstractModel> modelList, DataSet dataSet, Properties prop) {
		AbstractPrediction prediction = null;
		// Sort the list, models that use replacement come after the models they replace.
		sortModelList(modelList);
		// The first model creates the prediction, the others add to it
		for (AbstractModel model : modelList) {
			// Only the first model in sorted order creates the prediction; later models add their
			// results into its prediction category and return no new prediction. An empty list
			// yields null.
			if (prediction == null) prediction = (AbstractPrediction)model.createPrediction(prog, dataSet, prop);
			else model.addPrediction(prog, dataSet, prediction.getPredictionCategory(false), model.getReplaceClassName(), prop);
		}
		return prediction;
	}
	
	public static void saveSBC(Project_GUI project, AbstractDataMatrix beta) {
		try{
			int scalenumber= beta.getN();
			for(int i=0; i<beta.getK(); i++){

				ModelMatrix betascaled= new ModelMatrix(null, (int[])null);
				betascaled.setName("B-scaled");
				DenseVector bscaled= new DenseVector(scalenumber);
				for(int j=0; j<scalenumber; j++)
					bscaled.set(j, beta.getValue(j, i));
				betascaled.addRow(bscaled);
			}
		}catch(Exception e){
			ErrorHandler.logAndReportException(e);
		}

	}

	/** Sorts the model in order if any of the model is depending on a newer model. */
	public static void sortModelList(List<AbstractModel> modelList) {
		Collections.sort(modelList, new Comparator<AbstractModel>() {
			@Override
			public int compare(AbstractModel o1, AbstractModel o2) {
				// A model that replaces another sorts after it. Unrelated models are ordered by the
				// length of their replacement chain, which keeps the ordering consistent.
				if (isConnectedTo(o1, o2)) return 1;
				else if (isConnectedTo(o2, o1)) return -1;
				else return Integer.compare(replaceDepth(o1), replaceDepth(o2));
			}
		});
	}
	
	/** Looks if the model is a sub-model, if so that parent model is also collected */
	private static void collectModel(List<AbstractModel> modelList, AbstractModel model, boolean atleastOneChecked) {
		// Never accept a disabled model.
		if (!model.isEnabled()) return;
		String name = model.getModelName();
		// Only these model types, or any model that replaces another, are collected; a model
		// container is added without a duplicate check.
		if (name.equals("PLS-DA") || name.equals("PLS") || name.equals("PCA") || name.equals("SIMCA") || model.getReplaceModel() != null) {
			if (!modelList.contains(model)) modelList.add(model);
			if (atleastOneChecked) {
				AbstractModel parent = model.getReplaceModel();
				if (parent != null) {
					DataTreeInterface treeParent = parent.getTreeParent();
					// The replaced parent is pulled in only when it sits at the project root or
					// has no tree parent.
					if (treeParent == null || treeParent.toString().equals("Project Root")) {
						collectModel(modelList, parent, atleastOneChecked);
					}
				}
			}
		} else if (name.equals("Model Container")) {
			modelList.add(model);
		}
	}
	
	/** Counts the replacement links that follow from the model. */
	private static int replaceDepth(AbstractModel m) {
		int depth = 0;
		for (AbstractModel r = m.getReplaceModel(); r != null; r = r.getReplaceModel()) depth++;
		return depth;
	}
	
	/** Investigates if model m1 is connected to model m2. */
	private static boolean isConnectedTo(AbstractModel m1, AbstractModel m2) {
		if (m1.getReplaceModel() != null) {
			if (m1.getReplaceModel().equals(m2)) {
				return true;
			}
			// The replacement chain is followed until it ends, so indirect dependencies also
			// count.
			return isConnectedTo(m1.getReplaceModel(), m2);
		}
		return false;
	}
}
