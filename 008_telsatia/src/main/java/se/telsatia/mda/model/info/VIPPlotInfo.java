/*
 * Offers a VIP series plot for a model or for a VIP matrix, but only while the Evince VIP feature
 * flag is on. supportData decides which tree nodes qualify. createInit resolves the owning model
 * and the matrix to plot, then sets the title and the axis settings. createWindow expects a
 * PlotInit such as that one: it turns off automatic layer creation, builds a Serie2D window, and
 * adds a single layer built from plotInit.cloneCurrent().
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.AbstractMDAResults;
import se.telsatia.mda.model.PLS.PLSModel;

public class VIPPlotInfo extends Serie2DInfo {
  private final ImageIcon imageIcon = new ImageIcon((VIPPlotInfo.class.getResource("images/dmodx.gif")));

  @Override
  public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
    PlotInit plotInit = (PlotInit) init;
    // Turned off before the window is built; the one layer is added explicitly below.
    plotInit.autoCreateLayer = false;

    Serie2D win = (Serie2D) super.createWindow(gui, init);

    PlotAxisLayerPanel settings = (PlotAxisLayerPanel) win.getSettingsPanel();
    // The panel is marked before the layer is added. The layer is built from cloneCurrent() rather
    // than from plotInit and is labelled with the data node's name, and the settings box stored
    // under key 13 then gets setSelected(28, 0).
    settings.setCreated(gui, false);

    ((AbstractSettingsBox) settings.addLayer(true, (PlotInit) plotInit.cloneCurrent(),
        plotInit.getDataTreeInterface().toString()).getSettingsBoxMap().get((byte) 13)).setSelected(28, 0);

    return win;
  }

  @Override
  public ImageIcon getWizardImage() {
    return imageIcon;
  }

  @Override
  public String getWizardInfo() {
    return "Creates a variable importance, VIP, plot for the selected model.";
  }

  @Override
  public boolean supportData(DataTreeInterface dti) {

    // With the feature flag off, nothing qualifies.
    if (Evince.isVipFeature()) {
      if ((dti instanceof ModelMatrix)) {
        ModelMatrix matrix = (ModelMatrix) dti;
        String label = matrix.toString();

        // The matrix's parent must be a model or a prediction, its name must start with "VIP" and
        // it must not be empty; a matrix named "VIP" with size 0 fails.
        return ((matrix.getTreeParent() instanceof AbstractModel) || (matrix.getTreeParent() instanceof AbstractPrediction))
            && label.startsWith("VIP") && matrix.getMatrixSize() > 0;
      } else if (dti instanceof AbstractMDAModel) {
        AbstractMDAModel model = (AbstractMDAModel) dti;
        // A model qualifies when it has components and a child named "VIP".
        return model.hasComponents() && model.hasChildWithName("VIP");
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "Variable importance, VIP";
  }

  @Override
  protected AbstractInit createInit(DataTreeInterface dti) {
    PlotInit init = (PlotInit) super.createInit(dti);
    AbstractMDAModel model = null;

    // For a matrix, the model is its parent, or the prediction's model when the parent is a
    // prediction; any other node is cast straight to a model.
    if (dti instanceof ModelMatrix) {
      DataTreeInterface parent = dti.getTreeParent();
      if (parent instanceof AbstractMDAModel) {
        model = (AbstractMDAModel) parent;
      } else if (parent instanceof AbstractPrediction) {
        model = (AbstractMDAModel) ((AbstractPrediction) parent).getModel();
      }
    } else {
      model = (AbstractMDAModel) dti;
    }

    init.title = "$model - Variable importance, VIP\n$dataset";
    init.plotType = 1;
    init.axisType = 1;
    init.plotType = 2;

    AbstractDataMatrix matrix = null;

    // A data matrix node is plotted as it is. Otherwise matrix 25 comes from the model's results,
    // read through PLSresults for a PLS model; if a non-PLS model has no results, the matrix stays
    // null.
    if (dti instanceof AbstractDataMatrix) {
      matrix = (AbstractDataMatrix) dti;
    } else {
      AbstractMDAResults results = (AbstractMDAResults) model.getResults();

      if (model instanceof PLSModel) {
        matrix = ((PLSModel.PLSresults) model.getResults()).getMatrix(25);
      } else if (results != null) {
        matrix = results.getMatrix(25);
      }
    }

    init.setDataTreeInterface(matrix);
    init.axisPos[1] = 55;

    return init;
  }
}
