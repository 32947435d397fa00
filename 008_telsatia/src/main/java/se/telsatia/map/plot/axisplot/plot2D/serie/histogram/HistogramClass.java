/*
 * Sorts the X values of a histogram layer's leaves into equal-width bins and summarises them. The
 * object is itself a Vector with one ArrayList of ZoneLeaf per bin, and getMinmaxX refills it from
 * the layer's visible, non-missing leaves, tracking min, max, mean, count and the fullest bin.
 * When built with calculateStatistics true, it then derives median, SD and skew from the bins. The
 * Compute methods read whatever leaves are in the bins, and ComputeSkew and ComputeKurt also use
 * the mean field, so they reflect the last getMinmaxX call.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import se.telsatia.map.plot.axisplot.ZoneLeaf;

/**
 * <p>Title: HistogramClass</p>
 *
 * <p>Description: Class used by HistogramLayer to "bin" the data (interval)</p>
 *
 *
 */
public class HistogramClass extends Vector<ArrayList<ZoneLeaf>> {

    /**
     * Axis indices for ZoneLeaf.getValue; binning and every statistic here read only XAXIS.
     */
    public static final byte XAXIS = 0;
    public static final byte YAXIS = 1;
    public static final byte ZAXIS = 2;

    /**
     * Width of one bin and the item count of the fullest bin, both set by getMinmaxX.
     */
    private double binsize;
    private double maxinbin;

    /**
     * Summary of the last binning; median, sd and skew are only updated when calculateStatistics
     * is true, and number is the binned item count held as a double.
     */
    private double min;
    private double max;
    private double mean;
    private double median;
    private double number;
    private double sd;
    private double skew;

    private HistogramLayer histogramlayer;

    private final boolean calculateStatistics;

    /**
     * Orders leaves by X value, caching each leaf's value in a map so a sort reads it once per
     * leaf; the cache lives as long as the comparator instance, which calculateStatistics shares
     * across bins.
     */
    public static class SortHistogramItems implements Comparator<ZoneLeaf> {
        private final HashMap<ZoneLeaf, Double> zoneLeafHashMap = new HashMap<ZoneLeaf, Double>();

        /**
         * To make 'compare' perform faster
         *
         * @param leaf The leaf
         * @return the value for the leaf
         */
        private Double getValue(ZoneLeaf leaf) {
            Double value = zoneLeafHashMap.get(leaf);

            if (value == null) {
                value = leaf.getValue(XAXIS);
                zoneLeafHashMap.put(leaf, value);
            }

            return value;
        }

        @Override
        public int compare(ZoneLeaf o1, ZoneLeaf o2) {
            return Double.compare(getValue(o1), getValue(o2));
        }
    }

    /**
     * Constructor
     *
     * @param histogramlayer HistogramLayer
     * @param calculateStatistics Should statistics values be calculated?
     */
    public HistogramClass(HistogramLayer histogramlayer, boolean calculateStatistics) {
        this.histogramlayer = histogramlayer;
        this.calculateStatistics = calculateStatistics;
    }

    /**
     * Clear histogram class (leaves etc)
     */
    public void clear() {
        super.clear();
        // After this, getLayer returns null.
        histogramlayer = null;
    }

    /**
     * Calculate SD For binnen version of histogram
     *
     * @return double
     */
    public double ComputeGroupedSD() {
        // num1 is the sum, num2 the sum of squares and num3 the count, giving the population SD;
        // for 1, 2, 3 that is sqrt((14 - 36/3) / 3) ≈ 0.816.
        double num1 = 0;
        double num2 = 0;
        int num3 = 0;

        for (int i = 0; i < size(); i++) {
            for (ZoneLeaf zoneLeaf : get(i)) {
                // Every value counts once, whichever bin it is in.
                num1 += zoneLeaf.getValue(XAXIS);
                num2 += zoneLeaf.getValue(XAXIS) * zoneLeaf.getValue(XAXIS);
                num3 += 1;
            }
        }

        // With no values, num3 is 0 and the result is NaN.
        return Math.sqrt((num2 - (num1 * num1) / num3) / num3);
    }

    /**
     * Calculate Kurtosis
     *
     * @return double
     */
    public double ComputeKurt() {
        // Returns excess kurtosis (minus 3) based on the stored mean and the grouped SD, or 0 when
        // the SD is 0 or num is below 2.
        double num1;
        double num2 = ComputeGroupedSD();
        double value = 0;
        int num = 0;

        for (int i = 0; i < size(); i++) {
            for (ZoneLeaf zoneLeaf : get(i)) {
                value += Math.pow(zoneLeaf.getValue(XAXIS) - mean, 4) * i;
                num += i;
            }
        }

        if (Double.compare(num2, 0.0) != 0 && num >= 2) {
            num1 = value / num / Math.pow(num2, 4) - 3;
        } else {
            num1 = 0;
        }

        return num1;
    }

    /**
     * Calculate Mad
     *
     * @return double
     */
    public double ComputeMAD() {
        // Mean absolute deviation about a mean computed here in a first pass, not the stored
        // field; for 1, 2, 3 the mean is 2 and the result is (1 + 0 + 1) / 3 ≈ 0.667.
        int num1 = 0;
        double value = 0;
        double num2 = 0;

        for (int i = 0; i < size(); i++) {
            for (ZoneLeaf zoneLeaf : get(i)) {
                num1 += 1;
                num2 += zoneLeaf.getValue(XAXIS);
            }
        }

        // The mean; NaN when there are no values.
        double num = num2 / num1;

        for (int i = 0; i < size(); i++) {
            for (ZoneLeaf zoneLeaf : get(i)) {
                value += Math.abs(zoneLeaf.getValue(XAXIS) - num);
            }
        }

        return value / num1;
    }

    /**
     * Calculate Skew
     *
     * @return double
     */
    public double ComputeSkew() {
        // Third central moment over SD cubed, around the stored mean; for 1, 2, 3 the cubed
        // deviations sum to -1 + 0 + 1 = 0, so skew is 0.
        double num1;
        double num2 = ComputeGroupedSD();
        double value = 0;
        int num = 0;

        for (int i = 0; i < size(); i++) {
            for (ZoneLeaf zoneLeaf : get(i)) {
                value += Math.pow(zoneLeaf.getValue(XAXIS) - mean, 3);
                num += 1;
            }
        }

        // Zero spread or fewer than two values yields 0.
        if (Double.compare(num2, 0.0) != 0 && num >= 2) {
            num1 = value / num / Math.pow(num2, 3);
        } else {
            num1 = 0;
        }

        return num1;
    }

    public double getBinsize() {
        return binsize;
    }

    public HistogramLayer getLayer() {
        return histogramlayer;
    }

    public double getMaxinbin() {
        return maxinbin;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }

    public double getMedian() {
        return median;
    }

    public double getNumber() {
        return number;
    }

    public double getSd() {
        return sd;
    }

    public double getSkew() {
        return skew;
    }

    /**
     * Needs the layer, so it works only before clear.
     */
    public String toString() {
        String s = histogramlayer.getDataDescription(XAXIS, false);
        return histogramlayer.toString() + " (" + s + ")";
    }

    /**
     * Group data in Histogram
     *
     * @param limits double[]
     * @param binCount int
     * @return double[]
     */
    protected synchronized double[] getMinmaxX(double[] limits, int binCount) {
        // For limits [0, 10] and 5 bins the width is 2. Equal limits give width 0, replaced by 2%
        // of limits[0], e.g. 50 gives 1; a lower limit of 0 or below leaves the width non-positive
        // and skips binning.
        binsize = (limits[1] - limits[0]) / binCount;
        if (Double.compare(binsize, 0.0) == 0) {
            binsize = limits[0] * 0.02; // Binsize as 2 % of limit
        }
        maxinbin = 0;
        // Start values for the running min and max.
        min = Integer.MAX_VALUE;
        max = -Double.MAX_VALUE;
        // mean first accumulates the sum of binned values and is divided by number after the loop.
        mean = 0;
        median = 0;
        number = 0;
        // Same bin count reuses and empties the existing lists; otherwise setSize resizes and each
        // slot gets a fresh list.
        if (size() != binCount) {
            setSize(binCount);
            for (int i = 0; i < binCount; i++) {
                set(i, new ArrayList<ZoneLeaf>());
            }
        } else {
            for (int j = 0; j < binCount; j++) {
                get(j).clear();
            }
        }
        if (binsize > 0) {
            // A hidden or unready layer leaves every bin empty and number at 0, so the division
            // below gives NaN.
            if (histogramlayer.isLayerVisible() && histogramlayer.isLayerReady()) {
                for (Iterator iterator = histogramlayer.getLeafIterator(); iterator.hasNext();) {
                    ZoneLeaf zoneleaf = (ZoneLeaf) iterator.next();
                    if (zoneleaf.isVisible() && !zoneleaf.isMissing()) {
                        double xvalue = zoneleaf.getValue(XAXIS);
                        // Values above the upper limit are skipped. With limits [0, 10] and width
                        // 2, x = 10 gives index 5, clamped to 4 so the upper limit lands in the
                        // last bin.
                        if (!(xvalue > limits[1])) {
                            // The cast truncates toward zero, so a value slightly below limits[0]
                            // still lands in bin 0 (x = -1, width 2 gives -0.5, then 0); lower
                            // values give negative indices and are dropped below.
                            int i = (int) ((xvalue - limits[0]) / binsize);
                            if (i == binCount) {
                                i--;

                            }
                            if (i >= 0 && i < binCount) {
                                min = Math.min(xvalue, min);
                                max = Math.max(xvalue, max);
                                mean += xvalue;
                                number = number + 1;
                                get(i).add(zoneleaf);
                                if (maxinbin < get(i).size()) {
                                    maxinbin = get(i).size();
                                }
                            }

                        }
                    }
                }
            }
            // With nothing binned, number is 0 and mean becomes NaN.
            mean /= number;
            if (calculateStatistics) {
                calculateStatistics();
            }

        }

        // Returns the same limits array it was given, unchanged.
        return limits;
    }

    private void calculateStatistics() {
        // With 0 or 1 items, the median is the mean (NaN for 0).
        if (number <= 1) {
            median = mean;
        } else {
            final SortHistogramItems sortItem = new SortHistogramItems();
            double actual = 0;
            // mid is the 0-based position of the lower middle item across all bins in order.
            // Because bins are ordered by value, the loop subtracts each bin's size until mid
            // falls inside a bin, and only that bin is sorted; for 6 items mid is 2, and with bin
            // sizes 2 and 3 it is item 0 of the second bin.
            int mid = (int) ((number - 1) / 2);
            for (int i = 0; i < size(); i++) {
                ArrayList<ZoneLeaf> sub = get(i);
                if (mid < sub.size()) {
                    Collections.sort(sub, sortItem);
                    ZoneLeaf zl1 = sub.get(mid);
                    ZoneLeaf zl2 = zl1;
                    // An even count also needs the next item; if mid is the last item of its bin,
                    // the smallest item of the next non-empty bin is used. For example, 4 items in
                    // bins of 2 and 2 give mid 1, which is last in bin 0.
                    if (number % 2 == 0) {
                        if (mid + 1 == sub.size()) // On break
                        {
                            for (int j = i + 1; j < size(); j++) {
                                ArrayList<ZoneLeaf> subs = get(j);
                                if (subs.size() > 0) {
                                    Collections.sort(subs, sortItem);
                                    zl2 = subs.get(0);
                                    break;
                                }
                            }

                        } else {
                            zl2 = sub.get(mid + 1);

                        }

                    }

                    // Averages the two middle items; for an odd count, zl2 equals zl1 and the value
                    // itself is used.
                    actual = (zl1.getValue(XAXIS) + zl2.getValue(XAXIS)) / 2;
                    break;
                }
                mid -= sub.size();
            }
            median = actual;
        }

        // SD and skew are recomputed on every call with statistics on; skew uses the mean set in
        // getMinmaxX.
        sd = ComputeGroupedSD();
        skew = ComputeSkew();

    }

}
