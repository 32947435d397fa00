/*
 * Lays out the Explore summary plots inside a caller's view container: a predicted-measurements
 * scatter plot, a distance-to-model column plot, a tabbed control chart with one tab per
 * segmentation-level descriptor node, and either a class-count plot or a histogram. The
 * constructor checks which model descriptors exist to choose that layout. A node counts as
 * quantification when its factor is a PropertyFactor and as classification when it is a
 * CategoryFactor. A count panel is built only when at least one classification descriptor exists.
 * Otherwise the histogram is shown inside the tabs. Later calls to setData rebuild the tabs only
 * when the length of the descriptor list changes.
 */
package se.telsatia.breeze.frontend.main.play.group.panel;

import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.settings.PlotOptionException;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ExploreSummaryPlots {

    /**
     * Keeps the tab container so that setData can update its tabs after construction.
     */
    private final TabViewLinePlotContainer tabViewLinePlotContainer;

    public ExploreSummaryPlots(BreezeFrame frame, ViewContainer viewContainer, PPEntryMainInterface ppemi, Workflow workflow, boolean measurementExportPlot) {

        // The same node list drives the layout choice, the tabs and the count panel, so all three
        // agree.
        List<DescriptorTreeNode> descriptorNodes = workflow.getSegmentationLevelDescriptorNodes(true);

        // Index 0 is true if any model descriptor has a PropertyFactor, and index 1 is true if any
        // has a CategoryFactor.
        boolean[] descriptorTypes = getModelDescriptorType(descriptorNodes);

        VisualisationNode visualisationNode = workflow.getVisualisationNode();
        // Kept in a local variable because the export button may be added to it further down.
        PlotViewPanel predPanel = createExplorePredPanel(frame, ppemi, visualisationNode, workflow);
        viewContainer.addViewPanel(predPanel, 0, 0);
        viewContainer.addViewPanel(createDmodXPanel(frame, ppemi, visualisationNode, workflow), 1, 0);

        // Both branches of this test require descriptorTypes[1] to be false, so it is true exactly
        // when no classification model descriptor is present. In that case the tab container also
        // gets the histogram.
        boolean isNoRobust = isOnlyQuantificationOrNoModels(descriptorTypes);
        tabViewLinePlotContainer = new TabViewLinePlotContainer(viewContainer.getMainPanel(), ppemi, isNoRobust, workflow, descriptorNodes);
        // The button is linked to the control-chart panel inside the tabs, so the container has to
        // exist first.
        if (measurementExportPlot) {
            predPanel.addComponent(EntryMainHelper.createOpenMeasurementFromPlotButton(viewContainer.getMainPanel(), tabViewLinePlotContainer.getLinePlotViewPanel()));
        }


        // In this case no count panel is built, and the tabs are placed at (0,1) with extra layout
        // arguments instead of sharing that row. This also protects createCountPanel, which needs
        // a classification factor to exist.
        if ((isNoRobust) || (descriptorNodes.isEmpty())) {
            viewContainer.addViewPanel(tabViewLinePlotContainer, 0, 1, 2, 0, null, 1, 1);
        } else {
            viewContainer.addViewPanel(tabViewLinePlotContainer, 0, 1);
            viewContainer.addViewPanel(createCountPanel(ppemi, descriptorNodes, visualisationNode), 1, 1);
        }
    }

    /**
     * Example: for {true, false} or {false, false} the result is true. For {true, true} or {false,
     * true} it is false.
     */
    private static boolean isOnlyQuantificationOrNoModels(boolean[] descriptorTypes) {
        return (descriptorTypes[0]) && (!descriptorTypes[1])
               ||
               (!descriptorTypes[0]) && (!descriptorTypes[1]);
    }

    /**
     * Rebuilding depends on updateDescriptorNodesIfChanged, which compares list sizes only.
     */
    public void setData(Workflow workflow) {
        List<DescriptorTreeNode> descriptorNodes = workflow.getSegmentationLevelDescriptorNodes(true);
        tabViewLinePlotContainer.updateDescriptorNodesIfChanged(descriptorNodes);
    }

    /**
     * Nodes whose function is not an AbstractModelDescriptor are skipped. An empty list gives
     * {false, false}.
     */
    public static boolean[] getModelDescriptorType(List<DescriptorTreeNode> nodes) {
        boolean[] result = new boolean[2];
        for (DescriptorTreeNode node : nodes) {
            if (!(node.getFunction() instanceof AbstractModelDescriptor)) {
                continue;
            }

            Factor factor = node.getFactor();
            if (factor instanceof PropertyFactor) {
                result[0] = true;
            } else if (factor instanceof CategoryFactor) {
                result[1] = true;
            }
        }
        return result;
    }

    public static PlotViewPanel createCountPanel(PPEntryMainInterface ppemi, List<DescriptorTreeNode> nodes, VisualisationNode visualisationNode) {
        // The cast and the getClasses call assume that a classification factor exists. If none
        // does, getFirstClassificationFactor returns null. The constructor only reaches this path
        // when descriptorTypes[1] is true.
        List<CatClass> classes = ((CategoryFactor) getFirstClassificationFactor(nodes)).getClasses();


        // Builds a custom colour scheme with one colour per class, numbered from 1. Example: with
        // three classes this sets colors=3 and then color1, color2 and color3 from each class's
        // colour string.
        final Properties prop = new Properties();
        prop.setProperty("colorscheme", "[custom]");
        prop.setProperty("colors", String.valueOf(classes.size()));

        // The loop index i maps to the property key color(i+1), so class order fixes which colour
        // each index gets.
        for (int i = 0; i < classes.size(); i++) {
            prop.setProperty("color" + (i + 1), classes.get(i).getColorString());
        }


        return new PlotViewPanel(ppemi, "Classes count", "Column", "descriptors_count") {

            @Override
            public void plotSetup(AbstractPlotLayout layout) {
                super.plotSetup(layout);

                // The legend is placed on the right, and bars are coloured by index using the
                // class colour properties built above.
                layout.addLegend(new Object[]{"color", "right", new Properties()});

                layout.setColor(new Object[]{"index", prop});

                // The cast assumes the Column plot's main window is a FloatWindowSerie. The
                // setDrawnumber flags turn on number drawing.
                FloatWindowSerie window = (FloatWindowSerie) layout.getMainWindow();
                window.setDrawnumber(true, true);
            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
                // Runs after setup and renames the first layer to Samples, with labels taken from
                // the identifier.
                layout.getLayer(1.0).setLayerName("Samples");
                layout.setLabel(new Object[]{"identifier"});
            }
        };
    }


    /**
     * Returns the first model-descriptor node's factor that is a CategoryFactor, in list order, or
     * null if there is none.
     */
    public static Factor getFirstClassificationFactor(List<DescriptorTreeNode> nodes) {
        for (DescriptorTreeNode node : nodes) {
            if (node.getFunction() instanceof AbstractModelDescriptor) {

                Factor factor = node.getFactor();
                if (factor instanceof CategoryFactor) {
                    return factor;
                }
            }
        }
        return null;
    }


    public static PlotViewPanel createExplorePredPanel(final BreezeFrame frame, PPEntryMainInterface ppemi, final VisualisationNode visualisationNode, Workflow workflow) {
        return new PlotViewPanel(ppemi, "Predicted Measurements", "Scatter2D", "modelPca_t", "modelPca_tpred") {
            @Override
            protected boolean supportChange() {
                // Returning false from supportChange is this panel's way of turning off change
                // support, which the base class checks.
                return false;
            }

            @Override
            public void plotSetup(AbstractPlotLayout layout) {
                super.plotSetup(layout);
                // relatedToAll is set on the plot's init object before the layers are configured.
                layout.getPlotInit().relatedToAll = true;

                AbstractAxisLayer layer = layout.getLayer(1.0);
                layer.setLayerName("Samples");

                // Layer 1.0 holds the samples. It is drawn as an index line in the visualisation
                // node's colour, with sizes scaled by index between 4 and 16.
                layer.setLine(new Object[]{"index"});
                layer.setColor(new Object[]{"fixed", visualisationNode.getColor()});
                layer.setSize(new Object[]{"index", new Double[]{4., 16.}});


                // Layer 2.0 carries the Hotelling statistic with autoadjustminmax turned off. Its
                // own points are drawn in white at size 0.0, and interaction is switched off.
                AbstractAxisLayer layer1 = layout.getLayer(2.0);

                layer1.setInteraction(false);
                layer1.setStatistics(new Object[]{"hotelling",
                        new ScriptHelper.ScriptProperties(new ScriptHelper.Property("autoadjustminmax", "false"))
                });
                layer1.setColor(new Object[]{"fixed", "white"});
                layer1.setSize(new Object[]{"fixed", 0.0});

            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
            }

        };
    }

    public static PlotViewPanel createDmodXPanel(final BreezeFrame frame, PPEntryMainInterface ppemi, final VisualisationNode visualisationNode, Workflow workflow) {
        return new PlotViewPanel(ppemi, "Distance to model", "Column", "modelPca_obsdmxpred") {

            @Override
            public void plotSetup(AbstractPlotLayout layout) {
                super.plotSetup(layout);
                layout.getPlotInit().relatedToAll = true;
                // The x label area is removed and labels are set to none.
                layout.removeArea("labelx");

                Properties editable = new Properties();
                editable.put("editable", "false");
                // The dcrit statistic is added with editable set to false.
                layout.setStatistics(new Object[]{"dcrit", editable});
                layout.getLayer(1.0).setColor(new Object[]{"fixed", visualisationNode.getColor()});
                layout.setLabel(new Object[]{"none"});
            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
                // The plot init can be null, so the data range is only set when it exists and its
                // data matrix's tree parent is a prediction.
                PlotInit init = layout.getPlotInit();
                if (init != null) {
                    // The cast assumes the plot's data tree interface is an AbstractDataMatrix.
                    Object treeParent = ((AbstractDataMatrix) init.getDataTreeInterface()).getTreeParent();
                    if (treeParent instanceof AbstractPrediction) {
                        AbstractPrediction prediction = (AbstractPrediction) treeParent;
                        if (prediction != null) {
                            // Sets the y data range from the model's component count, converted to
                            // double. Example: a model with 3 components gives 3.0.
                            layout.setDataRange(new Object[]{"y", "value", (double) prediction.getModel().getComponentsInt()});
                        }
                    }
                }


            }
        };
    }

    /**
     * Shows one tab per descriptor node. Every tab shares one inner view container holding the
     * control chart and, optionally, the histogram. Switching tabs only changes which variable
     * those panels plot.
     */
    private static class TabViewLinePlotContainer extends TabViewContainer {
        private final ViewContainer viewContainer = new ViewContainer();

        private final LinePlotViewPanel linePlotViewPanel;
        private HistogramPlotViewPanel histogramPanel;
        /**
         * Holds the last list used to build tabs. It stays null until the first non-null list
         * arrives.
         */
        private List<DescriptorTreeNode> descriptorNodes;

        public TabViewLinePlotContainer(BreezeMainPanel mainpanel, PPEntryMainInterface ppemi, boolean onlyLeftPanel, Workflow workflow, List<DescriptorTreeNode> descriptorNodes) {
            super(mainpanel);

            final VisualisationNode visualisationNode = workflow.getVisualisationNode();
            linePlotViewPanel = new LinePlotViewPanel(ppemi, visualisationNode);
            viewContainer.addViewPanel(linePlotViewPanel);

            if (onlyLeftPanel) {
                // The histogram is created only when the caller reports that there is no
                // classification model.
                histogramPanel = new HistogramPlotViewPanel(mainpanel, visualisationNode);
                viewContainer.addViewPanel(histogramPanel);
            }

            // Called after the panels exist, so that selecting the first tab can already refer to
            // them.
            updateDescriptorNodesIfChanged(descriptorNodes);


        }

        /**
         * Reads the node stored as the tab's value and passes its alias or node string to both
         * panels as the variable name. Before a node list is stored, or when viewClass is null,
         * the names are left unchanged.
         */
        @Override
        public void updateSelected(ViewClass viewClass) {
            if (descriptorNodes != null) {
                if (viewClass != null) {
                    DescriptorTreeNode node = (DescriptorTreeNode) viewClass.getValue();
                    String aliasOrNodeString = node.getAliasOrNodeString();
                    linePlotViewPanel.setVariableName(aliasOrNodeString);
                    if (histogramPanel != null) {
                        histogramPanel.setVariableName(aliasOrNodeString);
                    }
                }
            }
            super.updateSelected(viewClass);
        }


        /**
         * A null list is ignored and the current tabs stay. Change is detected by size only, so a
         * different list of the same length keeps the existing tabs.
         */
        public void updateDescriptorNodesIfChanged(List<DescriptorTreeNode> descriptorNodes) {
            if (descriptorNodes == null) {
                return;
            }

            if (this.descriptorNodes == null || descriptorNodes.size() != this.descriptorNodes.size()) {
                clearTabs();

                // Each tab is grouped by the node's summary view group name and titled with its
                // alias or simple node string. A null title throws a RuntimeException, which stops
                // the rebuild part-way.
                for (DescriptorTreeNode node : descriptorNodes) {
                    String type = node.getAliasOrSimpleNodeString();
                    if (type == null) {
                        throw new RuntimeException(String.format("DescriptorTreeNode of class %s getAliasOrSimpleNodeString() returned null, cant create tab", node.getClass().getSimpleName()));
                    }
                    addTab(node.getSummaryViewGroupName(), type, node, viewContainer);
                }

                // The first tab of the first group is selected only when at least one group was
                // created.
                if (getGroups() > 0) {
                    setSelectedTab(0, 0);
                }
                // The new list is stored only after a rebuild, so it is what the next size
                // comparison uses.
                this.descriptorNodes = descriptorNodes;
            }
        }


        public LinePlotViewPanel getLinePlotViewPanel() {
            return linePlotViewPanel;
        }
    }


    /**
     * Plots the selected descriptor as a histogram. The variable name must be set before postSetup
     * runs, because postSetup uses it to choose the X data range.
     */
    private static class HistogramPlotViewPanel extends PlotViewPanel {
        private final static String plotTitle = "Histogram";
        private final VisualisationNode visualisationNode;
        private String variableName;


        public HistogramPlotViewPanel(PPEntryMainInterface provider, VisualisationNode visualisationNode) {
            super(provider, plotTitle, "Histogram", "descriptors");
            this.visualisationNode = visualisationNode;
        }

        @Override
        public Properties createProperties() {
            Properties properties = super.createProperties();
            // Adds column direction and 20 buckets to the base properties.
            properties.put("direction", "columns");
            properties.put("buckets", "20");
            return properties;
        }

        @Override
        public void plotSetup(AbstractPlotLayout layout) {
            layout.setColor(new Object[]{"fixed", visualisationNode.getColor()});
        }


        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
            setPlotByVariableName(layout, "X", variableName);
        }

        @Override
        public boolean hasInteraction(boolean hasReplicate) {
            return true;
        }


        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }
    }

    /**
     * Plots the selected descriptor as a line chart over the index. postSetup maps the stored
     * variable name onto the Y axis.
     */
    private static class LinePlotViewPanel extends PlotViewPanel {
        private final static String plotTitle = "Control Chart";
        private final VisualisationNode visualisationNode;
        private String variableName;


        public LinePlotViewPanel(PPEntryMainInterface provider, VisualisationNode visualisationNode) {
            super(provider, plotTitle, "Line", "descriptors");
            this.visualisationNode = visualisationNode;
        }


        @Override
        public Properties createProperties() {
            Properties properties = super.createProperties();
            properties.put("direction", "columns");
            return properties;
        }

        @Override
        public void plotSetup(AbstractPlotLayout layout) {
            super.plotSetup(layout);
            // Sets the X tick density to 0.5 and the y minimum to 0.0. Line width, colour and
            // object size come from the visualisation node.
            layout.show("tickdenistyX", 0.5);

            Properties width = new Properties();
            width.put("width", String.valueOf(visualisationNode.getLineWidth()));
            layout.setColor(new Object[]{"fixed", visualisationNode.getColor()});
            layout.setLine(new Object[]{"index", width});
            layout.setShape(new Object[]{"fixed", 1.0});
            layout.setSize(new Object[]{"fixed", visualisationNode.getObjectSize()});
            layout.show("ymin", 0.0);

            // The cast assumes the Line plot's main window is a FloatWindowSpectral. Line
            // selection drawing is turned off on it.
            FloatWindowSpectral window = (FloatWindowSpectral) layout.getMainWindow();
            window.setDrawLineSelection(false);
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
            setPlotByVariableName(layout, "Y", variableName);
        }

        @Override
        public boolean hasInteraction(boolean hasReplicate) {
            return true;
        }

        /**
         * The title follows the variable. Example: the name Temp gives the title "Control Chart
         * (Temp)".
         */
        public void setVariableName(String variableName) {
            this.variableName = variableName;
            setTitle(plotTitle + " (" + variableName + ")");
        }

    }

    /**
     * Points the given axis at the named variable. A PlotOptionException, such as a name not found
     * in the data, is logged as a warning instead of propagating, so setup carries on.
     */
    private static void setPlotByVariableName(AbstractPlotLayout layout, String axis, String variableName) {
        try {
            layout.setDataRange(new Object[]{axis, "value", variableName});
        } catch (PlotOptionException ex) {
            Logg.warn("Variable not found in plot", variableName);
        }
    }
}
