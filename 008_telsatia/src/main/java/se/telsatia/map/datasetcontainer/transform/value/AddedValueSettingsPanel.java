/*
 * Wizard page collecting the name, fill value and, for data type 0, the X/Y choice for a new
 * added-value column. Controls are laid out only when a data info is given; without one the page
 * stays empty, yet getName, isYValue and fillColumn still read the unlaid fields. The proposed
 * name is made unique against type-13 columns in the data info's transformations group.
 */
package se.telsatia.map.datasetcontainer.transform.value;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JTextInputField;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class AddedValueSettingsPanel extends WizardPageClass {

	private AbstractDataInfo dataInfo = null;

	private final JTextInputField name = new JTextInputField(this);
	/**
	 * Limited to plus or minus Integer.MAX_VALUE; jbinit turns rounding off.
	 */
	private final JValidateNumberField valueTextfield = new JValidateNumberField(-Integer.MAX_VALUE, Integer.MAX_VALUE, true);
	private final JRadioButton xRadioButton = new JRadioButton("X values");
	private final JRadioButton yRadioButton = new JRadioButton("Y values");

	public AddedValueSettingsPanel() {
		this(null);
	}

	public AddedValueSettingsPanel(AbstractDataInfo dataInfo) {
		super(new BorderLayout());
		this.dataInfo = dataInfo;
		if (dataInfo != null) {
			jbinit();
		}
	}

	/**
	 * Validates the typed text first so getNumber reflects it, then writes that number to the rows
	 * selected on the AddedValue.
	 */
	public void fillColumn(AbstractDataMatrix sourceMatrix, AddedValue addedVal) {
		valueTextfield.forceValidateInput();
		addedVal.setBySelection(valueTextfield.getNumber());
	}

	@Override
	public String getName() {
		if (name != null) {
			return name.getText();
		} else {
			return "N/A";
		}
	}

	/**
	 * Without jbinit neither button is selected or grouped, so this returns false.
	 */
	public boolean isYValue() {
		return yRadioButton.isSelected();
	}

	@Override
	public void pageShown() {
		SwingUtilities.invokeLater(() -> {
				// make text selected on show, clean writing
				name.selectAll();
				name.requestFocus();
		});

	}

	public void setYValue(boolean yvalue) {
		if (yvalue) {
			yRadioButton.setSelected(true);
		} else {
			xRadioButton.setSelected(true);
		}
	}

	@Override
	protected void cleanUpChild() {
		dataInfo = null;
	}

	/**
	 * For data type 0 and index 2 this gives "New Variable (2)"; index 0 or below adds no suffix.
	 */
	private String getIndexName(int index) {
		String newDataName = "New Observation";
		if (dataInfo.getDataType() == 0) {
			newDataName = "New Variable";
		}
		if (index > 0) {
			newDataName += " (" + index + ")";
		}
		return newDataName;
	}

	/**
	 * Each time a type-13 column already has the candidate name, the index goes up and the scan
	 * restarts from the first column. With "New Variable" and "New Variable (1)" present, the
	 * result is "New Variable (2)".
	 */
	private String getUniqueClassName() {
		if (dataInfo == null) {
			return getIndexName(-1);
		} else {
			// Assumes the group column of type 10 is a Transformations.
			Transformations trans = (Transformations) dataInfo.getGroupColumnByType(10);
			int count = trans.getColumnCount();
			int index = 0;
			boolean found = true;
			while (found) {
				found = false;
				for (int i = 0; i < count; i++) {
					if (trans.getColumnType(i) == 13 && getIndexName(index).equals(trans.getColumnName(i))) {
						found = true;
						index++;
						break;
					}
				}
			}
			return getIndexName(index);
		}
	}

	private void jbinit() {
		JPanel basePanel = new JPanel(new GridBagLayout());
		if (dataInfo.getDataType() == 0) {
			basePanel.setBorder(EvinceBorderFactory.createEvinceBorder("New Variable Settings"));
		} else {
			basePanel.setBorder(EvinceBorderFactory.createEvinceBorder("New Observation Settings"));
		}
		this.add(basePanel, BorderLayout.CENTER);

		// The name field must exist before layout; it is filled with the unique proposal so the
		// user can overwrite it.
		name.setText(getUniqueClassName());

		basePanel.add(new JLabel("Data Name:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		basePanel.add(name, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 6), 0, 0));

		basePanel.add(new JLabel("Data Value:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		valueTextfield.setRoundDoubles(false);
		basePanel.add(valueTextfield, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		// The X/Y pair appears only for data type 0, with Y preselected; otherwise an empty label
		// takes the spare weight so the rows stay at the top.
		if (dataInfo.getDataType() == 0) {
			basePanel.add(new JLabel("Add new variable values as:"), new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

			ButtonGroup groupType = new ButtonGroup();
			groupType.add(xRadioButton);
			groupType.add(yRadioButton);
			yRadioButton.setSelected(true);

			basePanel.add(xRadioButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
			basePanel.add(yRadioButton, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		} else {
			basePanel.add(new JLabel(""), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}

	}

}
