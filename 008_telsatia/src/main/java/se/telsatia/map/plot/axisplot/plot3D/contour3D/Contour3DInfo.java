/*
 * Describes the Contour 3D plot type for the wizard and creates its window. createWindow fills in
 * the PlotInit, builds a Contour3D, applies settings and may lock the aspect ratio. The other
 * overrides give the icon, description, name and axis number, and report fold and secondary-index
 * support.
 */
package se.telsatia.map.plot.axisplot.plot3D.contour3D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Contour3DInfo extends AbstractAxisPlotInfo {

  private final ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/contour3dplot.gif"));

  @Override
  public int getAxisNumber() {
    return 0;
  }

  @Override
  public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
    super.createWindow(gui, init);
    // Throws ClassCastException if the init is not a PlotInit.
    PlotInit plotInit = (PlotInit) init;
    plotInit.plotType = 2;
    // The colour type is overwritten only when createclassby is 0, so other choices keep their own
    // colour type.
    if (plotInit.createclassby == 0) {
      plotInit.ccolortype = 11;
    }
    Contour3D contourWindow = new Contour3D((Plot_GUI) gui, (PlotInit) init);
    applySettings(contourWindow);
    boolean isFoldMatrix = init.getDataTreeInterface() instanceof FoldMatrix;
    // Example: non-FoldMatrix data with aspectratio false keeps the aspect ratio only if both
    // isFoldable() and doFold() on the init return true.
    if (plotInit.aspectratio || isFoldMatrix || (!isFoldMatrix && plotInit.isFoldable() && plotInit.doFold())) {
      contourWindow.getAxisPlot().setKeepAspectRatio(true);
    }
    return contourWindow;
  }

  @Override
  public boolean doFold() {
    return true;
  }

  @Override
  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  @Override
  public String getWizardInfo() {
    return "Creates a Contour 3D plot from the selected data. This plot shows an overview of the entire matrix in three dimensions.";
  }

  @Override
  public boolean supportSecondaryIndex() {
    return true;
  }

  @Override
  public String toString() {
    return "Contour 3D";
  }
}
