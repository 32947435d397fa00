/*
 * Shows a measurement's image with its sample outlines, lets the user select, zoom and pan, and
 * keeps a legend and a tooltip in step with the chosen visualisation. setData decides whether the
 * image must be reloaded. reloadImage() restarts a timer that calls reloadImage(true), which
 * starts a background thread. That thread runs readImage: the thumbnail combo selection picks the
 * image source, sets up the legend and tells the Renderer how to colour samples. The Renderer and
 * the ZoomOverviewPanel share the fields image, origImage and scale and the same two ZoomAxis
 * objects, so a pan or zoom in either one moves the other. loadGeneration drops loads that a newer
 * request has replaced.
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
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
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
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;

public class BasicPreviewPanel extends EntrySettingsPanel.SettingsSidePanel {

	/**
	 * Passed to the legend split pane when it is built; public so other code can use the same
	 * value.
	 */
	public static final int legendDividerSize = 120;

	/**
	 * Starting width and height, in pixels, of the zoom overview square.
	 */
	private static final int zoomSize = 100;

	/**
	 * Static, so resizing the overview in one panel changes the starting size of overviews built
	 * later in any panel.
	 */
	private static double zoomLastSize = zoomSize;

	/**
	 * Static fallback for the object-border toggle, shared by every panel that has no workflow;
	 * with a workflow the setting is stored on the workflow instead.
	 */
	private static boolean BorderSelected = true;

	/**
	 * Static fallback for the background toggle, shared in the same way as BorderSelected.
	 */
	private static boolean ShowBackground = true;

	protected Measurement measurement;

	/**
	 * The image as read, used for scale calculations, saving, printing and the clipboard; image
	 * holds the same object once the scales are computed.
	 */
	protected BufferedImage origImage;

	/**
	 * The image that the renderer and overview paint; null means the renderer draws message
	 * instead.
	 */
	protected Image image;

	/**
	 * Fit factor from calculateScaleOnPanel, so that the whole image fits inside the renderer.
	 */
	protected double scale = 1;

	/**
	 * Text centred in the renderer while no image is set.
	 */
	private String message = "";

	private final static BasicStroke normalStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10);

	private final BreezeSplitPane.BreezeLegendSplitPane legendSplitPane =
			new BreezeSplitPane.BreezeLegendSplitPane(legendDividerSize);

	private final JPanel splitPaneLegend = new JPanel(new GridBagLayout());

	private final Renderer renderer = new Renderer();

	private final ThumbnailComboBox thumbnailComboBox = new ThumbnailComboBox();

	protected final LegendPanel legend;

	private final TooltipPanel tooltipPanel = new TooltipPanel();

	/**
	 * Starts true and stays true until the first setData has filled the combo box, so combo item
	 * events and renderer resizes do not start reloads before then.
	 */
	private boolean updating = true;

	private final VisualisationToolbar toolbar;

	/**
	 * A negative value means the measurement's own current segmentation level is used.
	 */
	private int segmentationLevel = -1;

	private String segmentationId = null;

	/**
	 * Each reloadImage() call restarts this 100 ms timer, and when it fires it calls
	 * reloadImage(true), so the zoom is reset.
	 */
	private final SwingTimer updateImageTimer;

	protected Workflow workflow;

	/**
	 * Change index and segmentation level seen at the last reload; setData compares them with the
	 * measurement to decide whether to reload.
	 */
	private int changeIndex;

	private boolean showObjectBorder;

	private boolean showBackground;

	private int segLevel;

	private final BreezeToggleButton objectBorderButton;

	private final BreezeToggleButton showBackgroundButton;

	private Thumbnail thumbnail;

	private LegendCallback legendCallback;

	/**
	 * Incremented by each threaded reload request and also used as the lock, so only one load runs
	 * at a time.
	 */
	private final AtomicInteger loadGeneration = new AtomicInteger();

	/**
	 * A preview not tied to a workflow yet.
	 */
	public BasicPreviewPanel() {
		this(null);
	}

	public BasicPreviewPanel(Workflow inWorkflow) {
		super(new GridBagLayout());
		// The timer is created before any listener that might call reloadImage() can fire.
		updateImageTimer = new SwingTimer(100, evt -> reloadImage(true));
		workflow = inWorkflow;
		// Starts from the static defaults; setWorkflow at the end of the constructor replaces them
		// when a workflow is given.
		showObjectBorder = BorderSelected;
		showBackground = ShowBackground;
		setMinimumSize(new Dimension(300, 200));
		setPreferredSize(new Dimension(300, 200));
		BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPreviewPanelBackground());
		legendSplitPane.setLeftComponent(renderer);
		GridBagConstraints contraints = new GridBagConstraints();
		contraints.fill = GridBagConstraints.BOTH;
		contraints.gridy = 1;
		contraints.weightx = 1;
		contraints.weighty = 1;
		add(legendSplitPane, contraints);
		GridBagConstraints toolbarConstraints = new GridBagConstraints();
		toolbarConstraints.fill = GridBagConstraints.HORIZONTAL;
		toolbarConstraints.gridy = 0;
		toolbarConstraints.gridwidth = 2;
		toolbarConstraints.insets = new Insets(0, 0, 0, 0);
		add(
				toolbar = new VisualisationToolbar(null, thumbnailComboBox.getComboBox(),
						new VisualisationToolbar.ToolbarCallback() {
							@Override
							public void itemChanged(Object item) {
								// The combo box is refilled with updating set to true, so those
								// selection events do not cause a second load.
								if (!updating) {
									reloadImage(false);
								}
							}

							@Override
							public void blend(boolean selected) {
								reloadImage(false);
							}

							@Override
							public void legend(boolean selected) {
								showLegend(selected);
							}
						}),
				toolbarConstraints);
		// With a workflow, a toggle is saved to the workflow; without one it changes the static
		// default for every panel that has no workflow. In both cases the image is reloaded
		// without a zoom reset.
		objectBorderButton = toolbar.addButton("", "objectborder", "Mark object borders",
				workflow != null ? workflow.getObjectBorder() : BorderSelected, selected -> {
					if (workflow != null) {
						workflow.setObjectBorder(selected);
						workflow.save();
					} else {
						BorderSelected = selected;
					}
					setShowObjectBorder(selected);
					reloadImage(false);
				});
		showBackgroundButton = toolbar.addButton("", "material/layers", "Show background layer",
				workflow != null ? workflow.getShowBackground() : ShowBackground, selected -> {
					if (workflow != null) {
						workflow.setShowBackground(selected);
						workflow.save();
					} else {
						ShowBackground = selected;
					}
					setShowBackground(selected);
					reloadImage(false);
				});
		legendSplitPane.setLegend(splitPaneLegend);
		GridBagConstraints legendConstraints = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
		legendConstraints.weightx = 1;
		legendConstraints.weighty = 1;
		legendConstraints.fill = GridBagConstraints.BOTH;
		splitPaneLegend.add(
				legend = new LegendPanel(this, legendCallback = new LegendCallback()),
				legendConstraints);
		splitPaneLegend.add(tooltipPanel, GridBagHelper.create(1, new Insets(0, 0, 0, 0)));
		// Clicking a category class in the legend selects every sample at the current level that
		// has that class index. With a descriptor node the index is read from the descriptor
		// value; otherwise it is read from the sample value, where a missing value counts as index
		// 0.
		legend.setListener((node, factor, item) -> {
			if (factor instanceof CategoryFactor) {
				List<Sample> selectedItems = new ArrayList<>();
				CatClass cc = (CatClass) item;
				int classIndex = ((CategoryFactor) factor).getClassIndex(cc);
				for (Sample sample : getSampleForCurrentLevel()) {
					int index = 0;
					if (node != null) {
						index = (int) sample.getDescriptorHolder().getDescriptorValue(node);
					} else {
						Float value = sample.getSampleValues().getValue(factor);
						if (value != null) {
							index = value.intValue();
						}
					}
					if (index == classIndex) {
						selectedItems.add(sample);
					}
				}
				// The selection is made through setData with the current measurement, so normally
				// only the view repaints, and then the selectSamples hook is told.
				setData(measurement, selectedItems);
				selectSamples(selectedItems);
			}
		});
		// Must come after both toggle buttons exist, because setWorkflow sets their state.
		setWorkflow(workflow);
		// Refits the image when the renderer changes size, but not while updating is true.
		renderer.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (!updating) {
					calculateScaleAndPaint();
				}
			}
		});
	}

	/**
	 * A null workflow is ignored and the previous workflow and button states stay; otherwise the
	 * combo items and both toggles are taken from the workflow.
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

	public BreezeToggleButton getObjectBorderButton() {
		return objectBorderButton;
	}

	public void setShowObjectBorder(boolean showObjectBorder) {
		this.showObjectBorder = showObjectBorder;
	}

	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}

	public void showLegend(boolean selected) {
		legendSplitPane.showLegend(selected);
	}

	public VisualisationToolbar getToolbar() {
		return toolbar;
	}

	public LegendCallback getLegendCallback() {
		return legendCallback;
	}

	/**
	 * Hook called after the user or the legend changes the selection; it does nothing here.
	 */
	protected void selectSamples(List<Sample> samples) {
	}

	/**
	 * Translucent grey painted over samples that are not selected while a selection exists and
	 * borders are shown.
	 */
	public Color getBlurred() {
		return new Color(100, 100, 100, 100);
	}

	/**
	 * Returns null here, so getGlobalPoint leaves points unchanged unless a subclass returns a
	 * sample.
	 */
	protected Sample getSelectedSample() {
		return null;
	}

	// Offsets a point by the origin of the selected sample's bounds, if any
	private Point getGlobalPoint(Point p) {
		Sample selected = getSelectedSample();
		if (selected != null && selected.getPath().getOrCreateGeneralPath() != null) {
			Rectangle2D bounds2d = selected.getPath().getOrCreateGeneralPath().getBounds2D();
			return new Point(p.x + (int) bounds2d.getX(), p.y + (int) bounds2d.getY());
		}
		return p;
	}

	public void clearSelection() {
		clearSelection("Loading image");
	}

	/**
	 * Dropping the measurement and image makes the renderer draw this message.
	 */
	public void clearSelection(String message) {
		this.message = message;
		this.measurement = null;
		clearImage();
		repaint();
	}

	@Override
	public void showEntry(Object entrydata, Object viewdata, boolean visible) {
		setWorkflow(Workflow.getWorkflow(entrydata));
	}

	public void setData(Measurement inmeasurement, List selectedSamples) {
		setData(inmeasurement, selectedSamples, false);
	}

	@SuppressWarnings("unchecked")
	public void setData(Measurement inmeasurement, List selectedSamples, boolean workflowChanged) {
		if (inmeasurement == null) {
			clearSelection("No measurement selected");
			return;
		}
		renderer.setSelectedSamples(selectedSamples);
		boolean updateThumbnailsComboBox = true;
		if ((this.measurement != inmeasurement || changeIndex != inmeasurement.getChangeIndex())
				|| segLevel != inmeasurement.getSegmentationLevel() || !showBackground) {
			this.measurement = inmeasurement;
			this.changeIndex = this.measurement.getChangeIndex();
			this.segLevel = this.measurement.getSegmentationLevel();
			reloadImage();
		} else if (workflowChanged) {
			reloadImage(false);
			updateThumbnailsComboBox = false;
		} else {
			repaint();
		}
		// The combo box is refilled between updating=true and updating=false so its item events do
		// not start loads.
		if (updateThumbnailsComboBox) {
			updating = true;
			thumbnailComboBox.populateThumbnailComboBox(inmeasurement.getWorkflow());
			updating = false;
		}
	}

	public void reloadImage() {
		// The message shows until the delayed load finishes.
		message = "Loading image";
		updateImageTimer.restart();
	}

	/**
	 * With the background shown, selection changes only need a repaint; without it the image
	 * depends on the first selected sample, so it is reloaded.
	 */
	public void setSelectedSamples(List<Sample> selectedSamples) {
		renderer.setSelectedSamples(selectedSamples);
		if (showBackground) {
			repaint();
		} else {
			reloadImage(false);
		}
	}

	public List<Sample> getSelectedSamples() {
		return this.renderer.getSelectedSamples();
	}

	/**
	 * Each call takes a new generation number and starts a thread that waits for the
	 * loadGeneration lock. Example: calls 1, 2 and 3 made while load 1 runs; when thread 2 gets
	 * the lock the counter reads 3, so it skips loading, and only thread 3 loads. A skipped thread
	 * still clears the zoom if it was asked to.
	 */
	protected void reloadImage(boolean newImageOrResize) {
		final int generation = loadGeneration.incrementAndGet();
		Thread thread = new BreezeThread(this.getClass().getSimpleName()) {
			@Override
			public void run() {
				synchronized (loadGeneration) {
					// A newer load replaces this one, but the zoom reset it was asked for still
					// applies.
					if (generation != loadGeneration.get()) {
						if (newImageOrResize) {
							renderer.clear();
						}
						return;
					}
					reloadImage(measurement, renderer.getFirstSelectedSample(), newImageOrResize);
					if (isInterrupted()) {
						clearImage();
					}
				}
				// Repaints after each attempt, loaded or skipped.
				repaint();
			}
		};
		thread.start();
	}

	@SuppressWarnings("unchecked")
	protected void reloadImage(Measurement measurement, Sample sample, boolean newImageOrResize) {
		try {
			this.measurement = measurement;
			origImage = readImage(measurement, sample, showBackground);
			if (origImage != null) {
				calculateScales();
				image = origImage;
			} else {
				if (measurement != null) {
					message = "No image available";
					// With nothing to show, the combo box's thumbnail is set to null as well.
					thumbnailComboBox.changeThumbnail(null, null);
				}
			}
		} catch (Exception e) {
			clearImage();
			ErrorHandler.logAndReportException(e);
		} finally {
			if (newImageOrResize) {
				renderer.clear();
			}
		}
	}

	private void calculateScaleAndPaint() {
		calculateScales();
		repaint();
	}

	private void calculateScales() {
		scale = calculateScaleOnPanel(renderer);
		renderer.zoomOverviewPanel.calculateScale();
	}

	/**
	 * Picks the smaller of the two axis ratios so the image fits both ways; the +1 keeps a margin.
	 * Example: panel 300x200, image 999x399 gives ws 0.3 and hs 0.5, so 0.3. With no image or a
	 * panel of zero size the result is 1.
	 */
	private double calculateScaleOnPanel(JPanel panel) {
		double w = panel.getWidth();
		double h = panel.getHeight();
		if (this.origImage != null && w > 0 && h > 0) {
			double wi = origImage.getWidth(null);
			double hi = origImage.getHeight(null);
			double ws = w / (wi + 1);
			double hs = h / (hi + 1);
			boolean forcewidth = false;
			if (ws < hs) {
				return ws;
			} else {
				return hs;
			}
		}
		return 1;
	}

	private void clearImage() {
		origImage = null;
		image = null;
	}

	@SuppressWarnings("unchecked")
	protected BufferedImage readImage(Measurement measurement, Sample sample,
			boolean showBackground)
			throws Exception {
		thumbnail = null;
		renderer.setFactorOrDescriptor(null, null);
		renderer.setDrawSamples(true);
		if (measurement == null) {
			return null;
		}
		Object item = thumbnailComboBox.getSelectedItem();
		boolean showLegend = toolbar.isLegend();
		if (item instanceof ThumbnailComboBox.ThumbnailWithDescriptor) {
			ThumbnailComboBox.ThumbnailWithDescriptor descriptor =
					(ThumbnailComboBox.ThumbnailWithDescriptor) item;
			Workflow workflow = measurement.getWorkflow();
			LimitConfiguration limitNode = workflow.getVisualisationNode()
					.getDefaultLimitNode(measurement.getParent());
			DescriptorTreeNode node = descriptor.getNode().getHierarchyNode(sample, true);
			if (node == null) {
				return null;
			}
			legend.setTitle(descriptor.getLegendTitle(node));
			// Object descriptors colour each sample outline; the legend range comes from the
			// category classes, the property limits, or a MinMax made by the descriptor.
			if (descriptor.isObject()) {
				Factor factor = node.getVisualizationFactor();
				MinMax minMax = null;
				if (factor instanceof CategoryFactor) {
					CategoryFactor cf = ((CategoryFactor) factor);
					legend.setClassTypes(node, cf, descriptor.getIncluded(measurement, cf));
				} else if (factor instanceof PropertyFactor) {
					PropertyFactor pf = ((PropertyFactor) factor);
					minMax = new MinMax(pf.getMinMax(limitNode));
					legend.setMinMax(measurement.getWorkflow(), pf, limitNode, minMax, null);
				} else {
					minMax = descriptor.getOrCreateMinMax(measurement.getWorkflow());
					legend.setMinMax(measurement.getWorkflow(), null, null, minMax,
							descriptor.getNode());
				}
				renderer.setFactorOrDescriptor(node, minMax);
			} else {
				thumbnail = ThumbnailHelper.create(measurement, sample, node,
						descriptor.getAdditionalFactor(), false, showBackground);
				// Thumbnail types that are not property, classification or RGB are shown without
				// sample outlines and without a legend.
				if (thumbnail != null) {
					BufferedImage renderedImage = null;
					if (thumbnail instanceof ThumbnailProperty) {
						ThumbnailProperty tp = (ThumbnailProperty) thumbnail;
						renderedImage = tp.render(limitNode);
						legend.setMinMax(measurement.getWorkflow(), tp.getFactor(), limitNode,
								new MinMax(tp.getMinMax(limitNode)), descriptor.getNode());
					} else if (thumbnail instanceof ThumbnailClassification) {
						ThumbnailClassification thumbnailClassification =
								(ThumbnailClassification) thumbnail;
						// Blending is applied before rendering, because it affects the rendered
						// classification image.
						thumbnailClassification.setBlending(toolbar.isBlend());
						renderedImage = thumbnail.render(limitNode);
						legend.setClassTypes(node, thumbnailClassification.getFactor(),
								thumbnailClassification.getIncluded());
					} else if (thumbnail instanceof ThumbnailRgb) {
						ThumbnailRgb thumbnailRgb = (ThumbnailRgb) thumbnail;
						renderedImage = thumbnail.render(limitNode);
						legend.setClassTypes(node, thumbnailRgb.getFactor(), null);
					} else {
						renderedImage = thumbnail.render(limitNode);
						renderer.setDrawSamples(false);
						showLegend = false;
					}
					legend.repaint();
					showLegend(showLegend);
					return renderedImage;
				}
			}
		} else if (item instanceof PropertyFactor) {
			PropertyFactor factor = (PropertyFactor) item;
			legend.setTitle(factor.getName());
			legend.setMinMax(measurement.getWorkflow(), factor, null, factor.getMinMax(), null);
			renderer.setFactorOrDescriptor(factor, null);
		} else if (item instanceof CategoryFactor) {
			CategoryFactor factor = (CategoryFactor) item;
			legend.setTitle(factor.getName());
			legend.setClassTypes(null, factor, factor.getIncluded(measurement));
			renderer.setFactorOrDescriptor(factor, null);
		} else {
			// Any other combo item leaves samples uncoloured and hides the legend.
			showLegend = false;
		}
		showLegend(showLegend);
		if (measurement != null) {
			// A missing thumbnail file gives null, which becomes "No image available". Without the
			// background, the sample thumbnail is rendered instead of the stored image.
			File thumbnail = measurement.getThumbnailFile();
			if (thumbnail.exists()) {
				if (showBackground) {
					return readImage(thumbnail);
				}
				return new ThumbnailSample(thumbnail, measurement, sample, false).render(null);
			}
		}
		return null;
	}

	protected BufferedImage readImage(File thumbnail) throws IOException {
		return ThumbnailManager.getInstance(0).getImage(thumbnail);
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Only stored; it affects the samples that are hit-tested and drawn from the next paint or
	 * mouse event, and causes no reload.
	 */
	public void setSegmentationLevel(int segmentationLevel, String segmentationId) {
		this.segmentationLevel = segmentationLevel;
		this.segmentationId = segmentationId;
	}

	/**
	 * Returns an empty list when there is no measurement, so callers can loop over the result
	 * without a null check.
	 */
	public List<Sample> getSampleForCurrentLevel() {
		if (this.measurement != null) {
			if (segmentationLevel < 0) {
				return this.measurement.getSamplesForCurrentLevel();
			}
			return measurement.getSamples(new SegmentationIdentifier(segmentationLevel, segmentationId));
		}
		return new ArrayList<>();
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public void zoomTo(Rectangle bounds) {
		renderer.zoomTo(bounds);
	}

	/**
	 * Clears the zoom on both axes, so the next paint shows the whole image.
	 */
	public void zoomAll() {
		renderer.clear();
	}

	public void panSamples(Point point) {
		renderer.panSamples(point);
	}

	/**
	 * Component that paints the image and the sample outlines, handles selection, view panning,
	 * sample moving and wheel zoom, and carries the zoom overview in its top-left corner.
	 */
	public class Renderer extends JPanel {

		/**
		 * Order matters: the first entry is the sample that readImage renders around.
		 */
		private final List<Sample> selectedSamples = new ArrayList<>();

		/**
		 * These axis objects are also used by the ZoomOverviewPanel, so both views share one zoom
		 * state.
		 */
		private final ZoomAxis xZoom = new ZoomAxis();

		private final ZoomAxis yZoom = new ZoomAxis();

		/**
		 * One of PropertyFactor, CategoryFactor or DescriptorTreeNode, or null for no fill;
		 * getFillColor chooses the colour source by its type.
		 */
		private Object factorOrDescriptor = null;

		private boolean drawSamples = true;

		/**
		 * Set while the middle button is down; the view is panned by each drag step.
		 */
		private Point panStartPoint;

		private final int[][] colorIndex;

		private MinMax resultMinMax;

		/**
		 * Width divided by height of the last painted image; zoomTo uses it to match the image's
		 * shape.
		 */
		private double ratio;

		/**
		 * While set by panSamples, mouse moves shift the selected samples' paths, and the next
		 * mouse press ends the move and saves the measurement.
		 */
		private Point panSamples;

		private final RubberbandRectangle rubberBand;

		private final ZoomOverviewPanel zoomOverviewPanel = new ZoomOverviewPanel(this);

		public Renderer() {
			// Null layout, so the overview panel keeps the bounds it sets for itself.
			super(null);
			add(zoomOverviewPanel);
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// Shifts every selected sample by the step since the last event, then keeps
					// the new point as the reference for the next step.
					if (panSamples != null) {
						for (Sample sample : selectedSamples) {
							sample.getSamplePath().pan(panSamples.getX() - e.getX(),
									panSamples.getY() - e.getY());
						}
						panSamples = e.getPoint();
						repaint();
					} else {
						setCursorFromPoint(e.getPoint());
						// The tooltip is only updated while the legend side panel is visible.
						if (splitPaneLegend.isVisible()) {
							List<Sample> childSamples = getSampleForCurrentLevel();
							if (childSamples != null) {
								Point globalPoint = getGlobalPoint(getPointOnImage(e.getPoint()));
								Sample sample = getSampleAtGlobalPoint(childSamples, globalPoint);
								tooltipPanel.setValue(measurement, globalPoint, sample,
										getSelectedItem());
							}
						}
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (panStartPoint != null) {
						// Pans both axes by the drag step and repaints the overview so its
						// rectangle follows.
						xZoom.pan(panStartPoint.getX(), e.getX(), 1.0);
						yZoom.pan(panStartPoint.getY(), e.getY(), 1.0);
						panStartPoint = e.getPoint();
						repaint();
						zoomOverviewPanel.repaint();
					}
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					// A plain left release replaces the selection; with Ctrl, each hit sample is
					// toggled. A shift-drag selects all samples whose outline meets the rubber
					// band, otherwise the sample under the pointer is used. Example: Ctrl-click on
					// a selected sample removes it; a plain click on empty space clears the
					// selection.
					if (SwingUtilities.isLeftMouseButton(e)) {
						if (!e.isControlDown()) {
							selectedSamples.clear();
						}
						ArrayList<Sample> list = new ArrayList<>();
						List<Sample> samples = getSampleForCurrentLevel();
						if (rubberBand.isActive()) {
							rubberBand.setActive(false);
							addSampleInsideRect(samples, rubberBand.getBoundingBox(), list);
						} else {
							Sample sampleAtPoint = getSampleAtPoint(samples, e.getPoint());
							if (sampleAtPoint != null) {
								list.add(sampleAtPoint);
							}
						}
						for (Sample sample : list) {
							if (e.isControlDown() && selectedSamples.contains(sample)) {
								selectedSamples.remove(sample);
							} else {
								selectedSamples.add(sample);
							}
						}
						selectSamples(selectedSamples);
						repaint();
					}
					if (panStartPoint != null) {
						setCursorFromPoint(e.getPoint());
						panStartPoint = null;
					}
					// The popup is checked on both press and release because Swing reports the
					// popup trigger on press on some platforms and on release on others.
					if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
						showPopup(e);
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// Middle button starts a view pan; Shift with the left button starts a
					// rubber-band selection.
					if (SwingUtilities.isMiddleMouseButton(e)) {
						panStartPoint = e.getPoint();
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					} else {
						if (SwingUtilities.isLeftMouseButton(e) && e.isShiftDown()) {
							rubberBand.setActive(true);
						}
						panStartPoint = null;
					}
					// Any press ends sample moving and saves the moved paths.
					if (panSamples != null) {
						setCursorFromPoint(e.getPoint());
						panSamples = null;
						measurement.save();
					}
					if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
						showPopup(e);
					}
				}
			});
			addMouseWheelListener(e -> {
				// The step is the scroll amount times the wheel direction. Zooming is centred on
				// the image point under the pointer. When zoom returns true, both axes are reset
				// and the overview is hidden; otherwise the overview is shown. Because of ||,
				// yZoom.zoom is not called once xZoom.zoom has returned true.
				int step = e.getScrollAmount() * e.getWheelRotation();
				Image cachedImage = image;
				if (cachedImage != null && scale > 0) {
					Point pointOnImage = getPointOnImage(e.getPoint());
					if (xZoom.zoom(pointOnImage.getX(), step)
							|| yZoom.zoom(pointOnImage.getY(), step)) {
						xZoom.reset();
						yZoom.reset();
						zoomOverviewPanel.setVisible(false);
					} else {
						zoomOverviewPanel.setVisible(true);
					}
					zoomOverviewPanel.repaint();
					repaint();
				}
			});
			// The colour table used for property colours is built once per renderer from the
			// configured colour scale.
			this.colorIndex = BreezeProperties.getInstance().getColorScale().create().createColorIndex();
			this.rubberBand = new RubberbandRectangle(this);
		}

		/**
		 * Widens the bounds to the image's aspect ratio and then adds 10% margins. Example: ratio
		 * 2 and bounds 40x40 at x=0 give width 80 and x=-20, then xZoom.set(-28, 76). The caller's
		 * Rectangle is changed in place.
		 */
		public void zoomTo(Rectangle bounds) {
			double r = (double) bounds.width / bounds.height;
			if (r > ratio) {
				double h = bounds.height / (ratio / r);
				bounds.y += (int) (bounds.height - h) / 2;
				bounds.height = (int) h;
			} else {
				double w = bounds.width * ratio / r;
				bounds.x += (int) (bounds.width - w) / 2;
				bounds.width = (int) w;
			}
			double we = bounds.width * 0.1;
			xZoom.set(bounds.x - we, bounds.x + bounds.width + we * 2);
			double he = bounds.height * 0.1;
			yZoom.set(bounds.y - he, bounds.y + bounds.height + he * 2);
		}

		private void setCursorFromPoint(Point p) {
			List<Sample> childSamples = getSampleForCurrentLevel();
			if (childSamples != null) {
				Sample sample = getSampleAtPoint(childSamples, p);
				if (sample != null) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}

		/**
		 * Used both for zoom-all and after a new image or resize.
		 */
		public void clear() {
			xZoom.clear();
			yZoom.clear();
		}

		/**
		 * Puts the renderer into sample-moving mode, starting from the given point.
		 */
		public void panSamples(Point point) {
			this.panSamples = point;
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}

		/**
		 * Inverts the paint transform: removes the centring offset, divides by the zoom factor and
		 * adds the axis minimum. Example: panel 400 wide, image 200 wide at scale 1, no zoom
		 * (relative 1, min 0): tx is 100, so a click at x=150 maps to image x=50.
		 */
		private Point getPointOnImage(Point point) {
			Image cachedImage = image;
			if (cachedImage != null) {
				int tx = (int) (getWidth() / (double) 2
						- cachedImage.getWidth(null) * scale / (double) 2);
				int ty = (int) (getHeight() / (double) 2
						- cachedImage.getHeight(null) * scale / (double) 2);
				return new Point((int) ((point.x - tx) / xZoom.relative() + xZoom.min),
						(int) ((point.y - ty) / yZoom.relative() + yZoom.min));
			}
			return point;
		}

		private Sample getSampleAtPoint(List<Sample> samples, Point point) {
			if (samples != null) {
				Point globalPoint = getGlobalPoint(getPointOnImage(point));
				return getSampleAtGlobalPoint(samples, globalPoint);
			}
			return null;
		}

		/**
		 * Returns the first sample in list order whose outline contains the point, so where
		 * outlines overlap the earlier sample wins.
		 */
		private Sample getSampleAtGlobalPoint(List<Sample> samples, Point globalPoint) {
			for (Sample sample : samples) {
				Shape path = sample.getPath().getOrCreateGeneralPath();
				if (path != null && path.contains(globalPoint)) {
					return sample;
				}
			}
			return null;
		}

		/**
		 * Both rubber-band corners go through the same screen-to-image mapping, and every sample
		 * whose outline meets the resulting rectangle is added.
		 */
		private void addSampleInsideRect(List<Sample> samples, Rectangle rectangle,
				List<Sample> list) {
			if (samples != null) {
				Point g1 = getGlobalPoint(getPointOnImage(new Point(rectangle.x, rectangle.y)));
				Point g2 = getGlobalPoint(getPointOnImage(
						new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height)));
				Rectangle r = new Rectangle(g1.x, g1.y, g2.x - g1.x, g2.y - g1.y);
				for (Sample sample : samples) {
					Shape path = sample.getPath().getOrCreateGeneralPath();
					if (path != null && path.intersects(r)) {
						list.add(sample);
					}
				}
			}
		}

		public Sample getFirstSelectedSample() {
			if (selectedSamples.isEmpty()) {
				return null;
			}
			return selectedSamples.get(0);
		}

		public void setSelectedSamples(List<Sample> inSelectedSamples) {
			selectedSamples.clear();
			// Copies the given samples into the renderer's own list.
			selectedSamples.addAll(inSelectedSamples);
		}

		/**
		 * Returns the internal list, not a copy; changes to it change the selection.
		 */
		public List<Sample> getSelectedSamples() {
			return selectedSamples;
		}

		public void setDrawSamples(boolean drawSamples) {
			this.drawSamples = drawSamples;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform tf = g2.getTransform();
			Stroke stroke = g2.getStroke();
			paint(g, getWidth(), getHeight(), image, scale, true);
			g2.setTransform(tf);
			g2.setStroke(stroke);
		}

		/**
		 * Used both on screen and for screenshots, where width, height, image and scale are those
		 * of the output. It also updates ratio and resets the zoom axes and hides the overview
		 * when the image size has changed.
		 */
		public void paint(Graphics g, int width, int height, Image cachedImage, double scale,
				boolean drawSelected) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			BreezeTheme theme = BreezeTheme.getInstance();
			g2.setColor(theme.getPreviewPanelBackground());
			g2.fillRect(0, 0, width, height);
			if (cachedImage != null && scale > 0) {
				int imageWidth = cachedImage.getWidth(null);
				int imageHeight = cachedImage.getHeight(null);
				ratio = (double) imageWidth / (double) imageHeight;
				if (xZoom.imageSize != imageWidth || yZoom.imageSize != imageHeight) {
					xZoom.reset(imageWidth);
					yZoom.reset(imageHeight);
					zoomOverviewPanel.setVisible(false);
				}
				xZoom.setScale(scale);
				yZoom.setScale(scale);
				// Offsets that centre the scaled image; paint and getPointOnImage use the same
				// formula.
				int tx = (int) (width / (double) 2 - imageWidth * scale / (double) 2);
				int ty = (int) (height / (double) 2 - imageHeight * scale / (double) 2);
				g2.drawImage(cachedImage, xZoom.min(tx), yZoom.min(ty), xZoom.max(), yZoom.max(),
						null);
				double scaleWithZoom = xZoom.relative();
				// The font and stroke sizes are divided by the zoom factor so they keep the same
				// size on screen after the graphics are scaled.
				g2.setFont(new Font("Dialog", Font.PLAIN, (int) (20 / scaleWithZoom)));
				FontMetrics fm = g2.getFontMetrics();
				if (drawSamples && measurement != null) {
					g2.setStroke(normalStroke);
					g2.setColor(new Color(100, 100, 100, 150));
					BasicStroke scaledStroke =
							new BasicStroke((float) Math.max(0.0001, 0.5 / scaleWithZoom),
									BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10);
					g2.setStroke(scaledStroke);
					// After these three steps, drawing in image coordinates lands where the zoomed
					// image is shown.
					g2.translate(tx, ty);
					g2.scale(xZoom.relative(), yZoom.relative());
					g2.translate(-xZoom.min, -yZoom.min);
					drawSamples(g2, fm, getSampleForCurrentLevel(),
							drawSelected && hasSelectedSamples(), showObjectBorder);
					if (drawSelected) {
						// Selected outlines are drawn again after all samples so they sit on top.
						for (Sample sample : selectedSamples) {
							if (sample != null) {
								Shape gPath = sample.getPath().getOrCreateGeneralPath();
								if (gPath != null) {
									g2.setColor(getDrawColor(sample, gPath, true));
									g2.draw(gPath);
								}
							}
						}
						BasicStroke scaledDoubleStroke = new BasicStroke((float) (1.0 / scaleWithZoom),
								BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10);
						g2.setStroke(scaledDoubleStroke);
						g2.setColor(Color.white);
						for (Sample sample : selectedSamples) {
							if (sample != null) {
								Shape gPath = sample.getPath().getOrCreateGeneralPath();
								if (gPath != null) {
									Rectangle box1 = gPath.getBounds();
									// Samples at most 5 units wide and high also get white corner
									// brackets. Example: bounds (10,10,3,3) grow to (5,5,13,13),
									// and each corner at 5 or 18 gets two 2-unit strokes.
									if (box1.width <= 5 && box1.height <= 5) {
										Rectangle box =
												new Rectangle(box1.x - 5, box1.y - 5, box1.width + 10,
														box1.height + 10);
										int eX = (int) (box.x + box.width);
										int eY = (int) (box.y + box.height);
										int tW = (int) Math.ceil(2.0);
										g2.drawLine(box.x, box.y, box.x + tW, box.y);
										g2.drawLine(box.x, box.y, box.x, box.y + tW);
										g2.drawLine(eX, box.y, eX - tW, box.y);
										g2.drawLine(eX, box.y, eX, box.y + tW);
										g2.drawLine(box.x, eY, box.x + tW, eY);
										g2.drawLine(box.x, eY, box.x, eY - tW);
										g2.drawLine(eX, eY, eX - tW, eY);
										g2.drawLine(eX, eY, eX, eY - tW);
									}
								}
							}
						}
					}
				}
			} else {
				// With no image, or with scale at or below zero, the message is centred instead.
				g2.setColor(theme.getLabelForeground());
				g2.setFont(new Font("Tahoma", Font.PLAIN, 18));
				FontMetrics fm = g2.getFontMetrics();
				g2.drawString(message, width / 2 - fm.stringWidth(message) / 2,
						height / 2 - fm.getHeight() / 2);
			}
		}

		/**
		 * Fills each outline with its factor colour (alpha 150 when blending) and, when borders
		 * are shown, dims samples that are not selected while a selection exists and then draws
		 * the border.
		 */
		private void drawSamples(Graphics2D g2, FontMetrics fm, List<Sample> sampleList,
				boolean drawSelected, boolean showObjectBorder) {
			HashSet<Sample> hashSet = new HashSet<>();
			for (Sample sample : selectedSamples) {
				hashSet.add(sample);
			}
			boolean blend = toolbar.isBlend();
			Color blurredColor = getBlurred();
			for (Sample sample : sampleList) {
				boolean sampleSelected = hashSet.contains(sample);
				boolean isSelected = drawSelected && sampleSelected;
				Shape gPath = sample.getPath().getOrCreateGeneralPath();
				if (gPath != null) {
					Color color = getFillColor(sample);
					if (color != null) {
						if (blend) {
							g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
									150));
						} else {
							g2.setColor(color);
						}
						g2.fill(gPath);
						g2.draw(gPath);
					}
					if (showObjectBorder) {
						if (drawSelected && !isSelected) {
							g2.setColor(blurredColor);
							g2.fill(gPath);
						}
						g2.setColor(getDrawColor(sample, gPath, isSelected));
						g2.draw(gPath);
					}
				}
			}
		}

		private boolean hasSelectedSamples() {
			return selectedSamples.size() > 0;
		}

		/**
		 * Selected samples get yellow. Very small outlines (width or height at most 1, or area at
		 * most 10) use their fill colour when there is one, so a 3x3 sample (area 9) is not
		 * outlined in red. All others are red.
		 */
		private Color getDrawColor(Sample sample, Shape gPath, boolean selected) {
			if (selected) {
				return Color.yellow;
			} else {
				Rectangle bounds = gPath.getBounds();
				int area = bounds.width * bounds.height;
				if (bounds.width <= 1 || bounds.height <= 1 || area <= 10) {
					Color fillColor = getFillColor(sample);
					if (fillColor != null) {
						return fillColor;
					}
				}
			}
			return Color.red;
		}

		/**
		 * For a descriptor node, the sample's function result decides the colour: a category gives
		 * its class colour; otherwise the value is normalised by resultMinMax when set, or else by
		 * the result's property factor. Null means the sample is not filled.
		 */
		private Color getFillColor(Sample sample) {
			if (factorOrDescriptor instanceof PropertyFactor) {
				return ((PropertyFactor) factorOrDescriptor).getColor(sample, colorIndex);
			} else if (factorOrDescriptor instanceof CategoryFactor) {
				return ((CategoryFactor) factorOrDescriptor).getColor(sample);
			} else if (factorOrDescriptor instanceof DescriptorTreeNode) {
				FunctionResult fw =
						sample.getFunctionResult(((DescriptorTreeNode) factorOrDescriptor).getUid());
				if (fw != null) {
					Factor factorResult = fw.getVisualizationFactor();
					if (factorResult instanceof CategoryFactor) {
						CategoryFactor factor = (CategoryFactor) factorResult;
						CatClass classByValueIdx = factor.getClassByValueIdx((int) fw.getValue());
						if (classByValueIdx != null) {
							return classByValueIdx.getColor();
						}
					} else {
						if (resultMinMax != null) {
							float value = fw.getNormalisedFloatValue(resultMinMax);
							return PropertyFactor.getColor(value, colorIndex);
						} else if (factorResult instanceof PropertyFactor) {
							PropertyFactor factor = (PropertyFactor) factorResult;
							Float value = factor.getNormalisedFloatValue(fw.getValue());
							return PropertyFactor.getColor(value, colorIndex);
						}
					}
				}
			}
			return null;
		}

		/**
		 * readImage sets both each time it runs, with null clearing the colouring.
		 */
		public void setFactorOrDescriptor(Object factorOrDescriptor, MinMax resultMinMax) {
			this.factorOrDescriptor = factorOrDescriptor;
			this.resultMinMax = resultMinMax;
		}
	}

	public LegendPanel getLegend() {
		return legend;
	}

	@Override
	public Component getPanel() {
		return this;
	}

	public ThumbnailComboBox getThumbnailComboBox() {
		return thumbnailComboBox;
	}

	/**
	 * The thumbnail made by the last readImage, or null when the selection did not produce one.
	 */
	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public void showPopup(MouseEvent e) {
		showPopupInternal(e, BreezeFrame.getInstance(), null);
	}

	/**
	 * Shown only when both a measurement and an image exist. "Save all images" appears only when
	 * hasMultiple accepts the selected entries. A caller's callback can add items before the menu
	 * is sized, and the menu is shown only if resize returns true.
	 */
	protected void showPopupInternal(MouseEvent e, BreezeFrame frame,
			BreezeContextMenu.PopupCallback callback) {
		if (measurement != null && origImage != null) {
			BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);
			popupDialog.addButtonCloseClick("Save image as...", () -> saveSelectedImages(null));
			List<Object> selectedEntries = getSelectedEntries();
			if (hasMultiple(selectedEntries)) {
				popupDialog.addButtonCloseClick("Save all images",
						() -> saveSelectedImages(selectedEntries));
			}
			popupDialog.addButtonCloseClick("Print image", () -> {
				printImage();
			});
			popupDialog.addButtonCloseClick("Copy to clipboard",
					() -> PlotPopupMenu.copyToClipboard(new MeasurementSaveCallback(),
							origImage.getWidth(), origImage.getHeight(), true));
			if (callback != null) {
				callback.addCustom(popupDialog);
			}
			if (popupDialog.resize()) {
				frame.addPage(popupDialog);
				popupDialog.setPositionLater(e);
			}
		}
	}

	/**
	 * If a FaceScanner.png exists in the workspace's customize folder, it is combined with the
	 * image through ImageHelper before printing; a read failure is rethrown unchecked.
	 */
	private void printImage() {
		File faceScannerImage =
				new File(WorkspaceManager.getInstance().getWorkspace().getCustomizePath(),
						"FaceScanner.png");
		if (faceScannerImage.exists()) {
			try {
				PlotPopupMenu
						.printImage(ImageHelper.combineImagesVerticallyWithScaling(origImage,
								ImageIO.read(faceScannerImage)));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			PlotPopupMenu.printImage(origImage);
		}
	}

	/**
	 * True when the first entry is a Workflow or Group, or when there are two or more entries.
	 * Example: one Measurement gives false.
	 */
	private boolean hasMultiple(List<Object> entries) {
		if (entries != null && entries.size() > 0) {
			Object entry = entries.get(0);
			return entry instanceof Workflow || entry instanceof Group || entries.size() > 1;
		}
		return false;
	}

	/**
	 * Returns null here, so "Save all images" is not offered unless a subclass returns entries.
	 */
	protected List<Object> getSelectedEntries() {
		return null;
	}

	/**
	 * With entries, asks for a folder and a resolution and then, in a cancellable progress task,
	 * loads each measurement into this panel one at a time and writes it as name.png. Afterwards
	 * it calls setData with the measurement shown before. Without entries, it opens the save
	 * dialog for the current image.
	 */
	private void saveSelectedImages(List<Object> entries) {
		BreezeFrame frame = BreezeFrame.getInstance();
		if (entries != null) {
			jopensaveDialog dialog =
					new jopensaveDialog("Choose folder to save images", frame);
			dialog.setDialogType(JFileChooser.SAVE_DIALOG);
			dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			ResolutionDialog.ResolutionPanel resolutionPanel = new ResolutionDialog.ResolutionPanel(0, 0);
			dialog.setPreview(resolutionPanel, false);
			if (dialog.saveshow()) {
				BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
					@Override
					public void runAction() {
						Measurement selectedMeasurement = measurement;
						List<Sample> samples = getSelectedSamples();
						File folder = dialog.getSelectedFile();
						for (Measurement measurement : Measurement.getMeasurements(entries)) {
							setInfoText("Saving image: " + measurement.getName());
							// Loads on the progress thread directly, not through the timer, so the
							// image is ready before saveImage reads origImage.
							reloadImage(measurement, null, true);
							saveImage(new File(folder, measurement.getName() + ".png"),
									resolutionPanel.getResolution(),
									resolutionPanel.isIncludeSelection());
						}
						setData(selectedMeasurement, samples);
					}
				}, "Saving images");
			}
		} else {
			PlotPopupMenu.showSaveDialog(frame,
					measurement.getName() + "_" + getThumbnailComboBox().getSelectedItem().toString(),
					false, origImage.getWidth(), origImage.getHeight(), true,
					new MeasurementSaveCallback());
		}
	}

	/**
	 * The resolution is an integer multiplier: 400x300 at 2 gives an 800x600 output.
	 */
	private void saveImage(File file, int scale, boolean includeSelection) {
		if (origImage != null) {
			MeasurementSaveCallback callback = new MeasurementSaveCallback();
			PlotPopupMenu.save(
					callback.makeBufferedImageScreenShot(origImage.getWidth() * scale,
							origImage.getHeight() * scale, includeSelection),
					file, "png");
		}
	}

	/**
	 * Supplies the renderer's drawing to the plot save, print and clipboard code; SVG export does
	 * nothing.
	 */
	public class MeasurementSaveCallback implements PlotPopupMenu.ImageSaveCallback {

		@Override
		public void saveSVG(File file) {
		}

		@Override
		public BufferedImage makeBufferedImageScreenShot(int w, int h, boolean includeSel) {
			LegendPanel legend = getLegend();
			BufferedImage image = new BufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			getRenderer().paint(g, w, h, origImage, (double) w / (double) origImage.getWidth(),
					includeSel);
			g.dispose();
			if (splitPaneLegend.isVisible()) {
				return createImageWithLegend(legend, image);
			} else {
				return image;
			}
		}
	}

	/**
	 * A combo item can implement this to supply tooltip text when no sample is under the pointer,
	 * with coordinates scaled by getScaleX and getScaleY.
	 */
	public interface TooltipCustomValue {

		String getSample(int x, int y);

		String getValue(int x, int y);

		double getScaleX();

		double getScaleY();
	}

	// Combines the image with the legend, scaling small images up to a minimum height
	public static BufferedImage createImageWithLegend(JPanel legend, BufferedImage image) {
		// Example: an 800x250 image is scaled by 2 to 1600x500. A legend 120x400 is scaled by 1.25
		// to 150 wide, giving a 1750x500 result with the legend to the right. Images at least 500
		// high are not scaled.
		int minimumLegendHeight = 500;
		boolean needsScaling = image.getHeight() < minimumLegendHeight;
		double imageScale = 1.0;
		int adjustedImageHeight = image.getHeight();
		int adjustedImageWidth = image.getWidth();
		if (needsScaling) {
			imageScale = minimumLegendHeight / (double) image.getHeight();
			adjustedImageHeight = (int) (image.getHeight() * imageScale);
			adjustedImageWidth = (int) (image.getWidth() * imageScale);
		}
		double legendScale = (double) (adjustedImageHeight) / (double) legend.getHeight();
		int legendHeightAfterScale = (int) (legend.getHeight() * legendScale);
		BufferedImage imageWithLegend = new BufferedImage(
				adjustedImageWidth + (int) Math.ceil(legend.getWidth() * legendScale),
				Math.max(legendHeightAfterScale, adjustedImageHeight),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D lg = (Graphics2D) imageWithLegend.getGraphics();
		lg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		lg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		if (needsScaling) {
			lg.drawImage(image.getScaledInstance(adjustedImageWidth, adjustedImageHeight,
					Image.SCALE_SMOOTH), 0, imageWithLegend.getHeight() / 2 - adjustedImageHeight / 2,
					null);
		} else {
			lg.drawImage(image, 0, imageWithLegend.getHeight() / 2 - image.getHeight() / 2, null);
		}
		lg.translate(adjustedImageWidth,
				imageWithLegend.getHeight() / 2 - legendHeightAfterScale / 2);
		lg.scale(legendScale, legendScale);
		// LegendPanel draws itself through takeScreenshot; any other panel is painted normally.
		if (legend instanceof LegendPanel) {
			((LegendPanel) legend).takeScreenshot(lg);
		} else {
			legend.paint(lg);
		}
		lg.dispose();
		return imageWithLegend;
	}

	/**
	 * Reloads the image whenever the legend changes, and, if a table is set and the current
	 * thumbnail is a property thumbnail, clears that table's thumbnail cache for the factor.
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

	/**
	 * Four label rows under the legend showing the pointer's coordinates, the sample under it, and
	 * that sample's value for the current selection.
	 */
	private static class TooltipPanel extends JPanel {

		/**
		 * Layout numbers passed unchanged to all four BreezeLabelField rows.
		 */
		private static int nw = 40;

		private static int vo = 20;

		private static int vw = 100;

		private static int h = 16;

		private static int fs = 12;

		private final BreezeLabelField xyValue =
				new BreezeLabelField("X,Y", nw, vo, "", vw, h, fs);

		private final BreezeLabelField sampleValue =
				new BreezeLabelField("Sample", nw, vo, "", vw, h, fs);

		private final BreezeLabelField valueValue =
				new BreezeLabelField("Value", nw, vo, "", vw, h, fs);

		private final BreezeLabelField nameValue =
				new BreezeLabelField("", nw, vo, "", vw, h, fs);

		public TooltipPanel() {
			super(new GridBagLayout());
			add(xyValue, GridBagHelper.create(0, new Insets(4, 5, 0, 2)));
			add(sampleValue, GridBagHelper.create(1, new Insets(4, 5, 0, 2)));
			add(valueValue, GridBagHelper.create(2, new Insets(4, 5, 0, 2)));
			add(nameValue, GridBagHelper.createLast(3, new Insets(4, 5, 4, 2)));
			BreezeTheme theme = BreezeTheme.getInstance();
			setBackground(theme.getPanelBackground());
			setPreferredSize(new Dimension(0, 85));
			setMinimumSize(new Dimension(0, 85));
		}

		/**
		 * Coordinates are shown one-based: global point (0,0) shows "1, 1". For object descriptors
		 * it shows the sample's descriptor value, as a class name or an 8-digit number. Other
		 * descriptors read the value at the pixel through PredictionValues, and MwlDescriptor also
		 * shows the wavelength, or "N/A" when it is negative. For factors it shows the sample's
		 * value text.
		 */
		public void setValue(Measurement measurement, Point globalPoint, Sample sample,
				Object item) {
			xyValue.setValue((globalPoint.x + 1) + ", " + (globalPoint.y + 1));
			nameValue.setValue("");
			if (sample != null) {
				sampleValue.setValue(sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE));
				if (item instanceof ThumbnailComboBox.ThumbnailWithDescriptor) {
					ThumbnailComboBox.ThumbnailWithDescriptor descriptor =
							(ThumbnailComboBox.ThumbnailWithDescriptor) item;
					if (descriptor.isObject()) {
						Factor factor = descriptor.getNode().getFactor();
						float value = sample.getDescriptorValue(descriptor.getNode());
						if (factor instanceof CategoryFactor) {
							CatClass c =
									((CategoryFactor) factor).getClassByValueIdx((int) value);
							if (c != null) {
								valueValue.setValue(c.getName());
							} else {
								valueValue.setValue("");
							}
						} else {
							valueValue.setValue(RtDataFormat.toString(value, 8));
						}
					} else {
						PredictionValues pv = new PredictionValues(measurement);
						if (descriptor.getNode().getFunction() instanceof MwlDescriptor) {
							pv.setBandLayer(descriptor.getNode(), descriptor.getAdditionalFactor());
							float wavelength = pv.getValue((int) globalPoint.x, (int) globalPoint.y);
							if (wavelength >= 0) {
								nameValue.setValue(wavelength);
							} else {
								nameValue.setValue("N/A");
							}
						}
						pv.setLayer(descriptor.getNode(), descriptor.getAdditionalFactor());
						valueValue.setValue(pv.formatValue((int) globalPoint.x, (int) globalPoint.y));
					}
				} else if (item instanceof Factor) {
					valueValue.setValue(((Factor) item).getStringValue(sample));
				}
			} else if (item instanceof BasicPreviewPanel.TooltipCustomValue) {
				TooltipCustomValue customValue = (BasicPreviewPanel.TooltipCustomValue) item;
				xyValue.setValue((int) (globalPoint.x * customValue.getScaleX() + 1) + ", "
						+ RtDataFormat.toString((globalPoint.y * customValue.getScaleY() + 1)));
				sampleValue.setValue(customValue.getSample((int) globalPoint.x, (int) globalPoint.y));
				valueValue.setValue(customValue.getValue((int) globalPoint.x, (int) globalPoint.y));
			} else {
				sampleValue.setValue("");
				valueValue.setValue("");
			}
		}
	}

	/**
	 * Small image of the whole picture in the renderer's corner with a white rectangle marking the
	 * zoomed area. It uses the renderer's zoom axes, so dragging inside it pans the main view, and
	 * dragging its right or bottom edge resizes it.
	 */
	private class ZoomOverviewPanel extends JPanel {

		private Point panStartPoint;

		private Point resizeStartPoint;

		private boolean resizeHoriztonal;

		private final ZoomAxis xZoom;

		private final ZoomAxis yZoom;

		/**
		 * Overview pixels per image pixel, set by calculateScale.
		 */
		private double ratio;

		public ZoomOverviewPanel(Renderer renderer) {
			xZoom = renderer.xZoom;
			yZoom = renderer.yZoom;
			setBounds(0, 0, (int) zoomLastSize, (int) zoomLastSize);
			setVisible(false);
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// Within 5 pixels of the right or bottom edge the cursor shows a resize;
					// elsewhere it shows a hand for panning.
					int distanceFromBorderX = Math.abs(getWidth() - e.getX());
					int distanceFromBorderY = Math.abs(getHeight() - e.getY());
					if (distanceFromBorderX < 5) {
						setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					} else if (distanceFromBorderY < 5) {
						setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
					} else {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					Image cachedImage = image;
					if (cachedImage != null) {
						if (panStartPoint != null) {
							// Passes 1/ratio, the image units per overview pixel, with the points
							// in the reverse order from the renderer's own pan.
							xZoom.pan(e.getX(), panStartPoint.getX(), 1.0 / ratio);
							yZoom.pan(e.getY(), panStartPoint.getY(), 1.0 / ratio);
							renderer.repaint();
							repaint();
							panStartPoint = e.getPoint();
						} else if (resizeStartPoint != null) {
							// The mouse step is scaled by zoomLastSize over the current edge
							// length. Example: size 100 and width 80, a 10-pixel drag right gives
							// delta 12.5. Changes that would bring the size to 50 or less are
							// ignored.
							double delta = (zoomLastSize / (resizeHoriztonal ? getWidth() : getHeight()))
									* (resizeHoriztonal ? e.getX() - resizeStartPoint.x
											: e.getY() - resizeStartPoint.y);
							if (zoomLastSize + delta > 50) {
								zoomLastSize += delta;
								calculateScale();
								revalidate();
								repaint();
							}
							resizeStartPoint = e.getPoint();
						}
					}
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						int distanceFromBorderX = Math.abs(getWidth() - e.getX());
						int distanceFromBorderY = Math.abs(getHeight() - e.getY());
						if (distanceFromBorderX < 5) {
							resizeStartPoint = e.getPoint();
							resizeHoriztonal = true;
						} else if (distanceFromBorderY < 5) {
							resizeStartPoint = e.getPoint();
							resizeHoriztonal = false;
						} else {
							panStartPoint = e.getPoint();
						}
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Any release ends both panning and resizing.
					ZoomOverviewPanel.this.resizeStartPoint = ZoomOverviewPanel.this.panStartPoint =
							null;
				}
			});
			addMouseWheelListener(e -> {
				int step = e.getScrollAmount() * e.getWheelRotation();
				Image cachedImage = image;
				if (cachedImage != null && scale > 0) {
					Point pointOnImage = getPointOnImage(e.getPoint());
					if (xZoom.zoom(pointOnImage.getX(), step)
							|| yZoom.zoom(pointOnImage.getY(), step)) {
						xZoom.reset();
						yZoom.reset();
						setVisible(false);
					}
					renderer.repaint();
					repaint();
				}
			});
		}

		/**
		 * Fits the image into the zoomLastSize square by the smaller axis ratio. Example: size
		 * 100, image 999x499 gives ws 0.1 and hs 0.2, so ratio 0.1 and a 99x49 panel.
		 */
		public void calculateScale() {
			BufferedImage cachedImage = origImage;
			if (cachedImage != null) {
				double wi = cachedImage.getWidth(null);
				double hi = cachedImage.getHeight(null);
				double ws = zoomLastSize / (wi + 1);
				double hs = zoomLastSize / (hi + 1);
				if (ws < hs) {
					ratio = ws;
				} else {
					ratio = hs;
				}
				setSize((int) (wi * ratio), (int) (hi * ratio));
			}
		}

		/**
		 * Used for wheel zoom over the overview; the overview position is scaled by ratio times
		 * scale and the zoom factor, then the axis minimum is added.
		 */
		private Point getPointOnImage(Point point) {
			Image cachedImage = image;
			if (cachedImage != null) {
				double wr = ratio * scale;
				return new Point((int) (point.x * wr / xZoom.relative() + xZoom.min),
						(int) (point.y * wr / yZoom.relative() + yZoom.min));
			}
			return point;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Image cachedImage = getImage();
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			BreezeTheme theme = BreezeTheme.getInstance();
			g2.setColor(theme.getPanelBackground());
			// The zoomed area is drawn as the axis bounds times ratio, at least 5 pixels each way
			// so it stays visible at high zoom.
			if (cachedImage != null && scale > 0) {
				g2.drawImage(cachedImage, 0, 0, getWidth(), getHeight(), null);
				int xmin = (int) (xZoom.min * ratio);
				int ymin = (int) (yZoom.min * ratio);
				int xmax = (int) (xZoom.max * ratio);
				int ymax = (int) (yZoom.max * ratio);
				g2.setColor(Color.white);
				g2.drawRect(xmin, ymin, Math.max(5, (xmax - xmin - 1)), Math.max(5, (ymax - ymin - 1)));
				g2.setColor(theme.getLabelForegroundDifuse());
				g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}

	/**
	 * Supplies the combo box selection to the tooltip while the mouse moves.
	 */
	protected Object getSelectedItem() {
		return thumbnailComboBox.getSelectedItem();
	}
}
