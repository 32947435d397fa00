package se.telsatia.map.plot.axisplot.plot3D.scatter3D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/**
 * Class that creates wizard steps for scatter 3D plots.
 * Wizard gives user the opportunity to select three data vectors
 * for each axis and also the ability to createWindow different subsets
 * of the data and attach to plots shown in wizard in different colors.
 */
public class Scatter3DInfo
  extends AbstractAxisPlotInfo
{
 private final ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/scatter3dplot.gif"));

  /**
   * Method to createWindow scatter 3D plot with initialisation information from initialisation variable.
   *
   * @param guiResource GUI resource, use to get translated strings and icons.
   * @param initPlot Init variable with initialisation data for plot.
   * @return Returns new scatter 3D plot instance.
   */
  @Override
  public AbstractWindow createWindow(AbstractWindow_GUI guiResource,AbstractInit initPlot)
  {
    // The parent is called for its side effects only; its return value is discarded.
    super.createWindow(guiResource,initPlot);
    Scatter3D S3D = new Scatter3D((Plot_GUI)guiResource,(PlotInit)initPlot);
    // Settings are applied after construction, so they override the constructor's defaults.
    applySettings(S3D);
    return(S3D);
  }

  /**
   * Method to return number of axis that is used for this type of plot.
   *
   * @return Number of axis.
   */
  @Override
 public int getAxisNumber()
  {
    return(3); // Scatter 3D plots have three axis.
  }

  /**
   * Method that returns wizard image of information picture for scatter plot.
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
    return("Creates a Scatter 3D plot from three vectors of the selected data."
           + " This plot is useful for finding differences between objects when three dimensions are taken into account.");
  }

  /**
   * Method to return name of scatter 3D plot.
   *
   * @return String with name, "Scatter 3D"
   */
  @Override
 public String toString()
  {
    return("Scatter 3D");
  }
}
