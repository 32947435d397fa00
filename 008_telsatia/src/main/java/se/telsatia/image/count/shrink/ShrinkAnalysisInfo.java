/*
 * Selects image pixels by a chosen rule and switches them out of, or into, a dataset's boolean
 * selection column, shrinking or growing the selected area. performAnalysis reads the options and
 * asks getIndexList for the observation indices. It then either returns them as 1-based numbers or
 * writes !shrink into the column for each index. getIndexList first builds an n x k mask of the
 * current region, from a class column or from the selection column. It then applies one of four
 * rules: small prediction classes (area), rows far from sample rows (sample), or pixels near
 * region edges (edge, outeredge). coverArea and min serve the outer-edge rule by filling enclosed
 * holes in the mask first.
 */
package se.telsatia.image.count.shrink;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.image.count.algorithm.ObjectIdentificationAlgorithm;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.dataimport.image.Pixel;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;

public class ShrinkAnalysisInfo extends AbstractAnalysisInfo {

    /**
     * True when pixels are removed from the selection, false when the grow option asks to add
     * them; getIndexList also uses it to decide which pixels form the region.
     */
    private boolean shrink = true;
    // 8-neighbour offsets; only every second one (4-neighbourhood) is used
    private final int[][] cursor_maximum = new int[][]{
            {1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
    };

    @Override
    public Object performAnalysis(ProgressManager progressManager, Object[] params, Properties props) {

        if (params[0] instanceof DataSet) {
            DataSet dataSet = (DataSet) params[0];
            DataSet resultset = null;

            if (params.length > 1 && params[1] instanceof DataSet) {
                resultset = (DataSet) params[1];
            }

            // Writing !shrink below means a shrink clears the chosen pixels and a grow sets them.
            shrink = !(ScriptHelper.hasKey(props, "grow")
                    && ScriptHelper.getPropertyBool(props, "grow"));

            List<Integer> indexList = getIndexList(progressManager, dataSet, props);

            // With the index option nothing is changed; the list is returned as 1-based values, so
            // index 0 becomes 1.0.
            if (ScriptHelper.hasKey(props, "index")) {
                // return index reference value
                Double[] indexValues = new Double[indexList.size()];

                for (int i = 0; i < indexList.size(); i++) {
                    indexValues[i] = indexList.get(i) + 1.0;
                }

                return indexValues;
            }

            progressManager.setInfoText("Shrinking image dataset");

            ObservationInfo obsDataInfo = dataSet.getObsDataInfo();

            InnerColumnBoolean boolColumn = (InnerColumnBoolean) obsDataInfo.
                    getPrimaryColumnByType(1);

            // The train option replaces the default type 1 column with the type 4 column;
            // getIndexList reads the same option when building the mask.
            if (ScriptHelper.hasKey(props, "train") &&
                    ScriptHelper.getPropertyBool(props, "train")) {
                boolColumn = (InnerColumnBoolean) obsDataInfo.
                        getPrimaryColumnByType(4);
            }

            // A result dataset takes the writes instead, always through its type 1 column, but the
            // input dataset is still the one returned.
            if (resultset != null) {
                boolColumn = (InnerColumnBoolean) resultset.getObsDataInfo().
                        getPrimaryColumnByType(1);
            }

            for (Integer index : indexList) {
                boolColumn.setValueBool(index, !shrink);
            }

            // References are refreshed on each dataset touched, after all writes are done.
            dataSet.updateReferences();

            if (resultset != null) {
                resultset.updateReferences();
            }

            return dataSet;
        }

        throw new RuntimeException("Illigal parameter, excepted dataset");
    }

    private List<Integer> getIndexList(ProgressManager progressManager, DataSet dataSet, Properties props) {

        // distance is read without a hasKey check, and its meaning depends on the rule: a class
        // size limit for area, a row gap for sample, and a bound on pixel z values for the edge
        // rules.
        int distance = ScriptHelper.getPropertyInt(props, "distance");
        boolean edge = false;
        boolean outerEdge = false;
        boolean sample = false;
        boolean area = false;

        String category = null;
        String classs = null;
        String predictionCategory = null;

        if (ScriptHelper.hasKey(props, "edge")) {
            edge = ScriptHelper.getPropertyBool(props, "edge");
        }

        if (ScriptHelper.hasKey(props, "outeredge")) {
            outerEdge = ScriptHelper.getPropertyBool(props, "outeredge");
        }

        if (ScriptHelper.hasKey(props, "edgecategory")) {
            category = ScriptHelper.getProperty(props, "edgecategory");
            classs = ScriptHelper.getProperty(props, "edgeclass");
        }

        if (ScriptHelper.hasKey(props, "sample")) {
            sample = ScriptHelper.getPropertyBool(props, "sample");
        }

        if (ScriptHelper.hasKey(props, "area")) {
            area = ScriptHelper.getPropertyBool(props, "area");
        }

        if (ScriptHelper.hasKey(props, "predcategory")) {
            predictionCategory = ScriptHelper.getProperty(props, "predcategory");
        }

        if (ScriptHelper.hasKey(props, "grow")) {
            shrink = !ScriptHelper.getPropertyBool(props, "grow");
        }

        ObservationInfo obsDataInfo = dataSet.getObsDataInfo();

        // index
        List<Integer> indexList = new ArrayList<>();

        // generate mv matrix
        // get main matrix
        AbstractDataMatrix matrix = dataSet.getOriginalMatrix();

        progressManager.setInfoText("Calculating pixel for shrinking");

        int k, n;

        // For these matrix types the image is n = fold size rows by k = getN / n columns;
        // otherwise the matrix shape is used directly.
        if (matrix instanceof FoldMatrix || matrix instanceof LayerMatrix) {

            // update reference
            n = matrix.getFoldN();
            k = (matrix.getN() / n);

        } else {
            n = matrix.getN();
            k = matrix.getK();
        }

        MVmatrix mvd = new MVmatrix(n, k);
        Matrix d = mvd.getInternalMatrixPublic();

        // Visited flags for the hole filling, shared across all coverArea calls.
        boolean[][] covered = new boolean[n][k];

        if (category != null) {
            InnerColumnClass boolColumn = dataSet.getCategory(category);

            short classId = boolColumn.getObject().getTypeDescriptionIndex(classs);

            // Rows are split into ranges, and each range writes only its own rows of d.
            // Observation indices are column-major: pixel (i, j) is j * n + i.
            new Threader() {
                @Override
                protected void doOp(boolean b, int start, int stop) {
                    for (int i = start; i < stop; i++) {
                        for (int j = 0; j < k; j++) {
                            if (boolColumn.getValueShort(j * n + i) == classId) {
                                d.set(i, j, 1);
                            }
                        }
                    }
                }
            }.execute(n);

        } else {
            int typeOfProjection = 1;

            if (ScriptHelper.hasKey(props, "train") &&
                    ScriptHelper.getPropertyBool(props, "train")) {
                typeOfProjection = 4;
            }

            InnerColumnBoolean boolColumn = (InnerColumnBoolean)
                    obsDataInfo.getPrimaryColumnByType(typeOfProjection);

            // main area, calculate with matrix size in mind
            new Threader() {
                @Override
                protected void doOp(boolean b, int start, int stop) {
                    for (int i = start; i < stop; i++) {
                        for (int j = 0; j < k; j++) {
                            // When shrinking, the region is the selected pixels; when growing, it
                            // is the unselected ones, so the chosen pixels come from outside the
                            // current selection and are then set.
                            if (boolColumn.getValueBool(j * n + i) == shrink) {
                                d.set(i, j, 1);
                            }
                        }
                    }
                }
            }.execute(n);
        }

        if (area) {

            PredictionClasses predictionClasses = (PredictionClasses)
                    obsDataInfo.getGroupColumnByType(11);

            if (predictionClasses == null) {
                throw new RuntimeException("No prediction category for matrix");
            }

            InnerColumnPredClass predictionClass = (InnerColumnPredClass) predictionClasses.
                    getInnerColumnByName(predictionCategory);

            // count instances of this category
            int[] countArray = predictionClass.countClasses();

            // A negative distance becomes the largest count among class values 2 and up. Every
            // pixel whose class count is below that is then selected, including class values 0 and
            // 1.
            if (distance < 0) {
                // automatic detection, use the largest class count
                for (int b = 2; b < countArray.length; b++) {
                    if (distance < countArray[b]) {
                        distance = countArray[b];
                    }
                }
            }

            int size = predictionClass.getSize();
            for (int i = 0; i < size; i++) {
                int c = predictionClass.getValueShort(i);

                // Example: counts of 50 and 300 for classes 2 and 3, with a distance of 300,
                // select every pixel of class 2 and none of class 3.
                if (countArray[c] < distance) {
                    indexList.add(i);
                }
            }

        } else if (sample) {

            InnerColumnClass boolColumn = null;

            Transformations trans = (Transformations) obsDataInfo.
                    getGroupColumnByType(10);

            if (trans != null) {
                
                // The first transformation column of type 4 is preferred; without one, the loop
                // below leaves the last prediction column in boolColumn.
                for (int i = 0; i < trans.getColumnCount(); i++) {
                    if (trans.getColumnType(i) == 4) {
                        boolColumn = (InnerColumnClass) trans.getInnerColumn(i);
                        break;
                    }
                }
                
                if (boolColumn == null) {
                    
                    // check if predictionclass is present
                    PredictionClasses predColumns = (PredictionClasses)
                            obsDataInfo.getGroupColumnByType(11);
                    
                    if (predColumns != null && predColumns.getColumnCount() > 0) {
                        
                        for (int i = 0; i < predColumns.getColumnCount(); i++) {
                            boolColumn = predColumns.getInnerColumn(i);
                        }
                    }
                }

                if (boolColumn != null) {

                    // Starting at -distance lets rows from 0 onward be emitted when no sample lies
                    // near the start.
                    int lastIndex = -distance;

                    // Row i - distance is emitted once row i lies at least 2 * distance past the
                    // last sample seen, and the loop runs distance rows past n to flush the tail.
                    // Example: with n = 10, distance = 2 and one sample in row 5, rows 0, 1, 2, 8
                    // and 9 are emitted with all k columns each. Rows 3 to 7, within distance of
                    // the sample, are not emitted.
                    for (int i = 0; i < n + distance; i++) {

                        if (i < n) {
                            for (int j = 0; j < k; j++) {
                                // A sample is a region pixel whose class value is above 1, and one
                                // is enough for the whole row.
                                if (d.get(i, j) == 1 && boolColumn.getValueShort(j * n + i) > 1) {
                                    // we found a sample
                                    lastIndex = i + 1;
                                    break;
                                }
                            }
                        }

                        if (i >= lastIndex + 2 * distance) {
                            for (int j = 0; j < k; j++) {
                                indexList.add(j * n + i - distance);
                            }
                        }
                    }
                }

                // This rule returns here; with no transformation group it falls through with an
                // empty list.
                return indexList;
            }

        } else if (edge || outerEdge) {
            // first mark algorithm
            if (outerEdge) {
                // fill enclosed holes, i.e. free areas not touching the border
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < k; j++) {

                        if (d.get(i, j) == 0) {
                            // still free and not yet visited, flood fill from here
                            if (!covered[i][j]) {
                                // coverArea marks the whole free region it reaches, so each region
                                // is walked only once.
                                coverArea(d, covered, i, j, n, k);
                            }
                        }
                    }
                }
            }

            // get areas
            List<IdentifiedObject> identifyAreas = ObjectIdentificationAlgorithm.identifyAreas(mvd, props);

            // Pixels of the found areas whose z is below distance are selected; the index puts p.x
            // in the column place and p.y in the row place of j * n + i.
            for (IdentifiedObject io : identifyAreas) {
                List<Pixel> pl = io.getPointList();

                for (Pixel p : pl) {
                    if (p.z < distance) {
                        indexList.add(p.x * n + p.y);
                    }
                }
            }

        } else {
            // Reached when none of area, sample, edge or outeredge is set.
            throw new RuntimeException("No such method");
        }

        return indexList;
    }

    @Override
    public boolean supportParam(Object[] params) {
        // Only the first parameter is checked; performAnalysis treats a second DataSet as
        // optional.
        if (params.length >= 1 && params[0] instanceof DataSet) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Shrink";
    }

    /**
     * Breadth-first flood fill over the four axis neighbours from (x, y) through free cells. If
     * the region never reaches the matrix border, it is an enclosed hole, and all its cells are
     * set to 1.
     */
    private void coverArea(Matrix mat, boolean[][] marked, int x, int y, int n, int k) {

        List<Point> points = new LinkedList<>();
        List<Point> pointsToFill = new LinkedList<>();
        // take free space
        Point point = new Point(x, y);
        points.add(point);
        pointsToFill.add(point);

        boolean closeHole = true;

        while (!points.isEmpty()) {

            Point p = points.remove(0);
            // A point can be queued more than once before it is visited; the flag skips the
            // repeats.
            if (marked[p.x][p.y]) {
                // already done
                continue;
            }

            // mark as done
            marked[p.x][p.y] = true;

            // Even indices give the four axis neighbours only.
            for (int i = 0; i < cursor_maximum.length; i += 2) {

                // check neighbour
                double v = min(mat, p.x + cursor_maximum[i][0],
                        p.y + cursor_maximum[i][1], n, k);

                // Any border contact disqualifies the whole region; once false, the flag stays
                // false.
                if (v < 0) {
                    closeHole = false;
                }

                // v is 0 only inside the matrix, so after the short-circuit the marked lookup
                // never goes out of bounds.
                if (v == 0 && !marked[p.x + cursor_maximum[i][0]][p.y + cursor_maximum[i][1]]) {
                    // free neighbour, continue the flood fill
                    Point np = new Point(p.x + cursor_maximum[i][0], p.y + cursor_maximum[i][1]);
                    points.add(np);
                    // Points are collected only while no border was hit; the list is not used once
                    // the flag turns false, so its partial content does not matter.
                    if (closeHole) {
                        pointsToFill.add(np);
                    }
                }
            }
        }

        if (closeHole) {
            // close this hole
            for (Point p : pointsToFill) {
                mat.set(p.x, p.y, 1.0);
            }
        }
    }

    /**
     * Classifies a cell: -1 outside the matrix, 1 for any positive value, 0 otherwise.
     */
    private double min(Matrix mat, int x, int y, int rows, int cols) {

        if (x < 0 || y < 0 || x >= rows
                || y >= cols) {
            // outside the matrix, the area touches the border
            return -1;
        }

        return mat.get(x, y) > 0 ? 1.0 : 0.0;
    }
}
