/*
 * Provides the shared base for statistics overlays on an axis plot. Subclasses compute their data
 * in calculate and then paint it in draw. calculateMeanAndVariance fills the protected mean and
 * spread fields for subclasses to read. hasStatisticAtGlobal records the result of the hit test in
 * selectedAxis, and the autoadjustminmax property switches the autoAdjustMinMax flag.
 */
package se.telsatia.map.plot.axisplot.settings.Statistics;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;

public abstract class AbstractStatisticsInfo extends AbstractInfo {

    protected double xMean;
    protected double yMean;
    protected double zMean;
    protected double xVariance;
    protected double yVariance;
    protected double zVariance;
    /**
     * Stays -1 until hasStatisticAtGlobal runs; -1 is also what the default hit test returns when
     * nothing is hit.
     */
    private int selectedAxis = -1;
    private boolean autoAdjustMinMax;

    {
        // Min/max auto-adjustment starts on and is changed only through setProperties or
        // setAutoAdjustMinMax.
        autoAdjustMinMax = true;
    }

    /**
     * Does nothing by default; an override widens minMax in place so that its statistic fits the
     * axis range.
     */
    public void adjustMinMax(AbstractAxisLayer layer, int classNr,
            double[] minMax) {

    }

    public abstract void calculate(AbstractAxisLayer layer,
            AbstractDataMatrix Y, int classNr);

    public ComboItem createComboItem() {
        // The object carried by the item is this instance, and its id comes from getType;
        // StatisticsAdvanceFrame reads that object back to build a radio button with the same id.
        return new ComboItem(this.toString(), getType(), 0, this);
    }

    public abstract AbstractSettingsPanel createSettingsPanel();

    public abstract void draw(Graphics2D g2, AbstractAxisPlot plot,
            AbstractAxisLayer group, AbstractDataMatrix Y, int classNr,
            double xTranslate, double barWidth);

    public void drawInBg(Graphics2D g2, AbstractAxisPlot plot,
            AbstractAxisLayer group, AbstractDataMatrix Y, int classNr,
            double xTranslate, double barWidth) {

    }

    public int getSelectedAxis() {
        return selectedAxis;
    }

    public int hasStatisticAtGlobal(double x, double y, AbstractAxisPlot plot) {
        // The hit result is cached so that getSelectedAxis can return it later without passing
        // coordinates again.
        selectedAxis = hasStatisticAt(x, y, plot);
        return selectedAxis;
    }

    public abstract void load(MapProperty reader) throws IOException;

    public abstract void save(RandomOutputStream out) throws IOException;

    public void setOption(Object option) {

    }

    public void setProperties(Properties properties) {
        // A null Properties, or one without the autoadjustminmax key, leaves the current flag
        // unchanged.
        if (properties != null) {
            if (ScriptHelper.hasKey(properties, "autoadjustminmax")) {
                autoAdjustMinMax = ScriptHelper.getPropertyBool(properties,
                        "autoadjustminmax");
            }
        }
    }

    public void setValue(int nr, double[] values, FloatWindowPlot2D plot,
            boolean stateChanged) {

    }

    public void setValue(int nr, double x, double y, boolean stateChanged) {

    }

    public abstract String toNiceString();

    /**
     * Returns the number of points counted. A plain leaf counts once, and an array leaf counts
     * once per child, so three plain leaves and one array of 4 children give 3 + 4 = 7.
     */
    protected int calculateMeanAndVariance(AbstractAxisLayer layer) {
        // The first pass sums the values to get the means, and the second pass sums squared
        // deviations from those means.
        int counter = 0;
        xMean = 0;
        yMean = 0;
        zMean = 0;
        Iterator it = layer.getLeafIterator();
        while (it.hasNext()) {
            ZoneLeaf leaf = (ZoneLeaf) it.next();
            if (leaf.getType() == 0) {
                xMean += leaf.getValue((byte) 0);
                yMean += leaf.getValue((byte) 1);
                zMean += leaf.getValue((byte) 2);
                counter++;
            } else { // array leaf
                ZoneArray array = (ZoneArray) leaf;
                double x;

                for (int i = 0; i < array.getNoChildren(); i++) {
                    x = i;
                    xMean += x;
                    yMean += array.getValue(i, (byte) 1);
                    counter++;
                }
            }
        }
        // If there are no leaves, counter is 0 and each mean becomes 0.0/0, which is NaN.
        xMean /= counter;
        yMean /= counter;
        zMean /= counter;

        xVariance = 0;
        yVariance = 0;
        zVariance = 0;
        double var;
        it = layer.getLeafIterator();
        while (it.hasNext()) {
            ZoneLeaf leaf = (ZoneLeaf) it.next();
            if (leaf.getType() == 0) {
                var = leaf.getValue((byte) 0) - xMean;
                xVariance += var * var;
                var = leaf.getValue((byte) 1) - yMean;
                yVariance += var * var;
                var = leaf.getValue((byte) 2) - zMean;
                zVariance += var * var;
            } else { // array leaf
                ZoneArray array = (ZoneArray) leaf;
                for (int i = 0; i < array.getNoChildren(); i++) {
                    var = i - xMean;
                    // Array x deviations are measured from xMean.
                    xVariance += var * var;
                    var = array.getValue(i, (byte) 1) - yMean;
                    yVariance += var * var;
                }
            }
        }

        // With two or more points each field ends up holding the sample standard deviation: y
        // values 1, 2 and 3 have mean 2, squared deviations 1+0+1=2, 2/(3-1)=1, and sqrt gives 1.
        // With one point or none, the raw sums of squares stay in the fields.
        if (counter > 1) {
            xVariance = Math.sqrt(xVariance / (counter - 1));
            yVariance = Math.sqrt(yVariance / (counter - 1));
            zVariance = Math.sqrt(zVariance / (counter - 1));
        }
        return counter;
    }

    @Override
    protected void cleanUpChild() {

    }

    protected abstract int getType();

    protected int hasStatisticAt(double x, double y, AbstractAxisPlot plot) {

        // -1 means no statistic lies under (x, y); subclasses override this to report a hit.
        return -1;
    }

    public void setAutoAdjustMinMax(boolean autoAdjustMinMax) {
        this.autoAdjustMinMax = autoAdjustMinMax;
    }

    public boolean isAutoAdjustMinMax() {
        return this.autoAdjustMinMax;
    }
}
