/*
 * Holds one histogram data series and its settings boxes, built either from plot settings or from
 * a saved stream. InitLayer builds the color, comment and statistics boxes from the plot's first
 * matrix, and InitLayerChild builds the axis box; each box is registered in settingsBoxMap by its
 * type. jbinit then adds one panel per box, so the boxes must exist before it runs.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

/**
 * <p>Title: HistogramLayer</p>
 *
 * <p>Description: Layer containing histogram plot</p>
 *
 *
 */
public class HistogramLayer extends AbstractSerieLayer {

    /**
     * Passes the layer name "Histogram" to the superclass.
     */
    public HistogramLayer(AbstractAxisPlot axisPlot, PlotInit plotinit,
            LeafList zoneList, LeafList originalZoneList,
            int numberAnalysis) {
        super(axisPlot, plotinit, zoneList, originalZoneList, numberAnalysis, "Histogram");
        jbinit();
    }

    public HistogramLayer(RandomInputStream sis, MapProperty property) throws IOException {
        super(sis, property);
        jbinit();
    }

    /**
     * Create SubLayers.
     *
     * @param zoneList LeafList
     * @param numberAnalysis int
     * @return AbstractAxisLayer
     */
    @Override
    public AbstractAxisLayer createSubLayer(LeafList zoneList, int numberAnalysis, PlotInit init) {
        // The new layer takes this layer's zoneList as its zone list and the given list as its
        // original list.
        return new HistogramLayer(this.axisPlot, init, this.zoneList, zoneList, numberAnalysis);
    }

    public int getAxisIndex() {
        // Both axis accessors go through boxAxis; setAxisIndex selects the index at position 0.
        return boxAxis.getAxisIndex();
    }

    public byte getTreeType() {
        return 6;
    }

    public void setAxisIndex(int index) {
        boxAxis.setSelected(0, index);
    }

    /**
     * Init GUI components
     */
    @Override
    protected void InitLayer() {

        AbstractDataMatrix senderMatrix = getPlotInit().getMatrix(0);

        // Each box gets its fixed items with numeric ids and is registered under its own type.
        this.boxColor = new ComboBoxColor(senderMatrix, this);
        this.boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
        this.boxColor.addItem(new ComboItem(INDEXSTRING, 4));
        this.boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
        this.boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(this.boxColor.getType(), this.boxColor);

        this.boxComment = new ComboBoxComment(senderMatrix, this);
        this.boxComment.addItem(new ComboItem(NONESTRING, 2));
        this.boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
        this.boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(this.boxComment.getType(), this.boxComment);

        this.boxStatistics = new ComboBoxStatistics(this, (byte) 0);
        this.boxStatistics.addItem(new ComboItem(NONESTRING, 2));
        settingsBoxMap.put(this.boxStatistics.getType(), this.boxStatistics);

        // child specific init
        InitLayerChild();
    }

    @Override
    protected void InitLayerChild() {
        // After the normal calculation, when curType is 0, the layer is not in creation and the
        // plot layout is interactive, the project runs its interaction for this plot.
        boxAxis = new ComboBoxAxis(this, (byte) 0) {
            @Override
            public void Calculate() {
                super.Calculate();
                if (curType == 0) {
                    if (!creation() && getAxisPlot().getPlotLayout().hasInteractivity()) {
                        getPlot_GUI().getProject_GUI().doInteraction(getAxisPlot());
                    }
                }
            }

        };
        boxAxis.addItem(new ComboItem(VALUESTRING, 0));
        boxAxis.addItem(new ComboItem("%SEPARATOR#", 3));
        settingsBoxMap.put(boxAxis.getType(), boxAxis);

    }

    private void jbinit() {
        // The add order sets the order of the panels: axis, color, comment, statistics.
        add(SettingsBoxHelper.createAxisPanel((ComboBoxAxis) boxAxis, null, null));
        add(SettingsBoxHelper.createColorPanel(boxColor));
        add(SettingsBoxHelper.createCommentPanel(boxComment));
        add(SettingsBoxHelper.createStatisticsPanel(boxStatistics));
    }

    /**
     * Set axis MaxValue
     * @param maxValue double
     */
    public void setMaxValue(double maxValue) {
        // Forwards the maximum to the axis box.
        this.boxAxis.setMaxValue(maxValue);
    }

}
