/*
 * Shows image previews of a measurement next to an average-spectrum viewer in a split pane, and
 * links the two so that selections and sample areas made on the images reach the viewer. The
 * constructor builds PreviewPanels first, then the viewer with a reference to it, and then hands
 * the viewer back to the panels. showEntry stores the measurement, refreshes every preview panel,
 * resets the viewer and calls levelChanged. levelChanged adds or removes a PCA scatter plot
 * depending on whether the measurement holds PCA info. PreviewPanels holds one or two preview
 * panels that share one selected-sample list and, in dual mode, zoom each other. The nested
 * AverageSpectrumViewPanel adds checkboxes that drive the dual view and the PCA scatter plot.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.SpectralViewerHelper;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.common.view.preview.PreviewHelper;
import se.telsatia.breeze.frontend.common.view.preview.RgbBandPanel;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.register.RegInfo;

/**
 * Keeps the current measurement and at most one scatter plot, shown next to the spectrum plot that
 * the constructor always adds.
 */
public class AverageSpectrumMainPanel extends AbstractViewPanel {
    private final AverageSpectralViewer viewer;
    private final BreezeSplitPane splitPane;
    private final PreviewPanels previewPanels;
    /**
     * Null until showEntry or setMeasurement runs; the PCA helpers, RGB-band and crop actions all
     * read it.
     */
    protected Measurement measurement;
    /**
     * Read by the preview popup menu each time it opens; when false, the "Set RGB bands" and
     * "Crop" entries are left out.
     */
    public boolean editingEnabled = true;
    /**
     * True only for the measurement-based constructor; it is passed to the viewer and hides "Add
     * samples to Table" in the popup menu.
     */
    private final boolean isPopup;
    /**
     * Non-null exactly while a scatter plot is in the viewer; toggleScatter keeps the field and
     * the viewer in step.
     */
    private se.telsatia.breeze.common.util.average.AveragePlotPanel scatterPlot;

    /**
     * Popup variant: takes the workflow from the measurement and shows the measurement at once, so
     * the previews and the PCA state are filled in before display.
     */
    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Measurement measurement, String label) {
        this(mainpanel, Workflow.getWorkflow(measurement), label, true);
        showEntry(measurement, null);
    }

    /**
     * Non-popup variant with an empty plot label and no measurement until showEntry is called.
     */
    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Workflow workflow) {
        this(mainpanel, workflow, "", false);
    }

    public AverageSpectrumMainPanel(BreezeMainPanel mainpanel, Workflow workflow, String label, boolean isPopup) {
        super(mainpanel);
        this.isPopup = isPopup;
        // Order matters: the viewer needs previewPanels when it is built, and setViewer afterwards
        // closes the two-way link and puts every panel in Add selection mode.
        previewPanels = new PreviewPanels(this, workflow);
        viewer = new AverageSpectralViewer(mainpanel, this, previewPanels, isPopup);
        viewer.addPlot(se.telsatia.breeze.common.util.average.AveragePlotPanel.AbstractPlot.PlotTypes.Spectrum, null, label);
        previewPanels.setViewer(viewer);

        splitPane = new BreezeSplitPane();
        splitPane.setLeftComponent(previewPanels);
        splitPane.setRightComponent(viewer);
        // The preview side gets 60% of any extra space when the pane is resized.
        splitPane.setResizeWeight(0.6);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
        setLeftSettingsPanel(viewer.leftSettingsPanel);
        setRightSettingsPanel(viewer.legendPanel);
    }

    public void showDualPanel(boolean enabled) {
        previewPanels.showDualPanel(enabled);
    }

    public boolean hasDualPanel() {
        return previewPanels.hasDualPanel();
    }

    /**
     * With setInfo true, the PCA descriptor is written into the analysis tree through the helper
     * and the measurement is reloaded; with setInfo false, the existing info node is only read and
     * passed to the scatter plot.
     */
    public void showPcaWithScatter(boolean active, boolean setInfo) {
        PcaQuantificationDescriptor.Info descriptor = new PcaQuantificationDescriptor.Info();
        if (setInfo) {
            FunctionTreeNode updated = SpectralViewerHelper.updateAnalysisTree(getFrame(), measurement, descriptor, active);
            toggleScatter(active, updated);
            // The reload runs showEntry, which calls levelChanged and comes back here with setInfo
            // false; the null check in toggleScatter stops that second pass from adding another
            // scatter plot.
            SpectralViewerHelper.applyChanges(getFrame(), measurement, () -> showEntry(measurement, null));
        }
        else {
            FunctionTreeNode node = SpectralViewerHelper.getInfo(measurement, descriptor);
            toggleScatter(active, node);
        }
    }

    /**
     * Repeated calls are harmless: active with a plot present keeps it, and inactive with no plot
     * does nothing. Whenever a plot remains, it is given the latest node, so a refreshed tree node
     * replaces an old one.
     */
    private void toggleScatter(boolean active, FunctionTreeNode node) {
        if (active) {
            if (scatterPlot == null) {
                scatterPlot = getViewer().addPlot(se.telsatia.breeze.common.util.average.AveragePlotPanel.AbstractPlot.PlotTypes.Scatter, node, "");
            }
        }
        else if (scatterPlot != null) {
            getViewer().removePlot(scatterPlot);
            scatterPlot = null;
        }
        if (scatterPlot != null) {
            if (scatterPlot.getPlot() instanceof se.telsatia.breeze.common.util.average.AveragePlotPanel.ScatterPlot) {
                ((AveragePlotPanel.ScatterPlot)scatterPlot.getPlot()).setNode(node);
            }
        }
    }

    public void setRgbBands() {
        // After the bands are changed, the callback reloads the measurement so the previews
        // repaint with the new bands.
        RgbBandPanel.setRgbBands(mainpanel, List.of(measurement), ()->showEntry(measurement, null));
    }

    @Override
    public void addComponent(BreezeMainPanel mainpanel) {
        super.addComponent(mainpanel);
        // The viewer's settings panel gets its buttons only after the base class has added this
        // view to the main panel.
        viewer.leftSettingsPanel.addRightButtons(mainpanel, this);
    }

    public se.telsatia.breeze.common.util.average.AverageSpectralViewer getViewer() {
        return viewer;
    }

    @Override
    public boolean showLeftSettingsPanel() {
        // A static flag set for the session, so every instance of this view shows or hides the
        // left settings panel the same way.
        return AverageSpectrumSettingsPanel.shownedDuringSession;
    }

    /**
     * The divider position is turned into a fraction of the current width or height before the
     * axis changes, because a pixel position along one axis means nothing along the other.
     * Example: divider at 600 in a 1000-pixel-wide pane gives 0.6, which is reapplied as 0.6 of
     * the height. Before the pane has a size, the fraction is 0.5.
     */
    public void changeView(boolean horizontalView) {
        int loc = splitPane.getDividerLocation();
        int max = splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? splitPane.getWidth() : splitPane.getHeight();
        double prop = max > 0 ? (double)loc / max : 0.5;
        splitPane.setOrientation(horizontalView ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        // Deferred to a later event so that the new orientation is laid out before the
        // proportional location is computed from the pane's size.
        SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(prop));
    }

    @Override
    public String getType() {
        return "AverageSpectrum";
    }

    public void reloadPreviewPanels() {
        previewPanels.setMeasurement(measurement);
    }

    @Override
    public void showEntry(Object entry, Object previous) {
        // Entries that are not measurements keep the previous measurement, but levelChanged still
        // runs against it.
        if (entry instanceof Measurement) {
            setMeasurement((Measurement) entry);
        }
        levelChanged();
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
        previewPanels.setMeasurement(measurement);
        viewer.resetOrShowMiddleSpectrum();
    }

    /**
     * Whether the measurement holds PCA info alone decides whether the scatter plot is shown; the
     * analysis tree is not written here.
     */
    public void levelChanged() {
        boolean hasPca = SpectralViewerHelper.hasInfo(measurement, new PcaQuantificationDescriptor.Info());
        showPcaWithScatter(hasPca, false);
    }


    /**
     * panels.get(0) is the primary panel made in the constructor; a second panel is made the first
     * time dual view is turned on and is kept after it is hidden. Every panel returns the same
     * selectedSamples list, so all of them share one selection.
     */
    public static class PreviewPanels extends JPanel {
        private final AverageSpectrumMainPanel averageSpectrumViewPanel;
        private final Workflow workflow;
        private final List<BasicPreviewPanel> panels = new ArrayList<>();
        private AverageSpectralViewer viewer;
        private final BreezeSplitPane dualSplitPane = new BreezeSplitPane();
        private Measurement measurement;
        private final List<Sample> selectedSamples = new ArrayList<>();
        /**
         * Null until the first showDualPanel call, so the constructor's call with false is not
         * skipped by the no-change check.
         */
        private Boolean showDual = null;

        public PreviewPanels(AverageSpectrumMainPanel averageSpectrumViewPanel, Workflow workflow) {
            super(new BorderLayout());
            this.averageSpectrumViewPanel = averageSpectrumViewPanel;
            this.workflow = workflow;
            dualSplitPane.setResizeWeight(0.5);
            createPanel();
            showDualPanel(false);
        }

        public boolean hasDualPanel() {
            return showDual != null && showDual;
        }

        public void showDualPanel(boolean show) {
            // Asking for the mode already shown returns at once without rebuilding the layout.
            if (showDual != null && show == showDual) {
                return;
            }
            showDual = show;
            BasicPreviewPanel firstPanel = panels.get(0);
            removeAll();
            // In dual view, each panel's zoom sync list holds just the other panel. In single
            // view, the primary panel's list is emptied so zooming no longer reaches the hidden
            // second panel.
            List syncList = firstPanel.getZoomHandler().getSyncList();
            if (show) {
                BasicPreviewPanel secondPanel = getOrCreateDualPanel();
                // A newly created second panel is given the stored measurement before it becomes
                // visible.
                setMeasurement(this.measurement, secondPanel);
                add(dualSplitPane, BorderLayout.CENTER);
                dualSplitPane.setLeftComponent(firstPanel);
                dualSplitPane.setRightComponent(secondPanel);
                // Keep zooming of both panels in sync
                syncList.clear();
                syncList.add(secondPanel);
                List syncList2 = secondPanel.getZoomHandler().getSyncList();
                syncList2.clear();
                syncList2.add(firstPanel);
            }
            else {
                syncList.clear();
                add(firstPanel, BorderLayout.CENTER);
            }
            // Reapplied so that a newly created second panel also gets the viewer and Add
            // selection mode; during the constructor the viewer is still null.
            setViewer(viewer);
            revalidate();
            repaint();
        }

        private BasicPreviewPanel getOrCreateDualPanel() {
            // The second panel is reused once it exists, so at most two panels are ever created
            // through this path.
            if (panels.size() >= 2) {
                return panels.get(1);
            }
            return createPanel();
        }

        /**
         * Each call appends a new panel to panels, and the index order matters because many
         * methods treat index 0 as the primary panel.
         */
        public BasicPreviewPanel createPanel() {
            BasicPreviewPanel panel = new BasicPreviewPanel(workflow) {
                @Override
                public List<Sample> getSampleToPaint(boolean includeCurrentLevel) {
                    if (includeCurrentLevel) {
                        // Copied into a new list so that adding the current-level samples does not
                        // change measurement.sampleAreas itself.
                        List<Sample> list = new ArrayList<>(getSampleAreas());
                        list.addAll(getSampleForCurrentLevel());
                        return list;
                    }
                    return getSampleAreas();
                }

                private List<Sample> getSampleAreas() {
                    if (measurement != null) {
                        return measurement.sampleAreas;
                    }
                    // With no measurement, a fresh empty list is returned, so there is nothing to
                    // paint.
                    return new ArrayList<>();
                }

                @Override
                public List<Sample> createSelectedSampleList() {
                    return PreviewPanels.this.selectedSamples;
                }

                @Override
                protected void selectSamples(List<Sample> selectedSamples) {
                    // Selections made on the image are sent to the viewer rather than handled by
                    // the panel.
                    PreviewPanels.this.viewer.selectSamples(selectedSamples);
                }

                @Override
                public void showPopup(MouseEvent me) {
                    showPopupInternal(me, PreviewPanels.this.viewer.getFrame(), createMenuItem -> {
                        // The entry appears only when the primary panel has a selection area, even
                        // when the menu is opened on the second panel.
                        if (panels.get(0).getSelectionArea() != null) {
                            createMenuItem.addButtonCloseClick("Add areas from selection", () -> addAreasFromSelection());
                        }
                        createMenuItem.addButtonCloseClick("Add measurement samples as areas", PreviewPanels.this.viewer::addMeasurementSamples);
                        createMenuItem.addSeparator();
                        createMenuItem.addSubMenu("Selection", createSubMenu -> {
                            createSubMenu.addButtonCloseClick("Clear", () -> setSelectedSamples(new ArrayList<>()));
                            createSubMenu.addButtonCloseClick("By coordinates", () -> selectByCoordinates());
                        });
                        createMenuItem.addSubMenu("Areas", createSubMenu -> {
                            createSubMenu.addButtonCloseClick("Delete selected", () -> PreviewPanels.this.viewer.clear(getSelectedSamples()));
                            createSubMenu.addButtonCloseClick("Delete all", PreviewPanels.this.viewer::clear);
                        });
                        if (!averageSpectrumViewPanel.isPopup) {
                            createMenuItem.addSeparator();
                            createMenuItem.addButtonCloseClick("Add samples to Table", () -> PreviewPanels.this.viewer.addAllSamples(averageSpectrumViewPanel.getMainPanel()));
                        }
                        if (averageSpectrumViewPanel.editingEnabled) {
                            createMenuItem.addSeparator();
                            createMenuItem.addButtonCloseClick("Set RGB bands", () -> averageSpectrumViewPanel.setRgbBands());
                            createMenuItem.addButtonCloseClick("Crop", () -> MeasurementPopup.cropImage(PreviewPanels.this.viewer.getFrame(), (EntryMainPanel) averageSpectrumViewPanel.getMainPanel(), mes -> {}, measurement));
                        }
                        createMenuItem.addSeparator();
                        createMenuItem.addButtonCloseClick("Reset zoom", () -> zoomAll());
                        createMenuItem.addButtonCloseClick("Help", PreviewPanels.this.viewer::help);
                    });
                }
            };
            panels.add(panel);
            return panel;
        }

        public void addAreasFromSelection() {
            // The area is always built from the primary panel's selection, then the selection is
            // cleared on every panel.
            panels.get(0).addAreaFromSelection();
            selectionArea(null);
        }

        public void selectByCoordinates() {
            BreezeOptionDialog.showDialog(averageSpectrumViewPanel.getFrame(), AbstractBreezeDialog.MessageType.INPUT_OPTION
                .createConfig()
                .setColor(BreezeType.Project.getColor())
                .setTitle("Select by coordinates")
                .setText("Enter coordinates (ex 100,100;200,100;150,150)")
                .setInputObject("")
                .setActionListener(e -> {
                    // The parsed shape is set as the selection on all panels and then turned into
                    // an area right away, so the dialog needs no separate selection step.
                    Shape shape = createShape(e.getInputText());
                    selectionArea(shape);
                    addAreasFromSelection();
                }));
        }

        // Parses "x,y;x,y;..." into a closed polygon; a single point becomes a 1x1 rectangle
        private Shape createShape(String coords) {
            // Null or blank input gives an empty path, which has no area.
            if (coords == null || coords.isBlank()) {
                return new Path2D.Double();
            }
            String[] points = coords.split(";");
            Path2D path = new Path2D.Double();
            int count = 0;
            double firstX = 0;
            double firstY = 0;
            for (String point : points) {
                // Segments without a comma or with a non-numeric part are skipped without error.
                // Example: "100,100;200,100;150,150" gives moveTo(100,100), lineTo(200,100),
                // lineTo(150,150) and, after the loop, a closed triangle.
                String[] xy = point.split(",", 2);
                if (xy.length == 2 && RtDataFormat.isNumber(xy[0]) && RtDataFormat.isNumber(xy[1])) {
                    double x = RtDataFormat.toNumber(xy[0]);
                    double y = RtDataFormat.toNumber(xy[1]);
                    if (count == 0) {
                        firstX = x;
                        firstY = y;
                        path.moveTo(x, y);
                    }
                    else {
                        path.lineTo(x, y);
                    }
                    count++;
                }
            }
            // Example: "5,7" gives a 1x1 rectangle at (5,7), because a single point would have no
            // area as a path.
            if (count == 1) {
                return new Rectangle2D.Double(firstX, firstY, 1, 1);
            }
            if (count > 1) {
                path.closePath();
            }
            return path;
        }

        public void setMeasurement(Measurement measurement) {
            // Stored so that a second panel created later for dual view can be given the same
            // measurement.
            this.measurement = measurement;
            for (BasicPreviewPanel panel : panels) {
                setMeasurement(measurement, panel);
            }
        }

        private void setMeasurement(Measurement measurement, BasicPreviewPanel panel) {
            panel.showEntry(measurement, null, true);
            panel.setData(measurement, new ArrayList<>());

        }

        public void setViewer(AverageSpectralViewer viewer) {
            this.viewer = viewer;
            for (BasicPreviewPanel panel : panels) {
                // Every panel is reset to Add selection mode whenever the viewer is set, including
                // the rebuilds done in showDualPanel.
                panel.getRenderer().setSelectionMode(BasicPreviewPanel.SelectionMode.Add);
                panel.setSpectralViewer(viewer);
            }
        }

        public void removeSamples(ArrayList<Sample> samples) {
            for (BasicPreviewPanel panel : panels) {
                panel.getSelectedSamples().removeAll(samples);
            }
        }

        public void removeSample(Sample sample) {
            for (BasicPreviewPanel panel : panels) {
                panel.getSelectedSamples().remove(sample);
            }
        }

        /**
         * Converts each current-level sample on the primary panel into a SampleArea under the
         * given measurement's root sample, named by its IDX label and holding the border points of
         * its shape. Colours come from the list size at that moment, so the first area gets
         * generateColor(0), the second generateColor(1), and so on.
         */
        public ArrayList<Sample> getMeasurementSamples(Measurement measurement) {
            BasicPreviewPanel panel = panels.get(0);
            ArrayList<Sample> list = new ArrayList<>();
            for (Sample area : panel.getSampleForCurrentLevel()) {
                List points = PreviewHelper.getShapeBorderPointsArray(area.getSamplePath().getOrCreateGeneralPath());
                AveragePlotPanel.SampleArea sample = new AveragePlotPanel.SampleArea(measurement.getRootSample(), area.getRecursiveName(Sample.DefaultSampleLabel.IDX), RtPerfectSpread.generateColor(list.size()));
                sample.getSamplePath().addSelectionPath(points);
                list.add(sample);
            }
            return list;
        }

        public void selectionArea(Shape shape) {
            // Sets the same shape on every panel; null clears the selection, as
            // addAreasFromSelection does.
            for (BasicPreviewPanel panel : panels) {
                panel.selectionArea(shape);
            }
        }

        public void interact(Rectangle rectangle) {
            for (BasicPreviewPanel panel : panels) {
                panel.interact(rectangle);
            }
        }

        public void setSelectionMode(BasicPreviewPanel.SelectionMode selectionMode) {
            for (BasicPreviewPanel panel : panels) {
                panel.getRenderer().setSelectionMode(selectionMode);
            }
        }

        public void setSelectionTool(AbstractRubberband.RubberType type) {
            for (BasicPreviewPanel panel : panels) {
                panel.getRenderer().setSelectionTool(type);
            }
        }
    }

    /**
     * Adds "Show dual images" and "Show pca" checkboxes and keeps them in step with the workflow
     * and the measurement's analysis tree.
     */
    public static class AverageSpectrumViewPanel extends AverageSpectrumMainPanel {
        private final BreezeCheckBox showDualCheckBox = new BreezeCheckBox("Show dual images", false);
        private final BreezeCheckBox showPcaCheckBox = new BreezeCheckBox("Show pca", false);

        public AverageSpectrumViewPanel(EntryMainPanel mainpanel, Workflow workflow) {
            super(mainpanel, workflow);
            showDualCheckBox.addActionListener(e -> {
                // The dual-view choice is stored on the workflow and saved before the layout
                // changes, so showEntry restores it for the next measurement of that workflow.
                workflow.setDescriptorExplorePixel(showDualCheckBox.isSelected());
                workflow.save();
                showDualPanel(showDualCheckBox.isSelected());
            });
            // Unlike levelChanged, this path writes the PCA descriptor into the analysis tree and
            // reloads the measurement.
            showPcaCheckBox.addActionListener(e -> showPcaWithScatter(showPcaCheckBox.isSelected(), true));
        }

        @Override
        public void showEntry(Object entry, Object previous) {
            super.showEntry(entry, previous);
            if (entry instanceof Measurement) {
                // The dual view follows the flag stored on the measurement's workflow, and the
                // checkbox is set to match.
                boolean descriptorExplorePixel = ((Measurement)entry).getWorkflow().getDescriptorExplorePixel();
                showDualCheckBox.setSelected(descriptorExplorePixel);
                showDualPanel(descriptorExplorePixel);
            }
        }

        @Override
        public void levelChanged() {
            super.levelChanged();
            boolean hasPca = SpectralViewerHelper.hasInfo(measurement, new PcaQuantificationDescriptor.Info());
            // The checkbox mirrors whether the measurement holds PCA info after each reload.
            showPcaCheckBox.setSelected(hasPca);
        }

        @Override
        public void addComponent(BreezeMainPanel mainpanel) {
            super.addComponent(mainpanel);
            // The checkboxes are added to the main panel's toolbar only when this application
            // feature is enabled.
            if (RegInfo.isApplicationFeature()) {
                mainpanel.addRightButton(new BreezeSeparator.Vertical());
                mainpanel.addRightButton(showDualCheckBox);
                mainpanel.addRightButton(showPcaCheckBox);
            }
        }
    }
}
