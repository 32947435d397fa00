/*
 * Describes the box plot to the plot generator wizard with its name, text, icon and a single axis
 * starting at index 1. It builds a Box2D window and applies the wizard's settings to it.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Box2DInfo extends AbstractAxisPlotInfo {

	/**
	 * Each instance loads the icon from a resource path resolved relative to the
	 * PlotGeneratorWizard class.
	 */
	ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/boxplot.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_GUI, AbstractInit init) {
		// The base createWindow runs before the Box2D is built and its settings applied.
		super.createWindow(window_GUI, init);
		Plot_GUI plot_GUI = (Plot_GUI) window_GUI;
		PlotInit plotInit = (PlotInit) init;
		Box2D serie2d = new Box2D(plot_GUI, plotInit);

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
		return "Creates a Box plot from the selected vector. This plot can be used to analyze a the variation of the plotted vector.";
	}

	public String toString() {
		return "Box";
	}

	protected String[] getAxisNames() {
		String[] axisText = { "Range", "Range" };
		return axisText;
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// Returns false for every data tree node, whatever it holds.
		return false;
	}
}
