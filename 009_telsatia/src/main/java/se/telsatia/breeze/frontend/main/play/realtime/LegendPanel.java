/*
 * Draws a legend beside a plot in one of three modes: a grid of coloured category dots with their
 * names, a vertical continuous colour bar with value ticks, or, for MWL property factors, a
 * two-dimensional colour field with band names along the bottom. Callers choose the mode through
 * setClassTypes, setMinMax or setContinuesType, and each of these replaces the renderer field.
 * InnerLegendPanel paints by handing its size to that renderer, and the mouse handlers ask the
 * same renderer for the item under the pointer or for context menu entries. In category mode, two
 * checkboxes rebuild the class list and store their state in BreezeProperties. In the continuous
 * modes, a right-click menu edits the range, writes it back to the model, saves it, and reports
 * the change through the callback.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

/**
 * Legend panel showing either category classes or a continuous color scale.
 */
public class LegendPanel extends JPanel {

	/**
	 * Active legend mode. It is null until one of the set methods runs, and painting draws nothing
	 * while it is null. Each set call replaces it with a new renderer and does not repaint.
	 */
	private LegendRenderer renderer;
	private final BreezeLabel legendLabel = new BreezeLabel("Text", true);
	private final JCheckBox sortByName = new JCheckBox("Sort by name", true);
	private final JCheckBox showOnlyIncluded = new JCheckBox("Only included", false);
	/**
	 * Consulted only for left clicks on the inner panel. While it is null, clicks on items are
	 * ignored.
	 */
	private LegendItemListener listener;
	/**
	 * May be null, as in the no-argument constructor. It is used only to offer "Auto adjust" when
	 * its thumbnail is a ThumbnailProperty.
	 */
	private final BasicPreviewPanel previewPanel;
	/**
	 * May be null. It is invoked after every range change made through the continuous renderers'
	 * menu.
	 */
	private final LegendChangedCallback callback;

	/**
	 * Builds a panel with no preview and no change callback, so the continuous menu offers only
	 * "Set min" and "Set max". The demo in main uses this constructor.
	 */
	public LegendPanel() {
		this(null, null);
	}

	public LegendPanel(BasicPreviewPanel previewPanel, LegendChangedCallback callback) {
		// Grid rows: 0 holds the title, 1 holds the drawing surface that takes all spare space,
		// and 2 and 3 hold the two checkboxes anchored top-left.
		super(new GridBagLayout());
		this.previewPanel = previewPanel;
		this.callback = callback;
		BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPanelBackground());
		setBorder(new LineBorder(theme.getLabelForegroundMoreDifuse(), 2, true));
		// Only the width of 150 is fixed. A height of 0 leaves the vertical size to the parent
		// layout.
		setPreferredSize(new Dimension(150, 0));
		setMinimumSize(new Dimension(150, 0));
		legendLabel.setFontSize(BreezeLabel.FontSize.H1);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(12, 0, 0, 0);
		add(legendLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(12, 12, 12, 12);
		InnerLegendPanel innerLegendPanel = new InnerLegendPanel();
		add(innerLegendPanel, gridBagConstraints);
		sortByName.setFocusable(false);
		sortByName.setOpaque(false);
		sortByName.setForeground(theme.getLabelForegroundDifuse());
		// Starts from the stored preference, so the checkbox matches what the user chose last time
		// it was toggled.
		sortByName.setSelected(BreezeProperties.getInstance().isSortByName());
		// Acts only in category mode. It persists the new choice, rebuilds the class list with
		// both current flags, then repaints. In the other modes this checkbox is hidden.
		sortByName.addItemListener(event -> {
			LegendRenderer current = renderer;
			if (current instanceof CategoryRenderer) {
				CategoryRenderer cr = (CategoryRenderer) current;
				boolean selected = sortByName.isSelected();
				BreezeProperties.getInstance().setSortByName(selected);
				cr.updateClasslist(showOnlyIncluded.isSelected(), selected);
				repaint();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 2, 2, 2);
		add(sortByName, gridBagConstraints);
		showOnlyIncluded.setFocusable(false);
		showOnlyIncluded.setOpaque(false);
		showOnlyIncluded.setForeground(theme.getLabelForegroundDifuse());
		// Stays hidden until setClassTypes receives a non-null included array, because without
		// that array there is nothing to filter by.
		showOnlyIncluded.setVisible(false);
		showOnlyIncluded.setSelected(BreezeProperties.getInstance().isShowIncluded());
		showOnlyIncluded.addItemListener(event -> {
			LegendRenderer current = renderer;
			if (current instanceof CategoryRenderer) {
				CategoryRenderer cr = (CategoryRenderer) current;
				boolean selected = showOnlyIncluded.isSelected();
				BreezeProperties.getInstance().setShowInlcuded(selected);
				cr.updateClasslist(selected, sortByName.isSelected());
				repaint();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 2, 2, 2);
		add(showOnlyIncluded, gridBagConstraints);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Keeps the title within 90% of the current panel width whenever the panel is
				// resized.
				legendLabel.adjustFontSizeForComponent((int) (getWidth() * 0.9));
			}
		});
		// One adapter serves both the outer and the inner panel. A right click on either opens the
		// renderer's menu. Left clicks count only when they come from the inner panel, because
		// getItemAt expects coordinates relative to the inner panel's origin.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					BreezeFrame frame = BreezeFrame.getInstance();
					BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);
					renderer.addToPopup(frame, popupDialog);
					// The menu is positioned and added to the frame only when resize() returns
					// true.
					if (popupDialog.resize()) {
						popupDialog.setPositionLater(e);
						frame.addPage(popupDialog);
					}
				} else if (listener != null && e.getSource() == innerLegendPanel) {
					Object item = renderer.getItemAt(e.getX(), e.getY());
					if (item != null) {
						listener.onClick(renderer.getNode(), renderer.getFactor(), item);
					}

				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// The adapter is also registered on the inner panel, so leaving either panel
				// resets the hand cursor set by the motion listener.
				setCursor(Cursor.getDefaultCursor());
			}

		};
		addMouseListener(mouseAdapter);
		// Sets the cursor on the outer panel. The inner panel sets no cursor of its own, so Swing
		// shows the parent's cursor over it. Continuous renderers always return null from
		// getItemAt, so their cursor stays the default.
		innerLegendPanel.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				if (renderer != null) {
					Object item = renderer.getItemAt(e.getX(), e.getY());
					if (item != null) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						setCursor(Cursor.getDefaultCursor());
					}
				}
			}

		});
		innerLegendPanel.addMouseListener(mouseAdapter);
	}

	public void setListener(LegendItemListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		legendLabel.setText(title);
		// Re-fits the font at once instead of waiting for a resize. Before the first layout the
		// width is 0, which gives a target width of 0.
		legendLabel.adjustFontSizeForComponent((int) (getWidth() * 0.9));
	}

	/**
	 * Builds the category renderer from the current checkbox states. Passing included as null
	 * hides "Only included" and makes the renderer ignore that filter.
	 */
	public void setClassTypes(DescriptorTreeNode node, CategoryFactor factor, boolean[] included) {
		sortByName.setVisible(true);
		showOnlyIncluded.setVisible(included != null);
		renderer = new CategoryRenderer(node, factor, included, showOnlyIncluded.isSelected(), sortByName.isSelected());
	}

	public void setMinMax(Workflow workflow, PropertyFactor factor, LimitConfiguration limit, MinMax minMax,
                          DescriptorTreeNode node) {
		// Uses the workflow's own colour scale and passes no variable. Where the range is written
		// back is decided in updateMinMax.
		setContinuesType(workflow.getColorScale(), workflow, factor, limit, minMax, node, null);
	}

	public void setContinuesType(VisualisationNode.ColorScale colorScale, Workflow workflow, PropertyFactor factor,
                                 LimitConfiguration limit, MinMax minMax, DescriptorTreeNode node, RtBasicVariable variable) {
		sortByName.setVisible(false);
		showOnlyIncluded.setVisible(false);
		// MWL factors get the two-dimensional renderer. For them, node and variable are dropped,
		// and range changes go only through the factor or the limit wrapper.
		if (factor instanceof MwlDescriptor.PropertyFactorMwl) {
			renderer = new MwlPropertyRenderer(workflow, (MwlDescriptor.PropertyFactorMwl) factor, limit, minMax,
					colorScale);
		} else {
			renderer = new PropertyRenderer(workflow, factor, limit, minMax, colorScale, node, variable);
		}
	}

	/**
	 * Paints the whole panel into g with both checkboxes hidden, so the image contains only the
	 * title and the legend. Their earlier visibility is restored afterwards, so a checkbox that
	 * was hidden before stays hidden.
	 */
	public void takeScreenshot(Graphics2D g) {
		boolean sortByNameVisible = sortByName.isVisible();
		boolean showOnlyIncludedVisible = showOnlyIncluded.isVisible();
		sortByName.setVisible(false);
		showOnlyIncluded.setVisible(false);
		paint(g);
		sortByName.setVisible(sortByNameVisible);
		showOnlyIncluded.setVisible(showOnlyIncludedVisible);
	}

	public interface LegendItemListener {
		/**
		 * In category mode, node and factor come from the current renderer and item is the
		 * CatClass that was clicked.
		 */
		public void onClick(DescriptorTreeNode node, Factor factor, Object item);
	}
	
	public interface LegendChangedCallback {
		public void onChange();
	}

	/**
	 * Transparent, but it paints the panel background itself before the renderer draws. The fixed
	 * bold SansSerif 12 font is the font every renderer measures its text with.
	 */
	private class InnerLegendPanel extends JPanel {

		public InnerLegendPanel() {
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2.setColor(BreezeTheme.getInstance().getPanelBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setFont(new Font("SansSerif", Font.BOLD, 12));
			if (renderer != null) {
				renderer.render(g2, getWidth(), getHeight());
			}
		}
	}

	/**
	 * All coordinates are inner-panel pixels. render receives the inner panel's current width and
	 * height.
	 */
	private interface LegendRenderer {
		public void render(Graphics2D g2, int width, int height);

		public Factor getFactor();

		public DescriptorTreeNode getNode();

		public Object getItemAt(int x, int y);

		public void addToPopup(BreezeFrame frame, BreezeContextMenu popupDialog);
	}
	
	/**
	 * Static, so every LegendPanel shares one cached colour scale and the instance created from
	 * it.
	 */
	static VisualisationNode.ColorScale cachedColorScale;
	static PlotContinuousColor cachedContinuesColor;

	/**
	 * Rebuilds the colour instance only when notEquals reports a different scale; otherwise it
	 * returns the shared instance. As a result, renderers built with equal scales hold the same
	 * object.
	 */
	private ContinuousColorInterface getColorScale(VisualisationNode.ColorScale colorScale) {
		// don't create new for every seen object but cache it
		if(colorScale.notEquals(cachedColorScale)) {
			cachedColorScale = colorScale;
			cachedContinuesColor = cachedColorScale.create();
		}
		return cachedContinuesColor;
	}

	private class PropertyRenderer implements LegendRenderer {

		private final Workflow workflow;
		private final PropertyFactor factor;
		private final LimitConfiguration limit;
		/**
		 * Not final, because the menu actions replace it with the edited range.
		 */
		protected MinMax minMax;
		protected final ContinuousColorInterface continuesColor;
		private final FunctionTreeNode node;
		private final RtBasicVariable variable;

		public PropertyRenderer(Workflow workflow, PropertyFactor factor, LimitConfiguration limit, final MinMax minMax,
                                final VisualisationNode.ColorScale colorScale, final DescriptorTreeNode node, RtBasicVariable variable) {
			this.workflow = workflow;
			this.factor = factor;
			this.limit = limit;
			this.minMax = minMax;
			this.continuesColor = getColorScale(colorScale);
			this.node = node;
			this.variable = variable;
		}

		@Override
		public void render(Graphics2D g2, int width, int height) {
			// display range
			int sx = (int) (width * 0.5);
			int sy = (int) (height * 0.1);
			int sw = (int) (width * 0.5) + 1;
			int sh = (int) (height * 0.8);
			int colorCount = continuesColor.getNrColors();
			double dy = (double) sh / colorCount;
			double lastYp = sy;
			for (int i = 0; i < colorCount; i++) {
				// Colours are drawn from the last index down to the first, so the highest index
				// appears at the top. For example, with height 500 (sy 50, sh 400) and 100
				// colours, dy is 4.
				g2.setColor(continuesColor.getColor(colorCount - i - 1));
				// Each strip is ceil(dy + 2) pixels high, 6 in the example, so it overlaps the
				// next strip by about 2 pixels. This hides the gaps left when the fractional
				// positions are cast to int.
				g2.fillRect(sx, (int) (lastYp), sw, (int) Math.ceil(dy + 2));
				lastYp += dy;
			}
			double cmin = minMax.min();
			double cmax = minMax.max();
			int digits = 4;
			boolean percent = false;
			AxisRange continuesRange = new AxisRange(cmin, cmax);
			continuesRange.setAxisTicks(sh, 35, digits, percent, false);
			List<TickInfo> list = continuesRange.getTickList();
			g2.setColor(BreezeTheme.getInstance().getLabelForeground());
			FontMetrics fm = g2.getFontMetrics();
			for (TickInfo tickInfo : list) {
				double pos = tickInfo.pos;
				// Maps a tick value so that cmin lands at the bar bottom (sy + sh) and cmax at its
				// top (sy). For example, with cmin 0, cmax 10, pos 5, sh 400 and sy 50, the tick
				// lands at 400 - 200 + 50 = 250.
				int screen = (int) (sh - ((pos - cmin) / (cmax - cmin) * sh)) + sy;
				g2.drawLine(sx - (int) (width * 0.05), screen, sx + sw, screen);
				String descr = tickInfo.text;
				double fw = fm.stringWidth(descr);
				int fh = fm.getHeight();
				// Each label is right-aligned to end 10% of the width left of the bar. The
				// baseline is lowered by a third of the font height so the text sits roughly
				// centred on its tick line, which starts 5% of the width left of the bar.
				g2.drawString(descr, sx - (int) (width * 0.1 + fw), screen + fh / 3);
			}
		}

		@Override
		public void addToPopup(BreezeFrame frame, BreezeContextMenu popupDialog) {
			// "Auto adjust" is offered only when the preview thumbnail can compute a range. The
			// range is computed inside a cancellable progress dialog.
			if (previewPanel != null && previewPanel.getThumbnail() instanceof ThumbnailProperty tp) {
				popupDialog.addButtonCloseClick("Auto adjust",
						() ->
							BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

								@Override
								public void runAction() throws Exception {
									updateMinMax(tp.getOrCalculateMinMax());
								}
							}, "Auto adjusting")
								);
			}
			// Both input dialogs are prefilled with the current bound. The parsed value replaces
			// only that bound, and the other bound is kept.
			popupDialog.addButtonCloseClick("Set min",
					() ->
						BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INPUT_OPTION, "Set min",
								getText("min"), RtDataFormat.toString(minMax.min()), e -> {
									float value = RtDataFormat.toNumberFloat(e.result().toString());
									updateMinMax(new MinMax(value, minMax.max()));
								}));
			popupDialog.addButtonCloseClick("Set max",
					() ->
						BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INPUT_OPTION, "Set max",
								getText("max"), RtDataFormat.toString(minMax.max()), e -> {
									float value = RtDataFormat.toNumberFloat(e.result().toString());
									updateMinMax(new MinMax(minMax.min(), value));
								}));
		}

		/**
		 * Stores the new range and writes it back in order of precedence. If there is a factor,
		 * the range goes to the limit's wrapper when the limit has one, otherwise to the factor
		 * itself, and then the analysis and the workflow are saved. Otherwise it goes to the
		 * node's legend bounds, and failing that to the variable. In every case the method then
		 * repaints and notifies the callback.
		 */
		private void updateMinMax(MinMax minMax) {
			this.minMax = minMax;
			if (factor != null) {
				if (limit != null) {
					PropertyLimit wrapper = limit.getWrapper(factor);
					if (wrapper != null) {
						wrapper.setMinMax(minMax);
					} else {
						factor.setMinMax(minMax);
					}
				} else {
					factor.setMinMax(minMax);
				}
				// A null node yields null here, so the instanceof test fails and nothing is saved.
				if ((node != null ? node.getAnalyse() : null) instanceof Analyse analyse) {
					analyse.save();
				}
				if (workflow != null) {
					workflow.saveNoChangeIndex();
				}
			} else if (node != null) {
				node.setLegendMin(minMax.min());
				node.setLegendMax(minMax.max());
				workflow.saveNoChangeIndex();
			} else if (variable != null) {
				variable.setMinMax(minMax);
			}
			repaint();
			if( callback != null ) {
				callback.onChange();
			}
		}

		/**
		 * Builds the dialog prompt. For example, with a factor and a limit it gives "Set min
		 * value", a blank line, "Factor: " plus the factor's toString, then "Limit: " plus the
		 * limit's toString.
		 */
		private String getText(String type) {
			StringBuffer sb = new StringBuffer();
			sb.append("Set " + type + " value");
			if (factor != null) {
				sb.append("\n\nFactor: ");
				sb.append(factor);
			}
			if (limit != null) {
				sb.append("\nLimit: ");
				sb.append(limit);
			}
			return sb.toString();
		}

		@Override
		public Object getItemAt(int x, int y) {
			return null;
		}

		@Override
		public Factor getFactor() {
			return null;
		}

		@Override
		public DescriptorTreeNode getNode() {
			return null;
		}

	}

	/**
	 * Lays out the category classes through TextGrid. The grid, the text metrics and corrY are
	 * computed in render and reused by getItemAt, so hit testing finds nothing before the first
	 * paint.
	 */
	private class CategoryRenderer implements LegendRenderer {

		// all visible
		private List<CatClass> classList = new ArrayList<>();
		private TextGrid textGrid;
		private int textHeight;
		private double corrY;
		private int textHeightOrig;
		private final DescriptorTreeNode node;
		private final CategoryFactor factor;
		private final boolean[] included;

		public CategoryRenderer(DescriptorTreeNode node, final CategoryFactor factor, boolean[] included,
                                boolean onlyIncluded, boolean sortByName) {
			this.node = node;
			this.factor = factor;
			this.included = included;
			updateClasslist(onlyIncluded, sortByName);
		}

		/**
		 * Takes the leaves, filtered by included when requested and when that array exists, and
		 * optionally sorts them by name ignoring case. It then removes duplicates, keyed by the
		 * lower-case name plus the RGB value when a colour is set, keeping the first occurrence.
		 * For example, "Sand" and "sand" with the same red colour leave a single entry, while a
		 * blue "sand" stays separate.
		 */
		private void updateClasslist(boolean onlyIncluded, boolean sortByName) {
			if (factor != null) {
				classList = onlyIncluded && included != null ? factor.getLeafs(included) : factor.getLeafs();
				if (sortByName) {
					classList.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
				}
				// check duplicates
				HashSet<Object> seen = new HashSet<>();
				for (Iterator<CatClass> iter = classList.iterator(); iter.hasNext();) {
					CatClass catClass = iter.next();
					String identifier = catClass.getName().toLowerCase();
					Color color = catClass.getColor();
					if (color != null) {
						identifier = identifier + ":" + color.getRGB();
					}
					if (seen.contains(identifier)) {
						iter.remove();
					} else {
						seen.add(identifier);
					}
				}
			} else {
				classList = new ArrayList<>();
			}
		}

		@Override
		public void render(Graphics2D g2, int width, int height) {
			BreezeTheme theme = BreezeTheme.getInstance();
			g2.setColor(theme.getLabelForeground());
			FontMetrics fm = g2.getFontMetrics();
			// The cell height is the font height plus 10% padding above and below. For example, a
			// font height of 15 gives corrY 1.5 and textHeight 18.
			textHeight = fm.getHeight();
			textHeightOrig = textHeight;
			corrY = textHeight * 0.1;
			textHeight += corrY * 2;
			// The dot column is about 1.05 font heights wide, 15 pixels in the example. Cell width
			// is the widest name plus this column, enlarged by 5%.
			int iconWidth = (int) (Math.ceil(textHeightOrig) * 1.05);
			int maxTextWidth = (int) ((TextGrid.getMaxTextWidth(fm, classList) + iconWidth) * 1.05);
			if (maxTextWidth > 0) {
				textGrid = new TextGrid(classList.size(), maxTextWidth, textHeight, width, height);
				// The callback draws in unscaled cell coordinates, because TextGrid has already
				// scaled the graphics. The dot diameter is 60% of the font height, inset by corrY
				// and centred vertically. The name's baseline is a third of the font height below
				// the cell centre.
				textGrid.render(g2, (xpos, ypos, indx, textWidth, textHeight) -> {
					CatClass catClass = classList.get(indx);
					int size = (int) (textHeightOrig * 0.6);
					int x = (int) (xpos + corrY);
					int y = (int) (ypos + textHeight / 2.0 - size / 2.0);
					int yText = (int) (ypos + textHeight / 2.0 + (textHeightOrig / 3.0));
					g2.setColor(catClass.getColor());
					g2.fillOval(x, y, size, size);
					g2.setColor(theme.getLabelForeground());
					g2.drawOval(x, y, size, size);
					g2.drawString(catClass.getName(), xpos + iconWidth, yText);
				});
			}
		}

		@Override
		public void addToPopup(BreezeFrame frame, BreezeContextMenu popupDialog) {

		}

		@Override
		public CatClass getItemAt(int xc, int yc) {
			// Each cell's dot centre is converted to screen pixels through the grid ratio and
			// compared with the pointer. A distance below the scaled dot size counts as a hit, and
			// the nearest hit wins.
			if (textGrid != null) {
				int index = textGrid.getIndexAt((xpos, ypos, ratio) -> {
					int size = (int) (textHeightOrig * 0.6 * ratio);
					double x = ((xpos + corrY + (size / 2.0)) * ratio);
					double y = (ypos + textHeight / 2.0) * ratio;
					double diffx = Math.abs(x - xc);
					double diffy = Math.abs(y - yc);
					double diff = Math.sqrt(diffx * diffx + diffy * diffy);
					if (diff < size) {
						return diff;
					}
					return -1;
				});
				// A checkbox can rebuild classList between paints while textGrid still holds the
				// old count, so the index is range-checked.
				if (index >= 0 && index < classList.size()) {
					return classList.get(index);
				}
			}
			return null;
		}

		@Override
		public CategoryFactor getFactor() {
			return factor;
		}

		@Override
		public DescriptorTreeNode getNode() {
			return node;
		}

	}

	/**
	 * Chooses the column count whose uniform scale factor is largest while all cells still fit the
	 * area. Cells are filled column by column, so a cell's index is column × rows + row.
	 */
	public static class TextGrid {
		private final int rows;
		private int columns;
		/**
		 * Starts at 0, so the first column count that gives a positive scale is always accepted.
		 */
		private double ratio; // orig size ratio
		private final int numText;
		private final double textWidth;
		private final double textHeight;

		public TextGrid(int numText, double textWidth, double textHeight, int width, int height) {
			this.numText = numText;
			this.textWidth = textWidth;
			this.textHeight = textHeight;
			// column base
			for (int c = 1; c <= numText; c++) {
				double rowsPerColumn = Math.ceil(numText / (double) c);
				double widthRatio = (width / c) / textWidth;
				double textHeightPerColumn = (height / rowsPerColumn);
				double heightRatio = textHeightPerColumn / textHeight;
				double ratio = Math.min(widthRatio, heightRatio);
				if (ratio > this.ratio) {
					this.ratio = ratio;
					columns = c;
				}
			}
			// Rows are whichever is larger: the number needed to hold all texts, or the number
			// that fit the height at the chosen scale. In the example both are 10.
			rows = (int) Math.max(Math.ceil(numText / (double) columns), height / (textHeight * ratio));
		}

		/**
		 * Scales the graphics by the grid ratio so the callback can draw with unscaled cell
		 * positions. The original transform is restored so later drawing on g2 is not scaled.
		 */
		public void render(Graphics2D g2, RenderCallback renderCallback) {
			AffineTransform transform = g2.getTransform();
			g2.scale(ratio, ratio);
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					int indx = x * rows + y;
					if (indx < numText) {
						int xpos = (int) (x * textWidth);
						int ypos = (int) (y * textHeight);
						renderCallback.render(xpos, ypos, indx, textWidth, textHeight);
					}
				}
			}
			g2.setTransform(transform);
		}

		/**
		 * Walks the cells in the same order as render. The callback returns a distance, or a
		 * negative value for a miss. The index of the smallest non-negative distance is returned,
		 * or -1 when nothing hits.
		 */
		public int getIndexAt(ItemAtCallback callback) {
			double maxDist = Integer.MAX_VALUE;
			int closestIndx = -1;
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					int indx = x * rows + y;
					if (indx < numText) {
						int xpos = (int) (x * textWidth);
						int ypos = (int) (y * textHeight);
						double dist = callback.itemDist(xpos, ypos, ratio);
						if (dist >= 0 && dist < maxDist) {
							maxDist = dist;
							closestIndx = indx;
						}
					}
				}
			}
			return closestIndx;
		}

		public int getRows() {
			return rows;
		}

		public int getColumns() {
			return columns;
		}

		public double getRatio() {
			return ratio;
		}

		public interface RenderCallback {
			public void render(int xpos, int ypos, int indx, double textWidth, double textHeight);
		}

		public interface ItemAtCallback {
			public double itemDist(int xpos, int ypos, double ratio);
		}

		public static int getMaxTextWidth(FontMetrics fm, List<CatClass> classList) {
			// The width of "12345" acts as a minimum, so short names still get a reasonably wide
			// cell.
			int maxTextWidth = fm.stringWidth("12345");
			for (CatClass catClass : classList) {
				int textWidth = fm.stringWidth(catClass.getName());
				if (maxTextWidth < textWidth) {
					maxTextWidth = textWidth;
				}
			}
			return maxTextWidth;
		}
	}

	/**
	 * Draws a field whose columns follow the colour scale and whose rows follow darkening levels,
	 * with the value range on the left and band names along the bottom.
	 */
	private class MwlPropertyRenderer extends PropertyRenderer {

		private final BandNames bandNames;
		private final MwlColors mwlColors;

		public MwlPropertyRenderer(Workflow workflow, MwlDescriptor.PropertyFactorMwl factor, LimitConfiguration limit, final MinMax minMax,
                                   final VisualisationNode.ColorScale colorScale) {
			super(workflow, factor, limit, minMax, colorScale, null, null);
			this.bandNames = factor.getBandNames();
			mwlColors = new MwlColors(continuesColor);
		}

		@Override
		public void render(Graphics2D g2, int width, int height) {
			// The left margin is at least 60 pixels or 20% of the width, and the field takes the
			// rest. For example, a width of 400 gives sx 80 and sw 320.
			int sx = (int) Math.max(60, width * 0.2);
			int sy = (int) (height * 0.1);
			int sw = width - sx;
			int sh = (int) (height * 0.8);
			FontMetrics fm = g2.getFontMetrics();
			int fh = fm.getHeight();
			int colorCount = mwlColors.getColorCount();
			double dx = (double) sw / colorCount;
			int dw = (int) Math.ceil(dx + 2);
			int blendCount = mwlColors.getBlendCount();
			double dy = (double) sh / blendCount;
			int dh = (int) Math.ceil(dy + 2);
			double lastXp = sx;
			for (int xi = 0; xi < colorCount; xi++) {
				double lastYp = sy;
				for (int yi = 0; yi < blendCount; yi++) {
					// Each cell is drawn about 2 pixels larger than its step, as in the simple
					// bar. The level index is reversed, so level blendCount - 1 is at the top and
					// level 0 at the bottom.
					g2.setColor(mwlColors.getColor(xi, blendCount - yi - 1));
					g2.fillRect((int) lastXp, (int) lastYp, dw, dh);
					lastYp += dy;
				}
				lastXp += dx;
			}
			Float cmin = minMax.min();
			Float cmax = minMax.max();
			float abs = cmax - cmin;
			// no percent
			int digits = abs < 0.5 ? 4 : 3;
			boolean percent = false;
			int lineLength = (int) (width * 0.05);
			AxisRange continuesRange = new AxisRange(cmin, cmax);
			continuesRange.setAxisTicks(sh, 35, digits, percent, false);
			List<TickInfo> list = continuesRange.getTickList();
			g2.setColor(BreezeTheme.getInstance().getLabelForeground());
			for (TickInfo tickInfo : list) {
				double pos = tickInfo.pos;
				int screen = (int) (sh - ((pos - cmin) / abs * sh)) + sy;
				g2.drawLine(sx - lineLength, screen, sx + sw, screen);
				String descr = tickInfo.text;
				g2.drawString(descr, sx - (int) (width * 0.1 + fm.stringWidth(descr)), screen + fh / 3);
			}
			// bottom
			double numberBands = Math.min(bandNames.size(), Math.ceil(sw / (fm.stringWidth(bandNames.get(0)) * 1.8)));
			double stepSize = (sw - 1) / numberBands;
			double step = (bandNames.size() - 1) / numberBands;
			g2.setColor(BreezeTheme.getInstance().getLabelForeground());
			// In the example the step size is 319/6, about 53.2, and the index step is 5/6. Seven
			// ticks are drawn, labelled with bands 0, 0, 1, 2, 3, 4 and 5. The loop stops after
			// the first label that is wider than the step size.
			for (int bi = 0; bi <= numberBands; bi++) {
				int x = (int) (sx + stepSize * bi);
				int yh = sy + sh;
				g2.drawLine(x, yh, x, yh + fh / 2);
				// Each tick extends half a font height below the field. Its label ends at the tick
				// and sits two font heights below the field.
				int y = yh + fh * 2;
				String bandName = bandNames.getFormated(Math.min(bandNames.size() - 1, (int) (bi * step)));
				int bw = fm.stringWidth(bandName);
				g2.drawString(bandName, x - bw, y);
				if(stepSize < bw) {
					break;
				}
			}
		}

		@Override
		public void addToPopup(BreezeFrame frame, BreezeContextMenu popupDialog) {
			super.addToPopup(frame, popupDialog);
		}
	}
	
	/**
	 * Precomputes, for every scale colour, a column of progressively darkened variants. Each
	 * variant is stored both as a Color object for painting and as an RGBA int array with alpha
	 * 255.
	 */
	public static class MwlColors {

		private final Color[][] colors;
		private final int[][][] colorArray;
		
		public MwlColors(ContinuousColorInterface colorScale) {
			// Stores blendCount + 1 = 256 levels, so p = bi / 256 runs from 0 to 255/256 and never
			// reaches 1. The offset stays 0 for every colour.
			int blendCount = getBlendCount() + 1;
			colors = new Color[colorScale.getNrColors()][blendCount];
			colorArray = new int[colorScale.getNrColors()][blendCount][4];
			double offset = 0;
			for (int i = 0; i < colorScale.getNrColors(); i++) {
				// next color
				Color color = colorScale.getColor(i);
				for(int bi = 0; bi < blendCount; bi++) {
					double p = bi / (double) blendCount;
					colorArray[i][bi][0] = RtPerfectSpread.blendDark(color.getRed(), p, offset);
					colorArray[i][bi][1] = RtPerfectSpread.blendDark(color.getGreen(), p, offset);
					colorArray[i][bi][2] = RtPerfectSpread.blendDark(color.getBlue(), p, offset);
					colorArray[i][bi][3] = 255;
					colors[i][bi] = new Color(colorArray[i][bi][0], colorArray[i][bi][1], colorArray[i][bi][2]);
				}
			}
		}

		/**
		 * The renderer iterates levels 0 to 254 using this count, and it also sets the vertical
		 * step.
		 */
		public int getBlendCount() {
			return 255;
		}
		
		public int getColorCount() {
			return colors.length;
		}
		

		public Color getColor(int i, int b) {
			return colors[i][b];
		}
		
		public int[] getArray(int i, int b) {
			// Returns the stored array itself, so writing to it changes the table.
			return colorArray[i][b];
		}
		
	}

	public static void main(String[] arg) {
		// Stand-alone demo: shows the MWL legend for a six-band test factor with range 0 to 1 in a
		// 600 by 600 window.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		LegendPanel comp = new LegendPanel();
		BandNames bandNames = new BandNames("1755", "1765", "1775", "1880", "1990", "2000");
		comp.setContinuesType(new VisualisationNode.ColorScale("hsv"), new WorkflowWithoutIO(),
				new MwlDescriptor.PropertyFactorMwl("test", "id", bandNames, null, 0f), null, new MinMax(0f, 1f), null, null);
		frame.getContentPane().add(comp);
		frame.setSize(600, 600);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

}
