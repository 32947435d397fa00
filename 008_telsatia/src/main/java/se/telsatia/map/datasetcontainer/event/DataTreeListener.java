/*
 * Listener for data tree events: finished events, node replacement and property changes.
 */
package se.telsatia.map.datasetcontainer.event;

import java.util.EventListener;

public interface DataTreeListener extends EventListener {

	public void eventFinished(DataTreeEvent event);

	public void nodeReplaced(DataTreeEvent event);

	public void propertyChanged(DataTreeEvent event);
}
