/*
 * Acts as a SIMCA classifier that holds several child models together with a hidden node that
 * predicts its own training data. finishCalculation first makes sure a local prediction node and
 * the training-set node exist, then computes the training node and hands off to finishPrediction.
 * The popup menu can load external PCA or SIMCA models as children. setDcritX and
 * updateSIMCAclassification reclassify every prediction node from the distances already stored,
 * without predicting again. The training node is written and read under the key "tspn".
 */
package se.telsatia.mda.model.SIMCA;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelManager;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.ModelContainer;
import se.telsatia.mda.model.PCA.PCAModel;

public class SIMCAModel extends ModelContainer {
	/**
	 * Predicts this model's own data set with predTest false. It is created on the first
	 * finishCalculation unless a stream already supplied it, and it stays hidden in the tree.
	 */
	private SIMCApredictionNode trainingSetPredNode;

	/**
	 * 
	 * @param dataSet
	 * @param modelName
	 * @param description
	 */
	public SIMCAModel(DataSet dataSet, String modelName, String description) {
		super(dataSet, modelName, description, -1);
	}

	/**
	 * 
	 * @param in
	 * @param mp
	 * @throws IOException
	 */
	public SIMCAModel(RandomInputStream in, MapProperty mp) throws IOException {
		super(in, mp);
		// The key must match the one written in SavePropertyLocal, or the training node is not
		// restored.
		trainingSetPredNode = (SIMCApredictionNode) mp.resolveNodeFromName(in, "tspn");
	}

	@Override
	public void addToPopupMenu(Project_GUI gui, JPopupMenu popup) {
		super.addToPopupMenu(gui, popup);

		popup.addSeparator();

		CMenuItem extermodel = new CMenuItem("Add external model(s)", modelExternalIcon);

		extermodel.addActionListener(actionEvent -> {
			jopensaveDialog modeldialog = ImportHelper.createModelDialog("Choose external model", null, true);
			if (modeldialog.openshow()) {
				new ProgressManagerImpl() {
					@Override
					public Object doWork() {
						try {
							setInfoText("Loading model into SIMCA classification");
							AbstractModel loadModel = ModelManager.loadModel(this, SIMCAModel.this.dataTreeManager,
									modeldialog.getSelectedFile());
							// Loading stops here when the load returned null or the model name is
							// neither "PCA" nor "SIMCA". The progress is finished before the
							// message is shown, and nothing is added.
							if (loadModel == null || (!loadModel.getModelName().equals("PCA") && !loadModel.getModelName().equals("SIMCA"))) {
								Finish();
								JOptionPane.showConfirmDialog(gui, "Only models of type PCA are allowed for SIMCA classfication",
										"Illegal model type", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
								return null;
							}
							// A loaded SIMCA container is flattened: each child that is an
							// AbstractModel is marked external and added directly, and other
							// children are skipped.
							if (loadModel.getModelName().equals("SIMCA")) {
								for (int i = 0; i < loadModel.getTreeNodeCount();i++) {
									if (loadModel.getTreeNodeAt(i) instanceof AbstractModel) {
										AbstractModel model = (AbstractModel) loadModel.getTreeNodeAt(i);
										model.setExternal();
										SIMCAModel.this.addTreeNode(model);
									}
								}
							}
							else {
								loadModel.setExternal();
								SIMCAModel.this.addTreeNode(loadModel);
							}
							
							// The data set is flagged as changed only after the children have been
							// added. An exception is logged and shown instead, and either way the
							// worker returns null.
							SIMCAModel.this.dataSet.setChanged();
						} catch (Exception ex) {
							ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
						}
						return null;
					}
				}.invokeNow();

			}
		});
		popup.add(extermodel);
	}

	/**
	 * Creates a SIMCA prediction node for the given data set and calculates it.
	 */
	@Override
	public AbstractPrediction createPredictionLocal(ProgressManager proc, DataSet dataSet, Properties prop) {
		SIMCApredictionNode sn = new SIMCApredictionNode(dataSet, this, prop);
		// The node is computed before it is returned, so callers receive a finished
		// classification.
		sn.calcSIMCAprediction(proc);
		return sn;
	}

	/**
	 * Makes sure the local and training set prediction nodes exist and
	 * calculates the SIMCA classification.
	 */
	@Override
	public void finishCalculation(ProgressManager myProc) {
		super.finishCalculation(myProc);
		try {
			SIMCApredictionNode pred = (SIMCApredictionNode) getLocalPredictionNode();
			// On the first run no local node exists, so an empty one with null properties is
			// added. Later runs reuse it.
			if (pred == null) {
				addTreeNode(new SIMCApredictionNode(dataSet, this, null));
			}
			if (trainingSetPredNode == null) {
				// predTest false gives the node its training-set names. Its DModX matrix becomes a
				// shortcut even though the node itself is hidden.
				trainingSetPredNode = new SIMCApredictionNode(dataSet, this, null, false);
				addTreeNode(trainingSetPredNode);
				trainingSetPredNode.setVisibleInTree(false);
				addShortcut(trainingSetPredNode.getDModX());
			}
			// Runs on every call, so the training node always matches the current child models
			// before finishPrediction.
			trainingSetPredNode.calcSIMCAprediction(myProc);

			finishPrediction(myProc);
		} catch (Exception ew) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(ew);
		}
	}

	public double getDcritX(int index) {
		AbstractModel amodel = getModelAt(index);
		// A missing child at the index gives 0 instead of an exception.
		if (amodel != null)
			return amodel.getDcritX();
		else
			return 0;
	}

	public AbstractDataMatrix getLocalDmodX() {
		// Null until finishCalculation has created the training node or a stream has restored it.
		if (trainingSetPredNode != null)
			return trainingSetPredNode.getDModX();
		return null;

	}

	@Override
	public AbstractPrediction getLocalTrainingPredictionNode() {
		return trainingSetPredNode;
	}

	/**
	 * Get name of model
	 */
	@Override
	public String getModelName() {
		return "SIMCA";
	}

	/**
	 * Get tree type
	 */
	@Override
	public byte getTreeType() {
		return 11;
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		out.writePropertyNode("tspn", trainingSetPredNode);
	}

	public void setDcritX(int index, double lim) {
		// Only a PCAModel child takes the new limit. Any other child is left unchanged, but
		// classification still reruns on the stored distances.
		AbstractModel model = getModelAt(index);

		if (model instanceof PCAModel) {
			PCAModel pcaModel = (PCAModel) model;
			pcaModel.setDcritXsimca(lim);
		}

		updateSIMCAclassification();
	}

	@Override
	public boolean supportPrediction() {
		return true;
	}

	/**
	 * The cast assumes every prediction node is a SIMCApredictionNode; any other type fails with a
	 * ClassCastException during the loop.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateSIMCAclassification() {
		// update prediction of testSet
		for (SIMCApredictionNode spn : (List<SIMCApredictionNode>) (List) getAllPredictionNodes())
			spn.updateSIMCAclassification();
	}

	@Override
	protected AbstractMDAModel createDefaultModel(ProgressManager proc, AbstractMDAModel prevousModel, int[] rows,
			int components) throws Exception {
		// Without a previous model, a fresh PCAModel is built on the given rows, and the
		// components argument is not used.
		if (prevousModel != null) {
			return super.createDefaultModel(proc, prevousModel, rows, components);
		}
		return new PCAModel(proc, dataSet, rows, true, true);
	}

}
