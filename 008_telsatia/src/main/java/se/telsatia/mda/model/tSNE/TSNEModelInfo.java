/*
 * Runs the wizard that creates a t-SNE model. createWizard builds the TSNEPanel, and beginWizard
 * fills it from the ModelInit. createModel reads the panel into a Properties script, builds and
 * names the TSNEModel, attaches it and computes it through calcModel, then runs any chosen
 * template script. The panel field is shared across these calls, so createWizard must come first,
 * and createModel releases the panel at its end.
 */
package se.telsatia.mda.model.tSNE;

import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class TSNEModelInfo extends AbstractModelInfo {
	/**
	 * Set by createWizard, read by beginWizard and createModel, and set back to null at the end of
	 * createModel.
	 */
	private TSNEPanel tsnePanel;

	@Override
	public String getType() {
		return "tsne";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Create new t-SNE Model";
	}

	@Override
	public boolean supportData(DataTreeInterface dataTree) {
	    if(!super.supportData(dataTree)) {
	        return false;
	    }
		return true;
	}

	@Override
	public boolean supportGUI(Model_GUI modelGUI) {
		return true;
	}

	@Override
	public String toString() {
		return "t-SNE Model";
	}

	@Override
	public Vector<JComponent> createWizard() {
		wizard.removeAllElements();
		wizard.add(tsnePanel = new TSNEPanel(this));
		return wizard;
	}

	/**
	 * Sets the default model name and type on the ModelInit, then lets the panel fill its fields;
	 * the panel step is skipped if no panel exists.
	 */
	@Override
	public void beginWizard(AbstractInit ai2) {
		final ModelInit modelInit = (ModelInit) ai2;

		modelInit.setModelName(toString());
		modelInit.setModelType(getType());
		
		Vector v = getSupportedModelWindows(modelInit.getDataContainer());
		
		
		if (tsnePanel != null) {
			tsnePanel.beginWizard(modelInit,v,baseModel);
		}

	}

	@Override
	public boolean checkModel(ModelInit mi) {
		return true; 
	}

	@Override
	public AbstractWindow createModel(ProgressManager pm, ModelInit modelInit) {
		boolean isModelDataSet= modelInit.getDataTreeInterface() instanceof AbstractModel;
		DataSet ds = modelInit.getDataSet();
		pm.setInfoText("Preparing model");
		DataTreeManager dataTreeManager = ds.getDataTreeManager();
		AbstractDataMatrix originalX = ds.getOriginalMatrix();
		// The first memory check is sized by the original matrix's byte count, with a 0.5
		// fraction; a second check with size zero follows construction only if that matrix is
		// loaded.
		dataTreeManager.ClearDataFromMemoryIfExceedPercent(originalX,pm,originalX.getDataByteSize(),.5);
		setModelInitFromPanel(modelInit, ds);

		// These keys match what the TSNEModel constructor reads. initial_dims is fixed at 55 and
		// max_iter at 1000, while the dims (2 or 3) come from the combo box and the perplexity (1
		// to 100) from the slider.
		Properties script = new Properties();
		script.put("outputdims", String.valueOf(tsnePanel.getDimensions()));
		script.put("initial_dims", "55");
		script.put("perplexity", String.valueOf(tsnePanel.getPerplexity()));
		script.put("max_iter", "1000");
		script.put("usepca", tsnePanel.usePca() ? "true": "false");
		

		TSNEModel tsneModel = new TSNEModel(pm, ds, script);
		if (tsneModel != null) {
			tsneModel.setName( tsnePanel.getModelName( modelInit.getModelName() ) );

			if (originalX.isLoaded()) {
				dataTreeManager.ClearDataFromMemoryIfExceedPercent(originalX,pm,0,.5);
			}
			System.gc();
			
			// The model is attached to the data set only when the wizard's source is not itself a
			// model.
			if(!(modelInit.getDataTreeInterface() instanceof AbstractModel)) {
				ds.addTreeNode(tsneModel);
			}
			if(isModelDataSet) {
				// For a model source, changeComponent is given the negated current component
				// count.
				tsneModel.changeComponent(pm,-tsneModel.getComponentsInt());
			}
			calcModel(pm,tsneModel);
			dataTreeManager.ClearDataFromMemoryIfExceedPercent(tsneModel,pm,0,.5);
			System.gc();

			/*
			 *  Run script afterwards
			*/
			AbstractScriptInfo as = tsnePanel.getScriptInfo(modelInit);
			// The template runs only when its text is non-empty and the source is not a model,
			// with the new model bound to the variable "model". Failures are logged and reported,
			// and the model stays in place.
			if (as != null) {
				String sc = as.getScript();

				if (sc.length() > 0) {
					try {
						if(!(modelInit.getDataTreeInterface() instanceof AbstractModel)) {
							ScriptManager sm = new ScriptManager(null);
							sm.addVariable(tsneModel, "model");							
							sm.evaluteScript(pm, sc);						
						}
					} catch (Exception e) {
						ErrorHandler.logAndReportException(e);
					}
				}
			}

			
		}

		// After the panel is released, a later run must call createWizard again before beginWizard
		// or createModel.
		if (tsnePanel != null) {
			tsnePanel.cleanUp();
			tsnePanel = null;
		}

		originalX.exitDiskMode();
		
		return null;
	}

	/**
	 * The begin and end calls bracket doUpdateLocal in nested order; the stored duration is the
	 * wall-clock milliseconds for the whole block.
	 */
	private void calcModel(ProgressManager pm, TSNEModel tsneModel) {
		long time = System.currentTimeMillis();
		tsneModel.beginUpdateRecursive();
		pm.setInfoText("Loading data into memory");
		tsneModel.beginCalculations();
		tsneModel.doUpdateLocal(pm);
		tsneModel.endCalculations();
		tsneModel.setDuration(System.currentTimeMillis()-time);
		tsneModel.endUpdateRecursive();
	}

	protected void setModelInitFromPanel(ModelInit mi, final DataSet ds) {
		mi.setModelName(tsnePanel.getModelName( getDefaultName(mi) ));
	}
	
	/**
	 * Always returns t-SNE; mi is not consulted.
	 */
	private String getDefaultName(ModelInit mi) {
		final StringBuilder defaultName = new StringBuilder(40).append("t-SNE"); 
		return defaultName.toString();
	}

	/**
	 * Builds a model directly from script properties, using the same lowercase keys as the wizard
	 * path.
	 */
	@Override
	public AbstractModel createModel(ProgressManager pm, DataSet loadDs, int fileVersion, Properties script) {
		return new TSNEModel(pm, loadDs, script);
	}

	@Override
	public AbstractModelContainerWindow createModelContainerWindow(Case c,DataContainer dc) {
		return null;
	}

}
