/*
 * Builds a split view for exploring the pixels of a measurement. The left side holds either an
 * X-ray scatter panel or a spectral plot with a variance scatter. The right side holds tabs of
 * contour and image plots, descriptor tabs for the Normal type, and a settings panel with
 * include/exclude, pixel selection, pretreatment, reduce, convert-to and segmentation controls.
 * The reference plot picked in the constructor is shared by every button and image panel. Setting
 * callbacks change the workflow or clear DataSetCache and then call reloadEntry, which reruns
 * showEntry with the stored measurement and finally clears selections on the Swing event thread.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Static title helpers at the bottom are also usable without an instance.
 */
public class PixelExplorePanel extends AbstractViewPanel implements PixelExploreInterface {
    /**
     * The X-ray panel's plot or the spectral panel, depending on xRayData; all include/exclude,
     * select, reset, pretreatment and image panels act on it.
     */
    private final PlotViewPanel referencePlot;
    /**
     * The image panel built with argument 3; clearSelection requires its visualization and may
     * call selectAll on it.
     */
    private final PlotViewPanel pvContour2D;
    private final Properties properties;
    /**
     * Null when built through the three-argument constructor until showEntry receives a
     * Measurement; the pretreatment, convert-to and segmentation callbacks dereference it.
     */
    protected Measurement measurement;
    protected TabViewContainer tabViewContainer = null; // contour plots
    private final WavelengthSettingsPanel leftSettingsPanel;
    private final DefaultSettingsPanel rightSettingsPanel = new DefaultSettingsPanel();
    private ComponentSectionPanel componentSectionPanel;
    private SpectralPlotViewPanel spectralPanel;
    /**
     * Fixed at construction; when true, spectralPanel, variancePlot, componentSectionPanel,
     * maxVarianceImage and selectByDensityButton are never assigned and stay null.
     */
    private final boolean xRayData;
    private CurveSeparationPanelStep.CurveSeparationScatterPlots xRayPanel;
    private Contour2DPanel maxVarianceImage;
    private final PretreatmentSectionPanel pretreatmentSectionPanel;
    /**
     * Base label text; suffixes describing the applied reduce factor are appended to it in the
     * spectral panel's postSetup.
     */
    private final String reduceText = "Spatial reduce";
    private final BreezeLabel reducedLabel = new BreezeLabel(reduceText, false, 12);
    private final SegmentationPanel segmentationPanel;
    private final BreezeComboBoxInputField<RtFramePredictor.ReferenceConvertTo> convertToComboBox;
    /**
     * Only created for the Normal type, so showEntry checks it for null.
     */
    private TabViewContainer descriptorTabViewContainer;
    private PlotViewPanel variancePlot;
    private BreezeButton selectByDensityButton;
    @Getter
    private final ViewContainer leftContainer = new ViewContainer();
    private final ViewContainer rightContainer = new ViewContainer();
    private Descriptor2DPanel descriptor2DPanel;
    
    /**
     * Starts without a measurement; one is assigned when showEntry is given a Measurement.
     */
    public PixelExplorePanel(BreezeMainPanel mainpanel, Workflow workflow,
                             PixelExploreType type) {
        this(mainpanel, workflow, null, type);
    }
    
    public PixelExplorePanel(BreezeMainPanel mainpanel, Workflow workflow,
                             Measurement measurement, PixelExploreType type) {

        super(mainpanel);
        
        this.measurement = measurement;
        this.setLayout(new BorderLayout());
        
        BreezeSplitPane splitPane = new BreezeSplitPane();
        
        this.add(splitPane);
        
        leftSettingsPanel = new WavelengthSettingsPanel(mainpanel);
        
        // Recordings shows only the model matrix in the max variance image; every other type also
        // offers the original matrix.
        String[] matrixNames = type.equals(PixelExploreType.Recordings) ? new String[] { "model" }
                : new String[] { "origmatrix", "model" };

        properties = new Properties();
        properties.setProperty("closewithhide", "true"); //$NON-NLS-1$
        properties.setProperty("showdataset", "true"); 
        
        // Read once, so later workflow changes do not swap the left-side panels.
        xRayData = workflow.isXrayData();

        // A weight of 0.5 shares extra width equally between the left and right containers.
        splitPane.setResizeWeight(0.5);
        splitPane.setLeftComponent(leftContainer);
        splitPane.setRightComponent(rightContainer);

        if (xRayData) {
            // The X-ray panel alone fills the left container and its plot becomes the reference
            // plot.
            this.leftContainer.addViewPanel(xRayPanel = new CurveSeparationPanelStep.CurveSeparationScatterPlots(mainpanel,
                    false), 0, 0, 1, 1);
            this.referencePlot = this.xRayPanel.getPlot();
        } else {
            this.leftContainer.addViewPanel(spectralPanel = new SpectralPlotViewPanel(mainpanel, this) {
                @Override
                public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout plot) {
                    super.postSetup(progressManager, plot);
                    
                    // Reduce factor the plot actually applied while loading its data.
                    int reduce = plot.getPlotInit().getReduce();
                    
                    // A default reduce of 0 lets the plot choose, so the label reports the chosen
                    // factor: reduce 4 gives "Spatial reduce (by factor 4)", reduce 1 gives
                    // "Spatial reduce (none)"; otherwise the combo box already shows the choice
                    // and the bare text is used.
                    if (workflow.getDefaultReduce() == 0) {
                        if (reduce > 1)
                            reducedLabel.setText(reduceText + " (by factor " + reduce + ")");
                        else
                            reducedLabel.setText(reduceText + " (none)");
                        
                    } else {
                        reducedLabel.setText(reduceText);
                    }
                    
                    // Pushes the freshly loaded data set to the left settings panel after each
                    // setup.
                    PixelExplorePanel.this.leftSettingsPanel.setDataSet(getDataSet());
                }
            }, 0, 0, 1, 1);
            this.referencePlot = this.spectralPanel;
            this.leftContainer.addViewPanel(
                variancePlot = new PlotViewPanel(mainpanel, "Variance scatter", "Scatter2DDensity", "model") {
                    @Override
                    public void plotSetup(AbstractPlotLayout abstractPlot) {
                        // Draws every scatter point with a fixed size of 3.0 instead of a
                        // data-driven size.
                        abstractPlot.setSize(new Object[] { "fixed", 3.0 });
                    }
                    
                    @Override
                    public void postSetup(BreezeProgressManager progressManager, final AbstractPlotLayout abstractPlot) {
                        super.postSetup(progressManager, abstractPlot);
                        // Uses componentSectionPanel, which is only assigned further down in this
                        // constructor, so setup must not run before construction completes.
                        int varNames = componentSectionPanel.updateComponents();
                        GroupExplorePanel.checkAxis(abstractPlot, varNames);
                    };
                    
                    @Override
                    public void addCustomMenuItems(AbstractPlotLayout abstractPlotLayout,
                            BreezeContextMenu contextMenu) {
                        // Include/exclude entries are added before the default menu items.
                        PixelExploreInterface.addIncludeExcludeToMenu(this, contextMenu);
                        super.addCustomMenuItems(abstractPlotLayout, contextMenu);
                    }
                }, 0, 1, 1, 1);
            
            variancePlot.setName("explorescatter");
        }

        ModelButtonHelper.addTools(this, rightSettingsPanel);
        
        DefaultSettingsPanel.SectionPanel include = rightSettingsPanel.addSection("Include / Exclude");
        include.addComponent(ModelButtonHelper.createIncludeButtonScatter(mainpanel,
                referencePlot));
        include.addComponent(ModelButtonHelper.createIncludeOnlyButtonScatter(mainpanel,
                referencePlot));
        include.addComponentLast(ModelButtonHelper.createExcludeButtonScatter(mainpanel, referencePlot));


        DefaultSettingsPanel.SectionPanel selectPixels = rightSettingsPanel.addSection("Select pixels");
        // Select by density works on variancePlot, which exists only for non-X-ray data.
        if (!xRayData) {
            selectPixels.addComponent(selectByDensityButton = ModelButtonHelper.createSelectByDensityButton(mainpanel,
                variancePlot));
        }
        
        // With the select-similar feature on, the border button is followed by the select-similar
        // button; otherwise the border button closes the section.
        if (BreezeFrame.isSelectSimilarFeature()) {
        	selectPixels.addComponent(ModelButtonHelper.createSelectBorderButton(mainpanel,
                    referencePlot,false));
            selectPixels.addComponentLast(ModelButtonHelper.createSelectSimilarButton(mainpanel,
                referencePlot));
        } else {
        	selectPixels.addComponentLast(ModelButtonHelper.createSelectBorderButton(mainpanel,
                    referencePlot,false));
        }
        
        this.pretreatmentSectionPanel = new PretreatmentSectionPanel(mainpanel, rightSettingsPanel,
                PretreatmentSectionPanel.PretreatmentSource.PixelExplore,
                changedWorkflow -> {
                    DataSetCache.reload(this.measurement.getParent());
                    this.reloadEntry();
                });
        // Fills the section from the workflow's current pretreatment for the reference plot.
        this.pretreatmentSectionPanel.update(this.referencePlot, workflow);
        
        if (!xRayData) {
        	new ModelSectionPanel(mainpanel, this, workflow);
            // Drives the variance scatter's components; its updateComponents result is used by the
            // variance plot's postSetup.
            componentSectionPanel = new ComponentSectionPanel(rightSettingsPanel, mainpanel, variancePlot, false);
        }

        DefaultSettingsPanel.SectionPanel other = rightSettingsPanel.addSection("Other");
        // After resetting the reference plot the whole entry is reloaded.
        other.addComponentLast(ModelButtonHelper.createResetButton(mainpanel, referencePlot, this::reloadEntry));
        // TestScan omits the reduce label and combo box.
        if (!type.equals(PixelExploreType.TestScan)) {
            other.addComponentVertical(reducedLabel);
            // Choosing a reduce level saves it in the workflow, clears cached data sets under the
            // workflow so they are rebuilt at the new level, resets the label and reloads;
            // postSetup then appends the factor again when the default is 0.
            other.addComponentHorizontal(new XmlPropertyViewPanel.ReduceComboBox(workflow.getDefaultReduce(), item -> {
                reducedLabel.setText(reduceText);
                workflow.setDefaultReduce(item.getIndex());
                workflow.save();
                DataSetCache.clearRecursive(workflow);
                reloadEntry();
            }), 4);
        }

        // Choices come from what the measurement supports; the initial value is the workflow's
        // stored convert-to.
        convertToComboBox = new BreezeComboBoxInputField<>("Convert to",
                RtFramePredictor.ReferenceConvertTo.supported(this.measurement),
                workflow.getPixelExploreReferenceConvertTo(),
                referenceConvertTo -> {
                    // A new conversion changes pixel values, so cached measurements are cleared
                    // and the old selection is dropped before reloading.
                    workflow.setPixelExploreReferenceConvertTo(referenceConvertTo);
                    DataSetCache.clearMeasurements(this.measurement.getParent());
                    this.clearSelection();
                    this.reloadEntry();
                }, BreezeInputFieldHelper.Format.TwoRows);
        // Minimum and preferred sizes are both 120 by 26 so the combo keeps its width in the
        // two-row layout.
        convertToComboBox.getComboBox().setMinimumSize(new Dimension(120,26));
        convertToComboBox.getComboBox().setPreferredSize(new Dimension(120,26));
        
        segmentationPanel = new SegmentationPanel(BreezeInputFieldHelper.Format.TwoRows, clearCache -> {
            // The cache is cleared only when the callback asks for it; otherwise the entry is
            // reloaded from cached data.
            if (clearCache) {
                DataSetCache.clearMeasurements(this.measurement.getParent());
            }
            this.reloadEntry();
        });
        
        // Only Recorder places these controls in the Other section; addComponent adds the
        // segmentation panel and convert-to field to the main panel for every type.
        if (type.equals(PixelExploreType.Recorder)) {
            other.addComponentHorizontal(convertToComboBox);
            other.addComponentHorizontal(segmentationPanel.getSegmentationComboBox());
            other.addComponentHorizontal(segmentationPanel.getSegmentationIdComboBox());
        }
        
        if (type.equals(PixelExploreType.Normal)) {
            this.descriptor2DPanel = new Descriptor2DPanel(mainpanel);
            this.descriptorTabViewContainer = new TabViewContainer(mainpanel) {
                @Override
                public void updateSelected(ViewClass selected) {
                    // All tabs share one Descriptor2DPanel; the selected tab index tells it which
                    // descriptor or additional factor to draw.
                    descriptor2DPanel.setVariable(getSelectedTabIndex());
                    super.updateSelected(selected);
                }
            };
            rightContainer.addViewPanel(this.descriptorTabViewContainer, 1, 0, 1, 2);
            // Hidden until showEntry finds at least one descriptor.
            this.descriptorTabViewContainer.setVisible(false);
        }
        
        // Tab order is the max variance image (non-X-ray only), the image with argument 3, then
        // the image with argument 1.
        tabViewContainer = new TabViewContainer(mainpanel);

        if (!xRayData) {
            tabViewContainer.addTab(maxVarianceImage = new Contour2DPanel(mainpanel, matrixNames, referencePlot));
        }
        tabViewContainer.addTab(this.pvContour2D = new ImagePlotViewPanel(mainpanel, workflow, 3, referencePlot));
        tabViewContainer.addTab(new ImagePlotViewPanel(mainpanel, workflow, 1, referencePlot));
        
        rightContainer.addViewPanel(tabViewContainer, 2, 0, 1, 2);
        
        // Selects the first tab.
        tabViewContainer.setSelectedTab(0, 0);
    }

    @Override
    public Measurement getMeasurement() {
        return this.measurement;
    }

    @Override
    public List<RtModule> getTransformationModules() {
        return this.pretreatmentSectionPanel.getTransformationModules();
    }

    /**
     * Keeps only the workflow's segmentation-level descriptor nodes that are enabled, have a
     * thumbnail result and non-null analyse and factor, in their original order; returns an empty
     * list when none qualify.
     */
    public static List<DescriptorTreeNode> getDescriptors(final Workflow workflow) {
        List<DescriptorTreeNode> allNodes = workflow.getSegmentationLevelDescriptorNodes(false);
        List<DescriptorTreeNode> descriptors = new ArrayList<>();
        for (DescriptorTreeNode node : allNodes) {
            if (node.isEnabled() && node.hasThumbnailResult() && node.getAnalyse() != null &&
                    node.getFactor() != null) {
                descriptors.add(node);
            }
        }
        return descriptors;
    }
    
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        mainPanel.addRightButton(this.segmentationPanel);
        mainPanel.addRightButton(this.convertToComboBox);
    }
    
    @Override
    public WavelengthSettingsPanel getLeftSettingsPanel() {
        return this.leftSettingsPanel;
    }

    @Override
    public DefaultSettingsPanel getRightSettingsPanel(EntrySettingsPanel hidePanel) {
        return this.rightSettingsPanel;
    }

    /**
     * The left settings panel is kept and returned by getLeftSettingsPanel but is not shown.
     */
    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Reloads the currently stored measurement with no options.
     */
    public void reloadEntry() {
        this.showEntry(this.measurement, null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void showEntry(Object entry, Object options) {
        // When the entry has no workflow, descriptor and modelling visibility are left unchanged
        // but both containers still receive the entry.
        Workflow workflow = Workflow.getWorkflow(entry);
        if (workflow != null) {
            if (descriptorTabViewContainer != null) {
                // Tabs are rebuilt from scratch on every call so they never accumulate.
                descriptorTabViewContainer.removeTabs();
                if (workflow.getDescriptorExplorePixel()) {
                    List<DescriptorTreeNode> nodes = getDescriptors(workflow);
                    // Built in step with the tabs, one item per node followed by one per
                    // additional factor, so tab index i matches item i; node A with factors f1 and
                    // f2, then node B with none, gives tabs A, f1, f2, B at indices 0 to 3.
                    ArrayList<AdditionalFactor.AdditionalFactorNode> adNodes = new ArrayList<>();
                    for (DescriptorTreeNode node : nodes) {
                        adNodes.add(new AdditionalFactor.AdditionalFactorNode(node, null));
                        descriptorTabViewContainer.addTab(
                                node.getAliasOrNodeString(FunctionTreeNode.TextType.Table),
                                this.descriptor2DPanel);
                        List additionalFactors = node.getAdditionalFactors();
                        if (additionalFactors != null) {
                            for (Object o : additionalFactors) {
                                // The list is raw, so each element is cast to AdditionalFactor.
                                AdditionalFactor ad = (AdditionalFactor) o;
                                adNodes.add(new AdditionalFactor.AdditionalFactorNode(node, ad));
                                descriptorTabViewContainer.addTab(
                                        ad.getFactor().toString(),
                                        this.descriptor2DPanel);
                            }
                        }
                    }
                    descriptor2DPanel.setDescriptors(adNodes);
                    // Shown only when at least one descriptor exists; the first tab is then
                    // selected.
                    this.descriptorTabViewContainer.setVisible(!nodes.isEmpty());
                    if (descriptorTabViewContainer.isVisible()) {
                        this.descriptorTabViewContainer.setSelectedTab(0, 0);
                    }
                } else {
                    this.descriptorTabViewContainer.setVisible(false);
                }
                
            }
            
            if (this.xRayData) {
                // X-ray panels rebuild their own tabs from the workflow.
                this.xRayPanel.updateTabs(workflow);
            } else {
                // The workflow's modelling flag shows or hides the variance scatter, the density
                // button and the component and pretreatment sections together.
                boolean visible = workflow.getModellingExplorePixel();
                this.variancePlot.setVisible(visible);
                this.selectByDensityButton.setVisible(visible);
                this.componentSectionPanel.setVisible(visible);
                this.pretreatmentSectionPanel.setVisible(visible);
                
                if (visible) {
                    // The hasPanel check keeps the max variance tab from being inserted twice; on
                    // insertion the first tab is selected.
                    if (!tabViewContainer.hasPanel(maxVarianceImage)) {
                        tabViewContainer.insertTab("Max variance image", maxVarianceImage);
                        tabViewContainer.setSelectedTab(0, 0);
                    }
                } else {
                    if (tabViewContainer != null) {
                    	tabViewContainer.removeTab(maxVarianceImage);
                    }
                }
            }
        }
        
        // Every entry is passed on to both containers, whatever its type.
        this.leftContainer.showEntry(entry, options);
        this.rightContainer.showEntry(entry, options);

        // Only Measurement entries replace the stored measurement; other entries keep the previous
        // one.
        if (entry instanceof Measurement) {
            this.measurement = (Measurement) entry;
            
            if (this.spectralPanel != null) {
                // The title reflects the effective conversion and a " *pretreated" marker when
                // pixel-explore filters exist.
                this.spectralPanel.setTitle(getSpectralTitleCheckFiltered(
                        this.measurement, PretreatmentSectionPanel.PretreatmentSource.PixelExplore,
                        this.getActualConvertTo(this.measurement)));
                
                AbstractPlotLayout visualization = spectralPanel.getVisualization();
                if (visualization != null) {
                    ((QuickSpectralLayer) visualization.getLayer(1.0D)).clearAverageList(false);
                }
            }
            
            // Conversion only applies to measurements with references.
            this.convertToComboBox.setVisible(this.measurement.hasReferences());
            this.segmentationPanel.updateSegmentations(workflow);
        }

        // Waits until all panels have content; selectAll is requested only when the image panel
        // exists and the reference plot's original matrix reports getN() of 1.
        this.onContentReady(() -> {
            if (this.referencePlot != null) {
                AbstractDataMatrix matrix = this.referencePlot.getOriginalMatrix();
                this.clearSelection(this.pvContour2D != null
                        && matrix != null && matrix.getN() == 1);
            } else {
                this.clearSelection();
            }
        });
    }
    
    /**
     * Returns None when the measurement has no references, so a stale selection in the hidden
     * combo box is ignored.
     */
    private RtFramePredictor.ReferenceConvertTo getActualConvertTo(Measurement measurement) {
        if (measurement.hasReferences()) {
            return this.convertToComboBox.getSelectedItem();
        } else {
            return RtFramePredictor.ReferenceConvertTo.None;
        }
    }
    
    /**
     * Passing a null conversion makes the title come from the measurement's data format or
     * reference settings.
     */
    public static String getSpectralTitleCheckFiltered(Measurement measurement,
            PretreatmentSectionPanel.PretreatmentSource source) {
        return getSpectralTitleCheckFiltered(measurement, source, null);
    }
    
    /**
     * For the PixelExplore source the explore-pixel filter list is checked, otherwise the explore
     * filter list; a non-empty list turns title "T" into "T *pretreated". A null measurement
     * yields the unmarked title.
     */
    public static String getSpectralTitleCheckFiltered(Measurement measurement,
            PretreatmentSectionPanel.PretreatmentSource source,
            RtFramePredictor.ReferenceConvertTo referenceConvertTo) {
        String title = getSpectralTitle(measurement, source, referenceConvertTo);
        if (measurement != null) {
            Workflow workflow = measurement.getWorkflow();
            var moduleList = source.equals(PretreatmentSectionPanel.PretreatmentSource.PixelExplore) ?
                    workflow.getExplorePixelFilter() : workflow.getExploreFilter();
            if (!moduleList.isEmpty()) {
                title += " *pretreated";
            }
        }
        return title;
    }

    public static String getSpectralTitle(Measurement measurement) {
        return getSpectralTitle(measurement, PretreatmentSectionPanel.PretreatmentSource.Other, null);
    }


    /**
     * Takes the first that applies: an explicit conversion for the PixelExplore source, the
     * measurement's data format, then its reference settings when their reference type is in use,
     * and finally the None title. Only the PixelExplore source passes the workflow's stored
     * conversion to getRefSettings; other sources pass null.
     */
    public static String getSpectralTitle(Measurement measurement, PretreatmentSectionPanel.PretreatmentSource source,
                                          RtFramePredictor.ReferenceConvertTo referenceConvertTo) {
        boolean pixel = source.equals(PretreatmentSectionPanel.PretreatmentSource.PixelExplore);
        if (pixel && referenceConvertTo != null) {
            return referenceConvertTo.getPlotTitle(measurement);
        }
        if (measurement != null) {
            RtFramePredictor.ReferenceConvertTo convertTo = measurement.getDataFormat();
            if (convertTo != null) {
                return convertTo.getPlotTitle(measurement);
            }
            RtFramePredictor.RefSettings refSettings = measurement.getRefSettings(pixel ?
                    measurement.getWorkflow().getPixelExploreReferenceConvertTo() : null);
            if (refSettings.referenceType.using()) {
                return refSettings.convertTo.getPlotTitle(measurement);
            }
        }
        return RtFramePredictor.ReferenceConvertTo.None.getPlotTitle(measurement);
    }

    @Override
    public boolean contentReady() {
        // Ready only when both containers report ready.
        return this.leftContainer.contentReady() && this.rightContainer.contentReady();
    }
    
    protected final void clearSelection() {
    	clearSelection(false);
    }

    protected final void clearSelection(boolean selectAll) {

        // Does nothing unless both the reference plot and the image panel already have
        // visualizations.
        if ((this.referencePlot != null) && (this.referencePlot.getVisualization() != null)
                && (pvContour2D != null) && (pvContour2D.getVisualization() != null)) {
            // Runs later on the Swing event thread, after the current event finishes.
            SwingUtilities.invokeLater(() -> {
                this.referencePlot.getVisualization().clearSelection();
                this.pvContour2D.getVisualization().clearSelection();
                if (this.maxVarianceImage != null && this.maxVarianceImage.getVisualization() != null) {
                    this.maxVarianceImage.getVisualization().clearSelection();
                }
                if (spectralPanel != null) {
                    // Legends are refreshed after the selection is cleared.
                    spectralPanel.updateLegends();
                }
                if (selectAll) {
                    // Selecting all happens after clearing, so it is not undone by the clears
                    // above.
                    this.pvContour2D.selectAll();
                }
            });
        }
    }

    @Override
    public String getType() {
        // Identifier string returned for this view.
        return "PixelExplore";
    }

    /**
     * Normal adds descriptor tabs, Recordings limits the max variance image to the model matrix,
     * TestScan omits reduce controls, and Recorder puts convert-to and segmentation in the Other
     * section.
     */
    public enum PixelExploreType {
        Normal,
        Recordings,
        TestScan,
        Recorder
    }
}
