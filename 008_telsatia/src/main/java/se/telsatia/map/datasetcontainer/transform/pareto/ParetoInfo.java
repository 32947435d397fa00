/*
 * Offers Pareto scaling for variables only, as a local-update transform. No Pareto-specific class
 * is created: createTransform builds a TUVScale for the given parent and side with its third
 * constructor argument set to true, then copies this info's settings onto it and returns it. The
 * data matrix argument is not used.
 */
package se.telsatia.map.datasetcontainer.transform.pareto;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.uvscale.TUVScale;

public class ParetoInfo extends AbstractDataTransformInfo {

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix dataIO, boolean onX, AbstractDataInfo parent) {
		TUVScale pareto = new TUVScale(parent, onX, true);
		applySettingsToTransform(pareto);
		return pareto;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "Pareto is used to scale the variables with the square root of the standard variation.";
	}

	@Override
	public String toString() {
		return "Pareto";
	}

}
