/*
 * Builds the window for a design plot. The first constructor places one FloatWindowDesign spanning
 * fractions 0.0 to 1.0 in the base window and sets its title. The stream constructor leaves
 * restoring to the superclass. Setup exceptions are logged and shown as a dialog rather than
 * thrown.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar.design;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;

public class Design2D extends AbstractPlotBaseWindow {

   public Design2D(Plot_GUI gui, PlotInit init) {
      super(gui, init);
      try {
         FloatWindowDesign design = new FloatWindowDesign(this, init, 0.0, 0.0, 1.0, 1.0);
         floatPlotWindow = design;
         addWindow(floatPlotWindow, 0, 4);
         design.setTitle(init.title);
      } catch (Exception ex) {
         ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
      }
   }

   public Design2D(RandomInputStream m, MapProperty aProperty) throws IOException {
      super(m, aProperty);
   }

   @Override
   public FloatTextWindow getLabelWindow(byte key, boolean createOnInit) {
      return null;
   }

   @Override
   public byte getTreeType() {
      return 14;
   }

   @Override
   protected String getDefaultTitle() {
      return "Design";
   }

   @Override
   protected String getHelpID() {
      return "evincePiechart";
   }
}
