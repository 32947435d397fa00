package se.telsatia.map.plot.axisplot.settings;

import javax.swing.JPanel;

import se.telsatia.map.plot.axisplot.ZoneLeaf;

/**
 * One group of fields in the dialog that adjusts the settings of the selected leaves.
 */
public abstract class AbstractSettings {

	/**
	 * Applies the values of the fields to the leaf.
	 */
	public abstract void applySettings(ZoneLeaf leaf);

	/**
	 * Adds the fields to the grid bag panel from the given row, with starting values taken from
	 * the leaf, and returns the number of rows used.
	 */
	public abstract int initSettings(JPanel panel, int row, ZoneLeaf leaf);
}
