/*
 * Builds a line plot of a PLS model's W matrix by handing the work to LoadingLinePlotInfo.
 * createWindow walks up from a MatrixContainer node to the enclosing PLSModel, writing each step
 * into the caller's init, and then resolves the model. It takes the loading line init for that
 * node, swaps in the W matrix and a "Weights" title, and lets the loading line info create the
 * window. It returns null when no PLS model ancestor or no W matrix is found.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralStackedInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.mda.model.PLS.PLSModel;

/**
 * 
 * class WeightsLinePlotInfo
 * <p/>
 * Description: creates a line plot of the weights, W, of a PLS model
 * 
 */
public class WeightsLinePlotInfo extends SpectralStackedInfo {
	/**
	 * Reuses the loading line icon, resolved against LoadingLinePlotInfo.
	 */
	ImageIcon imageIcon = new ImageIcon((LoadingLinePlotInfo.class
			.getResource("images/loadingline.gif")));

	/**
	 * 
	 * Generates a line plot of the weights matrix W of the PLS model
	 * 
	 * @param gui
	 *            the main gui to be able to add this new window
	 * @param init
	 *            the initiation data for the plot
	 * @return AbstractWindow
	 */
	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		AbstractModel model = null;

		if (init.getDataTreeInterface() instanceof MatrixContainer) {
			// walks up the tree until the PLS model is found
			do {
				// The check runs before each step up, so a node that already is a PLSModel stays.
				// A container directly under a PLS model takes one step: the first pass moves to
				// the parent, and the second pass breaks. A null parent ends with null.
				if (init.getDataTreeInterface() instanceof PLSModel) {
					break;
				}
				init.setDataTreeInterface(init.getDataTreeInterface()
						.getTreeParent());
				if (init.getDataTreeInterface() == null) {
					return null;
				}
			} while (true);
		}

		DataTreeInterface dti = init.getDataTreeInterface();
		// A model node is used directly; for a ModelMatrix the model comes from getModel().
		if (dti instanceof AbstractModel) {
			model = (AbstractModel) dti;
		} else if (dti instanceof ModelMatrix) {
			model = ((ModelMatrix) dti).getModel();
		}

		AbstractPlotInfo spi = new LoadingLinePlotInfo();

		if (spi != null) {
			AbstractInit winInit;
			PlotInit plotInit;
			ModelMatrix[] b;

			// The loading line info builds the init for the resolved node, and the caller's
			// interaction flag is copied onto it.
			winInit = spi.getInit(init.getDataTreeInterface());
			winInit.interactionFlag = init.interactionFlag;

			plotInit = (PlotInit) winInit;
			b = model.getResults().getMR();
			ModelMatrix matrix = null;
			// Scans the results' matrices, skipping null entries, and takes the first one named
			// exactly "W"; the match is case-sensitive, so "w" is not found.
			for (int j = 0; j < b.length; j++) {
				if (b[j] != null) {
					if (b[j].toString().equals("W")) {
						matrix = b[j];
						break;
					}
				}
			}

			if (matrix != null) {
				plotInit.setDataTreeInterface(matrix);

				// The title uses the model's own name rather than the $model placeholder;
				// "\n$dataset" is added only when the model has a data set.
				plotInit.title = model.toString() + " - Weights";

				if (model.getDataSet() != null) {
					plotInit.title += "\n$dataset";
				}

				// The loading line info builds the window from this modified init, so it plots W
				// instead of the loadings.
				return spi.createWindow(gui, winInit);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a line plot for the weights of the selected PLS/PLS-DA model. It can be used for detecting "
				+ "spectral ranges, which have a high co-variance with Y.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// A W matrix qualifies only when its model is a PLS model with components. A PLS model
		// node must also be neither reduced nor a model container.
		if ((dti instanceof ModelMatrix)
				&& ((((ModelMatrix) dti).getModel() instanceof PLSModel))) {
			PLSModel model = (PLSModel) ((ModelMatrix) dti).getModel();
			return model.hasComponents()
					&& ((ModelMatrix) dti).toString().equals("W");
		} else if ((dti instanceof PLSModel)) {
			PLSModel model = (PLSModel) dti;
			return model.hasComponents() && !model.isReduced()
					&& !model.isModelContainer();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Weights Line";
	}
}
