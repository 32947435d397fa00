/*
 * Builds a box plot window. The normal constructor creates the plot area inset to the 0.1–0.9
 * fraction of the window, registers it and copies the title and both axis labels from the
 * PlotInit. The stream constructor leaves all setup to the base class.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

/**
 * Box plot window that hosts one FloatWindowBox and keeps it as the plot's floatPlotWindow.
 */
public class Box2D extends AbstractPlotBaseWindow {

	public Box2D(Plot_GUI plot_GUI, PlotInit init) {
		super(plot_GUI, init);
		// Any failure while building the plot area is logged and shown in an error dialog rather
		// than thrown. If FloatWindowBox itself throws, floatPlotWindow is never assigned and the
		// window stays without a plot.
		try {
			FloatWindowBox box = new FloatWindowBox(this, init, 0.1, 0.1, 0.9, 0.9);
			floatPlotWindow = box;
			addWindow(box, 0, 4);
			box.setTitle(init.title);
			// Axis 1 gets axislable[1] and axis 0 gets axislable[0], so the PlotInit array must
			// hold at least two entries.
			box.setLabel((byte) 1, init.axislable[1]);
			box.setLabel((byte) 0, init.axislable[0]);
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	/**
	 * Restores a saved plot from a stream.
	 */
	public Box2D(RandomInputStream in, MapProperty ioList) throws IOException {
		super(in, ioList);
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.BOXPLOT;
	}

	@Override
	protected String getDefaultTitle() {
		return "Box";
	}

	@Override
	protected String getHelpID() {
		return "evinceSeries2d";
	}
}
