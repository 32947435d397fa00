/*
 * Factory for UV scaling: it reports that the transform acts on variables rather than observations
 * and is a local update, and it builds a configured TUVScale on request, labelled with that
 * class's name.
 */
package se.telsatia.map.datasetcontainer.transform.uvscale;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class TUVScaleInfo extends AbstractDataTransformInfo {
	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix matrix, boolean isY, AbstractDataInfo info) {
		// Always builds the unit-variance form, never Pareto; isY becomes the row-transform flag.
		TUVScale t = new TUVScale(info, isY, false);
		applySettingsToTransform(t);
		return t;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "The UV Scale transformation is used to scale the selected variables to equal variance of one unit.";
	}

	@Override
	public String toString() {
		return TUVScale.Name;
	}
}
