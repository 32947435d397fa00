/*
 * Callback for objects notified with a DataMatrixEvent when a matrix changes.
 */
package se.telsatia.map.datasetcontainer.matrix.event;

import se.telsatia.map.datasetcontainer.event.DataTreeListener;

public interface DataMatrixListener extends DataTreeListener {
    void matrixChanged(DataMatrixEvent de);
}
