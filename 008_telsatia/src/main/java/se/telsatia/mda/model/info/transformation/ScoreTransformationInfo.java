/*
 * Wizard descriptor for the "Scores" transformation, offered for variables only and of type
 * localAdd. createWizard appends a ScoreTransformationPanel to the base wizard pages.
 * createTransform builds a ScoreTransformation with no model, hands it that panel and applies the
 * wizard settings, so the wizard should be created first or a null panel is passed. cleanUpChild
 * releases the panel.
 */
package se.telsatia.mda.model.info.transformation;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class ScoreTransformationInfo extends AbstractDataTransformInfo {
	/**
	 * Set by createWizard and cleared by cleanUpChild; it is null outside that window.
	 */
	private ScoreTransformationPanel scorePanel;

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix m,
			boolean isObs, AbstractDataInfo dataInfo) {
		// The transform starts with a null model.
		final ScoreTransformation mt = new ScoreTransformation(dataInfo, isObs,
				null);
		mt.setSettingsPanel(scorePanel, m);
		applySettingsToTransform(mt);
		return mt;
	}

	@Override
	public Vector<JComponent> createWizard() {
		final Vector<JComponent> v = super.createWizard();
		scorePanel = new ScoreTransformationPanel();
		v.add(scorePanel);
		return v;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "Add scores from selected model into dataset";
	}

	@Override
	public String toString() {
		return "Scores";
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// The null check makes cleanup harmless before the wizard exists or when it runs twice.
		if (scorePanel != null) {
			scorePanel.cleanUp();
			scorePanel = null;
		}
	}
}
