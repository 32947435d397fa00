/*
 * Describes SNV correction to the transform framework: it acts on variables rather than
 * observations, is a local-update transform, and builds a configured SnvTransform on request,
 * along with the wizard text and label.
 */
package se.telsatia.map.datasetcontainer.transform.snv;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class SnvInfo extends AbstractDataSpectralTransformInfo {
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
		SnvTransform t = new SnvTransform(info, isY);
		applySettingsToTransform(t);
		return t;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "Performs standard normal variate correction. Selected spectra are first centered and then scaled by their respective standard deviations.";
	}

	@Override
	public boolean isType(String str) {
		// Matches "snvcorrection" in any letter case before falling back to the parent's name
		// checks.
		if ("snvcorrection".equalsIgnoreCase(str))
			return true;
		return super.isType(str);
	}

	@Override
	public String toString() {
		return "SNV";
	}
}
