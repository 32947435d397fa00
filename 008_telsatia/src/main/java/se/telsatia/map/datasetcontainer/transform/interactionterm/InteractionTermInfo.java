/*
 * Describes the interaction-term transform to its registry: it applies to variables only and
 * reports an added-column (localAdd) type. createTransform builds an InteractionTerm for the given
 * data info and applies the stored settings to it before returning it.
 */
package se.telsatia.map.datasetcontainer.transform.interactionterm;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class InteractionTermInfo extends AbstractDataTransformInfo {

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix source, boolean isObs, AbstractDataInfo dataInfo) {
		InteractionTerm newInstance = new InteractionTerm(dataInfo, isObs);
		// Settings are applied after construction, so the instance carries them before anyone uses
		// it.
		applySettingsToTransform(newInstance);
		return newInstance;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "The interaction term takes every combination of two rows from the selected ones"
				+ " and multiplies the corresponding elements with each other.";
	}

	@Override
	public String toString() {
		return "Interaction Term";
	}
}
