package se.telsatia.map.common.propagation;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractInit;

/**
 * A panel with the properties for the propagation
 *
 */
public class PropagationProperties extends CleanUpPanel {

	/**
	 * Drives both the protected state written by applyChanges and the enabling of the two mode
	 * radio buttons through protectDataCheckBox_actionPerformed.
	 */
	private final JCheckBox protectDataCheckBox = new JCheckBox();

	private final JRadioButton radioPByManual = new JRadioButton();

	private final JRadioButton radioPByAutomatic = new JRadioButton();

	private PropagationInterface propI;

	// the toolbar belonging to this panel.
	private PropagationToolbar propagationToolbar;

	private AbstractInit abstractInit;

	/**
	 * Creates a new panel with the properties for the propagation
	 *
	 * @param propI the propagation interface that we shall change the properties
	 *              of
	 */
	public PropagationProperties(PropagationInterface propI) {
		super();
		try {
			jbInit();
			setPropagation(propI);
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	/**
	 * Apply the changes that have been set in this panel
	 */
	public void applyChanges() {

		// Both values are pushed to propI every time, so it must be non-null here; cleanUpChild
		// sets it to null.
		propI.setProtected(protectDataCheckBox.isSelected());
		propI.setManual(null, radioPByManual.isSelected());

	}

	/**
	 * Called to indicate that we want to do changes in the wizard
	 *
	 * @param abstractInit the wizard
	 */
	public void beginWizard(AbstractInit abstractInit) {
		this.abstractInit = abstractInit;

		// Stored flag values are 0, 1 or 2, read as getPropagationFlag writes them. Only 0 checks
		// the box, and only 1 selects manual.
		byte f = abstractInit.propagationFlag;
		if (f == 0) {
			protectDataCheckBox.setSelected(true);
			radioPByManual.setSelected(true);
		} else {
			protectDataCheckBox.setSelected(false);
			setManual(f == 1);
		}
	}

	/**
	 * Do the update now, only (for instance the button has been pushed)
	 */
	public void doUpdate() {
		propI.doUpdate(null);
	}

	/**
	 * get the propagation flag.
	 *
	 * @return the propagation flag: 0 protected, 1 manual, 2 automatic
	 */
	public byte getPropagationFlag() {
		// Protection takes priority over the mode, so the radio state is ignored while the box is
		// checked.
		if (protectDataCheckBox.isSelected()) {
			return 0;
		} else {
			if (radioPByManual.isSelected()) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	/**
	 * Get the toolbar belonging to this panel.
	 *
	 * @return the toolbar
	 */
	public PropagationToolbar getToolbar() {
		// Created lazily and cached. It is given the current propI so its buttons reflect the
		// state right away.
		if (propagationToolbar == null) {
			propagationToolbar = new PropagationToolbar(this);
			propagationToolbar.setPropagation(propI);
		}
		return propagationToolbar;
	}

	/**
	 * true if the algorithm uses interactivity.
	 *
	 * @return true if we shall show that this algorith has interactivity.
	 */
	public boolean hasInterativity() {
		return !protectDataCheckBox.isSelected();
	}

	/**
	 * Get value of whether the propag should be done in "manual" mode.
	 *
	 * @return true: manual mode
	 */
	public boolean isManual() {
		return radioPByManual.isSelected();
	}

	/**
	 * Set the propagation "manual" flag.
	 *
	 * @param manual true to select manual mode, false for automatic mode
	 */
	public void setManual(boolean manual) {
		if (manual) {
			radioPByManual.setSelected(true);
		} else {
			radioPByAutomatic.setSelected(true);
		}
	}

	/**
	 * Set the propagation that we shall handle.
	 *
	 * @param propI the new propagation
	 */
	public void setPropagation(PropagationInterface propI) {
		this.propI = propI;
		updatePanel();
	}

	/**
	 * set the protected value.
	 *
	 * @param protect true if this propagation shall be "locked"
	 */
	public void setProtected(boolean protect) {
		protectDataCheckBox.setSelected(protect);
	}

	/**
	 * Update the toolbar and panel with change indications.
	 */
	public void updatePanel() {

		// With a null propagation the controls keep their last state. Only the toolbar is told
		// about the null.
		if (propI != null) {
			protectDataCheckBox.setSelected(propI.isProtected());
			if (propI.isManual()) {
				radioPByManual.setSelected(true);
			} else {
				radioPByAutomatic.setSelected(true);
			}
		}

		if (propagationToolbar != null) {
			propagationToolbar.setPropagation(propI);
		}
	}

	@Override
	protected void cleanUpChild() {
		// This panel cleans up the wizard it was handed in beginWizard, so it owns that wizard
		// from then on.
		if (abstractInit != null) {
			abstractInit.cleanUp();
			abstractInit = null;
		}
		if (propagationToolbar != null) {
			propagationToolbar.cleanUp();
			propagationToolbar = null;
		}
		propI = null;
	}

	/**
	 * Build the components and layout of this panel.
	 */
	private void jbInit() {
		JPanel p = new JPanel(new GridBagLayout());

		p.setBorder(EvinceBorderFactory.createEvinceBorder("Options"));

		protectDataCheckBox.setFont(new java.awt.Font("Dialog", 0, 10));
		radioPByManual.setFont(new java.awt.Font("Dialog", 0, 10));
		radioPByManual.setMargin(new Insets(2, 2, 2, 2));

		radioPByAutomatic.setFont(new java.awt.Font("Dialog", 0, 10));
		radioPByAutomatic.setMargin(new Insets(2, 2, 2, 2));

		JLabel jLabel2 = new JLabel();

		jLabel2.setText("Apply Changes");
		jLabel2.setFont(new java.awt.Font("Dialog", 0, 10));
		jLabel2.setAlignmentX((float) 0.0);

		setLayout(new BorderLayout());

		add(p, BorderLayout.CENTER);

		protectDataCheckBox.setSelected(false);
		protectDataCheckBox.setText("Protect DataSet");
		// Registered before itemListen, so when the box changes, the radios are enabled or
		// disabled before the wizard flag is recomputed.
		protectDataCheckBox.addItemListener(this::protectDataCheckBox_actionPerformed);

		// SELECTED events and any change of the box update the wizard. The deselect half of a radio
		// switch is skipped; the matching select event on the other radio records the change
		// instead.
		ItemListener itemListen = e -> {
			if (abstractInit != null && (e.getStateChange() == ItemEvent.SELECTED || e.getItemSelectable() == protectDataCheckBox))
				abstractInit.propagationFlag = getPropagationFlag();
		};

		protectDataCheckBox.addItemListener(itemListen);

		radioPByManual.setSelected(true);
		radioPByManual.setText("Manually");
		radioPByManual.addItemListener(itemListen);

		radioPByAutomatic.setToolTipText("");
		radioPByAutomatic.setText("Automatically");
		radioPByAutomatic.addItemListener(itemListen);

		p.add(protectDataCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		p.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 24, 0, 6), 0, 0));
		p.add(radioPByManual, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 0, 6), 0, 0));
		// The only component with weight, so it takes up the spare space and keeps the rows packed
		// at the top left.
		p.add(radioPByAutomatic, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 36, 6, 6), 0, 0));

		// The group makes the radios exclusive, which isManual and getPropagationFlag rely on.
		ButtonGroup g = new ButtonGroup();

		g.add(radioPByManual);
		g.add(radioPByAutomatic);

	}

	void protectDataCheckBox_actionPerformed(ItemEvent e) {
		// While the data set is protected the mode cannot be changed, because getPropagationFlag
		// ignores it.
		radioPByManual.setEnabled(!protectDataCheckBox.isSelected());
		radioPByAutomatic.setEnabled(!protectDataCheckBox.isSelected());

	}

}
