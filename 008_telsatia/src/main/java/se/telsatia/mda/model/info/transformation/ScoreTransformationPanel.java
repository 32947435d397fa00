/*
 * Swing panel in one GridBag column, from top to bottom: a "Select model from list" prompt, a
 * "Case" label and combo box, a "Model container" label and combo box, a "Model" label, and a
 * scrolled list. The code here only builds the layout; nothing fills the combo boxes or the list.
 */
package se.telsatia.mda.model.info.transformation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;

public class ScoreTransformationPanel extends CleanUpPanel {
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel1 = new JLabel();
	JComboBox jComboBox1 = new JComboBox();
	JLabel jLabel2 = new JLabel();
	JComboBox jComboBox2 = new JComboBox();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JList jList1 = new JList();

	/**
	 * A failure during construction is logged and reported rather than thrown, so the caller may
	 * get a partly built panel.
	 */
	public ScoreTransformationPanel() {
		try {
			jbInit();
		} catch (final Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	/**
	 * Nothing extra to release.
	 */
	@Override
	protected void cleanUpChild() {
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		jLabel1.setText("Case");
		jLabel2.setText("Model container");
		jLabel3.setText("Model");
		jLabel4.setText("Select model from list");
		// Both combo boxes get a fixed preferred size of 200×19 pixels.
		jComboBox1.setPreferredSize(new Dimension(200, 19));
		jComboBox2.setPreferredSize(new Dimension(200, 19));
		// The scroll pane in row 6 is the only cell with weights (1.0) and BOTH fill, so it takes
		// all extra space; every other cell is anchored NORTHWEST with no bottom inset.
		this.add(jScrollPane1, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						6, 6, 6, 6), 0, 0));
		this.add(jLabel3, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		this.add(jComboBox2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		this.add(jLabel2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		this.add(jComboBox1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		this.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		this.add(jLabel4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6,
						6, 0, 6), 0, 0));
		// The list sits in the scroll pane's viewport so that long model lists scroll.
		jScrollPane1.getViewport().add(jList1);

	}
}
