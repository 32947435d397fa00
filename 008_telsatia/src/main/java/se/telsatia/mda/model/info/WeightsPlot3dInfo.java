/*
 * Builds a 3D scatter window for a PLS model's weights. createWindow resolves the selected node to
 * its model and creates an empty base plot over matrix index 2 of the model's data set. It then
 * adds a W layer and a C layer, each filtered on the model's case and colored from PerfectSpread
 * by index. supportData decides which tree nodes the wizard offers this plot for: a non-empty
 * matrix named W, or a PLS model that has components, is not unfolded and has a child named W. The
 * remaining methods supply the legend script, wizard icon, description and menu label.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModel.PLSresults;

public class WeightsPlot3dInfo extends Scatter3DInfo {
	private final ImageIcon imageIcon = new ImageIcon(ScorePlotInfo.class.getResource("images/score3dplot.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		// A selected matrix is replaced in init by its nearest PLSModel ancestor, one parent at a
		// time. If the walk passes the root without finding one, null is returned and no window is
		// created.
		if(init.getDataTreeInterface() instanceof MatrixContainer){
			while(!(init.getDataTreeInterface() instanceof PLSModel)){
				init.setDataTreeInterface(init.getDataTreeInterface().getTreeParent());
				if(init.getDataTreeInterface() == null){
					return null;
				}
			}
		}

		AbstractMDAModel model = null;
		DataTreeInterface dti = init.getDataTreeInterface();
		// A ModelMatrix stands for its parent model. Any other node is cast directly, so it must
		// already be an AbstractMDAModel.
		if(dti instanceof ModelMatrix){
			model = (AbstractMDAModel) dti.getTreeParent();
		}
		else{
			model = (AbstractMDAModel) dti;
		}

		PLSresults sresults = (PLSresults) model.getResults();

		//-- Prepare PlotInit
		PlotInit pi = new PlotInit(model.getDataSet().getMatrix(2));
		pi.plotType = 1;
		// With autoCreateLayer off the base window starts with no data layers, so every layer it
		// shows is one of those added below.
		pi.autoCreateLayer = false;
		pi.title = "$model - Weights\n$dataset";

		//-- Create the window
		Scatter3D scatter = (Scatter3D) super.createWindow(gui,pi);
		PlotAxisLayerPanel pp = (PlotAxisLayerPanel) scatter.getSettingsPanel();
		pp.setCreated(gui, false);

		PlotInit pi2 = new PlotInit(null);
		
		pi.setDataTreeInterface(sresults.getW());
		pi2.setDataTreeInterface(sresults.getW());
		pi2.plotType = 2;
		pi2.filterRoot = model.getCase();
		pi2.initshape = 0;
		// W takes color index 0 and C index 1. The 2D Weights plot uses the same pair, so both
		// plots color the two matrices alike.
		pi2.initcolor = PerfectSpread.generateColor(0);
		pp.addLayer(true, pi2,"W");

		PlotInit pi3 = new PlotInit(null);
		pi3.plotType = 1;
		pi3.setDataTreeInterface(sresults.getC());
		pi3.filterRoot = model.getCase();
		pi3.initshape = 0;
		pi3.initcolor = PerfectSpread.generateColor(1);
		pp.addLayer(true, pi3,"C");

		return scatter;
	}

	@Override
	public String getScript(){
		return "plot.addLegend(\"color\");";
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Weights 3D scatter plot from the selected model."
				+ " The Weights plot shows the co-variance of variables in X with variables in Y."
				+ " The loadings in Y, C, is also shown in the plot.";
	}

	/**
	 * Supported if selected tree node is a non-empty W matrix or
	 * a model that contains components
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {
		// The matrix's toString must be exactly W and it must hold data, so an empty W gives
		// false. For a model, a W child is required besides components, and unfolded models are
		// refused.
		if(dti instanceof ModelMatrix){
			return dti.toString().equals("W") && ((ModelMatrix) dti).getMatrixSize() > 0;
		}
		else if(dti instanceof PLSModel){
			PLSModel model = (PLSModel) dti;
			return model.hasComponents() && !model.isUnfolded() && model.hasChildWithName("W");
		}
		return false;
	}

	public String toString(){
		return "Weights 3D" ;
	}

}
