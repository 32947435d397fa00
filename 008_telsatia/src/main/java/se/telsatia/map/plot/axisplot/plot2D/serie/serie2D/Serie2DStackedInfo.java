/*
 * Offers a stacked variant of the column plot. It keeps the parent's axis setup and differs only
 * in its name, text and icon, and in switching the new window to stacked mode.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Serie2DStackedInfo extends Serie2DInfo {

	/**
	 * This class declares its own icon field rather than reusing the parent's, and the
	 * getWizardImage override below returns this one.
	 */
	ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/serieplotstacked.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_GUI, AbstractInit init) {
		super.createWindow(window_GUI, init);
		Plot_GUI plot_GUI = (Plot_GUI) window_GUI;
		PlotInit plotInit = (PlotInit) init;
		Serie2D serie2d = new Serie2D(plot_GUI, plotInit);
		// Stacked mode is switched on before applySettings runs on the window.
		serie2d.setStacked(true);

		applySettings(serie2d);
		return serie2d;
	}

	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	public String getWizardInfo() {
		return "Creates a Column Stacked plot from the selected vector. This plot can be used to analyze a the variation of the plotted vector.";
	}

	public String toString() {
		return "Column Stacked";
	}
}
