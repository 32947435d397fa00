/*
 * Registers a 3D scatter wizard entry for a model's loading matrix "P". supportData accepts a
 * non-empty matrix named "P", or an MDA model that has components, a "P" child and is not
 * unfolded. createInit resolves the model, always writes a two-line title and plots element 1 of
 * getMR(). createWindow builds the 3D plot with automatic layer creation off, then adds one layer
 * from a copy of the init. Unlike the 2D column entries, it preselects nothing in any settings
 * box.
 */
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

public class LoadingPlot3dInfo extends Scatter3DInfo
{
    // images
    private final ImageIcon imageIcon = new ImageIcon(
    		ScorePlotInfo.class.getResource(
    				"images/score3dplot.gif"));
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui,
    		AbstractInit init)
    {
    	((PlotInit) init).autoCreateLayer = false;
    	// The flag cleared just above keeps the superclass from adding a layer, so the only layer
    	// is the one added below.
    	Scatter3D plot = (Scatter3D) super.createWindow(gui, init);
    	
    	// get settings panel and advance the init
    	PlotAxisLayerPanel settingsPanel = (PlotAxisLayerPanel) 
    		plot.getSettingsPanel();
    	settingsPanel.setCreated(gui, false);
    	// The layer gets its own copy of the init, taken after setCreated, and is named after the
    	// init's data node.
    	PlotInit plotinit = (PlotInit) init.cloneCurrent();
    	settingsPanel.addLayer(true, plotinit, 
    			plotinit.getDataTreeInterface().toString());
    	
        return plot;
    }
    
    @Override
	public ImageIcon getWizardImage()
    {
        return imageIcon;
    }
    
    @Override
	public String getWizardInfo()
    {
        return "Creates a Scatter 3D plot from the loadings of the " +
        	"selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof ModelMatrix)
    		return dti.toString().equals("P") && 
    			((ModelMatrix)dti).getMatrixSize() > 0;
    	else if(dti instanceof AbstractMDAModel)
    	{
    		AbstractMDAModel model = (AbstractMDAModel)dti;
        	// Unfolded models are excluded here, although a "P" matrix selected directly is not
        	// checked for this.
        	return model.hasComponents() && 
        		!model.isUnfolded() && 
    			model.hasChildWithName("P");
    	}
    	
    	return false;
    }

	@Override
	public String toString()
	{
		return "Loading 3D";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit) super.createInit(dti);
		AbstractMDAModel treeparent;
		
		if(dti instanceof ModelMatrix)
			treeparent = (AbstractMDAModel) dti.getTreeParent();
		else
			treeparent = (AbstractMDAModel)dti;
		
		// The title always includes the "$dataset" line, even when the model has no data set.
		init.title = "$model - Loading\n$dataset";
		init.plotType = 2;
		init.setDataTreeInterface(treeparent.getResults().getMR()[1]);
		return init;
	}
}
