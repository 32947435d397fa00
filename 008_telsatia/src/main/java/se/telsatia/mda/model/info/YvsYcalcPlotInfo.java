/*
 * Builds a 2D scatter window that plots observed Y against calculated Y from a PLS model. It adds
 * an extra layer for predicted Y when a prediction node is found. createWindow resolves the model
 * and prediction node and takes the calculated matrix from getYcalcMatrix, so a subclass can swap
 * it. It then creates an empty base plot with a kept aspect ratio, adds the layers, and links the
 * combo boxes. supportData accepts a non-empty Ycalc matrix, a Ypred matrix whose data set has Y,
 * or a PLS model with components that is neither reduced nor a model container.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModel.PLSresults;
import se.telsatia.mda.model.PLS.PLSpredictionNode;

/**
 * Wizard plot info for the observed vs calculated Y plot of a PLS model.
 * 
 *
 */
public class YvsYcalcPlotInfo extends Scatter2DInfo {
	
	private final static ImageIcon wizardIcon = new ImageIcon(YvsYcalcPlotInfo.class.getResource("images/ycalc.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
		PLSpredictionNode p = null;
		DataTreeInterface dti = init.getDataTreeInterface();
		// For a selected matrix, the prediction node is its nearest PLSpredictionNode ancestor and
		// the model is its nearest PLSModel ancestor. Selecting a Ypred matrix therefore ties the
		// plot to that particular prediction.
		if(dti instanceof MatrixContainer){
			p = (PLSpredictionNode) DataTreeManager.getAncestorNull(dti, PLSpredictionNode.class);
			PLSModel model = (PLSModel) DataTreeManager.getAncestorNull(dti, PLSModel.class);
			init.setDataTreeInterface(model);
		}
		PLSModel model = (PLSModel) init.getDataTreeInterface();
		// When the selection gave no prediction, the model's first PLSpredictionNode child is
		// used, if it has one.
		if(p == null){
			for(int i = 0; i < model.getTreeNodeCount(); i++){
				if(model.getTreeNodeAt(i) instanceof PLSpredictionNode){
					p = (PLSpredictionNode) model.getTreeNodeAt(i);
					break;
				}
			}
		}

		PLSresults sresults = (PLSresults) model.getResults();

		//-- Prepare model plot
		AbstractDataMatrix X = model.getDataSet().getMatrix(2);
		AbstractDataMatrix ycalc = getYcalcMatrix(sresults);
		PlotInit pi = new PlotInit(ycalc);
		pi.setModel(model);
		pi.plotType = 1;
		// autoCreateLayer is off, so only the layers added below appear. protected and ycalc are
		// added as plot setting tags.
		pi.autoCreateLayer = false;
		// The title embeds this object's toString, so a subclass's label appears in it.
		pi.title = "$model - " + this + "\n$dataset";
		pi.plotSettings += "protected";
		pi.plotSettings += "ycalc";

		//-- Create the model calc layer panel
		Scatter2D scatter = (Scatter2D) super.createWindow(gui, pi);
		scatter.getAxisPlot().setKeepAspectRatio(true);
		PlotAxisLayerPanel pp = (PlotAxisLayerPanel) scatter.getSettingsPanel();
		pp.setCreated(gui, false);
		PlotInit pi2 = new PlotInit(ycalc);
		pi2.setModel(model);
		pi2.plotType = 1;
		// In the model layer, slot 0 holds ycalc and slot 1 holds matrix index 2 of the model's
		// data set, with axisPos[1] set to 0.
		pi2.setMatrix(0, ycalc);
		pi2.axisPos[1] = 0;
		pi2.setMatrix(1, X);
		pi2.filterRoot = model.getCase();
		pi2.initshape = 0;
		pi2.initcolor = PerfectSpread.generateColor(0);
		pi2.plotSettings += "ycalc";


		//-- Ypred
		if(p != null){
			AbstractDataMatrix ypred = p.getPredictions().Ypred;
			PlotInit pi3 = new PlotInit(ypred);
			pi3.setModel(model);
			pi3.plotType = 1;
			pi3.setMatrix(0, ypred);
			pi3.axisPos[1] = 0;
			
			// An external prediction fills slot 1 from matrix index 0 of its own data set. An
			// internal one uses matrix index 3 of the model's data set.
			if(p.isExternal()){
				pi3.setMatrix(1, p.getDataSet().getMatrix(0));
			}
			else{
				pi3.setMatrix(1, model.getDataSet().getMatrix(3));
			}
			pi3.filterRoot = model.getCase();
			// Shape 5 and color index 2 set predicted points apart from the calculated layer's
			// shape 0 and color index 0.
			pi3.initshape = 5;
			pi3.initcolor = PerfectSpread.generateColor(2);
			pi3.plotSettings += "ycalc";
			
			//Setup plot
			if(ypred.getDataSize() == 0){
				pp.addLayer(true, pi3,"Y vs Ypred");
				pp.addLayer(true, pi2,"Y vs " + ycalc.toString() );
			}
			else{
				pp.addLayer(true, pi2,"Y vs " + ycalc.toString() );
				pp.addLayer(true, pi3,"Y vs Ypred");
			}
		}
		else{
			pp.addLayer(true, pi2,"Y vs " + ycalc.toString() );
		}
		// Combo boxes are connected only after all layers exist, and the window is then repainted.
		scatter.setUpComboBoxConnection();
		scatter.repaint();
		return scatter;
	}

	@Override
	public ImageIcon getWizardImage() {
		return wizardIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a plot between the observed and calculated values of Y from the selected model."
				+ " The plot will also contain predicted values if a test set exists.";
	}

	
	/**
	 * Supported if selected tree node is model has an Ycalc or Ypred matrix
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {
		String name;
		if(dti instanceof MatrixContainer){
			name = dti.toString();
			if("Ypred".equals(name)) {
				DataTreeInterface p = dti.getTreeParent();
				if(p instanceof AbstractPrediction){
					AbstractModel model = ((AbstractPrediction) p).getModel();
					if(model == null || model.getDataSet() == null){
						return false;
					}
				}
				DataSet ds = (DataSet)DataTreeManager.getAncestorNull(dti, DataSet.class);
				if(ds != null){
					return ds.hasY() == 1.0 && ((MatrixContainer) dti).getMatrixSize() > 0;
				}
			}
			else if("Ycalc".equals(name)){
				return ((MatrixContainer) dti).getMatrixSize() > 0;
			}
			return false;
		}
		else if(dti instanceof PLSModel){
			PLSModel model = (PLSModel) dti;
			return model.hasComponents() && !model.isReduced() && !model.isModelContainer();
		}
		return false;
	}
	
	public String toString(){
		return "Observed vs Calculated" ;
	}

	/**
	 * Hook read once per createWindow call to choose the calculated matrix. YvsYcalcCVPlotInfo
	 * returns YcalcCV here.
	 */
	protected AbstractDataMatrix getYcalcMatrix(PLSresults sresults){
		return sresults.Ycalc;
	}
	
}
