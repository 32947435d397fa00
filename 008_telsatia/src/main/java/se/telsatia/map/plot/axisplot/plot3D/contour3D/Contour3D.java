/*
 * Builds a window holding a three-dimensional contour plot. The GUI constructor marks the init as
 * a range plot, creates the contour panel from it, stores the panel as the window's float plot and
 * adds it. The stream constructor rebuilds the window from stored data. Overrides supply the
 * properties object, tree type, default title and help ID.
 */
package se.telsatia.map.plot.axisplot.plot3D.contour3D;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3dPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot3D.properties.Plot3DProperties;

/**
 * This window shows three dimensional contour plot.
 */
public class Contour3D extends Abstract3dPlotBaseWindow {

  public Contour3D(Plot_GUI gui, PlotInit init) {
    super(gui, init);
    try {
      // Set before the contour panel is created, because the panel is built from this same init.
      init.range_plot = true;
      FloatWindowContour3D contour = new FloatWindowContour3D(this, init, 0.1, 0.1, 0.9, 0.9);
      floatPlotWindow = contour;

      this.addWindow(floatPlotWindow, 0, 4);
      contour.setTitle(init.title);
    } catch (Exception e) {
      ErrorHandler.logAndShowEvinceErrorDialogForException(e);
    }
  }

  public Contour3D(RandomInputStream ri, MapProperty p) throws IOException {
    super(ri, p);
  }

  @Override
  public byte getTreeType() {
    return 4;
  }

  @Override
  protected AbstractWindowProperties createProperties() {
    return new Plot3DProperties(this);
  }

  @Override
  protected String getDefaultTitle() {
    return "Contour 3D";
  }

  @Override
  protected String getHelpID() {
    return "evinceContour3d";
  }
}
