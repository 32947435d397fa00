/*
 * Settings panel for RGB image plots that replaces the contour panel's axis-label choices.
 * InitLayer builds the x and y label combo boxes, each offering none, index, value and a
 * separator, and registers them in settingsBoxMap under their types so the rest of the panel can
 * look them up.
 */
package se.telsatia.image.plot;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.ContourAccessorPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription2;

public class RgbImageAccessorPanel extends ContourAccessorPanel implements DataTreeExtLibInterface {
	
	public RgbImageAccessorPanel(AbstractAxisPlot layer, PlotInit pi) {
		super(layer, pi);
	}
	
	public RgbImageAccessorPanel(RandomInputStream inputStream, MapProperty mapProperty) throws IOException {
		super(inputStream, mapProperty);
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 4;
	}
	
	@Override	
	protected void InitLayer() {
		// Box type 0 holds the x-axis label choices; the numbers in each ComboItem are option
		// codes.
		boxLabelX = new ComboBoxDescription(this, (byte) 0);
		boxLabelX.addItem(new ComboItem(NONESTRING, 2));
		boxLabelX.addItem(new ComboItem(INDEXSTRING, 4));
		boxLabelX.addItem(new ComboItem(VALUESTRING, 0));
		boxLabelX.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxLabelX.getType(), boxLabelX);
		// The y axis uses the second description class with type 1.
		boxLabelY = new ComboBoxDescription2(this, (byte) 1);
		boxLabelY.addItem(new ComboItem(NONESTRING, 2));
		boxLabelY.addItem(new ComboItem(INDEXSTRING, 4));
		// The value option uses code 100 here, where the x box uses 0.
		boxLabelY.addItem(new ComboItem(VALUESTRING, 100));
		boxLabelY.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxLabelY.getType(), boxLabelY);
	}
}
