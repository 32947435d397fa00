/*
 * Reuses the multiple Ypred contour collection unchanged apart from its wizard texts and plot
 * name, so each per-column window is created through the "Ypred Contour 2D Concentration Image"
 * plot.
 */
package se.telsatia.image.plot.info;

public class SingleYPredConcentrationPlotInfo extends SingleYPredContourPlotInfo
{
    @Override
    public String getWizardInfo()
    {
        return "Creates a collection of Contour 2D Concentration Images of Ypred for each variable/class.";
    }

    @Override
    public String toString()
    {
        return "Multiple Ypred Contour 2D Concentration Images";
    }
    
    @Override
    protected String getPlotName()
    {
        return "Ypred Contour 2D Concentration Image";
    }
}
