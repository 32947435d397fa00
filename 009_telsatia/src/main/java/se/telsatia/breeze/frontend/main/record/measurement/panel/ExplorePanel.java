/*
 * Builds a measurement exploration view: a scores scatter plot (or, for X-ray workflows, a
 * curve-separation plot set), a spectral plot, and a tab area holding a max variance image and a
 * pseudo RGB image, with tool sections in a right-hand settings panel. Pixel selections in the
 * selected image tab drive three toolbar actions: creating samples from the selected pixels,
 * selecting pixels from the samples chosen in the sample table, and selecting table samples whose
 * paths cover selected pixels. Pixel indices are laid onto a foldN by foldK grid and scaled by the
 * case's reduce factor to match full-resolution sample paths. The toolbar actions and the
 * segmentation callback read the measurement stored by showEntry, and the reset callback sets it
 * back to null.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.measure.applychanges.ReferenceValueCopyer;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.util.image.RtIdentifiedObject;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.common.util.image.RtObjectValues;
import se.telsatia.breeze.common.util.image.RtPixel;
import se.telsatia.breeze.entry.analyse.model.CommonModelSettings;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;
import se.telsatia.breeze.frontend.main.record.panel.RecordExplore;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.FloatWindowQuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket.BucketDataClass;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Grid container for the plots: the spectral and scatter panels share the first index of
 * addViewPanel and differ in the second, the X-ray panel takes both of those cells with a span of
 * 2, and the tab container takes index 1 with a span of 2.
 */
public class ExplorePanel extends ViewContainer {

    /**
     * Source plot for the include/exclude, select, component and reset buttons; in X-ray mode it
     * is the plot taken from xRayPanel rather than a panel built here.
     */
    private final PlotViewPanel pvScatter;
    private final PlotViewPanel pvContour2D;
    private final Properties properties;

    private final BreezeButton addSampleButton;
    private final BreezeButton selectFromSamplesButton;
    private final BreezeButton selectFromPixelsButton;

    /**
     * Last Measurement passed to showEntry; the reset button callback sets it to null and the
     * segmentation callback re-shows whatever it holds.
     */
    private Measurement measurement;
    private TabViewContainer tabViewContainer = null;

    /**
     * Both settings panels are created with the same width of 220; the left one only gets content
     * when the wavelength feature flag is on.
     */
    private final DefaultSettingsPanel leftSettingsPanel = new DefaultSettingsPanel(220);
    private final DefaultSettingsPanel rightSettingsPanel = new DefaultSettingsPanel(220);

    private ComponentSectionPanel componentSectionPanel;
    private PlotViewPanel spectralPanel;

    /**
     * Read once from the workflow at construction, so it fixes which panels exist: spectralPanel,
     * componentSectionPanel and maxVarianceImage stay null in X-ray mode, and xRayPanel stays null
     * otherwise.
     */
    private final boolean xRayData;

    private CurveSeparationPanelStep.CurveSeparationScatterPlots xRayPanel;

    private Contour2DPanel maxVarianceImage;
    private PretreatmentSectionPanel pretreatmentSectionPanel;
    /**
     * Assigned further down in the constructor; the scatter plot's postSetup writes the reduce
     * factor into it.
     */
    private BreezeLabel reducedLabel;

    private SegmentationPanel segmentationPanel;

    /**
     * bg_layer puts an "origmatrix" layer before "model" in the max variance image, which makes
     * Contour2DPanel draw a gray background because it then has more than one layer.
     */
    public ExplorePanel(EntryMainPanel panel, Workflow workflow, boolean bg_layer, boolean showSpectralFilter) {
        super(panel, false);

        String[] explore_layers;
        if (bg_layer) {
            explore_layers = new String[] {"origmatrix", "model"};
        } else {
            explore_layers = new String[] {"model"};
        }

        // Only these two properties are set; they are built here and not passed on in the
        // constructor.
        properties = new Properties();
        properties.setProperty("closewithhide", "true");
        properties.setProperty("showdataset", "true");

        xRayData = workflow.isXrayData();

        // X-ray workflows get the curve-separation plots in place of the scatter and spectral
        // panels, and the scatter reference points at the plot inside them so the shared buttons
        // still have a target.
        if (xRayData) {
            xRayPanel = new CurveSeparationPanelStep.CurveSeparationScatterPlots(panel, false);
            addViewPanel(xRayPanel, 0, 0, 1, 2);
            pvScatter = xRayPanel.getPlot();
        } else {
            // Scatter over the "model" layer with a fixed point size of 3.0.
            pvScatter = new PlotViewPanel(panel, "Variance scatter", "Scatter2DDensity", "model") {
                @Override
                public void plotSetup(AbstractPlotLayout plot) {
                    plot.setSize("fixed", 3.0);
                }

                @Override
                public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
                    super.postSetup(pManager, plot);
                    // The component count passed to checkAxis comes from updateComponents, which
                    // also refreshes the section title; componentSectionPanel exists here because
                    // this panel is only built outside X-ray mode.
                    RecordExplore.checkAxis(plot,
                            componentSectionPanel.updateComponents());

                    // Reduce factor of the first matrix's case; a value of 4 shows "Reduced by
                    // factor 4", while 1 or less hides the label.
                    int reduced = plot.getPlotInit().getMatrix(0).getCase().getReduce();

                    if (reduced > 1) {
                        reducedLabel.setText("Reduced by factor " + reduced);
                        reducedLabel.setVisible(true);
                    } else {
                        reducedLabel.setVisible(false);
                    }
                }

            };
            addViewPanel(pvScatter, 0, 1, 1, 1);
            pvScatter.setName("explorescatter");

            // Spectral plot over the "xtraining" layer; its title is replaced in showEntry
            // according to the measurement's reference conversion and filter.
            spectralPanel = new PlotViewPanel(panel, "Normalised pseudo absorbance spectrum", "Spectral", "xtraining") {

                // Adds direction=rows to the default plot properties returned by the superclass.
                public Properties createProperties() {
                    Properties properties = super.createProperties();
                    properties.put("direction", "rows");
                    return properties;
                }

                @Override
                public boolean hasInteraction(boolean datachanged) {
                    return true;
                }

                @Override
                public void plotSetup(AbstractPlotLayout plot) {
                    super.plotSetup(plot);
                    // Layer 1.0 is cast to QuickSpectralLayer so the average spectra can be
                    // switched on, and the "vector" line is drawn with width 5.
                    QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1.0);
                    layer.setShowAverageSpectra(true);
                    Properties p = new Properties();
                    p.put("width", "5");
                    plot.setLine("vector", p);
                }

                @Override
                public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
                    super.postSetup(pManager, plot);
                    plot.setLabel("identifier");
                }

                @Override
                public void addCustomMenuItems(AbstractPlotLayout plot, BreezeContextMenu popupDialog) {
                    super.addCustomMenuItems(plot, popupDialog);
                    // The main window is cast to FloatWindowQuickSpectral so the context menu can
                    // offer spectrum export and an auto rescale toggle.
                    FloatWindowQuickSpectral axisPlot = (FloatWindowQuickSpectral) plot.getMainWindow();
                    popupDialog.addSeparator();
                    popupDialog.addButton("Save spectral data", () -> axisPlot.exportSpectra(), null);
                    popupDialog.addComponent(new BreezeCheckBox("Auto rescale", axisPlot.isAutoRescale(), selected -> {
                        // The popup is removed before the setting changes; a recalculation runs
                        // only when auto rescale is turned on, so turning it off keeps the current
                        // scale.
                        getFrame().removePage(popupDialog, false);
                        axisPlot.setAutoRescale(selected);
                        if (selected) {
                            axisPlot.calculateBuildAndRepaint();
                        }
                    }));
                }
            };

            addViewPanel(spectralPanel, 0, 0, 1, 1);
        }

        // Guarded by the same feature flag that getLeftSettingsPanel checks, so the wavelength
        // section only exists when that panel is returned.
        if (BreezeFrame.isWavelengthSettingsInExploreFeature()) {
            DefaultSettingsPanel.SectionPanel wavelengthSection = leftSettingsPanel.addSection("Wavelength");
            wavelengthSection.addComponentLast(new WavelengthSettingsPanel());
        }

        ModelButtonHelper.addTools(this, rightSettingsPanel);

        // All three buttons act on pvScatter; the last one is added with addComponentLast, as in
        // the other sections.
        DefaultSettingsPanel.SectionPanel incExcSection = rightSettingsPanel.addSection("Include / Exclude");
        incExcSection.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainpanel, pvScatter));
        incExcSection.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainpanel, pvScatter));
        incExcSection.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainpanel, pvScatter));
        
        if (!xRayData) {

            // The Create button appears only while pixel modelling is off; clicking it turns
            // modelling on, saves the workflow, hides the section and marks the main panel dirty,
            // and the scatter and model sections are then shown by the next showEntry call.
            if (!workflow.getModellingExplorePixel()) {

                DefaultSettingsPanel.SectionPanel modelSection = rightSettingsPanel.addSection("Model (PCA)");
                modelSection.addComponentLast(EntryMainHelper.createSquareButton("Create", () -> {
                    workflow.setModellingExplorePixel(true);
                    workflow.save();
                    modelSection.setVisible(false);
                    mainpanel.setDirty(true);
                }));
            }

            componentSectionPanel = new ComponentSectionPanel(rightSettingsPanel, panel, pvScatter);
        }

        DefaultSettingsPanel.SectionPanel selectSection = rightSettingsPanel.addSection("Select");
        selectSection.addComponent(ModelButtonHelper.createSelectByDensityButton(mainpanel, pvScatter));

        // With the select-similar feature on, the border button is no longer the last component,
        // so the similar button closes the section.
        if (BreezeFrame.isSelectSimilarFeature()) {
            selectSection.addComponent(ModelButtonHelper.createSelectBorderButton(mainpanel, pvScatter, false));
            selectSection.addComponentLast(ModelButtonHelper.createSelectSimilarButton(mainpanel, pvScatter));
        } else {
            selectSection.addComponentLast(ModelButtonHelper.createSelectBorderButton(mainpanel, pvScatter, false));
        }

        // pixelExplore is true here, so the section is titled "Model Pretreatments" and its SNV
        // box is bound to the pixel-explore SNV setting; update runs once with the constructor's
        // workflow.
        pretreatmentSectionPanel = new PretreatmentSectionPanel(panel, rightSettingsPanel, true, showSpectralFilter);
        pretreatmentSectionPanel.update(pvScatter, workflow);

        DefaultSettingsPanel.SectionPanel otherSection = rightSettingsPanel.addSection("Other");
 
        // Resetting also drops the stored measurement, so the segmentation callback will re-show
        // with null until showEntry is called again.
        otherSection.addComponentLast(ModelButtonHelper.createResetButton(mainpanel, pvScatter, () -> measurement = null));

        otherSection.addComponentVertical(reducedLabel = new BreezeLabel(""));
        // The label starts hidden and only becomes visible when the scatter reports a reduce
        // factor above 1.
        reducedLabel.setIcon(new ImageIcon(this.getClass().getResource("/images/informationSmall.png")));
        reducedLabel.setVisible(false);

        tabViewContainer = new TabViewContainer(mainpanel);

        // The max variance image is the first tab when it exists; in X-ray mode the pseudo RGB
        // image is the only tab.
        if (!xRayData) {
            maxVarianceImage = new Contour2DPanel(panel, explore_layers);

            tabViewContainer.addTab(maxVarianceImage);
        }

        // Four layers for the RGB image, matching the four layers configured in postSetup: three
        // colour channels (layers 1.0 to 3.0) and one gray layer (4.0).
        String[] pseudolayers = new String[] {"origmatrix", "xtraining", "xtraining", "xtraining"};
        pvContour2D = new PlotViewPanel(mainpanel, "Pseudo RGB image", "Contour2D", pseudolayers) {

            @Override
            public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {

                // The original matrix of the first case supplies the default bands; without it
                // none of the RGB layers are configured.
                LayerMatrix matrix = (LayerMatrix) plot.getPlotInit().getMatrix(0).getCase().getOriginalMatrix();
                if (matrix == null) {
                    return;
                }

                // Three band indices, one per colour channel; only the first band is used to find
                // the shared intensity ceiling.
                final int[] defaultBand = matrix.getDefaultBand();

                // Buckets the first default band into 200 buckets with percent 5, and its
                // "maxvalue" becomes the common max for all three channels, with min fixed at "0";
                // forcereflectance is the plot's isAbsorbanceData flag as a string.
                Properties bucketperties = new Properties();
                String forcereflectance = String.valueOf(plot.isAbsorbanceData());
                bucketperties.put("buckets", "200");
                bucketperties.put("forcereflectance", forcereflectance);
                bucketperties.put("percent", "5");
                BucketDataClass bucket =
                        (BucketDataClass) EvinceScriptCommands.apply(pManager, "bucket", matrix.getMatrixAt(defaultBand[0]),
                                bucketperties);

                String minvalue = "0";
                String maxvalue = bucket.get("maxvalue", bucketperties).toString();

                // Layer i+1 gets colour scheme RGB_NAMES[i] and the band one above defaultBand[i];
                // with default bands {10, 20, 30} getBand is asked for 11, 21 and 31.
                for (int i = 0; i < 3; i++) {
                    AbstractAxisLayer layer = plot.getLayer(i + 1.0);
                    PlotInit plotInit = layer.getPlotInit();
                    plotInit.ccolorindex = Plot_GUI.getCsh().getRgbIndex(i);
                    layer.setLayerName(Plot_GUI.RGB_NAMES[i]);
                    Properties p = new Properties();
                    p.setProperty("colorscheme", Plot_GUI.RGB_NAMES[i]);
                    p.put("forcereflectance", forcereflectance);
                    p.put("min", minvalue);
                    p.put("max", maxvalue);
                    layer.setColor("amplitude", p);
                    layer.setDataRange("range", "matrix", (double) getBand(layer, defaultBand[i] + 1), p);
                }
                // The gray layer gets the same forcereflectance flag but no min or max, so its
                // range is left to the colour defaults.
                AbstractAxisLayer layer = plot.getLayer(4.0);
                Properties p = new Properties();
                p.setProperty("colorscheme", "gray");
                p.put("forcereflectance", forcereflectance);
                layer.setColor("amplitude", p);
            }

            // Maps a band index to the original wavelength index, when known
            private int getBand(AbstractAxisLayer layer, int i) {

                // A FoldMatrix is unwrapped to its referenced matrix before the lookup; a null
                // matrix or a negative krefOrig returns the index unchanged.
                AbstractDataMatrix matrix = layer.getPlotInit().getMatrix(0);
                if (matrix != null) {
                    if (matrix instanceof FoldMatrix) {
                        FoldMatrix fm = (FoldMatrix) matrix;
                        matrix = fm.getReferencedMatrix();
                    }

                    int krefOrig = matrix.getKrefOrig(i);
                    if (krefOrig >= 0) {
                        return krefOrig;
                    }
                }
                return i;
            }

            // Reports that this plot does not support change and that it always has interaction,
            // whatever datachanged says.
            @Override
            public boolean supportChange() {
                return false;
            }

            @Override
            public boolean hasInteraction(boolean datachanged) {
                return true;
            }

        };
        tabViewContainer.addTab(pvContour2D);

        addViewPanel(tabViewContainer, 1, 0, 1, 2);

        // Selects the first tab, which is the max variance image when present and the RGB image
        // otherwise.
        tabViewContainer.setSelectedTab(0, 0);

        // All three buttons act on whatever panel is in the selected tab, cast to PlotViewPanel,
        // so they work on either the max variance image or the RGB image.
        addSampleButton = EntryMainHelper.createButton("Add Sample(s)", "add2",
                () -> addSampleFromSelection((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
        addSampleButton.setToolTipText("Add Sample(s) in Table from selected pixels");

        selectFromSamplesButton = EntryMainHelper.createButton("Select pixels", "select",
                () -> selectFromSamples((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
        selectFromSamplesButton.setToolTipText("Select pixels from selected Sample(s) in Table");

        selectFromPixelsButton = EntryMainHelper.createButton("Go to Sample(s)", "select",
                () -> selectSamplesInTable((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
        selectFromPixelsButton.setToolTipText("Select Sample(s) in Table from selected pixels");

        // A changed segmentation level clears the cached data sets for the measurement before it
        // is shown again; any other change just re-shows the same measurement with null view data.
        segmentationPanel = new SegmentationPanel(BreezeInputFieldHelper.Format.TwoRows, levelChanged -> {
            if (levelChanged) {
                DataSetCache.clear(measurement);
            }
            showEntry(measurement, null);
        });
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getLeftSettingsPanel() {
        if (BreezeFrame.isWavelengthSettingsInExploreFeature()) {
            return leftSettingsPanel;
        }
        return null;
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel holder) {
        return rightSettingsPanel;
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Non-Measurement entries skip all panel updates but still have their selections cleared once
     * content is ready.
     */
    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        super.showEntry(entrydata, viewdata);

        if (entrydata instanceof Measurement) {
            measurement = (Measurement) entrydata;

            // spectralPanel is null in X-ray mode, so the title is only updated when it exists.
            if (spectralPanel != null)
                spectralPanel.setTitle(getSpectralTitleCheckFiltered(measurement));

            Workflow workflow = measurement.getWorkflow();

            if (xRayData) {
                xRayPanel.updateTabs(workflow);
            } else {
                // The workflow's pixel-modelling flag shows or hides the scatter and both model
                // sections together; the max variance tab is inserted at the front and selected if
                // it is missing, or removed when modelling is off.
                boolean doModel = workflow.getModellingExplorePixel();

                pvScatter.setVisible(doModel);
                componentSectionPanel.setVisible(doModel);
                pretreatmentSectionPanel.setVisible(doModel);

                if (doModel) {
                    if (!tabViewContainer.hasPanel(maxVarianceImage)) {
                        tabViewContainer.insertTab("Max variance image", maxVarianceImage);
                        tabViewContainer.setSelectedTab(0, 0);
                    }
                } else {
                    tabViewContainer.removeTab(maxVarianceImage);
                }
            }

            segmentationPanel.updateSegmentations(workflow);
        }

        // clearSelection is handed to onContentReady rather than run directly.
        onContentReady(this::clearSelection);
    }

    /**
     * A non-empty explore pixel filter appends " *filtered" to the base title, giving for example
     * "Raw spectrum *filtered".
     */
    public static String getSpectralTitleCheckFiltered(Measurement measurement) {
        String filtered = "";
        String title = getSpectralTitle(measurement);

        Workflow workflow = measurement.getWorkflow();
        if (workflow.getExplorePixelFilter().length() > 0) {
            filtered = " *filtered";
            return title + filtered;
        }
        return title;
    }

    /**
     * A null measurement or one without references gives "Raw spectrum"; otherwise None maps to
     * "Raw spectrum", Reflectance to "Normalised reflectance spectrum", and any other conversion
     * to the pseudo absorbance title.
     */
    public static String getSpectralTitle(Measurement measurement) {
        if (measurement == null || !measurement.hasReferences()) {
            return "Raw spectrum";
        }
        if (measurement.getConvertTo().equals(RtFramePredictor.ReferenceConvertTo.None))
            return "Raw spectrum";
        else if (measurement.getConvertTo().equals(RtFramePredictor.ReferenceConvertTo.Reflectance))
            return "Normalised reflectance spectrum";
        else
            return "Normalised pseudo absorbance spectrum";
    }

    /**
     * Does nothing unless both the scatter and the RGB image have visualizations; the clearing
     * itself is posted to the Swing event thread, and the max variance image is only touched when
     * it was created.
     */
    private void clearSelection() {
        if (pvScatter == null || pvScatter.getVisualization() == null || pvContour2D == null
                || pvContour2D.getVisualization() == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            pvScatter.getVisualization().clearSelection();
            pvContour2D.getVisualization().clearSelection();
            if (maxVarianceImage != null) {
                maxVarianceImage.getVisualization().clearSelection();
            }
        });
    }

    /**
     * Add sample to the measurement sample group, and show the sample groups in table view.
     */
    private void addSampleFromSelection(PlotViewPanel pvContour2D) {
        // The parameter is the selected tab panel, not the RGB image field of the same name;
        // without a selection an information dialog is shown and nothing is created.
        InteractionArray iarray = (InteractionArray) pvContour2D.getVisualization().get("selection");

        if (iarray == null || !iarray.hasSelection()) {
            BreezeOptionDialog.showDialog(getMainPanel(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Manual segmentation",
                    "Cannot add sample(s). No selection has been made.\n\nPlease select pixels in scatter or image plot and try again.");
            return;
        }

        // Frame matrix and selection are captured before the dialog so the confirm callback works
        // on what was selected when the button was pressed.
        final FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);
        final InteractionArray array = iarray;

        Workflow workflow = measurement.getWorkflow();

        BreezeOptionDialog.showDialog(getFrame(), getMainPanel().getPageColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Add sample(s)", "",
                new AddSamplesPanel(workflow), null, e -> {
                    // The dialog's panel supplies (or creates) the segmentation node; the parent
                    // sample is the measurement's first sample for the parent node's uid when that
                    // node carries an id, otherwise getFirstSample is called with null.
                    AddSamplesPanel panel = (AddSamplesPanel) e.getBreezeCustomPanel();

                    SegmentationNode segNode = panel.getOrCreateSegmentationNode();
                    
                    FunctionTreeNode parentNode = SegmentationNode.getParentNode(segNode);
                    Sample segmentationParent = measurement.getFirstSample(parentNode instanceof FunctionTreeNodeWithId ? ((FunctionTreeNodeWithId) parentNode).getUid() : null);
                    
                    BreezeProgressDialog.startProgressWithCancel(getFrame(), new ProgressAction() {
                        public void runAction() throws Exception {

                            int reduce = frameMatrix.getCase().getReduce();
                            // separateAdjacent is false, so connected areas are found with
                            // identifyAreas; the panel decides whether excluded pixels are dropped
                            // first.
                            RtObjectIdentificationHelper.RtIdentifiedObjectList areas =
                                    getAreas(array, frameMatrix, false, panel.addOnlyIncuded());
                            // Throwing an information exception ends the action when nothing is
                            // left, for example when only excluded pixels were selected with the
                            // included-only option on.
                            if (areas.isEmpty()) {
                                throw new ErrorHandler.InformationMessageException("No included pixels in the selected area");
                            }
                            // Merging makes one sample carrying every area's path; otherwise each
                            // area becomes its own sample under the same parent.
                            if (panel.merge()) {
                                Sample sample = addSample(panel, segNode, reduce, areas.getList());
                                segmentationParent.addChild(sample);
                            } else {
                                for (RtIdentifiedObject area : areas) {
                                    Sample sample = addSample(panel, segNode, reduce, Arrays.asList(area));
                                    segmentationParent.addChild(sample);
                                }
                            }

                            // The measurement is saved before the changes are applied, and the UI
                            // follow-up (clear selection, switch to the Table tab, mark dirty) is
                            // posted to the event thread.
                            measurement.save();

                            ApplyChanges.applyChanges(getProgressManager(), measurement);

                            SwingUtilities.invokeLater(() -> {
                                clearSelection();
                                getMainPanel().selectTab("Table");
                                getMainPanel().setDirty(true);
                            });
                        }

                        // Each area is analysed in Border mode to get its outline path, which is
                        // scaled in place by the reduce factor (reduce 2 turns point (5, 7) into
                        // (10, 14)) and added as a selection path; reference values are then
                        // copied from the parent and the chosen class, if any, is written as the
                        // class factor value.
                        private Sample addSample(AddSamplesPanel panel, SegmentationNode segNode, int reduce,
                                List<RtIdentifiedObject> area) {
                            Sample sample = new Sample(segmentationParent, segNode.getUid());
                            for (RtIdentifiedObject area0 : area) {
                                area0.analyseObject(RtObjectValues.ObjectMode.create(RtObjectValues.ObjectMode.Border));

                                int[][] path = area0.getPath();
                                if (reduce > 1) {
                                    for (int i = 0; i < path.length; i++) {
                                        path[i][0] *= reduce;
                                        path[i][1] *= reduce;
                                    }
                                }

                                SamplePath.SelectionPath selectionPath = new SamplePath.SelectionPath(null, path);
                                sample.getSamplePath().addSelectionPath(selectionPath);
                            }
                            ReferenceValueCopyer.updateSample(measurement.getWorkflow(), sample,
                                    segmentationParent);

                            CatClass catClass = panel.getCatClass();
                            if (catClass != null) {
                                sample.getSampleValues().setValue(catClass.getFactor(), catClass.getClassIndex());
                            }
                            return sample;
                        }

                    }, "Create sample(s)");
                });
    }

    /**
     * Clears the plot selection, then selects one index per pixel of every sample selected in the
     * sample table.
     */
    private void selectFromSamples(PlotViewPanel pvContour2D) {
        pvContour2D.getVisualization().select("clear");

        // The main panel is cast to EntryMeasurementPanel to reach the sample table.
        BreezeTable table = ((EntryMeasurementPanel) mainpanel).getMeasurementViewPanel().getSampleTablePanel().getTable();

        FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);

        int foldN = frameMatrix.getFoldN();

        // Held as a double so the division below is not integer division.
        double reduce = frameMatrix.getCase().getReduce();

        ArrayList<Double> list = new ArrayList<>();

        for (Object obj : table.getSelectedValues()) {
            Sample sample = (Sample) obj;
            for (RtPixel pixel : sample.getObjectPixels()) {
                // Sample pixels are in full-resolution coordinates, so they are divided by the
                // reduce factor to reach the plotted grid. The quotient is rounded down to a whole
                // grid cell.
                double x = Math.floor(pixel.x / reduce);
                double y = Math.floor(pixel.y / reduce);
                // Each grid cell becomes a selection value of x * foldN + y + 1; with reduce 2 and
                // foldN 100, pixel (9, 4) gives cell (4, 2) and value 403.0.
                list.add(x * foldN + y + 1.0);
            }
        }
        pvContour2D.getVisualization().select("select", list.toArray(new Double[list.size()]));
    }

    private void selectSamplesInTable(PlotViewPanel pvContour2D) {
        // The table selection is cleared first, so afterwards only samples covering selected
        // pixels are selected; with no pixel selection the table is left empty and the Table tab
        // is still shown.
        BreezeTable table = ((EntryMeasurementPanel) mainpanel).getMeasurementViewPanel().getSampleTablePanel().getTable();

        ListSelectionModel selectionModel = table.getSelectionModel();

        selectionModel.clearSelection();

        InteractionArray array = (InteractionArray) pvContour2D.getVisualization().get("selection");

        if (array != null && array.hasSelection()) {
            FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);

            // Only included pixels are marked, so excluded pixels never cause a sample to be
            // selected.
            SegmentationMatrix binarray = createBinaryMatrix(frameMatrix, array, true);

            int reduce = frameMatrix.getCase().getReduce();

            for (int i = 0; i < table.getRowCount(); i++) {
                Sample sample = (Sample) table.getValueAt(i, 0);
                final Shape path = sample.getSamplePath().getOrCreateGeneralPath();
                // A sample is selected when any marked cell (a > 0), scaled up by the reduce
                // factor, lies inside its path; with reduce 4, cell column 3 and row 5 is tested
                // at point (12, 20).
                boolean select = binarray.forEachForwardsContains((a, oy, ox) -> (a > 0 && path.contains(ox * reduce, oy * reduce)));
                if (select) {
                    selectionModel.addSelectionInterval(i, i);
                }
            }
        }

        // Switching to the Table tab is posted to the event thread.
        SwingUtilities.invokeLater(() -> getMainPanel().selectTab("Table"));
    }

    /**
     * The plot's data tree interface is cast to FrameMatrix; the grid size and case used by the
     * selection helpers come from it.
     */
    private FrameMatrix getFrameMatrix(PlotViewPanel pvContour2D) {
        return (FrameMatrix) pvContour2D.getVisualization().getPlotInit().getDataTreeInterface();
    }

    /**
     * separateAdjacent chooses identifyBlobs with a 0.2 parameter over identifyAreas; the only
     * call here passes false.
     */
    private RtObjectIdentificationHelper.RtIdentifiedObjectList getAreas(InteractionArray array, FrameMatrix frameMatrix, boolean separateAdjacent,
            boolean onlyIncluded) {
        return separateAdjacent
                ? RtObjectIdentificationHelper.identifyBlobs(createBinaryMatrix(frameMatrix, array, onlyIncluded), 0.2, 0, 0, 0)
                : RtObjectIdentificationHelper.identifyAreas(createBinaryMatrix(frameMatrix, array, onlyIncluded), 0, 0, 0);
    }

    // Marks the selected (and optionally only the included) pixels with 1
    private SegmentationMatrix createBinaryMatrix(FrameMatrix frameMatrix, InteractionArray array,
            boolean onlyIncluded) {
        // The grid is foldN by foldK; the included flag per pixel comes from the boolean primary
        // column of type 1 in the first data set of the case.
        int foldN = frameMatrix.getFoldN();
        int foldK = frameMatrix.getFoldK();

        SegmentationMatrix binarray = new SegmentationMatrix(foldN, foldK);

        DataSet dataset = (DataSet) frameMatrix.getCase().getDsContainer().get(0);
        InnerColumnBoolean biCol = (InnerColumnBoolean) dataset.getObsDataInfo().getPrimaryColumnByType(1);

        // Walks the selection from its first to its last set index, skipping unset entries; index
        // i goes to (i % foldN, i / foldN), so with foldN 100 index 250 lands at (50, 2).
        for (int i = array.getFirstSet(); i <= array.getLastSet(); i++) {
            if (!array.get(i))
                continue;
            if (onlyIncluded) {
                boolean isIncluded = biCol.getValueBool(i);
                if (!isIncluded)
                    continue;
            }
            binarray.setValue(i % foldN, i / foldN, 1);
        }
        return binarray;
    }

    /**
     * Adds the toolbar in this order: add sample, separator, the two select buttons, separator,
     * segmentation panel.
     */
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        mainPanel.addRightButton(addSampleButton);
        mainPanel.addRightButton(new BreezeSeparator(1));
        mainPanel.addRightButton(selectFromSamplesButton);
        mainPanel.addRightButton(selectFromPixelsButton);
        mainPanel.addRightButton(new BreezeSeparator(1));
        mainPanel.addRightButton(segmentationPanel);
    }

    /**
     * Max variance image over the explore layers; with more than one layer a gray background is
     * drawn at layer 2.0, following the theme's dark mode.
     */
    private static class Contour2DPanel extends PlotViewPanel {

        private final static String maxVarianceImageTitle = "Max variance image";
        private final String[] explore_layers;

        public Contour2DPanel(PPEntryMainInterface pmi, String[] explore_layers) {
            super(pmi, maxVarianceImageTitle, "Contour2D", explore_layers);
            this.explore_layers = explore_layers;
            this.setName("explorecontour2d");
        }

        @Override
        public void plotSetup(AbstractPlotLayout plot) {
            if (explore_layers.length > 1) {
                DataTemplatesHelper.setGrayBackground(plot, 2.0, BreezeTheme.getInstance().isDarkMode());
            }
        }

        @Override
        public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
            // The title shows the axis index of settings box 9 on layer 1.0 plus one, so axis
            // index 0 reads as component 1; without that layer the title is left unchanged.
            AbstractAxisLayer layer = plot.getLayer(1.0);
            if (layer != null) {
                AbstractPlotSettingsBox asb = layer.getSettingsBox((byte) 9);
                setTitle("Max variance image (Component  " + (asb.getAxisIndex() + 1) + ")");
            }
        }

        /**
         * Changing axis reruns postSetup with a null progress manager so the component number in
         * the title follows the new axis.
         */
        @Override
        protected void changeAxis(boolean right) {
            super.changeAxis(right);
            postSetup(null, getVisualization());
        }

    }

    /**
     * Components section with add, remove and set buttons; with the one-argument constructor,
     * initiate must be called before updateComponents, which reads the plot panel set there and
     * returns 0 when no model exists, otherwise setting a title such as "Components (3)".
     */
    public static class ComponentSectionPanel {

        private static final String title = "Components";

        private final DefaultSettingsPanel.SectionPanel componentSection;

        private PlotViewPanel modelPlotPanel;

        public ComponentSectionPanel(DefaultSettingsPanel settingsPanel) {
            componentSection = settingsPanel.addSection(title);
        }

        public ComponentSectionPanel(DefaultSettingsPanel settingsPanel, EntryMainPanel panel,
                PlotViewPanel modelPlotPanel) {
            this(settingsPanel);
            initiate(panel, modelPlotPanel);
        }

        public void initiate(EntryMainPanel panel, PlotViewPanel modelPlotPanel) {
            this.modelPlotPanel = modelPlotPanel;

            componentSection.addComponent(ModelButtonHelper.createAddComponentButton(panel, modelPlotPanel));
            componentSection.addComponent(ModelButtonHelper.createRemoveComponentButton(panel, modelPlotPanel));
            componentSection.addComponentLast(ModelButtonHelper.createSetComponentButton(panel, modelPlotPanel));
        }

        public int updateComponents() {
            AbstractModel model = modelPlotPanel.getModel();
            if (model != null) {
                int components = model.getComponentsInt();
                componentSection.setTitle(title + " (" + components + ")");
                return components;
            }
            return 0;
        }

        public void setVisible(boolean visible) {
            componentSection.setVisible(visible);
        }

    }

    /**
     * Spectral filter section (only when showSpectralFilter is set) plus a pretreatment section
     * rebuilt by update; the filter callback writes to the workflow stored by update, so update
     * must run before the filter is edited.
     */
    public static class PretreatmentSectionPanel {

        private final EntryMainPanel mainpanel;
        private final DefaultSettingsPanel.SectionPanel transformationsSection;
        private final boolean pixelExplore;
        private final DefaultSettingsPanel.SectionPanel filterSection;
        private Workflow workflow;
        private EditTransformationPanel editTransformationPanel;
        private final TransformationParameter transformationParameter;

        public PretreatmentSectionPanel(EntryMainPanel mainpanel, DefaultSettingsPanel settingsPanel, boolean pixelExplore, boolean showSpectralFilter) {
            this.mainpanel = mainpanel;
            this.pixelExplore = pixelExplore;
            this.transformationParameter = new TransformationParameter();

            if (showSpectralFilter) {
                filterSection = settingsPanel.addSection("Spectral filters");
                editTransformationPanel =
                        new EditTransformationPanel(transformationParameter, mainpanel.getFrame(), mainpanel.getPageColor(),
                                (parameter, value, update) -> {
                                    // A filter change stores the parameter's string in the
                                    // workflow, saves it, clears cached data sets recursively and
                                    // marks the main panel dirty.
                                    workflow.setExplorePixelFilter(parameter.getValueStr());
                                    workflow.save();
                                    DataSetCache.clearRecursive(workflow);
                                    mainpanel.setDirty(true);
                                }, "Select spectral filters", true);

                filterSection.addComponentVertical(editTransformationPanel);
            } else {
                filterSection = null;
            }

            // pixelExplore prefixes the title with "Model ".
            transformationsSection = settingsPanel.addSection((pixelExplore?"Model ":"") + "Pretreatments");
        }

        public void setVisible(boolean visible) {
            transformationsSection.setVisible(visible);
        }

        public void update(PlotViewPanel pvScatter, Workflow workflow) {
            this.workflow = workflow;

            // The section is cleared before rebuilding so repeated calls do not stack checkboxes;
            // a null workflow leaves it empty.
            transformationsSection.clear();

            if (workflow == null) {
                return;
            }

            // X-ray workflows hide the filter section and show only a checked, disabled Log box.
            if (workflow.isXrayData()) {
                if (filterSection != null) {
                    filterSection.setVisible(false);
                }
                BreezeCheckBox checkBox = new BreezeCheckBox("Log", true);
                checkBox.setEnabled(false);
                transformationsSection.addComponentVertical(checkBox);
            } else {
                if (filterSection != null) {
                    filterSection.setVisible(true);
                    transformationParameter.setValueStr(workflow.getExplorePixelFilter());
                    editTransformationPanel.setParameter(transformationParameter);
                }
                
                // pixelExplore picks which of the two workflow SNV settings the box reads and
                // writes.
                BreezeCheckBox checkBox = new BreezeCheckBox("SNV", pixelExplore ? workflow.getModellingExplorePixelSnv() : workflow.getModellingExploreSnv());
                checkBox.addItemListener(evt -> {
                    if (pixelExplore) {
                        workflow.setModellingExplorePixelSnv(checkBox.isSelected());
                    } else {
                        workflow.setModellingExploreSnv(checkBox.isSelected());
                    }
                    // After the setting is written, a progress dialog updates the SNV
                    // transformation on the scatter's data set and applies the changes; without a
                    // data set only the workflow setting changes.
                    BreezeProgressDialog.startProgress(mainpanel.getFrame(), new ProgressAction() {

                        @Override
                        public void runAction() throws Exception {
                            DataSet dataSet = pvScatter.getDataSet();
                            
                            if (dataSet != null) {
                                ModelProperties.TransformationProperties transformationPropeties = new ModelProperties.TransformationProperties(Model.Transformation.SNV, checkBox.isSelected());
                                CommonModelSettings.updateTransformation(dataSet, transformationPropeties);

                                dataSet.applyChanges(getProgressManager());

                                mainpanel.setDirty(true);
                            }
                        }

                    }, "Updating", -1);
                });
                transformationsSection.addComponentVertical(checkBox);

                // Centering is shown as always on and cannot be toggled.
                BreezeCheckBox centerCheckBox = new BreezeCheckBox("Center", true);
                centerCheckBox.setEnabled(false);
                transformationsSection.addComponentVertical(centerCheckBox);
            }
        }

    }

    /**
     * Wavelength table for the left settings panel, using a wavelength table model with this panel
     * as its importance callback, multi-interval selection, sorting, a row header and no
     * horizontal scroll bar.
     */
    public static class WavelengthSettingsPanel extends JPanel
            implements SelectWavelengthPanelStep.ImportanceValue.WavelengthImportanceCallback {

        private BreezeTablePanel wavelengthTablePanel;

        public WavelengthSettingsPanel() {
            wavelengthTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            wavelengthTablePanel.initTable(new SelectWavelengthPanelStep.WavelengthTableModel(false, this), null, false);
            wavelengthTablePanel.setSortable(true);
            wavelengthTablePanel.addRowHeader();
            wavelengthTablePanel.addIntervalListener(new int[] {0}, () -> {
            });
            wavelengthTablePanel.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            wavelengthTablePanel.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                }

                // Turns the selected rows into wavelength indices read from the WavelengthClass in
                // column 0.
                private int[] getSelectedWavelength() {
                    JTable table = wavelengthTablePanel.getTable();
                    int[] selectedRows = table.getSelectedRows();
                    int[] wavelength = new int[selectedRows.length];
                    for (int i = 0; i < selectedRows.length; i++) {
                        wavelength[i] = ((SelectWavelengthPanelStep.WavelengthClass) table.getValueAt(selectedRows[i], 0)).getIndex();
                    }
                    return wavelength;
                }
            });

        }

        /**
         * Importance callback value; every index gets 0.
         */
        @Override
        public float getValue(int index) {
            return 0;
        }

    }
}
