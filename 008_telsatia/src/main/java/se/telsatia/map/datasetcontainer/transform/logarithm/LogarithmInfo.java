/*
 * Describes the logarithm transform to its registry: it applies to variables only, reports an
 * added-column (localAdd) type and shows Logarithm.Name as its label. createTransform builds a
 * Logarithm for the given data info and applies the stored settings before returning it; the
 * instance's own mode comes from its addOperation field.
 */
package se.telsatia.map.datasetcontainer.transform.logarithm;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class LogarithmInfo extends AbstractDataTransformInfo {
	public LogarithmInfo() {
		super();
	}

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
		// This constructor leaves addOperation false, so the instance reports localUpdate unless
		// the applied settings change that.
		Logarithm newInstance = new Logarithm(dataInfo, isObs);
		applySettingsToTransform(newInstance);
		return newInstance;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "Calculates the logarithm, base 10, of the chosen variables.";
	}

	@Override
	public String toString() {
		return Logarithm.Name;
	}
}
