/*
 * Builds a two-axis bi-plot window for a PCA or PLS model, drawing two scatter layers on the same
 * axes. The first layer is the matrix returned by getMatrixFromRes, which is the P matrix of the
 * model results here. The second layer is the T matrix wrapped in a NormalizedModelMatrix together
 * with that first matrix. createWindow first walks a selected matrix up to its owning model and
 * then uses that model's results for both layers. Subclasses change only getMatrixFromRes,
 * supportData and the texts, so the window-building path stays shared.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.NormalizedModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.Scatter2DBiPlot;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PCA.PCAModel;
import se.telsatia.mda.model.PLS.PLSModel;

public class BiPlotTPInfo extends AbstractAxisPlotInfo {

	/**
	 * Loaded once per class from an image resource stored next to this class.
	 */
	private static final ImageIcon wizardIcon = new ImageIcon(BiPlotTPInfo.class.getResource("images/biplot.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI app, AbstractInit init) {
		// If the user selected the data matrix, we can just resolve to the parent
		// instead.
		if (init.getDataTreeInterface() instanceof MatrixContainer) {
			// Climbs the parent chain, writing each step back into init, until an AbstractMDAModel
			// is reached. If the chain runs out, init is left holding null and no window is
			// opened.
			while (!(init.getDataTreeInterface() instanceof AbstractMDAModel)) {
				init.setDataTreeInterface(init.getDataTreeInterface().getTreeParent());
				if (init.getDataTreeInterface() == null) {
					return null;
				}
			}
		}

		AbstractMDAModel model = (AbstractMDAModel) init.getDataTreeInterface();
		AbstractCVResults res = (AbstractCVResults) model.getResults();

		// The window's base init uses the data-set matrix at index 2. With autoCreateLayer off the
		// plot starts empty, so the two layers below are added by hand.
		PlotInit init1 = new PlotInit(model.getDataSet().getMatrix(2));
		init1.plotType = 1;
		init1.autoCreateLayer = false;
		init1.title = "$model - Normalized Bi-plot\n$dataset";
		// Appends to whatever settings string the PlotInit already holds; it does not replace it.
		init1.plotSettings += "protected";

		super.createWindow(app, init);

		Scatter2DBiPlot plot = new Scatter2DBiPlot((Plot_GUI) app, init1);
		this.applySettings(plot);

		PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();
		layerPanel.setCreated(app, false);
		init1.setDataTreeInterface(model);

		// This matrix comes through the overridable getMatrixFromRes, and its toString becomes the
		// label of the first layer.
		ModelMatrix pbiplot = this.getMatrixFromRes(res);
		String label = pbiplot.toString();

		PlotInit init2 = new PlotInit(pbiplot);
		init2.setDataTreeInterface(pbiplot);
		init2.plotType = 2;
		init2.filterRoot = model.getCase();
		init2.initshape = 0;
		init2.initcolor = PerfectSpread.generateColor(0);
		layerPanel.addLayer(true, init2, label);

		// The scores are normalized against the same matrix as the first layer. The node is hidden
		// from the data tree but is still registered with the plot.
		NormalizedModelMatrix tbiplot = new NormalizedModelMatrix(res.getT(), pbiplot);
		tbiplot.setVisibleInTree(false);
		plot.addTreeNode(tbiplot);

		PlotInit init3 = new PlotInit(tbiplot);
		init3.setDataTreeInterface(tbiplot);
		init3.plotType = 2;
		init3.filterRoot = model.getCase();
		init3.initshape = 0;
		// Colours 0 and 1 from PerfectSpread keep the two layers visually apart.
		init3.initcolor = PerfectSpread.generateColor(1);
		layerPanel.addLayer(true, init3, "T");

		return plot;
	}

	@Override
	public int getAxisNumber() {
		return 2;
	}

	public ModelMatrix getMatrixFromRes(AbstractCVResults res) {
		return res.getP();
	}

	@Override
	public String getScript() {
		return "plot.addLegend(\"color\");";
	}

	@Override
	public ImageIcon getWizardImage() {
		return wizardIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Bi-plot (T/P) from the selected model. The Bi-plot shows normalized scores and loadings in the same plot";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// check if the selected node can be viewed
		if (dti instanceof PCAModel || dti instanceof PLSModel) {
			AbstractMDAModel cv = (AbstractMDAModel) dti;
			// Only models that have components and are neither reduced nor model containers are
			// offered.
			return cv.hasComponents() && !cv.isReduced() && !cv.isModelContainer();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Bi-plot (T/P)";
	}

}
