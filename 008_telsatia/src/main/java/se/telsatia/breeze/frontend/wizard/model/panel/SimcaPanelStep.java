/*
 * Shows a classification model as a Coomans scatter plot beside a column plot of cumulative Q2X
 * and R2X, plus a right-hand panel of Include/Exclude and Train/Test buttons. The plots share one
 * grid container, which serves as the content of every tab; enterStep creates one tab per model
 * variable. Picking a tab passes its one-based index to both plots so they show that variable.
 * Each button runs its change in a progress dialog against the data behind the scatter plot, then
 * clears the plot selection and marks the main panel dirty.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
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

public class SimcaPanelStep extends ViewContainer implements WizardStep{

    private final ClassificationModel model;
    /**
     * Grid holding both plots. The same instance is the content of every tab, so switching tabs
     * only changes which variable the plots show.
     */
    private final ViewContainer container = new ViewContainer();
    private final CoomnansPlot scatterPanel;
    private final ModelColumnPlot columnPlot;
    private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();
    /**
     * Returned by getViewClass; created with this step and the given PPClass.
     */
    private final ViewClass viewClass;
    private final InteractionPreviewPanel previewPanel;
    private final TabViewContainer tabViewContainer;

    public SimcaPanelStep(final BreezeMainPanel panel, Analyse analyse, PPClass ppc,
     ClassificationModel model) {

        super(panel,false);
        this.model = model;
        this.viewClass = new ViewClass("Model","Exclude outliers",this,ppc);
        // Scatter plot at cell 0,0 and the column plot at cell 1,0 of the shared grid; the grid
        // goes in the top row of this step, with the tab strip below it.
        container.addViewPanel(scatterPanel = 
            new CoomnansPlot(panel), 0,0,1,1,null,2,1);
        container.addViewPanel(columnPlot = new ModelColumnPlot(mainpanel), 1,0,1,1);
        addViewPanel(container,0,0,1,1);
        addViewPanel(tabViewContainer = new TabViewContainer(mainpanel){
            public void updateSelected(ViewClass vc) {                
                // Tab indices are zero-based but setVariable expects one-based values, so tab 0
                // selects variable 1.
                scatterPanel.setVariable(getSelectedTabIndex()+1);
                columnPlot.setVariable(getSelectedTabIndex()+1);
                super.updateSelected(vc);
            }
        },0,1,1,1);
        // Placeholder tab; enterStep clears it and builds one tab per model variable.
        tabViewContainer.addTab(container);

        final DefaultSettingsPanel.SectionPanel includeSection =
            settingsPanel.addSection("Include / Exclude");

        // Each section's last button is added with addComponentLast. Include maps to
        // setIncludeExclude(true,false), Include Only to (true,true), and Exclude to
        // (false,false).
        BreezeButton but1 = new BreezeButton();
        but1.setIcon(ImageHelper.getResourceIcon("explore/library_add"));
        but1.setDesc("Include");
        but1.setDescForeground(new Color(110,110,110));
        but1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(true,false);
            }
        });
        includeSection.addComponent(but1);

        but1 = new BreezeButton();
        but1.setIcon(ImageHelper.getResourceIcon("explore/add_box"));
        but1.setDesc("Include Only");
        but1.setDescForeground(new Color(110,110,110));
        but1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(true,true);
            }
        });
        includeSection.addComponent(but1);

        but1 = new BreezeButton();
        but1.setIcon(ImageHelper.getResourceIcon("explore/disabled_by_default"));
        but1.setDesc("Exclude");
        but1.setDescForeground(new Color(110,110,110));
        but1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                setIncludeExclude(false,false);
            }
        });
        includeSection.addComponentLast(but1);
        
        final DefaultSettingsPanel.SectionPanel trainSection =
            settingsPanel.addSection("Train / Test");
        // Train and Test both pass only=false, so setTrainTest's only flag is always false from
        // these buttons.
        but1 = new BreezeButton();
        but1.setIcon(ImageHelper.getResourceIcon("trainset"));
        but1.setDesc("Train");
        but1.setDescForeground(new Color(110,110,110));
        but1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                setTrainTest(true,false);
            }
        });
        trainSection.addComponent(but1);

        but1 = new BreezeButton();
        but1.setIcon(ImageHelper.getResourceIcon("testset"));
        but1.setDesc("Test");
        but1.setDescForeground(new Color(110,110,110));
        but1.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                setTrainTest(false,false);
            }
        });
        trainSection.addComponentLast(but1);

        // Preview of the analysis workflow; its interaction is enabled each time the step is
        // entered.
        previewPanel = 
            new InteractionPreviewPanel(analyse.getWorkflow());
        setLeftSettingsPanel(previewPanel);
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
     * Runs in a progress dialog with no fixed total (-1). It changes the data set behind the
     * scatter plot using the plot's interaction array 1.
     */
    private void setIncludeExclude(final boolean include,final boolean only) {

        ProgressAction action = new ProgressAction() {

            @SuppressWarnings("unchecked")
            @Override
            public void runAction() throws Exception {
                
                // The scatter plot's main window is cast to an axis plot so its data set and
                // interaction arrays can be read.
                AbstractAxisPlot ap = (AbstractAxisPlot)
                 scatterPanel.getVisualization().getMainWindow();
                DataSet ds = ap.getDataSet();

                BreezeProgressManager progress = getProgressManager();
                if (include) {
                    // "Include only" first excludes every observation
                    if (only)
                        ds.exclude(progress,"obs");
                    
                    // With only=true, the earlier exclude of "obs" leaves just the listed entries
                    // included after this call.
                    ds.include(ap.getInteractionArray(1));

                } else {
                    ds.exclude(ap.getInteractionArray(1));
                }
                 
                // Called once, after the include/exclude calls, so each button press ends in a
                // single applyChanges under the same progress manager.
                ds.applyChanges(progress);

                // The selection is cleared after the change so the next button press does not act
                // on the same points again.
                ap.clearSelection();
                mainpanel.setDirty(true);
            }
        };
        
        BreezeProgressDialog.startProgress(getFrame(),action, "Updating", -1);
    }

    private void setTrainTest(final boolean istrain,final boolean only) {
        ProgressAction action = new ProgressAction() {

            @SuppressWarnings("unchecked")
            @Override
            public void runAction() throws Exception {

                final AbstractAxisPlot ap = (AbstractAxisPlot)
                 scatterPanel.getVisualization().getMainWindow();
                // Passes istrain and only straight through, with a fixed false as the last
                // argument; the plot does the train/test marking itself.
                ap.setTrainTest(getProgressManager(),istrain,only,false);
                ap.clearSelection();
                mainpanel.setDirty(true);
            }
        };
        BreezeProgressDialog.startProgress(getFrame(),action, "Updating", -1);
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        previewPanel.enableInteraction(mainpanel);
        // Tabs are rebuilt on every entry, so they always match the model's current variable list;
        // all tabs share the same container.
        tabViewContainer.clearTabs();
        for (String it : model.getModelVariables()) {
            tabViewContainer.addTab(it,container);
        }
        // Queued on the Swing event thread rather than called directly, so the first tab is
        // selected after this method returns.
        SwingUtilities.invokeLater(() -> tabViewContainer.setSelectedTab(0,0));
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wcc,
     boolean forward) {
        // Leaving never fails, whatever the direction; only the wizard's text is reset.
        wcc.resetText();
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }


    private class CoomnansPlot extends PlotViewPanel {

        public CoomnansPlot(final BreezeMainPanel panel){
            // Scatter2D of the two model series named here; plotSetup and postSetup add the
            // Coomans statistics, category colors and marker size.
            super(panel,"Coomans plot","Scatter2D",
                new String[]{"model_obsdmx","model_predicteddistancetomodel"});
        }

        @Override
        public void plotSetup(AbstractPlotLayout ap) {
            super.plotSetup(ap);
            // Layer 2 gets a color legend on the right, and layer 1 is drawn as fixed hollow
            // circles.
            AbstractAxisLayer main = ap.getLayer(2);
            ap.addLegend(new Object[]{main,"color","right"});
            ap.getLayer(1).setShape(new Object[]{"fixed","hollowcircle"});
        }

        @Override
        protected boolean supportChange() {
            // Returns false, so this plot reports that it does not support change.
            return false;
        }

        @Override
        public void postSetup(BreezeProgressManager progress,AbstractPlotLayout ap) {
            super.postSetup(progress,ap);
            
            // Layer 2 may be missing; statistics are set only when it exists.
            AbstractAxisLayer layer = ap.getLayer(2);
            if (layer != null) 
                layer.setStatistics(new Object[]{"coomans"});

            // Points are colored by category only when the model has a category factor; otherwise
            // the default coloring stays.
            CategoryFactor cm = 
                model.getFactor();
            if (cm != null) {
                ap.setColor(new Object[]{"category",cm.getName()});
            }
            // Smaller markers the more observations there are
            ModelMatrix mm = (ModelMatrix) ap.getPlotInit().getDataTreeInterface();
            // Example: K=250 is not below 100 but is below 1000, so markers get size 4.0; K=1000
            // gets 2.0.
            if (mm.getK() < 100) {
                ap.setSize(new Object[]{"fixed",7.0});
            } else if (mm.getK() < 1000) {
                ap.setSize(new Object[]{"fixed",4.0});
            } else {
                ap.setSize(new Object[]{"fixed",2.0});
            }
        }

        /**
         * The y value wraps around past the last variable. With 3 variables, index 1 shows x=1,
         * y=2 and index 3 shows x=3, y=1. With one variable, x and y are both 1.
         */
        public void setVariable(int index) {
            AbstractPlotLayout ap = getVisualization();
            if (ap != null) {
                ap.setDataRange(new Object[]{"x","value",(double)(index)});
                ap.setDataRange(new Object[]{"y","value",
                    (double)(index % model.getModelVariables().size() + 1)});
            }
        }

    }

    private class ModelColumnPlot extends PlotViewPanel {

        public ModelColumnPlot(final EntryMainPanelInterface empi){
            // Column plot of cumulative Q2X and R2X; postSetup names the layers in the same order
            // as these series.
            super(empi,"Overview (Total for all Y)","Column",
                new String[]{"model_q2x_cum(summary)","model_r2x_cum(summary)"});
        }

        @Override
        public void plotSetup(AbstractPlotLayout ap) {
            super.plotSetup(ap);
            // Fixed colors taken from RtPerfectSpread at positions 0 and 2, so the two series keep
            // the same colors on every tab.
            ap.getLayer(1).setColor(new Object[]{"fixed",RtPerfectSpread.generateColor(0)});
            ap.getLayer(2).setColor(new Object[]{"fixed",RtPerfectSpread.generateColor(2)});
            ap.addLegend(new Object[]{"color","right"});
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout ap) {

            // Null checks allow a layout that has fewer than two layers.
            AbstractAxisLayer layer = ap.getLayer(2);
            if (layer != null)
                layer.setLayerName("R2X_cum");

            layer = ap.getLayer(1);
            if (layer != null)
                layer.setLayerName("Q2X_cum");

        }


        /**
         * Unlike the scatter plot, only the y range is set here, to the one-based variable index
         * chosen by the tab.
         */
        public void setVariable(int index) {
            AbstractPlotLayout ap = getVisualization();
            if (ap != null) {
                ap.setDataRange(new Object[]{"y","value",(double)index});
            }
        }

    }
}
