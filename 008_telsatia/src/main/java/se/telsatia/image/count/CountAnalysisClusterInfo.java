/*
 * Turns the point clusters of a 2D scatter plot into a new observation category.
 * showAnalysisDialog runs in a background progress task: it rasterizes every point of every main
 * layer into a 250 by 250 matrix, adds that matrix to the plot's data tree and finds blobs in it.
 * It then maps each point back through the same cell to the blob id that becomes its class. The
 * finished category is set as the plot's color option. performAnalysis returns null, so only the
 * dialog path does any work, and supportParam limits the action to licensed, foldable scatter
 * plots.
 */
package se.telsatia.image.count;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import se.telsatia.image.count.algorithm.ObjectIdentificationAlgorithm;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.dataimport.breeze.image.count.ObjectIdentificationHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixInterface;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Creates categories from clusters in a binary image.
 * 
 * @see ObjectIdentificationHelper
 *
 */
public class CountAnalysisClusterInfo extends AbstractAnalysisInfo {

    @Override
    public Object performAnalysis(ProgressManager pm, Object[] param, Properties prop) {
        return null;
    }

    @Override
    public void showAnalysisDialog(Project_GUI gui, DataTreeInterface param) {
        // Assumes the window that supportParam accepted; the points, axis ranges and layer
        // settings are all read from this window.
        final FloatWindowScatter axisPlot = (FloatWindowScatter) param;
        // All the work runs in doWork via invokeLater; any exception is caught and reported, and
        // steps already done, such as adding the matrix node, remain in place.
        new ProgressManagerImpl() {
            @Override
            public Object doWork() {
                try {
                    setInfoText("Calculating binary matrix");
                    AxisRange xRange = axisPlot.getRange(0, 0);
                    AxisRange yRange = axisPlot.getRange(1, 0);
                    PlotAxisLayerPanel plotAxisLayerPanel = axisPlot.getSettingsPanel();
                    
                    // Create binary matrix with fixed size 250 x 250
                    MVmatrix mi = new MVmatrix(250, 250);
                    byte colorIndex = 3;
                    int layerCount = plotAxisLayerPanel.getMainLayerCount();
                    // Stays true only if the color box of every main layer has type 8, and so also
                    // when there are no layers; it decides both how cells are filled and which
                    // blob finder runs.
                    boolean colorDensity = true;
                    for (int i = 0; i < layerCount; i++) {
                        ComboBoxColor cbc = (ComboBoxColor) plotAxisLayerPanel.getMainLayer(i).getSettingsBoxMap().get(colorIndex);
                        if (cbc.getCurType() != 8) {
                            colorDensity = false;
                            break;
                        }
                    }
                    for (int i = 0; i < layerCount; i++) {
                        AbstractAxisLayer axisLayer = plotAxisLayerPanel.getMainLayer(i);
                        ComboBoxColor cbc = (ComboBoxColor) axisLayer.getSettingsBoxMap().get(colorIndex);
                        List subRootList = axisLayer.getRootList();
                        for (int j = 0; j < subRootList.size(); j++) {
                            ZoneLeaf zl = (ZoneLeaf) subRootList.get(j);
                            double x = zl.getValue((byte) 0);
                            double y = zl.getValue((byte) 1);
                            // Scales each point into 0..250; a point at the data maximum gives
                            // 250, which is clamped to the last index of the 250-wide matrix, and a
                            // zero data span divides by zero.
                            int xIndex = Math.min(249, (int) ((x - xRange.getDataMin()) / xRange.getDataAbs() * 250));
                            int yIndex = Math.min(249, (int) ((y - yRange.getDataMin()) / yRange.getDataAbs() * 250));
                            // yIndex is the row and xIndex the column; when several points fall in
                            // one cell, the last one written wins, so in binary mode an occupied
                            // cell simply holds 1.0.
                            if (colorDensity) {
                                mi.setValue(yIndex, xIndex, cbc.getDensityColorScale(zl));
                            } else {
                                mi.setValue(yIndex, xIndex, 1.0);
                            }
                        }
                    }
                    // Add the binary matrix node to data tree
                    axisPlot.getParentBaseWindow().getPlotInit().getDataTreeInterface().addTreeNode(mi);
                    LinkedList local = null;
                    Properties prop = new Properties();
                    // Given as strings; identifyBlobsDistance parses them, and they replace its
                    // defaults of 0.2 and 0.
                    prop.put("minarea", "50"); // minimum area for each object
                    prop.put("ratio", "0.4");  // ratio of area between fold changes to be merged
                    if (colorDensity) {
                        local = identifyBlobsDistance(mi, prop);
                    } else {
                        local = ObjectIdentificationAlgorithm.identifyBlobs(mi, prop);
                    }
                    // ids is indexed [row][column] like mi; only values above 0 are treated as
                    // objects below.
                    int[][] ids = ObjectIdentificationHelper.getCleanedIdMatrix(local);
                    DataSet dataSet = axisPlot.getDataSet();
                    AbstractDataInfo obsDataInfo = dataSet.getObsDataInfo();
                    // The unique name uses "Cluster" as its base, so a second run gets a distinct
                    // layer name under the same parent.
                    Category newCat = (Category) dataSet.createModification(this, "obs", "category");
                    newCat.setLayerName(DataTreeManager.getUniqueName(newCat.getTreeParent(), "Cluster"));
                    InnerColumnClass im = newCat.getInnerColumn();
                    ClassTypes classTypes = im.getObject();
                    im.beginUpdate();
                    setInfoText("Calculating clusters");
                    for (int i = 0; i < layerCount; i++) {
                        List subRootList = plotAxisLayerPanel.getMainLayer(i).getRootList();
                        for (int j = 0; j < subRootList.size(); j++) {
                            ZoneLeaf zl = (ZoneLeaf) subRootList.get(j);
                            double x = zl.getValue((byte) 0);
                            double y = zl.getValue((byte) 1);
                            // Same mapping as the first pass, so each point lands in the cell it
                            // marked: with a data min of 0 and a span of 10, x = 4 gives 4 / 10 *
                            // 250 = 100, and x = 10 gives 250, which is kept to 249.
                            int xIndex = Math.min(249, (int) ((x - xRange.getDataMin()) / xRange.getDataAbs() * 250));
                            int yIndex = Math.min(249, (int) ((y - yRange.getDataMin()) / yRange.getDataAbs() * 250));
                            int value = ids[yIndex][xIndex];
                            // Points whose cell holds no object get no value set in the new
                            // category.
                            if (value > 0) {
                                int rowIndex = zl.getPrimaryIndex();
                                String text = String.valueOf(value);
                                // The object id as text is the class key: a negative index means
                                // it is not yet a class, so each distinct id is added once, in the
                                // order points first reach it.
                                short index = classTypes.getTypeDescriptionIndex(text);
                                if (index < 0) {
                                    index = classTypes.addString(text);
                                }
                                im.setValueShort(rowIndex, index);
                            }
                        }
                    }
                    // Generate automatic names
                    int size = classTypes.size();
                    for (int i = 1; i < size; i++) {
                        classTypes.setTypeDescription(i, "Cluster " + i);
                    }
                    im.endUpdate();

                    // updateClasses and the event with code 0 publish the new category before the
                    // plot is switched to color by it; a color legend is added only when the
                    // legend list exists and is empty.
                    newCat.updateClasses();
                    obsDataInfo.triggerEvent(new DataInfoEvent(obsDataInfo, (byte) 0, newCat));
                    axisPlot.setSettingBoxOption((byte) 3, new Object[]{"category", newCat.toString()});
                    if (axisPlot.getLegends() != null && axisPlot.getLegends().isEmpty()) {
                        axisPlot.addLegend(new Object[]{"color"});
                    }
                } catch (Exception ex) {
                    ErrorHandler.logAndReportException(ex);
                }
                return null;
            }
        }.invokeLater();
    }
    
    /**
     * Identify objects in binary image
     * 
     * @param mi binary matrix
     * @param prop properties of parameters for identifying objects
     * @return list of objects
     * @throws Exception
     */
    private static LinkedList<IdentifiedObject> identifyBlobsDistance(MatrixInterface mi, Properties prop) throws Exception {
        // Map parameters
        double ratio = 0.2;
        // Keys missing from prop keep the defaults, ratio 0.2 and minArea 0; values that are
        // present are parsed by ScriptHelper as a double and an int.
        if (ScriptHelper.hasKey(prop, "ratio")) {
            ratio = ScriptHelper.getPropertyDouble(prop, "ratio");
        }
        int minArea = 0;
        if (ScriptHelper.hasKey(prop, "minarea")) {
            minArea = ScriptHelper.getPropertyInt(prop, "minarea");
        }
        // Identify objects
        return ObjectIdentificationHelper.identifyBlobsDistance(mi, ratio, minArea);
    }

    @Override
    public boolean supportParam(Object[] params) {
        // Accepts only with a Telsatia license and a single FloatWindow whose parent is a
        // Scatter2D plotting an AbstractDataMatrix; the result is then that matrix's isFoldable,
        // and every other case gives false. The license check runs first, so without a license
        // params is never inspected.
        if (RegisterKeyManager.isTelsatiaLicense() && params.length == 1 && params[0] instanceof FloatWindow) {
            DataTreeInterface dti = ((DataTreeInterface) params[0]).getTreeParent();
            if (dti instanceof Scatter2D) {
                Scatter2D sc = (Scatter2D) dti;
                dti = sc.getPlotInit().getDataTreeInterface();
                if (dti instanceof AbstractDataMatrix) {
                    return ((AbstractDataMatrix) dti).isFoldable();
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Create category from clusters";
    }

}
