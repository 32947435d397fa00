/*
 * Registers the bi-plot flavour of the 2D scatter plot by supplying its own window, tree type,
 * default title and help key. Its window is a `FloatWindowScatterBiPlot`, which handles the
 * two-matrix interaction.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.biplot;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;

public class Scatter2DBiPlot extends Scatter2D {

	public Scatter2DBiPlot(Plot_GUI mainWindow, PlotInit plotInit) {
		super(mainWindow, plotInit);
	}

	public Scatter2DBiPlot(RandomInputStream ris, MapProperty version) throws IOException {
		super(ris, version);
	}

	@Override
	public byte getTreeType() {
		return 12;
	}

	@Override
	protected FloatWindowScatter createWindow(PlotInit pi) {
		// The four values go to the `sxP`, `syP`, `exP` and `eyP` parameters of the window
		// constructor, in that order.
		return new FloatWindowScatterBiPlot(this, pi, 0.1, 0.1, 0.9, 0.9);
	}

	@Override
	protected String getDefaultTitle() {
		return "Scatter 2D Bi-Plot";
	}

	@Override
	protected String getHelpID() {
		return "evinceScatter2dBiPlot";
	}

}
