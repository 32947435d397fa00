/*
 * Builds the buttons and tool toggles for a model plot view and runs each button's work inside a
 * progress dialog. The buttons change the train/test or include/exclude state of the selected
 * observations, change a model's component count, or select rows by density, border width or
 * spectral angle. Most actions read the current selection and stop if it is empty. Data-changing
 * actions then clear the selection and mark the panel dirty. Targets passed as a plain Object are
 * resolved through getDataSet and getModel. addTools puts the selection and zoom toggles into one
 * ButtonGroup and pushes each chosen tool down to every PlotViewPanel in the component tree.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * All members are static and the class keeps no state, so each button closes over the panels it
 * was created with.
 */
public class ModelButtonHelper {

    /**
     * Calls setTrainTest with train=true, only=false and keeptest=true.
     */
    public static BreezeButton createIncludeButton(final BreezeMainPanel panel, final PlotViewPanel modelPlotPanel) {
        return EntryMainHelper.createButton("Include", "explore/library_add",
                () -> setTrainTest(panel, modelPlotPanel, true, false, true));
    }

    /**
     * Same as Include but with only=true; the extra "includeonly" argument is passed to the
     * three-argument createButton overload.
     */
    public static BreezeButton createIncludeOnlyButton(final BreezeMainPanel panel, final PlotViewPanel modelPlotPanel) {
        return EntryMainHelper.createButton("includeonly", "Include Only", "explore/add_box",
                () -> setTrainTest(panel, modelPlotPanel, true, true, true));
    }

    /**
     * Calls setTrainTest with train=false, only=false and keeptest=true.
     */
    public static BreezeButton createExcludeButton(final BreezeMainPanel panel, final PlotViewPanel modelPlotPanel) {
        return EntryMainHelper.createButton("Exclude", "explore/remove_selection",
                () -> setTrainTest(panel, modelPlotPanel, false, false, true));
    }

    /**
     * Calls setTrainTest with train=true, only=false and keeptest=false, the keeptest=false
     * counterpart of Include.
     */
    public static BreezeButton createTrainButton(final BreezeMainPanel panel, final PlotViewPanel modelPlotPanel) {
        return EntryMainHelper.createButton("Train", "explore/add_box",
                () -> setTrainTest(panel, modelPlotPanel, true, false, false));
    }

    /**
     * Calls setTrainTest with train=false, only=false and keeptest=false, the keeptest=false
     * counterpart of Exclude.
     */
    public static BreezeButton createTestButton(final BreezeMainPanel panel, final PlotViewPanel modelPlotPanel) {
        return EntryMainHelper.createButton("Test", "explore/remove_selection",
                () -> setTrainTest(panel, modelPlotPanel, false, false, false));
    }

    /**
     * Runs on the plot's main window inside a progress action, in a fixed order: check the
     * selection, apply the change, clear the selection, then mark the panel dirty. If the
     * selection check throws, nothing has been changed yet.
     */
    private static void setTrainTest(final BreezeMainPanel mainPanel, final PlotViewPanel modelPlotPanel,
                                     final boolean train, final boolean only, final boolean keeptest) {

        BreezeProgressDialog.startProgress(mainPanel.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        @SuppressWarnings("unchecked")
                        AbstractAxisPlot mainWindow = (AbstractAxisPlot) modelPlotPanel.getVisualization()
                                .getMainWindow();

                        // Interaction array index 1 holds the selection that every train/test and
                        // include/exclude action in this class checks.
                        InteractionArray array = mainWindow.getInteractionArray(1);
                        assertSelectionMade(array);

                        // The progress manager comes from the enclosing ProgressAction, so the
                        // plot can report progress to the open dialog.
                        mainWindow.setTrainTest(getProgressManager(), train, only, keeptest);
                        // The selection is cleared only after setTrainTest has used it.
                        mainWindow.clearSelection();
                        mainPanel.setDirty(true);
                    }
                }
                , "Updating", -1);
    }

    /**
     * Scatter variants take any VisualizationInterface and change the DataSet directly instead of
     * calling the plot's setTrainTest.
     */
    public static BreezeButton createIncludeButtonScatter(final BreezeMainPanel panel,
            final VisualizationInterface modelPlotPanel) {
        return EntryMainHelper.createButton("Include", "explore/library_add",
                () -> setTrainTestScatter(panel, modelPlotPanel, true, false));
    }

    public static BreezeButton createIncludeOnlyButtonScatter(final BreezeMainPanel panel,
            final VisualizationInterface modelPlotPanel) {
        return EntryMainHelper.createButton("includeonly", "Include Only", "explore/add_box",
                () -> setTrainTestScatter(panel, modelPlotPanel, true, true));
    }

    public static BreezeButton createExcludeButtonScatter(final BreezeMainPanel panel,
            final VisualizationInterface modelPlotPanel) {
        return EntryMainHelper.createButton("Exclude", "explore/remove_selection",
                () -> setTrainTestScatter(panel, modelPlotPanel, false, false));
    }

    /**
     * Chooses the dataset call from the two flags. include with only runs exclude(progressManager,
     * "obs") and then include(array). include alone runs include(array). No include runs
     * exclude(array), and only is ignored in that case. For example, include=true and only=false
     * just adds the selection.
     */
    public static void setTrainTestScatter(final BreezeMainPanel mainPanel,
            final VisualizationInterface modelPlotPanel, final boolean include, final boolean only) {

        BreezeProgressDialog.startProgress(mainPanel.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        @SuppressWarnings("unchecked")
                        AbstractAxisPlot mainWindow = (AbstractAxisPlot) modelPlotPanel.getVisualization()
                                .getMainWindow();
                        DataSet dataSet = mainWindow.getDataSet();

                        BreezeProgressManager progressManager = this.getProgressManager();
                        InteractionArray array = mainWindow.getInteractionArray(1);
                        assertSelectionMade(array);
                        if (include) {
                            if (only) {
                                // With only set, this dataset-wide exclude runs before the
                                // include, so include(array) acts on top of it.
                                dataSet.exclude(progressManager, "obs");
                            }
                            dataSet.include(array);
                        } else {
                            dataSet.exclude(array);
                        }

                        // The include and exclude calls above are followed by applyChanges, which
                        // is the only call in this method that receives the progress manager.
                        dataSet.applyChanges(progressManager);

                        mainWindow.clearSelection();
                        mainPanel.setDirty(true);
                    }
                }
                , "Updating", -1);
    }

    /**
     * Treats a null array and an array without a selection the same way. The
     * InformationMessageException is thrown before any change is made.
     */
    private static void assertSelectionMade(InteractionArray array) {
        if (array == null || !array.hasSelection()) {
            throw new ErrorHandler.InformationMessageException("No selection has been made");
        }
    }

    /**
     * Asks changeComponents for a step of +1 from the current count.
     */
    public static BreezeButton createAddComponentButton(EntryMainPanelInterface empi, Object plotOrModel) {
        return EntryMainHelper.createButton("Add", "explore/exposure_plus_1",
                () -> changeComponents(empi, plotOrModel, 1));
    }

    /**
     * Reads the current component count before the dialog opens, both to prefill the input and to
     * turn the typed total into a relative step.
     */
    public static BreezeButton createSetComponentButton(EntryMainPanelInterface empi, Object plotOrModel) {
        return EntryMainHelper.createButton("Set", "explore/edit", () -> {
            int componentsInt = getModel(plotOrModel).getComponentsInt();
            BreezeOptionDialog.showDialog(empi.getFrame(),
                    AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                            .setColor(empi.getPageColor())
                            .setTitle("Set components")
                            .setText("Set number of components").setInputObject(String.valueOf(componentsInt))
                            .setActionListener(e -> {
                                // The typed value is a target total, so the step is the
                                // difference. For example, with 3 components, entering 5 gives +2,
                                // entering 1 gives -2 and entering 3 gives 0.
                                int n = RtDataFormat.toNumberInt(e.result().toString());
                                changeComponents(empi, plotOrModel, n - componentsInt);
                            }));
        });
    }

    /**
     * Asks changeComponents for a step of -1 from the current count.
     */
    public static BreezeButton createRemoveComponentButton(EntryMainPanelInterface empi, Object plotOrModel) {
        return EntryMainHelper.createButton("Remove", "explore/exposure_neg_1",
                () -> changeComponents(empi, plotOrModel, -1));
    }

    /**
     * Uses the cancellable progress dialog. If plotOrModel resolves to no model, nothing is
     * changed and the dirty flag stays as it was.
     */
    private static void changeComponents(EntryMainPanelInterface mainPanel, Object plotOrModel, int step) {
        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        AbstractModel model = getModel(plotOrModel);
                        if (model != null) {
                            model.changeComponent(getProgressManager(), step);
                            // Critical values are recalculated after the component change so they
                            // match the new component count.
                            model.recalculateCriticalValues();
                            mainPanel.setDirty(true);
                        }
                    }
                }, "Updating Components");
    }

    /**
     * Accepts a PlotViewPanel or a Model and returns null for anything else, including null,
     * because instanceof is false for null.
     */
    public static DataSet getDataSet(Object plotOrModel) {
        if (plotOrModel instanceof PlotViewPanel) {
            PlotViewPanel panel = (PlotViewPanel) plotOrModel;
            return panel.getDataSet();
        } else if (plotOrModel instanceof Model) {
            Model model = (Model) plotOrModel;
            return Model.getEvinceModel(model).getDataSet();
        }
        return null;
    }

    /**
     * Resolves the model from the same two accepted types as getDataSet, and also returns null for
     * other input.
     */
    public static AbstractModel getModel(Object plotOrModel) {
        if (plotOrModel instanceof PlotViewPanel) {
            PlotViewPanel panel = (PlotViewPanel) plotOrModel;
            return panel.getModel();
        } else if (plotOrModel instanceof Model) {
            Model model = (Model) plotOrModel;
            return Model.getEvinceModel(model);
        }
        return null;
    }

    /**
     * Prefills a threshold of 5, and the typed value is parsed as an integer.
     */
    public static BreezeButton createSelectByDensityButton(final EntryMainPanelInterface empi, final PlotViewPanel panel) {
        return EntryMainHelper.createButton("Low density", "explore/blur_on",
                () -> BreezeOptionDialog.showDialog(empi.getFrame(),
                        AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                                .setColor(empi.getPageColor())
                                .setTitle("Select pixels below density")
                                .setText("Density threshold (0–100%)")
                                .setInputObject("5")
                                .setActionListener(e -> {
                                    // The integer is widened to double when it is passed as
                                    // densityPercentage.
                                    int value = RtDataFormat.toNumberInt(e.result().toString());
                                    selectByDensity(empi, panel, value);
                                })
                ));
    }

    /**
     * Runs the "density" script command on the visualization with the arguments 1d and the
     * percentage. The Double[] it returns is handed straight to select, so this action replaces
     * the selection instead of editing the dataset.
     */
    private static void selectByDensity(EntryMainPanelInterface empi, final PlotViewPanel modelPlotPanel,
                                       final double densityPercentage) {

        BreezeProgressDialog.startProgress(empi.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        Double[] ds = (Double[]) EvinceScriptCommands.apply(
                                getProgressManager(),
                                "density",
                                modelPlotPanel.getVisualization(),
                                1d,
                                densityPercentage);

                        modelPlotPanel.getVisualization().select("select", ds);
                    }
                }, "Selecting", -1);
    }

    /**
     * Prefills a border width of 1. The train flag fixed at button creation is forwarded to the
     * "shrink" command.
     */
    public static BreezeButton createSelectBorderButton(EntryMainPanelInterface empi, final PlotViewPanel panel,
                                                       final boolean train) {
        return EntryMainHelper.createButton("Border pixels", "explore/rounded_corner",
                () -> BreezeOptionDialog.showDialog(empi.getFrame(),
                        AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                                .setColor(empi.getPageColor())
                                .setTitle("Select object border pixels")
                                .setText("Width of border (pixels)")
                                .setInputObject("1")
                                .setActionListener(e -> {
                                    int value = RtDataFormat.toNumberInt(e.result().toString());
                                    selectBorder(empi, panel, value, train);
                                })
                ));
    }

    /**
     * Passes its parameters to the "shrink" script command as string-valued Properties.
     */
    private static void selectBorder(EntryMainPanelInterface empi, final PlotViewPanel referencePlot,
                                     final int pixels, final boolean train) {

        BreezeProgressDialog.startProgress(empi.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        Properties p = new Properties();
                        // The distance sent is one more than the typed width, so a width of 1 is
                        // sent as "2".
                        p.put("distance", String.valueOf(pixels + 1));
                        p.put("train", String.valueOf(train));
                        p.put("index", "true");
                        p.put("outeredge", "true");

                        // The dataset is resolved through getDataSet, so the command receives null
                        // if the panel returns no dataset.
                        Double[] ds = (Double[]) EvinceScriptCommands.apply(
                                getProgressManager(),
                                "shrink",
                                getDataSet(referencePlot),
                                p);

                        referencePlot.getVisualization().select("select", ds);
                    }
                }, "Selecting", -1);
    }

    /**
     * Prefills 80, and unlike the density and border inputs the value is parsed with toNumber, so
     * decimals are kept.
     */
    public static BreezeButton createSelectSimilarButton(final EntryMainPanelInterface empi, final PlotViewPanel panel) {
        return EntryMainHelper.createButton("Similar", "explore/compress",
                () -> BreezeOptionDialog.showDialog(empi.getFrame(),
                        AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                                .setColor(empi.getPageColor())
                                .setTitle("Select percent similar")
                                .setText("Enter number of percent similar pixels")
                                .setInputObject("80")
                                .setActionListener(e -> {
                                    double value = RtDataFormat.toNumber(e.result().toString());
                                    selectSimilar(empi, panel, value);
                                })
                ));
    }

    /**
     * Selects every row of the first data matrix whose spectral angle to at least one selected row
     * is within the threshold.
     */
    private static void selectSimilar(final EntryMainPanelInterface empi, final PlotViewPanel referencePlot,
                                     final double percent) {

        BreezeProgressDialog.startProgress(empi.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        // Matrix 0 of the dataset supplies the rows that are compared.
                        final AbstractDataMatrix xtr = getDataSet(referencePlot).getMatrix(0);
                        // The selection is read here by the key "selection" instead of interaction
                        // array 1. If it is null, the action ends without selecting anything and
                        // without an error.
                        final InteractionArray array = (InteractionArray) referencePlot.getVisualization().get("selection");
                        if (array != null) {
                            // The percentage is used directly as an angle in radians. For example,
                            // 80 becomes 0.8 rad, about 46 degrees, so a larger number accepts
                            // less similar rows.
                            final double radian = percent / 100.0;
                            // The list is shared by all doOp calls of the threader, so additions
                            // go through a synchronized wrapper.
                            final List selectList = Collections.synchronizedList(new ArrayList());

                            new RtThreader() {
                                @Override
                                protected void doOp(boolean b, int i, int k) {
                                    // doOp handles the candidate rows in the range [i, k) and
                                    // scans the selected indices from getFirstSet to getLastSet
                                    // inclusive for each one.
                                    for (int outer = i; outer < k; ++outer) {
                                        for (int inner = array.getFirstSet(); inner <= array.getLastSet(); ++inner) {
                                            if (array.get(inner) && getSam(xtr, inner, outer) <= radian) {
                                                // Rows are stored as one-based Double values, so row
                                                // 0 becomes 1.0. The break stops the scan at the
                                                // first match, so each row is added at most once.
                                                selectList.add(outer + 1.0);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }.execute(xtr.getN());

                            // The collected rows are passed to select as a Double array.
                            referencePlot.getVisualization().select("select", selectList.toArray(new Double[0]));
                        }
                    }
                }, "Selecting", -1);
    }

    // Spectral angle between the rows inner and outer of the matrix
    public static double getSam(AbstractDataMatrix matrix, int inner, int outer) {
        // Accumulates the dot product and the two squared norms in one pass over the columns.
        double similar = 0.0D;
        double dot = 0.0D;
        double normRef = 0.0D;
        // k is the number of columns, so both rows are compared across all k columns.
        int k = matrix.getK();

        for (int p = 0; p < k; ++p) {
            double pRef = matrix.getValue(outer, p);
            double pInner = matrix.getValue(inner, p);
            dot += pRef * pInner;
            normRef += pRef * pRef;
            similar += pInner * pInner;
        }

        // This value is the cosine of the angle between the rows, and acos turns it into radians
        // between 0 and π. Identical directions give 0, and orthogonal rows give about 1.571. An
        // all-zero row gives 0/0, which is NaN, and NaN never passes the <= test in selectSimilar.
        double denom = dot / Math.sqrt(normRef * similar);
        return Math.acos(denom);
    }

    /**
     * The supplied runnable runs on the calling thread before the reset progress action starts.
     */
    public static BreezeButton createResetButton(final EntryMainPanelInterface empi,
            final VisualizationInterface modelPlotPanel, final Runnable runnable) {
        return EntryMainHelper.createButton("Reset", "explore/restart", () -> {
            runnable.run();
            resetDataSet(empi, modelPlotPanel);
        });
    }

    /**
     * Restores the dataset's observation state and then clears the selection, refreshes the
     * dataset and marks the panel dirty. A null dataset is reported as an information message.
     */
    public static void resetDataSet(final EntryMainPanelInterface mainPanel,
            final VisualizationInterface modelPlotPanel) {

        BreezeProgressDialog.startProgress(mainPanel.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() {
                        @SuppressWarnings("unchecked")
                        AbstractAxisPlot mainWindow = (AbstractAxisPlot) modelPlotPanel.getVisualization()
                                .getMainWindow();
                        DataSet dataSet = mainWindow.getDataSet();

                        if (dataSet == null) {
                            throw new ErrorHandler.InformationMessageException("Cannot reset");
                        }

                        // When originalObs is present, its values are copied into the primary
                        // boolean column of type 1 and the references are rebuilt. Otherwise the
                        // test and train setters are called with 1d and null, and
                        // excludeZeroObservationVariances runs.
                        if (dataSet.originalObs != null) {
                            InnerColumnBoolean incBool = (InnerColumnBoolean) dataSet.getObsDataInfo()
                                    .getPrimaryColumnByType(1);
                            incBool.setValues(dataSet.originalObs);
                            dataSet.updateReferences();
                        } else {
                            dataSet.setTest(1d, null);
                            dataSet.setTrain(1d, null);
                            dataSet.excludeZeroObservationVariances();
                        }

                        // The selection is cleared before doUpdate refreshes the dataset through
                        // the progress manager.
                        mainWindow.clearSelection();
                        dataSet.doUpdate(getProgressManager());
                        mainPanel.setDirty(true);
                    }
                }, "Updating", -1);
    }

    /**
     * The selection and zoom toggles share one ButtonGroup, so at most one of them is pressed at a
     * time. "Free" starts pressed.
     */
    public static void addTools(AbstractViewPanel panel, DefaultSettingsPanel settingsPanel) {
        ButtonGroup selectionGroup = new ButtonGroup();
        DefaultSettingsPanel.SectionPanel sectionPanel = settingsPanel.addSection("Selection");
        sectionPanel.addComponent(new BreezeToggleButton("Free", "selectionFreehand", selectionGroup, true,
                () -> setSelectionTool(panel, "freehand")));
        sectionPanel.addComponent(new BreezeToggleButton("Ellipse", "selectionEllipse", selectionGroup, false,
                () -> setSelectionTool(panel, "ellipse")));
        sectionPanel.addComponent(new BreezeToggleButton("Rect", "selectionRectangle", selectionGroup, false,
                () -> setSelectionTool(panel, "rectangle")));
        sectionPanel.addComponentLast(new BreezeToggleButton("Pixel", "selectionNormal", selectionGroup, false,
                () -> setSelectionTool(panel, "normal")));

        // The zoom "Reset" is a plain button outside the group, so pressing it leaves the current
        // toggle as it is.
        sectionPanel = settingsPanel.addSection("Zoom");
        sectionPanel.addComponent(EntryMainHelper.createButton("Reset", "explore/zoom_all",
                () -> setZoomTool(panel, (byte) -1)));
        sectionPanel.addComponent(new BreezeToggleButton("In", "explore/zoom_in", selectionGroup, false,
                () -> setZoomTool(panel, (byte) 1)));
        sectionPanel.addComponent(new BreezeToggleButton("Out", "explore/zoom_out", selectionGroup, false,
                () -> setZoomTool(panel, (byte) 2)));
        sectionPanel.addComponent(new BreezeToggleButton("Area", "explore/zoom_area", selectionGroup, false,
                () -> setZoomTool(panel, (byte) 0)));
        sectionPanel.addComponentLast(new BreezeToggleButton("Pan", "explore/pan", selectionGroup, false,
                () -> setZoomTool(panel, (byte) 5)));
    }

    /**
     * Walks the component tree depth-first. It also descends into a PlotViewPanel's own children,
     * so nested plot panels receive the same zoom tool.
     */
    private static void setZoomTool(JComponent parent, byte zoomTool) {
        if (parent instanceof PlotViewPanel) {
            ((PlotViewPanel) parent).getVisualization().setZoomTool(zoomTool);
        }
        for (int i = 0; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) instanceof JComponent) {
                setZoomTool((JComponent) parent.getComponent(i), zoomTool);
            }
        }
    }

    /**
     * Uses the same recursive walk as setZoomTool and gives each PlotViewPanel found the named
     * selection tool.
     */
    private static void setSelectionTool(JComponent parent, String selectionTool) {
        if (parent instanceof PlotViewPanel) {
            ((PlotViewPanel) parent).getVisualization().setSelectionTool(selectionTool);
        }
        for (int i = 0; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) instanceof JComponent) {
                setSelectionTool((JComponent) parent.getComponent(i), selectionTool);
            }
        }
    }

    /**
     * Lets the scatter, reset and other callers accept any component that can supply its plot
     * layout.
     */
    public interface VisualizationInterface {

        AbstractPlotLayout getVisualization();
    }
}
