/*
 * Shows a measurement's thumbnail image in a Swing panel, with the measurement's sample outlines
 * drawn on top and coloured by the item chosen in the toolbar combo box, and lets the user zoom,
 * pan, select, move and save. setData records the measurement and selection and decides whether a
 * full reload is needed. reloadImage(boolean) starts a background thread that calls readImage,
 * which sets up the legend and the renderer's colouring and returns the picture; calculateScales
 * then fits that picture to the inner Renderer. The Renderer paints through the shared ZoomHandler
 * transform and turns mouse events into selection, rubber-band zoom, area capture or sample moves,
 * according to selectionMode. The fields measurement, image, origImage, scale and the renderer's
 * selected-sample list are read and written by the panel, the loader thread and the renderer.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.average.AveragePlotPanel;
import se.telsatia.breeze.common.util.average.AverageSpectralViewer;
import se.telsatia.breeze.common.util.average.FileAverageSpectrum;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailClassification;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailRgb;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.ResolutionDialog;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.spectral.ZoomAxis;

public class BasicPreviewPanel extends EntrySettingsPanel.SettingsSidePanel implements ZoomAxis.IZoomPanel {

    /**
     * Divider size handed to the legend split pane when it is constructed; it is public so that
     * other code can size the legend column to match.
     */
    public static final int legendDividerSize = 120;

    /**
     * Defaults used while no workflow is attached. Because they are static, the toggle callbacks
     * write them and every panel without a workflow in the same JVM shares them.
     */
    private static boolean
            BorderSelected = true,
            ShowBackground = true;
    /**
     * The measurement whose image and samples are shown. It is null after clearSelection, so the
     * next setData always counts as a change.
     */
    protected Measurement measurement;

    /**
     * The full-resolution picture from readImage. The scale, the popup actions and the screenshot
     * sizes are all computed from it.
     */
    protected BufferedImage origImage;
    /**
     * The picture that paintComponent draws; reloadImage(Measurement, Sample, boolean) sets it to
     * the same object as origImage.
     */
    protected Image image;
    /**
     * Factor from image pixels to renderer pixels at zoom level one. It is set by calculateScales,
     * and it is 1 when there is no image or the renderer has no size yet.
     */
    protected double scale = 1;

    /**
     * Text drawn in the middle of the renderer whenever no image is available, for example
     * "Loading image" or "No image available".
     */
    private String message = "";

    /**
     * One-unit stroke used for the base outline. It is also stroked around selectionArea to build
     * the selectionAreaBorderOnly ring.
     */
    private static final BasicStroke normalStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
    private final BreezeSplitPane.BreezeLegendSplitPane legendSplitPane = new BreezeSplitPane.BreezeLegendSplitPane(legendDividerSize);
    private final JPanel splitPaneLegend = new JPanel(new GridBagLayout());
    private final ZoomAxis.ZoomHandler zoomHandler = new ZoomAxis.ZoomHandler(this);
    private final Renderer renderer = new Renderer();
    private final ThumbnailComboBox thumbnailComboBox = new ThumbnailComboBox();
    protected final LegendPanel legend;

    private final PreviewValuePanel valuePanel = new PreviewValuePanel();
    /**
     * Starts true, so that combo-box and resize events fired during construction do not start
     * loads. setData sets it again for the length of its own work and clears it in a finally
     * block.
     */
    private boolean updating = true;
    private final VisualisationToolbar toolbar;
    /**
     * A negative level means "use the measurement's current level" in getSampleForCurrentLevel;
     * otherwise the level and the hash id together pick the sample set.
     */
    private int segmentationLevel = -1;
    private String segmentationHashId = null;
    /**
     * Built with a delay of 100 and an action that calls reloadImage(true), which also resets the
     * zoom. reloadImage() restarts this timer instead of loading directly.
     */
    private final SwingTimer updateImageTimer = new SwingTimer(100, e -> reloadImage(true));
    protected Workflow workflow;
    /**
     * Copied from the last measurement that was fully loaded, so that setData can detect edits to
     * the same measurement object.
     */
    private int changeIndex;
    private boolean showObjectBorder = BorderSelected;
    private boolean showBackground = ShowBackground;
    /**
     * Segmentation level of the last fully loaded measurement. Together with changeIndex it forces
     * a full reload when the level changes.
     */
    private int segLevel;
    private final BreezeToggleButton objectBorderButton;
    private final BreezeToggleButton showBackgroundButton;
    private Thumbnail thumbnail;
    private LegendCallback legendCallback;
    /**
     * Incremented once per load request and also used as the lock that lets only one load run at a
     * time; a thread whose number is no longer current skips its work.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();
    private AverageSpectralViewer spectralViewer;
    /**
     * Mode used for the left mouse button. Holding Shift overrides it with Selection for a single
     * press and release.
     */
    private SelectionMode selectionMode = SelectionMode.None;
    /**
     * Rectangle in image coordinates that is highlighted as a single pixel with corner marks. It
     * is reset when a new measurement loads.
     */
    private Rectangle interactionArea;
    private Shape selectionArea;
    /**
     * Outline ring of selectionArea, painted black over the translucent fill so that the selection
     * edge stays visible.
     */
    private Area selectionAreaBorderOnly;

    public enum SelectionMode {
        None,
        Selection,
        Add,
        Move,
        Zoom;

        /**
         * Modes in which a left press starts a rubber band; None and Move do not. mousePressed
         * starts a band even in those modes when Shift is held.
         */
        public boolean supportDrag() {
            return equals(Selection) || equals(Add) || equals(Zoom);
        }
    }

    /**
     * A preview not tied to a workflow yet.
     */
    public BasicPreviewPanel() {
        this(null);
    }

    /**
     * Builds the layout: the toolbar sits in row 0 across two columns, and the legend split pane
     * holding the renderer fills row 1. setWorkflow runs after the toggle buttons exist, because
     * it sets their state.
     */
    public BasicPreviewPanel(Workflow workflow) {
        super(new GridBagLayout());
        this.workflow = workflow;
        setMinimumSize(new Dimension(300, 200));
        setPreferredSize(new Dimension(300, 200));
        setForeground(Color.white);
        setBackground(BreezeTheme.getInstance().getPreviewPanelBackground());

        legendSplitPane.setLeftComponent(renderer);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        add(legendSplitPane, c);

        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridy = 0;
        c1.gridwidth = 2;
        c1.insets = new Insets(0, 0, 0, 0);
        add(toolbar = new VisualisationToolbar(null, thumbnailComboBox.getComboBox(), new VisualisationToolbar.ToolbarCallback() {
            @Override
            public void itemChanged(Object selectedItem) {
                // Ignored while updating is true, so that repopulating the combo box inside
                // setData or during construction does not start a second load.
                if (!updating)
                    reloadImage(false);
            }

            @Override
            public void blend(boolean selected) {
                reloadImage(false);
            }

            @Override
            public void legend(boolean selected) {
                showLegend(selected);
            }
        }), c1);
        // When a workflow is attached, the choice is saved to it; otherwise it goes into the
        // static default. Either way the local flag is updated and the image reloads while keeping
        // the current zoom.
        objectBorderButton = toolbar.addButton("Mark object borders", "objectborder", "Mark object borders",
                this.workflow != null ? this.workflow.getObjectBorder() : BorderSelected, select -> {
                    if (this.workflow != null) {
                        this.workflow.setObjectBorder(select);
                        this.workflow.save();
                    } else {
                        BorderSelected = select;
                    }
                    setShowObjectBorder(select);
                    reloadImage(false);
                });
        // Same pattern as the border toggle. Hiding the background changes what readImage returns,
        // so a reload is needed and a repaint would not be enough.
        showBackgroundButton = toolbar.addButton("Show background layer", "material/layers", "Show background layer",
                this.workflow != null ? this.workflow.getShowBackground() : ShowBackground, select -> {
                    if (this.workflow != null) {
                        this.workflow.setShowBackground(select);
                        this.workflow.save();
                    } else {
                        ShowBackground = select;
                    }
                    setShowBackground(select);
                    reloadImage(false);
                });
        // Builds a synthetic mouse-moved event 20 pixels from the renderer's right edge and 10
        // from its top, so the context menu opens near the top-right corner.
        toolbar.addButton(EntryMainHelper.createButton("Show more", "material/open_in_new", () -> {
            Point point = new Point(renderer.getWidth() - 20, 10);
            showPopup(new MouseEvent(renderer, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, point.x, point.y, 0, false));
        }));
        legendSplitPane.setLegend(splitPaneLegend);
        GridBagConstraints c2 = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
        c2.weightx = 1;
        c2.weighty = 1;
        c2.fill = GridBagConstraints.BOTH;
        splitPaneLegend.add(legend = new LegendPanel(this, legendCallback = new LegendCallback()), c2);
        // Clicking a category class in the legend keeps only the painted samples whose class index
        // matches. The index comes from the descriptor value when a node is given, otherwise from
        // the sample's factor value, and defaults to 0 when the value is missing. For example, a
        // value of 2.7 truncates to 2 and matches the class at index 2. Other factor types are
        // ignored.
        legend.setListener((node, factor, o) -> {
            if (factor instanceof CategoryFactor) {
                List<Sample> l = new ArrayList<>();
                CatClass catClass = (CatClass) o;
                int classIndex = ((CategoryFactor) factor).getClassIndex(catClass);
                for (Sample s : getSampleToPaint()) {
                    int index = 0;
                    if (node != null) {
                        index = (int) s.getDescriptorHolder().getDescriptorValue(node);
                    } else {
                        Float value = s.getSampleValues().getValue(factor);
                        if (value != null) {
                            index = value.intValue();
                        }
                    }
                    if (index == classIndex) {
                        l.add(s);
                    }
                }
                // The measurement is unchanged, so setData only repaints, or reloads when the
                // background is hidden, and then hands the filtered list to the selectSamples
                // hook.
                setData(measurement, l);
                selectSamples(l);
            }
        });
        setWorkflow(workflow);
        // A resize keeps the image fitted by recomputing the scale, unless a setData call is in
        // progress.
        renderer.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!updating)
                    calculateScaleAndPaint();
            }
        });
    }

    public void setSpectralViewer(AverageSpectralViewer spectralViewer) {
        this.spectralViewer = spectralViewer;
    }

    /**
     * A null workflow leaves the current one and the button states untouched. showEntry relies on
     * this when the entry has no workflow.
     */
    public void setWorkflow(Workflow workflow) {
        if (workflow != null) {
            this.workflow = workflow;
            thumbnailComboBox.populateThumbnailComboBox(workflow);
            objectBorderButton.setSelected(workflow.getObjectBorder());
            setShowObjectBorder(workflow.getObjectBorder());
            showBackgroundButton.setSelected(workflow.getShowBackground());
            setShowBackground(workflow.getShowBackground());
        }
    }

    public ZoomAxis.ZoomHandler getZoomHandler() {
        return zoomHandler;
    }

    public BreezeToggleButton getObjectBorderButton() {
        return objectBorderButton;
    }

    public void setShowObjectBorder(boolean showObjectBorder) {
        this.showObjectBorder = showObjectBorder;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    /**
     * Moves valuePanel between the legend column (row 1 of splitPaneLegend) and the bottom row of
     * this panel (row 2). Adding it to a new Swing container removes it from the old one.
     */
    public void showLegend(boolean visible) {
        legendSplitPane.showLegend(visible);
        if (visible) {
            splitPaneLegend.add(valuePanel, GridBagHelper.create(1, new Insets(0, 0, 0, 0)));
        } else {
            add(valuePanel, GridBagHelper.create(2, new Insets(0, 0, 0, 0)));
        }
        valuePanel.update(visible);
        revalidate();
        repaint();
    }

    /**
     * Lets the zoom handler bring its state up to date before the renderer repaints with it.
     */
    private void syncAndRepaint() {
        zoomHandler.sync();
        contentPaint();
    }

    public void contentPaint() {
        getRenderer().repaint();
    }

    public VisualisationToolbar getToolbar() {
        return toolbar;
    }

    public LegendCallback getLegendCallback() {
        return legendCallback;
    }

    /**
     * Hook for subclasses, called after mouse selection and after legend filtering; this class
     * does nothing with the list.
     */
    protected void selectSamples(List<Sample> l) {
    }

    public Color getBlurred() {
        return new Color(100, 100, 100, 100);
    }

    /**
     * Returning null means sample paths use the same coordinates as the image. A subclass that
     * returns a sample makes getGlobalPoint treat points as relative to that sample's bounding-box
     * origin.
     */
    protected Sample getSelectedSample() {
        return null;
    }

    /**
     * Example: image point (3,4) with a selected sample whose bounds start at (100,50) becomes
     * (103,54). Without a selected sample or path, the point is returned unchanged.
     */
    private Point2D getGlobalPoint(Point2D point2D) {
        Sample selectedSample = getSelectedSample();
        if (selectedSample != null) {
            Shape generalPath = selectedSample.getPath().getOrCreateGeneralPath();
            if (generalPath != null) {
                Rectangle2D bounds2D = generalPath.getBounds2D();
                return new Point2D.Double(point2D.getX() + bounds2D.getX(), point2D.getY() + bounds2D.getY());
            }
        }
        return point2D;
    }

    public void clearSelection() {
        clearSelection("Loading image");
    }

    /**
     * Drops the measurement, the selection and both images, so the renderer shows only this
     * message until the next setData.
     */
    public void clearSelection(String message) {
        this.message = message;
        measurement = null;
        renderer.selectedSamples.clear();
        clearImage();
        syncAndRepaint();
    }

    @Override
    public void showEntry(Object entry, Object root, boolean isParent) {
        setWorkflow(Workflow.getWorkflow(entry));
    }

    public void setData(Measurement measurement, List<Sample> samples) {
        setData(measurement, samples, false);
    }

    /**
     * A null measurement clears everything and shows "No measurement selected". Otherwise a full
     * reload with zoom reset happens when the measurement object, its change index or its
     * segmentation level differs. It also happens when the background is hidden, because readImage
     * then renders the picture from the first selected sample. If only the selection changed and
     * the background is shown, the image is kept: reloadNow reloads it without a zoom reset and
     * skips repopulating the combo box, and otherwise the panel only repaints.
     */
    public void setData(Measurement measurement, List<Sample> samples, boolean reloadNow) {
        if (measurement == null) {
            clearSelection("No measurement selected");
            return;
        }
        try {
            updating = true;
            renderer.setSelectedSamples(samples);
            // Refreshes the value panel for the renderer's origin, so that it does not keep
            // showing the previous measurement's value.
            renderer.setValue(new Point(0, 0));
            boolean huge = this.measurement != measurement || changeIndex != measurement.getChangeIndex() || segLevel != measurement.getSegmentationLevel();
            boolean loadThumbnails = true;
            if (!huge && showBackground) {
                if (reloadNow) {
                    loadThumbnails = false;
                    reloadImage(false);
                } else {
                    repaint();
                }
            } else {
                this.measurement = measurement;
                changeIndex = this.measurement.getChangeIndex();
                segLevel = this.measurement.getSegmentationLevel();
                interactionArea = null;
                selectionArea = null;
                // Resetting the interaction and selection shapes matters because they are in the
                // old image's coordinates.
                message = "Loading image";
                reloadImage(true);
            }
            if (loadThumbnails)
                thumbnailComboBox.populateThumbnailComboBox(measurement.getWorkflow());
            if (spectralViewer != null)
                spectralViewer.setMeasurement(measurement);
        } finally {
            updating = false;
        }
    }

    /**
     * Loads through the timer instead of directly; the legend callback uses this path.
     */
    public void reloadImage() {
        message = "Loading image";
        updateImageTimer.restart();
    }

    /**
     * New outlines can be drawn over the existing background. Without the background, the picture
     * depends on the first selected sample and has to be rendered again.
     */
    public void setSelectedSamples(List<Sample> l) {
        renderer.setSelectedSamples(l);
        if (showBackground)
            repaint();
        else
            reloadImage(false);
    }

    /**
     * Returns the renderer's live list, not a copy, so changes to it show up on the next repaint.
     */
    public List<Sample> getSelectedSamples() {
        return renderer.getSelectedSamples();
    }

    protected void reloadImage(boolean newImage) {
        // The generation is taken on the calling thread before the loader starts. Example:
        // requests 5 and 6 are both queued; whichever thread gets the lock, thread 5 finds the
        // counter at 6 and returns, clearing the zoom only if it was asked to. Both threads still
        // repaint.
        final int generation = loadGeneration.incrementAndGet();
        new BreezeThread(getClass().getSimpleName()) {
            @Override
            public void run() {
                // Loads run one at a time, and a load that a newer request has replaced is skipped,
                // so an older load can never finish last. The zoom reset it was asked for still
                // applies.
                synchronized (loadGeneration) {
                    if (generation != loadGeneration.get()) {
                        if (newImage)
                            renderer.clear();
                        return;
                    }
                    // Reads the measurement field and the first selected sample when the thread
                    // runs, not when the request was made, so the latest setData wins.
                    reloadImage(measurement, renderer.getFirstSelectedSample(), newImage);
                    if (isInterrupted())
                        clearImage();
                }
                repaint();
            }
        }.start();
    }

    /**
     * Loads synchronously on the calling thread; both the loader thread and the batch save use it.
     * A null image for a non-null measurement shows "No image available" and resets the combo
     * box's thumbnail on the event thread. Exceptions clear the image and are reported. The zoom
     * reset in finally runs even when loading fails.
     */
    protected void reloadImage(Measurement measurement, Sample selectedSample, boolean newMeasurement) {
        try {
            this.measurement = measurement;
            origImage = readImage(measurement, selectedSample, showBackground);
            if (origImage != null) {
                calculateScales();
                image = origImage;
            } else if (measurement != null) {
                clearImage();
                message = "No image available";
                SwingUtilities.invokeLater(() -> thumbnailComboBox.changeThumbnail(null, null));
            }
        } catch (Exception e) {
            clearImage();
            ErrorHandler.logAndReportException(e);
        } finally {
            if (newMeasurement)
                renderer.clear();
        }
    }

    private void calculateScaleAndPaint() {
        calculateScales();
        repaint();
    }

    /**
     * The overview panel inside the zoom handler keeps its own scale, so it is updated together
     * with the main one.
     */
    private void calculateScales() {
        scale = calculateScaleOnPanel(renderer);
        zoomHandler.getZoomOverviewPanel().calculateScale();
    }

    /**
     * Fits the image inside the panel by taking the smaller of the two ratios. Example: a 300x200
     * panel and a 599x299 image give 300/600 = 0.5 and 200/300 ≈ 0.67, so the scale is 0.5. The +1
     * leaves a small margin and prevents division by zero. With no image or a zero-size panel the
     * scale is 1.
     */
    private double calculateScaleOnPanel(JPanel panel) {
        double panelWidth = panel.getWidth();
        double panelHeight = panel.getHeight();
        if (origImage != null && panelWidth > 0 && panelHeight > 0) {
            double imageWidth = origImage.getWidth(null);
            double imageHeight = origImage.getHeight(null);
            double scaleWidth = panelWidth / (imageWidth + 1);
            double scaleHeight = panelHeight / (imageHeight + 1);
            return scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        }
        return 1;
    }

    private void clearImage() {
        origImage = null;
        image = null;
    }

    /**
     * Clears the thumbnail, the renderer colouring and the sample-drawing flag first, so no
     * setting from the previous item survives. A descriptor item either colours the sample
     * outlines by the descriptor ("object" items) or returns a rendered thumbnail directly. A
     * plain property or category factor colours the outlines. Any other item shows the plain image
     * without a legend. Every path that does not return early then falls back to the measurement's
     * thumbnail file, which is read as-is when the background is shown and otherwise rendered per
     * sample.
     */
    protected BufferedImage readImage(Measurement measurement, Sample sample, boolean showBackground) throws Exception {
        thumbnail = null;
        renderer.setFactorOrDescriptor(null, null);
        renderer.setDrawSamples(true);
        if (measurement == null) {
            return null;
        }
        Object selectedItem = thumbnailComboBox.getSelectedItem();
        boolean showLgBar = toolbar.isLegend();
        if (selectedItem instanceof ThumbnailComboBox.ThumbnailWithDescriptor) {
            ThumbnailComboBox.ThumbnailWithDescriptor tnwv = (ThumbnailComboBox.ThumbnailWithDescriptor) selectedItem;
            // The default limit configuration for the measurement's parent; it sets the value
            // ranges used by the legend and the rendered thumbnails.
            LimitConfiguration lc = measurement.getWorkflow().getVisualisationNode().getDefaultLimitNode(measurement.getParent());
            // The node is resolved for the given sample. Without one there is no image, and the
            // legend visibility is not updated on this path.
            DescriptorTreeNode descriptorNode = tnwv.getNode().getHierarchyNode(sample, true);
            if (descriptorNode == null)
                return null;
            legend.setTitle(tnwv.getLegendTitle(descriptorNode));
            if (tnwv.isObject()) {
                Factor factor = descriptorNode.getVisualizationFactor();
                MinMax minMax = null;
                // The legend and the colour range follow the factor type. Categories list their
                // included classes. Properties copy the factor's range under the limits. Any other
                // factor uses the descriptor's own range, and the node is passed to the legend.
                if (factor instanceof CategoryFactor) {
                    legend.setClassTypes(descriptorNode, (CategoryFactor) factor, tnwv.getIncluded(measurement, (CategoryFactor) factor));
                } else if (factor instanceof PropertyFactor) {
                    minMax = new MinMax(((PropertyFactor) factor).getMinMax(lc));
                    legend.setMinMax(measurement.getWorkflow(), (PropertyFactor) factor, lc, minMax, null);
                } else {
                    minMax = tnwv.getOrCreateMinMax(measurement.getWorkflow());
                    legend.setMinMax(measurement.getWorkflow(), null, null, minMax, tnwv.getNode());
                }
                // The renderer colours each sample through the descriptor's function result,
                // normalised by minMax when it is set.
                renderer.setFactorOrDescriptor(descriptorNode, minMax);
            } else {
                // Non-object descriptors produce a finished picture, so this branch returns it
                // directly and skips the thumbnail-file fallback.
                thumbnail = ThumbnailHelper.create(measurement, sample, descriptorNode, tnwv.getAdditionalFactor(), false, showBackground);
                if (thumbnail != null) {
                    BufferedImage img = null;
                    ThumbnailProperty tp = null;
                    if (thumbnail instanceof ThumbnailProperty) {
                        tp = (ThumbnailProperty) thumbnail;
                        img = tp.render(lc);
                        legend.setMinMax(measurement.getWorkflow(), tp.getFactor(), lc, new MinMax(tp.getMinMax(lc)), tnwv.getNode());
                    } else if (thumbnail instanceof ThumbnailClassification) {
                        ThumbnailClassification tc = (ThumbnailClassification) thumbnail;
                        // Blending has to be set before render, because the classification image
                        // is produced with the toolbar's current blend state.
                        tc.setBlending(toolbar.isBlend());
                        img = thumbnail.render(lc);
                        legend.setClassTypes(descriptorNode, tc.getFactor(), tc.getIncluded());
                    } else if (thumbnail instanceof ThumbnailRgb) {
                        ThumbnailRgb rgb = (ThumbnailRgb) thumbnail;
                        img = thumbnail.render(lc);
                        legend.setClassTypes(descriptorNode, rgb.getFactor(), null);
                    } else {
                        img = thumbnail.render(lc);
                        // Unknown thumbnail kinds have no legend data, so the sample outlines and
                        // the legend bar are both turned off.
                        renderer.setDrawSamples(false);
                        showLgBar = false;
                    }
                    legend.repaint();
                    final boolean thumbnailLegendVisible = showLgBar;
                    // readImage runs on the loader thread, so the layout change is queued for the
                    // Swing event thread.
                    SwingUtilities.invokeLater(() -> showLegend(thumbnailLegendVisible));
                    return img;
                }
            }
        } else if (selectedItem instanceof PropertyFactor) {
            PropertyFactor factor = (PropertyFactor) selectedItem;
            legend.setTitle(factor.getName());
            legend.setMinMax(measurement.getWorkflow(), factor, null, factor.getMinMax(), null);
            renderer.setFactorOrDescriptor(factor, null);
        } else if (selectedItem instanceof CategoryFactor) {
            CategoryFactor factor = (CategoryFactor) selectedItem;
            legend.setTitle(factor.getName());
            legend.setClassTypes(null, factor, factor.getIncluded(measurement));
            renderer.setFactorOrDescriptor(factor, null);
        } else {
            showLgBar = false;
        }
        final boolean legendVisible = showLgBar;
        SwingUtilities.invokeLater(() -> showLegend(legendVisible));
        if (measurement != null) {
            // Falls back to the measurement's stored thumbnail file; if the file is missing, the
            // method returns null.
            File file = measurement.getThumbnailFile();
            if (file.exists()) {
                if (showBackground)
                    return readImage(file);
                else
                    return new ThumbnailSample(file, measurement, sample, false).render(null);
            }
        }
        return null;
    }

    /**
     * Goes through the shared thumbnail manager instance 0; subclasses can override it to read
     * images another way.
     */
    protected BufferedImage readImage(File file) throws IOException {
        return ThumbnailManager.getInstance(0).getImage(file);
    }

    public Image getImage() {
        return image;
    }

    public Image getOrigImage() {
        return origImage;
    }

    public double getScale() {
        return scale;
    }

    public void setSegmentationLevel(int level, String hashId) {
        this.segmentationLevel = level;
        this.segmentationHashId = hashId;
    }

    /**
     * With no measurement, an empty mutable list is returned instead of null, so the paint and
     * selection loops need no null checks.
     */
    public List<Sample> getSampleForCurrentLevel() {
        if (measurement != null) {
            if (segmentationLevel < 0)
                return measurement.getSamplesForCurrentLevel();
            return measurement.getSamples(new SegmentationIdentifier(segmentationLevel, segmentationHashId));
        }
        return new ArrayList<>();
    }

    public final List<Sample> getSampleToPaint() {
        return getSampleToPaint(false);
    }

    /**
     * The base class ignores clean and paints the whole current level; subclasses can narrow the
     * set. setValue asks with clean set to true.
     */
    public List<Sample> getSampleToPaint(boolean clean) {
        return getSampleForCurrentLevel();
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public LegendPanel getLegend() {
        return legend;
    }

    /**
     * The menu is only offered when both a measurement and an image exist, because every action
     * needs origImage. "Save all images" appears only when hasMultiple is true. The callback can
     * add its own items, and the menu is shown only if resize() reports success.
     */
    protected void showPopupInternal(MouseEvent e, BreezeFrame frame, BreezeContextMenu.PopupCallback callback) {
        if (measurement != null && origImage != null) {
            BreezeContextMenu popupMenu = new BreezeContextMenu(frame, Color.red);
            popupMenu.addButtonCloseClick("Save image as...", () -> saveSelectedImages(null));
            List<Object> selectedEntries = getSelectedEntries();
            if (hasMultiple(selectedEntries)) {
                popupMenu.addButtonCloseClick("Save all images", () -> saveSelectedImages(selectedEntries));
            }
            popupMenu.addButtonCloseClick("Print image", this::printImage);
            popupMenu.addButtonCloseClick("Copy to clipboard", () -> {
                PlotPopupMenu.copyToClipboard(new MeasurementSaveCallback(), origImage.getWidth(), origImage.getHeight(), true);
            });
            if (callback != null) {
                callback.addCustom(popupMenu);
            }
            if (popupMenu.resize()) {
                frame.addPage(popupMenu);
                popupMenu.setPositionLater(e);
            }
        }
    }

    private void printImage() {
        // If a customization image exists in the workspace's customize path, it is combined below
        // the preview, scaled to fit, before printing. A read failure is rethrown unchecked.
        File file = new File(WorkspaceManager.getInstance().getWorkspace().getCustomizePath(), "FaceScanner.png");
        if (file.exists()) {
            try {
                PlotPopupMenu.printImage(ImageHelper.combineImagesVerticallyWithScaling(origImage, ImageIO.read(file)));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            PlotPopupMenu.printImage(origImage);
        }
    }

    /**
     * Example: a single sample gives false, a list starting with a Workflow or Group gives true,
     * and any two entries give true. Null or empty gives false.
     */
    private boolean hasMultiple(List<Object> selectedEntries) {
        if (selectedEntries != null && selectedEntries.size() > 0) {
            Object firstItem = selectedEntries.get(0);
            return (firstItem instanceof Workflow || firstItem instanceof Group || selectedEntries.size() > 1);
        }
        return false;
    }

    protected List<Object> getSelectedEntries() {
        return null;
    }

    /**
     * With null entries, a single save dialog opens, named after the measurement and the current
     * combo item. Otherwise the user picks a folder and a resolution, and a cancellable progress
     * action loads each measurement synchronously with a zoom reset. Each one is saved as
     * "<name>.png", and setData then restores the previous measurement and selection. The shared
     * fields are overwritten during the batch.
     */
    private void saveSelectedImages(List<Object> entries) {
        BreezeFrame frame = BreezeFrame.getInstance();
        if (entries != null) {
            jopensaveDialog dialog = new jopensaveDialog("Choose folder to save images", frame);
            dialog.setDialogType(1);
            dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            ResolutionDialog.ResolutionPanel panel = new ResolutionDialog.ResolutionPanel(0, 0);
            dialog.setPreview(panel, false);
            if (dialog.saveshow()) {
                BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                    @Override
                    public void runAction() {
                        Measurement current = measurement;
                        List<Sample> selectedSamples = getSelectedSamples();
                        File selectedFile = dialog.getSelectedFile();
                        for (Measurement m : Measurement.getMeasurements(entries)) {
                            setInfoText("Saving image: " + m.getName());
                            reloadImage(m, null, true);
                            saveImage(new File(selectedFile, m.getName() + ".png"), panel.getResolution(), panel.isIncludeSelection());
                        }
                        setData(current, selectedSamples);
                    }
                }, "Saving images");
            }
        } else {
            PlotPopupMenu.showSaveDialog(frame, measurement.getName() + "_" + getThumbnailComboBox().getSelectedItem().toString(), false,
                    origImage.getWidth(), origImage.getHeight(), true, new MeasurementSaveCallback());
        }
    }

    /**
     * res multiplies the image size. Example: a 1000x800 image at res 2 gives a 2000x1600
     * screenshot. includeSelection becomes paint's settings flag, which controls the selection
     * highlights.
     */
    private void saveImage(File file, int res, boolean includeSelection) {
        if (origImage != null) {
            BufferedImage image = new MeasurementSaveCallback().makeBufferedImageScreenShot(origImage.getWidth() * res, origImage.getHeight() * res, includeSelection);
            PlotPopupMenu.save(image, file, "png");
        }
    }

    public void zoomTo(Rectangle rect) {
        renderer.zoomTo(rect);
    }

    /**
     * Resets the zoom to show the whole image.
     */
    public void zoomAll() {
        renderer.clear();
    }

    public void panSamples(Point point) {
        renderer.panSamples(point);
    }

    protected Object getSelectedItem() {
        return thumbnailComboBox.getSelectedItem();
    }

    public void interact(Rectangle rectangle) {
        interactionArea = rectangle;
        repaint();
    }

    /**
     * Stroking the shape with normalStroke and subtracting its interior leaves only the outer half
     * of the stroke. A null shape removes both the fill and the ring.
     */
    public void selectionArea(Shape selectionArea) {
        this.selectionArea = selectionArea;
        if (this.selectionArea != null) {
            selectionAreaBorderOnly = new Area(normalStroke.createStrokedShape(selectionArea));
            selectionAreaBorderOnly.subtract(new Area(selectionArea));
        } else
            selectionAreaBorderOnly = null;
        repaint();
    }

    public Shape getSelectionArea() {
        return selectionArea;
    }

    /**
     * Replaces the current selection with the area built from selectionArea, which is added
     * asynchronously through addSampleArea.
     */
    public void addAreaFromSelection() {
        Renderer renderer = getRenderer();
        renderer.selectedSamples.clear();
        renderer.addSampleArea(getSampleToPaint(), selectionArea, true);
    }

    /**
     * Called from the Renderer constructor, which runs while this class's fields are initialised
     * and before a subclass's own fields are set. An override must therefore not depend on
     * subclass fields.
     */
    public List<Sample> createSelectedSampleList() {
        return new ArrayList<>();
    }

    /**
     * Canvas with a null layout that holds the zoom overview panel. It converts between screen
     * points, image points and global sample coordinates, and draws everything.
     */
    public class Renderer extends JPanel {
        /**
         * Owned by the renderer and created once; setSelectedSamples refills it rather than
         * replacing it.
         */
        private final List<Sample> selectedSamples;
        private Object factorOrDescriptor = null;
        private boolean drawSamples = true;
        /**
         * Last screen point of a middle-button pan; null when no pan is active.
         */
        private Point2D panStartPoint;
        private final int[][] colorIndex;
        private MinMax resultMinMax;
        /**
         * Width over height of the last painted image. zoomTo uses it and it stays 0 until the
         * first paint with an image.
         */
        private double ratio;
        /**
         * Last image point during a sample move; non-null means a move is in progress.
         */
        private Point2D panSamples;
        private AbstractRubberband rubberBand = new RubberbandRectangle(this);
        private final Color interactionColor = Color.yellow;
        private final Color selectionColor = PerfectSpread.createTransparentColor(Color.yellow, 150);

        public Renderer() {
            super(null);
            selectedSamples = createSelectedSampleList();
            add(zoomHandler.getZoomOverviewPanel());
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // During a move, each selected sample's path is shifted by the previous point
                    // minus the current one; for example, going from (10,10) to (12,10) calls
                    // pan(-2, 0). Otherwise the cursor and value panel follow the mouse. A live
                    // spectrum is requested for a 1x1 rectangle under the pointer only when it
                    // falls inside the measurement bounds.
                    if (measurement == null)
                        return;
                    if (panSamples != null) {
                        Point2D point = getPointOnImage(e.getPoint());
                        for (Sample s : selectedSamples) {
                            s.getSamplePath().pan(panSamples.getX() - point.getX(), panSamples.getY() - point.getY());
                        }
                        if (spectralViewer != null) {
                            spectralViewer.update(BreezeProgressImpl.createEmpty(), measurement, selectedSamples);
                        }
                        panSamples = point;
                        syncAndRepaint();
                    } else {
                        setCursorFromPoint(e.getPoint());
                        setValue(e.getPoint());
                    }
                    if (spectralViewer != null && spectralViewer.showLiveSpectrum() && measurement.hasData()) {
                        Point2D point = renderer.getPointOnImage(e.getPoint());
                        Rectangle rect = new Rectangle((int) point.getX(), (int) point.getY(), 1, 1);
                        if (rect.intersects(measurement.getBounds())) {
                            spectralViewer.getting(measurement, rect, fs -> spectralViewer.liveSpectrum(null, rect.x, rect.y, fs));
                        }
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    // Middle-button panning passes the previous and current screen points to the
                    // zoom handler, then advances the start point so that each drag step is
                    // incremental.
                    if (panStartPoint != null) {
                        Point sp = e.getPoint();
                        zoomHandler.pan(panStartPoint.getX(), sp.x, panStartPoint.getY(), sp.y);
                        panStartPoint = sp;
                        repaint();
                    }
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Shift forces Selection mode. Unless Ctrl is held or the mode is Move, the
                    // selection is cleared first. A rubber band either zooms to its global bounds,
                    // captures an area for the spectral viewer in Add mode, or collects samples it
                    // overlaps. Without a band, the click picks the sample under the pointer.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        SelectionMode selectionMode = e.isShiftDown() ? SelectionMode.Selection : BasicPreviewPanel.this.selectionMode;
                        if (!e.isControlDown() && !selectionMode.equals(SelectionMode.Move))
                            selectedSamples.clear();
                        ArrayList<Sample> samples = new ArrayList<>();
                        List<Sample> sampleToPaint = getSampleToPaint();
                        if (rubberBand.isActive()) {
                            Function<Point2D, Point2D> function = p -> getGlobalPoint(getPointOnImage(p));
                            boolean zoom = selectionMode.equals(SelectionMode.Zoom);
                            Shape rect = rubberBand.getShape(!zoom);
                            if (zoom) {
                                Shape convertedShape = PreviewHelper.convertShapeToGlobal(rect, function);
                                zoomTo(convertedShape.getBounds());
                            } else if (spectralViewer != null && selectionMode.equals(SelectionMode.Add)) {
                                Sample sample = getSampleAtPoint(sampleToPaint, e.getPoint());
                                // A band of 1x1 means a plain click, so the clicked sample is
                                // taken whole. A larger shape is clipped to the samples and turned
                                // into an area, unless a spectrum fetch is already running.
                                if (sample != null && rect.getBounds().width == 1 && rect.getBounds().height == 1)
                                    samples.add(sample);
                                else if (!FileAverageSpectrum.gettingSpectrum) {
                                    Shape convertedShape = PreviewHelper.convertShapeToGlobal(rect, function);
                                    Shape clip = PreviewHelper.clipToSamples(getSampleForCurrentLevel(), convertedShape);
                                    if (clip != null)
                                        addSampleArea(sampleToPaint, clip, !e.isControlDown());
                                    else
                                        FileAverageSpectrum.gettingSpectrum = false;
                                }
                            } else {
                                addSampleInsideRect(sampleToPaint, rect, samples);
                            }
                            rubberBand.setActive(false);
                        } else {
                            Sample sample = getSampleAtPoint(sampleToPaint, e.getPoint());
                            if (sample != null)
                                samples.add(sample);
                        }
                        // With Ctrl held, already-selected samples are removed and new ones added,
                        // which toggles them; without Ctrl, samples are only added and duplicates
                        // are skipped.
                        for (Sample s : samples) {
                            boolean contains = selectedSamples.contains(s);
                            if (e.isControlDown() && contains) {
                                selectedSamples.remove(s);
                            } else if (!contains) {
                                selectedSamples.add(s);
                            }
                        }
                        selectSamples(selectedSamples);
                        syncAndRepaint();
                    }
                    if (panStartPoint != null) {
                        setCursorFromPoint(e.getPoint());
                        panStartPoint = null;
                    }
                    if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
                        BasicPreviewPanel.this.showPopup(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // A middle press starts a view pan. A left press in a drag mode, or with
                    // Shift, activates the rubber band. In Move mode, one press picks up the
                    // sample under the pointer and mouseMoved carries it; the next press drops it
                    // and saves the measurement.
                    SelectionMode selectionMode = e.isShiftDown() ? SelectionMode.Selection : BasicPreviewPanel.this.selectionMode;
                    if (SwingUtilities.isMiddleMouseButton(e)) {
                        panStartPoint = e.getPoint();
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    } else {
                        if (SwingUtilities.isLeftMouseButton(e) && (selectionMode.supportDrag() || e.isShiftDown()))
                            rubberBand.setActive(true);
                        panStartPoint = null;
                    }
                    if (panSamples != null) {
                        setCursorFromPoint(e.getPoint());
                        panSamples = null;
                        measurement.save();
                    } else if (selectionMode.equals(SelectionMode.Move)) {
                        selectedSamples.clear();
                        panSamples(e.getPoint());
                    }
                    if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
                        BasicPreviewPanel.this.showPopup(e);
                    }
                }
            });
            // Example: a scroll amount of 3 with rotation -1 gives -3 steps, centred on the image
            // point under the pointer. Nothing happens before an image is loaded.
            addMouseWheelListener(e -> {
                int amount = e.getScrollAmount() * e.getWheelRotation();
                if (image != null && scale > 0) {
                    Point2D point = getPointOnImage(e.getPoint());
                    zoomHandler.zoom(point.getX(), point.getY(), amount);
                }
            });
            // Lookup table from the configured colour scale, used to colour property values.
            colorIndex = BreezeProperties.getInstance().getColorScale().create().createColorIndex();
            // Replaces the rectangle band made in the field initialiser with one created through
            // the factory, using 5 as its parameter.
            setSelectionTool(AbstractRubberband.RubberType.Rectangle);
        }

        /**
         * Builds sample areas from the shape's border points and the computed area. The callback
         * runs when the spectral viewer's update finishes, and it keeps only areas with an average
         * profile. Those areas go both into the given paint list and into the selection, after
         * which the viewer redraws and the panel repaints.
         */
        public void addSampleArea(List<Sample> sampleToPaint, Shape convertedShape, boolean includePrevious) {
            ArrayList<Sample> sampleArea = new ArrayList<>();
            List shapeBorderPointsArray = PreviewHelper.getShapeBorderPointsArray(convertedShape);
            new AverageSpectralViewer.SampleAreaInputPanel(spectralViewer, PreviewHelper.computeArea(convertedShape)).addAreas(sampleArea, measurement, shapeBorderPointsArray,
                    () -> spectralViewer.update(measurement, sampleArea, fs -> {
                        for (Sample s : sampleArea) {
                            if (s.getSamplePath().getAverageProfile() != null) {
                                sampleToPaint.add(s);
                                selectedSamples.add(s);
                            }
                        }
                        spectralViewer.drawSamples();
                        syncAndRepaint();
                    }), includePrevious);
        }

        /**
         * Converts the screen point to global coordinates, finds the first sample containing it,
         * and shows the measurement value there for the current combo item.
         */
        private void setValue(Point point) {
            List<Sample> samples = getSampleToPaint(true);
            if (samples != null) {
                Point2D p = getGlobalPoint(getPointOnImage(point));
                Sample sample = getSampleAtGlobalPoint(samples, p);
                valuePanel.setValue(measurement, p, sample, getSelectedItem());
            }
        }

        public void setSelectionTool(AbstractRubberband.RubberType selectionTool) {
            rubberBand = AbstractRubberband.createRubberband(selectionTool, 5, this);
        }

        public void setSelectionMode(SelectionMode selectionMode) {
            BasicPreviewPanel.this.selectionMode = selectionMode;
        }

        /**
         * Widens the rectangle around its centre to the image aspect ratio, then adds a 10%
         * margin. Example: with ratio 2 and a 50x50 rect, thisRatio 1 gives height 50/0.5 = 100,
         * so x moves by -25 and width becomes 100, for a 100x50 rect. A 100x10 rect instead gets
         * height 50, with y moved by -20. The caller's rectangle is changed in place.
         */
        public void zoomTo(Rectangle rect) {
            if (rect.width == 0 || rect.height == 0) {
                return;
            }
            double thisRatio = (double) rect.width / (double) rect.height;
            if (thisRatio > ratio) {
                double thisHeight = (ratio / thisRatio);
                double width = rect.height / thisHeight;
                rect.y += (int) (rect.height - width) / 2;
                rect.height = (int) width;
            } else {
                double thisWidth = thisRatio / ratio;
                double height = rect.width / thisWidth;
                rect.x += (int) (rect.width - height) / 2;
                rect.width = (int) height;
            }
            double extraWidth = rect.width * .1;
            double extraHeight = rect.height * .1;
            zoomHandler.zoomTo(rect, extraWidth, extraHeight);
        }

        /**
         * Shows a hand cursor over any paintable sample, so the user can see what a click would
         * select.
         */
        private void setCursorFromPoint(Point p) {
            List<Sample> samples = getSampleToPaint();
            if (samples != null) {
                if (getSampleAtPoint(samples, p) != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        }

        public void clear() {
            zoomHandler.clear();
        }

        /**
         * Starts a sample move from the given screen point and adds the sample under it to the
         * selection. The actual shifting happens in mouseMoved.
         */
        public void panSamples(Point point) {
            panSamples = getPointOnImage(point);
            Sample sample = getSampleAtPoint(getSampleToPaint(), point);
            if (sample != null && !selectedSamples.contains(sample)) {
                selectedSamples.add(sample);
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }

        /**
         * Removes the centring offset and then lets the zoom handler map the point into image
         * pixels. Example: a 400-wide renderer with a 300-wide image at scale 1 has an offset of
         * 50, so screen x 60 becomes 10 before zoom mapping. With no image, the point is returned
         * unchanged.
         */
        public Point2D getPointOnImage(Point2D point) {
            Image img = image;
            if (img != null) {
                double x = getWidth() / 2. - img.getWidth(null) * scale / 2;
                double y = getHeight() / 2. - img.getHeight(null) * scale / 2;
                return zoomHandler.getPoint(point.getX() - x, point.getY() - y);
            }
            return point;
        }

        private Sample getSampleAtPoint(List<Sample> samples, Point2D p) {
            if (samples != null) {
                return getSampleAtGlobalPoint(samples, getGlobalPoint(getPointOnImage(p)));
            }
            return null;
        }

        /**
         * Returns the first sample in list order whose path contains the point, so where samples
         * overlap, the earlier one wins.
         */
        private static Sample getSampleAtGlobalPoint(List<Sample> samples, Point2D p) {
            for (Sample s : samples) {
                Shape path = s.getPath().getOrCreateGeneralPath();
                if (path != null && path.contains(p)) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Any overlap between a sample path and the rectangle is enough; the sample does not have
         * to lie fully inside.
         */
        private void addSampleInsideRect(List<Sample> samples, Shape rect, List<Sample> sampleList) {
            if (samples != null) {
                Shape convertedShape = PreviewHelper.convertShapeToGlobal(rect, p -> getGlobalPoint(getPointOnImage(p)));
                Area area = new Area(convertedShape);
                for (Sample s : samples) {
                    Shape path = s.getPath().getOrCreateGeneralPath();
                    if (path != null) {
                        Area area1 = new Area(path);
                        area1.intersect(area);
                        if (!area1.isEmpty()) {
                            sampleList.add(s);
                        }
                    }
                }
            }
        }

        /**
         * The loader thread uses this sample for descriptor lookup and per-sample rendering; null
         * when nothing is selected.
         */
        public Sample getFirstSelectedSample() {
            List<Sample> list = this.selectedSamples;
            if (list.isEmpty()) {
                return null;
            }
            return list.getFirst();
        }

        /**
         * Copies the elements into the renderer-owned list, keeping the same list object that
         * getSelectedSamples returns.
         */
        public void setSelectedSamples(List<Sample> l) {
            selectedSamples.clear();
            selectedSamples.addAll(l);
        }

        public List<Sample> getSelectedSamples() {
            return selectedSamples;
        }

        public void setDrawSamples(boolean drawSamples) {
            this.drawSamples = drawSamples;
        }

        @Override
        public void paintComponent(Graphics g) {
            // paint changes the transform and the stroke, so both are saved here and restored
            // afterwards for the rest of Swing's painting.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform back = g2.getTransform();
            Stroke bstroke = g2.getStroke();
            paint(g, getWidth(), getHeight(), image, scale, true);
            g2.setTransform(back);
            g2.setStroke(bstroke);
        }

        /**
         * Shared by the screen and by screenshots; settings false leaves out the selection
         * highlights. The image is centred and drawn through the zoom axes. The graphics are then
         * translated and scaled so that sample paths, in image coordinates, line up with the
         * pixels. Strokes and fonts are divided by the zoom factor to keep them the same size on
         * screen; for example, a factor of 4 gives a 0.125-unit outline and a font size of 5.
         */
        public void paint(Graphics g, int width, int height, Image img, double realScale, boolean settings) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            BreezeTheme theme = BreezeTheme.getInstance();
            g2.setColor(theme.getPreviewPanelBackground());
            g2.fillRect(0, 0, width, height);
            if (img != null && realScale > 0) {
                int imgWidth = img.getWidth(null);
                int imgHeight = img.getHeight(null);
                ratio = (double) imgWidth / (double) imgHeight;
                zoomHandler.setSize(0, imgWidth, 0, imgHeight, realScale);
                ZoomAxis zoomX = zoomHandler.getXZoom();
                ZoomAxis zoomY = zoomHandler.getYZoom();
                int x = (int) (width / 2. - imgWidth * realScale / 2);
                int y = (int) (height / 2. - imgHeight * realScale / 2);
                g2.drawImage(img, zoomX.min(x), zoomY.min(y), zoomX.max(), zoomY.max(), null);
                double factor = zoomX.relative();
                int fontSize = (int) (20.0 / factor);
                g2.setFont(new Font("Dialog", Font.PLAIN, fontSize));
                FontMetrics fontMetrics = g2.getFontMetrics();
                if (drawSamples && measurement != null) {
                    g2.setStroke(normalStroke);
                    g2.setColor(new Color(100, 100, 100, 150));
                    g2.setStroke(new BasicStroke((float) Math.max(0.0001, .5 / factor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f));
                    g2.translate(x, y);
                    g2.scale(zoomX.relative(), zoomY.relative());
                    g2.translate(-zoomX.min, -zoomY.min);

                    // With a spectral viewer, every sample of the current level is drawn first
                    // without dimming, and the paint list is then drawn over it.
                    if (spectralViewer != null) {
                        drawSamples(g2, fontMetrics, getSampleForCurrentLevel(), false, showObjectBorder);
                        drawSamples(g2, fontMetrics, getSampleToPaint(), settings && hasSelectedSamples(), showObjectBorder);
                    } else
                        drawSamples(g2, fontMetrics, getSampleToPaint(), settings && hasSelectedSamples(), showObjectBorder);

                    // Selected samples get a yellow outline. Samples no larger than 5x5 also get
                    // white corner marks, so they stay visible at low zoom.
                    if (settings) {
                        for (Sample s : selectedSamples) {
                            if (s != null) {
                                Shape shape = s.getPath().getOrCreateGeneralPath();
                                if (shape != null) {
                                    g2.setColor(getDrawColor(s, shape, true));
                                    g2.draw(shape);
                                }
                            }
                        }
                        g2.setStroke(new BasicStroke((float) (1.0 / factor), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f));
                        g2.setColor(Color.white);
                        for (Sample s : selectedSamples) {
                            if (s != null) {
                                Shape shape = s.getPath().getOrCreateGeneralPath();
                                if (shape != null) {
                                    Rectangle bounds = shape.getBounds();
                                    if (bounds.width <= 5 && bounds.height <= 5) {
                                        drawSmallRect(g2, bounds);
                                    }
                                }
                            }
                        }
                    }

                    // The interaction pixel is filled and framed with corner marks in the same
                    // yellow.
                    if (interactionArea != null) {
                        g2.setColor(interactionColor);
                        g2.fillRect(interactionArea.x, interactionArea.y, 1, 1);
                        drawSmallRect(g2, interactionArea);
                    }
                    if (selectionArea != null) {
                        g2.setColor(selectionColor);
                        g2.fill(selectionArea);
                        g2.setColor(Color.black);
                        g2.fill(selectionAreaBorderOnly);
                    }
                }
            } else {
                // With no image, only the status message is drawn, centred with the metrics of an
                // 18-point font.
                g2.setColor(theme.getLabelForeground());
                g2.setFont(new Font("Tahoma", Font.PLAIN, 18));
                FontMetrics fontMetrics = g2.getFontMetrics();
                g2.drawString(message, width / 2 - fontMetrics.stringWidth(message) / 2, height / 2 - fontMetrics.getHeight() / 2);
            }
        }

        /**
         * Grows the bounds by 5 on every side and draws an L of length 2 at each corner. Example:
         * bounds (10,10,3,3) become (5,5,13,13), with corners at 5 and 18.
         */
        private void drawSmallRect(Graphics2D g2, Rectangle bounds) {
            Rectangle bounds1 = new Rectangle(bounds.x - 5, bounds.y - 5, bounds.width + 10, bounds.height + 10);
            int x1 = bounds1.x + bounds1.width;
            int y1 = bounds1.y + bounds1.height;
            int size = (int) Math.ceil(2);
            g2.drawLine(bounds1.x, bounds1.y, bounds1.x + size, bounds1.y);
            g2.drawLine(bounds1.x, bounds1.y, bounds1.x, bounds1.y + size);
            g2.drawLine(x1, bounds1.y, x1 - size, bounds1.y);
            g2.drawLine(x1, bounds1.y, x1, bounds1.y + size);
            g2.drawLine(bounds1.x, y1, bounds1.x + size, y1);
            g2.drawLine(bounds1.x, y1, bounds1.x, y1 - size);
            g2.drawLine(x1, y1, x1 - size, y1);
            g2.drawLine(x1, y1, x1, y1 - size);
        }

        /**
         * Fills each sample with its factor colour, at alpha 150 when blending or a spectral
         * viewer is active. When marking is on and a selection exists, unselected samples are
         * dimmed with the grey blur colour before their outline is drawn.
         */
        private void drawSamples(Graphics2D g2, FontMetrics fontMetrics, List<Sample> samples, boolean settings, boolean mark) {
            HashSet<Sample> hashSet = new HashSet<>(selectedSamples);
            boolean alpha = spectralViewer != null || toolbar.isBlend();
            Color blurred = getBlurred();
            for (Sample s : samples) {
                boolean contains = hashSet.contains(s);
                boolean select = settings && contains;
                Shape shape = s.getPath().getOrCreateGeneralPath();
                if (shape != null) {
                    Color fillColor = getFillColor(s);
                    if (fillColor != null) {
                        if (alpha) {
                            g2.setColor(new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 150));
                        } else {
                            g2.setColor(fillColor);
                        }
                        g2.fill(shape);
                        g2.draw(shape);
                    }
                    if (mark) {
                        if (settings && !select) {
                            g2.setColor(blurred);
                            g2.fill(shape);
                        }
                        g2.setColor(getDrawColor(s, shape, select));
                        g2.draw(shape);
                    }
                }
            }
        }

        private boolean hasSelectedSamples() {
            return selectedSamples.size() > 0;
        }

        /**
         * Selected samples are outlined yellow. Tiny shapes, with a width or height of 1 or less
         * or an area of 10 or less, keep their fill colour so that they do not turn red. Example:
         * 3x3 = 9 uses the fill colour, while 4x3 = 12 is red.
         */
        private Color getDrawColor(Sample sample, Shape shape, boolean b) {
            if (b) {
                return Color.yellow;
            } else {
                Rectangle bounds = shape.getBounds();
                int area = bounds.width * bounds.height;
                if (bounds.width <= 1 || bounds.height <= 1 || area <= 10) {
                    Color color = getFillColor(sample);
                    if (color != null)
                        return color;
                }
                return Color.red;
            }
        }

        /**
         * Sample areas use their own colour first, then the current factor, then the descriptor's
         * function result. A category result looks up its class by value index. Any other result
         * is normalised by resultMinMax when set, otherwise by its property factor's range. null
         * means no fill.
         */
        private Color getFillColor(Sample sample) {
            if (sample instanceof AveragePlotPanel.SampleArea) {
                return ((AveragePlotPanel.SampleArea) sample).getColor();
            } else if (factorOrDescriptor instanceof PropertyFactor) {
                return ((PropertyFactor) factorOrDescriptor).getColor(sample, colorIndex);
            } else if (factorOrDescriptor instanceof CategoryFactor) {
                return ((CategoryFactor) factorOrDescriptor).getColor(sample);
            } else if (factorOrDescriptor instanceof DescriptorTreeNode) {
                DescriptorTreeNode node = (DescriptorTreeNode) factorOrDescriptor;
                FunctionResult functionResult = sample.getFunctionResult(node.getUid());
                if (functionResult != null) {
                    Factor factor = functionResult.getVisualizationFactor();
                    if (factor instanceof CategoryFactor) {
                        CategoryFactor categoryFactor = (CategoryFactor) factor;
                        CatClass catClass = categoryFactor.getClassByValueIdx((int) functionResult.getValue());
                        if (catClass != null) {
                            return catClass.getColor();
                        }
                    } else {
                        if (this.resultMinMax != null) {
                            return PropertyFactor.getColor(functionResult.getNormalisedFloatValue(this.resultMinMax), colorIndex);
                        } else {
                            if (factor instanceof PropertyFactor) {
                                PropertyFactor propertyFactor = (PropertyFactor) factor;
                                return PropertyFactor.getColor(propertyFactor.getNormalisedFloatValue(functionResult.getValue()), colorIndex);
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Called by readImage before every load, so colouring always matches the current combo
         * item.
         */
        public void setFactorOrDescriptor(Object factorOrDescriptor, MinMax resultMinMax) {
            this.factorOrDescriptor = factorOrDescriptor;
            this.resultMinMax = resultMinMax;
        }
    }

    @Override
    public Component getPanel() {
        return this;
    }

    public ThumbnailComboBox getThumbnailComboBox() {
        return thumbnailComboBox;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void showPopup(MouseEvent e) {
        showPopupInternal(e, BreezeFrame.getInstance(), null);
    }

    /**
     * Renders the preview off screen for saving, copying and batch export; saveSVG does nothing.
     */
    public class MeasurementSaveCallback implements PlotPopupMenu.ImageSaveCallback {
        public void saveSVG(File file) {
        }

        /**
         * The canvas is one pixel larger than requested in each direction, and the scale follows
         * the width. For example, a 500-wide image exported at 1000 draws at scale 2.0. printer
         * becomes paint's settings flag, and the legend is attached when its column is visible.
         */
        public BufferedImage makeBufferedImageScreenShot(int width, int height, boolean printer) {
            LegendPanel legend = getLegend();
            BufferedImage pi = new BufferedImage(width + 1, height + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) pi.getGraphics();
            double scale = width / (double) origImage.getWidth();
            getRenderer().paint(g2, width, height, origImage, scale, printer);
            g2.dispose();
            if (splitPaneLegend.isVisible()) {
                return PlotPopupMenu.createImageWithLegend(legend, pi);
            } else {
                return pi;
            }
        }
    }

    /**
     * Contract for giving sample text, value text and axis scales for a pixel position.
     */
    public interface TooltipCustomValue {
        String getSample(int x, int y);

        String getValue(int x, int y);

        double getScaleX();

        double getScaleY();
    }

    /**
     * Legend changes reload the image through the timer. When a table is attached and the current
     * thumbnail is a property thumbnail, that table's thumbnail cache for the factor is cleared,
     * so it picks up the new range.
     */
    public class LegendCallback implements LegendPanel.LegendChangedCallback {
        private BreezeTable table;

        @Override
        public void onChange() {
            reloadImage();
            if (table != null) {
                if (thumbnail instanceof ThumbnailProperty) {
                    ThumbnailProperty tp = (ThumbnailProperty) thumbnail;
                    table.clearThumbnailCache(tp.getFactor());
                }
            }
        }

        public void setTable(BreezeTable table) {
            this.table = table;
        }
    }
}
