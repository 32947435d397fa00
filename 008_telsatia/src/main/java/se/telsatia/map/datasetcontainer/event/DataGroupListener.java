/*
 * Declares the callback that receives an inner column and a byte source code when a data group
 * changes.
 */
package se.telsatia.map.datasetcontainer.event;

import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;

public interface DataGroupListener {

	public void dataGroupChanged(AbstractInnerColumn ic, byte source);

}
