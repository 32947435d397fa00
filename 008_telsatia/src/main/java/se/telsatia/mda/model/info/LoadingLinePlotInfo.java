/*
 * Registers a stacked spectral line-plot wizard entry for a model's loading matrix "P".
 * supportData accepts the same inputs as the other loading entries: a non-empty "P" matrix, or a
 * model that has components and a "P" child. createInit picks the matrix, builds the title, sets
 * the spectral options and hands the init to a settings panel that is created once and then
 * reused. createWindow makes sure the init points at a matrix, builds the plot, then copies the
 * y-range option and a description selection into the floating spectral window.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.plot2D.spectral.Spectral2D;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralStackedInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.properties.SettingsSpectralPanel;
import se.telsatia.mda.model.AbstractMDAModel;

public class LoadingLinePlotInfo extends SpectralStackedInfo
{
    // images
    ImageIcon imageIcon = new ImageIcon(
    		LoadingLinePlotInfo.class.getResource(
    				"images/loadingline.gif"));
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui,
    		AbstractInit init)
    {
    	// createInit already stores a matrix, so this swap runs only when the init passed in still
    	// refers to a model.
    	if(init.getDataTreeInterface() instanceof AbstractMDAModel)
    	{
	    	AbstractMDAModel model = 
	    		(AbstractMDAModel) init.getDataTreeInterface();
	    	init.setDataTreeInterface(model.getMatrixByName("P"));
    	}
    	
    	// The cast assumes the superclass builds a Spectral2D for this entry.
    	Spectral2D plot = (Spectral2D) super.createWindow(gui, init);
    	FloatWindowSpectral fw = (FloatWindowSpectral) 
    		plot.getMainWindow();
    	// The flag is read back from the plot's own init, which createInit set to false.
    	fw.setSpectrasHaveSameAxisRangeY(
    			plot.getPlotInit().spektral_same_yaxis_range);
    	fw.getAccessorPanel().getDescriptionBox().setSelectedIndex(2);
    	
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
        return "Creates a line plot from the loadings of the selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof ModelMatrix)
    	{
    		ModelMatrix matrix =(ModelMatrix)dti;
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
		return "Loading Line";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit) super.createInit(dti);
		
		// Typed as AbstractModel, which is broader than the AbstractMDAModel that supportData
		// accepts.
		AbstractModel treeparent;
		ModelMatrix matrix;
		
		if(dti instanceof ModelMatrix)
		{
			treeparent = (AbstractModel) dti.getTreeParent();
			matrix = (ModelMatrix) dti;
		}
		else
		{
			treeparent = (AbstractModel)dti;
			// When dti is a model, element 1 of its results' getMR() is used instead of a matrix
			// looked up by name.
			matrix = treeparent.getResults().getMR()[1];
		}
		
		init.title = "$model - Loading";
		
		// With no data set, the title has no "$dataset" line.
		if(treeparent.getDataSet() != null)
			init.title = init.title + "\n$dataset";
		
		init.plotType = 2;
		init.spektral_same_yaxis_range = false;
		init.spektral_stacked_size = 1;
        init.setDataTreeInterface(matrix);
        // The settings panel is created on the first call only; every later init goes through the
        // same instance via beginWizard.
        if(settingsSpectralPanel == null)
         settingsSpectralPanel = new SettingsSpectralPanel();
        settingsSpectralPanel.beginWizard(init);
		return init;
	}
}
