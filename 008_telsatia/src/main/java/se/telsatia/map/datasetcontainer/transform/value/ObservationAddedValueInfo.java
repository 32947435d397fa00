/*
 * Added-value wizard entry offered only for observations; wizard pages and transform creation come
 * from the base class.
 */
package se.telsatia.map.datasetcontainer.transform.value;

public class ObservationAddedValueInfo extends AbstractAddedValueInfo {

	@Override
	public boolean appliesToObservations() {
		return true;
	}

	@Override
	public boolean appliesToVariables() {
		return false;
	}

	@Override
	public String getWizardInfo() {
		return "Create a new variable as X or Y data.";
	}

	@Override
	public String toString() {
		return "New Variable";
	}

}
