package se.telsatia.map.common.propagation;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetEvent;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;

/**
 * The toolbar belonging to a PropagationProperties dialog.
 *
 */
public class PropagationToolbar extends CleanUpToolBar implements GlobalMessageInterface {
	/**
	 * A property has been changed on a dataset. Also fires if the dataset is
	 * removed.
	 *
	 */
	class PropertyChanged implements DataTreeListener, DataSetListener {

		@Override
		public void dataSetChanged(DataSetEvent e) {
			// Re-reading the same propI refreshes the button state. The listener is not added
			// twice, because setPropagation only removes it when propI changes, and re-adding
			// relies on the add being idempotent or duplicates being tolerated.
			setPropagation(propI);
		}

		@Override
		public void dataSetPurged(DataSetEvent e) {
		}

		@Override
		public void eventFinished(DataTreeEvent e) {
		}

		@Override
		public void nodeReplaced(DataTreeEvent e) {
		}

		@Override
		public void propertyChanged(DataTreeEvent e) {
			setPropagation(propI);
		}
	}

	// lock button
	private final JFlatToggleButton lockButton = new JFlatToggleButton();

	// apply changes
	private final JFlatButton propagateButton = new JFlatButton();

	// the panel which this toolbar belongs to.
	private PropagationProperties properties;

	// the propagation interface currently handled by this toolbar.
	private PropagationInterface propI;

	private final PropertyChanged propertyChanged = new PropertyChanged();

	/**
	 * Create a new PropagationToolbar
	 *
	 * @param properties the property panel that this toolbar belongs to.
	 */
	public PropagationToolbar(PropagationProperties properties) {
		super();

		this.properties = properties;

		lockButton.setToolTipText("Protect DataSet");
		lockButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/unlock.png")));
		lockButton.addActionListener(this::lockButtonActionPerformed);

		propagateButton.setToolTipText("Apply Changes");
		propagateButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
		propagateButton.addActionListener(this::propBtnActionPerformed);
		propagateButton.setEnabled(false);

		// manual / automatic mode buttons
		JFlatToggleButton toggleManual = new JFlatToggleButton();
		toggleManual.setToolTipText("Manual");
		// The initial selection is read once from the panel. Later mode changes reach these
		// buttons only when the user clicks them.
		toggleManual.setSelected(this.properties.isManual());

		JFlatToggleButton toggleAutomatic = new JFlatToggleButton();
		toggleAutomatic.setToolTipText("Automatic");
		toggleAutomatic.setSelected(!this.properties.isManual());

		// Each mode button sets the panel state and then applies it, so protection is also re-sent
		// to propI.
		toggleManual.addActionListener(e -> {
			this.properties.setManual(true);
			this.properties.applyChanges();
		});

		toggleAutomatic.addActionListener(evt -> {
			this.properties.setManual(false);
			this.properties.applyChanges();
		});

		JFlatToggleButtonComboBox automaticComboBox = new JFlatToggleButtonComboBox();
		// group the buttons.
		automaticComboBox.setButtonGroup(new ButtonGroup());
		automaticComboBox.addButton(toggleManual);
		automaticComboBox.addButton(toggleAutomatic);
		automaticComboBox.setToolTipText("Apply Changes Mode");
		// The mode selector is built but hidden, so only lock and apply are visible.
		automaticComboBox.setVisible(false);

		addSeparator();

		setBorder(null);
		setFloatable(false);
		add(lockButton);
		add(propagateButton);
		add(automaticComboBox, null);

	}

	/**
	 * enable the apply changes button
	 */
	public void enableApplyChangesButton() {
		propagateButton.setEnabled(true);
	}

	/**
	 * Set the propagation interface that we shall handle.
	 *
	 * @param propI the new propagation
	 */
	public void setPropagation(PropagationInterface propI) {
		// The listener is detached only from a different previous propagation. When the same one
		// is set again, it stays attached and is added again below.
		if (this.propI != null) {
			if (this.propI != propI) {
				this.propI.removeDataTreeChangeListener(propertyChanged);
			}
		}

		this.propI = propI;
		if (propI == null) {
			lockButton.setEnabled(false);
			propagateButton.setEnabled(false);
		} else {
			lockButton.setEnabled(true);
			// Apply is offered only for unprotected data with pending changes.
			propagateButton.setEnabled(!propI.isProtected() && propI.hasChanged());
			if (propI.isProtected()) {
				lockButton.setToolTipText("Unprotect DataSet");
				lockButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/lock.png")));
			} else {
				lockButton.setToolTipText("Protect DataSet");
				lockButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/unlock.png")));
			}

			lockButton.setSelected(propI.isProtected());
			propI.addDataTreeChangeListener(propertyChanged);
		}
	}

	@Override
	protected void cleanUpChild() {
		properties = null;
		if (propI != null) {
			propI.removeDataTreeChangeListener(propertyChanged);
			propI = null;
		}
	}

	/**
	 * the lock button is clicked!
	 *
	 * @param e action event
	 */
	void lockButtonActionPerformed(ActionEvent e) {
		// The toggle state becomes the panel's protected flag and is then written to propI
		// together with the current mode.
		properties.setProtected(lockButton.isSelected());
		properties.applyChanges();
	}

	/**
	 * The apply_changes button is clicked. Perform update.
	 *
	 * @param e the Event
	 */
	void propBtnActionPerformed(ActionEvent e) {
		// The button is disabled first so repeated clicks do not start the update twice. A later
		// dataset change event re-enables it through setPropagation.
		propagateButton.setEnabled(false);
		properties.doUpdate();
	}

}
