/*
 * Builds a wizard step for spotting and excluding outliers. It shows a two-dimensional score
 * scatter next to column plots: cumulative Q2Y/R2Y, distance to the model in X and in Y, and,
 * behind a feature flag, Hotelling T2. A right-hand settings panel holds include/exclude and
 * train/test buttons that act on the scatter, plus check boxes for critical limits that write into
 * the scatter's model and mark the main panel dirty. The constructor wires everything once.
 * showEntry syncs the check boxes from the model's critical values, and enterStep pushes the
 * model's segmentation into the preview.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Insets;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotSettingsPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ExcludeOutlierPanelStep extends ViewContainer implements WizardStep {

    /**
     * Shared centre of the step: the buttons, the component section, the plot-section editor and
     * getModel all read from this scatter.
     */
    private final ScoreVariancePlot scatterPanel;
    private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel(280, false);
    private final ViewClass viewClass;
    /**
     * Source of the critical-value flags read in showEntry and of the segmentation applied in
     * enterStep.
     */
    private final Model.ModelWithSample model;
    private final InteractionPreviewPanel previewPanel;
    /**
     * Both check boxes start unselected; showEntry sets their real state from the model's critical
     * values.
     */
    private final BreezeCheckBox enableDcritButton = new BreezeCheckBox("X Model Distance(Dcrit)", false);
    private final BreezeCheckBox enableHotellingT2Button = new BreezeCheckBox("Hotelling T2", false);
    /**
     * Refreshed from the overview plot's postSetup, so its component list follows the latest model
     * results.
     */
    private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
    private final PlotSettingsPanel.EditPlotSections editPlotSections;


    /**
     *
     * @param showClasses true if multiclasses with color, false when resetted.
     */
    public ExcludeOutlierPanelStep(final BreezeMainPanel mainPanel,
                                   final Analyse analyse,
                                   final boolean showClasses,
                                   final PPClass ppc,
                                   final Model.ModelWithSample model) {
        super(mainPanel, false);
        this.model = model;
        viewClass = new ViewClass("Model", "Exclude outliers", this, ppc);

        // Tools are added to the settings panel before any of the sections created below.
        ModelButtonHelper.addTools(this, settingsPanel);
        final DefaultSettingsPanel.SectionPanel panel = settingsPanel.addSection("Include / Exclude");

        // Created before the scatter exists, but initiated only after it, because initiate needs
        // the finished scatter panel.
        componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);
        scatterPanel = new ScoreVariancePlot(mainPanel, analyse, model);
        addViewPanel(scatterPanel, 0, 0, 1, 1);
        componentSectionPanel.initiate(mainpanel, scatterPanel);

        // Cell (0,1), under the scatter, with a 20-pixel left inset like every other column plot
        // here.
        addViewPanel(new PlotViewPanel(mainpanel, "Overview (Total for all Y)","Column", new String[]{"model_q2y_cum","model_r2y_cum"}) {

            @Override
            public void plotSetup(AbstractPlotLayout pl) {
                super.plotSetup(pl);
                // Layers 1.0 and 2.0 get fixed colours from palette indices 0 and 2, giving the
                // two series distinct colours.
                pl.getLayer(1.0).setColor(new Object[]{"fixed", RtPerfectSpread.generateColor(0)});
                pl.getLayer(2.0).setColor(new Object[]{"fixed", RtPerfectSpread.generateColor(2)});
                pl.addLegend(new Object[]{"color", "right"});
            }

            @Override
            public void postSetup(final BreezeProgressManager bpm, final AbstractPlotLayout pl) {
                componentSectionPanel.updateComponents();
            }

        }, 0,1,1,1, new Insets(0,20,0,0));

        addViewPanel(new PlotViewPanel(mainPanel, "Distance to model in X","Column", new String[]{"model_obsdmx","model_obsdmxpred"}) {

            @Override
            public void preSetup(BreezeProgressManager breezeProgressManager, AbstractPlotLayout at) {
                super.preSetup(breezeProgressManager, at);
                // A value of 0.0 turns off autorescale, so the manual axis limits set in postSetup
                // are kept.
                at.show("autorescale", 0.0);
            }

            @Override
            public void postSetup(final BreezeProgressManager bpm, final AbstractPlotLayout pl) {
                super.postSetup(bpm, pl);
                setClassesColor(showClasses, pl, mainPanel, model);

                //Add dcrit stats
                pl.setStatistics(new Object[]{"dcrit"});
                // The model is reached through the plot's data matrix and its tree parent, so it
                // is whatever model feeds this plot.
                final AbstractModel am = (AbstractModel)((AbstractDataMatrix)pl.getPlotInit().getDataTreeInterface()).getTreeParent();
                // Restricts the y data to the model's component count, so a 3-component model
                // shows the value 3.0 slice.
                pl.setDataRange(new Object[]{"y", "value", (double)am.getComponentsInt()});

                double[] xminmax = ((AbstractAxisPlot)pl.getMainWindow()).getMinmax(0, 0);
                // Pads the x axis by 10% on each side: x from 0 to 50 gives a margin of 5, so the
                // axis runs from -5 to 55.
                final double mrgnx = (xminmax[1] - xminmax[0]) * 0.1;

                pl.show("xmin", xminmax[0] - mrgnx);
                pl.show("xmax", xminmax[1] + mrgnx);
                double[] yminmax = ((AbstractAxisPlot)pl.getMainWindow()).getMinmax(1, 0);
                final double mrgny = (yminmax[1] - yminmax[0]) * 0.1;
                double ymax = yminmax[1] + mrgny;
                // With Dcrit on, the top doubles the larger of the padded max and DcritX. For y
                // from 0 to 4, ymax starts at 4.4; with DcritX 6 it becomes 12, so the limit line
                // stays visible.
                if (am.isUseDcrit()) {
                    ymax = Math.max(ymax, am.getDcritX()) * 2;
                }
                pl.show("ymin", yminmax[0] - mrgny);
                pl.show("ymax", ymax);

            }

        }, 1,0,1,1, new Insets(0,20,0,0));

        addViewPanel(new PlotViewPanel(mainPanel, "Distance to model in Y","Column", new String[]{"model_obsdmy","model_obsdmypred"}) {
            @Override
            public void postSetup(final BreezeProgressManager bpm, final AbstractPlotLayout pl) {
                super.postSetup(bpm, pl);
                setClassesColor(showClasses, pl, mainPanel, model);
                // The same component-count slice as the X distance plot; this plot keeps its own
                // scaling.
                final AbstractModel am = (AbstractModel)((AbstractDataMatrix)pl.getPlotInit().getDataTreeInterface()).getTreeParent();
                pl.setDataRange(new Object[]{"y", "value", (double)am.getComponentsInt()});
            }
        }, 1,1,1,1, new Insets(0,20,0,0));

        // The same flag gates both this plot and the Hotelling check box further down, so they
        // appear together.
        if(BreezeFrame.isExcludeOutlierWithHotellingT2InClassificationFeature()) {
            addViewPanel(new PlotViewPanel(mainPanel, "Hotelling T2","Column", new String[]{"model_hotellingt2","model_hotellingt2pred"}) {
                @Override
                public void preSetup(BreezeProgressManager bpm, AbstractPlotLayout pl) {
                    super.preSetup(bpm, pl);

                    pl.show("autorescale", 0.0);
                }

                @Override
                public void postSetup(final BreezeProgressManager bpm, final AbstractPlotLayout pl) {
                    super.postSetup(bpm, pl);
                    setClassesColor(showClasses, pl, mainPanel, model);
                    pl.setStatistics(new Object[]{"hotellingt2"});

                    final AbstractModel am = (AbstractModel) ((AbstractDataMatrix) pl.getPlotInit().getDataTreeInterface()).getTreeParent();
                    pl.setDataRange(new Object[]{"y", "value", (double) am.getComponentsInt()});

                    final double[] yminmax = ((AbstractAxisPlot) pl.getMainWindow()).getMinmax(1, 0);
                    // Adds 5% headroom with no lower padding. A max of 10 gives 10.5; with
                    // Hotelling on and a T2 limit of 12, ymax becomes 24.
                    double ymax = yminmax[1] * 1.05;
                    if (am.isUseHotelling()) {
                        ymax = Math.max(ymax, am.getHotellingt2()) * 2;
                    }
                    pl.show("ymax", ymax);
                }
            }, 1, 2, 1, 1, new Insets(0, 20, 0, 0));
        }

        // Each button receives the scatter, so include, include-only and exclude act on the points
        // chosen in it.
        panel.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainpanel, scatterPanel));
        panel.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainpanel, scatterPanel));
        panel.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainpanel, scatterPanel));

        final DefaultSettingsPanel.SectionPanel trainPanel = settingsPanel.addSection("Train / Test");
        trainPanel.addComponent(ModelButtonHelper.createTrainButton(mainpanel, scatterPanel));
        trainPanel.addComponentLast(ModelButtonHelper.createTestButton(mainpanel, scatterPanel));


        // Critical-distance controls are only offered when the model method is PLS-DA
        // classification.
        if(supportCriticalValues(analyse)) {
            DefaultSettingsPanel.SectionPanel limitPanel = settingsPanel.addSection("Critical distance");
            // Changes go to the model behind the scatter's data, not the constructor's model
            // argument, and mark the main panel dirty so the change is tracked.
            enableDcritButton.addItemListener(e -> {
                getModel().setUseDcrit(enableDcritButton.isSelected());
                mainPanel.setDirty(true);
            });
            limitPanel.addComponentVertical(enableDcritButton);

            if(BreezeFrame.isExcludeOutlierWithHotellingT2InClassificationFeature()) {
                enableHotellingT2Button.addItemListener(e -> {
                    getModel().setUseHotelling(enableHotellingT2Button.isSelected());
                    mainPanel.setDirty(true);
                });
                limitPanel.addComponentVertical(enableHotellingT2Button);
            }
        }


        // The preview gets the workflow and model, and interaction is enabled now and again each
        // time the step is entered.
        previewPanel = new InteractionPreviewPanel(analyse.getWorkflow(), model);
        setLeftSettingsPanel(previewPanel);
        previewPanel.enableInteraction(mainPanel);



        // Links the plot-section editor to the scatter; its lists are refreshed in showEntry.
        editPlotSections = new PlotSettingsPanel.EditPlotSections(mainPanel.getFrame(), previewPanel, settingsPanel);
        editPlotSections.setData(scatterPanel, analyse);
    }

    /**
     * Casts the scatter's data tree to ModelMatrix; any other data type throws ClassCastException
     * here.
     */
    private AbstractModel getModel() {
        return ((ModelMatrix)scatterPanel.getVisualization().getPlotInit().getDataTreeInterface()).getModel();
    }

    private boolean supportCriticalValues(final Analyse analyse) {
        return analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.ClassificationPlsDa);
    }


    @Override
    public void showEntry(Object workflow, Object entry) {
        super.showEntry(workflow, entry);

        // Reads the stored Dcrit and Hotelling flags so the check boxes match the model each time
        // an entry is shown.
        final ModelProperties.CriticalValues cv = model.getCriticalValues();
        enableDcritButton.setSelected(cv.isDcrit());
        enableHotellingT2Button.setSelected(cv.isHotellingT2());
        // Passes the category factor only for a classification scatter, and null otherwise.
        editPlotSections.updateListsWhenReady(this, scatterPanel.isClassification() ? scatterPanel.getCategoryFactor() : null);
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel sp) {
        return settingsPanel;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Colours the plot by category only when showClasses is true; otherwise the plot's colouring
     * is left as it is. A ClassificationModel is coloured by its factor's name, and any other
     * model uses category value 1.0.
     */
    public static void setClassesColor(boolean showClasses, AbstractPlotLayout pl,
                                        BreezeMainPanel mainPanel, Model model) {
        Object colorType;

        if(showClasses) {
            if (model instanceof ClassificationModel) {
                colorType = "category";
                pl.setColor(new Object[]{colorType, ((ClassificationModel) model).getFactor().getName()});

            } else {
                colorType = "category";
                pl.setColor(new Object[]{colorType, 1.0});
            }
        }
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        // Applies the model's segmentation level and hash id before enabling interaction, so the
        // preview matches the current model.
        previewPanel.setSegmentationLevel(model.getSegmentationLevel(), model.getSegmentationHashId());
        previewPanel.enableInteraction(mainpanel);
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callback, boolean forward) {
        // Leaving is always allowed, forward or back, and no check is made on the way out.
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }


    /**
     * Score scatter over the model_tpred and model data that splits train and test points into two
     * layers.
     */
    public static class ScoreVariancePlot extends EvaluatePanelStep.ModelPlot {

        public ScoreVariancePlot(PPEntryMainInterface ppemi, Analyse analyse, Model model) {
            super(ppemi, "Score variance", "Score2D", new String[]{"model_tpred", "model"}, analyse, model);
        }

        @Override
        public void plotSetup(AbstractPlotLayout layout) {
            super.plotSetup(layout);
            ((FloatWindowScatter)layout.getMainWindow()).setPaintReverse(false);
            // Layer 1.0 holds training points and layer 2.0 holds test points.
            layout.getLayer(1.0).setLayerName("Train");
            AbstractAxisLayer aal = layout.getLayer(2.0);
            // Test points are drawn as hollow circles, and their layer description is hidden.
            aal.setShape(new Object[]{"fixed", "hollowcircle"});
            aal.setShowLayerDescription(false);
            aal.setLayerName("Test");
        }

        @Override
        public void postSetup(final BreezeProgressManager bpm, final AbstractPlotLayout pl) {
            super.postSetup(bpm, pl);

            // Puts data value 1.0 on the x axis and 2.0 on the y axis, in the same value-range
            // form the column plots use with the component count.
            pl.setDataRange(new Object[]{"x", "value", 1.0});
            pl.setDataRange(new Object[]{"y", "value", 2.0});
            // Train and test layers get palette colours 0 and 1 after the base setup, so these
            // colours replace earlier ones.
            setColor(pl.getLayer(1.0), RtPerfectSpread.generateColor(0));
            setColor(pl.getLayer(2.0), RtPerfectSpread.generateColor(1));
        }
    }

}
