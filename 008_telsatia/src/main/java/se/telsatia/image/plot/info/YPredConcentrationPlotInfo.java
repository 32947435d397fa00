/*
 * Variant of the Ypred contour image whose script fixes the color amplitude to the 0 to 1 range
 * and adds a percent-scaled concentration color legend.
 */
package se.telsatia.image.plot.info;

public class YPredConcentrationPlotInfo extends YPredContourPlotInfo 
{
	@Override
	public String toString()
	{
		return "Ypred Contour 2D Concentration Image";
	}

	@Override
	public String getScript()
	{
		// The two plot commands are appended in order, amplitude first and then the legend.
		String script = "";

		// amplitude
		script += "plot.setColor(\"amplitude\", {\"min=0\", \"max=1\"});";

		// color legend
		script += "plot.addLegend(\"color\", {\"title=Concentration\", \"description=Percent\", \"percent=true\"});";

		return script;
	}

	@Override
	public String getWizardInfo()
	{
		return "Creates a Contour 2D Concentration Image from Ypred of the selected prediction.";
	}	
}
