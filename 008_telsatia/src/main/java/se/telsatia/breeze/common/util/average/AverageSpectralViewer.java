/*
 * A Swing panel that shows average spectra of sample areas in one or more tiled plot panels. It
 * also shows a live spectrum for a single pixel and spectra pinned from imported reference files.
 * Setting a measurement stores its band wavelengths, clears the live curve, passes the measurement
 * to every plot and to the settings panel, then redraws. On each redraw the live wrapper, the
 * pinned wrappers and the sample wrappers are merged in that order and handed to the plots, so
 * callers change a list and then call drawWrappers or drawSamples. Sample averages come from
 * FileAverageSpectrum, often inside a progress dialog, and sample edits are passed back to the
 * preview panels and the legend.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.SpectralViewerHelper;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.unmixing.GaussianResampler;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTiledPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.record.measurement.panel.AddSamplesPanel;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.plot.spectral.DataWrapper;

public class AverageSpectralViewer extends JPanel
{
    /**
     * Plots in tile order; removePlot never lets this list drop below one entry.
     */
    private final List<AveragePlotPanel> plotPanels = new ArrayList<>();
    public final AverageSpectrumMainPanel.PreviewPanels previewPanels;
    private final BreezeTiledPane tiledPane = new BreezeTiledPane(BreezeTiledPane.Orientation.VERTICAL);
    public JPanel holderPanel = new JPanel(new BorderLayout());
    public final AverageSpectralViewerLegend legendPanel = new AverageSpectralViewerLegend(this);
    /**
     * After setMeasurement this is the same list object as the measurement's sampleAreas, so
     * adding or removing here changes the measurement's list directly.
     */
    public List<Sample> samples = new ArrayList<>();
    private Measurement measurement;

    public final AverageSpectrumSettingsPanel leftSettingsPanel;
    private final BreezeFrame frame;
    /**
     * Static, so it is shared by every viewer; it holds the parent folder of the last imported
     * file that existed on disk.
     */
    private static File lastFolder;

    private final AveragePlotPanel.LiveWrapper liveWrapper = new AveragePlotPanel.LiveWrapper();
    /**
     * Rebuilt from scratch by each drawSamples call.
     */
    private final List<AveragePlotPanel.SampleDataWrapper> sampleWrappers = new ArrayList<>();
    /**
     * Within this class it is only appended to, by load and pinAverages.
     */
    private final List<AveragePlotPanel.SpectrumDataWrapper> pinnedWrappers = new ArrayList<>();

    private final AverageSpectrumMainPanel spectrumPreviewPanel;

    /**
     * Starts false to match the VERTICAL orientation the tiled pane is created with.
     */
    private boolean viewHorizontal = false;
    /**
     * Static, so toggling the live spectrum in one viewer affects all viewers.
     */
    private static boolean ShowLiveSpectrum = true;
    private boolean showRgbBands = true;
    /**
     * Stays null until a measurement with a raw file is set, and keeps its old value if a later
     * measurement has no raw file.
     */
    private float[] wavelength;

    /**
     * No plots are created here; they are added later through addPlot. The settings panel is built
     * last because it receives this viewer and may call back into it.
     */
    public AverageSpectralViewer(BreezeMainPanel mainPanel, AverageSpectrumMainPanel spectrumPreviewPanel, AverageSpectrumMainPanel.PreviewPanels previewPanels, boolean preview)
    {
        super(new BorderLayout());

        this.frame = mainPanel.getFrame();
        this.spectrumPreviewPanel = spectrumPreviewPanel;
        this.previewPanels = previewPanels;

        BreezeTheme theme = BreezeTheme.getInstance();

        tiledPane.setBackground(theme.getSettingPanelBackground());
        add(tiledPane, BorderLayout.CENTER);

        holderPanel.setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundDifuse()));
        holderPanel.setBackground(tiledPane.getBackground());
        // A preferred height of 10 keeps this strip thin; it is the parent that the progress
        // dialogs in getting and update attach to.
        holderPanel.setPreferredSize(new Dimension(0, 10));
        add(holderPanel, BorderLayout.SOUTH);


        liveWrapper.setColor(theme.getLabelForeground());
        // Width 1, thinner than the width 2 used for sample and pinned curves, so the live curve
        // stands apart from them.
        liveWrapper.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));

        legendPanel.updateList();

        leftSettingsPanel = new AverageSpectrumSettingsPanel(mainPanel, this, preview);
    }

    /**
     * Spectrum plots take their title from the settings panel's conversion, and every other plot
     * type is titled "Scatter". Active transformations are appended in parentheses, so "T" with
     * descriptions "a, b" becomes "T (a, b)".
     */
    public void updateTitle()
    {
        for (AveragePlotPanel panel : plotPanels)
        {
            String shortDescriptions = panel.transformations.getShortDescriptions();
            String title = panel.getType().equals(AveragePlotPanel.AbstractPlot.PlotTypes.Spectrum)
                    ? leftSettingsPanel.convertTo.getPlotTitle(measurement)
                    : "Scatter";
            if (!shortDescriptions.isEmpty())
            {
                title += " (" + shortDescriptions + ")";
            }
            panel.plot.setTitle(title);
        }
    }

    /**
     * Forwards the cursor position to every plot so they stay in step.
     */
    public void syncIndex(int x, int y)
    {
        forEach(panel -> panel.plot.syncIndex(x, y));
    }

    /**
     * The live y data is cleared before the plots receive the new measurement, so no stale pixel
     * curve from the previous file is drawn.
     */
    public void setMeasurement(Measurement measurement)
    {
        this.measurement = measurement;

        if (measurement.rawFile() != null)
        {
            wavelength = measurement.rawFile().header().bandNames().toFloatArray();
            liveWrapper.setDataX(wavelength);
        }
        liveWrapper.setDataY(null);
        // Shares the list reference; see the samples field.
        samples = measurement.sampleAreas;

        forEach(panel -> panel.setMeasurement(measurement));

        leftSettingsPanel.setMeasurement(measurement);

        updateTitle();

        // Runs last so the sample wrappers are rebuilt with the new wavelength axis.
        drawSamples();
    }

    public Measurement getMeasurement()
    {
        return measurement;
    }

    /**
     * The measurement is applied only if one is already set. The title, layout and filters are
     * refreshed before drawSamples, so the new panel gets the current wrappers.
     */
    public AveragePlotPanel addPlot(AveragePlotPanel.AbstractPlot.PlotTypes type, FunctionTreeNode reference, String text)
    {
        AveragePlotPanel panel = new AveragePlotPanel(this, type, reference, text);

        if (measurement != null)
        {
            panel.setMeasurement(measurement);
        }

        plotPanels.add(panel);

        updateTitle();

        layoutPanels();

        leftSettingsPanel.updateFilters();

        drawSamples();

        return panel;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the plot list.
     */
    public AveragePlotPanel getPlot(int i)
    {
        return plotPanels.get(i);
    }

    /**
     * Does nothing if the panel is not in the list, because getIndex returns -1, or if it is the
     * only plot left. Titles and wrappers of the remaining plots are unchanged, so only layout and
     * filters are refreshed.
     */
    public void removePlot(AveragePlotPanel panel)
    {
        int i = getIndex(panel);

        if (plotPanels.size() > 1 && i >= 0 && i < plotPanels.size())
        {
            plotPanels.remove(i);

            layoutPanels();

            leftSettingsPanel.updateFilters();
        }
    }

    /**
     * Matches by reference identity, not equals, so two equal panels are never confused.
     */
    private int getIndex(AveragePlotPanel panel)
    {
        for (int i = 0; i < plotPanels.size(); i++)
        {
            if (plotPanels.get(i) == panel)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies into a list of the tile interface type; the tiled pane receives the full tile set
     * again on each call.
     */
    public void layoutPanels()
    {
        ArrayList<BreezeTiledPane.IBreezeTiledFrame> plots = new ArrayList<>();
        for (int i = 0; i < plotPanels.size(); i++)
        {
            plots.add(plotPanels.get(i));
        }

        tiledPane.setTiles(plots);
    }

    public BreezeTiledPane getTiledPane()
    {
        return tiledPane;
    }

    public AverageSpectrumMainPanel getSpectrumPreviewPanel()
    {
        return spectrumPreviewPanel;
    }

    /**
     * The preview panel gets the inverse flag: true while the plots are vertical.
     */
    public void switchView()
    {
        viewHorizontal = !viewHorizontal;
        tiledPane.setOrientation(viewHorizontal ? BreezeTiledPane.Orientation.HORIZONTAL : BreezeTiledPane.Orientation.VERTICAL);
        spectrumPreviewPanel.changeView(!viewHorizontal);
        layoutPanels();
    }

    /**
     * Passes the live samples list itself, which is why the overload copies its argument first.
     */
    public void clear()
    {
        clear(samples);
    }

    public void clear(List<Sample> samplesToRemove)
    {
        // Copy first: when the argument is samples itself, removeAll would empty it and
        // previewPanels would then get an empty list.
        ArrayList<Sample> samplesToDelete = new ArrayList<>(samplesToRemove);

        samples.removeAll(samplesToDelete);
        previewPanels.removeSamples(samplesToDelete);
        previewPanels.repaint();

        drawSamples();
    }

    /**
     * Imports reference spectra from a file, lets the user pick some, and pins the chosen ones as
     * fixed curves.
     */
    public void load()
    {
        jopensaveDialog dialog = new jopensaveDialog("Import spectra", frame);
        dialog.setPreview(null, true);

        // lastFolder is used only when the dialog has no preselected file; on first use it is
        // null.
        if (dialog.getSelectedFile() == null)
        {
            dialog.setCurrentDirectory(lastFolder);
        }

        MembersSetting.EndMemberFileParameter.addAllSupported(dialog);

        if (dialog.openshow())
        {
            File selectedFile = dialog.getSelectedFile();

            if (selectedFile.exists())
            {
                lastFolder = selectedFile.getParentFile();
            }

            Workflow workflow = measurement.getWorkflow();
            float[] wavelengths = measurement.rawFile().header().bandNames().toFloatArray();
            // Reading uses the measurement's workflow, so a measurement must already be set.
            List<Reference> references = Reference.read(selectedFile, workflow);

            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(workflow.getType().getPageType().getColor())
                    .setTitle("Select spectra")
                    .setCustomPanel(new SelectMembersPanel(frame, references, null, selectedFile))
                    .setActionListener(event -> {
                        for (Reference reference : ((SelectMembersPanel) event.getBreezeCustomPanel()).getIncluded())
                        {
                            // Each chosen reference is resampled onto the measurement's band
                            // wavelengths, so its curve lines up with the sample curves.
                            float[] array = reference.interpolateToArray(wavelengths, new GaussianResampler());
                            AveragePlotPanel.SpectrumDataWrapper wrapper = new AveragePlotPanel.SpectrumDataWrapper(wavelength, array, reference.getName());
                            wrapper.setColor(reference.getColor());
                            wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
                            pinnedWrappers.add(wrapper);
                        }
                        // Draw first, then refresh the legend so it lists the newly pinned
                        // entries.
                        drawWrappers();
                        legendPanel.updateList();
                    })
            );
        }
    }

    /**
     * Opens the spectral viewer help page in the system browser.
     */
    public void help()
    {
        BrowserLauncher.open("https://help.vendor.example/breeze/spectral-viewer");
    }

    /**
     * Runs in plot order; the consumer must not add or remove plots, or the ArrayList iterator
     * throws ConcurrentModificationException.
     */
    public void forEach(Consumer<AveragePlotPanel> consumer)
    {
        for (AveragePlotPanel panel : plotPanels)
        {
            consumer.accept(panel);
        }
    }

    /**
     * The plot that produced the pixel is passed as origin and skipped in the redraw; all other
     * plots show the new live curve.
     */
    public void liveSpectrum(AveragePlotPanel.AbstractPlot origin, int x, int y, float[] data)
    {
        liveWrapper.update(x, y, data);
        drawWrappers(origin);
    }

    public void drawSamples()
    {
        drawSamples(samples);
    }

    /**
     * Only samples that are SampleArea instances get a curve, built from the average profile of
     * their sample path; other sample types are skipped.
     */
    public void drawSamples(List<Sample> samplesToDraw)
    {
        sampleWrappers.clear();
        for (Sample sample : samplesToDraw)
        {
            if (sample instanceof AveragePlotPanel.SampleArea area)
            {
                float[] array = sample.getSamplePath().getAverageProfile();
                AveragePlotPanel.SampleDataWrapper wrapper = new AveragePlotPanel.SampleDataWrapper(wavelength, array, area);
                wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f));
                sampleWrappers.add(wrapper);
            }
        }
        drawWrappers();
        legendPanel.updateList();
    }

    public AverageSpectralViewerLegend getLegendPanel()
    {
        return legendPanel;
    }

    public void drawWrappersAndRepaint()
    {
        drawWrappers();
        previewPanels.repaint();
    }

    public void drawWrappers()
    {
        drawWrappers(null);
    }

    /**
     * A new list is built on each call. The live wrapper comes first, then pinned, then sample
     * wrappers. A null origin redraws every plot.
     */
    public void drawWrappers(AveragePlotPanel.AbstractPlot origin)
    {
        ArrayList<AveragePlotPanel.SpectrumDataWrapper> wrappers = new ArrayList<>();

        wrappers.add(liveWrapper);
        wrappers.addAll(pinnedWrappers);
        wrappers.addAll(sampleWrappers);

        forEach(panel -> {
            if (origin == null || !origin.equals(panel.plot))
            {
                panel.drawWrappers(wrappers);
            }
        });

        // Runs after drawing so the settings panel's mode buttons can follow the wrappers now
        // shown.
        leftSettingsPanel.EnableModeButtons();
    }

    /**
     * Averages the measurement over the given shape inside a progress dialog attached to
     * holderPanel, using the current reference settings, and passes the result to action.
     */
    public void getting(Measurement measurement, Shape shape, FileAverageSpectrum.OnSpectrum action)
    {
        BreezeProgressImpl.BreezeProgressManagerDialog.run(holderPanel, progress -> action.onSpectrum(FileAverageSpectrum.getting(progress, measurement, getRefSettings(), shape)));
    }

    /**
     * When the live spectrum is on, shows the spectrum of the centre pixel; otherwise clears the
     * live curve.
     */
    public void resetOrShowMiddleSpectrum()
    {
        if (showLiveSpectrum())
        {
            RawFile rawFile = measurement.rawFile();
            if (rawFile == null)
            {
                return;
            }

            RawHeader raw = rawFile.header();
            // Integer halves give a 1x1 rectangle at the centre pixel, e.g. width 640 and 480
            // frames give (320, 240).
            Rectangle shape = new Rectangle(raw.pixelWidth().value / 2, raw.frameCount().value / 2, 1, 1);
            // A null origin means every plot draws this curve.
            getting(measurement, shape, data -> liveSpectrum(null, shape.x, shape.y, data));
        }
        else
        {
            resetLiveSpectrum();
        }
    }

    public void resetLiveSpectrum()
    {
        liveWrapper.setDataY(null);
        drawWrappers();
    }

    public void updateSamples(BreezeProgress progress)
    {
        update(progress, measurement, samples);
    }

    /**
     * Computes averages for the given samples with the caller's progress, then redraws from this
     * viewer's own samples list, not the list passed in.
     */
    public void update(BreezeProgress progress, Measurement measurement, List<Sample> samples)
    {
        FileAverageSpectrum.update(progress, measurement, getRefSettings(), samples);
        updateTitle();
        drawSamples();
    }

    /**
     * Same computation in its own progress dialog; success is then called with null rather than
     * with a spectrum.
     */
    public void update(Measurement measurement, List<Sample> samples, FileAverageSpectrum.OnSpectrum success)
    {
        BreezeProgressImpl.BreezeProgressManagerDialog.run(holderPanel, progress -> {
            FileAverageSpectrum.update(progress, measurement, getRefSettings(), samples);
            success.onSpectrum(null);
        });
    }

    /**
     * Only the first sample is selected, in every plot; an empty list changes nothing.
     */
    public void selectSamples(List<Sample> samples)
    {
        if(!samples.isEmpty())
        {
            Sample sample = samples.getFirst();
            forEach(panel -> panel.plot.selectWrapper(panel.getSampleWrapper(sample)));
        }
    }

    /**
     * Only a sample wrapper removes anything, from both the preview panels and the samples list;
     * the sample curves are rebuilt in every case.
     */
    public void delete(DataWrapper wrapper)
    {
        if (wrapper instanceof AveragePlotPanel.SampleDataWrapper sampleWrapper)
        {
            previewPanels.removeSample(sampleWrapper.getSample());
            samples.remove(sampleWrapper.getSample());
            previewPanels.repaint();
        }

        drawSamples();
    }

    /**
     * Moves the current sample wrapper objects into the pinned list, so they stay drawn after
     * drawSamples clears sampleWrappers.
     */
    public void pinAverages()
    {
        pinnedWrappers.addAll(sampleWrappers);
        drawWrappers();
    }

    public void addMeasurementSamples()
    {
        BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction()
        {
            @Override
            public void runAction()
            {
                // This local list hides the samples field; the field is named explicitly below.
                ArrayList<Sample> samples = previewPanels.getMeasurementSamples(measurement);
                // Computes the averages for the new samples first, so they already have profiles
                // when they are drawn.
                AverageSpectralViewer.this.update(getProgressManager(), measurement, samples);

                AverageSpectralViewer.this.samples.addAll(samples);
                // Draws again, because the draw inside update ran before these samples were added.
                AverageSpectralViewer.this.drawSamples();
            }
        }, "Adding measurements");
    }

    public void addAllSamples(BreezeMainPanel mainPanel)
    {
        addSamples(measurement.sampleAreas, mainPanel);
    }

    /**
     * An empty list only shows an information dialog. Otherwise, after confirmation, each sample
     * is added under the chosen segmentation parent and category, then the measurement is saved
     * and changes are applied in a cancellable progress dialog.
     */
    public void addSamples(List<Sample> samples, BreezeMainPanel mainPanel)
    {
        if (samples.isEmpty())
        {
            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setTitle("Manual segmentation")
                    .setText("Cannot add sample(s). No area has been created.\n\nPlease create new areas and try again."));
        }
        else
        {
            Workflow workflow = measurement.getWorkflow();

            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setTitle("Add sample(s)")
                    .setCustomPanel(new AddSamplesPanel(workflow))
                    .setActionListener(event -> {

                        AddSamplesPanel panel = (AddSamplesPanel) event.getBreezeCustomPanel();

                        FunctionTreeNode parent = SegmentationNode.getParentNode(panel.getOrCreateSegmentationNode());
                        // A parent node that has no id gives a null UUID, which is passed as is to
                        // getFirstSample.
                        String parentUUID = parent instanceof FunctionTreeNodeWithId node ? node.getUid() : null;
                        Sample segmentationParent = measurement.getFirstSample(parentUUID);

                        BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction()
                        {
                            @Override
                            public void runAction()
                            {
                                CatClass catClass = panel.getCatClass();
                                for (Sample sample : samples)
                                {
                                    SampleHelper.addSample(measurement, segmentationParent, catClass, sample);
                                }

                                measurement.save();
                                ApplyChanges.applyChanges(getProgressManager(), measurement);

                                if (mainPanel != null)
                                {
                                    // Swing components should be touched only on the event
                                    // dispatch thread, so the tab switch and dirty flag are posted
                                    // there; a null mainPanel skips them.
                                    SwingUtilities.invokeLater(() -> {
                                        mainPanel.selectTab("Table");
                                        mainPanel.setDirty(true);
                                    });
                                }
                            }
                        }, "Create sample(s)");
                    })
            );
        }
    }

    /**
     * Depends on the settings panel's current conversion, so results change when convertTo
     * changes.
     */
    public RtFramePredictor.RefSettings getRefSettings()
    {
        return measurement.getRefSettings(leftSettingsPanel.convertTo);
    }

    public AveragePlotPanel.LiveWrapper getLiveWrapper()
    {
        return liveWrapper;
    }

    public List<AveragePlotPanel.SampleDataWrapper> getSampleWrappers()
    {
        return sampleWrappers;
    }

    public List<AveragePlotPanel.SpectrumDataWrapper> getPinnedWrappers()
    {
        return pinnedWrappers;
    }

    /**
     * The sample count; SampleAreaInputPanel uses it for the default name and color of a new area.
     */
    public int getMaxSize()
    {
        return this.samples.size();
    }

    public BreezeFrame getFrame()
    {
        return frame;
    }

    /**
     * After the helper finishes, the preview panels are reloaded. Then either the measurement is
     * set again on the preview panel or onDone runs, never both.
     */
    public void applyChanges(BreezeProgress progress, Runnable onDone, boolean setMeasurementOnly)
    {
        Measurement measurement = getMeasurement();
        SpectralViewerHelper.applyChanges(progress, measurement, () -> {
            getSpectrumPreviewPanel().reloadPreviewPanels();

            if (setMeasurementOnly)
            {
                spectrumPreviewPanel.setMeasurement(measurement);
            }
            else
            {
                onDone.run();
            }
        });
    }

    /**
     * Dialog content that asks for the name and color of a new sample area and builds the area
     * from pixel selections.
     */
    public static class SampleAreaInputPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel
    {
        private final BreezeInputField nameInputField = new BreezeInputField("Name and color for the new area:", "", "");
        private final BreezeColorChooser colorInputField = new BreezeColorChooser(true);
        private final double area;

        public SampleAreaInputPanel(AverageSpectralViewer viewer, double area)
        {
            // The defaults come from the current sample count, e.g. 0 samples gives "A" and 2
            // gives "C", with the matching spread color for that index.
            this(String.valueOf((char) ('A' + viewer.getMaxSize())), RtPerfectSpread.generateColor(viewer.getMaxSize()), area);
        }

        private SampleAreaInputPanel(String text, Color color, double area)
        {
            this.area = area;

            nameInputField.setValue(text);
            // getComponentCount is used as the row, so each component goes in the next grid row.
            add(nameInputField, GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));

            colorInputField.setSelectedItem(color);
            colorInputField.setMinimumSize(new Dimension(120, 30));
            colorInputField.setPreferredSize(new Dimension(120, 30));
            add(colorInputField, GridBagHelper.createLeft(getComponentCount(), new Insets(12, 24, 0, 24)));

            addEndBlock();

            // Large areas get a warning about processing time; smaller ones get a usage tip
            // instead.
            if (hasLargeArea())
            {
                add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note, "Large areas require more processing time", false), GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
            }
            else
            {
                add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Tip, "Hold Ctrl to create areas without displaying this dialog", false), GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
            }

            setPreferredSize(new Dimension(600, 300));
        }

        private boolean hasLargeArea()
        {
            // Strict threshold: an area of 100000 is not large, 100001 is.
            return this.area > 100000;
        }

        @Override
        public boolean usePreferredSize()
        {
            return true;
        }

        @Override
        public void onShow()
        {
            // Focus is requested later so the field is showing when it is asked to take focus.
            SwingUtilities.invokeLater(nameInputField::requestFocusAndSelectAll);
        }

        @Override
        public String getResult()
        {
            return nameInputField.getValue();
        }

        public Color getColor()
        {
            return colorInputField.getSelectedColor();
        }

        /**
         * The new area hangs under the measurement's root sample, with the typed name and chosen
         * color, and the given pixel areas as its selection path.
         */
        public AveragePlotPanel.SampleArea createSample(Measurement measurement, List<int[][]> areas)
        {
            AveragePlotPanel.SampleArea sampleArea = new AveragePlotPanel.SampleArea(measurement.getRootSample(), getResult(), getColor());
            sampleArea.getSamplePath().addSelectionPath(areas);
            return sampleArea;
        }

        /**
         * An empty area list adds nothing and never calls onAdded. The dialog is shown when
         * ignoreLargeArea is true or the area is large; only then are the sample and onAdded
         * deferred until the user confirms.
         */
        public void addAreas(ArrayList<Sample> samples, Measurement measurement, List<int[][]> areas, Runnable onAdded, boolean ignoreLargeArea)
        {
            if (areas.isEmpty())
            {
                return;
            }

            if (ignoreLargeArea || hasLargeArea())
            {
                BreezeOptionDialog.showDialog(BreezeFrame.getInstance(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Add sample area")
                        .setIcon(null)
                        .setCustomPanel(this)
                        .setActionListener(event -> {
                            samples.add(createSample(measurement, areas));
                            onAdded.run();
                        }));
            }
            else
            {
                samples.add(createSample(measurement, areas));
                onAdded.run();
            }
        }
    }

    public boolean showLiveSpectrum()
    {
        return ShowLiveSpectrum;
    }

    /**
     * Turning it off clears the live curve in this viewer and clears the preview interaction.
     * Turning it on draws nothing until the next live update or resetOrShowMiddleSpectrum.
     */
    public void setShowLiveSpectrum(boolean showLiveSpectrum1)
    {
        ShowLiveSpectrum = showLiveSpectrum1;
        if (!ShowLiveSpectrum)
        {
            resetLiveSpectrum();
            previewPanels.interact(null);
        }
    }

    /**
     * Only stores the flag; nothing is redrawn here.
     */
    public void setShowRgbBands(boolean showRgbBands1)
    {
        this.showRgbBands = showRgbBands1;
    }

    public boolean showRgbBands()
    {
        return showRgbBands;
    }

    /**
     * The preview panel handles the level change first, then the preview panels are given the same
     * measurement again.
     */
    public void levelChanged()
    {
        spectrumPreviewPanel.levelChanged();
        previewPanels.setMeasurement(measurement);
    }
}
