/*
 * Offers a contour 2D plot of a prediction's Ypred matrix. getYpred finds the Ypred container,
 * supportData accepts only unfolded results, and createInit points the plot at the container's
 * last submatrix.
 */
package se.telsatia.image.plot.info;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;

public class YPredContourPlotInfo extends Contour2DInfo 
{
	protected static MatrixContainer getYpred(DataTreeInterface dti)
	{
		// Three starting points are accepted: a prediction, where Ypred is looked up by node name;
		// a data matrix named Ypred; or a data matrix whose parent is named Ypred. Anything else
		// yields null.
		if(dti instanceof AbstractPrediction)
			return (MatrixContainer)((AbstractPrediction)dti).getNodeByName("Ypred");
		else if(dti instanceof AbstractDataMatrix && (dti.toString().equals("Ypred") || dti.getTreeParent() != null && dti.getTreeParent().toString().equals("Ypred")))
		{
			// A child submatrix is not itself the container, so its parent is returned instead.
			if(dti instanceof MatrixContainer)
				return (MatrixContainer)dti;
			else
				return (MatrixContainer)dti.getTreeParent();
		}
		
		return null;
	}

	@Override
	public String toString()
	{
		return "Ypred Contour 2D Image";
	}

	@Override
	public String getScript()
	{
		// color legend
		return "plot.addLegend(\"color\");";
	}

	@Override
	public String getWizardInfo()
	{
		return "Creates a Contour 2D Image from Ypred of the selected prediction.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti)
	{
		AbstractDataMatrix ypred = getYpred(dti);
		return ypred != null && ypred.isUnFolded();
	}

	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit init = (PlotInit)super.createInit(dti);

		MatrixContainer ypred = getYpred(dti);

		init.title = "Contour 2D - PLS prediction (Ypred)";
		
		init.plotType = 1;
		// ypred is used without a null check, so createInit relies on supportData having accepted
		// dti first.
		init.setDataTreeInterface(ypred.getLastSubMatrix());
		
		return init;
	}
}
