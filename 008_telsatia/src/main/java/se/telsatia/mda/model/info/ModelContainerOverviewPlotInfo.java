/*
 * Registers an overview series plot for a model container. supportData accepts a container only
 * when it holds at least one model. createWindow does not use the wizard init except to get the
 * container; it builds its own init from the container's SSX cumulative summary. On that window it
 * always adds an SSX layer, and it adds a Q2Y layer only when that summary exists and has valid
 * data. Each layer gets a separate PlotInit, filtered by the container's case and given its own
 * shape and color index.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.ModelContainer;
import se.telsatia.mda.model.ModelContainerSummary;

public class ModelContainerOverviewPlotInfo extends Serie2DInfo
{   
    // images
    //------------
    ImageIcon imageIcon = new ImageIcon(
    		ModelContainerOverviewPlotInfo.class.getResource(
    				"images/overview.gif"));
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui,
    		AbstractInit init)
    {
    	// The incoming init's data node must be the ModelContainer, otherwise this cast throws.
    	ModelContainer modelContainer = (ModelContainer) 
    	init.getDataTreeInterface();
    	
    	// Create the overview init
    	PlotInit overviewInit = new PlotInit(
    			modelContainer.getSSX_CUM_Summary());
    	overviewInit.plotType = 1;
    	// With automatic layer creation off, the window starts empty, and both layers below are
    	// added explicitly.
    	overviewInit.autoCreateLayer = false;
    	overviewInit.title = "$model - Container Overview";
    	if(modelContainer.getDataSet() != null)
    		overviewInit.title += "\n$dataset";
	    // The window is built from overviewInit, not from the init the wizard passed in.
	    Serie2D plot = (Serie2D) super.createWindow(gui, overviewInit);
	    
	   // get settings panel and advance the init
    	PlotAxisLayerPanel settingsPanel = (PlotAxisLayerPanel) 
    	plot.getSettingsPanel();
    	settingsPanel.setCreated(gui, false);
    	((FloatWindowSerie) plot.getMainWindow()).setPercent(true);
    	
    	// get ssx and create plot init then add layer
	    ModelContainerSummary ssx_CUM_Summary = 
	    	modelContainer.getSSX_CUM_Summary();
	    // A new PlotInit per layer keeps each layer's shape, color and filter settings separate.
	    PlotInit tmpInit = new PlotInit(ssx_CUM_Summary);
	    tmpInit.plotType = 1;
	    tmpInit.setDataTreeInterface(ssx_CUM_Summary);
	    // The overview init is pointed at the same SSX summary after the window has been created.
	    overviewInit.setDataTreeInterface(ssx_CUM_Summary);
	    tmpInit.filterRoot = modelContainer.getCase();
	    tmpInit.initshape = 0;
	    // Shape 0 and color index 0 here; the Q2Y layer uses shape 5 and color index 2.
	    tmpInit.initcolor = PerfectSpread.generateColor(0);
	    settingsPanel.addLayer(true, tmpInit, ssx_CUM_Summary.toString());
	    
	    // get q2 and create plot init then add layer
	    ModelContainerSummary q2Y_CUM_Summary = 
	    	modelContainer.getQ2Y_CUM_Summary();
	    // When the Q2Y summary is missing or has no valid data, the plot keeps the SSX layer only.
	    if(q2Y_CUM_Summary != null && q2Y_CUM_Summary.hasValidData())
	    {
		    tmpInit = new PlotInit(q2Y_CUM_Summary);
		    tmpInit.plotType = 1;
		    tmpInit.setDataTreeInterface(q2Y_CUM_Summary);
		    tmpInit.filterRoot = modelContainer.getCase();
		    tmpInit.initshape = 5;
		    tmpInit.initcolor = PerfectSpread.generateColor(2);
		    // Unlike the SSX layer, this call passes a fourth argument, false.
		    settingsPanel.addLayer(true, tmpInit, 
		    		q2Y_CUM_Summary.toString(), false);
	    }
	    
	    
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
        return "Creates a Model Container Overview plot from the selected " +
        	"model. The Model Container Overview shows the explained " +
        	"variances of the model, R2 and Q2.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof ModelContainer)
    	{
    		// An empty container is rejected.
    		return ((ModelContainer)dti).getModelCount() > 0;
    	}
    	
		return false;
    }

	@Override
	public String toString()
	{
		return "Model Container Overview";
	}
}
