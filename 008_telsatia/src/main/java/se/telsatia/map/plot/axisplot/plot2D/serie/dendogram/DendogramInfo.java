/*
 * Wizard entry for the dendrogram plot that supplies its picture, description and display name.
 * Its createWindow turns a PlotInit into a Dendogram window after a size check on the first
 * matrix.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class DendogramInfo extends AbstractAxisPlotInfo {
	/**
	 * Loaded once per instance from a path relative to the PlotGeneratorWizard class.
	 */
	ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/dendogram.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI parent, AbstractInit init) {
		// The superclass call runs first, and its return value is discarded.
		super.createWindow(parent, init);
		PlotInit pinit = (PlotInit) init;
		AbstractDataMatrix matrix0 = pinit.getMatrix(0);
		// The title is set on init before the size check, so it changes even when no window is
		// created.
		pinit.title = "Dendrogram ($matrix)\nHierarchical clustering";

		// Either dimension above 500 rejects the matrix. Example: K of 600 with N of 10 shows the
		// warning and returns null, while exactly 500 by 500 passes. A missing first matrix skips
		// the check.
		if (matrix0 != null && (matrix0.getK() > 500 || matrix0.getN() > 500)) {
			JOptionPane.showMessageDialog(null, "Warning! Dendrogram cannot be created from source matrices exceeding a size of 500.", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return null;
		}

		Dendogram plot = new Dendogram((Plot_GUI) parent, pinit);

		applySettings(plot);

		return plot;
	}

	@Override
	public int getAxisNumber() {
		return 0;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Dendrogram from the selected data. This plot shows related objects using hierarchical clustering.";
	}

	@Override
	public String toString() {
		return "Dendrogram";
	}
}
