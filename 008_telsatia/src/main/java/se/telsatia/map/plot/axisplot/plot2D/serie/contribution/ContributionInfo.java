/*
 * Wizard descriptor for the contribution plot. It names three axes, two objects and a weight,
 * starting at axis 0, supplies the wizard text, and creates the Contribution window with these
 * settings applied.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;

/**
 * <p>
 * Title: ContributionInfo
 * </p>
 * 
 */
public class ContributionInfo extends Serie2DInfo {
  /**
   * Create a window based on this info.
   */
  @Override
  public AbstractWindow createWindow(AbstractWindow_GUI master, AbstractInit init) {
    // Throws ClassCastException unless master is a Plot_GUI and init is a PlotInit.
    Contribution aWindow = new Contribution((Plot_GUI) master, (PlotInit) init);
    applySettings(aWindow);
    return aWindow;
  }

  @Override
  public int getAxisNumber() {
    return 3;
  }

  @Override
  public int getStartAxis() {
    return 0;
  }

  @Override
  public String getWizardInfo() {
    return "Creates a Contribution plot from the selected vector. The Contribution can be used for finding differences between two observations.";
  }

  @Override
  public String toString() {
    return "Contribution";
  }

  @Override
  protected String[] getAxisNames() {
    // Exactly getAxisNumber() names, three, listed in axis order.
    String[] names = { "Object 1:", "Object 2:", "Weight:" };
    return names;
  }
}
