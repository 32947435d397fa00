/*
 * Initialises the application for the Breeze product behind the licence check, creates the Explore
 * project as an entry tab does, and builds a spectral plot of the project's default xtraining data
 * through the script commands. After the plot is marked created and its vector line gets width 4,
 * the test checks that the plot's layer at 1 is a QuickSpectralLayer.
 */
package se.telsatia.breeze.frontend.common.entry;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.visualization.AbstractVisualizationPanel;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * The analysis project of an Analyzer page: the Explore tab's spectral plot is built on it as
 * PlotViewPanel and the spectral view's plotSetup build it.
 */
public class EntryTabPanelTest extends AbstractStartTest {

    @Test
    public void exploreSpectralPlotIsBuiltOnThePagesProject() {
        // This runs before anything else, so the project and plot are created in an application
        // set up for the Breeze product.
        initForBreezeBehindLicenceCheck(Product.Breeze);
        Project_GUI project = EntryTabPanel.createEvinceProject("Explore", null);

        // The case and its default Spectral matrix come from the same project that the plot is
        // created on.
        Case caze = AbstractVisualizationPanel.createCase(project);
        AbstractDataMatrix matrix = (AbstractDataMatrix) VisualizationDataHelper.createDefaultData(caze, "xtraining", "Spectral");
        AbstractPlotLayout plot = (AbstractPlotLayout) EvinceScriptCommands.createPlot(project, BreezeProgressManager.createEmpty(), "Spectral", matrix, null, new Properties());
        // The plot is marked created in the project's plot GUI before the line is changed, and the
        // layer is checked only after both steps.
        plot.setCreated(project.getPlot_GUI(), false);
        Properties width = new Properties();
        width.put("width", "4");
        plot.setLine("vector", width);

        assertTrue(plot.getLayer(1d) instanceof QuickSpectralLayer);
    }
}
