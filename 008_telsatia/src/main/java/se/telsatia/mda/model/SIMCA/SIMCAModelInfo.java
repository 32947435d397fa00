/*
 * Reuses the PCA model wizard to create SIMCA containers. beginWizard clears the class list before
 * the inherited setup and adds one empty class afterwards. createNewModel builds a PCA class model
 * through the parent when sample indices are given, and otherwise builds an empty SIMCAModel
 * container.
 */
package se.telsatia.mda.model.SIMCA;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.ModelContainer;
import se.telsatia.mda.model.PCA.PCAModelInfo;

public class SIMCAModelInfo extends PCAModelInfo {

	/**
	 * an easy method to clean up;
	 */
	@Override
	public void beginWizard(AbstractInit init) {
		// Clearing must happen before super.beginWizard and the empty class added after it, so
		// each run starts with exactly one empty class. Both steps are skipped while commonPanel
		// is null.
		if (commonPanel != null)
			commonPanel.removeAllClass();
		super.beginWizard(init);
		if (commonPanel != null)
			commonPanel.addEmptyClass();

	}

	@Override
	public Vector<JComponent> createWizard() {
		// The inherited wizard field filled by super.createWizard is returned.
		super.createWizard();
		return wizard;
	}

	@Override
	public String getType() {
		return "SIMCA";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Create new SIMCA Model";
	}

	@Override
	public String toString() {
		return "SIMCA Model";
	}

	@Override
	protected ModelContainer createClassContainer(DataSet ds, String modelName, String description, int what) {
		return new SIMCAModel(ds, modelName, description);
	}

	@Override
	protected AbstractMDAModel createNewModel(ProgressManager proc, ModelInit init, int[] sampleIndex2,
			int[] frames, int numberOfComp, String str) {
		// Non-null sample indices mean a single class model built by the PCA path. Null means the
		// SIMCA container itself, and null is returned if building it fails.
		if (sampleIndex2 != null) {
			return super.createNewModel(proc, init, sampleIndex2, frames, numberOfComp, str);
		}
			
		try {
			return new SIMCAModel(init.getDataSet(), init.getModelName(), (String) null);
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
		return null;
	}

	@Override
	protected int getNumberOfComponents(DataSet ds) {
		return super.getNumberOfComponents(ds);
	}

	@Override
	protected void setModelInitFromPanel(ModelInit init, DataSet ds) {
		super.setModelInitFromPanel(init, ds);
	}

}
