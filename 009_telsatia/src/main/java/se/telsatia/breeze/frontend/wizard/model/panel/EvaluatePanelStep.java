/*
 * A wizard step for evaluating a fitted model, laid out as a grid of views with a settings panel
 * on the right. It holds a tabbed observed-versus-calculated scatter, an overview plot of
 * cumulative Q2/R2 over all Y, and a per-variable overview. Every tab shows the same scatter
 * instance, and the selected tab index sets which model variable that scatter plots. Tabs are
 * rebuilt from the model's variables each time the step is entered. For classification methods,
 * cut-off input fields are added, and showEntry fills them from the model's critical values.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Color;
import java.util.Properties;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class EvaluatePanelStep extends ViewContainer implements WizardStep {
    /**
     * A single plot instance placed in every tab; only its variable index changes when the tab
     * changes.
     */
    private final ModelYcalcPlot modelYcalcPlot;
    private final PlotViewPanel overviewPanel;
    /**
     * Created in the constructor and never reassigned, so enterStep can use it without a null
     * check.
     */
    private TabViewContainer tabViewContainer = null;
    private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();

    private final Model.ModelWithSample model;
    private final ViewClass viewClass;
    private final InteractionPreviewPanel previewPanel;
    private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
    /**
     * Always constructed and always updated in showEntry, but its fields are added to the settings
     * panel only for classification methods.
     */
    private final ModelCutOff modelCutOff = new ModelCutOff();

    public EvaluatePanelStep(BreezeMainPanel mainpanel, Analyse analyse, PPClass ppc, Model.ModelWithSample model) {
        super(mainpanel, false);

        this.model = model;
        viewClass = new ViewClass("Evaluate", "Evaluate model statistics", this, ppc);
        //The same plot is shown for every model variable, the selected tab decides the variable
        modelYcalcPlot = new ModelYcalcPlot(mainpanel, analyse, model);

        // Tab indices are zero-based while the plot's variable is one-based, so the second tab
        // (index 1) selects variable 2. The variable is set before the parent call so the refresh
        // it triggers uses the new index.
        tabViewContainer = new TabViewContainer(mainpanel) {
            @Override
            public void updateSelected(ViewClass viewClass) {
                modelYcalcPlot.setVariable(getSelectedTabIndex() + 1);
                super.updateSelected(viewClass);
            }
        };
        this.addViewPanel(tabViewContainer, 0, 0, 1, 2);
        // A placeholder tab; enterStep clears the tabs and adds one per model variable.
        tabViewContainer.addTab(modelYcalcPlot);

        ModelButtonHelper.addTools(this, this.settingsPanel);
        DefaultSettingsPanel.SectionPanel modelPanel;
        modelPanel = settingsPanel.addSection("Include / Exclude");
        modelPanel.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainpanel, modelYcalcPlot));
        modelPanel.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainpanel, modelYcalcPlot));
        modelPanel.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainpanel, modelYcalcPlot));
        // The component section lives inside the same settings panel and is refreshed from the
        // overview plot's postSetup below.
        componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);

        overviewPanel = new PlotViewPanel(mainpanel, "Overview (Total for all Y)", "Column",
                new String[]{"model_q2y_cum", "model_r2y_cum"}) {
            @Override
            public void plotSetup(AbstractPlotLayout plotlayout) {
                super.plotSetup(plotlayout);
                // Layers 1 and 2 get spread colours 0 and 2, the same pairing
                // VariableOverviewPanel uses, so both overviews colour their two series alike.
                plotlayout.getLayer(1).setColor("fixed", RtPerfectSpread.generateColor(0));
                plotlayout.getLayer(2).setColor("fixed", RtPerfectSpread.generateColor(2));
                plotlayout.addLegend("color", "right");
            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout plotlayout) {
                super.postSetup(progress, plotlayout);
                //Update the component information in the settings panel
                componentSectionPanel.updateComponents();
            }

            @Override
            public boolean hasInteraction(boolean soft) {
                // Returning false disables interaction for the overview panel.
                return false;
            }
        };
        addViewPanel(overviewPanel, 1, 0, 1, 1);
        // This has to run after overviewPanel is created, because initiate is given that panel.
        componentSectionPanel.initiate(mainpanel, overviewPanel);
        VariableOverviewPanel varianceOverviewPanel = new VariableOverviewPanel(mainpanel);
        addViewPanel(varianceOverviewPanel, 1, 1, 1, 1);
        // The preview is built on the analysis workflow and this model. Its interaction is enabled
        // again in enterStep after the segmentation is set.
        previewPanel = new InteractionPreviewPanel(analyse.getWorkflow(), model);
        setLeftSettingsPanel(previewPanel);
        previewPanel.enableInteraction(mainpanel);
        if (analyse.getModelMethod().isClassification()) {
            // The callback does nothing, so editing a cut-off only writes the new numbers into the
            // CriticalValues object last passed to update.
            modelCutOff.addModelSettings(settingsPanel, value -> {
            }, true, true, "Confidence Level");
        }

    }

    @Override
    public void showEntry(Object progress, Object context) {
        super.showEntry(progress, context);
        // This loads the model's critical values into the cut-off fields. onChange reads that
        // object, so update must run before a field change fires.
        modelCutOff.update(model.getCriticalValues());
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel panel) {
        return settingsPanel;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Holds the low and high cut-off fields, which show 0.5 and 1.5 until update supplies the real
     * values. It also keeps the CriticalValues object that edits are written into.
     */
    public static class ModelCutOff {
        private final BreezeInputField.Number lowCutOffInputField = new BreezeInputField.Number("Low", 0.5, "");
        private final BreezeInputField.Number highCutOffInputField = new BreezeInputField.Number("High", 1.5, "");
        private ModelProperties.CriticalValues criticalValues;

        public void addModelSettings(DefaultSettingsPanel settingsPanel,
                                     ModelCutOffCallback modelCallback,
                                     boolean includeCorrectByDefaultCutOff,
                                     boolean optimalEnabled,
                                     String text) {
            // Creates a section titled by text and delegates to the section overload. The two
            // boolean parameters other than includeCorrectByDefaultCutOff are not passed on.
            DefaultSettingsPanel.SectionPanel panel = settingsPanel.addSection(text);
            addModelSettings(panel, modelCallback, includeCorrectByDefaultCutOff);
        }

        public void addModelSettings(DefaultSettingsPanel.SectionPanel modelPanel,
                                     ModelCutOffCallback modelCallback,
                                     boolean includeCorrectByDefaultCutOff) {
            modelPanel.addComponentVertical(lowCutOffInputField);
            modelPanel.addComponentVertical(highCutOffInputField);
            // Each call adds another listener to each field, so calling this twice on one instance
            // makes every change run the callback twice.
            lowCutOffInputField.addChangeListener(e -> onChange(modelCallback));
            highCutOffInputField.addChangeListener(e -> onChange(modelCallback));
        }

        /**
         * Copies both field values into the held CriticalValues and hands that same object to the
         * callback. It fails if update has not set criticalValues yet.
         */
        private void onChange(ModelCutOffCallback onChange) {
            criticalValues.setCutOffLow(lowCutOffInputField.getNumber());
            criticalValues.setCutOffHigh(highCutOffInputField.getNumber());
            onChange.onChange(criticalValues);
        }

        public void update(ModelProperties.CriticalValues criticalValues) {
            this.criticalValues = criticalValues;
            lowCutOffInputField.setValue(criticalValues.getCutOffLow());
            highCutOffInputField.setValue(criticalValues.getCutOffHigh());
            // The high field is hidden when the critical values do not support a high cut-off, but
            // its value is still written back on change.
            highCutOffInputField.setVisible(criticalValues.supportHighCutOff());
        }

        public ModelProperties.CriticalValues getCriticalValues() {
            return criticalValues;
        }

        public interface ModelCutOffCallback {
            void onChange(ModelProperties.CriticalValues criticalValues);
        }
    }

    /**
     * Plots the cumulative Q2 and R2 for each variable, with the same colours and legend placement
     * as the overview.
     */
    public static class VariableOverviewPanel extends PlotViewPanel {
        public VariableOverviewPanel(BreezeMainPanel mainPanel) {
            super(mainPanel,
                    "Variable overview",
                    "Column",
                    new String[]{"model_q2y_var_cum", "model_r2y_var_cum"});
        }

        @Override
        public void plotSetup(AbstractPlotLayout plotlayout) {
            super.plotSetup(plotlayout);
            plotlayout.getLayer(1).setColor("fixed", RtPerfectSpread.generateColor(0));
            plotlayout.getLayer(2).setColor("fixed", RtPerfectSpread.generateColor(2));
            plotlayout.addLegend("color", "right");
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout plotlayout) {
            // Assumes the plot's data tree is a data matrix, and looks for the owning model as
            // that matrix's grandparent.
            AbstractDataMatrix dataMatrix = (AbstractDataMatrix) plotlayout.getPlotInit().getDataTreeInterface();
            if (dataMatrix.getTreeParent().getTreeParent() instanceof AbstractModel model) {
                if (model.getDataSet() != null) {
                    double nrComponents = model.getComponentsInt();
                    // The component count selects the Y value column, just as ModelYcalcPlot
                    // selects a column by number. With 3 components this is column 3, the last
                    // component. Unlike the overview panel, this override does not call
                    // super.postSetup.
                    plotlayout.setDataRange("Y", "value", nrComponents);
                }
            }
        }

        public boolean hasInteraction(boolean soft) {
            return false;
        }
    }

    public abstract static class ModelPlot extends PlotViewPanel {
        protected final Model model;
        /**
         * Kept so each postSetup can remove the previous legend before adding a new one; otherwise
         * repeated setups would stack legends.
         */
        private LegendWindow legend;

        public ModelPlot(PPEntryMainInterface mainpanel, String name, String plotmethod,
                         String variables[],
                         Analyse analyse,
                         Model model) {
            super(mainpanel, name, plotmethod, variables, analyse);
            this.model = model;
        }

        @Override
        public void plotSetup(AbstractPlotLayout plotlayout) {
            // Replaces the parent setup completely and only fixes the point size at 5.
            plotlayout.setSize("fixed", 5);
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout plotlayout) {
            super.postSetup(progress, plotlayout);
            if (plotlayout != null) {
                if (legend != null) {
                    plotlayout.removeArea(legend);
                    legend = null;
                }
                // Classification gets a legend for the train layer coloured by category. Otherwise
                // a layer legend is added only when the test layer exists and has visible objects,
                // so an empty test set shows no legend.
                if (isClassification()) {
                    AbstractAxisLayer trainLayer = getTrainLayer(plotlayout);
                    legend = plotlayout.addLegend(trainLayer, "color", "right");
                }
                else {
                    AbstractAxisLayer testLayer = getTestLayer(plotlayout);
                    if (testLayer != null && testLayer.getNrVisibleObjects() > 0) {
                        legend = plotlayout.addLegend(testLayer, "layer", "right");
                    }
                }
            }
        }

        /**
         * Layer order is worked out from layer 1's text. If it contains "pred", layer 2 is taken
         * as train and layer 1 as test; otherwise it is the other way round, as getTestLayer
         * mirrors.
         */
        private AbstractAxisLayer getTrainLayer(AbstractPlotLayout plotlayout) {
            AbstractAxisLayer layer = plotlayout.getLayer(1);
            if (layer != null && layer.toString().contains("pred")) {
                return plotlayout.getLayer(2);
            }
            else {
                return layer;
            }
        }

        private AbstractAxisLayer getTestLayer(AbstractPlotLayout plotlayout) {
            AbstractAxisLayer layer = plotlayout.getLayer(1);
            if (layer != null && layer.toString().contains("pred")) {
                return layer;
            }
            else {
                return plotlayout.getLayer(2);
            }
        }

        public boolean isClassification() {
            // False when no analysis is attached, so plots without one always use fixed colours.
            return getAnalyse() != null && getAnalyse().getModelMethod().isClassification();
        }

        public CategoryFactor getCategoryFactor() {
            // A classification model's own factor is preferred over the analysis-wide category
            // factor.
            if (model instanceof ClassificationModel cm) {
                return cm.getFactor();
            }
            return getAnalyse().getCategoryFactor();
        }

        /**
         * Colours by the named category factor only for classification with a factor present.
         * Every other case falls back to the given fixed colour.
         */
        protected void setColor(AbstractAxisLayer layer, Color color) {
            if (isClassification()) {
                CategoryFactor factor = getCategoryFactor();
                if (factor != null) {
                    layer.setColor("category", factor.getName());
                }
                else {
                    layer.setColor("fixed", color);
                }
            }
            else {
                layer.setColor("fixed", color);
            }
        }
    }

    public static class ModelYcalcPlot extends ModelPlot {
        /**
         * The one-based index of the model variable being plotted; tab selection sets it.
         */
        private int variable = 1;

        public ModelYcalcPlot(PPEntryMainInterface mainpanel, Analyse analyse, Model model) {
            super(mainpanel, "Observed vs Calculated", "Scatter2D", new String[]{"model_ypred", "model_ycalc"}, analyse, model);
        }

        @Override
        public void plotSetup(AbstractPlotLayout plotlayout) {
            super.plotSetup(plotlayout);
            ((FloatWindowScatter) plotlayout.getMainWindow()).setPaintReverse(false);
            setAnalyse(getAnalyse());
            plotlayout.getLayer(1).setShowLayerDescription(false);
            // These names label the layers in the layer legend that ModelPlot adds for
            // non-classification models.
            plotlayout.getLayer(1).setLayerName("Train");
            plotlayout.getLayer(2).setLayerName("Test");
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout plotlayout) {
            super.postSetup(progress, plotlayout);
            AbstractModel model = getModel();
            if (model != null) {
                DataSet dataset = model.getDataSet();
                if (dataset != null) {
                    // Matrices 2 and 3 of the model's dataset feed the train and test layers
                    // below.
                    AbstractDataMatrix derivedTrain = dataset.getMatrix(2);
                    AbstractDataMatrix derivedTest = dataset.getMatrix(3);
                    double nrComponents = model.getComponentsInt();
                    // The variable count K is read from the train matrix and used as the column
                    // stride per component.
                    int nrVariables = derivedTrain.getK();
                    //Column of the selected variable for the last component
                    plotlayout.setDataRange("x", "value", (nrComponents - 1) * nrVariables + variable);
                    AbstractAxisLayer layer = plotlayout.getLayer(1);
                    if (layer != null) {
                        // In the derived matrices the variable index is used directly as the y
                        // column, with no component offset.
                        layer.setDataRange("y", "value", derivedTrain, (double) variable);
                        setColor(layer, RtPerfectSpread.generateColor(0));
                        Properties prop = new Properties();
                        prop.put("showstatistics", "true");
                        // Linear regression statistics are attached only to the train layer.
                        layer.setStatistics("linearregression", prop);
                    }
                    layer = plotlayout.getLayer(2);
                    if (layer != null) {
                        layer.setDataRange("y", "value", derivedTest, (double) variable);
                        setColor(layer, RtPerfectSpread.generateColor(1));
                        // Test points are drawn as hollow circles in a second colour so they stand
                        // apart from train points.
                        layer.setShape("fixed", "hollowcircle");
                    }
                }
            }
        }

        public void setVariable(int variable) {
            this.variable = variable;
        }

        @Override
        protected boolean supportChange() {
            // Returning false turns off change support for this plot.
            return false;
        }
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        // The segmentation is refreshed on every entry because the model's segmentation level may
        // differ from the last visit.
        previewPanel.setSegmentationLevel(model.getSegmentationLevel(), model.getSegmentationHashId());
        previewPanel.enableInteraction(mainpanel);
        // Tabs are rebuilt in the order of the model's variables. That order fixes the mapping
        // from tab index to the one-based variable number used in updateSelected.
        tabViewContainer.clearTabs();
        for (String text : model.getModelVariables()) {
            tabViewContainer.addTab(text, modelYcalcPlot);
        }
        // The selection of the first tab, which maps to variable 1, is deferred to a later
        // event-dispatch pass, after the rebuilt tabs have been processed.
        SwingUtilities.invokeLater(() -> {
            tabViewContainer.setSelectedTab(0, 0);
        });
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callback, boolean forward) {
        // Going back only resets the callback's text. Leaving always returns Ok, so this step
        // never blocks navigation.
        if (!forward) {
            callback.resetText();
        }
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
