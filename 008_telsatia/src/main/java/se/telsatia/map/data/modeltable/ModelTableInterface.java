package se.telsatia.map.data.modeltable;

import se.telsatia.map.model.ModelListener;

/**
 * A data node that can be shown in a model table: it makes the table model and tells its
 * listeners when its content changes.
 */
public interface ModelTableInterface {

	/**
	 * Called once when a model table is built; that table stays a listener until it is cleaned up.
	 */
	public AbstractTModel createTableModel();

	public void addModelListener(ModelListener listener);

	public void removeModelListener(ModelListener listener);
}
