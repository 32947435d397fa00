/*
 * Opens a coefficient series plot for a PLS model. The plot has a single layer built from the
 * model's matrix named "B_scaled". A selection can be that matrix itself or the PLS model that
 * owns it, and getBscaled resolves either case. When the PLS results hold a jackknife matrix, it
 * is attached to the new layer's settings.
 */
package se.telsatia.mda.model.info;

import java.util.Map;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.PLS.PLSModel;

public class CoefficientPlotInfo extends Serie2DInfo {

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI app, AbstractInit init) {
		// Relies on supportData having accepted the node, because the matrix's parent is cast
		// straight to PLSModel.
		MatrixContainer Bscaled = this.getBscaled(init.getDataTreeInterface());
		PLSModel evincePls = (PLSModel) Bscaled.getTreeParent();
		PLSModel.PLSresults res = (PLSModel.PLSresults) evincePls.getResults();
		PlotInit init1 = (PlotInit) init;
		init1.autoCreateLayer = false;
		init1.plotType = 1;
		// With autoCreateLayer off, the base class returns an empty Serie2D and the layer is added
		// below.
		Serie2D plot = (Serie2D) super.createWindow(app, init1);

		PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();
		layerPanel.setCreated(app, false);

		PlotInit init2 = new PlotInit(Bscaled);
		init2.plotType = 1;
		init2.filterRoot = evincePls.getCase();
		init2.initcolor = PerfectSpread.generateColor(0);
		init2.axisPos[1] = 55;
		AbstractAxisLayer scaled = layerPanel.addLayer(true, init2, Bscaled.toString());
		// This runs only if the results carry a jackknife matrix and addLayer actually returned a
		// layer. The box under key 13 receives jackknife matrix 0 with its first entry selected.
		// The box under key 1 is then set to its own current type again.
		if (res.hasJackknifeMatrix() && scaled != null) {
			Map settingsMap = scaled.getSettingsBoxMap();
			AbstractPlotSettingsBox sBox = (AbstractPlotSettingsBox) settingsMap.get(Byte.valueOf((byte) 13));
			sBox.setMatrix(res.getJackknifeMatrix(0), false, false);
			sBox.setSelected(0, 0);
			AbstractPlotSettingsBox typeBox = (AbstractPlotSettingsBox) settingsMap.get(Byte.valueOf((byte) 1));
			typeBox.setSelected(typeBox.getSelectedType(), 0);
		}

		return plot;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Coefficient plot from the selected model";
	}

	private MatrixContainer getBscaled(DataTreeInterface firstNode) {
		MatrixContainer Bscaled = null;
		// A selected matrix is used as it is; a PLS model is searched for a child named
		// "B_scaled". Any other node gives null.
		if (firstNode instanceof MatrixContainer) {
			Bscaled = (MatrixContainer) firstNode;
		} else if (firstNode instanceof PLSModel) {
			Bscaled = (MatrixContainer) ((PLSModel) firstNode).getMatrixByName("B_scaled");
		}
		return Bscaled;
	}

	@Override
	public boolean supportData(DataTreeInterface firstNode) {
		MatrixContainer Bscaled = this.getBscaled(firstNode);
		// The name must equal "B_scaled" exactly and the matrix must be non-empty, so a selected
		// matrix with any other name is refused.
		return Bscaled != null && Bscaled.toString().equals("B_scaled") && Bscaled.getMatrixSize() > 0;
	}

	@Override
	public String toString() {
		return "Coefficient";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface firstNode) {
		PlotInit init = (PlotInit) super.createInit(firstNode);
		PLSModel plsModel;
		if (firstNode instanceof PLSModel) {
			plsModel = (PLSModel) firstNode;
		} else {
			// A selected matrix is expected to sit directly under its PLS model.
			plsModel = (PLSModel) firstNode.getTreeParent();
		}
		PLSModel.PLSresults res = (PLSModel.PLSresults) plsModel.getResults();
		init.title = "$model - Coefficients\n$dataset";
		// When the model itself was selected, the init is pointed at the results' B_scaled matrix,
		// so createWindow receives the matrix directly.
		if (!(firstNode instanceof MatrixContainer)) {
			init.setDataTreeInterface(res.B_scaled);
		}

		return init;
	}

}
