/*
 * Describes the added-value transform to the creation wizard. createWizard builds a settings page
 * and keeps it in a field. createTransform later takes the new transform's name from that page and
 * hands the page and source matrix to the new AddedValue, so createWizard must run first.
 * cleanUpChild disposes of the page and clears the field.
 */
package se.telsatia.map.datasetcontainer.transform.value;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;

public abstract class AbstractAddedValueInfo extends AbstractTransformInfo {

	/**
	 * Shared by createWizard and createTransform; null until a wizard is built and again after
	 * cleanUpChild.
	 */
	private AddedValueSettingsPanel settingsPanel = null;

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix matrix, boolean isObs, AbstractDataInfo parent) {
		AddedValue addValue = new AddedValue(parent, settingsPanel.getName(), isObs);
		addValue.getInnerColumn(parent.getTransformationNode());
		addValue.setSettingsPanel(settingsPanel, matrix);
		return addValue;
	}

	@Override
	public Vector<JComponent> createWizard() {
		Vector<JComponent> vec = super.createWizard();
		settingsPanel = new AddedValueSettingsPanel();
		vec.add(settingsPanel);
		return vec;
	}

	/**
	 * Unlike createWizard(), the panel gets the parent data info here, so it lays out its controls
	 * and proposes a unique name.
	 */
	public Vector<JComponent> createWizard(AbstractDataInfo parent) {
		Vector<JComponent> vec = super.createWizard();
		settingsPanel = new AddedValueSettingsPanel(parent);
		vec.add(settingsPanel);
		return vec;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public boolean hasPages() {
		return true;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (settingsPanel != null) {
			settingsPanel.cleanUp();
			settingsPanel = null;
		}
	}

}
