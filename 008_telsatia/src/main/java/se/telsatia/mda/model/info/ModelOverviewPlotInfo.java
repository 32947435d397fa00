package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AbstractMDAModel;

/**
 * Plot extension that builds the Model Overview window, a series plot of the cumulative explained
 * variance with an optional cumulative Q2 layer.
 */
public class ModelOverviewPlotInfo extends Serie2DInfo {
  ImageIcon imageIcon = new ImageIcon((ModelOverviewPlotInfo.class.getResource("images/overview.gif")));

  public ModelOverviewPlotInfo() {
    super();
  }

  /**
   * returns a model overview plot with layers for the cumulative explained
   * variances of the model
   * 
   * @param gui
   *          the main gui to be able to add this new window
   * @param init
   *          the initiation data for the plot
   * @return the created overview plot
   */
  @Override
  public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
    // The casts assume supportData accepted the selection, so the tree object is an
    // AbstractMDAModel whose results are AbstractCVResults; any other type throws
    // ClassCastException.
    AbstractMDAModel model = ((AbstractMDAModel) init.getDataTreeInterface());
    AbstractCVResults results = (AbstractCVResults) model.getResults();

    PlotInit winInit = new PlotInit(results.getSSXY_CUM());
    winInit.plotType = 1;
    // Layers are added by hand below, so automatic layer creation is switched off to avoid a
    // duplicate SSXY_CUM layer.
    winInit.autoCreateLayer = false;
    winInit.title = "$model - Overview";
    winInit.axisType = 1;
    if (model.getDataSet() != null) {
      winInit.title += "\n$dataset";
    }

    // creates the plot and gets the settings for the plot
    Serie2D win = (Serie2D) super.createWindow(gui, winInit);

    PlotAxisLayerPanel settings = (PlotAxisLayerPanel) win.getSettingsPanel();
    // The settings panel is marked as created before layers are added to it.
    settings.setCreated(gui, false);
    // sets summation to be in percent to make the plot more readable
    ((FloatWindowSerie) win.getMainWindow()).setPercent(true);

    // gets the root matrix SSXY_CUM to plot
    ModelMatrix ssxy_CUM = results.getSSXY_CUM();
    PlotInit plotInit = new PlotInit(ssxy_CUM);
    plotInit.setDataTreeInterface(ssxy_CUM);
    // Both inits point at the same SSXY_CUM matrix so the window and its first layer share one
    // data source.
    winInit.setDataTreeInterface(ssxy_CUM);

    // sets filter, shape and color of the layer and adds it to the plot
    plotInit.filterRoot = model.getCase();
    plotInit.initshape = 0;
    plotInit.initcolor = PerfectSpread.generateColor(0);
    plotInit.axisType = 1;
    settings.addLayer(true, plotInit, ssxy_CUM.toString());

    // if the model has Q2, adds the CUM Q2 also to the plot
    ModelMatrix q2Y_CUM = results.getQ2Y_CUM();
    // The Q2 layer is skipped when there is no Q2 matrix or it has no rows, so a model without
    // cross validation still gets a plot with only the R2 layer.
    if (q2Y_CUM != null && q2Y_CUM.getN() > 0) {
      plotInit = new PlotInit(q2Y_CUM);
      plotInit.setDataTreeInterface(q2Y_CUM);
      plotInit.filterRoot = model.getCase();
      // Shape 5 and spread color 2 set the Q2 layer apart from the SSXY_CUM layer, which uses
      // shape 0 and color 0.
      plotInit.initshape = 5;
      plotInit.initcolor = PerfectSpread.generateColor(2);
      plotInit.axisType = 1;
      settings.addLayer(true, plotInit, q2Y_CUM.toString(), false);
    }

    return win;
  }

  @Override
  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  @Override
  public String getWizardInfo() {
    return "Creates a Model Overview plot from the selected model. The Model Overview shows the explained "
        + "variances of the model, R2 and Q2.";
  }

  /**
   * if this extension can make a serie plot with the selected
   * DataTreeInterface, it will return true, otherwise false
   * <p>
   * 
   * @param dti
   *          DataTreeInteface, an object with the PlotObject interface
   */
  @Override
  public boolean supportData(DataTreeInterface dti) {

    if ((dti instanceof AbstractMDAModel)) {
      AbstractMDAModel model = (AbstractMDAModel) dti;
      // Model containers and models without components are rejected because they have no
      // cumulative results to plot.
      return model.hasComponents() && !model.isModelContainer();
    }

    return false;
  }

  @Override
  public String toString() {
    return "Model Overview";
  }
}
