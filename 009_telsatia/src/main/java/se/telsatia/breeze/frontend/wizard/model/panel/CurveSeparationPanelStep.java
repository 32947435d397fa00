/*
 * Lets the user edit separation curves drawn over a scatter plot and assign an area expression to
 * each included category class before the wizard moves on. The step puts an editable scatter plot
 * in the view and a settings panel on the right. The settings panel edits the curve collection it
 * gets from the model in place and pushes it to the plot through setStatistics after each change.
 * Leaving forward checks that each included class other than the "no class" has area text, and
 * asks for confirmation if one does not. A separate tab container shows one non-editable plot per
 * curve-separation analysis in a workflow.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.CurveSeparationModel;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo.CurveAreas;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo.CurveClass;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo.CurvePoint;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class CurveSeparationPanelStep extends ViewContainer implements WizardStep {
    private final CurveSeparationScatterPlot scatterPanel;
    private final CurveSeparationSettingsPanel settingsPanel;
    private final ViewClass viewClass;
    private final InteractionPreviewPanel previewPanel;
    /**
     * Once the user confirms leaving without a full area assignment, this stays true for the life
     * of the step, so every later forward leave skips the check.
     */
    private boolean shouldLeaveWithoutAssigned = false;

    public CurveSeparationPanelStep(BreezeMainPanel mainpanel, Analyse analyse, PPClass ppc, CurveSeparationModel model) {
        super(mainpanel, false);
        viewClass = new ViewClass("Curves", "Separation curves", this, ppc);
        // The plot is built editable and with a legend, and before the settings panel, which needs
        // it.
        addViewPanel(scatterPanel = new CurveSeparationScatterPlot(mainpanel, true, model, true), 0, 0, 1, 1, null, 2, 1);
        settingsPanel = new CurveSeparationSettingsPanel(mainpanel, model, scatterPanel);
        // The preview panel is built from the analysis's workflow and the same model; enterStep
        // enables its interaction.
        setLeftSettingsPanel(previewPanel = new InteractionPreviewPanel(analyse.getWorkflow(), model));
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel settingspanel) {
        return settingsPanel;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        // Area fields are rebuilt on each entry, so classes included or excluded since the last
        // visit are reflected.
        previewPanel.enableInteraction(mainpanel);
        settingsPanel.enterStep();
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callback, boolean forward) {
        // Going back only resets the callback text and always succeeds. Going forward with an
        // unassigned class returns Failed, and only the dialog's confirm action sets the flag and
        // asks the callback to leave again.
        if (forward) {
            if (shouldLeaveWithoutAssigned) {
                return LeaveResult.Ok;
            } else {

                CatClass cc = settingsPanel.checkClassAssignment();
                if (cc != null) {
                    BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                    .setColor(BreezeType.Analyse.getColor())
                                    .setTitle("Area assignment")
                                    .setText("No area assignment for class " + cc.getName() + "\n\nDo you still want to continue?")
                                    .setActionListener(event -> {
                                        shouldLeaveWithoutAssigned = true;
                                        callback.leaveWithControl();
                                    }));
                    return LeaveResult.Failed;
                }
            }
        } else {
            callback.resetText();
        }
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Has three sections: the curve list with its point editor and buttons, the area fields
     * (filled by enterStep), and include/exclude buttons acting on the plot.
     */
    public static class CurveSeparationSettingsPanel extends DefaultSettingsPanel {
        private final BreezeList list;
        private final SectionPanel classesSection;
        private final CurveSeparationModel model;
        private final CurvePointsPanel pointsPanel;
        private final CurveSeparationScatterPlot plot;

        /**
         * Every button mutates this one instance in place rather than replacing it; the list model
         * and the plot both receive this same object.
         */
        private final CurveAreas curves;


        public CurveSeparationSettingsPanel(BreezeMainPanel mainpanel, CurveSeparationModel model, CurveSeparationScatterPlot plot) {
            this.model = model;
            this.plot = plot;
            SectionPanel section = addSection("Curves");

            list = new BreezeList();
            list.setBorder(BorderFactory.createEtchedBorder());

            curves = model.getCurves();
            // Any point edit redraws all curves with no selected curve.
            pointsPanel = new CurvePointsPanel(() -> plot.setStatistics(plot.getVisualization(), curves, null));
            updateListModel(curves, null);
            section.addComponentVertical(list);

            list.addListSelectionListener(event -> {
                // Adjusting events are skipped so one selection change updates the editor and plot
                // once.
                if (!event.getValueIsAdjusting()) {
                    CurveClass selectedValue = (CurveClass) list.getSelectedValue();
                    pointsPanel.set(selectedValue);
                    plot.setStatistics(plot.getVisualization(), curves, selectedValue);
                }
            });

            section.addComponentVertical(pointsPanel);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            panel.add(EntryMainHelper.createButton("Add", "material/add", () -> {
                // The current count is passed to the model, e.g. with two curves the new one is
                // created with 2; it is then appended and selected.
                CurveClass cc = model.createDefaultCurve(curves.size());
                curves.add(cc);
                updateListModel(curves, cc);
            }), GridBagHelper.create(0, new Insets(0, 0, 0, 0), false));
            panel.add(EntryMainHelper.createButton("Remove", "material/delete", () -> {
                for (Object o : list.getSelectedValuesList()) {
                    // After removal updateListModel gets null, so the last remaining curve becomes
                    // selected.
                    curves.remove(o);
                }
                updateListModel(curves, null);
            }), GridBagHelper.create(1, new Insets(0, 12, 0, 0), false));
            panel.add(EntryMainHelper.createButton("Import", "material/csv", () -> {
                jopensaveDialog openDialog = new jopensaveDialog("Select file", this);
                openDialog.addExtension("csv", "Curves");
                openDialog.setFileName("curves.csv");
                if (openDialog.openshow()) {
                    // Clearing first makes the file replace the curves instead of appending; the
                    // first loaded curve is selected, or none if the file gave none.
                    curves.clear();
                    curves.load(openDialog.getSelectedFile());
                    updateListModel(curves, curves.isEmpty() ? null : curves.getFirst());
                }
            }), GridBagHelper.create(2, new Insets(0, 24, 0, 0), false));
            panel.add(EntryMainHelper.createButton("Export", "file_save", () -> {
                jopensaveDialog saveDialog = new jopensaveDialog("Save to file", this);
                saveDialog.setFileName("curves.csv");
                if (saveDialog.saveshow()) {
                    curves.save(saveDialog.getSelectedFile());
                }
            }), GridBagHelper.create(3, new Insets(0, 12, 0, 0), true));
            section.addComponentVertical(panel);

            // Stays empty until enterStep fills it from the factor's classes.
            classesSection = addSection("Area assignment");
            SectionPanel incSection = addSection("Include / Exclude");
            incSection.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainpanel, plot));
            incSection.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainpanel, plot));
            incSection.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainpanel, plot));
        }

        /**
         * Returns the first class, in the factor's order, that is included, is not the "no class"
         * and has null or empty extra info; null means every such class has an area.
         */
        public CatClass checkClassAssignment() {
            // Commit pending edits in the area fields before checking them.
            JPanel panel = classesSection.getPanel();
            // Only input fields are committed; the example labels are skipped. Each field's change
            // listener, added in enterStep, writes the text into the class's extra info, which the
            // loop below then reads.
            for (int i = 0; i < panel.getComponentCount(); i++) {
                if (panel.getComponent(i) instanceof BreezeInputField) {
                    ((BreezeInputField) panel.getComponent(i)).getTextField().triggerChange(true);
                }
            }

            for (CatClass cc : model.getFactor().getClasses()) {
                if (!cc.isNoClass() && cc.isIncluded()) {
                    String extraInfo = cc.getExtraInfo();
                    if (extraInfo == null || extraInfo.isEmpty()) {
                        return cc;
                    }
                }
            }
            return null;
        }

        /**
         * Refreshes the curve list, then rebuilds one area field per included class.
         */
        public void enterStep() {
            updateListModel(curves, null);

            classesSection.clear();
            for (CatClass cc : model.getFactor().getClasses()) {
                if (!cc.isNoClass() && cc.isIncluded()) {
                    String extraInfo = cc.getExtraInfo();
                    BreezeInputField area1 = new BreezeInputField(cc.getName(), extraInfo != null ? extraInfo : "", "");
                    // The field name is "area" plus the lowercased class name, e.g. class "Red"
                    // gives "areared".
                    area1.setName("area" + cc.getName().toLowerCase());
                    // Each edit is written straight into the class, so no separate save step is
                    // needed.
                    area1.addChangeListener(event -> cc.setExtraInfo(event.getText()));
                    classesSection.addComponentVertical(area1);
                } else {
                    // Excluded and "no class" classes get their extra info set to an empty string.
                    cc.setExtraInfo("");
                }
            }

            classesSection.addComponentVertical(new BreezeLabel("Example 1: A1"));
            classesSection.addComponentVertical(new BreezeLabel("Example 2: A2+A3+A4"));
        }

        /**
         * Sets the list model, selects a curve, loads it into the point editor, zooms the plot to
         * everything and redraws. With no cc the last curve is chosen, e.g. three curves select
         * index 2; otherwise cc's index is used. With an empty collection only the list model is
         * replaced.
         */
        private void updateListModel(CurveAreas areas, CurveClass cc) {
            list.setModel(areas);
            if (!areas.isEmpty()) {
                int index = areas.size() - 1;
                if (cc != null) {
                    index = areas.indexOf(cc);
                }
                list.setSelectedIndex(index);
                CurveClass selectedValue = (CurveClass) list.getSelectedValue();
                pointsPanel.set(selectedValue);
                AbstractPlotLayout visualization = plot.getVisualization();
                if (visualization != null) {
                    ((AbstractAxisPlot) visualization.getMainWindow()).zoomAll();
                }

                plot.setStatistics(visualization, areas, selectedValue);
            }

            // Callbacks are set again on every curve each time, so newly added or imported curves
            // get one too. A curve invoking it becomes selected in the list, which also fires the
            // list listener and redraws the plot.
            for (CurveClass curve : areas) {
                curve.setCallback((cc1, pointSelect) -> {
                    list.setSelectedValue(cc1, true);
                    list.repaint();
                    pointsPanel.set(cc1);
                });
            }
        }
    }

    /**
     * A header row with X and Y labels above three rows that edit the selected curve's p1, p2 and
     * p3.
     */
    private static class CurvePointsPanel extends JPanel {
        private final CurvePointPanel p1;
        private final CurvePointPanel p2;
        private final CurvePointPanel p3;

        public interface OnTextChangedCallback {
            void onChange();
        }

        public CurvePointsPanel(OnTextChangedCallback callback) {
            super(new GridBagLayout());

            addPanel(createHeaderPanel());

            addPanel(p1 = new CurvePointPanel(1, callback));
            addPanel(p2 = new CurvePointPanel(2, callback));
            addPanel(p3 = new CurvePointPanel(3, callback));

            setOpaque(false);
        }

        private JPanel createHeaderPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);


            GridBagConstraints constr1 = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
            constr1.weightx = 1;
            panel.add(new BreezeLabel("X"), constr1);

            GridBagConstraints constr2 = GridBagHelper.create(0, new Insets(0, 10, 0, 0));
            constr2.gridx = 1;
            constr2.weightx = 1;
            panel.add(new BreezeLabel("Y"), constr2);


            return panel;
        }

        private void addPanel(Component panel) {
            // The row is the current component count, so the header lands in row 0 and p1 to p3 in
            // rows 1 to 3.
            int newi = getComponentCount();
            GridBagConstraints constraints = GridBagHelper.create(newi, new Insets(0, 0, 0, 0));
            constraints.weightx = 1;
            add(panel, constraints);
        }

        /**
         * A null curve empties and disables all three rows.
         */
        public void set(CurveClass cc) {
            if (cc != null) {
                p1.set(cc.p1);
                p2.set(cc.p2);
                p3.set(cc.p3);
            } else {
                p1.set(null);
                p2.set(null);
                p3.set(null);
            }
        }

        /**
         * Edits write straight into the held CurvePoint, which is replaced on each set call.
         */
        private static class CurvePointPanel extends JPanel {
            private final BreezeTextField x;
            private final BreezeTextField y;
            private CurvePoint p;

            public CurvePointPanel(int i, OnTextChangedCallback callback) {
                super(new GridBagLayout());

                this.x = new BreezeTextField();
                this.y = new BreezeTextField();

                setOpaque(false);

                Font font = new Font("Tahoma", Font.PLAIN, 12);
                add(x, font, event -> {
                    // The new value goes into the point before the callback, so the redraw sees
                    // it.
                    p.x = event.getValue();
                    callback.onChange();
                });
                add(y, font, event -> {
                    p.y = event.getValue();
                    callback.onChange();
                });
            }

            private void add(BreezeTextField x, Font font, TextActionEvent.TextActionListener callback) {
                x.addChangeListener(callback);
                x.getTextField().setFont(font);
                x.setCrossPanelVisible(false);
                int newi = getComponentCount();
                // The second field gets a 10-pixel left gap, matching the inset of the Y header
                // label.
                GridBagConstraints c1 = GridBagHelper.create(newi, new Insets(0, newi > 0 ? 10 : 0, 0, 0), false);
                c1.fill = GridBagConstraints.BOTH;
                c1.weightx = 1;
                add(x, c1);
            }

            public void set(CurvePoint p) {
                this.p = p;
                if (p != null) {
                    x.setFormatedNumber(p.x);
                    y.setFormatedNumber(p.y);
                } else {
                    x.setText("");
                    y.setText("");
                }

                // Fields can only be edited while a point is set.
                x.getTextField().setEnabled(p != null);
                y.getTextField().setEnabled(p != null);
            }

        }
    }

    /**
     * Shows one tab per curve-separation analysis in a workflow; all tabs share a single plot
     * built without a model and not editable.
     */
    public static class CurveSeparationScatterPlots extends TabViewContainer {
        private final CurveSeparationScatterPlot plot;

        public CurveSeparationScatterPlots(BreezeMainPanel mainpanel, boolean showLegend) {
            super(mainpanel);
            plot = new CurveSeparationScatterPlot(mainpanel, false, null, showLegend);
        }

        public CurveSeparationScatterPlot getPlot() {
            return plot;
        }

        /**
         * Rebuilds the tabs from scratch and selects the first when there is at least one group.
         */
        public void updateTabs(Workflow workflow) {
            clearTabs();
            for (Analyse analyse : getCurveSeparationAnalyses(workflow)) {
                addTab("Group", analyse.getName(), analyse, plot);
            }
            if (getGroups() > 0) {
                setSelectedTab(0, 0);
            }
        }

        @Override
        public void updateSelected(ViewClass viewClass) {
            // The tab's value is cast to Analyse and its curves are loaded before the superclass
            // switches the view; a null view class skips loading.
            if (viewClass != null) {
                plot.setAnalyse((Analyse) viewClass.getValue());
            }
            super.updateSelected(viewClass);
        }

        /**
         * Nodes without an analysis are skipped; the rest are kept only if their model method is
         * ClassificationCurveSeparation, in the workflow's node order.
         */
        public static List<Analyse> getCurveSeparationAnalyses(Workflow workflow) {
            ArrayList<Analyse> all = new ArrayList<>();
            for (DescriptorTreeNode node : workflow.getAllDescriptorNodes()) {
                BasicAnalyse analyse = node.getAnalyse();
                if (analyse != null && analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.ClassificationCurveSeparation)) {
                    all.add((Analyse) analyse);
                }
            }
            return all;
        }
    }

    /**
     * The model may be null, as in the tab container, where curves come from setAnalyse instead.
     */
    public static class CurveSeparationScatterPlot extends PlotViewPanel {
        private final boolean editable;
        private final CurveSeparationModel model;
        private final boolean showLegend;

        public CurveSeparationScatterPlot(EntryMainPanelInterface mainpanel, boolean editable, CurveSeparationModel model, boolean showLegend) {
            super(mainpanel, "Curve separation", "Scatter2d", new String[]{"model_xres"});

            this.editable = editable;
            this.model = model;
            this.showLegend = showLegend;
        }

        @Override
        public void plotSetup(AbstractPlotLayout al) {
            super.plotSetup(al);

            // Without a model, no curves are drawn at setup.
            if (model != null) {
                setStatistics(al, model.getCurves(), null);
            }

            // Points use a fixed size of 3, and layer 1 is labelled as the samples.
            al.setSize("fixed", 3d);
            if (showLegend) {
                al.addLegend("color");
            }
            al.getLayer(1d).setLayerName("Samples");
        }

        /**
         * Bundles the curves, the optional selected curve and the editable flag under the
         * "curveseparation" key. With a null layout the current visualization is used; if that is
         * null too, nothing happens.
         */
        private void setStatistics(AbstractPlotLayout layout, CurveAreas areas, CurveClass selected) {
            ScriptHelper.ScriptProperties props = new ScriptHelper.ScriptProperties();
            props.put("curveAreas", areas);

            if (selected != null) {
                props.put("selectedCurve", selected);
            }

            props.put("editable", editable);

            layout = layout != null ? layout : getVisualization();
            if (layout != null) {
                layout.setStatistics(new Object[]{"curveseparation", props});
            }
        }

        @Override
        public void setAnalyse(Analyse analyse) {
            if (analyse != null) {
                // A new CurveAreas is built from the analysis's setup XML node, with no curve
                // selected; a null analysis leaves the plot as it is.
                setStatistics(getVisualization(), new CurveAreas(analyse.getSetupXmlNode()), null);
            }
        }

        @Override
        protected boolean supportChange() {
            return false;
        }

        @Override
        public void postSetup(BreezeProgressManager pm, AbstractPlotLayout al) {
            super.postSetup(pm, al);

            // Colours layer 1 by category after the base post-setup has run.
            al.setColor("category", 1d);
        }
    }
}
