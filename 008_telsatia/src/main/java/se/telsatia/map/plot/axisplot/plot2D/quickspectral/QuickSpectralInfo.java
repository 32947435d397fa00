/*
 * Wizard descriptor for the spectral plot: it supplies the image, info text and name, decides
 * which data trees are accepted, and builds the PlotInit and the QuickSpectral window. supportData
 * first applies the superclass check, then accepts any Case or trees whose lowercased,
 * space-stripped name matches an X matrix pattern. createInit raises plotType to 2 for matrices
 * whose tag has both low bits set.
 */
package se.telsatia.map.plot.axisplot.plot2D.quickspectral;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class QuickSpectralInfo extends AbstractAxisPlotInfo {

	private final ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/spectral2Dplot.gif"));

	public QuickSpectralInfo() {
	}

	public AbstractWindow createWindow(AbstractWindow_GUI MapObject, AbstractInit init) {
		// The result of the superclass call is discarded; a new QuickSpectral is built and gets
		// applySettings before it is returned.
		super.createWindow(MapObject, init);

		QuickSpectral vQuickSpectralPlot = new QuickSpectral((Plot_GUI) MapObject, (PlotInit) init);
		applySettings(vQuickSpectralPlot);
		return vQuickSpectralPlot;
	}

	@Override
	public int getAxisNumber() {
		return 0;
	}

	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	public String getWizardInfo() {
		return "Creates a Spectral plot from the Original Data or X training.";
	}

	public boolean supportData(DataTreeInterface tree) {
		if (!super.supportData(tree))
			return false;

		// A Case is accepted without checking its name.
		if (tree instanceof Case)
			return true;

		// Lowercasing makes the checks case-insensitive, so a tree named "XTest" gives "xtest" and
		// matches the "xtest" prefix.
		String name = EvinceScriptCommands.removeSpace(tree.toString().toLowerCase());

		// check X matrices
		return (name.startsWith("xres")
			|| name.startsWith("xtraining")
			|| name.startsWith("xtest")
			|| name.equals("xrestest") ||
			name.equals("predictiondata"));
	}

	public String toString() {
		return "Spectral";
	}

	protected AbstractInit createInit(DataTreeInterface tree) {
		PlotInit init = (PlotInit) super.createInit(tree);

		if (tree instanceof AbstractDataMatrix) {
			final AbstractDataMatrix matrix = ((AbstractDataMatrix) tree);

			// Both of the two lowest tag bits must be set: a tag of 7 gives 7 & 3 = 3 and sets
			// plotType to 2, while 5 gives 1 and keeps the value from the superclass.
			if ((matrix.getMatrixTag() & 3) == 3) {
				init.plotType = 2;
			}
		}

		return init;
	}
}
