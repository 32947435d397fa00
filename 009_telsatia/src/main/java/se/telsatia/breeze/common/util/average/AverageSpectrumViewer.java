/*
 * Swing panel that shows the averaged spectra of one measurement in one or more plots, with a
 * legend, a settings panel and a bottom strip that hosts progress work. Curves come from three
 * sources: a single live wrapper fed by liveSpectrum, pinned wrappers imported from reference
 * files or copied from sample averages, and sample wrappers rebuilt from the sample list.
 * drawWrappers joins them in that order and hands the list to every plot, so each change ends in a
 * call to it. setMeasurement must run before load, addSamples, getRefSettings or the update
 * methods, since they all dereference the measurement. Averages are computed through progress
 * managers attached to holderPanel, and drawing follows in their completion callbacks.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.unmixing.GaussianResampler;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.PreviewHelper;
import se.telsatia.breeze.frontend.main.record.measurement.panel.AddSamplesPanel;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.plot.spectral.DataWrapper;

/**
 * The constructor adds no plot. addPlot must be called before anything is drawn, because forEach
 * only visits the plots held in panels.
 */
public class AverageSpectrumViewer extends JPanel {

    /**
     * Each entry pairs a title label with its plot. List order sets both the layout order and the
     * order in which forEach visits the plots.
     */
    private final List<TitlePlot> panels = new ArrayList<>();
    public final BasicPreviewPanel panel;
    private final JPanel centerPanel = new JPanel(new GridBagLayout());
    /**
     * Parent component for the progress managers started by getting and update. The 10-pixel
     * preferred height keeps the strip thin at the bottom.
     */
    public JPanel holderPanel = new JPanel(new BorderLayout());
    public final AverageSpectrumViewerLegend legendPanel = new AverageSpectrumViewerLegend(this);
    /**
     * setMeasurement replaces this with measurement.sampleAreas itself, not a copy. clear, delete
     * and addMeasurementSamples therefore change the measurement's own list.
     */
    public List<Sample> samples = new ArrayList<>();
    private Measurement measurement;
    public final AverageSpectrumSettingsPanel leftSettingsPanel;
    private final BreezeFrame frame;
    /**
     * Static, so every viewer opens the import dialog in the last folder of an existing file
     * picked by any viewer.
     */
    private static File lastFolder;

    /**
     * Always first in the list built by drawWrappers. Its data is null after resetLiveSpectrum.
     */
    private final AverageSpectrumPanel.SpectrumDataWrapper liveWrapper = new AverageSpectrumPanel.SpectrumDataWrapper("Spectrum");
    /**
     * Rebuilt from scratch on every drawSamples, so wrappers held elsewhere keep the data they had
     * when they were made.
     */
    private final List<AverageSpectrumPanel.SampleDataWrapper> sampleWrappers = new ArrayList<>();
    /**
     * Grows through load and pinAverages. Nothing in this class removes entries from it.
     */
    private final List<AverageSpectrumPanel.SpectrumDataWrapper> pinnedWrappers = new ArrayList<>();
    private final AverageSpectrumViewPanel spectrumPreviewPanel;


    private boolean viewHorizontal = true;
    private boolean showLiveSpectrum = true;
    /**
     * Only stored and returned here; nothing in this class reads it for drawing.
     */
    private boolean showRgbBands = true;


    public AverageSpectrumViewer(EntryMainPanel mainPanel,
                                 AverageSpectrumViewPanel spectrumPreviewPanel,
                                 BasicPreviewPanel panel,
                                 boolean isPopup) {
        super(new BorderLayout());

        this.frame = mainPanel.getFrame();
        this.spectrumPreviewPanel = spectrumPreviewPanel;
        this.panel = panel;

        var theme = BreezeTheme.getInstance();

        centerPanel.setBackground(theme.getPanelBackground());
        add(centerPanel, BorderLayout.CENTER);


        holderPanel.setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundDifuse()));
        holderPanel.setBackground(centerPanel.getBackground());
        // Width 0 is harmless because BorderLayout stretches the SOUTH component to full width;
        // only the 10-pixel height matters.
        holderPanel.setPreferredSize(new Dimension(0, 10));
        add(holderPanel, BorderLayout.SOUTH);

        liveWrapper.setColor(theme.getLabelForeground());
        // A 1-pixel stroke, thinner than the 2-pixel strokes of sample and pinned curves, so the
        // live curve stands apart.
        liveWrapper.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f));

        // leftSettingsPanel is still null at this point. Only the constructor's last line assigns
        // it.
        legendPanel.updateList();

        leftSettingsPanel = new AverageSpectrumSettingsPanel(mainPanel, spectrumPreviewPanel.getViewer(), isPopup);
    }

    /**
     * Every plot gets the same base title from convertTo for the current measurement. A plot's
     * transformation summary is appended in parentheses when it is not empty. For example, base
     * "T" with summary "D" becomes "T (D)".
     */
    public void updateTitle() {
        for (TitlePlot item : panels) {
            var shortDescriptions = item.plot.transformations.getShortDescriptions();
            String title = this.leftSettingsPanel.convertTo.getPlotTitle(this.measurement);
            if (shortDescriptions.length() > 0) {
                title += " (" + shortDescriptions + ")";
            }
            item.label.setText(title);
        }
    }

    /**
     * Forwards the same index pair to the spectrum plot of every panel, in panels order.
     */
    public void syncIndex(int index, int wrapperIndex) {
        forEach(p -> p.spectrumPlot.syncIndex(index, wrapperIndex));
    }

    /**
     * The order matters here. Plots and settings get the measurement first, titles then read it,
     * and drawSamples finally rebuilds the wrappers from the new sample list. A null measurement
     * throws at the sampleAreas read.
     */
    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
        this.samples = measurement.sampleAreas;

        forEach(p -> p.setMeasurement(measurement));
        this.leftSettingsPanel.setMeasurement(measurement);

        updateTitle();

        drawSamples();
    }

    /**
     * The new plot only gets the measurement if one is already set. Titles are then refreshed for
     * all plots, since updateTitle has no per-plot form, before the relayout and the filter
     * refresh.
     */
    public void addPlot(String pretreatment) {
        AverageSpectrumPanel plot = new AverageSpectrumPanel(this, pretreatment);
        if (this.measurement != null) {
            plot.setMeasurement(measurement);
        }
        this.panels.add(new TitlePlot(new BreezeLabel(""), plot));
        updateTitle();
        layoutPanels();
        leftSettingsPanel.updateFilters();
    }

    /**
     * Does nothing for a plot not found (index -1). It also does nothing when only one plot is
     * left, so at least one plot always remains once one exists.
     */
    public void removePlot(AverageSpectrumPanel plot) {
        int index = getIndex(plot);
        if (panels.size() > 1 && index >= 0 && index < panels.size()) {
            panels.remove(index);
            layoutPanels();
            leftSettingsPanel.updateFilters();
        }
    }

    /**
     * Matches by reference (==), not equals, so only the very plot instance held in panels is
     * found.
     */
    private int getIndex(AverageSpectrumPanel plot) {
        for (int i = 0; i < panels.size(); i++) {
            if (panels.get(i).plot == plot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the grid from an empty centerPanel each time. When viewHorizontal is true, label
     * and plot are placed by the running component count, so panel i gets indices 2i and 2i+1.
     * Otherwise panel i takes grid position (i, 0) for its label and (i, 1) for its plot, and the
     * plot fills both ways with weight 1.
     */
    public void layoutPanels() {
        centerPanel.removeAll();

        for (int i = 0; i < panels.size(); i++) {

            var p = panels.get(i);
            if (viewHorizontal) {
                centerPanel.add(p.label, GridBagHelper.create(centerPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
                centerPanel.add(p.plot, GridBagHelper.createLast(centerPanel.getComponentCount(), new Insets(5, 0, 0, 0)));
            } else {
                centerPanel.add(p.label, GridBagHelper.create(i, 0, new Insets(0, 0, 0, 0)));
                var c = GridBagHelper.create(i, 1, new Insets(5, 0, 0, 0));
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.BOTH;
                centerPanel.add(p.plot, c);
            }
        }
        // Components were removed and added after layout, so revalidate and repaint are needed or
        // the old arrangement stays on screen.
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * The preview panel is told about the new orientation before the local grid is rebuilt.
     */
    public void switchView() {
        viewHorizontal = !viewHorizontal;
        spectrumPreviewPanel.changeView(viewHorizontal);
        layoutPanels();
    }

    public void clear() {
        clear(samples);
    }

    /**
     * The copy is needed because clear() passes samples itself. Once samples.removeAll has emptied
     * that list, the second removeAll would have nothing left to remove from the selection.
     */
    public void clear(List<Sample> list) {
        var sampleList = new ArrayList<>(list);
        samples.removeAll(sampleList);
        panel.getSelectedSamples().removeAll(sampleList);
        panel.repaint();
        drawSamples();
    }

    /**
     * Needs a measurement, for its workflow and band names. Imported references are resampled to
     * the measurement's band wavelengths, so they line up point by point with the sample averages.
     */
    public void load() {
        var dialog = new jopensaveDialog("Import spectrum", frame);
        dialog.setPreview(null, true);

        // lastFolder is only applied when the dialog has no preselected file. lastFolder is null
        // until a file has been chosen.
        if (dialog.getSelectedFile() == null) {
            dialog.setCurrentDirectory(lastFolder);
        }

        MembersSetting.EndMemberFileParameter.addAllSupported(dialog);

        if (dialog.openshow()) {
            var file = dialog.getSelectedFile();
            // lastFolder only changes for a file that exists.
            if (file.exists()) {
                lastFolder = file.getParentFile();
            }

            var workflow = measurement.getWorkflow();
            float[] wavelengths = measurement.rawFile().header().bandNames().toFloatArray();
            List<Reference> references = Reference.read(file, workflow);

            BreezeOptionDialog.showDialog(
                    frame,
                    workflow.getType().getPageType().getColor(),
                    AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                    "Select spectrum",
                    "",
                    new SelectMembersPanel(frame, references, null, file),
                    null,
                    event -> {
                        // Every included reference becomes a pinned curve with its own name and
                        // colour and a 2-pixel stroke. The list is redrawn once after the loop,
                        // not once per reference.
                        List<Reference> included = ((SelectMembersPanel) event.getBreezeCustomPanel()).getIncluded();
                        for (Reference r : included) {
                            var data = r.interpolateToArray(wavelengths, new GaussianResampler());
                            var wrapper = new AverageSpectrumPanel.SpectrumDataWrapper(data, r.getName());
                            wrapper.setColor(r.getColor());
                            wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f));
                            pinnedWrappers.add(wrapper);
                        }
                        drawWrappers();
                        legendPanel.updateList();
                    });
        }
    }

    /**
     * Visits plots in panels order. An empty panels list makes every broadcast in this class a
     * no-op.
     */
    public void forEach(Consumer<AverageSpectrumPanel> action) {
        for (var item : panels) {
            action.accept(item.plot);
        }
    }

    /**
     * Reuses the single live wrapper object, so the plots see the new profile when drawWrappers
     * hands them the list again.
     */
    public void liveSpectrum(float[] averageProfile) {
        liveWrapper.setDataY(averageProfile);
        drawWrappers();
    }


    public void drawSamples() {
        drawSamples(samples);
    }

    /**
     * Only SampleArea instances get a wrapper; any other sample is skipped. Each wrapper holds the
     * average profile stored on the sample's path, which the update methods compute. The legend is
     * refreshed after the redraw because it lists these wrappers.
     */
    public void drawSamples(List<Sample> samples) {
        sampleWrappers.clear();

        for (var sample : samples) {
            if (sample instanceof AverageSpectrumPanel.SampleArea scc) {
                float[] averageProfile = sample.getSamplePath().getAverageProfile();

                var wrapper = new AverageSpectrumPanel.SampleDataWrapper(averageProfile, scc);
                wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f));

                sampleWrappers.add(wrapper);
            }
        }

        drawWrappers();
        legendPanel.updateList();
    }

    public void drawWrappersAndRepaint() {
        drawWrappers();
        panel.repaint();
    }

    /**
     * A new list is built on each call, in the order live, pinned, samples. The live curve is
     * therefore always at index 0 and the samples always last.
     */
    public void drawWrappers() {
        ArrayList allWrappers = new ArrayList<>();
        allWrappers.add(liveWrapper);
        allWrappers.addAll(pinnedWrappers);
        allWrappers.addAll(sampleWrappers);

        forEach(p -> {
            p.drawWrappers(allWrappers);
        });
    }

    /**
     * Reads the reference settings when the task builds its call. The computed spectrum goes
     * straight to onDone with no redraw.
     */
    public void getting(Measurement measurement,
                        Shape shape,
                        FileAverageSpectrum.OnSpectrum onDone) {

        BreezeProgressImpl.BreezeProgressManagerDialog.run(holderPanel, progress -> onDone.onSpectrum(FileAverageSpectrum.getting(progress, measurement, getRefSettings(), shape)));
    }

    /**
     * Clears the data but keeps the live wrapper in the list, so it stays first.
     */
    public void resetLiveSpectrum() {
        this.liveWrapper.setDataY(null);
        drawWrappers();
    }

    public void updateSamples() {
        update(measurement, samples);
    }

    /**
     * The default callback calls drawSamples() with no argument. That redraws this viewer's
     * samples field, not the list passed in.
     */
    public void update(Measurement measurement, List<Sample> samples) {
        update(measurement, samples, fs -> {
            drawSamples();
        });
    }

    /**
     * Recomputes the averages for the given samples inside the progress manager. onDone always
     * receives null here.
     */
    public void update(Measurement measurement, List<Sample> samples, FileAverageSpectrum.OnSpectrum onDone) {
        BreezeProgressImpl.BreezeProgressManagerDialog.run(holderPanel, progress -> { FileAverageSpectrum.update(progress, measurement, getRefSettings(), samples); onDone.onSpectrum(null); });
    }

    /**
     * Only the first sample is selected, in every plot. An empty list changes nothing.
     */
    public void selectSamples(List<Sample> sampleList) {
        if (sampleList.size() > 0) {
            var s = sampleList.getFirst();
            forEach(p -> p.spectrumPlot.selectWrapper(p.getSampleWrapper(s)));
        }
    }

    /**
     * For a sample wrapper, the sample leaves both the selection and samples. sampleWrappers is
     * not rebuilt here, so the redraw uses the wrapper lists as they stand.
     */
    public void delete(DataWrapper wrapper) {
        if (wrapper instanceof AverageSpectrumPanel.SampleDataWrapper sdw) {
            panel.getSelectedSamples().remove(sdw.getSample());
            samples.remove(sdw.getSample());
            panel.repaint();
        }
        drawWrappers();
    }

    /**
     * Adds the current sample wrapper objects themselves. A later drawSamples makes new wrappers,
     * so the pinned ones keep their data. Two calls in a row pin the same objects twice.
     */
    public void pinAverages() {
        pinnedWrappers.addAll(sampleWrappers);
        drawWrappers();
    }

    public void addMeasurementSamples() {
        //Copy the samples of the current level as sample areas
        var addedSamples = new ArrayList<Sample>();
        // Each sample of the current level is turned into a new SampleArea under the root sample.
        // Its outline becomes the area's selection path.
        for (var sample : panel.getSampleForCurrentLevel()) {
            var paths = PreviewHelper.getShapeBorderPointsArray(sample.getSamplePath().getOrCreateGeneralPath());

            // The colour index counts from 0 within this call, so the first copied sample gets
            // colour 0 and the second colour 1, whatever samples already exist.
            var sampleArea = new AverageSpectrumPanel.SampleArea(measurement.getRootSample(), sample.getRecursiveName(Sample.DefaultSampleLabel.IDX), RtPerfectSpread.generateColor(addedSamples.size()));
            sampleArea.getSamplePath().addSelectionPath(paths);
            addedSamples.add(sampleArea);
        }
        // Averages are requested before the new areas are appended to samples, and the default
        // callback redraws from samples.
        update(measurement, addedSamples);
        samples.addAll(addedSamples);
    }

    public void addAllSamples(BreezeMainPanel mainPanel) {
        addSamples(measurement.sampleAreas, mainPanel);
    }

    /**
     * An empty list only shows an information dialog. Otherwise the user picks a segmentation node
     * and class, and the confirm callback adds every sample to the measurement under a progress
     * dialog that can be cancelled.
     */
    public void addSamples(List<Sample> samples, BreezeMainPanel mainPanel) {
        if (samples.size() > 0) {
            var workflow = measurement.getWorkflow();
            BreezeOptionDialog.showDialog(
                    frame,
                    BreezeType.Project.getColor(),
                    AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                    "Add sample(s)",
                    "",
                    new AddSamplesPanel(workflow),
                    null,
                    e -> {
                        // This local shadows the panel field; below, panel means the
                        // AddSamplesPanel.
                        var panel = (AddSamplesPanel) e.getBreezeCustomPanel();
                        var segNode = panel.getOrCreateSegmentationNode();
                        var parentNode = SegmentationNode.getParentNode(segNode);

                        // The parent sample is looked up by uid only when the segmentation node's
                        // parent is a FunctionTreeNodeWithId; otherwise the lookup gets null.
                        final Sample segmentationParent = measurement.getFirstSample(parentNode instanceof FunctionTreeNodeWithId ? ((FunctionTreeNodeWithId) parentNode).getUid() : null);


                        //add to measurement
                        BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                            @Override
                            public void runAction() throws Exception {
                                var catClass = panel.getCatClass();

                                // add all sample to add
                                for (Sample sample : samples) {
                                    SampleHelper.addSample(AverageSpectrumViewer.this.measurement, segmentationParent, catClass, sample);
                                }

                                //save and apply changes
                                AverageSpectrumViewer.this.measurement.save();
                                ApplyChanges.applyChanges(getProgressManager(), AverageSpectrumViewer.this.measurement);

                                if (mainPanel != null) {
                                    // The tab switch and dirty flag go to the Swing event thread
                                    // through invokeLater. They are skipped when no main panel was
                                    // given.
                                    SwingUtilities.invokeLater(() -> {
                                        mainPanel.selectTab("Table");
                                        mainPanel.setDirty(true);
                                    });
                                }
                            }
                        }, "Create sample(s)");
                    }
            );
        } else {
            BreezeOptionDialog.showDialog(
                    frame,
                    BreezeType.Project.getColor(),
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                    "Manual segmentation",
                    "Cannot add sample(s). No area has been created.\n\nPlease create new areas and try again."
            );
        }
    }

    /**
     * Couples a plot with the label that shows its title, so both are laid out and removed
     * together.
     */
    private record TitlePlot(BreezeLabel label,
                             AverageSpectrumPanel plot) {
    }

    /**
     * Depends on the unit chosen in the settings panel's convertTo, so the same measurement can
     * yield different settings after that choice changes.
     */
    public RtFramePredictor.RefSettings getRefSettings() {
        return measurement.getRefSettings(leftSettingsPanel.convertTo);
    }

    public DataWrapper getLiveWrapper() {
        return liveWrapper;
    }

    public List<AverageSpectrumPanel.SampleDataWrapper> getSampleWrappers() {
        return sampleWrappers;
    }

    public List<AverageSpectrumPanel.SpectrumDataWrapper> getPinnedWrappers() {
        return pinnedWrappers;
    }

    /**
     * The count of samples. SampleAreaInputPanel uses it to pick the default name and colour.
     */
    public int getMaxSize() {
        return samples.size();
    }

    public BreezeFrame getFrame() {
        return frame;
    }

    /**
     * Dialog content for naming and colouring a new sample area before it is created from
     * selection paths.
     */
    public static class SampleAreaInputPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {

        private final BreezeInputField nameInputField = new BreezeInputField("Enter name and choose color for selection:", "", "");
        private final BreezeColorChooser colorInputField = new BreezeColorChooser(true);

        public SampleAreaInputPanel(AverageSpectrumViewer spectrumViewer) {
            // Defaults follow the current sample count. With 0 samples the name is "A" and the
            // colour is colour 0; with 2 samples it is "C" and colour 2.
            this(String.valueOf((char) ((int) 'A' + spectrumViewer.getMaxSize())),
                    RtPerfectSpread.generateColor(spectrumViewer.getMaxSize()));
        }

        public SampleAreaInputPanel(String name, Color color) {
            nameInputField.setValue(name);
            add(nameInputField, GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));

            colorInputField.setSelectedItem(color);
            colorInputField.setMinimumSize(new Dimension(120, 30));
            colorInputField.setPreferredSize(new Dimension(120, 30));
            add(colorInputField, GridBagHelper.createLeft(this.getComponentCount(), new Insets(12, 24, 0, 24)));

            addEndBlock();

            setPreferredSize(new Dimension(600, 250));
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        @Override
        public void onShow() {
            nameInputField.requestFocusAndSelectAll();
        }

        @Override
        public String getResult() {
            return nameInputField.getValue();
        }

        public Color getColor() {
            return colorInputField.getSelectedColor();
        }

        /**
         * The area hangs under the measurement's root sample and takes the name and colour now
         * entered in the fields.
         */
        public AverageSpectrumPanel.SampleArea createSample(Measurement measurement, List<int[][]> paths) {
            var sample = new AverageSpectrumPanel.SampleArea(measurement.getRootSample(), getResult(), getColor());
            sample.getSamplePath().addSelectionPath(paths);
            return sample;
        }

        /**
         * With showDialog the area is created in the dialog's callback, after the user has seen
         * and could edit the fields. Without it the current field values are used at once. onDone
         * runs after the area is added to addedSamples in both cases.
         */
        public void addAreas(ArrayList<Sample> addedSamples,
                             Measurement measurement,
                             List<int[][]> paths,
                             boolean showDialog,
                             Runnable onDone) {
            if (showDialog) {
                BreezeOptionDialog.showDialog(
                        BreezeFrame.getInstance(),
                        BreezeType.Project.getColor(),
                        AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                        "Add",
                        "",
                        this,
                        null,
                        event -> {
                            addedSamples.add(createSample(measurement, paths));
                            onDone.run();
                        });
            } else {
                addedSamples.add(createSample(measurement, paths));
                onDone.run();
            }
        }
    }

    public boolean showLiveSpectrum() {
        return showLiveSpectrum;
    }

    public void setShowLiveSpectrum(boolean showLiveSpectrum) {
        // Turning the flag off also clears the live curve at once. Turning it on leaves the curve
        // empty until the next liveSpectrum call.
        this.showLiveSpectrum = showLiveSpectrum;
        if (!showLiveSpectrum) {
            resetLiveSpectrum();
        }
    }

    public void setShowRgbBands(boolean showRgbBands) {
        this.showRgbBands = showRgbBands;
    }

    public boolean showRgbBands() {
        return showRgbBands;
    }
}
