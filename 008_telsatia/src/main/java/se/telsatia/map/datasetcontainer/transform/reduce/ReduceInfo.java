/*
 * Registers the reduce-to-average transform with the wizard: it builds the settings page, reports
 * that the transform works on observations only, and turns the user's page choices into a
 * configured ReduceToAverage. The page made by either createWizard overload is kept in a field and
 * read later by createTransform, so a wizard must be built before a transform is created.
 */
package se.telsatia.map.datasetcontainer.transform.reduce;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.DataTransformSettingsPanel;

public class ReduceInfo extends AbstractDataTransformInfo {
	public boolean appliesToObservations() {
		return true;
	}
	public boolean appliesToVariables() {
		return false;
	}

	private ReduceSettingsPanel settingsPanel = null;
	/**
	 * Needs settingsPanel from an earlier createWizard call, because the new transform copies its
	 * group type, size and category from that page.
	 */
	public AbstractTransform createTransform(AbstractDataMatrix mat, boolean asRows, AbstractDataInfo icb) {
		ReduceToAverage ret = new ReduceToAverage(icb, asRows);
		applySettingsToTransform(ret);
		ret.setSettingsPanel(settingsPanel, mat);
		return ret;
	}
	public Vector<JComponent> createWizard() {
		Vector<JComponent> p = super.createWizard();
		settingsPanel  = new ReduceSettingsPanel();
		p.add(settingsPanel);
		return p;
	}
	public Vector<JComponent> createWizard(DataSet dataSet, AbstractDataInfo icb, AbstractDataInfo rICB) {
		Vector<JComponent> p = super.createWizard();
		// The base settings page is taken out of the list and embedded at the top of the reduce
		// page instead, so the list ends with only the reduce page in its place.
		DataTransformSettingsPanel dtsp = (DataTransformSettingsPanel)p.remove(0);
		settingsPanel = new ReduceSettingsPanel(dtsp, dataSet, icb, rICB);
		p.add(settingsPanel);
		return p;
	}

	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}
	public String getWizardInfo() {
		return "This transformation reduces groups of a given size to their average.";
	}
	public boolean hasPages() {
		return true;
	}
	/**
	 * Accepts a matrix, or a data set whose original matrix is non-null; anything else, including
	 * null, gives false.
	 */
	public boolean supportData(DataTreeInterface dti) {
		AbstractDataMatrix dsi = null;
		if (dti instanceof AbstractDataMatrix) {
			dsi = (AbstractDataMatrix) dti;
		} else if (dti instanceof DataSet) {
			dsi = ((DataSet) dti).getOriginalMatrix();
		}
		if (dsi == null) {
			return false;
		}
		return true;
	}
	public String toString() {
		return "Reduce to Average";
	}
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (settingsPanel != null) {
			settingsPanel.cleanUp();
			settingsPanel = null;
		}
	}
}
