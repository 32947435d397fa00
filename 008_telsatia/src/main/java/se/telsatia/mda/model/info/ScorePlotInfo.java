package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;

/**
 * class ScorePlotInfo
 * <p>
 * displays the selected ModelMatrix T as a scatter plot 2D
 * 
 */
public class ScorePlotInfo extends Scatter2DInfo {
	private final ImageIcon imageIcon = new ImageIcon((ScorePlotInfo.class.getResource("images/score.gif")));

	public ScorePlotInfo() {
		super();
	}

	/**
	 * creates a scatter plot based on the information in the PlotInit object
	 * given by the main gui
	 * 
	 * @param gui
	 *            the main gui to be able to add this new window
	 * @param init
	 *            the initiation data for the plot, including points x,y and
	 *            labels
	 * @return the created scatter plot
	 */
	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		Scatter2D win;
		// autoCreateLayer is switched off so that only the single layer added below exists.
		PlotInit plotInit = (PlotInit) init;
		plotInit.autoCreateLayer = false;

		win = (Scatter2D) super.createWindow(gui, init);

		PlotAxisLayerPanel settings;
		settings = (PlotAxisLayerPanel) win.getSettingsPanel();
		settings.setCreated(gui, false);

		plotInit = (PlotInit) init.cloneCurrent();
		((AbstractSettingsBox) settings.addLayer(true, plotInit, plotInit.getDataTreeInterface().toString())
				.getSettingsBoxMap().get((byte) 13)).setSelected(15, 0);

		return win;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Scatter 2D plot from the scores of the selected model.";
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
			// Matching is case-insensitive and by prefix, so any non-empty matrix whose name
			// starts with t or T is accepted.
			return dti.toString().toLowerCase().startsWith("t") && ((ModelMatrix)dti).getMatrixSize() > 0;
		} else if (dti instanceof AbstractMDAModel) {
			AbstractMDAModel model = (AbstractMDAModel) dti;
			return model.hasComponents() && !model.isUnfolded() && model.hasChildWithName("T");
		}

		return false;
	}

	@Override
	public String toString() {
		return "Score 2D";
	}

	/**
	 * creates a set of init data based on a matrix in a model that
	 * this extension has made a plot on
	 * 
	 * @param dti
	 *            the model on which this plot were made
	 * @return a AbstractInit created by this extension
	 */
	@Override
	protected AbstractInit createInit(DataTreeInterface dti) {
		PlotInit init = (PlotInit) super.createInit(dti);

		ModelMatrix matrix = null;

		if (dti instanceof ModelMatrix) {
			matrix = (ModelMatrix) dti;
		} else if (dti instanceof AbstractMDAModel) {
			// A model selection falls back to its first result matrix, the scores; any other type
			// leaves the matrix null.
			matrix = ((AbstractMDAModel) dti).getResults().getMR()[0];
		}

		init.title = "$model - Score\n$dataset";
		init.plotType = 1;
		init.setDataTreeInterface(matrix);

		return init;
	}
}
