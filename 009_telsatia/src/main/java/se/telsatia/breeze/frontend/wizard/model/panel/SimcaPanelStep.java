/*
 * Shows a fitted classification model as a wizard step. An upper container holds a scatter panel
 * titled "Coomans plot" beside a column overview, and a tab strip below chooses which model
 * variable both plots show. Entering the step rebuilds one tab per model variable, and every tab
 * points at the same container. Selecting a tab turns its zero-based index into a one-based
 * variable index for both plots. The right settings panel's buttons include, exclude or mark
 * train/test the points selected in the scatter plot; each runs in a progress dialog that then
 * clears the selection and marks the main panel dirty.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class SimcaPanelStep extends ViewContainer implements WizardStep {

    /**
     * Supplies the model variable names for the tabs and the factor name used to colour the
     * scatter plot; setVariable also uses the variable count to choose the y axis.
     */
    private final ClassificationModel model;

    /**
     * Holds both plots and is reused as the content of every tab, so switching tabs changes only
     * which variable the plots show, not the panels themselves.
     */
    private final ViewContainer container = new ViewContainer();
    private final CoomnansPlot scatterPanel;
    private final ModelColumnPlot columnPlot;
    private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();

    private final ViewClass viewClass;

    private final InteractionPreviewPanel previewPanel;

    private final TabViewContainer tabViewContainer;

    public SimcaPanelStep(BreezeMainPanel mainpanel,
            Analyse analyse,
            PPClass ppc,
            ClassificationModel model) {
        super(mainpanel, false);
        this.model = model;

        viewClass = new ViewClass("Model", "Exclude outliers", this, ppc);
        container.addViewPanel(scatterPanel = new CoomnansPlot(mainpanel), 0, 0, 1, 1, null, 2d, 1d);
        container.addViewPanel(columnPlot = new ModelColumnPlot(mainpanel), 1, 0, 1, 1);

        addViewPanel(container, 0, 0, 1, 1);
        // The override sets both plots to the new variable before the base selection update runs;
        // tab index 0 becomes variable 1, and index 2 becomes variable 3.
        addViewPanel(tabViewContainer = new TabViewContainer(mainpanel) {
            @Override
            public void updateSelected(ViewClass view) {
                scatterPanel.setVariable(1 + getSelectedTabIndex());
                columnPlot.setVariable(1 + getSelectedTabIndex());
                super.updateSelected(view);
            }

        }, 0, 1, 1, 1);
        // This single tab is dropped whenever enterStep clears and rebuilds the tabs.
        tabViewContainer.addTab(container);

        // Include passes (true, false), Include Only passes (true, true) and Exclude passes
        // (false, false); the exclude path never reads the second flag.
        DefaultSettingsPanel.SectionPanel section = settingsPanel.addSection("Include / Exclude");
        BreezeButton c = new BreezeButton();
        c.setIcon(ImageHelper.getResourceIcon("explore/library_add"));
        c.setDesc("Include");
        c.setDescForeground(new Color(110, 110, 110));
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(true, false);
            }
        });
        section.addComponent(c);

        c = new BreezeButton();
        c.setIcon(ImageHelper.getResourceIcon("explore/add_box"));
        c.setDesc("Include Only");
        c.setDescForeground(new Color(110, 110, 110));
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(true, true);
            }
        });
        section.addComponent(c);

        c = new BreezeButton();
        c.setIcon(ImageHelper.getResourceIcon("explore/disabled_by_default"));
        c.setDesc("Exclude");
        c.setDescForeground(new Color(110, 110, 110));
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(false, false);
            }
        });
        section.addComponentLast(c);

        // Both buttons here pass false as the second flag to setTrainTest.
        section = settingsPanel.addSection("Train / Test");

        c = new BreezeButton();
        c.setIcon(ImageHelper.getResourceIcon("trainset"));
        c.setDesc("Train");
        c.setDescForeground(new Color(110, 110, 110));
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setTrainTest(true, false);
            }
        });
        section.addComponent(c);

        c = new BreezeButton();
        c.setIcon(ImageHelper.getResourceIcon("testset"));
        c.setDesc("Test");
        c.setDescForeground(new Color(110, 110, 110));
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setTrainTest(false, false);
            }
        });
        section.addComponentLast(c);

        setLeftSettingsPanel(previewPanel = new InteractionPreviewPanel(analyse.getWorkflow()));
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrysettingspanel) {
        return settingsPanel;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Reads the selection from the scatter panel's main window, so it acts only on points picked
     * in the scatter plot. The data work runs inside a progress action rather than directly in the
     * mouse handler.
     */
    private void setIncludeExclude(boolean include, boolean only) {
        ProgressAction progressAction = new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                final AbstractAxisPlot plot = (AbstractAxisPlot) scatterPanel.getVisualization().getMainWindow();
                DataSet ds  = plot.getDataSet();
                BreezeProgressManager manager = getProgressManager();
                // Reset current if only
                if (include) {
                    if (only) {
                        // For Include Only this call on "obs" runs before the selection is
                        // included, so the selected points are applied on top of that reset rather
                        // than added to the earlier state.
                        ds.exclude(manager, "obs");
                    }
                    ds.include(plot.getInteractionArray(1));
                } else {
                    ds.exclude(plot.getInteractionArray(1));
                }
                // The include and exclude calls take effect on the data set only here. Clearing
                // the selection afterwards drops the picked points that were just acted on, and
                // setDirty flags the change as unsaved.
                ds.applyChanges(manager);
                plot.clearSelection();
                mainpanel.setDirty(true);
            }
        };
        BreezeProgressDialog.startProgress(getFrame(),progressAction,"Updating", -1);
    }
    
    /**
     * Hands the marking of the selected points to the scatter plot itself; istrain true marks them
     * as training, false as test.
     */
    private void setTrainTest(boolean istrain,boolean only) {
        ProgressAction progressAction = new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                final AbstractAxisPlot plot = (AbstractAxisPlot) scatterPanel.getVisualization().getMainWindow();
                plot.setTrainTest(getProgressManager(),istrain,only,false);
                plot.clearSelection();
                mainpanel.setDirty(true);
            }
        };
        BreezeProgressDialog.startProgress(getFrame(),progressAction,"Updating", -1);
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        // Tabs are rebuilt on every entry so they follow the model's current variable list; with
        // no variables, no tab is added.
        previewPanel.enableInteraction(mainpanel);
        tabViewContainer.clearTabs();
        for (String variable : model.getModelVariables()) {
            tabViewContainer.addTab(variable, container);
        }
        // Selecting the first tab is deferred to a later event-dispatch pass so it runs after the
        // rebuild has been handled; the selection goes through updateSelected and sets both plots
        // to variable 1.
        SwingUtilities.invokeLater(() -> {
            tabViewContainer.setSelectedTab(0, 0);
        });
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callback, boolean finish) {
        callback.resetText();
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    // Internal class
    private class CoomnansPlot extends PlotViewPanel {
        
        
        public CoomnansPlot(final BreezeMainPanel mainpanel) {
            super(mainpanel, "Coomans plot", "Scatter2D", new String[] {
                "model_obsdmx",
                "model_predicteddistancetomodel"
            });
        }
        
        
        @Override
        protected boolean supportChange() {
            return false;
        }
        
        
        /**
         * Layer 2.0 gets a colour legend on the right and layer 1.0 is drawn as fixed hollow
         * circles, which keeps the two layers visually distinct.
         */
        @Override
        public void plotSetup(final AbstractPlotLayout layout) {
            super.plotSetup(layout);
            AbstractAxisLayer SCHOW = layout.getLayer(2.0);
            layout.addLegend(SCHOW, "color", "right");
            AbstractAxisLayer OBS = layout.getLayer(1.0);
            OBS.setShape("fixed", "hollowcircle");
        }
        
        
        /**
         * Runs after plotSetup. It attaches the "coomans" statistics to layer 2.0 only when that
         * layer exists, and it colours points by category using the model factor's name.
         */
        @Override
        public void postSetup(final BreezeProgressManager progressManager, final AbstractPlotLayout layout) {
            super.postSetup(progressManager, layout);
            AbstractAxisLayer layer = layout.getLayer(2.0);
            if (layer != null) {
                layer.setStatistics("coomans");
            }
            layout.setColor("category", model.getFactor().getName());
            
            ModelMatrix pp = (ModelMatrix) layout.getPlotInit().getDataTreeInterface();
            // Point size shrinks as getK grows: below 100 it is 7.0, below 1000 it is 4.0, and
            // otherwise 2.0. For example, a getK of 250 gives size 4.0.
            if(pp.getK() < 100){
                layout.setSize("fixed", 7.0);
            } else if(pp.getK() < 1000){
                layout.setSize("fixed", 4.0);
            } else {
                layout.setSize("fixed", 2.0);
            }
        }
        
        
        /**
         * Puts the given variable index on x and the next variable on y, wrapping to the first
         * variable after the last. With three variables, index 1 gives x 1 and y 2, and index 3
         * gives x 3 and y 1. Does nothing until the visualization exists.
         */
        public void setVariable(final int index) {
            AbstractPlotLayout layout = getVisualization();
            if (layout != null) {
                layout.setDataRange("x", "value", (double) index);
                layout.setDataRange("y", "value", (double) (1 + (index % model.getModelVariables().size())));
            }
        }
        
    }
    
    /**
     * Draws the two summary columns named in its constructor as separately coloured column layers,
     * with the y range following the selected tab.
     */
    private class ModelColumnPlot extends PlotViewPanel {

        public ModelColumnPlot(final EntryMainPanelInterface panel) {
            super(panel, "Overview (Total for all Y)", "Column", new String[] {
                "model_q2x_cum(summary)", "model_r2x_cum(summary)"
            });
        }

        /**
         * Layers 1.0 and 2.0 get fixed colours from palette positions 0 and 2, and they share one
         * colour legend on the right.
         */
        @Override
        public void plotSetup(final AbstractPlotLayout layout) {
            super.plotSetup(layout);
            layout.getLayer(1.0).setColor("fixed", RtPerfectSpread.generateColor(0));
            layout.getLayer(2.0).setColor("fixed", RtPerfectSpread.generateColor(2));
            layout.addLegend("color", "right");
        }

        /**
         * Names the layers so the legend reads R2X_cum for layer 2.0 and Q2X_cum for layer 1.0,
         * skipping any layer that is absent.
         */
        @Override
        public void postSetup(final BreezeProgressManager progressManager, final AbstractPlotLayout layout) {
            AbstractAxisLayer R2X_cum = layout.getLayer(2.0);
            if (R2X_cum != null) {
                R2X_cum.setLayerName("R2X_cum");
            }

            AbstractAxisLayer Q2X_cum = layout.getLayer(1.0);
            if (Q2X_cum != null) {
                Q2X_cum.setLayerName("Q2X_cum");
            }
        }

        /**
         * Unlike the scatter plot, only the y data range follows the selected variable; the x axis
         * keeps its setup.
         */
        public void setVariable(final int index) {
            AbstractPlotLayout layout = getVisualization();
            if (layout != null) {
                layout.setDataRange("y", "value", (double) index);
            }
        }
    }
}
