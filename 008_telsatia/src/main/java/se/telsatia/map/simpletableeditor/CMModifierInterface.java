/*
 * Declares a data-tree node type whose applyModifier acts on an AbstractDataMatrix, given a
 * ProgressManager and a CellIdentifierModel.
 */
package se.telsatia.map.simpletableeditor;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public interface CMModifierInterface extends DataTreeInterface{
	public void applyModifier(ProgressManager pm,
			CellIdentifierModel cim, AbstractDataMatrix model);
}
