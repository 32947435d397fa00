/*
 * Callback receiving DataInfoEvent notifications; it returns a boolean result.
 */
package se.telsatia.map.datasetcontainer.datainfo;

public interface DataInfoListener {

	public boolean dataInfoEvent(DataInfoEvent event);

}
