/*
 * Registers the density selection page for scatter plots: it accepts 2D and 3D scatter targets and
 * builds an `IntensitySelection` over the target's main window.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.intensity;

import javax.swing.JPanel;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Provides the density selection panel, with a histogram over the density, for
 * 2D and 3D scatter plots.
 */
public class IntensityPanelInfo extends AbstractPanelInfo {

	public IntensityPanelInfo() {
	}

	@Override
	public JPanel createPanel(Object target) {
		// The target must be both an `AbstractPlotLayout`, which supplies the main window, and an
		// `AbstractWindow`, which becomes the page's parent.
		FloatMainWindow window = ((AbstractPlotLayout) target).getMainWindow();
		return new IntensitySelection((AbstractWindow) target, (AbstractAxisPlot) window);
	}

	@Override
	public boolean supportObject(Object target) {
		return target instanceof Scatter2D || target instanceof Scatter3D;
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	public String toString() {
		return "Density";
	}
}
