package se.telsatia.map.datasetcontainer.transform.function;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform.Type;

/**
 * Registers the formula transform as applying to variables. It creates Function instances
 * configured with this info object's settings, and supplies the wizard description and display
 * name.
 */
public class FunctionInfo extends AbstractDataTransformInfo {

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix dataMatrix, boolean isObs, AbstractDataInfo dataInfo) {
		Function function = new Function(dataInfo, isObs);
		// Stored settings are applied to the new transform before it is returned.
		applySettingsToTransform(function);
		return function;
	}

	@Override
	public Type getType() {
		// Declared as a local add, matching the Function transform, which appends a result vector
		// rather than changing values in place.
		return Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "This transformation applies a function on the selected rows. For example (A + B) / 2 adds a new variable with the mean values of variables A and B.";
	}

	@Override
	public String toString() {
		return "Function";
	}

}
