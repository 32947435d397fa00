/*
 * Added-value wizard entry offered only for variables; wizard pages and transform creation come
 * from the base class.
 */
package se.telsatia.map.datasetcontainer.transform.value;

import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;

public class VariablesAddedValueInfo extends AbstractAddedValueInfo {

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public boolean appliesToVariables(DataTreeInterface selection) {
		if (DataTreeManager.getAncestor(selection) instanceof Case caseNode) {
			return !caseNode.getOriginalMatrix().isFoldable();
		}
		return super.appliesToVariables(selection);
	}

	@Override
	public String getWizardInfo() {
		return "Create a new observarition";
	}

	@Override
	public String toString() {
		return "New Observation";
	}

}
