package se.telsatia.map.data.datasettable;

import java.awt.Color;

import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.data.datasettable.table.VariableTable;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

/**
 * Adds X and Y buttons that set the selected variable rows to the X or Y block.
 */
public class VariableSettingsToolbar extends AbstractSettingsToolbar {
	private JFlatButton buttonX = new JFlatButton();
	private JFlatButton buttonY = new JFlatButton();
	public VariableSettingsToolbar(DataControlTable dct, DataSet ds) {
		super(dct, ds);
		
		buttonX.setToolTipText("Set Selected Rows to X");
		buttonX.setIcon(new TextIcon("X", Color.black));
		buttonX.addActionListener(action -> buttonXY(true) );
		buttonY.setToolTipText("Set Selected Rows to Y");
		buttonY.setIcon(new TextIcon("Y", Color.red));
		buttonY.addActionListener(action -> buttonXY(false) );
		
		addSeparator();
		add(buttonX);
		add(buttonY);
		
		handleStatus();
	}

	/**
	 * The X and Y buttons track the base enabled state.
	 */
	public boolean handleStatus() {
		boolean enabled = super.handleStatus();
		buttonY.setEnabled(enabled);
		buttonX.setEnabled(enabled);
		
		return enabled;
	}
	/**
	 * @param x true, set X; false, set Y
	 */
	private void buttonXY(boolean x) {
		((VariableTable) curTable.getAbstractTable()).setXY(x);
	}
}
