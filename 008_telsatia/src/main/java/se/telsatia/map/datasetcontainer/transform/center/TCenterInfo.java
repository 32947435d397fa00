/*
 * Describes the centering transform to the transform framework: it applies to variables but not to
 * observations, and it runs as a local update. createTransform builds a TCenter from the data info
 * and the extraKF flag, and toString reuses TCenter.Name so both classes share one display name.
 */
package se.telsatia.map.datasetcontainer.transform.center;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class TCenterInfo extends AbstractDataTransformInfo {

	public TCenterInfo() {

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
	public AbstractTransform createTransform(AbstractDataMatrix input, boolean extraKF,
			AbstractDataInfo inf) {
		// The input matrix is not used; the stored settings are copied onto the new transform
		// before it is returned.
		TCenter res = new TCenter(inf, extraKF);
		applySettingsToTransform(res);
		return res;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "The center transformation is used to center the data in the selected variables around zero by substracting the variable means.";
	}

	@Override
	public String toString() {
		return TCenter.Name;
	}
}
