/*
 * Registers a 2D scatter wizard entry for the inner relation of a PLS model. supportData accepts
 * only a PLS model that has components and is neither reduced nor a model container. createInit
 * takes the model from the parent of a ModelMatrix, or from dti itself. It then plots element 0 of
 * the results' getMR() array against element 4.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PLS.PLSModel;

public class InnerRelationPlotInfo extends Scatter2DInfo
{   
    // images
    //------------
    private final ImageIcon imageIcon = new ImageIcon(
    		InnerRelationPlotInfo.class.getResource(
    				"images/innerrelation.gif"));
    
    @Override
	public ImageIcon getWizardImage()
    {
        return imageIcon;
    }
    
    @Override
	public String getWizardInfo()
    {
        return "Creates a inner relation plot from the selected model.";
    }

    @Override
	public boolean supportData(DataTreeInterface dti)
    {
    	if(dti instanceof PLSModel)
    	{
    		PLSModel model =(PLSModel)dti;
    		return model.hasComponents() && 
    			!model.isReduced()  &&
    			!model.isModelContainer();
    	}
    	return false;
    }

	@Override
	public String toString()
	{
		return "Inner Relation";
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit) super.createInit(dti);
		AbstractMDAModel model;
		
		if(dti instanceof ModelMatrix)
			model = (AbstractMDAModel) dti.getTreeParent();
		else
			model = (AbstractMDAModel)dti;
		
		init.title = "$model - Inner relation\n$dataset";
		init.plotType = 1;
		// The init's data node is the same results matrix that feeds axis 0.
		init.setDataTreeInterface(model.getResults().getMR()[0]);
		init.axisPos[0] = 0;
        // Each axis is set as a pair, axisPos and then setMatrix. Here x comes from getMR()[0] and
        // y from getMR()[4], both at position 0, so getMR() must hold at least five entries.
        init.setMatrix(0, model.getResults().getMR()[0]);
		init.axisPos[1] = 0;
        init.setMatrix(1, model.getResults().getMR()[4]);
		return init;
	}

}
