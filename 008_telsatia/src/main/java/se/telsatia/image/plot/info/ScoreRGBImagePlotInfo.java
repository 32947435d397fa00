/*
 * Applies the RGB image plot to a model's score matrix: supportData accepts unfolded models with a
 * "T" child, and createInit swaps the init's data to that matrix while keeping the inherited fold
 * and layer settings.
 */
package se.telsatia.image.plot.info;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;

public class ScoreRGBImagePlotInfo extends RGBImagePlotInfo
{
	@Override
	public String getWizardInfo()
	{
		return "Creates a RGB Image plot from the scores of the selected model.";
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
		return "Score RGB Image";
	}
	
	@Override
	protected AbstractInit createInit(DataTreeInterface dti)
	{
		PlotInit p = (PlotInit) super.createInit(dti);
		AbstractModel model = (AbstractModel) dti;
		p.title = "$model - Score\n$dataset";
		// RGBImagePlotInfo.createWindow flips plot type 1 to 2, so the window is drawn with type
		// 2.
		p.plotType = 1;
		p.setDataTreeInterface(model.getMatrixByName("T"));
		return p;
	}
}
