/*
 * Reads the grid, cell width, row height and font size of a simple table into a checkbox and three
 * spinners laid out in a grid bag. applyChanges writes the chosen values back to a table.
 */
package se.telsatia.map.data.properties;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.telsatia.map.data.SimpleTable;

/**
 * Appearance settings of a table: grid lines, cell width, cell height and text size.
 */
public class PropertyPanel extends JPanel {
	private final JCheckBox gridCheckBox = new JCheckBox("Show grid");
	private final JSpinner cellWidthSpinner;
	private final JSpinner cellHeightSpinner;
	private final JSpinner textSizeSpinner;

	public PropertyPanel(SimpleTable table) {
		super(new GridBagLayout());
		gridCheckBox.setSelected(table.getShowHorizontalLines());
		// SpinnerNumberModel throws IllegalArgumentException when the table's current value lies
		// outside its range: 10 to 1000 for the width here, 5 to 500 for the height and 4 to 72
		// for the text size.
		cellWidthSpinner = new JSpinner(new SpinnerNumberModel(table.getCellWidth(), 10, 1000, 1));
		cellHeightSpinner = new JSpinner(new SpinnerNumberModel(table.getRowHeight(), 5, 500, 1));
		textSizeSpinner = new JSpinner(new SpinnerNumberModel(table.getFont().getSize(), 4, 72, 1));

		add(gridCheckBox, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		addRow(1, "Cell width", cellWidthSpinner);
		addRow(2, "Cell height", cellHeightSpinner);
		addRow(3, "Text size", textSizeSpinner);
		// An empty panel that takes all spare space fills the rest, keeping the rows at the top
		// left.
		add(new JPanel(), new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void addRow(int row, String label, JSpinner spinner) {
		add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		// The spinner column takes the spare width, but the spinner keeps its preferred size
		// because fill is NONE.
		add(spinner, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
	}

	/**
	 * Applies the settings to the table.
	 */
	public void applyChanges(SimpleTable table) {
		// A null table leaves the panel's settings unapplied.
		if (table == null) {
			return;
		}
		table.setShowGrid(gridCheckBox.isSelected());
		// The spinners hold Integer values because their models were built from int arguments, so
		// these casts hold.
		table.setCellWidth((Integer) cellWidthSpinner.getValue());
		table.setRowHeight((Integer) cellHeightSpinner.getValue());
		int size = (Integer) textSizeSpinner.getValue();
		Font font = table.getFont();
		// A new font is made only when the size changed, keeping the name and style; a bold 12
		// point font set to 14 becomes bold 14 point.
		if (font.getSize() != size) {
			table.setFont(new Font(font.getFontName(), font.getStyle(), size));
		}
		table.repaint();
	}
}
