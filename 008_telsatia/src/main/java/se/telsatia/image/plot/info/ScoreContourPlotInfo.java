/*
 * Shows a Contour 2D image of a model's scores: it accepts unfolded models that have a "T" child,
 * and createInit retargets the superclass init from the model to that "T" matrix with a score
 * title and plot type 1.
 */
package se.telsatia.image.plot.info;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;

public class ScoreContourPlotInfo extends Contour2DInfo
{
	@Override
	public String getWizardInfo()
	{
		return "Creates a Contour2D Image plot from the scores of the selected model.";
	}
	
	@Override
	public boolean supportData(DataTreeInterface dti)
	{
		if (dti instanceof AbstractModel)
		{
			AbstractModel model = (AbstractModel) dti;
			return model.isUnfolded() && model.hasChildWithName("T");
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		return "Score Contour 2D Image";
	}
	
	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit p = (PlotInit) super.createInit(dti);
		// The cast is valid because supportData admits only AbstractModel items.
		AbstractModel model = (AbstractModel) dti;
		p.title = "$model - Score\n$dataset";
		p.plotType = 1;
		// This must follow super.createInit, whose init was built for the model node rather than
		// for its scores.
		p.setDataTreeInterface(model.getMatrixByName("T"));
		return p;
	}
}
