/*
 * Offers MSC for variables only, as a local-update transform in the spectral transform family
 * through its base class. createTransform ignores the data matrix, builds an MscTransform for the
 * given parent and side, and copies this info's stored settings onto it before returning it.
 */
package se.telsatia.map.datasetcontainer.transform.msc;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class MscInfo extends AbstractDataSpectralTransformInfo {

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
		MscTransform msc = new MscTransform(parent, onX);
		applySettingsToTransform(msc);
		return msc;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "Performs MSC, Multiplicative Scatter Correction. Selected spectra are corrected according to baseline shift and slope.";
	}

	@Override
	public String toString() {
		return "MSC Transform";
	}

}
