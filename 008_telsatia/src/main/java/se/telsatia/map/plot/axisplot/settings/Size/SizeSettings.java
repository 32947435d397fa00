/*
 * Adds a "Size" label and a number field limited to 1–50 to a grid row, filling the field with the
 * leaf's current size. applySettings later writes the field back to the leaf as a byte.
 */
package se.telsatia.map.plot.axisplot.settings.Size;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.AbstractSettings;

public class SizeSettings extends AbstractSettings
{

	private final JValidateNumberField boxSize = new JValidateNumberField(1.0, 50.0, false);

	@Override
	public void applySettings(ZoneLeaf zoneLeaf)
	{
		// The int cast drops any fraction, for example 7.9 becomes size 7.
		zoneLeaf.setSize((byte)(int)boxSize.getNumber());
	}

	@Override
	public int initSettings(JPanel settingsPanel, int row, ZoneLeaf zoneLeaf)
	{
		settingsPanel.add(
			new JLabel("Size"),
			new GridBagConstraints(
				0,
				row,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(6, 12, 0, 12),
				0,
				0));
		boxSize.setNumber(zoneLeaf.getSize());
		settingsPanel.add(
			boxSize,
			new GridBagConstraints(
				1,
				row,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 12, 0, 12),
				0,
				0));

		// Returns the number of grid rows this setting used.
		return 1;
	}
}
