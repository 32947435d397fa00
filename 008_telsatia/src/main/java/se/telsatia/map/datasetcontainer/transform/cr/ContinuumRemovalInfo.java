/*
 * Describes continuum removal to the transform framework: it targets variables rather than
 * observations and runs as a local update. createTransform builds a ContinuumRemovalTransform and
 * applies the stored settings to it. getCompoundName adds the two offsets to the display name.
 */
package se.telsatia.map.datasetcontainer.transform.cr;

import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class ContinuumRemovalInfo extends AbstractDataSpectralTransformInfo {

	public ContinuumRemovalInfo() {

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
	public AbstractTransform createTransform(AbstractDataMatrix input, boolean extraKF, AbstractDataInfo inf) {
		ContinuumRemovalTransform res = new ContinuumRemovalTransform(inf, extraKF);
		applySettingsToTransform(res);
		return res;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "Performs continuum removal";
	}

	@Override
	public String toString() {
		return "Continuum removal";
	}

	@Override
	public String getCompoundName(Properties prop) {
		String name = toString();
		// Absent offsets are dropped. A leftoffset of 3 with no rightoffset gives "Continuum
		// removal (3)", adding a rightoffset of 5 gives "(3,5)", and with neither set the plain
		// name is returned.
		String par = Stream.of(prop.getProperty("leftoffset"), prop.getProperty("rightoffset")).filter(Objects::nonNull)
				.collect(Collectors.joining(","));
		if (!par.isEmpty())
			name += " (" + par + ")";
		return name;
	}
	
	@Override
	public boolean appliesToVariables(DataTreeInterface tree) {
		// While the running-product check in UpdateHelper holds, the transform is never offered
		// for variables; otherwise the parent class decides.
		if (UpdateHelper.Product.isRunningProductEvince()) {
			return false;
		}
		return super.appliesToVariables(tree);
	}
}
