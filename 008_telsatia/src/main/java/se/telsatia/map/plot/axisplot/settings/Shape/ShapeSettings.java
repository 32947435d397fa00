/*
 * Adds a labelled shape chooser row to a GridBag settings panel and writes the chosen shape back
 * to a zone leaf. initSettings must run before applySettings because it creates the box that
 * applySettings reads. It seeds that box with the leaf's current shape type and the plot's root
 * resource node, and it returns 1 as the number of panel rows it used.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.AbstractSettings;

public class ShapeSettings extends AbstractSettings {

	private ShapeRenderingBox boxShapeFixed;

	public ShapeSettings() {
	}

	public void applySettings(ZoneLeaf zl) {
		zl.setShapeType(boxShapeFixed.getCurrentShape());
	}

	public int initSettings(JPanel settingsPanel, int y, ZoneLeaf zl) {

		settingsPanel.add(new JLabel("Shape"), new GridBagConstraints(0, y, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 12, 0, 12), 0, 0));

		ResourceNode rn = zl.getLayer().getAxisPlot().getRootResourceNode();

		boxShapeFixed = new ShapeRenderingBox(rn, zl.getShapeType());
		settingsPanel.add(boxShapeFixed, new GridBagConstraints(1, y, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

		return 1;
	}
}
