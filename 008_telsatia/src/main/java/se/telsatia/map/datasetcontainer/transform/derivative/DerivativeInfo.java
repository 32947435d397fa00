/*
 * Registers the derivative transform as a variable-wise spectral transform. It builds configured
 * Derivative instances and names a configuration by its "type" property.
 */
package se.telsatia.map.datasetcontainer.transform.derivative;

import java.util.Properties;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class DerivativeInfo extends AbstractDataSpectralTransformInfo {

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
		Derivative derivative = new Derivative(dataInfo, isObs);
		// Settings held by this info object are applied to the new transform before it is
		// returned.
		applySettingsToTransform(derivative);
		return derivative;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getCompoundName(Properties props) {
		// For example, props with type "2" gives "Derivative type 2". Without a type key, the name
		// is just "Derivative".
		String s = toString();
		String t = props.getProperty("type");
		if (t != null) {
			s += " type " + t;
		}
		return s;
	}

	@Override
	public String getWizardInfo() {
		return "The derivative transformation calculates the differences from one variable to the next for the selected observations.";
	}

	@Override
	public String toString() {
		return Derivative.Name;
	}

}
