/*
 * Builds a category that assigns each observation to a cell of a rows-by-columns grid laid over a
 * fold matrix. showAnalysisDialog asks for the resolution, locates the fold matrix behind the
 * plot's Contour2D parent and runs performAnalysis inside a progress manager. It then points the
 * plot at the new category and adds a color legend when the plot has none. performAnalysis creates
 * the category, fills it with numbered class names, writes each mapped observation's cell number
 * between beginUpdate and endUpdate, and fires a data info event. supportParam accepts a single
 * FloatWindow only when the license check passes and a fold matrix is found.
 */
package se.telsatia.image.count.grid;

import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.register.RegisterKeyManager;

public class GridAnalysisInfo extends AbstractAnalysisInfo {

    /**
     * This method performs the analysis and returns the result.
     * The grid resolution ("grid", e.g. "4x4") and the numbering order ("rowwise") are read from the properties.
     * The progress manager is used to inform the user what progress has been made.
     *
     * @param progressManager The progress manager.
     * @param param           The parameters used.
     * @param properties      The properties of the parameters.
     *
     * @return The result of the analysis.
     */
    @Override
    public Object performAnalysis(final ProgressManager progressManager, final Object[] param, Properties properties) {
        progressManager.setInfoText("Calculating grids");
        String gridStr = "4x4";
        boolean rowWise = true;
        if (properties != null) {
            if (ScriptHelper.hasKey(properties, "grid")) {
                gridStr = ScriptHelper.getProperty(properties, "grid");
            }
            if (ScriptHelper.hasKey(properties, "rowwise")) {
                rowWise = ScriptHelper.getPropertyBool(properties, "rowwise");
            }
        }

        // The string needs two integer parts around a lowercase x; "3x5" gives 3 rows and 5
        // columns, and trim also allows "3 x 5". An uppercase X leaves a single part, so split[1]
        // throws ArrayIndexOutOfBoundsException, while non-numbers throw NumberFormatException.
        String[] split = gridStr.split("x");
        int nRow = Integer.parseInt(split[0].trim());
        int nCol = Integer.parseInt(split[1].trim());

        DataSet dataSet = (DataSet) param[0];
        FoldMatrix foldMatrix;
        // With only the data set, a fold matrix is built from its first matrix; otherwise the
        // caller's fold matrix is used.
        if (param.length == 1) {
            AbstractDataMatrix obsDataMatrix = dataSet.getMatrix(0);
            foldMatrix = new FoldMatrix(obsDataMatrix);
        } else {
            foldMatrix = (FoldMatrix) param[1];
        }

        AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
        // A new category modification on the observations gets a name derived from "Grid" that
        // getUniqueName makes unique under its parent.
        Category category = (Category) dataSet.createModification(progressManager, "obs", "category");
        category.setLayerName(DataTreeManager.getUniqueName(category.getTreeParent(), "Grid"));
        InnerColumnClass column = category.getInnerColumn();
        ClassTypes classTypes = column.getObject();
        // Both branches below add the same labels, "1" through rows times columns, in the same
        // order. Only the cell-to-value mapping in the later loop differs between the two
        // orderings.
        classTypes.clear();

        int gridNr = 1;
        if (rowWise) {
            for (int j = 0; j < nCol; j++) {
                for (int i = 0; i < nRow; i++) {
                    classTypes.addString(String.valueOf(gridNr++));
                }
            }
        } else {
            for (int i = 0; i < nRow; i++) {
                for (int j = 0; j < nCol; j++) {
                    classTypes.addString(String.valueOf(gridNr++));
                }
            }
        }

        column.beginUpdate();
        int[] fNref = foldMatrix.getFNref();
        int[] pref = foldMatrix.getPref();
        int n = foldMatrix.getN();
        int k = foldMatrix.getK();
        int ymax = foldMatrix.getYmax();
        // Here i runs below getN and j below getK, and fNIndex = j * ymax + i addresses fNref with
        // ymax as the stride per j.
        for (int j = 0; j < k; j++) {
            for (int i = 0; i < n; i++) {
                int fNIndex = j * ymax + i;
                // Integer division scales positions into cells. With n = 100 and nRow = 4, i from
                // 0 to 24 maps to 0 and i from 25 to 49 maps to 1, so gridN stays within 0 to nRow
                // - 1.
                int gridN = (i * nRow / n);
                int gridK = (j * nCol / k);

                // Entries with a negative fNref are skipped; any other entry goes through pref to
                // a row of the category column.
                if (fNref[fNIndex] >= 0) {
                    if (rowWise) {
                        // Row-wise numbering runs down each grid column first, so gridK 1 and
                        // gridN 2 with nRow 4 store 1 * 4 + 2 = 6. Column-wise, the same cell with
                        // nCol 4 stores 2 * 4 + 1 = 9.
                        column.setValueShort(pref[fNref[fNIndex]], (short) (gridK * nRow + gridN));
                    } else {
                        column.setValueShort(pref[fNref[fNIndex]], (short) (gridN * nCol + gridK));
                    }
                }
            }
        }
        // All cell writes sit between beginUpdate and endUpdate; updateClasses and the event
        // follow only after that.
        column.endUpdate();
        category.updateClasses();

        dataInfo.triggerEvent(new DataInfoEvent(dataInfo, (byte) 0, category));
        return category;
    }

    @Override
    public void showAnalysisDialog(Project_GUI project, final DataTreeInterface dataTree) {
        String resolution = null;
        try {
            // A cancelled dialog, which returns null, or any exception from the dialog ends the
            // method without running the analysis.
            resolution = (String) EvinceScriptCommands.showInputDialog(null, "string", "Enter grid resolution (Rows x Columns)", "4x4");
            if (resolution == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        final FloatWindowPlot2D axisPlot = (FloatWindowPlot2D) dataTree;
        final String resolution2 = resolution; // To be able to use it in inner class
        new ProgressManagerImpl() {
            @Override
            public Object doWork() {
                try {
                    FoldMatrix foldMatrix = getFoldMatrix(dataTree);
                    DataSet dataSet = axisPlot.getDataSet();

                    Properties properties = new Properties();
                    properties.put("grid", resolution2);
                    // Passing the fold matrix as the second parameter makes performAnalysis use it
                    // instead of building one. No "rowwise" key is set, so the default of true
                    // applies.
                    Category category = (Category) performAnalysis(this, new Object[] { dataSet, foldMatrix }, properties);
                    axisPlot.setSettingBoxOption((byte) 3, new Object[] { "category", category.toString() });
                    if (axisPlot.getLegends() != null && axisPlot.getLegends().isEmpty()) {
                        // Add a color legend if the plot has none.
                        axisPlot.addLegend(new Object[] { "color" });
                    }
                } catch (Exception e) {
                    // Failures in the background work are logged and reported rather than
                    // propagated, and doWork returns null either way.
                    ErrorHandler.logAndReportException(e);
                }
                return null;
            }
        }.invokeLater();
    }

    /**
     * If this method returns true the analysis supports the run method with the provided parameters.
     *
     * @param param The parameter the analysis is checked for support for.
     *
     * @return True if the analysis supports the method run with the provided parameters.
     */
    @Override
    public boolean supportParam(Object[] param) {
        // The FloatWindow is cast to DataTreeInterface so the same fold matrix lookup as the
        // dialog can run.
        if (RegisterKeyManager.isTelsatiaLicense() && param.length == 1 && param[0] instanceof FloatWindow) {
            DataTreeInterface axisPlot = (DataTreeInterface) param[0];
            FoldMatrix foldMatrix = getFoldMatrix(axisPlot);
            return foldMatrix != null;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Create category from grid";
    }

    /*
     * GETTERS
     */
    private FoldMatrix getFoldMatrix(DataTreeInterface dataTree) {
        // A fold matrix is found only when the parent is a Contour2D whose plot init holds a
        // FoldMatrix; any other arrangement yields null.
        DataTreeInterface treeParent = dataTree.getTreeParent();
        if (treeParent instanceof Contour2D) {
            AbstractPlotBaseWindow contour2D = (AbstractPlotBaseWindow) treeParent;
            DataTreeInterface dataTreeInter = contour2D.getPlotInit().getDataTreeInterface();
            if (dataTreeInter instanceof FoldMatrix) {
                return (FoldMatrix) dataTreeInter;
            }
        }
        return null;
    }
}
