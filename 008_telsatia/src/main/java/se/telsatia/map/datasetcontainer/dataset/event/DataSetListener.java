/*
 * Callback interface for data set events, split into purge and change notifications.
 */
package se.telsatia.map.datasetcontainer.dataset.event;

import se.telsatia.map.datasetcontainer.event.DataTreeListener;

public interface DataSetListener extends DataTreeListener {
	void dataSetPurged(DataSetEvent evt);

	void dataSetChanged(DataSetEvent evt);

}
