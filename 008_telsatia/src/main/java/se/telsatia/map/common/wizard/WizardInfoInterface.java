/*
 * Declares a wizard source: createWizard and getWizard give its components as a Vector, and
 * supportData says whether a data item is accepted.
 */
package se.telsatia.map.common.wizard;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.datasetcontainer.DataTreeInterface;

public interface WizardInfoInterface {
	public Vector<JComponent> createWizard();

	public Vector<JComponent> getWizard();

	public boolean supportData(DataTreeInterface dti);

	@Override
	public String toString();
}
