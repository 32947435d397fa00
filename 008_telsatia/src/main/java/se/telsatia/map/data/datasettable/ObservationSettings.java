/*
 * Settings panel for a data set's observation table that adds an "(obs)" suffix to any title it is
 * given.
 */
package se.telsatia.map.data.datasettable;

import javax.swing.ImageIcon;

import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class ObservationSettings extends AbstractSettings {
	public ObservationSettings(DataSet ds, DataControlTable dct) {
		super(ds, dct);
		
		handleStatus();
	}

	public void setTitle(String titleStr, ImageIcon img) {
		super.setTitle(titleStr + " (obs)",img);
	}
}
