/*
 * Builds a set of model plot windows in one step: a score plot and an overview plot for every
 * supported model, then DModX and loading plots for a PCA model, or Y versus Ycalc and weights
 * plots for any other model. Each child plot info makes its own init from the same selected tree
 * node and copies the caller's interaction flag, and its window is added to the main GUI. The
 * score, DModX, loading, Y-vs-Ycalc and weights windows get setCreated only after the last window
 * of the set has been added.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PCA.PCAModel;

/**
 * 
 * class ModelPlotInfo
 * 
 * Description: shows the most useful plots for the model: Score plot, Overview
 * plot and, depending on the model type, DModX and Loading plots or Y vs
 * Ycalc and Weights plots
 * 
 */
public class ModelPlotInfo extends AbstractPlotInfo {
	private final ImageIcon imageIcon = new ImageIcon(
			(ModelPlotInfo.class.getResource("images/modelplot.gif")));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui,
			AbstractInit init) {
		AbstractPlotInfo plotInfo;
		AbstractWindow win;
		AbstractInit winInit;
		AbstractWindow scoreWin;

		// The score window is kept in scoreWin so that it can be marked created at the very end,
		// after every other window exists.
		plotInfo = new ScorePlotInfo();
		winInit = plotInfo.getInit(init.getDataTreeInterface());
		winInit.interactionFlag = init.interactionFlag;
		scoreWin = gui.addWindow(plotInfo.createWindow(gui, winInit), false,
				false);


		// The overview window uses the two-argument addWindow and is never passed to setCreated
		// here.
		plotInfo = new ModelOverviewPlotInfo();
		winInit = plotInfo.getInit(init.getDataTreeInterface());
		winInit.interactionFlag = init.interactionFlag;
		gui.addWindow(plotInfo.createWindow(gui, winInit), false);


		// The model type picks the second pair of plots: a PCAModel gets DModX and loading plots,
		// and every other model gets Y vs Ycalc and weights plots.
		if (init.getDataTreeInterface() instanceof PCAModel) {
			AbstractWindow dmodxWin;

			plotInfo = new DModXPlotInfo();
			winInit = plotInfo.getInit(init.getDataTreeInterface());
			winInit.interactionFlag = init.interactionFlag;
			dmodxWin = gui
					.addWindow(plotInfo.createWindow(gui, winInit), false,
							false);

			plotInfo = new LoadingPlotInfo();
			winInit = plotInfo.getInit(init.getDataTreeInterface());
			winInit.interactionFlag = init.interactionFlag;
			win = gui
					.addWindow(plotInfo.createWindow(gui, winInit), false,
							false);

			// Both windows are marked only after both have been added.
			dmodxWin.setCreated(gui, false);
			win.setCreated(gui, false);

		} else {
			plotInfo = new YvsYcalcPlotInfo();
			winInit = plotInfo.getInit(init.getDataTreeInterface());
			winInit.interactionFlag = init.interactionFlag;
			win = gui.addWindow(plotInfo.createWindow(gui, winInit), false,
					false);

			plotInfo = new WeightsPlotInfo();
			winInit = plotInfo.getInit(init.getDataTreeInterface());
			winInit.interactionFlag = init.interactionFlag;
			// The weights window is the last one added, so it can be marked at once.
			gui.addWindow(plotInfo.createWindow(gui, winInit), false, false)
					.setCreated(gui, false);

			win.setCreated(gui, false);
		}

		scoreWin.setCreated(gui, false);

		// Returns null, not a window, because every window has already been added through gui;
		// callers must not expect a handle.
		return null;
	}
	
	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a collection of useful plots for the model.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// Only a model with components that is not unfolded, not reduced and not a model container
		// qualifies; any other node returns false.
		if ((dti instanceof AbstractMDAModel)) {
			AbstractMDAModel model = (AbstractMDAModel) dti;
			return model.hasComponents() && !model.isUnfolded()
					&& !model.isReduced() && !model.isModelContainer();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Model Collection";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti) {
		// A plain PlotInit around the node is enough, because each child plot info builds its own
		// init in createWindow.
		return new PlotInit(dti);
	}
}
