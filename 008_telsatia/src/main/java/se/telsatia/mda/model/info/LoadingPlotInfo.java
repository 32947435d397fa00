/*
 * Registers a 2D scatter wizard entry for a model's loading matrix "P". supportData accepts a
 * non-empty matrix named exactly "P", or a model that has components, a "P" child and is not
 * unfolded. createInit takes the model from the matrix's parent or from dti itself, then builds
 * the init from it.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;

public class LoadingPlotInfo extends Scatter2DInfo
{
    // images
    ImageIcon imageIcon = new ImageIcon(
    		LoadingPlotInfo.class.getResource(
    				"images/loading.gif"));
    
    @Override
	public ImageIcon getWizardImage()
    {
        return imageIcon;
    }
    
    @Override
	public String getWizardInfo()
    {
        return "Creates a Scatter 2D plot from the loadings of the " +
        	"selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof ModelMatrix)
    	{
    		ModelMatrix matrix = (ModelMatrix)dti;
    		return matrix.toString().equals("P") &&
    			matrix.getMatrixSize() > 0;
    	}
    	else if(dti instanceof AbstractMDAModel)
    	{
    		AbstractMDAModel model = (AbstractMDAModel)dti;
        	// All three conditions must hold; a model without components is rejected before the
        	// name lookup.
        	return model.hasComponents() &&
        			!model.isUnfolded() && 
        			model.hasChildWithName("P");
    	}
    	
		return false;
    }
	
	@Override
	public String toString()
	{
		return "Loading";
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
		
		// The "$dataset" line is added only when the model has a data set.
		if(treeparent.getDataSet() != null)
			init.title = init.title + "\n$dataset";
		
		init.plotType = 2;
		// The plotted node always comes from the model's results, getMR()[1], even when the "P"
		// matrix itself was selected.
		init.setDataTreeInterface(treeparent.getResults().getMR()[1]);
		return init;
	}
}
