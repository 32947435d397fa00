/*
 * Lays out the average-spectrum view: image previews on one side of a split pane and an
 * AverageSpectralViewer on the other, with the viewer's settings and legend panels as side panels.
 * Showing a Measurement loads it into the previews and refreshes or resets the live spectrum.
 * levelChanged then adds or removes a scatter plot, depending on whether the measurement's
 * analysis holds PCA info. PreviewPanels holds one or two preview panels that share one
 * selected-sample list, zoom together when both are shown, and pass selections and popup actions
 * to the viewer. The nested AverageSpectrumViewPanel adds toolbar checkboxes for the dual view and
 * PCA.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.SpectralViewerHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaStreamQuantificationDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.common.view.preview.PreviewHelper;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class AverageSpectrumMainPanel extends AbstractViewPanel {

    private final AverageSpectralViewer viewer;
    private final BreezeSplitPane splitPane;
    private final PreviewPanels previewPanels;
    protected Measurement measurement;
    /**
     * Public and mutable; when false, the preview popup leaves out Set RGB bands and Crop.
     */
    public boolean editingEnabled = true;
    /**
     * True only through the measurement constructor; the preview popup then leaves out Add samples
     * to Table.
     */
    private final boolean isPopup;
    /**
     * The scatter plot added by toggleScatter, or null while none is shown.
     */
    private AveragePlotPanel scatterPlot;

    /**
     * Opens in popup mode for the measurement's workflow and shows the measurement at once.
     */
    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Measurement measurement, String selectSamplePattern) {
        this(mainpanel, Workflow.getWorkflow(measurement), selectSamplePattern, true);
        showEntry(measurement, null);
    }

    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Workflow workflow) {
        this(mainpanel, workflow, "", false);
    }

    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Workflow workflow, String selectSamplePattern,
                                    boolean isPopup) {
        super(mainpanel);
        this.isPopup = isPopup;

        // PreviewPanels is built before the viewer, which needs it, and receives the viewer
        // afterwards through setViewer; that call also puts every preview into Add selection mode.
        previewPanels = new PreviewPanels(this, workflow);
        viewer = new AverageSpectralViewer(mainpanel, this, previewPanels, isPopup);
        viewer.addPlot(AveragePlotPanel.AbstractPlot.PlotTypes.Spectrum, null, selectSamplePattern);
        previewPanels.setViewer(viewer);

        splitPane = new BreezeSplitPane();
        splitPane.setLeftComponent(previewPanels);
        splitPane.setRightComponent(viewer);
        // The previews side takes 60% of any space gained or lost when the pane resizes.
        splitPane.setResizeWeight(.6);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        setLeftSettingsPanel(viewer.leftSettingsPanel);
        setRightSettingsPanel(viewer.legendPanel);
    }

    public void showDualPanel(boolean show) {
        previewPanels.showDualPanel(show);
    }

    public boolean hasDualPanel() {
        return previewPanels.hasDualPanel();
    }

    /**
     * With updateAnalysis, the analysis tree is changed to add or drop the PCA node, the scatter
     * plot follows, and the changes are applied with a callback that shows the measurement again.
     * Without it, only the existing node is looked up.
     */
    public void showPcaWithScatter(boolean show, boolean updateAnalysis) {
        PcaStreamQuantificationDescriptor.Info info = new PcaStreamQuantificationDescriptor.Info();
        if (updateAnalysis) {
            FunctionTreeNode node = SpectralViewerHelper.updateAnalysisTree(getFrame(), measurement, info, show);
            toggleScatter(show, node);
            SpectralViewerHelper.applyChanges(getFrame(), measurement, () -> showEntry(measurement, null));
        } else {
            toggleScatter(show, SpectralViewerHelper.getInfo(measurement, info));
        }
    }

    /**
     * Keeps at most one scatter plot: it is added only when absent, and removed and nulled when
     * hidden. The node is then handed to any plot still shown, even one that already existed, so a
     * new analysis node reaches it.
     */
    private void toggleScatter(boolean show, FunctionTreeNode node) {
        if (show) {
            if (scatterPlot == null) scatterPlot = getViewer().addPlot(AveragePlotPanel.AbstractPlot.PlotTypes.Scatter, node, "");
        } else if (scatterPlot != null) {
            getViewer().removePlot(scatterPlot);
            scatterPlot = null;
        }
        if (scatterPlot != null && scatterPlot.getPlot() instanceof AveragePlotPanel.ScatterPlot) {
            ((AveragePlotPanel.ScatterPlot) scatterPlot.getPlot()).setNode(node);
        }
    }

    public void setRgbBands() {
        RgbBandPanel.setRgbBands(mainpanel, List.of(measurement), () -> showEntry(measurement, null));
    }

    @Override
    public void addComponent(BreezeMainPanel mainpanel) {
        super.addComponent(mainpanel);
        viewer.leftSettingsPanel.addRightButtons(mainpanel, this);
    }

    public static class AverageSpectrumViewPanel extends AverageSpectrumMainPanel {

        private final BreezeCheckBox showDualCheckBox = new BreezeCheckBox("Show dual images", false);
        private final BreezeCheckBox showPcaCheckBox = new BreezeCheckBox("Show pca", false);
        /**
         * Read once when the class loads; it decides whether the PCA checkbox is ever added.
         */
        private static boolean enablePcaFeature = RegisterKeyManager.usingTelsatiaDevelopmentLicense(new String[]{"dev-user"});

        public AverageSpectrumViewPanel(EntryMainPanel entryMainPanel, Workflow workflow) {
            super(entryMainPanel, workflow);
            // The dual choice is stored in the workflow and saved, so showEntry can restore it
            // each time a measurement of that workflow is shown.
            this.showDualCheckBox.addActionListener((e) -> {
                workflow.setDescriptorExplorePixel(showDualCheckBox.isSelected());
                workflow.save();
                showDualPanel(showDualCheckBox.isSelected());
            });
            this.showPcaCheckBox.addActionListener((e) -> {
                showPcaWithScatter(showPcaCheckBox.isSelected(), true);
            });
        }

        @Override
        public void showEntry(Object selectedNode, Object previousNode) {
            super.showEntry(selectedNode, previousNode);
            // The checkbox and the dual panel follow the workflow's stored setting on each
            // measurement shown.
            if (selectedNode instanceof Measurement) {
                Measurement m = (Measurement) selectedNode;
                boolean showDual = m.getWorkflow().getDescriptorExplorePixel();
                this.showDualCheckBox.setSelected(showDual);
                showDualPanel(showDual);
            }
        }

        @Override
        public void levelChanged() {
            // Also runs from the base showEntry, so the PCA checkbox tracks whether the analysis
            // holds PCA info.
            super.levelChanged();
            this.showPcaCheckBox.setSelected(SpectralViewerHelper.hasInfo(measurement,
                    new PcaStreamQuantificationDescriptor.Info()));
        }

        public void addComponent(BreezeMainPanel mainpanel) {
            super.addComponent(mainpanel);
            // The checkboxes appear only when running as the application feature; the PCA box also
            // needs the licence check made above.
            if (RegInfo.isApplicationFeature()) {
                mainpanel.addRightButton(new BreezeSeparator.Vertical());
                mainpanel.addRightButton(showDualCheckBox);
                if (enablePcaFeature) mainpanel.addRightButton(showPcaCheckBox);
            }
        }
    }


    public AverageSpectralViewer getViewer() {
        return viewer;
    }

    @Override
    public boolean showLeftSettingsPanel() {
        // The left settings panel is shown according to a session flag kept on
        // AverageSpectrumSettingsPanel.
        return AverageSpectrumSettingsPanel.shownedDuringSession;
    }


    public void changeView(boolean vertical) {
        // Keeps the divider at the same fraction across orientation changes. A divider at 300 on a
        // 1000 pixel extent gives 0.3; an unsized pane gives 0.5. The fraction is set on a later
        // turn of the event queue, so it is applied to the pane's new layout.
        int position = splitPane.getDividerLocation();
        int width = splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? splitPane.getWidth() : splitPane.getHeight();
        double d = width > 0 ? (double) position / width : 0.5;
        // vertical true selects HORIZONTAL_SPLIT, which places the two sides next to each other.
        splitPane.setOrientation(vertical ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(d));
    }

    @Override
    public String getType() {
        return "AverageSpectrum";
    }

    public void reloadPreviewPanels() {
        previewPanels.setMeasurement(measurement);
    }

    @Override
    public void showEntry(Object selectedNode, Object previousNode) {
        // Anything other than a Measurement keeps the current one, but levelChanged still runs.
        if (selectedNode instanceof Measurement) {
            measurement = (Measurement) selectedNode;
            previewPanels.setMeasurement(measurement);

            // With the live spectrum on, it is seeded from the root sample's average profile;
            // otherwise it is reset.
            if (viewer.showLiveSpectrum()) {
                viewer.liveSpectrum(null, 0, 0, measurement.getRootSample().getSamplePath().getAverageProfile());
            } else {
                viewer.resetLiveSpectrum();
            }
        }
        levelChanged();
    }

    /**
     * Matches the scatter plot to the measurement's existing PCA info without changing the
     * analysis tree.
     */
    public void levelChanged() {
        showPcaWithScatter(SpectralViewerHelper.hasInfo(measurement,
                new PcaStreamQuantificationDescriptor.Info()), false);
    }

    /**
     * The first preview is created in the constructor and stays at index 0 of panels. A second one
     * is created the first time the dual view opens and is reused afterwards. Most methods below
     * pass the same call to every panel in panels.
     */
    public static class PreviewPanels extends JPanel {

        private final AverageSpectrumMainPanel averageSpectrumViewPanel;
        private final Workflow workflow;
        private final List<BasicPreviewPanel> panels = new ArrayList<>();
        private AverageSpectralViewer viewer;
        private final BreezeSplitPane splitPane = new BreezeSplitPane();
        private Measurement measurement;
        private final List<Sample> selectedSamples = new ArrayList<>();
        /**
         * Stays null until the first showDualPanel call, so that call always lays out the panel,
         * even for false.
         */
        private Boolean dualShown = null;

        public PreviewPanels(AverageSpectrumMainPanel averageSpectrumViewPanel, Workflow workflow) {
            super(new BorderLayout());
            this.averageSpectrumViewPanel = averageSpectrumViewPanel;
            this.workflow = workflow;
            splitPane.setResizeWeight(.5);

            // The first panel always exists; a second one is created on demand for the dual view
            createPanel();

            showDualPanel(false);
        }

        public boolean hasDualPanel() {
            return dualShown != null && dualShown;
        }

        public void showDualPanel(boolean showDual) {
            // Returns without rebuilding when the requested state is already shown.
            if (dualShown != null && showDual == dualShown) return;
            dualShown = showDual;

            BasicPreviewPanel panel = panels.get(0);
            removeAll();
            // While dual, each panel's zoom sync list points at the other panel; otherwise the
            // list is cleared so the single panel zooms alone.
            List syncList = panel.getZoomHandler().getSyncList();
            if (showDual) {
                BasicPreviewPanel dualPanel = getOrCreateDualPanel();
                // A reused or newly created dual panel is loaded with the current measurement
                // before it is shown.
                setMeasurement(measurement, dualPanel);
                add(splitPane, BorderLayout.CENTER);
                splitPane.setLeftComponent(panel);
                splitPane.setRightComponent(dualPanel);
                syncList.clear();
                syncList.add(dualPanel);
                List dualSyncList = dualPanel.getZoomHandler().getSyncList();
                dualSyncList.clear();
                dualSyncList.add(panel);
            } else {
                syncList.clear();
                add(panel, BorderLayout.CENTER);
            }
            // Re-applies the viewer and Add selection mode, which also reaches a dual panel that
            // was just created.
            setViewer(viewer);
            revalidate();
            repaint();
        }

        private BasicPreviewPanel getOrCreateDualPanel() {
            return panels.size() >= 2 ? panels.get(1) : createPanel();
        }

        public BasicPreviewPanel createPanel() {
            BasicPreviewPanel panel = new BasicPreviewPanel(workflow) {

                @Override
                public List<Sample> getSampleToPaint(boolean selectedList) {
                    if (selectedList) {
                        ArrayList<Sample> samples = new ArrayList<>(getSampleAreas());
                        samples.addAll(getSampleForCurrentLevel());
                        return samples;
                    } else {
                        return getSampleAreas();
                    }
                }

                private List<Sample> getSampleAreas() {
                    // Reads PreviewPanels.measurement and gives an empty list before any
                    // measurement is set.
                    return measurement != null ? measurement.sampleAreas : new ArrayList<>();
                }

                @Override
                public List<Sample> createSelectedSampleList() {
                    // Every preview panel returns this same list, so a selection made in one panel
                    // is the selection of all of them.
                    return PreviewPanels.this.selectedSamples;
                }

                @Override
                protected void selectSamples(List<Sample> selectedSamples) {
                    viewer.selectSamples(selectedSamples);
                }

                @Override
                public void showPopup(MouseEvent event) {
                    showPopupInternal(event, viewer.getFrame(), (menu) -> {
                        // Offered only when the first panel has a selection shape, since
                        // addAreasFromSelection takes the area from that panel.
                        if (panels.get(0).getSelectionArea() != null) {
                            menu.addButtonCloseClick("Add areas from selection", () -> {
                                addAreasFromSelection();
                            });
                        }
                        menu.addButtonCloseClick("Add measurement samples as areas", viewer::addMeasurementSamples);
                        menu.addSeparator();
                        menu.addButtonCloseClick("Clear selection", () -> {
                            setSelectedSamples(new ArrayList<>());
                        });
                        menu.addButtonCloseClick("Delete selected areas", () -> {
                            viewer.clear(getSelectedSamples());
                        });
                        menu.addButtonCloseClick("Delete all areas", viewer::clear);
                        if (!averageSpectrumViewPanel.isPopup) {
                            menu.addSeparator();
                            menu.addButtonCloseClick("Add samples to Table", () -> {
                                viewer.addAllSamples(averageSpectrumViewPanel.getMainPanel());
                            });
                        }
                        if (averageSpectrumViewPanel.editingEnabled) {
                            menu.addSeparator();
                            menu.addButtonCloseClick("Set RGB bands", () -> averageSpectrumViewPanel.setRgbBands());
                            // Crop is given an empty completion callback.
                            menu.addButtonCloseClick("Crop", () -> MeasurementPopup.cropImage(viewer.getFrame(),
                                    (EntryMainPanel) averageSpectrumViewPanel.getMainPanel(), (p) -> {
                                    }, measurement));
                        }
                        menu.addSeparator();
                        menu.addButtonCloseClick("Reset zoom", () -> {
                            zoomAll();
                        });
                        menu.addButtonCloseClick("Help", viewer::help);
                    });
                }
            };
            panels.add(panel);
            return panel;
        }

        public void addAreasFromSelection() {
            // Only the first panel turns its selection into an area; the selection shape is then
            // cleared on all panels.
            panels.get(0).addAreaFromSelection();
            selectionArea(null);
        }

        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;
            for (BasicPreviewPanel panel : panels) setMeasurement(measurement, panel);
        }

        private void setMeasurement(Measurement measurement, BasicPreviewPanel panel) {
            // Each panel is shown the measurement and given a new empty list as its data.
            panel.showEntry(measurement, null, true);
            panel.setData(measurement, new ArrayList<>());
        }

        public void setViewer(AverageSpectralViewer viewer) {
            this.viewer = viewer;
            for (BasicPreviewPanel panel : panels) {
                panel.getRenderer().setSelectionMode(BasicPreviewPanel.SelectionMode.Add);
                panel.setSpectralViewer(viewer);
            }
        }

        /**
         * Removes the samples from each panel's selected samples.
         */
        public void removeSamples(ArrayList<Sample> samples) {
            for (BasicPreviewPanel panel : panels)
                panel.getSelectedSamples().removeAll(samples);
        }

        public void removeSample(Sample sample) {
            for (BasicPreviewPanel panel : panels)
                panel.getSelectedSamples().remove(sample);
        }

        public ArrayList<Sample> getMeasurementSamples(Measurement measurement) {
            // Builds one SampleArea for each current-level sample of the first panel, rooted at
            // the measurement's root sample and outlined by that sample's border. The colour comes
            // from the list size before adding, so the first area gets generateColor(0), the
            // second generateColor(1), and so on.
            BasicPreviewPanel panel = panels.get(0);
            ArrayList<Sample> samples = new ArrayList<>();
            for (Sample sample : panel.getSampleForCurrentLevel()) {
                List shape = PreviewHelper.getShapeBorderPointsArray(
                        sample.getSamplePath().getOrCreateGeneralPath());
                AveragePlotPanel.SampleArea area = new AveragePlotPanel.SampleArea(measurement.getRootSample(),
                        sample.getRecursiveName(Sample.DefaultSampleLabel.IDX),
                        RtPerfectSpread.generateColor(samples.size()));
                area.getSamplePath().addSelectionPath(shape);
                samples.add(area);
            }
            return samples;
        }

        /**
         * Passes the shape to every panel; addAreasFromSelection passes null here after turning a
         * selection into an area.
         */
        public void selectionArea(Shape shape) {
            for (BasicPreviewPanel panel : panels)
                panel.selectionArea(shape);
        }

        public void interact(Rectangle rectangle) {
            for (BasicPreviewPanel panel : panels)
                panel.interact(rectangle);
        }

        public void setSelectionMode(BasicPreviewPanel.SelectionMode selectionMode) {
            for (BasicPreviewPanel panel : panels)
                panel.getRenderer().setSelectionMode(selectionMode);
        }

        public void setSelectionTool(AbstractRubberband.RubberType tool) {
            for (BasicPreviewPanel panel : panels)
                panel.getRenderer().setSelectionTool(tool);
        }
    }
}
