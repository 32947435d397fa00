/*
 * Wizard entry that makes a new data set from the selected tree item and opens the inherited data
 * set table window on that new set instead of on the selection; supportData decides when the entry
 * is offered.
 */
package se.telsatia.map.data.datasettable;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class NewDataSetTableInfo extends DataSetTableInfo {
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		DataSet ds = null;
		
		// An original matrix gets a fresh data set from its case, while a selected DataSet is
		// cloned; any other item, including a matrix that is not the original, leaves ds null.
		if (init.getDataTreeInterface() instanceof AbstractDataMatrix) {
			AbstractDataMatrix adm = (AbstractDataMatrix) init.getDataTreeInterface();
			if(adm.isOrigMatrix()) {
				ds = adm.getCase().createDataSet(true);
				if(ds instanceof DataSet) {
					ds.setCreated(gui.getProject_GUI(), false);
				}
			}
		}
		else if (init.getDataTreeInterface() instanceof DataSet) {
			DataSet dataSet = (DataSet) init.getDataTreeInterface();
			ds = dataSet.cloneDataSet(gui);
			if(ds instanceof DataSet) {
				ds.setCreated(gui.getProject_GUI(), false);
			}
		}
		
		// The init is repointed to the new set before the parent builds the window, so the window
		// shows the copy; null means no window.
		if(ds != null) {
			init.setDataTreeInterface(ds);
			return super.createWindow(gui, init);
		}
		else return null;
	}

	public String getWizardInfo() {
		return "Creates a copy of the selected data set. The new data set will be unprotected.";
	}

	public boolean supportData(DataTreeInterface dti) {
		if (dti instanceof AbstractDataMatrix) {
			AbstractDataMatrix adm = (AbstractDataMatrix) dti;
			Case curCase = adm.getCase();
			// Only original matrices in a case that is not external qualify; a matrix without a
			// case, or a plain DataSet, returns false even though createWindow can clone one.
			if(curCase != null)
				return adm.isOrigMatrix() && !curCase.isExternal();
		}
		return false;
	}

	public String toString() {
		return "New DataSet";
	}
}
