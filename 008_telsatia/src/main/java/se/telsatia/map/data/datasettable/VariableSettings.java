package se.telsatia.map.data.datasettable;

import javax.swing.ImageIcon;

import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

/**
 * Variable-side settings panel; the title gets " (var)" appended.
 */
public class VariableSettings extends AbstractSettings {
	public VariableSettings(DataSet ds, DataControlTable dct) {
		super(ds, dct);
		
		handleStatus();
	}

	public void setTitle(String titleStr, ImageIcon img) {
		super.setTitle(titleStr + " (var)", img);
	}
}
