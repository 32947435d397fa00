package se.telsatia.map.model;

/**
 * A same listener as the TableModelListener, but now for Models, which
 * could have a Model (replacement model) connected.
 */
public interface ModelListener {
	/** This method is called if new predictions is created or we create new connections to
	 * new models. */
	public void modelUpdated();
}
