/*
 * Extends BreezeIntervalClass with an integer index, set by the constructor and returned by
 * getIndex.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;

public class BreezeIndexIntervalClass extends BreezeIntervalClass {

	/**
	 * Public and not final, so outside code can reassign it after construction.
	 */
	public int index;

	public BreezeIndexIntervalClass(int m) {
		index = m;
	}

	public int getIndex() {
		return index;
	}
}
