/*
 * Registers a contribution plot wizard entry for PCA models. supportData accepts a PCA model that
 * has components and whose transformed matrix 0 passes the base check, or any
 * TransformedReferenceMatrix the base class accepts. createInit finds the PCA model, either
 * directly or as the matrix's grandparent. It then sets the title, plot type, the model's loading
 * in matrix slot 2 and three axis positions.
 */
package se.telsatia.mda.model.info;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.serie.contribution.ContributionInfo;
import se.telsatia.mda.model.PCA.PCAModel;

public class ModelContributionInfo extends ContributionInfo
{   
    @Override
	public boolean supportData(DataTreeInterface dti)
    {
        if(dti instanceof PCAModel)
        {
            PCAModel model =(PCAModel)dti;
            return model.hasComponents() &&
            	super.supportData(model.getTransformedMatrix((byte) 0));
        }
        else if(dti instanceof TransformedReferenceMatrix)
        {
        	return super.supportData(dti);
        }
        
        return false;
    }

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit) super.createInit(dti);
		PCAModel model;
		
		if(dti instanceof PCAModel)
		{
			model =(PCAModel)dti;
			init.setDataTreeInterface(model.getTransformedMatrix(
					(byte) 0));
		}
		else if(dti instanceof TransformedReferenceMatrix)
		{
			DataTreeInterface parent = dti.getTreeParent();
			// The grandparent lookup handles a missing parent: when there is none, parent2 is null
			// and the instanceof test fails.
			DataTreeInterface parent2 = (parent == null) ? null : 
				parent.getTreeParent();
			if(parent2 instanceof PCAModel)
				model = (PCAModel) parent2;
			else
			{
				// TODO No support
				assert(false);
				// Returns the base init unchanged, without title or loading.
				return init;
			}
		}
		else
		{
			// TODO No support
			assert(false);
			return init;
		}
    	
        // In the reference-matrix path, the data node stays as the base init set it; only the
        // model path replaces it.
        init.title = "$model - Contribution\n$dataset";
        init.plotType = 2;
        // Slot 2 holds the PCA loading, alongside axis positions 1, 0 and 0 for axes 0 to 2.
        init.setMatrix(2, model.getLoading());
        init.axisPos[0] = 1;
        init.axisPos[1] = 0;
        init.axisPos[2] = 0;
        return init;
	}
}
