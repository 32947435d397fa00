/*
 * Lays out statistics plots for a model entry on one grid, with separate sets for PLS and PLS-DA,
 * sample PCA, SIMCA classification and curve separation models. Each panel is registered through
 * addViewPanel together with the model methods it serves. showEntry then shows only the panels
 * whose methods include the selected analysis' method and hands that analysis to plot panels once
 * content is ready. Grid cells overlap between sets because the method lists are disjoint, so at
 * most one set is visible. The Y-calc tab container and its plot are built in the PLS step of the
 * constructor and rebuilt per entry in showEntry, and the analyse field set there is read later by
 * the Coomans plot.
 */
package se.telsatia.breeze.frontend.main.model;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ExcludeOutlierPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.SampleOutlierPanelStep;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ModelStatisticsViewContainer extends ViewContainer {

    /**
     * One entry per registered panel, pairing it with the model methods it is shown for; showEntry
     * walks it in registration order.
     */
    private final List<VisualizationType> visualizations = new ArrayList<>();
    private Analyse analyse;
    /**
     * Shared by every Y-calc tab: switching tabs only changes which response variable this one
     * plot shows.
     */
    private EvaluatePanelStep.ModelYcalcPlot modelYcalcPlot;
    private TabViewContainer tabViewContainer;

    public ModelStatisticsViewContainer(BreezeProgress progress, EntryMainPanel mainPanel) {
        super(mainPanel, false);

        // The PLS set must be built here, since it creates tabViewContainer and modelYcalcPlot,
        // which showEntry dereferences.
        addPlsOverviewPlots(mainPanel, true);

        addPcaOverviewPlots();

        addSimcaOverviewPlots(mainPanel);

        addCurveSeparationOverviewPlots(mainPanel);

    }

    private void addPlsOverviewPlots(final EntryMainPanel mainPanel, final boolean showClasses) {
        PlotViewPanel varvspredicted = new ExcludeOutlierPanelStep.ScoreVariancePlot(mainPanel, null, null);
        varvspredicted.setName("statisticsscore2d");
        // PLS layout: column 0 holds this score plot over rows 0-1 and the Y-calc tabs over rows
        // 2-3. Column 1 holds the cumulative overview over rows 0-1, the variable overview in row
        // 2 and the distance plot in row 3.
        addViewPanel(varvspredicted, 0, 0, 1, 2, BasicAnalyse.ModelMethod.QuantificationPls, BasicAnalyse.ModelMethod.ClassificationPlsDa);

        modelYcalcPlot = new EvaluatePanelStep.ModelYcalcPlot(mainpanel, null, null);
        // Tab index is zero-based but the plot variable is one-based, so the first tab selects
        // variable 1 and the third selects variable 3.
        tabViewContainer = new TabViewContainer(mainpanel) {
            @Override
            public void updateSelected(ViewClass selectedObject) {
                modelYcalcPlot.setVariable(getSelectedTabIndex() + 1);
                super.updateSelected(selectedObject);
            }
        };
        addViewPanel(tabViewContainer, 0, 2, 1, 2, BasicAnalyse.ModelMethod.QuantificationPls, BasicAnalyse.ModelMethod.ClassificationPlsDa);
        // Initial tab; showEntry clears and rebuilds the tabs for each PLS entry while the
        // container is visible.
        tabViewContainer.addTab(modelYcalcPlot);

        PlotViewPanel cummulativePlot = new PlotViewPanel(mainpanel, "Overview (Total for all Y)", "Column", "model_q2y_cum", "model_r2y_cum") {
            @Override
            public void plotSetup(AbstractPlotLayout theplot) {
                super.plotSetup(theplot);
                // Layers 1 and 2 carry the two cumulative series and get distinct fixed colours
                // from spread indices 0 and 2, with a colour legend on the right.
                theplot.getLayer(1).setColor("fixed", RtPerfectSpread.generateColor(0));
                theplot.getLayer(2).setColor("fixed", RtPerfectSpread.generateColor(2));
                theplot.addLegend("color", "right");
            }
        };
        addViewPanel(cummulativePlot, 1, 0, 1, 2, BasicAnalyse.ModelMethod.QuantificationPls, BasicAnalyse.ModelMethod.ClassificationPlsDa);

        EvaluatePanelStep.VariableOverviewPanel variableOverviewPanel = new EvaluatePanelStep.VariableOverviewPanel(mainPanel);
        addViewPanel(variableOverviewPanel, 1, 2, 1, 1, BasicAnalyse.ModelMethod.QuantificationPls, BasicAnalyse.ModelMethod.ClassificationPlsDa);

        PlotViewPanel modelDistancePlot = new PlotViewPanel(mainPanel, "Distance to model in X", "Column", "model_obsdmx", "model_obsdmxpred") {
            @Override
            public void preSetup(BreezeProgressManager progress, AbstractPlotLayout theplot) {
                super.preSetup(progress, theplot);
                // Autorescale is set to 0 before setup; postSetup below then sets the axis bounds
                // itself.
                theplot.show("autorescale", 0.0);
            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout theplot) {
                super.postSetup(progress, theplot);
                setClassesColor(showClasses, theplot, mainPanel);

                theplot.setStatistics("dcrit");
                // The model is found as the tree parent of the plotted data matrix, and its
                // component count becomes the y data range value.
                AbstractModel model = (AbstractModel) ((AbstractDataMatrix) theplot.getPlotInit()
                                                                                   .getDataTreeInterface()).
                        getTreeParent();
                theplot.setDataRange("y", "value", (double) model.getComponentsInt());
                double[] minmaxX = ((AbstractAxisPlot) theplot.getMainWindow()).getMinmax(0, 0);
                double di = (minmaxX[1] - minmaxX[0]) * 0.1; // add 10% to range
                theplot.show("xmin", minmaxX[0] - di);
                theplot.show("xmax", minmaxX[1] + di);
                double[] minmaxY = ((AbstractAxisPlot) theplot.getMainWindow()).getMinmax(1, 0);
                // Worked example: y values from 1 to 11 give dj 1, so ymin is 0 and ymax is 12; if
                // the model uses Dcrit with DcritX 3, ymax becomes max(12, 3) * 2 = 24.
                double dj = (minmaxY[1] - minmaxY[0]) * 0.1; // add 10% to range
                double ymax = minmaxY[1] + dj;
                if (model.isUseDcrit()) ymax = Math.max(ymax, model.getDcritX()) * 2;
                theplot.show("ymin", minmaxY[0] - dj);
                theplot.show("ymax", ymax);
            }
        };
        addViewPanel(modelDistancePlot, 1, 3, 1, 1, BasicAnalyse.ModelMethod.QuantificationPls, BasicAnalyse.ModelMethod.ClassificationPlsDa);
    }

    private void addPcaOverviewPlots() {
        SampleOutlierPanelStep.DistanceToModelPlot distanceToModelPlot = new SampleOutlierPanelStep.DistanceToModelPlot(mainpanel, "Histogram", false);
        // PCA layout: the distance histogram and the Hotelling plot share column 0 in rows 0 and
        // 1, and the spectra contour spans both rows in column 1.
        addViewPanel(distanceToModelPlot, 0, 0, 1, 1, BasicAnalyse.ModelMethod.SamplePca);

        SampleOutlierPanelStep.TpredHotellingPlot tpredHotellingPlot = new SampleOutlierPanelStep.TpredHotellingPlot(mainpanel, false);
        addViewPanel(tpredHotellingPlot, 0, 1, 1, 1, BasicAnalyse.ModelMethod.SamplePca);

        final Properties correctColors = new Properties();
        correctColors.setProperty("colorscheme", "[custom]");
        correctColors.setProperty("colors", "2");
        correctColors.setProperty("color1", "rgba(255,255,255,1)");
        correctColors.setProperty("color2", "rgba(0,0,0,0.01)");
        PlotViewPanel spectraPlot = new PlotViewPanel(mainpanel, "Measurements", "Contour2D", "xtr", "xtr", "xtr") {

            @Override
            public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout plotLayout) {
                int[] defaults = calculateDefaultBand(plotLayout.getPlotInit().getMatrix(0).getK());
                // With k below 3, defaults has fewer than three entries and only that many RGB
                // layers are set up.
                for (int i = 0; i < defaults.length; i++) {
                    // Layers are numbered from 1, so band i drives layer i+1 with RGB channel i
                    // for its name and colour scheme and defaults[i] as its data range.
                    // forcereflectance follows whether the data is absorbance.
                    AbstractAxisLayer layer = plotLayout.getLayer(i + 1d);
                    layer.getPlotInit().ccolorindex = Plot_GUI.getCsh().getRgbIndex(i);
                    layer.setLayerName(Plot_GUI.RGB_NAMES[i]);
                    Properties layerColor = new Properties();
                    layerColor.setProperty("colorscheme", Plot_GUI.RGB_NAMES[i]);
                    layerColor.put("forcereflectance", String.valueOf(plotLayout.isAbsorbanceData()));
                    layer.setColor("amplitude", layerColor);
                    layer.setDataRange("range", "matrix", (double) defaults[i], layerColor);
                }

            }

            // Example: k = 100 gives step 25 and bands 25, 50, 75; k = 11 gives step 2 and bands
            // 2, 4, 6; k = 8 gives 0, 1, 2; k = 2 gives 0, 1.
            private int[] calculateDefaultBand(int k) {
                int[] out = new int[Math.min(k, 3)]; // bands at the quarter points, or the first bands when there are 10 or fewer
                for (int i = 0; i < out.length; i++)
                    if (k > 10) {
                        int toCalc = k / 4;
                        out[i] = toCalc * i + toCalc;
                    } else out[i] = i;
                return out;
            }

            // The contour view reports no change support, and no interaction whatever the sync
            // flag.
            @Override
            public boolean supportChange() {
                return false;
            }

            @Override
            public boolean hasInteraction(boolean sync) {
                return false;
            }
        };
        addViewPanel(spectraPlot, 1, 0, 1, 2, BasicAnalyse.ModelMethod.SamplePca);
    }

    private void addSimcaOverviewPlots(final EntryMainPanel mainPanel) {
        PlotViewPanel coomansPlot = new PlotViewPanel(mainPanel, "Coomans plot", "Scatter2D", "model_obsdmx", "model_predicteddistancetomodel") {

            @Override
            public void plotSetup(AbstractPlotLayout plotlayout) {
                super.plotSetup(plotlayout);
                // Layer 2 carries the legend and later the Coomans statistics lines; layer 1 is
                // drawn with hollow circles.
                AbstractAxisLayer layer2 = plotlayout.getLayer(2);
                plotlayout.addLegend(layer2, "color", "right");
                AbstractAxisLayer layer1 = plotlayout.getLayer(1);
                layer1.setShape("fixed", "hollowcircle");
            }

            @Override
            public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout plotLayout) {
                super.postSetup(progressManager, plotLayout);
                Properties theolines_props = new Properties();
                theolines_props.put("editable", Boolean.toString(false));
                AbstractAxisLayer layer2 = plotLayout.getLayer(2);
                // The Coomans lines are marked not editable.
                layer2.setStatistics("coomans", theolines_props);

                // Relies on showEntry having stored an analysis with a category factor before
                // setup. Points are coloured by that factor's name, with x and y data ranges 1 and
                // 2.
                plotLayout.setColor("category", ModelStatisticsViewContainer.this.analyse.getCategoryFactor().getName());
                plotLayout.setDataRange("x", "value", 1.0);
                plotLayout.setDataRange("y", "value", 2.0);
            }
        };
        addViewPanel(coomansPlot, 0, 0, 1, 1, BasicAnalyse.ModelMethod.SimcaClassification);
    }

    private void addCurveSeparationOverviewPlots(EntryMainPanel mainPanel) {
        CurveSeparationPanelStep.CurveSeparationScatterPlot curveScatterPlot = new CurveSeparationPanelStep.CurveSeparationScatterPlot(mainPanel, false, null, true);
        // Curve separation shows this single scatter plot in cell 0,0.
        addViewPanel(curveScatterPlot, 0, 0, 1, 1, BasicAnalyse.ModelMethod.ClassificationCurveSeparation);
    }

    /**
     * Registers the panel in the base grid and records the methods it belongs to; a panel given no
     * methods is hidden on every showEntry.
     */
    public void addViewPanel(Component viewPanel, int gridX, int gridY, int gridWidth, int gridHeight, BasicAnalyse.ModelMethod ... modelType)
    {
        super.addViewPanel(viewPanel, gridX, gridY, gridWidth, gridHeight);
        visualizations.add(new VisualizationType(viewPanel, modelType));
    }

    /**
     * Acts only when showClasses is true, and uses the main panel's selected entry rather than the
     * analyse field. A PLS-DA selection colours points by its first category factor.
     */
    public void setClassesColor(boolean showClasses, AbstractPlotLayout theplot, EntryMainPanel mainPanel) {
        if (showClasses) {
            Analyse analyse = (Analyse) mainPanel.getSelectedEntry();
            if (analyse != null && analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.ClassificationPlsDa))
                theplot.setColor("category", analyse.getCategoryFactors().get(0).toString());
            else { // Fall back on fixed colors when the model is not PLS-DA
                theplot.getLayer(2).setColor("fixed", RtPerfectSpread.generateColor(0));
                theplot.getLayer(1).setColor("fixed", RtPerfectSpread.generateColor(1));
            }
        }
    }

    @Override
    public void showEntry(Object selectedEntry, Object contentEvent) {
        // A null entry gives a null method, which no registered panel lists, so every panel is
        // hidden.
        analyse = (Analyse) selectedEntry;
        BasicAnalyse.ModelMethod modelType = analyse != null ? analyse.getModelMethod() : null;
        // Visibility is set here, before the check below, so tabViewContainer is visible only for
        // PLS and PLS-DA analyses.
        for (VisualizationType visualizationType : visualizations) visualizationType.setAnalyseAndShowIfSupported(analyse, modelType);

        if (tabViewContainer.isVisible()) // Only update tabs when visible
        {
            // The rebuild waits until content is ready and then runs on the Swing event thread
            // through invokeLater.
            onContentReady(() -> SwingUtilities.invokeLater(() -> {
                tabViewContainer.clearTabs();
                modelYcalcPlot.setAnalyse(analyse);
                // Classification models get one tab per included class, skipping the no-class
                // entry; other models get one tab per factor in factor-list order, so tab i maps
                // to variable i+1 through updateSelected.
                if (analyse.getModelMethod().isClassification()) {
                    CategoryFactor catfactor = analyse.getCategoryFactor();
                    if (catfactor != null) {
                        for (CatClass catClass : catfactor.getClasses()) {
                            if (catClass.isIncluded() && !catClass.isNoClass())
                                tabViewContainer.addTab(catClass.getName(), modelYcalcPlot);
                        }
                    }
                } else {
                    for (Object factor : analyse.getFactorList())
                        tabViewContainer.addTab(((Factor) factor).getName(), modelYcalcPlot);
                }
                // Selection returns to the first tab after the rebuild.
                tabViewContainer.setSelectedTab(0, 0);
                tabViewContainer.repaint();
            }));
        }

        super.showEntry(selectedEntry, contentEvent);
    }

    /**
     * Pairs a panel with its model methods; the list is a fixed-size view over the varargs array.
     */
    private class VisualizationType {
        private final Component panel;
        private final List<BasicAnalyse.ModelMethod> modelTypes;

        public VisualizationType(final Component panel, final BasicAnalyse.ModelMethod... modelType) {
            this.panel = panel;
            this.modelTypes = Arrays.asList(modelType);
        }

        /**
         * Every registered panel is shown or hidden here. Only PlotViewPanel instances also get
         * the analysis, deferred through onContentReady, while other components are just toggled.
         */
        public void setAnalyseAndShowIfSupported(Analyse analyse, BasicAnalyse.ModelMethod modelType) {
            boolean show = modelTypes.contains(modelType);
            panel.setVisible(show);
            if (show && panel instanceof PlotViewPanel)
                onContentReady(() -> ((PlotViewPanel) panel).setAnalyse(analyse));
        }
    }
}
