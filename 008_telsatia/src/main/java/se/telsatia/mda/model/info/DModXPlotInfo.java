/*
 * Opens a distance-to-model series plot for an MDA model or for one of its ObsDMX or ObsDMY
 * matrices. createInit resolves the owning model and the DModX matrix to plot, then points the
 * init at that matrix. createWindow then adds a single layer from a clone of that init.
 * supportData accepts such a matrix under a model or prediction, or a model that has components
 * and such a child.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.PLS.PLSModel;

public class DModXPlotInfo extends Serie2DInfo {
	/**
	 * Loaded per instance from an image resource next to this class.
	 */
	private final ImageIcon imageIcon = new ImageIcon(DModXPlotInfo.class.getResource("images/dmodx.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI app, AbstractInit init) {
		PlotInit init1 = (PlotInit) init;
		init1.autoCreateLayer = false;
		Serie2D plot = (Serie2D) super.createWindow(app, init);
		PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();
		layerPanel.setCreated(app, false);
		// The single layer is labelled with the init's data node, which is the DModX matrix chosen
		// in createInit.
		PlotInit init2 = (PlotInit) init1.cloneCurrent();
		AbstractAxisLayer layer = layerPanel.addLayer(true, init2, init1.getDataTreeInterface().toString());
		AbstractSettingsBox mbp = (AbstractSettingsBox) layer.getSettingsBoxMap().get(Byte.valueOf((byte) 13));
		// The layer's settings box under key 13 is set to selection 16.
		mbp.setSelected(16, 0);
		return plot;
	}

	@Override
	public ImageIcon getWizardImage() {
		return this.imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a distance to model plot for the selected model.";
	}

	@Override
	public boolean supportData(DataTreeInterface firstNode) {
		if (firstNode instanceof ModelMatrix) {
			ModelMatrix matrix = (ModelMatrix) firstNode;
			String name = matrix.toString();
			// The matrix must hang under a model or a prediction, have a name starting with ObsDMX
			// or ObsDMY, and be non-empty.
			return (matrix.getTreeParent() instanceof AbstractModel || matrix.getTreeParent() instanceof AbstractPrediction) && (name.startsWith("ObsDMX") || name.startsWith("ObsDMY"))
					&& matrix.getMatrixSize() > 0;
		} else if (firstNode instanceof AbstractMDAModel) {
			AbstractMDAModel mod = (AbstractMDAModel) firstNode;
			// A model qualifies only if it has components and a child named ObsDMX or ObsDMY.
			return mod.hasComponents() && (mod.hasChildWithName("ObsDMX") || mod.hasChildWithName("ObsDMY"));
		}
		return false;
	}

	@Override
	public String toString() {
		return "Distance to Model";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface firstNode) {
		PlotInit init = (PlotInit) super.createInit(firstNode);
		AbstractMDAModel mod = null;
		if (firstNode instanceof ModelMatrix) {
			// For a matrix, the model is its parent directly, or the model of a parent prediction.
			// Any other parent leaves mod null.
			DataTreeInterface parent = firstNode.getTreeParent();
			if (parent instanceof AbstractMDAModel) {
				mod = (AbstractMDAModel) parent;
			} else if (parent instanceof AbstractPrediction) {
				mod = (AbstractMDAModel) ((AbstractPrediction) parent).getModel();
			}
		} else {
			mod = (AbstractMDAModel) firstNode;
		}
		init.title = "$model - Distance to Model\n$dataset";
		init.plotType = 1;
		init.axisType = 1;
		AbstractDataMatrix dmodx = null;
		// A selected matrix is plotted as it is. For a model, PLS results are asked for their
		// DModX, while other results are asked only when they are non-null, so dmodx can stay
		// null.
		if (firstNode instanceof AbstractDataMatrix) {
			dmodx = (AbstractDataMatrix) firstNode;
		} else {
			AbstractMDAResults res = (AbstractMDAResults) mod.getResults();
			if (mod instanceof PLSModel) {
				dmodx = ((PLSModel.PLSresults) mod.getResults()).getDModX();
			} else if (res != null) {
				dmodx = res.getDModX();
			}
		}
		init.setDataTreeInterface(dmodx);
		// Sets the position of the second axis to 55, the same value the coefficient plot uses.
		init.axisPos[1] = 55;
		return init;
	}

}
