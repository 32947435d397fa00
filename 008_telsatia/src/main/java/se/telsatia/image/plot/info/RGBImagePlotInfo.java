/*
 * Builds an RGB image plot by turning up to three folds of an unfolded matrix into the red, green
 * and blue layers of one RgbImagePlot. createInit marks the init as folded and turns automatic
 * layer creation off, and createWindow then adds the layers itself. It takes band indices from the
 * default bands of the case's original LayerMatrix when the data traces back to the original data,
 * and otherwise uses folds 0, 1 and 2. supportData excludes matrices whose tree parent is a
 * LayerMatrix and the matrices named "ObsDMX" and "ObsDMY".
 */
package se.telsatia.image.plot.info;

import javax.swing.ImageIcon;

import se.telsatia.image.plot.RgbImagePlot;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class RGBImagePlotInfo extends AbstractAxisPlotInfo {

    private static ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/rgbimageplot.gif"));

    @Override
    public boolean doFold() {
        return true;
    }

    @Override
    public int getAxisNumber() {
        return 0;
    }

    @Override
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    @Override
    public String getWizardInfo() {
        return "Creates an RGB Image plot from the selected data.";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        String namedti = String.valueOf(dti);
        // String.valueOf turns a null item into "null", which matches neither excluded name.
        return super.supportData(dti) && dti instanceof AbstractDataMatrix && ((AbstractDataMatrix) dti).isUnFolded()
                && !(dti.getTreeParent() instanceof LayerMatrix) && !namedti.equals("ObsDMX") && !namedti.equals("ObsDMY");
    }
    
    @Override
    public String toString() {
        return "RGB Image";
    }

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        AbstractDataMatrix edtiorg = (AbstractDataMatrix) init.getDataTreeInterface();
        if (edtiorg == null) {
            return null;
        } else {
            // A fold view is unwrapped to the matrix it refers to, so the new FoldMatrix layers
            // are built over that matrix rather than over another fold.
            if (edtiorg instanceof FoldMatrix) {
                edtiorg = ((FoldMatrix) edtiorg).getReferencedMatrix();
            }
            int ai[] = null;
            Case case1 = edtiorg.getCase();
            AbstractDataMatrix tobj = edtiorg;
            // tobj only decides whether default bands apply; edtiorg remains the matrix that the
            // layers fold.
            if (edtiorg instanceof ReferenceMatrix) {
                tobj = ((ReferenceMatrix) edtiorg).getRootReferencedMatrix();
            }
            // Default bands apply only when the case's original matrix is a LayerMatrix and the
            // data is an MVmatrix or an original matrix, as traced through any reference chain.
            if (case1 != null && case1.getOriginalMatrix() instanceof LayerMatrix && (tobj instanceof MVmatrix || tobj.isOrigMatrix())) {
                ai = ((LayerMatrix) case1.getOriginalMatrix()).getDefaultBand();
            }
            final PlotInit init1 = (PlotInit) init;
            // Swap between the two image plot types
            if (init1.plotType == 1) {
                init1.plotType = 2;
            } else if (init1.plotType == 2) {
                init1.plotType = 1;
            }
            // When createclassby is 0, color type 11 is forced, the same type each channel layer
            // gets below.
            if (init1.createclassby == 0) {
                init1.ccolortype = 11;
            }
            RgbImagePlot rgbimageplot = new RgbImagePlot((Plot_GUI) gui, init1);
            applySettings(rgbimageplot);
            rgbimageplot.getAxisPlot().setKeepAspectRatio(true);
            final int plotType = init1.plotType;
            final PlotAxisLayerPanel panel = (PlotAxisLayerPanel) rgbimageplot.getSettingsPanel();
            // One layer per RGB channel, at most three: a fold size of 2 gives only red and green,
            // and a fold size of 0 gives a plot with no layers.
            final int layermax = Math.min(edtiorg.getFoldsize(), 3);
            for (int i = 0; i < layermax; i++) {
                FoldMatrix foldMatrix = new FoldMatrix(edtiorg, init1.rotateFold());
                // When the default band array is shorter than the layer count, the remaining
                // layers fall back to fold i; bands {5} give folds 5, 1 and 2.
                if (ai != null && i < ai.length) {
                    foldMatrix.setFold(ai[i]);
                } else {
                    foldMatrix.setFold(i);
                }
                PlotInit pinit2 = new PlotInit(foldMatrix);
                pinit2.plotType = plotType;
                pinit2.filterRoot = foldMatrix;
                pinit2.ccolortype = 11;
                // Layer i gets the color index and name for position i, so the loop order fixes
                // which fold is shown as red, green or blue.
                pinit2.ccolorindex = Plot_GUI.getCsh().getRgbIndex(i);
                panel.addLayer(true, pinit2, foldMatrix.getFoldInfo(), false).setLayerName(Plot_GUI.RGB_NAMES[i]);
            }
            return rgbimageplot;
        }
    }

    @Override
    protected AbstractInit createInit(DataTreeInterface dti) {
        PlotInit pinit = (PlotInit) super.createInit(dti);
        pinit.title = "RGB Image ($matrix)";
        // Automatic layer creation is off because createWindow adds the channel layers itself.
        pinit.autoCreateLayer = false;
        pinit.dofold = true;
        return pinit;
    }
}
