/*
 * Wizard entry for PropertyTransform, offered for both observations and variables. createTransform
 * builds the transform for the given side and info column, then applies the wizard's stored
 * settings before returning it.
 */
package se.telsatia.mda.model.transform;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class PropertyTransformInfo extends AbstractDataTransformInfo {

	public PropertyTransformInfo() {
		// nothing to do
	}

	@Override
	public boolean appliesToObservations() {
		return true;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix data, boolean isObs, AbstractDataInfo ic) {
		PropertyTransform trafo = new PropertyTransform(ic, isObs);
		applySettingsToTransform(trafo);
		return trafo;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public String getWizardInfo() {
		return "Remove property from plot";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {

		// A matrix node is accepted as it is and a DataSet through its original matrix; any other
		// node, or a DataSet whose original matrix is null, is rejected.
		AbstractDataMatrix mm = null;
		if (dti instanceof AbstractDataMatrix) {
			mm = (AbstractDataMatrix) dti;
		} else {
			if (dti instanceof DataSet) {
				mm = ((DataSet) dti).getOriginalMatrix();
			}
		}

		if (mm == null) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "Remove Property";
	}

}
