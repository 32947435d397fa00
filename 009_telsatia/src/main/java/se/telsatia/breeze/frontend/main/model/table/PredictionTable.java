/*
 * Defines a table window that lists predictions. The nested Info is the creation descriptor: it
 * builds the window from a DataInit and offers it only for data trees that VisualizationDataHelper
 * recognizes as Breeze matrices. The table itself hands row and header content to a
 * PredictionTableModel that holds a reference back to it.
 */
package se.telsatia.breeze.frontend.main.model.table;

import javax.swing.ImageIcon;

import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/** Prediction table. Creates a table with a list of Predictions. */
public class PredictionTable extends BreezeInteractionTable {

  /** CreationInfo. */
  public static class Info extends AbstractTableInfo {

    public AbstractWindow createWindow(final AbstractWindow_GUI main,
        final AbstractInit dataview_init) {
      // The init object must be a DataInit, otherwise this cast throws ClassCastException.
      return new PredictionTable((DataInit) dataview_init);
    }

    public ImageIcon getWizardImage() {
      return null;
    }

    public String getWizardInfo() {
      return "Creates a table per entries";
    }

    public boolean supportData(final DataTreeInterface generaltree) {
      return VisualizationDataHelper.isBreezeMatrix(generaltree);
    }

    @Override
    public String toString() {
      return "Prediction Table";
    }

  }

  /** Creator. */
  public PredictionTable(final DataInit init) {
    super(init, 1);
  }

  @Override
  public String getGUI_Name() {
    return "PredictionTable";
  }

  @Override
  protected BreezeTablePanelInterface createTableModel() {
    // The model keeps this table so that it can later fetch its data source and workflow root.
    return new PredictionTableModel(this);
  }

}
