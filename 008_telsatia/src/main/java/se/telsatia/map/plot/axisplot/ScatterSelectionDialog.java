/*
 * A plot selection dialog that adds an "N Nearest" tab when its parent is an AbstractPlotLayout.
 * Other parents get only the tabs that PlotSelectionDialog supplies.
 */
package se.telsatia.map.plot.axisplot;

import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotSelectionDialog;
import se.telsatia.map.plot.axisplot.plot2D.scatter.nnearest.NnearestSelection;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ScatterSelectionDialog extends PlotSelectionDialog {
  /**
   * Stays null unless the parent is a layout.
   */
  private NnearestSelection nnearestSelection = null;

  public ScatterSelectionDialog(AbstractPlot parent) {
    super(parent);

    if(parent instanceof AbstractPlotLayout) {
      final AbstractPlotLayout plotLayout = (AbstractPlotLayout)parent;
      final FloatMainWindow mainWindow = plotLayout.getMainWindow();

      // The cast requires the layout's main window to be an AbstractAxisPlot; any other type
      // throws ClassCastException.
      nnearestSelection = new NnearestSelection(parent, (AbstractAxisPlot)mainWindow);
      addTab("N Nearest", nnearestSelection);
    }
  }
}
