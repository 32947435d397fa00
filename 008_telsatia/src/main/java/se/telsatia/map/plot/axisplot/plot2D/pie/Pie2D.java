package se.telsatia.map.plot.axisplot.plot2D.pie;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

/**
 * Plot window for a pie chart: one FloatWindowPie placed by addWindow(..., 0, 4), with its title
 * taken from the PlotInit.
 */
public class Pie2D extends AbstractPlotBaseWindow {

	public Pie2D(Plot_GUI gui, PlotInit init) {
		super(gui, init);
		try {
			FloatWindowPie pie = new FloatWindowPie(this, init, 0.1, 0.1, 0.9, 0.9);
			// floatPlotWindow is assigned before addWindow, so the base window already points at
			// the pie while it is being added.
			floatPlotWindow = pie;
			addWindow(floatPlotWindow, 0, 4);
			// The title is set after the pie has been added to the window.
			pie.setTitle(init.title);
		} catch (Exception ex) {
			// Any failure is reported in a dialog and not thrown. If the failure comes from the
			// FloatWindowPie constructor, floatPlotWindow keeps whatever value it had before this
			// constructor ran.
			ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
		}
	}

	/**
	 * Restores a saved window from the stream.
	 */
	public Pie2D(RandomInputStream m, MapProperty aProperty) throws IOException {
		// No FloatWindowPie is created here; everything is read back by the superclass. An
		// IOException reaches the caller, unlike failures in the other constructor.
		super(m, aProperty);
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.PIEPLOT;
	}

	@Override
	protected String getDefaultTitle() {
		return "Pie chart";
	}

	@Override
	protected String getHelpID() {
		return "evincePiechart";
	}
}
