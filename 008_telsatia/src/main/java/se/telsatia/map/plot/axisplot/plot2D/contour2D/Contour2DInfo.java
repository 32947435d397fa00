/*
 * Describes the Contour 2D plot type to the plot generator wizard, through its icon, help text and
 * flags. Its createWindow turns the wizard's PlotInit into a Contour2D window. Before
 * constructing, it forces plotType to 2 and, when createclassby is 0, sets the colour type to 11.
 * After constructing, it applies settings and locks the aspect ratio for folded or layered data.
 */
package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Contour2DInfo extends AbstractAxisPlotInfo {

	/**
	 * Image to be used by the Wizard
	 */
	private static ImageIcon imageIcon = new ImageIcon(
			PlotGeneratorWizard.class.getResource("image/contour2dplot.gif"));

	/**
	 * Constructor
	 */
	public Contour2DInfo() {
	}

	/**
	 * Creates a window, created in wizard tree
	 * 
	 * @param guiClazz
	 * @return created window
	 */
	public AbstractWindow createWindow(AbstractWindow_GUI guiClazz,
			AbstractInit bisnode) {
		// The superclass setup runs first; bisnode must be a PlotInit or the cast below throws
		// ClassCastException.
		super.createWindow(guiClazz, bisnode);

		PlotInit plotinit = (PlotInit) bisnode;
		DataTreeInterface bisOwner = plotinit.getDataTreeInterface();
		// plotType is set before the window is built, so Contour2DLayer sees 2; its plotType == 1
		// test is then false and only dofold decides its category ordering.
		plotinit.plotType = 2;

		// ccolortype is changed only when createclassby is 0; any other value leaves it untouched.
		if (plotinit.createclassby == 0) {
			plotinit.ccolortype = 11;
		}

		Contour2D tempWindow2DScore = new Contour2D((Plot_GUI) guiClazz,
				plotinit);
		// Settings are applied after construction, so they act on the finished window.
		applySettings(tempWindow2DScore);

		// The aspect ratio is locked if aspectratio is set. It is also locked if the owner is a
		// FoldMatrix, a LayerMatrix or a foldable AbstractDataMatrix, or if its tree parent is a
		// LayerMatrix. A null owner with aspectratio false leaves it unlocked.
		if (plotinit.aspectratio
				|| (bisOwner != null && (bisOwner instanceof FoldMatrix
						|| bisOwner instanceof LayerMatrix
						|| (bisOwner instanceof AbstractDataMatrix && ((AbstractDataMatrix) bisOwner)
								.isFoldable()) || bisOwner.getTreeParent() instanceof LayerMatrix))) {
			tempWindow2DScore.getAxisPlot().setKeepAspectRatio(true);
		}

		return tempWindow2DScore;
	}

	public boolean doFold() {
		return true;
	}

	public int getAxisNumber() {
		return 0;
	}

	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	public String getWizardInfo() {
		return "Creates a Contour 2D plot from the selected data. This plot shows an overview of the entire matrix in two dimensions.";
	}

	public boolean supportSecondaryIndex() {
		return true;
	}

	public String toString() {
		return "Contour 2D";
	}

}
