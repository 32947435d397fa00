/*
 * Toolbar for the observation table that adds Tr and Te buttons to the base settings toolbar and
 * sends the table's selected rows to the training or test set.
 */
package se.telsatia.map.data.datasettable;

import java.awt.Color;

import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.data.datasettable.table.ObservationTable;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class ObservationSettingsToolbar extends AbstractSettingsToolbar {
	private JFlatButton buttonTr = new JFlatButton();
	private JFlatButton buttonTe = new JFlatButton();
	public ObservationSettingsToolbar(DataControlTable dct, DataSet ds) {
		super(dct, ds);
		
		buttonTr.setToolTipText("Set Selected Rows to Training Set");
		buttonTr.setIcon(new TextIcon("Tr", Color.black));
		// Both buttons call the same method with opposite flags, so the table always receives
		// opposite values: Tr gives (true, false) and Te gives (false, true).
		buttonTr.addActionListener(action -> buttonTr(true) );
		buttonTe.setToolTipText("Set Selected Rows to Test Set");
		buttonTe.setIcon(new TextIcon("Te", Color.black));
		buttonTe.addActionListener(action -> buttonTr( false ) );
		
		addSeparator();
		add(buttonTr);
		add(buttonTe);
		
		// Runs after the buttons exist, so they start with the base toolbar's enabled state.
		handleStatus();
	}

	public boolean handleStatus() {
		// The two buttons follow the base toolbar's status, and the value is passed on so callers
		// see the same result.
		boolean enabled = super.handleStatus();
		buttonTr.setEnabled(enabled);
		buttonTe.setEnabled(enabled);
		
		return enabled;
	}

	/**
	 * @param tr true, set tr; false set te
	 */
	private void buttonTr(boolean tr) {
		((ObservationTable) curTable.getAbstractTable()).setTrainTest(tr, !tr);
	}
}
