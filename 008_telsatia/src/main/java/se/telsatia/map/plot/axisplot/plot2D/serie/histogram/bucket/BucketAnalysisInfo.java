/*
 * Builds a one-dimensional histogram from every data matrix passed in and wraps it in a
 * BucketDataClass. Script properties can set the bucket count, a fixed value range, normalization,
 * a reflectance transform and the fold used by fold matrices. One pass finds the shared range
 * unless it was given, and a second pass counts values into buckets. The dialog hooks are empty,
 * so only performAnalysis drives the analysis, and supportParam gates it behind the development
 * license check.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;

public class BucketAnalysisInfo extends AbstractAnalysisInfo {

    public void createDialog() {
    }

    /**
     * Natural log of ten, so exp(-v * log10) equals ten to the power minus v.
     */
    private final double log10 = Math.log(10);

    @Override
    public Object performAnalysis(ProgressManager prom_, Object[] params_,
            Properties properties) {
        // Parameters that are not data matrices are ignored; with none left, the histogram stays
        // all zeros.
        List<AbstractDataMatrix> matrixList = new ArrayList<>();
        for (Object o : params_) {
            if (o instanceof AbstractDataMatrix) {
                matrixList.add((AbstractDataMatrix) o);
            }
        }
        int buckets = 50;
        boolean autominmax = true;
        boolean normalize = false;
        boolean forcereflectance = false;
        double min = 0, max = 0;
        if (properties != null) {
            if (ScriptHelper.hasKey(properties, "buckets")) {
                buckets = ScriptHelper.getPropertyInt(properties, "buckets");
            }
            if (ScriptHelper.hasKey(properties, "min")) {
                min = ScriptHelper.getPropertyDouble(properties, "min");
                // Giving either limit turns off the automatic range, and a limit not given keeps
                // its default of 0, so max=5 alone yields the range 0 to 5.
                autominmax = false;
            }
            if (ScriptHelper.hasKey(properties, "max")) {
                max = ScriptHelper.getPropertyDouble(properties, "max");
                autominmax = false;
            }
            if (ScriptHelper.hasKey(properties, "normalize")) {
                normalize = ScriptHelper.getPropertyBool(properties, "normalize");
            }
            if (ScriptHelper.hasKey(properties, "forcereflectance")) {
                forcereflectance = ScriptHelper.getPropertyBool(properties, "forcereflectance");
            }

            for (AbstractDataMatrix matrix : matrixList) {
                if (matrix instanceof FoldMatrix) {
                    FoldMatrix fm = (FoldMatrix) matrix;
                    // The script index is one-based and becomes the zero-based fold, applied to
                    // every fold matrix in the list.
                    if (ScriptHelper.hasKey(properties, "index")) {
                        fm.setFold((int) (ScriptHelper.getPropertyDouble(properties, "index") - 1));
                    }
                }
            }
        }
        double[] bucketsArray = new double[buckets];

        // The range is taken over all matrices together, set by the first non-missing value.
        boolean firsttime = true;
        for (AbstractDataMatrix matrix : matrixList) {
            int n = matrix.getN(), k = matrix.getK();
            if (autominmax) {
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < k; j++) {
                        double val = matrix.getValue(i, j);
                        if (matrix.isMissing(i, j)) {
                            continue;
                        }
                        // Values below 10 become 10^-val, so 2 becomes 0.01; the counting pass
                        // applies the same transform so the range and the counts agree.
                        if (forcereflectance && val < 10) {
                            val = Math.exp((-val) * log10);
                        }
                        if (firsttime) {
                            min = val;
                            max = val;
                            firsttime = false;
                        } else {
                            if (val < min) {
                                min = val;
                            }
                            if (val > max) {
                                max = val;
                            }
                        }
                    }
                }
            }
        }

        int maxcount = 0, totalcnt = 0;
        for (AbstractDataMatrix matrix : matrixList) {
            int n = matrix.getN(), k = matrix.getK();

            for (int i = 0; i < n; i++) {
                for (int j = 0; j < k; j++) {
                    double val = matrix.getValue(i, j);
                    if (matrix.isMissing(i, j)) {
                        continue;
                    }

                    if (forcereflectance && val < 10) {
                        val = Math.exp((-val) * log10);
                    }

                    // Maps the value linearly onto bucket indices: with min 0, max 10 and 50
                    // buckets, 3.7 gives 18.5, truncated to 18. A value equal to max gives 50 and,
                    // like anything outside the range, is not counted, not even in totalcnt.
                    int b = (int) (((val - min) / (max - min)) * buckets);
                    if (b >= 0 && b < buckets) {
                        bucketsArray[b]++;
                        // Counts rise by one at a time, so a single step keeps maxcount equal to
                        // the highest bucket count.
                        if (bucketsArray[b] > maxcount) {
                            maxcount++;
                        }
                        totalcnt++;
                    }
                }
            }
        }

        if (normalize) {
            // Divides by the mean count per bucket so 1.0 means average: 1000 counted values in 50
            // buckets give 20, and a bucket holding 30 becomes 1.5.
            double avg = totalcnt / (double) buckets;
            for (int i = 0; i < bucketsArray.length; i++) {
                bucketsArray[i] /= avg;
            }

        }
        BucketDataClass bdc = new BucketDataClass(matrixList, bucketsArray);
        // The y limits run from 0 to the raw peak count, and BucketDataClass derives its percent
        // threshold from this ymax.
        bdc.setLimits(min, max, 0, (double) maxcount);
        return bdc;
    }

    @Override
    public void showAnalysisDialog(Project_GUI project, DataTreeInterface selectedCase_) {
    }

    @Override
    public boolean supportParam(Object[] params_) {
        // Returns true only with the development license, and even then not for a single
        // FloatWindow parameter.
        if (se.telsatia.map.register.RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
            if (params_.length == 1) {

                if (params_[0] instanceof FloatWindow) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String toString() {
        return "Bucket";
    }

    @Override
    public String getApplyName(String datatreetype_) {
        return "Histogram smoothing";
    }
}
