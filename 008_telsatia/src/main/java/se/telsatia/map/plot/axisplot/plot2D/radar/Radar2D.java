/*
 * Builds the window for a radar plot. The first constructor places one FloatWindowRadar in the
 * base window and copies the title and both axis labels from the PlotInit. The stream constructor
 * leaves restoring entirely to the superclass. Any exception during setup is logged and shown as a
 * dialog rather than thrown, so the window can end up without its plot.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

public class Radar2D extends AbstractPlotBaseWindow {

	public Radar2D(Plot_GUI gui, PlotInit init) {
		super(gui, init);
		try {
			FloatWindowRadar radar = new FloatWindowRadar(this, init, 0.1, 0.1, 0.9, 0.9);
			floatPlotWindow = radar;
			addWindow(floatPlotWindow, 0, 4);
			radar.setTitle(init.title);
			// Label 1 is passed through unchanged. Only label 0 gets the fallback below, and a
			// null label 0 is not replaced, because "".equals(null) is false.
			radar.setLabel((byte) 1, init.axislable[1]);
			// an empty series label falls back to "Series"
			if ("".equals(init.axislable[0]))
				init.axislable[0] = "Series";
			// The fallback writes into init itself, so the caller's PlotInit also holds "Series"
			// from here on.
			radar.setLabel((byte) 0, init.axislable[0]);
		} catch (Exception ex) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
		}
	}

	public Radar2D(RandomInputStream m, MapProperty aProperty) throws IOException {
		super(m, aProperty);
	}

	@Override
	public byte getTreeType() {
		return 13;
	}

	@Override
	protected String getDefaultTitle() {
		return "Radar";
	}

	@Override
	protected String getHelpID() {
		return "evincePiechart";
	}
}
