package se.telsatia.map.data.tablegenerator;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * Base for the table descriptors offered by the table generator wizard.
 */
public abstract class AbstractTableInfo extends AbstractWindowInfo {

	/**
	 * Subclasses build the table; this base creates no window.
	 */
	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		return null;
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti) {
		// Every table entry gets a DataInit, which the subclasses cast their init back to.
		return new DataInit(dti);
	}
}
