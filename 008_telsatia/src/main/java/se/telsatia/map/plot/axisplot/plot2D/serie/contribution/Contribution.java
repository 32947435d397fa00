/*
 * Plot window for contribution plots. The live constructor creates one FloatWindowContribution and
 * adds it as the float plot window. It then copies the wizard's title and axis labels into that
 * window, with "Series" as the default label for axis 0. The stream constructor rebuilds a saved
 * window through the base class instead.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

/**
 * Class Contribution
 * 
 */
public class Contribution extends AbstractPlotBaseWindow {

  /**
   * Creates a new Contribution window.
   */
  public Contribution(Plot_GUI master, PlotInit init) {
    super(master, init);
    try {
      FloatWindowContribution floatPlot = new FloatWindowContribution(this, init, 0.1, 0.1, 0.90, 0.90);
      floatPlotWindow = floatPlot;
      addWindow(floatPlotWindow, 0, 4);
      floatPlot.setTitle(init.title);
      floatPlot.setLabel((byte) 1, init.axislable[1]);
      // An empty label for axis 0 is replaced by "Series" in init itself, so later readers of init
      // also see the default.
      if ("".equals(init.axislable[0])) {
        init.axislable[0] = "Series";
      }
      floatPlot.setLabel((byte) 0, init.axislable[0]);
    } catch (Exception ex) {
      // Any failure during setup is logged and shown in a dialog, and the window is still
      // returned, possibly without a plot.
      ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
    }
  }

  /**
   * Constructs a Contribution window.
   * 
   * @param dis
   *            RandomInputStream where the object is stored.
   * @param versions
   *            the version this plot is saved with
   * @exception IOException
   */
  public Contribution(RandomInputStream dis, MapProperty versions) throws IOException {
    super(dis, versions);
  }

  @Override
  public byte getTreeType() {
    // Fixed tree type code for contribution windows.
    return 10;
  }

  @Override
  protected String getDefaultTitle() {
    return "Contribution";
  }

  @Override
  protected String getHelpID() {
    return "evinceContribution";
  }

}
