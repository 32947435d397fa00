package se.telsatia.map.plot.axisplot.plot3D.scatter3D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/** Class that creates wizard for 3D density scatter plots.
 * Wizard gives user the opportunity to select three data vectors
 * for each axis and also the ability to create different subsets
 * of the data and attach to plots shown in wizard in different colors.
 */

public class DensityScatter3DInfo
  extends Scatter3DInfo
{
  private final ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/scatter3Ddensity.gif"));

 /**
   * Overridden method to createInit an new initialisation variable for an scatter3d plot.
   * Sets the color type and the initial size option.
   *
   * @param dti PlotDataTree to create the plot from.
   * @return Initialisation variable for a new 3D density scatter plot.
   */
 @Override
public AbstractInit createInit(DataTreeInterface dti)
  {
    // Starts from the plain scatter 3D init and changes only the color type and the initial size.
    PlotInit initPlot = (PlotInit)super.createInit(dti);
    initPlot.ccolortype = 8;
    initPlot.initsize = 1;
    return(initPlot);
  }

  /**
   * Method to createWindow 3D density scatter plot with initialisation information from init variable.
   *
   * @param guiResource GUI resource, use to get translated strings and icons.
   * @param initPlot Init variable with initialisation data for plot.
   * @return Returns new 3D density scatter plot instance.
   */
  @Override
 public AbstractWindow createWindow(AbstractWindow_GUI guiResource,AbstractInit initPlot)
  {
    // The parent builds the plot and applies its settings. This only adjusts the result, so the
    // returned window must be a Scatter3D.
    Scatter3D DS3D = (Scatter3D)super.createWindow(guiResource,initPlot);
    FloatWindowScatter3D FWS3D = (FloatWindowScatter3D)DS3D.getAxisPlot();
    DS3D.setCreated(guiResource,false);
    // If the first layer is null, the defaults are kept. Otherwise the settings box stored under
    // key 4 must exist, because it is used without a check.
    AbstractAxisLayer AL = FWS3D.getLayer(0);
    if (AL != null)
    {
      AbstractPlotSettingsBox ZB = AL.getSettingsBoxMap().get((byte) 4);
      ZB.setSelected(1,0);
    }
  	return(DS3D);
  }

  /**
   * Method that returns wizard image of information picture for density scatter plot.
   * @return ImageIcon for density scatter information picture.
   */
  @Override
 public ImageIcon getWizardImage()
  {
    return(imageIcon);
  }

  /**
   * Method that returns the string for the wizard step where information
   * about the plot is shown.
   *
   * @return String describing the plot.
   */
  @Override
 public String getWizardInfo()
  {
    return("Creates a Scatter 3D Density plot from three vectors of the selected data."
           + " This plot is colored according to how tightly the objects are grouped.");
  }

  /** Method that returns name of density scatter plot.
    * @return String with name, "Scatter 3D Density"
    */
  @Override
 public String toString()
  {
    return("Scatter 3D Density");
  }

}
