/*
 * Holds a one-dimensional histogram together with the matrices it was counted from and its axis
 * limits, and answers queries from scripts and plots. getBucket walks the counts forward or
 * backward against a threshold that is a fraction of the y maximum. The script getters and
 * extendSelection both build on it to turn bucket indices back into data values. setLimits must be
 * called before these are used, since every conversion depends on xmin, xmax and ymax.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.AbstractScriptDataClass;
import se.telsatia.map.main.script.ScriptHelper;

public class BucketDataClass extends AbstractScriptDataClass {

    /**
     * Matrices the counts came from, used to map a selection back onto their rows or columns.
     */
    private final List<AbstractDataMatrix> matrixList;
    private final double[] bucketArray;
    /**
     * The x limits span the counted value range, and the y limits span 0 to the peak count.
     */
    private double xmin, xmax, ymin, ymax;

    public BucketDataClass(List<AbstractDataMatrix> matrixlist_, double[] bucketArray_) {
        super("BucketDataClass");
        matrixList = matrixlist_;
        bucketArray = bucketArray_;
    }

    /**
     * Grows a selection to the whole histogram peak that each selected point falls in, marking
     * every entry whose value lies between the valleys on either side.
     */
    public void extendSelection(int[] indexarray_, InteractionArray outputarray_) {
        if (indexarray_ == null || indexarray_.length == 0) {
            return;
        }
        int fold = 0;
        for (AbstractDataMatrix abstractDataMatrix : matrixList) {

            // A fold matrix is unwrapped to the matrix it references, and its fold picks the row
            // or column read below.
            if (abstractDataMatrix instanceof FoldMatrix) {
                fold = ((FoldMatrix) abstractDataMatrix).getFold();
                abstractDataMatrix = ((FoldMatrix) abstractDataMatrix).getReferencedMatrix();
            }

            abstractDataMatrix.beginCalculations();

            // For a model matrix the values run along row fold across its K columns; otherwise
            // they run down column fold across its N rows. The matching reference array maps
            // positions back to output indices.
            boolean kmode = (abstractDataMatrix instanceof ModelMatrix);
            int length = (kmode ? abstractDataMatrix.getK() : abstractDataMatrix.getN());
            int[] refarray = (kmode ? abstractDataMatrix.getKref() : abstractDataMatrix.getNref());

            double bcnt = getBuckets();
            for (int i : indexarray_) {
                double val;
                if (kmode) {
                    // Selection indices are translated through the original reference before the
                    // value is read.
                    val = abstractDataMatrix.getValue(fold, abstractDataMatrix.getKrefOrig(i));
                } else {
                    val = abstractDataMatrix.getValue(abstractDataMatrix.getNrefOrig(i), fold);
                }
                int b = (int) (((val - xmin) / (xmax - xmin)) * bcnt);
                if (b >= 0 && b < bcnt) {
                    // The upper bound is the valley found from b+1 onward, or the top of the range
                    // when b is the last bucket. The lower bound is the valley found walking back
                    // from b. Both are converted as index / buckets * (xmax - xmin) + xmin.
                    double ymax = (b + 1 < bcnt ? getBucket(b + 1, true, true, 0.05) : bcnt) / bcnt * (xmax - xmin) + xmin;
                    double ymin = getBucket(b, false, true, 0.05) / bcnt * (xmax - xmin) + xmin;
                    for (int j = 0; j < length; j++) {
                        double valj;
                        if (kmode) {
                            valj = abstractDataMatrix.getValue(fold, j);
                        } else {
                            valj = abstractDataMatrix.getValue(j, fold);
                        }
                        // Entries are marked through the reference array when one exists,
                        // otherwise by their own position.
                        if (valj <= ymax && valj >= ymin) {
                            if (refarray != null) {
                                outputarray_.set(refarray[j]);
                            } else {
                                outputarray_.set(j);
                            }
                        }
                    }
                }
            }
            abstractDataMatrix.endCalculations();
        }
    }
    
    @Override
    public Object get(String string) {
   	 return get(string, null);
   }

    /**
     * The percent property is given in percent and divided by 100; without it the threshold is 5%
     * of the peak.
     */
    public Object get(String string, Properties properties) {
        double percent = 0.05;
        if (ScriptHelper.hasKey(properties, "percent")) {
            percent = ScriptHelper.getPropertyDouble(properties, "percent") / 100.0;
        }

        if (string.equalsIgnoreCase("minvalue")) {
            // Scans from the left for the first bucket above the threshold and returns its lower
            // edge: with 50 buckets, xmin 0, xmax 10 and index 5 this gives 1.0.
            int bi = getBucket(0, true, false, percent);
            return ((double) bi / bucketArray.length) * (xmax - xmin) + xmin;
        } else if (string.equalsIgnoreCase("maxvalue")) {
            // Walks back from the last bucket summing counts until the sum passes the threshold,
            // so a thin tail stays outside the returned value.
            int bi = getBucket(bucketArray.length - 1, false, false, percent);
            return ((double) bi / bucketArray.length) * (xmax - xmin) + xmin;
        } else if (string.equalsIgnoreCase("bucket")) {
            return bucketArray;
        } else if (string.equalsIgnoreCase("bucketstr")) {
            // Counts are joined with semicolons, e.g. "0.0;3.0;5.0".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bucketArray.length; i++) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(bucketArray[i]);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * The threshold is ymax * percent_. Going forward without minimum_, the method returns the
     * first bucket above the threshold. With minimum_, it returns the first bucket at or below the
     * threshold whose next bucket is larger. If forward_ is false or the forward walk finds
     * nothing, it walks back from startbucket_: it returns where the running sum first exceeds the
     * threshold, or, with minimum_, the first low bucket whose previous bucket is larger or which
     * is bucket 0. It returns 0 when nothing matches.
     */
    public int getBucket(int startbucket_, boolean forward_, boolean minimum_, double percent_) {
        int buckets = getBuckets();
        double limit = ymax * percent_;

        if (forward_) {
            //find out first bucket where value is over limit
            for (int i = startbucket_; i < buckets; i++) {
                if (minimum_) {
                    //check that we have a minimum.
                    if (bucketArray[i] <= limit && (i + 1 >= buckets || bucketArray[i + 1] > bucketArray[i])) {
                        return i;
                    }
                } else {
                    if (bucketArray[i] > limit) {
                        return i;
                    }
                }
            }
        }

        double sum = 0;
        for (int i = startbucket_; i >= 0; i--) {
            sum += bucketArray[i];
            if (minimum_) {
                //check that we have a minimum.
                if (bucketArray[i] <= limit && (i - 1 < 0 || bucketArray[i - 1] > bucketArray[i])) {
                    return i;
                }
            } else {
                if (sum > limit) {
                    return i;
                }
            }
        }
        return 0;
    }

    public int getBuckets() {
        return bucketArray.length;
    }

    public AbstractDataMatrix getMatrix() {
        // Uses the first matrix only; List.getFirst throws on an empty list.
        return matrixList.getFirst();
    }

    @Override
    public byte getNodeType() {
        return 0;
    }

    @Override
    public byte getTreeType() {
        return 0;
    }

    @Override
    protected void SavePropertyLocal(RandomOutputStream hstream_) throws IOException {

    }

    public double getXmax() {
        return xmax;
    }

    public double getXmin() {
        return xmin;
    }

    public double getYmax() {
        return ymax;
    }

    public double getYmin() {
        return ymin;
    }

    public void setLimits(double xmin_, double xmax_, double ymin_, double ymax_) {
        xmin = xmin_;
        xmax = xmax_;
        ymin = ymin_;
        ymax = ymax_;
    }
}
