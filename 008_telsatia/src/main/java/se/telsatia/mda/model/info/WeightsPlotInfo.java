/*
 * Builds a 2D scatter window of a PLS model's W weights, with a second layer for C. createWindow
 * resolves the selected node to its PLS model. It passes a PlotInit over W to the Scatter2DInfo
 * base, so W is set up by the base window itself, and then adds C through the window's layer
 * panel. supportData offers the plot only for PLS models, and the other methods give the legend
 * script, icon, description and label.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModel.PLSresults;

/**
 * A wizard plot info that creates
 * a 2D weight plot.
 *
 */
public class WeightsPlotInfo extends Scatter2DInfo {
	private final static ImageIcon wizardIcon = new ImageIcon(WeightsPlotInfo.class.getResource("images/weights.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		if(init.getDataTreeInterface() instanceof MatrixContainer){
			// Steps up from a selected matrix until a PLSModel is reached. Running out of parents
			// returns null instead of a window.
			while(!(init.getDataTreeInterface() instanceof PLSModel)){
				init.setDataTreeInterface(init.getDataTreeInterface().getTreeParent());
				if(init.getDataTreeInterface() == null){
					return null;
				}
			}
		}

		// A node that is neither a MatrixContainer nor a PLSModel reaches this cast unchanged, so
		// it relies on supportData having admitted only PLS models.
		PLSModel model = (PLSModel) init.getDataTreeInterface();
		PLSresults sresults = (PLSresults) model.getResults();

		//-- Prepare PlotInit
		PlotInit pi = new PlotInit(sresults.getW());

		// W is given color index 0 and shape 0, filtered on the model's case.
		pi.plotType = 2;
		pi.filterRoot = model.getCase();
		pi.initshape = 0;
		pi.initcolor = PerfectSpread.generateColor(0);

		//-- Create the window
		Scatter2D scatter = (Scatter2D) super.createWindow(gui,pi);
		PlotAxisLayerPanel pp = (PlotAxisLayerPanel) scatter.getSettingsPanel();
		pp.setCreated(gui, false);
		PlotInit pi2 = new PlotInit(null);
		pi2.plotType = 2;
		pi2.setDataTreeInterface(sresults.getC());
		pi2.filterRoot = model.getCase();
		pi2.initshape = 0;
		pi2.initcolor = PerfectSpread.generateColor(1);
		// C follows with color index 1 and the same shape and filter root as W, so the two sets
		// differ only by color.
		pp.addLayer(true, pi2,"C");

		return scatter;
	}

	@Override
	public String getScript(){
		return "plot.addLegend(\"color\");";
	}

	@Override
	public ImageIcon getWizardImage() {
		return wizardIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Weights plot from the selected model."
				+ " The Weights plot shows the co-variance of variables in X with variables in Y."
				+ " The loadings in Y, C, is also shown in the plot.";
	}

	/**
	 * Supported if selected tree node is a model and
	 * the model contains components
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {
		if(dti instanceof PLSModel){
			PLSModel model = (PLSModel) dti;
			// Unfolded, reduced and container models are all refused. YImagePlotInfo accepts the
			// unfolded ones instead.
			return model.hasComponents() && !model.isUnfolded() && !model.isReduced() && !model.isModelContainer();
		}
		return false;
	}

	public String toString(){
		return "Weights" ;
	}

}
