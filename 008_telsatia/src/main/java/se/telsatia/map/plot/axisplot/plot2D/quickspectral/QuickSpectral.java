/*
 * Plot window that holds a single spectral float window covering the full area, titled from the
 * PlotInit and labelled "Spectral". The PlotInit constructor builds that window, while the stream
 * constructor leaves restoration to the superclass. Quick interactions from other sources are
 * passed on to the float window when it accepts them.
 */
package se.telsatia.map.plot.axisplot.plot2D.quickspectral;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.layout.LayoutException;

public class QuickSpectral extends AbstractPlotBaseWindow {

	public QuickSpectral(Plot_GUI MapObject, PlotInit plotinit) {
		super(MapObject, plotinit);

		// Catch errors of matrix layout
		try {
			FloatWindowQuickSpectral spectralWindow = new FloatWindowQuickSpectral(this, plotinit,
					0d, 0d, 1d, 1d);
			// Set before addWindow, so if addWindow throws a LayoutException the field still
			// refers to this window.
			floatPlotWindow = spectralWindow;

			addWindow(spectralWindow, 0, 4);

			spectralWindow.setTitle(plotinit.title);
			spectralWindow.setLabel((byte) 0, "Spectral");

		} catch (LayoutException le) {
			// The exception is logged and reported rather than rethrown, so construction finishes
			// either way.
			ErrorHandler.logAndReportException(le);
		}
	}

	public QuickSpectral(RandomInputStream ris, MapProperty prop)
		throws IOException {
		super(ris, prop);
	}

	public void doQuickInteraction(InteractionInterface source, int variable, int rowIndex, int rowType, int flag) {
		// Events this plot itself sent are ignored.
		if (source != this) {
			// Forwarding happens only when the float window implements InteractionInterface;
			// otherwise the event is dropped.
			if (floatPlotWindow instanceof InteractionInterface) {
				((InteractionInterface) floatPlotWindow).doQuickInteraction(source, variable, rowIndex, rowType, flag);
			}
		}
	}

	public byte getTreeType() {
		return 11;
	}

	protected AbstractWindowProperties createProperties() {
		return super.createProperties();
	}

	protected String getDefaultTitle() {
		return "Spectral";
	}
}
