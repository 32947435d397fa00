/*
 * Builds a view with two plot panels for one prediction result: a scatter of predicted against
 * observed values with a linear regression statistic, and a histogram comparing the predicted and
 * observed distributions. Both panels load their input matrix through MeasurementDataHelper, using
 * the workflow of the entry last passed to showEntry; setData replays that stored entry. In
 * postSetup each panel finds the data rows for the prediction result and its property factor with
 * getIndex or getIndexMissing. These helpers match a row by name within the type code of the
 * "Datatype" category and return a 1-based index.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.MeasurementDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/** View container showing prediction summary plots. */
public class PredictionSummaryViewContainer extends ViewContainer {

  /** Entry data. */
  private Object entrydata = null;

  /**
   * Creator.
   *
   * @param main
   *          Main
   * @param functionResult
   *          FunctionResult
   */
  public PredictionSummaryViewContainer(final BreezeMainPanel main,
      final Workflow workflow, final FunctionResult functionResult, Object binary) {
    super(main, false);
    // The result's factor must be a PropertyFactor, otherwise this cast throws ClassCastException
    // while the container is being built.
    final PropertyFactor factor = (PropertyFactor) functionResult.getFactor();
    addViewPanel(new PlotViewPanel(main, "Observed vs Predicted", "Scatter2d", "origmatrix") {
      @Override
      public boolean hasInteraction(final boolean isrow) {
        return true;
      }

      @Override
      public void postSetup(final BreezeProgressManager manager, AbstractPlotLayout layout) {
        // Layer 1.0 is used without a null check, so the layout must always provide it, while
        // layer 2.0 (test data) may be absent and is only renamed when present.
        AbstractAxisLayer layer = layout.getLayer(1.0);
        layout.getLayer(1.0).setLayerName("Train");
        AbstractAxisLayer test = layout.getLayer(2.0);
        if (test != null)
          test.setLayerName("Test");

        DataSet data = this.getDataSet();
        // The observed axis label needs the workflow's own property, so the lookup fails with an
        // information message before any data range is set.
        final PropertyFactor workFlowFactor = this.getWorkflowFactor(workflow, factor);
        if (workFlowFactor == null) {
          throw new ErrorHandler.InformationMessageException("Cannot find Project property for prediction property: " + factor.getName());
        }
        // The x axis takes the row of the prediction result (type "Descriptor") and the y axis the
        // row of the property factor (type "Property"); getIndex turns a missing row into 0 rather
        // than -1.
        layer.setDataRange(new Object[] { "x", "value",
            getIndex(data, functionResult, "Descriptor") });
        layer.setDataRange(
            new Object[] { "y", "value", getIndex(data, factor, "Property") });

        Properties properties = new Properties();
        properties.put("showstatistics", "true");
        layer.setStatistics(new Object[] { "linearregression", properties });

        AbstractAxisPlot mainwindow = (AbstractAxisPlot) layout.getMainWindow();
        mainwindow.getLabelWindow((byte) 0).set("text", "Predicted (" + factor.getName() + ")");
        mainwindow.getLabelWindow((byte) 1).set("text", "Observed (" + workFlowFactor.getName() + ")");
      }
      
      // Matches on the original uid first and falls back to the name, so a renamed property is
      // still found; it returns null when neither matches.
      private PropertyFactor getWorkflowFactor(final Workflow workflow, final PropertyFactor factor) {
        PropertyFactor workFlowFactor = workflow.getPropertyFactors().getByOrigUid(factor.getOrigUid());
        if (workFlowFactor != null)
          return workFlowFactor;
        return workflow.getPropertyFactors().getByName(factor.getName());
      }
      
      @Override
      public Object getInData(final BreezeProgressManager manager,
          final UpdateVisualizationJob updatevisualizationjob, final String name,
          final Analyse analyse, int chartmethod_id) throws Exception {
        // entrydata is read at call time, so the matrix follows whatever entry showEntry stored
        // most recently.
        return (MeasurementDataHelper.getInmatrix(getOrCreateEvinceProject(), manager, updatevisualizationjob, 
            Workflow.getWorkflow(entrydata), name));
      }
      @Override
      protected boolean supportChange() {
        return false;
      }
    }, 0, 0, 1, 1);

    addViewPanel(new PlotViewPanel(main, "Histogram", "histogram", new String[] { "origmatrix", "origmatrix" }) {
        @Override
        public boolean hasInteraction(final boolean isrow) {
          return true;
        }

        @Override
        public void postSetup(final BreezeProgressManager manager, AbstractPlotLayout layout) {

          DataSet data = this.getDataSet();
          layout.getLayer(1.0)
              .setDataRange(new Object[] { "x", "value",
                  getIndex(data, functionResult, "Descriptor") });
          layout.getLayer(1.0).setLayerName("Predicted");
          // getIndexMissing is used here instead of getIndex so that a missing observed row is
          // detected as -1 and the second layer can be hidden.
          double index = getIndexMissing(data, factor, "Property");
          if (index < 0) {
            layout.getLayer(2.0).setLayerVisible(false);
          } else {
            layout.getLayer(2.0).setDataRange(new Object[] { "x", "value", index });
            layout.getLayer(2.0).setLayerName("Observed");
            
            Properties p = new Properties();
            p.put("title", "Type");
            // The legend is only added when both the predicted and observed layers are shown,
            // since a single layer needs no type legend.
            layout.addLegend(new Object[]{"layer", "right", p});
          }
          AbstractAxisPlot mainwindow = (AbstractAxisPlot) layout.getMainWindow();
          mainwindow.getLabelWindow((byte) 1).set("text", "Number");

          Properties properties = new Properties();
          layout.setStatistics(new Object[] { "histogramstatistics", properties });
        }

        @Override
        public Object getInData(final BreezeProgressManager manager,
            final UpdateVisualizationJob updatevisualizationjob, final String name,
            final Analyse analyse, int chartmethod_id) throws Exception {
          return (MeasurementDataHelper.getInmatrix(getOrCreateEvinceProject(), manager, updatevisualizationjob, 
              Workflow.getWorkflow(entrydata), name));
        }
      }, 1, 0, 1, 1);
  }

  /**
   * Find index.
   * 
   * @param dataSet
   *          Data
   * @param item
   *          Item
   * @param tablecestr
   *          String
   * @return index, or 0 when not found
   */
  public static double getIndex(final DataSet dataSet, final Object item, final String tablecestr) {
    // Clamps the -1 "not found" result to 0, for callers that always need a usable index; use
    // getIndexMissing when absence matters.
    double index = getIndexMissing(dataSet, item, tablecestr);
    if (index < 0.0)
      return 0.0;
    return index;
  }

  /** Finds the 1-based row index of the item with the given type, or -1 when not found. */
  public static double getIndexMissing(final DataSet dataSet, final Object item,
      final String tablecestr) {
    double index = -1;

    final VariablesInfo rowSymbolInfo = dataSet.getVarDataInfo();

    // The "Datatype" category holds a short type code for each row, which is compared with the
    // code of tablecestr so that only rows of that type can match.
    final InnerColumnClass rowKeyTypeInfo = dataSet.getCategory(rowSymbolInfo, "Datatype");

    // A null item skips the scan and yields -1.
    if (item != null) {
      final String str = getName(item);
      final short rowCategoryTypeIndex = rowKeyTypeInfo.getCategory()
          .getClassTypes().getTypeDescriptionIndex(tablecestr);
      final InnerColumnString key = (InnerColumnString) rowSymbolInfo.getPrimaryColumnByType(0);
      // Linear scan in which the first row matching both type and name wins; a match at i = 2
      // returns 3, because the index is 1-based.
      for (int i = 0; i < key.getSize(); i++) {
        if ((rowKeyTypeInfo.getValueShort(i) == rowCategoryTypeIndex)) {
          if (key.getValueLocal(i).equals(str)) {
            return i + 1;
          }
        }
      }
    }
    return index;
  }

  /**
   * Factors match by their name and function results by their node's alias or node string; any
   * other type yields an empty name.
   */
  private static String getName(final Object item) {
    String str = "";
    if (item instanceof Factor) {
      str = ((Factor) item).getName();
    } else if (item instanceof FunctionResult) {
      str = ((FunctionResult) item).getNode().getAliasOrNodeString();
    }
    return str;
  }
  
  @Override
  public boolean showLeftSettingsPanel() {
    return false;
  }

  
  @Override
  public boolean showRightSettingsPanel() {
    return false;
  }

  
  
  @Override
  public void setData(boolean computeIfNeeded) {
    // Calls the parent's showEntry directly, so the stored entry stays unchanged and the language
    // is passed as null.
    super.showEntry(entrydata, null);
  }

  @Override
  public void showEntry(Object data, Object language) {
    super.showEntry(data, language);
    // The entry is stored after the parent call, so the panels' getInData sees the new workflow
    // from then on.
    entrydata = data;
  }

}
