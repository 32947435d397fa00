package se.telsatia.map.model;

import se.telsatia.map.common.propagation.PropagationInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

/** Superclass for all models to be generalized as Nodes in the data tree.
  * Gives high-level access to the scores from a models. */
public interface ModelInterface extends DataTreeInterface, PropagationInterface {
	
	/** Returns the scores of a model */
	public ModelMatrix getScores();
	
}
