/*
 * Registers a column (series) plot wizard entry for a model's loading matrix "P". supportData
 * accepts a non-empty matrix named exactly "P", or an MDA model that has components and a child
 * named "P". createInit resolves the model, builds the title and points the init at element 1 of
 * getMR(). createWindow builds the plot with automatic layer creation disabled. It then adds one
 * layer from a copy of the init and preselects an entry in that layer's settings box.
 */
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
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;
import se.telsatia.mda.model.AbstractMDAModel;

public class LoadingColumnPlotInfo extends Serie2DInfo
{
    // images
    ImageIcon imageIcon = new ImageIcon(
    		PlotGeneratorWizard.class.getResource("image/serieplot.gif"));
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui,
    		AbstractInit init)
    {
    	((PlotInit) init).autoCreateLayer = false;
    	// autoCreateLayer was cleared just above, so the superclass creates the window without a
    	// layer of its own.
    	Serie2D plot = (Serie2D) super.createWindow(gui, init);
    	
    	// get settings panel and advance the init
    	PlotAxisLayerPanel settingsPanel = (PlotAxisLayerPanel) 
    		plot.getSettingsPanel();
    	settingsPanel.setCreated(gui, false);
    	
    	// The clone is taken after the window is built and setCreated has run, so the layer
    	// receives the init as it stands at that point.
    	PlotInit plotinit = (PlotInit) init.cloneCurrent();
    	
    	// add a layer for the copied init and preselect its settings box
    	AbstractSettingsBox box = (AbstractSettingsBox) settingsPanel.addLayer(true,
    			plotinit, plotinit.getDataTreeInterface().toString())
    			.getSettingsBoxMap().get((byte) 13);
    	// The lookup by key returns the box of the layer just added, so the selection affects that
    	// layer only.
    	box.setSelected(17, 0);
    	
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
        return "Creates a column plot from the loadings of the selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof ModelMatrix)
    	{
    		ModelMatrix matrix =(ModelMatrix)dti;
    		// The name must equal "P" exactly, and an empty matrix is rejected.
    		return (matrix.toString().equals("P") && 
    			matrix.getMatrixSize() > 0);
    	}
    	else if(dti instanceof AbstractMDAModel)
    	{
    		AbstractMDAModel model =(AbstractMDAModel)dti;
        	return model.hasComponents() && 
        			model.hasChildWithName("P");
    	}
    	
    	return false;
    }
	
	@Override
	public String toString()
	{
		return "Loading Column";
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
		
		init.title = "$model - Loading";
		
		// With a data set, the title is "$model - Loading\n$dataset"; without one, it stays
		// "$model - Loading" and has no second line.
		if(treeparent.getDataSet() != null)
			init.title = init.title + "\n$dataset";
		
		// Even when a "P" matrix was selected directly, the plotted node is taken from the model's
		// results, getMR()[1], not from dti.
		init.setDataTreeInterface(treeparent.getResults().getMR()[1]);
		
		return init;
	}
}
