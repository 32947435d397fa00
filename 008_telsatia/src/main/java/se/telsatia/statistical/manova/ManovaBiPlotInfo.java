/*
 * Builds a two-axis bi-plot window for a Manova result, started either from the Manova node itself
 * or from one matrix in its "Mean Score values" container. createWindow first finds the Manova and
 * the score matrix to show. It then builds a Scatter2DBiPlot on the "Loadings" matrix with
 * automatic layers turned off and adds three layers in order: the loadings, the "Scores" matrix
 * normalized against the loadings, and the chosen score matrix normalized the same way.
 * supportData accepts the same two kinds of node that createWindow handles, and getScript styles
 * one layer afterwards. Any exception during the build is reported and gives null instead of a
 * window.
 */
package se.telsatia.statistical.manova;

import javax.swing.ImageIcon;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.NormalizedModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.Scatter2DBiPlot;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

public class ManovaBiPlotInfo extends AbstractAxisPlotInfo {

    /**
     * Loaded once per class from images/biplot.gif, resolved relative to this class's package.
     */
    private static final ImageIcon wizardIcon = new ImageIcon(ManovaBiPlotInfo.class.getResource("images/biplot.gif"));

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI plotGUI, AbstractInit initData) {

        try {
            DataTreeInterface dataTreeInterface = initData.getDataTreeInterface();
            Manova manova = null;
            AbstractDataMatrix scores = null;
            // When the Manova itself is selected, the first matrix in its "Mean Score values"
            // container is shown. Otherwise the node is a matrix two levels below the Manova,
            // which is what supportData requires.
            if (dataTreeInterface instanceof Manova) {
                manova = (Manova) dataTreeInterface;
                scores = (AbstractDataMatrix) ((DataContainer) manova.get("Mean Score values")).getTreeNodeAt(0);
            } else {
                // Expects the parent to be the "Mean Score values" container and the grandparent
                // to be the Manova. Any other node fails the cast, and the catch below handles it.
                manova = (Manova) dataTreeInterface.getTreeParent().getTreeParent();
                scores = (AbstractDataMatrix) dataTreeInterface;
            }
            AbstractDataMatrix p = (AbstractDataMatrix) manova.get("Loadings");
            String p_name = p.toString();

            PlotInit init = new PlotInit(p);
            init.plotType = 1;
            // Leaves the plot without layers, so the three layers added below are the only ones it
            // shows.
            init.autoCreateLayer = false;
            init.title = "50-50 Manova - Normalized Bi-plot\n" + scores.toString();

            // The base window setup runs before the plot is constructed on the same GUI.
            super.createWindow(plotGUI, initData);

            Scatter2DBiPlot plot = new Scatter2DBiPlot((Plot_GUI) plotGUI, init);
            applySettings(plot);
            PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();

            layerPanel.setCreated(plotGUI, false);

            init.setAllMatrix(p);
            PlotInit init_p = new PlotInit(p);
            init_p.setAllMatrix(p);
            init_p.plotType = 1;
            init_p.filterRoot = manova;
            init_p.initshape = 0;
            // The three layers take colors 0, 1 and 2 of the same PerfectSpread sequence, so each
            // layer has its own entry in that sequence.
            init_p.initcolor = PerfectSpread.generateColor(0);
            init_p.description = 5;
            init_p.initsize = 5;
            // Layers are added in the order loadings, scores, chosen mean scores. getScript refers
            // to a layer by index, so changing this order changes which layer it recolors.
            layerPanel.addLayer(true, init_p, p_name);

            AbstractDataMatrix t = (AbstractDataMatrix) manova.get("Scores");
            // The raw scores are rescaled against the loadings so both share the plot's axes. The
            // derived matrix is hidden from the data tree but attached to the plot through
            // addTreeNode.
            NormalizedModelMatrix t_corrected = new NormalizedModelMatrix(t, p, false);
            t_corrected.setVisibleInTree(false);
            plot.addTreeNode(t_corrected);
            PlotInit init_t_corrected = new PlotInit(t_corrected);
            init_t_corrected.setAllMatrix(t_corrected);
            init_t_corrected.plotType = 1;
            init_t_corrected.filterRoot = manova;
            init_t_corrected.initshape = 0;
            init_t_corrected.initcolor = PerfectSpread.generateColor(1);
            init_t_corrected.initsize = 5;

            layerPanel.addLayer(true, init_t_corrected, "Scores");
            // The chosen mean score matrix gets the same normalization. Shape 5 and size 12,
            // against size 5 for the other layers, set it apart.
            NormalizedModelMatrix B_ny = new NormalizedModelMatrix(scores, p, false);
            B_ny.setVisibleInTree(false);
            plot.addTreeNode(B_ny);
            PlotInit init_scores = new PlotInit(B_ny);
            init_scores.setAllMatrix(B_ny);
            init_scores.plotType = 1;
            init_scores.filterRoot = manova;
            init_scores.initshape = 5;
            init_scores.initcolor = PerfectSpread.generateColor(2);
            init_scores.description = 5;
            init_scores.initsize = 12;
            layerPanel.addLayer(true, init_scores, scores.toString());
            return plot;
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
            return null;
        }
    }

    @Override
    public int getAxisNumber() {
        return 2;
    }

    @Override
    public String getScript() {
        StringBuilder script = new StringBuilder();
        script.append("layer = plot.getLayer(1);");
        script.append("layer.setColor(\"index\", {\"colorscheme=hsv\"});");
        script.append("plot.addLegend(\"color\", {\"title=Terms\"});");
        return script.toString();
    }

    @Override
    public ImageIcon getWizardImage() {
        return wizardIcon;
    }

    @Override
    public String getWizardInfo() {
        return "Creates a Bi-plot from the selected 50-50 Manova. "
                + "The Bi-plot shows normalized scores and loadings in the same plot";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        if (dti instanceof AbstractDataMatrix) {
            // A matrix qualifies only when its parent exists, is named exactly "Mean Score values"
            // and itself sits directly under a Manova.
            return dti.getTreeParent() != null && dti.getTreeParent().getTreeParent() instanceof Manova && dti.getTreeParent().toString().equals("Mean Score values");
        }
        return dti instanceof Manova;
    }

    @Override
    public String toString() {
        return "50-50 Manova - Bi-plot";
    }
}
