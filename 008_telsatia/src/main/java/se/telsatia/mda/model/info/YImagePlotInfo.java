/*
 * Builds a 2D contour window that shows a PLS model's calculated Y and, when the model has a
 * prediction child, its predicted Y, both as folded image layers. createWindow resolves the
 * selected node to its model and creates an empty base plot over matrix index 2 of the data set,
 * keeping the aspect ratio. For a model whose name contains PLS-DA and whose local prediction has
 * data, it also opens or selects a prediction table window. After adding the layers it links the
 * settings combo boxes for key 9 and selects the last entry on the first layer. supportData offers
 * the plot only for unfolded PLS models.
 */
package se.telsatia.mda.model.info;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModel.PLSresults;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTable;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTableInfo;

/**
 * A wizard plot info that creates
 * a Y image contour plot.
 *
 */
public class YImagePlotInfo extends Contour2DInfo {
	private final static ImageIcon wizardIcon = new ImageIcon(WeightsPlotInfo.class.getResource("images/yimage.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {

		// A selected matrix is replaced in init by its nearest PLSModel ancestor. If the root is
		// passed without finding one, null is returned.
		if(init.getDataTreeInterface() instanceof MatrixContainer){
			while(!(init.getDataTreeInterface() instanceof PLSModel)){
				init.setDataTreeInterface(init.getDataTreeInterface().getTreeParent());
				if(init.getDataTreeInterface() == null){
					return null;
				}
			}
		}

		PLSModel model = (PLSModel) init.getDataTreeInterface();
		PLSresults sresults = (PLSresults) model.getResults();

		//-- Prepare PlotInit
		PlotInit pi = new PlotInit(model.getDataSet().getMatrix(2));
		pi.plotType = 1;
		pi.autoCreateLayer = false;
		pi.title = "$model - Y Image\n$dataset";

		//-- Create the window
		Contour2D image = (Contour2D) super.createWindow(gui, pi);
		image.getAxisPlot().setKeepAspectRatio(true);

		PlotAxisLayerPanel pp = (PlotAxisLayerPanel) image.getSettingsPanel();
		pp.setCreated(gui, false);

		//-- Add a prediction table
		if(model.toString().contains("PLS-DA")){
			PLSpredictionNode pn = (PLSpredictionNode) model.getLocalPredictionNode();
			if(pn != null && pn.getYpredLastMatrix() != null && pn.getYpredLastMatrix().getK() != 0){
				addPredictionTable(gui, model);
			}
		}

		//-- Ycalc
		PlotInit pi2 = new PlotInit(null);
		pi2.setDataTreeInterface(sresults.Ycalc);
		pi2.plotType = 2;
		// The Ycalc and Ypred layers are configured identically: folding on, color type 11 with
		// index 1, and the yimage setting tag. That way both render as the same kind of image.
		pi2.dofold = true;
		pi2.filterRoot = model.getCase();
		pi2.ccolortype = 11;
		pi2.ccolorindex = 1;
		pi2.plotSettings += "yimage";

		//-- Ypred
		PLSpredictionNode predNode = null;
		// Only the first PLSpredictionNode child is used. With none, pi3 stays null and the plot
		// shows Ycalc alone.
		for(int i = 0; i < model.getTreeNodeCount(); i++){
			if(model.getTreeNodeAt(i) instanceof PLSpredictionNode){
				predNode = (PLSpredictionNode) model.getTreeNodeAt(i);
				break;
			}
		}
		PlotInit pi3 = null;
		if(predNode != null){
			pi3 = new PlotInit(null);
			pi3.setDataTreeInterface(predNode.getPredictions().Ypred);
			pi3.plotType = 2;
			pi3.dofold = true;
			pi3.filterRoot = model.getCase();
			pi3.ccolortype = 11;
			pi3.ccolorindex = 1;
			pi3.plotSettings += "yimage";
		}


		// Ypred, when present, is added to the panel before Ycalc.
		if(pi3 != null){
			pp.addLayer(true, pi3,"Ypred");
		}

		pp.addLayer(true, pi2,"Ycalc");

		PlotInit pitmp = image.getPlotInit();
		// The base window's own PlotInit is tagged yimage and protected after creation, in
		// addition to the tags set on each layer.
		pitmp.plotSettings += "yimage";
		pitmp = image.getPlotInit();
		pitmp.plotSettings += "protected";


		// Combo boxes keyed by byte 9 are linked across layers. Then the box for key 9 on the
		// layer at index 0 is set to its last item, which passes -1 if the box has no items.
		image.setupInteractionBetweenComboBoxes((byte) 9);
		AbstractPlotSettingsBox b = pp.getLayerAtIndex(0).getSettingsBoxMap().get((byte) 9);
		b.setSelectedIndex(b.getItemCount()-1);

		image.getAxisPlot().setSelectionColor(Color.YELLOW);

		return image;
	}

	@Override
	public ImageIcon getWizardImage() {
		return wizardIcon;
	}

	@Override
	public String getWizardInfo() {
		return "The Y image will create a Contour 2D plot fot the calculated Y as well as the predicted Y."
				+ " A prediction table will also be shown if the plot is created from a PLS-DA model and a test set exits.";
	}

	/**
	 * Supported if selected tree node is a model and
	 * the model contains components
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {
		if(dti instanceof PLSModel){
			PLSModel model = (PLSModel) dti;
			// Requires an unfolded model, the opposite of what the two Weights plots accept.
			return model.hasComponents() && model.isUnfolded() && !model.isReduced() && !model.isModelContainer();
		}
		return false;
	}

	public String toString(){
		return "Y Image" ;
	}

	//==========================================================================
	private void addPredictionTable(AbstractWindow_GUI gui, PLSModel model){
		// Without a project GUI there is no Data_GUI to hold the table, so nothing is shown.
		if(gui.getProject_GUI() == null){
			return;
		}
		Data_GUI data_GUI = gui.getProject_GUI().getData_GUI();

		DataInit di = new DataInit(model);
		PredictionTableInfo pti = new PredictionTableInfo();
		// A table window is always created first. hasWindow then decides whether this new window
		// is added or open PredictionTable windows are selected instead.
		AbstractWindow ptt = pti.createWindow(gui, di);

		if(!data_GUI.hasWindow(ptt, true)){

			//-- Add the prediction table window
			if(gui == null || gui.getProject_GUI() == null){
				return;
			}
			data_GUI.addWindow(ptt, false);
		}
		else{
			//-- Select the prediction table window
			Iterator<DataTreeInterface> iter = data_GUI.getWindowContainer().iterator();
			while(iter.hasNext()){
				DataTreeInterface dti = iter.next();
				if(dti instanceof PredictionTable){
					data_GUI.selectWindow((PredictionTable) dti);
				}
			}

		}
	}

}
