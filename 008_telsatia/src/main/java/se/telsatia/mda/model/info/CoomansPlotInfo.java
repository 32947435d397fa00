/*
 * Builds a Cooman's scatter plot from a DModX matrix of a SIMCA model or of a SIMCA prediction.
 * createInit decides the source from the selection. A SIMCA model uses its local DModX, while a
 * prediction node, or one of its matrices, uses the prediction's DModX and its model. createInit
 * stores the model and a flag for the local case, and getScript reads both later, so createInit
 * must run first. createWindow adds one layer cloned from the init, and cleanUpChild drops the
 * stored model.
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
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.mda.model.SIMCA.SIMCAModel;
import se.telsatia.mda.model.SIMCA.SIMCApredictionNode;

public class CoomansPlotInfo extends Scatter2DInfo {
	/**
	 * Set in createInit, read by getScript, and cleared to null by cleanUpChild.
	 */
	private SIMCAModel mod = null;
	private final ImageIcon imageIcon = new ImageIcon(DModXPlotInfo.class.getResource("images/coomans.gif"));
	/**
	 * Reset in createInit for each selection, and true only when a SIMCA model is selected.
	 */
	private boolean localdmodx = false;

	@Override
	public void cleanUpChild() {
		super.cleanUpChild();
		mod = null;
	}

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI app, AbstractInit init) {
		PlotInit init1 = (PlotInit) init;
		init1.autoCreateLayer = false;
		Scatter2D plot = (Scatter2D) super.createWindow(app, init);
		// createInit sets ccolortype to 8 for a foldable DModX matrix; in that case the plot
		// borders are hidden.
		if (init1.ccolortype == 8) {
			plot.getAxisPlot().setShowBorders(false);
		}
		PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();
		layerPanel.setCreated(app, false);
		// The layer gets its own clone of the init, and the box under key 13 is then set to
		// selection 20.
		PlotInit init2 = (PlotInit) init.cloneCurrent();
		AbstractAxisLayer layer = layerPanel.addLayer(true, init2, init2.getDataTreeInterface().toString());
		AbstractSettingsBox mbp = (AbstractSettingsBox) layer.getSettingsBoxMap().get(Byte.valueOf((byte) 13));
		mbp.setSelected(20, 0);
		return plot;
	}

	@Override
	public String getScript() {
		// For a selected SIMCA model the script colours points by that model's class name. For a
		// prediction it colours by "Pred. " followed by the model's toString. With no model
		// stored, the script is empty.
		if (localdmodx) {
			return "plot.setColor(\"category\", \"" + mod.getClassName() + "\");plot.addLegend(\"color\");";
		} else if (mod != null) {
			return "plot.setColor(\"prediction category\", \"Pred. " + mod + "\");plot.addLegend(\"color\");";
		} else {
			return "";
		}
	}

	@Override
	public ImageIcon getWizardImage() {
		return this.imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Cooman's plot from the selected SIMCA model.";
	}

	@Override
	public boolean supportData(DataTreeInterface firstNode) {
		if (firstNode instanceof ModelMatrix) {
			// A matrix qualifies only if it is named like a SIMCA DModX or the prediction matrix,
			// and its parent is a SIMCApredictionNode.
			return (firstNode.toString().startsWith("DmodX SIMCA") || firstNode.toString().equals(SIMCApredictionNode.PRED_MATRIX_NAME))
					&& ((ModelMatrix) firstNode).getTreeParent() instanceof SIMCApredictionNode;
		}
		return (firstNode instanceof SIMCApredictionNode || firstNode instanceof SIMCAModel);
	}

	@Override
	public String toString() {
		return "Cooman's Plot";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface firstNode) {
		PlotInit init = (PlotInit) super.createInit(firstNode);
		SIMCApredictionNode simcaPred = null;
		// Cleared on every call so a previous selection cannot leak into getScript.
		localdmodx = false;
		if (firstNode instanceof ModelMatrix) {
			simcaPred = (SIMCApredictionNode) firstNode.getTreeParent();
		} else {
			if (firstNode instanceof SIMCAModel) {
				localdmodx = true;
			} else {
				simcaPred = (SIMCApredictionNode) firstNode;
			}
		}
		AbstractDataMatrix dmodx;
		if (localdmodx) {
			mod = (SIMCAModel) firstNode;
			dmodx = mod.getLocalDmodX();
		} else {
			mod = (SIMCAModel) simcaPred.getModel();
			dmodx = simcaPred.getDModX();
		}
		init.title = "$model - Coomans\n$dataset";
		init.plotType = 1;
		// Both minmax entries of the first axis are set to 0.0.
		init.minmax[0][0] = 0.0;
		init.minmax[0][1] = 0.0;
		init.plotSettings = "protected";
		// For a foldable DModX matrix the colour type is forced to 8 and the point size to 1.
		if (dmodx.isFoldable()) {
			if (init.ccolortype != 8) {
				init.ccolortype = 8;
			}
			init.initsize = 1;
		}
		// The init ends up pointing at the DModX matrix rather than the node the user selected.
		init.setDataTreeInterface(dmodx);
		return init;
	}

}
