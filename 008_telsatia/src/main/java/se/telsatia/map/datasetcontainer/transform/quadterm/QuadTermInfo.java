/*
 * Offers the Quad Term transform for variables only, with the local-add type that matches the
 * squared columns QuadTerm appends. createTransform ignores the data matrix, builds a QuadTerm for
 * the given parent and side, and copies this info's settings onto it before returning it.
 */
package se.telsatia.map.datasetcontainer.transform.quadterm;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class QuadTermInfo extends AbstractDataTransformInfo {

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
		QuadTerm quad = new QuadTerm(parent, onX);
		applySettingsToTransform(quad);
		return quad;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "The Quad Term calculates the square of each value in the selected rows.";
	}

	@Override
	public String toString() {
		return "Quad Term";
	}

}
