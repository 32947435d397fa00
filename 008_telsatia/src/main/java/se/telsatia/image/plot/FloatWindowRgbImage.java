/*
 * Plot window for RGB images, reusing the 2D contour window but creating an RGB image layer and an
 * RGB accessor panel in place of the contour ones. The two constructors serve direct creation
 * inside a plot and restoring from a saved property stream.
 */
package se.telsatia.image.plot;

import java.awt.Color;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.ContourAccessorPanel;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;

/**
 * Oversees the RGB image plot
 */

public class FloatWindowRgbImage extends FloatWindowContour2D implements DataTreeExtLibInterface {

	public FloatWindowRgbImage(AbstractPlotBaseWindow p, PlotInit pi, double xwidth1, double yheight1, double xwidth2, double yheight2) {
		super(p, pi, xwidth1, yheight1, xwidth2, yheight2);
	}

	public FloatWindowRgbImage(RandomInputStream inputStream, MapProperty mapProperty) throws IOException {
		super(inputStream, mapProperty);
		// Only a window restored from a stream sets the selection color to yellow here.
		setSelectionColor(Color.YELLOW);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit pi, int level) {
		// The layer starts with no x or y leaf lists.
		return new RgbImageLayer(this, pi, null, null, level);
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public byte getNodeType() {
		// The node and tree type codes, together with the IMAGE library, identify this class to
		// the data tree.
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 2;
	}

	@Override
	protected ContourAccessorPanel createAccessorPanel(PlotInit pi) {
		return new RgbImageAccessorPanel(this, pi);
	}

}
