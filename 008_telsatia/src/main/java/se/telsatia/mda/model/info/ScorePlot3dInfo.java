package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3DInfo;
import se.telsatia.mda.model.AbstractMDAModel;

/**
 * Plot info for scatter 3D
 */
public class ScorePlot3dInfo extends Scatter3DInfo {
	private final ImageIcon imageIcon = new ImageIcon(
			(ScorePlotInfo.class.getResource("images/score3dplot.gif")));

	/**
	 * gets the score plot within 3D
	 * 
	 * @param gui
	 *            the main gui to be able to add this new window
	 * @param init
	 *            the initiation data for the plot
	 */
	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui,
			AbstractInit init) {
		Scatter3D win;
		// The init is expected to be a PlotInit; autoCreateLayer is turned off so the only layer
		// is the one added below.
		PlotInit plotInit = (PlotInit) init;
		plotInit.autoCreateLayer = false;

		win = (Scatter3D) super.createWindow(gui, init);

		PlotAxisLayerPanel settings;
		settings = (PlotAxisLayerPanel) win.getSettingsPanel();
		settings.setCreated(gui, false);

		// A clone of the current init is used for the layer so later changes to the window init do
		// not alter the layer.
		plotInit = (PlotInit) init.cloneCurrent();
		settings.addLayer(true, plotInit, plotInit.getDataTreeInterface()
				.toString());

		return win;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Scatter 3D plot from the scores of the selected model.";
	}

	/**
	 * if this extension can make a scatter plot with the selected
	 * DataTreeInterface, it will return true, otherwise false
	 * 
	 * @param dti
	 *            the selected DataTreeInterface
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {

		if (dti instanceof ModelMatrix) {
			// A matrix is accepted only when its name is exactly "T" and it is non-empty; the 2D
			// score plot accepts any name starting with t.
			return dti.toString().equals("T")
					&& ((ModelMatrix) dti).getMatrixSize() > 0;
		} else if (dti instanceof AbstractMDAModel) {
			AbstractMDAModel model = (AbstractMDAModel) dti;
			return model.hasComponents() && !model.isUnfolded()
					&& model.hasChildWithName("T");
		}

		return false;

	}

	@Override
	public String toString() {
		return "Score 3D";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti) {
		PlotInit init = (PlotInit) super.createInit(dti);
		AbstractMDAModel model;
		if (dti instanceof ModelMatrix) {
			// A selected matrix is assumed to have an AbstractMDAModel as its tree parent;
			// otherwise the cast throws.
			model = (AbstractMDAModel) ((ModelMatrix) dti).getTreeParent();
		} else {
			model = (AbstractMDAModel) dti;
		}

		init.title = "$model - Score\n$dataset";
		init.plotType = 1;
		// The plot always uses the first model result matrix, even when a T matrix was selected,
		// so that matrix is expected to be the scores.
		init.setDataTreeInterface(model.getResults().getMR()[0]);

		return init;
	}
}
