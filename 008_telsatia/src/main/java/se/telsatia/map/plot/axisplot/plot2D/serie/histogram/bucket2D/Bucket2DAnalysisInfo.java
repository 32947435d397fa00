/*
 * Builds a two-dimensional histogram over two folds of one matrix and returns it as a
 * Bucket2DDataClass. The first parameter is wrapped in fold matrices, so x and y are two rows or
 * columns of the same referenced matrix, chosen by the xindex and yindex properties. One pass
 * finds the ranges and a second counts value pairs into a grid whose y resolution follows the x
 * bucket width. A third pass gathers the peak, mean and median of the non-empty cells. The count
 * grid is also added as a new matrix to the case of the x matrix, and fold matrices created here
 * are released in cleanUpChild.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket2D;

import java.util.Arrays;
import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;

public class Bucket2DAnalysisInfo extends AbstractAnalysisInfo {

    public void createDialog() {
    }

    @Override
    public Object performAnalysis(ProgressManager prom_, Object[] params_,
            Properties properties) {
        // Only the first parameter is read.
        AbstractDataMatrix xmatrix = (AbstractDataMatrix) params_[0];
        AbstractDataMatrix ymatrix = (AbstractDataMatrix) params_[0];
        if (!(xmatrix instanceof FoldMatrix)) {
            // A wrapper made here is kept in fxmatrix so cleanUpChild can release it; a fold
            // matrix passed in is not released here.
            xmatrix = fxmatrix = new FoldMatrix(xmatrix);
        }
        if (xmatrix instanceof FoldMatrix) {
            // The y side gets its own fold matrix over the same data, so the two sides can point
            // at different folds.
            ymatrix = fymatrix = new FoldMatrix(((FoldMatrix) xmatrix).getReferencedMatrix());
        }

        int buckets = 50;
        boolean autominmax = true;
        double ratio = 0.2;

        double xmin = 0;
        double ymin = 0;
        double xmax = 0;
        double ymax = 0;
        if (properties != null) {
            if (ScriptHelper.hasKey(properties, "buckets")) {
                buckets = ScriptHelper.getPropertyInt(properties, "buckets");
            }
            // Only x has script limits; the y range is always taken from the data.
            if (ScriptHelper.hasKey(properties, "min")) {
                xmin = ScriptHelper.getPropertyDouble(properties, "min");
                autominmax = false;
            }
            if (ScriptHelper.hasKey(properties, "max")) {
                xmax = ScriptHelper.getPropertyDouble(properties, "max");
                autominmax = false;
            }
            if (xmatrix instanceof FoldMatrix) {
                FoldMatrix fm = (FoldMatrix) xmatrix;
                if (ScriptHelper.hasKey(properties, "xindex")) {
                    // One-based script indices become zero-based folds.
                    fm.setFold((int) (ScriptHelper.getPropertyDouble(properties, "xindex") - 1));
                }
            }
            if (ymatrix instanceof FoldMatrix) {
                FoldMatrix fm = (FoldMatrix) ymatrix;
                if (ScriptHelper.hasKey(properties, "yindex")) {
                    fm.setFold((int) (ScriptHelper.getPropertyDouble(properties, "yindex") - 1));
                }
            }
            if (ScriptHelper.hasKey(properties, "ratio")) {
                ratio = ScriptHelper.getPropertyDouble(properties, "ratio");
            }

        }

        int n = xmatrix.getN(), k = xmatrix.getK();

        // Calculations are opened on both matrices before the reads and closed only after the
        // result is built.
        xmatrix.beginCalculations();
        ymatrix.beginCalculations();

        boolean firsttime = true;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                double xval = xmatrix.getValue(i, j);
                double yval = ymatrix.getValue(i, j);
                // A pair is skipped when either fold is missing.
                if (xmatrix.isMissing(i, j) || ymatrix.isMissing(i, j)) {
                    continue;
                }
                // The first complete pair seeds the ranges; x is seeded only when no script limit
                // was given.
                if (firsttime) {
                    if (autominmax) {
                        xmin = xval;
                        xmax = xval;
                    }
                    ymin = yval;
                    ymax = yval;
                    firsttime = false;
                } else {
                    if (autominmax && xval < xmin) {
                        xmin = xval;
                    }
                    if (autominmax && xval > xmax) {
                        xmax = xval;
                    }

                    if (yval < ymin) {
                        ymin = yval;
                    }
                    if (yval > ymax) {
                        ymax = yval;
                    }
                }
            }
        }
        // y gets as many buckets as keep cells equal in value width to x cells: 50 buckets over x
        // 0..10 and y 0..4 give 50/10*4 = 20 y buckets.
        int ybuckets = (int) ((buckets / (xmax - xmin)) * (ymax - ymin));
        double bucketsArray[][] = new double[buckets][ybuckets];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                double xval = xmatrix.getValue(i, j);
                double yval = ymatrix.getValue(i, j);

                if (xmatrix.isMissing(i, j) || ymatrix.isMissing(i, j)) {
                    continue;
                }

                // Values map to cells linearly; a value equal to its axis maximum lands one past
                // the last bucket and is not counted.
                int b1 = (int) (((xval - xmin) / (xmax - xmin)) * buckets);
                int b2 = (int) (((yval - ymin) / (ymax - ymin)) * ybuckets);

                if (b1 >= 0 && b1 < buckets && b2 >= 0 && b2 < ybuckets) {
                    bucketsArray[b1][b2]++;
                }
            }
        }

        double maxval = 0;
        double totval = 0;
        // Sized for every cell, but only the first nnzcnt slots are filled and sorted.
        double[] avgarrray = new double[buckets*ybuckets];
        int nnzcnt = 0;
        for (int b2 = 0; b2 < ybuckets; b2++) {
            for (int b1 = 0; b1 < buckets; b1++) {
                if (bucketsArray[b1][b2] > maxval) {
                    maxval = bucketsArray[b1][b2];
                }
                if(bucketsArray[b1][b2] > 0 )
                {
                    totval += bucketsArray[b1][b2];
                    avgarrray[nnzcnt] = bucketsArray[b1][b2];
                    nnzcnt++;
                }
            }
        }
        // The mean covers non-empty cells only, so empty areas of the grid do not lower it.
        double totval2 = totval / nnzcnt;
        Arrays.sort(avgarrray, 0, nnzcnt);
        // median of the non-empty buckets
        double medianval = avgarrray[nnzcnt / 2];

        Bucket2DDataClass bdc = new Bucket2DDataClass(xmatrix, ymatrix, bucketsArray, buckets, ybuckets);
        // Passes the x and y ranges, a count range from 0 to the peak, and then the mean and
        // median of the non-empty cells.
        bdc.setLimits(xmin, xmax, ymin, ymax,0, maxval,totval2,medianval);
        bdc.createIdMatrix(ratio);
        xmatrix.endCalculations();
        ymatrix.endCalculations();
        // As a side effect, the count grid is added as a new matrix to the case that owns the x
        // data.
        xmatrix.getCase().addData(new MVmatrix(bucketsArray, buckets, ybuckets));
        return bdc;
    }

    @Override
    public void showAnalysisDialog(Project_GUI project, DataTreeInterface selectedCase_) {
    }

    @Override
    public boolean supportParam(Object[] params_) {
        // As in the one-dimensional analysis, this returns true only with the development license,
        // except for a single FloatWindow parameter.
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
        return "Bucket2D";
    }
    private FoldMatrix fxmatrix, fymatrix;

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (fxmatrix != null) {
            fxmatrix.cleanUp();
            fxmatrix = null;
        }
        if (fymatrix != null) {
            fymatrix.cleanUp();
            fymatrix = null;
        }
    }
}
