/*
 * Describes the design plot to the plot generator wizard: its icon, description text, display name
 * and one axis named "Range". createWindow runs the superclass step and builds a Design2D from the
 * cast GUI and init. It then applies the stored settings and turns on aspect-ratio keeping for the
 * axis plot.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar.design;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class Design2DInfo extends AbstractAxisPlotInfo {

   /**
    * Each Info instance loads its own icon from a resource path resolved against the
    * PlotGeneratorWizard class.
    */
   ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/designplot.gif"));

   @Override
   public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
      super.createWindow(gui, init);
      // The casts throw ClassCastException unless the wizard passes a Plot_GUI and a PlotInit.
      Design2D aWindow = new Design2D((Plot_GUI) gui, (PlotInit) init);
      applySettings(aWindow);
      // This is set after applySettings, so it is the value in force when the window is returned.
      aWindow.getAxisPlot().setKeepAspectRatio(true);
      return aWindow;
   }

   @Override
   public int getAxisNumber() {
      return 1;
   }

   @Override
   public ImageIcon getWizardImage() {
      return imageIcon;
   }

   @Override
   public String getWizardInfo() {
      return "Creates a Design plot from the selected data. This plot is useful for plotting constitutional data.";
   }

   @Override
   public String toString() {
      return "Design"; //NOI18N
   }

   @Override
   protected String[] getAxisNames() {
      // A new array is made on each call, so a caller can change it without affecting later calls.
      return new String[] { "Range" };
   }

}
