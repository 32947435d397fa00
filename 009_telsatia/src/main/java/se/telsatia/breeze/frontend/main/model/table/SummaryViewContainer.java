/*
 * Shows a single histogram plot for an entry, loading its data through MeasurementDataHelper from
 * the workflow of the stored entry. showEntry saves the entry that the plot's getInData later
 * reads, and setData shows that saved entry again. Both settings panels are hidden, and the plot
 * reports that it does not support change.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.Properties;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.MeasurementDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class SummaryViewContainer extends ViewContainer {

    /**
     * Last entry passed to showEntry. getInData resolves its workflow, so it has to be set before
     * data loads.
     */
    private Object entrydata = null;

    public SummaryViewContainer(BreezeMainPanel mainPanel, Object value, Object dsEntryAsObj, String entryType) {
        super(mainPanel, false);

        addViewPanel(new PlotViewPanel(mainPanel, "Histogram", "histogram", "origmatrix") {

            @Override
            public boolean hasInteraction(boolean isEnabled) {
                return true;
            }

            @Override
            public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plotLayout) {

                DataSet dataSet = getDataSet();
                // Sets the data range to x and value, at the index
                // PredictionSummaryViewContainer.getIndex derives from the loaded data set and the
                // constructor's value and entryType.
                plotLayout.setDataRange(new Object[]{"x", "value", PredictionSummaryViewContainer.getIndex(dataSet, value, entryType)});

                AbstractAxisPlot plot = (AbstractAxisPlot) plotLayout.getMainWindow();
                // Labels window 1 of the main axis plot as Number, then attaches histogram
                // statistics with empty properties.
                plot.getLabelWindow((byte) 1).set("text", "Number");
                plotLayout.setStatistics(new Object[]{"histogramstatistics", new Properties()});
            }

            @Override
            public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String indata, Analyse entrydata, int level) throws Exception{
                // Ignores the entrydata parameter and uses the container's stored entry to find
                // the workflow.
                return MeasurementDataHelper.getInmatrix(getOrCreateEvinceProject(), pManager, visualizationJob, Workflow.getWorkflow(SummaryViewContainer.this.entrydata), indata);
            }

            @Override
            protected boolean supportChange() {
                return false;
            }
        },0, 0,1,1);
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
    public void setData(boolean newInstanceCreated) {
        // Shows the saved entry again with no previous entry.
        super.showEntry(entrydata, null);
    }

    @Override
    public void showEntry(Object data, Object previousData) {
        super.showEntry(data, previousData);
        entrydata = data;

    }

}
