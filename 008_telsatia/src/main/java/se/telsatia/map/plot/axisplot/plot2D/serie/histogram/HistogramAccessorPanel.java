package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxBins;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

/**
 * <p>Title: HistogramAccessorPanel</p>
 *
 * <p>Description: Layer holding the bin settings of a histogram</p>
 *
 *
 */
public class HistogramAccessorPanel extends AbstractAxisLayer implements SettingsBoxInterface {

    private ComboBoxBins boxBins;

    public HistogramAccessorPanel(AbstractAxisPlot plot, PlotInit init,
            LeafList zoneList, LeafList originalZoneList, int
            numberAnalysis, RandomInputStream sis, MapProperty property) {
        super(init, plot, zoneList, originalZoneList, numberAnalysis);

        // boxBins is only assigned in InitLayer, so that must have run during the super
        // constructor or the calls below hit null.
        try {
            if (sis != null) {
                // The prefix keys the bin settings by box type so they load under the same names
                // SaveProperty wrote; it is reset so later reads are unprefixed.
                property.setPrefix(String.valueOf(boxBins.getType()));
                boxBins.LoadProperty(sis, property);
                property.setPrefix("");
            } else if (init.bins >= 0) {
                boxBins.setBinSize(init.bins);
            }

            jbInit();
        } catch (IOException ex) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
        }

    }

    /**
     * Create subLayer
     * @param zoneList LeafList
     * @param numberAnalysis int
     * @return AbstractAxisLayer
     */
    public AbstractAxisLayer createSubLayer(LeafList zoneList,
            int numberAnalysis, PlotInit init) {
        // The sub layer is a plain HistogramLayer that shares this layer's zone list as its
        // original list.
        return new HistogramLayer(this.axisPlot, init, this.zoneList, zoneList, numberAnalysis);
    }

    /**
     * Get GUI
     * @return ComboBoxBins
     */
    public ComboBoxBins getBoxBins() {
        return this.boxBins;
    }

    /**
     * No Description Font
     * @return Font
     */
    public Font getDescriptionFont() {
        return null;
    }

    /**
     * Switch min and max, so min wont hinter for min x
     * @param axis int
     * @return double[]
     */
    public double[] getMinmax(int axis) {
        // Min above max means this layer adds no extent, so it never widens the x range of the
        // plot.
        return new double[]{1, -1};
    }

    /**
     * Get Number of Buckets
     * @return int
     */
    public int getNumberBins() {
        return this.boxBins.getBinSize();
    }

    /**
     * HistogramAccessor
     * @return byte
     */
    public byte getTreeType() {
        return 6;
    }

    /**
     * No lines
     * @return boolean
     */
    public boolean isShowLines() {
        return false;
    }

    /**
     * Save GUI properties a stream
     * @param outputStream RandomOutputStream
     * @throws IOException
     */
    public void SaveProperty(RandomOutputStream outputStream) throws IOException {
        // Same prefix as used on load; both sides must agree or the settings are lost.
        outputStream.setPrefix(String.valueOf(this.boxBins.getType()));
        this.boxBins.SaveProperty(outputStream);
        outputStream.setPrefix("");
    }

    /**
     * Set number of buckets
     * @param binSize int
     */
    public void setBuckets(int binSize) {
        this.boxBins.setBinSize(binSize);
    }

    /**
     * Set a manual bin range
     * @param minRange double
     * @param maxRange double
     */
    public void setMinMax(double minRange, double maxRange) {
        // The manual flag is set before the limits so the box treats them as a fixed range.
        this.boxBins.setManualRange(true);
        this.boxBins.setMinRange(minRange);
        this.boxBins.setMaxRange(maxRange);
    }

    /**
     * No Lines in plot
     * @param showLines boolean
     */
    public void setShowLines(boolean showLines) {

    }

    /**
     * Clean both the axis, and Accessor
     */
    protected void cleanUpChild() {
        super.cleanUpChild();

        // Dropped after the parent cleanup, which may still touch the box.
        boxBins = null;
    }

    /**
     * Init GUI components
     */
    protected void InitLayer() {
        boxBins = new ComboBoxBins(this, (byte) 0);
        // The only entry is the default item, whose value is 0.
        boxBins.addItem(new ComboItem("[DEFAULT]", 0, 0));
        settingsBoxMap.put(boxBins.getType(), boxBins);
    }

    /**
     * Child specific init stuff
     */
    protected void InitLayerChild() {

    }

    /**
     * Init GUI.
     */
    private void jbInit() {
        add(SettingsBoxHelper.createBinsPanel(boxBins));
    }

}
