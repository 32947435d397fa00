/*
 * Describes the column plot to the plot generator wizard: its name, help text, icon, and one axis
 * starting at index 1. It also builds the Serie2D window when the wizard asks for it.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Serie2DInfo extends AbstractAxisPlotInfo {

	/**
	 * Each instance loads the icon from a resource path resolved relative to the
	 * PlotGeneratorWizard class.
	 */
	ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/serieplot.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_GUI, AbstractInit init) {
		// The base createWindow runs first. Settings are applied only after the Serie2D and its
		// floating window exist.
		super.createWindow(window_GUI, init);
		Plot_GUI plot_GUI = (Plot_GUI) window_GUI;
		PlotInit plotInit = (PlotInit) init;
		Serie2D serie2d = new Serie2D(plot_GUI, plotInit);

		applySettings(serie2d);
		return serie2d;
	}

	public int getAxisNumber() {
		return 1;
	}

	public int getStartAxis() {
		return 1;
	}

	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	public String getWizardInfo() {
		return "Creates a Column plot from the selected vector. This plot can be used to analyze a the variation of the plotted vector.";
	}

	public String toString() {
		return "Column";
	}

	protected String[] getAxisNames() {
		String[] axisText = { "Range", "Range" };
		return axisText;
	}
}
