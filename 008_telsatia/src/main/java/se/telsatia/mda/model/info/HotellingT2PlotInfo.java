/*
 * Registers a series-plot wizard entry for Hotelling T2 values. supportData decides what
 * qualifies: either a non-empty matrix whose name starts with "Hotelling T2" under a model or
 * prediction, or an MDA model that has components and a child of that name; nothing qualifies
 * while the feature flag is off. createInit resolves the owning MDA model, fills in title, plot
 * and axis settings, and points the init at the T2 matrix. createWindow turns off automatic layer
 * creation, builds the plot through the superclass, then adds a single layer from a copy of the
 * init and preselects an entry in one of that layer's settings boxes.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;

public class HotellingT2PlotInfo extends Serie2DInfo
{   
    // images
    //------------
    private final ImageIcon imageIcon = new ImageIcon(
    		HotellingT2PlotInfo.class.getResource(
    				"images/dmodx.gif"));
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui,
    		AbstractInit init)
    {
    	// The init must be a PlotInit, otherwise this cast throws ClassCastException.
    	PlotInit plotinit = (PlotInit) init;
    	// Set before super.createWindow so the base class builds the window without creating a
    	// layer itself; the layer is added explicitly below.
    	plotinit.autoCreateLayer = false;
    	Serie2D plot = (Serie2D) super.createWindow(gui, init);
    	
    	// get settings panel and advance the init
    	PlotAxisLayerPanel settingsPanel = (PlotAxisLayerPanel) 
    		plot.getSettingsPanel();
    	settingsPanel.setCreated(gui, false);
    	
    	// add a layer for a copy of the init and preselect its settings box
    	AbstractSettingsBox box = (AbstractSettingsBox) settingsPanel.addLayer(true,
    			(PlotInit) plotinit.cloneCurrent(),
    			plotinit.getDataTreeInterface().toString())
    			.getSettingsBoxMap().get((byte) 13);
    	// The selection is made only after addLayer returns, because the settings box belongs to
    	// the layer just added.
    	box.setSelected(29, 0);
    	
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
        return "Creates a hotelling t2 plot for the selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	// With the feature flag off, no data qualifies, whatever its type.
    	if(Evince.isHotellingT2Feature() == false)
    		return false;
    	
    	if(dti instanceof ModelMatrix)
    	{
    		ModelMatrix matrix = (ModelMatrix)dti;
    		// The name check uses startsWith, so any matrix name beginning with "Hotelling T2"
    		// matches; it is not an exact comparison.
    		String s = matrix.toString();

    		DataTreeInterface parent = matrix.getTreeParent();
    		return(
    			((parent instanceof AbstractModel) || 
    			(parent instanceof AbstractPrediction)) && 
    			s.startsWith("Hotelling T2") &&
    			matrix.getMatrixSize() > 0);
    	}
    	else if(dti instanceof AbstractMDAModel)
    	{
    		AbstractMDAModel model = (AbstractMDAModel)dti;
        	// For a model the child name must match "Hotelling T2" exactly, and the model must
        	// already have components.
        	return model.hasComponents() && 
        			model.hasChildWithName("Hotelling T2");
    	}
    	
		return false;
    }

	@Override
	public String toString()
	{
		return "Hotelling T2";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit) super.createInit(dti);
		AbstractMDAModel model = null;
		
		if(dti instanceof ModelMatrix)
		{
			// A model parent is used directly, and a prediction parent is resolved through
			// getModel(); for any other parent, model stays null.
			DataTreeInterface parent = dti.getTreeParent();
			if(parent instanceof AbstractMDAModel)
				model = (AbstractMDAModel) parent;
			else if(parent instanceof AbstractPrediction)
				model = (AbstractMDAModel) ((AbstractPrediction) parent).
					getModel();
		}
		else
		{
			// Any input that is not a ModelMatrix is taken to be the MDA model itself.
			model = (AbstractMDAModel)dti;
		}

		init.title = "$model - Hotelling T2\n$dataset";
		init.plotType = 1;
		init.axisType = 1;
		
		
		AbstractDataMatrix matrix = null;
		// When dti is already a data matrix it is plotted as is, and the resolved model is not
		// used here; otherwise the T2 matrix comes from the model's results.
		if(dti instanceof AbstractDataMatrix)
			matrix = (AbstractDataMatrix)dti;
		else
			matrix = ((AbstractMDAResults)model.getResults()).getHotellingT2();
		
		init.setDataTreeInterface(matrix);
		init.axisPos[1] = 55;
		return init;
	}
}
