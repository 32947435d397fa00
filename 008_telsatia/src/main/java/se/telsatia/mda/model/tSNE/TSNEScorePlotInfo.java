/*
 * Wires a t-SNE model into the plot wizard as a 2D score scatter plot. supportData admits only
 * TSNEModel nodes, and createInit swaps the model for its score matrix and sets the title and plot
 * type. createWindow then builds the scatter window with automatic layering off and adds exactly
 * one layer from a copy of that init.
 */
package se.telsatia.mda.model.tSNE;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.mda.model.info.ScorePlotInfo;

/**
 * Implementation of wizard interface for creating a scatter plot of the scores
 * from a t-SNE model.
 */
public class TSNEScorePlotInfo extends Scatter2DInfo {

	/**
	 * Loaded relative to the ScorePlotInfo class, so the image is looked up in that class's
	 * package, not in this one's.
	 */
	private final ImageIcon imageIcon = new ImageIcon(ScorePlotInfo.class.getResource("images/score.gif"));

	public TSNEScorePlotInfo() {
		// nothing to do
	}

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		((PlotInit) init).autoCreateLayer = false;
        Scatter2D sp = (Scatter2D) super.createWindow(gui, init);
        PlotAxisLayerPanel pal = (PlotAxisLayerPanel) sp.getSettingsPanel();
        pal.setCreated(gui, false);
        PlotInit tmpInit = (PlotInit) init.cloneCurrent();
		pal.addLayer(true, tmpInit, tmpInit.getDataTreeInterface().toString());
        return sp;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Scatter 2D plot from the scores of the selected model.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		if (dti instanceof TSNEModel) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Score 2D";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti) {
		PlotInit init = (PlotInit) super.createInit(dti);
		// A ModelMatrix is used as given and a TSNEModel is replaced by its scores; any other node
		// leaves mm null, and null is then set as the plot data.
		ModelMatrix mm = null;
		if (dti instanceof ModelMatrix) {
			mm = (ModelMatrix) dti;
		} else {
			if (dti instanceof TSNEModel) {
				mm = ((TSNEModel) dti).getScores();
			}
		}

		init.title = "$model - Score\n$dataset";
		init.plotType = 1;
		init.setDataTreeInterface(mm);
		return init;
	}
}
