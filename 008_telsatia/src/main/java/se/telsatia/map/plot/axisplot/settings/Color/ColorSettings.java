/*
 * Applies one fixed color to a plot zone. `initSettings` adds a label and a single-color
 * ScalePanel built from the zone's current color. `applySettings` then writes that color to the
 * zone or to its selected children. `initSettings` must run first, because it creates `ccolor`.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.AbstractSettings;

public class ColorSettings extends AbstractSettings {

	private PlotContinuousColor ccolor;

	@Override
	public void applySettings(ZoneLeaf zone) {
		// For an array zone, folded layers use the array's own per-child selection. Other layers
		// use the axis plot's selection array, and a null array colors nothing.
		if (zone instanceof ZoneArray sample) {
			AbstractAxisLayer layeri = sample.getLayer();
			if (layeri.getFoldN() > 0) {
				for (int i = 0; i < sample.getNoChildren(); i++) {
					if (sample.isSelected(i)) {
						sample.setColor(i, ccolor.getColor(0));
					}
				}
			} else {
				BooleanArray selected = layeri.getAxisPlot().getSelectionArray();
				if (selected != null) {
					for (int i = 0; i < sample.getNoChildren(); i++) {
						if (selected.get(i)) {
							sample.setColor(i, ccolor.getColor(0));
						}
					}
				}
			}
		} else {
			zone.setColor(ccolor.getColor(0));
		}
	}

	@Override
	public int initSettings(JPanel panel, int row, ZoneLeaf zone) {
		panel.add(new JLabel("Color"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 0, 12), 0,
				0));
		ccolor = new PlotContinuousColor("Fixed", zone.getColor());
		ScalePanel plotContinousScalePanel = new ScalePanel(ccolor);
		plotContinousScalePanel.setPreferredSize(new Dimension(0,15));
		panel.add(plotContinousScalePanel, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0,
				0));
		// Returns 1, matching the single grid row it fills.
		return 1;
	}
}
