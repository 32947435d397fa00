/*
 * Draws a legend for a map or plot view and lets the user act on it. LegendPanel holds one
 * LegendRenderer at a time. setClassTypes picks category classes drawn as colour dots in a scaled
 * grid. setContinuesType picks either a vertical colour bar with value labels, or a
 * band-by-intensity colour grid for MwlDescriptor property factors. The inner panel paints the
 * background and unit text, then hands drawing to the renderer; mouse handlers ask the renderer
 * for the item under the pointer and for context-menu entries. Range edits from those menus are
 * written back to the factor, limit, tree node, variable and workflow, then trigger a repaint and
 * the change callback.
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

import lombok.Getter;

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
import se.telsatia.breeze.entry.workflow.VisualisationNode.ColorScale;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

public class LegendPanel extends JPanel implements PlotPopupMenu.ITakeScreenshot {

	/**
	 * The active renderer; it stays null until setClassTypes or setContinuesType is called, and
	 * the paint and hover code check for that.
	 */
	private LegendRenderer renderer;
	private final BreezeLabel legendLabel = new BreezeLabel("Text", true);
	private final JCheckBox sortByName = new JCheckBox("Sort by name", true);
	private final JCheckBox showOnlyIncluded = new JCheckBox("Only included", false);
	/**
	 * Receives clicks on category items; it stays null unless setListener is called.
	 */
	private LegendItemListener listener;
	private final BasicPreviewPanel previewPanel;
	/**
	 * Called after a property range is changed through the context menu; it may be null.
	 */
	private final LegendChangedCallback callback;

	public LegendPanel() {
		// Builds a stand-alone legend with no preview panel and no change callback, so the
		// thumbnail-based auto-adjust menu entries never appear.
		this(null, null);
	}
	public LegendPanel(BasicPreviewPanel previewPanel, LegendChangedCallback callback) {
		super(new GridBagLayout());
		this.previewPanel = previewPanel;
		this.callback = callback;
		BreezeTheme breezeTheme = BreezeTheme.getInstance();
		setBackground(breezeTheme.getPanelBackground());
		setBorder(new LineBorder(breezeTheme.getLabelForegroundMoreDifuse(), 2, true));
		// Sets a fixed preferred and minimum width of 150 pixels with no height preference, so the
		// parent layout decides the height.
		setPreferredSize(new Dimension(150, 0));
		setMinimumSize(new Dimension(150, 0));
		
		//Title label
		legendLabel.setFontSize(BreezeLabel.FontSize.H1);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(12, 0, 0, 0);
		add(legendLabel, gridBagConstraints);

		//Middle panel
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(12, 12, 12, 12);
		InnerLegendPanel innerLegendPanel = new InnerLegendPanel();
		add(innerLegendPanel, gridBagConstraints);

		//Sort by name
		sortByName.setFocusable(false);
		sortByName.setOpaque(false);
		sortByName.setForeground(breezeTheme.getLabelForegroundDifuse());
		sortByName.setSelected(BreezeProperties.getInstance().isSortByName());
		// Acts only while a category legend is shown. It stores the choice in BreezeProperties, so
		// it persists, then rebuilds the class list with both current checkbox states.
		sortByName.addItemListener(_ -> {
			if(renderer instanceof CategoryRenderer) {
				CategoryRenderer rend = (CategoryRenderer) renderer;
				boolean sortByName = this.sortByName.isSelected();
				BreezeProperties.getInstance().setSortByName(sortByName);
				rend.updateClasslist(showOnlyIncluded.isSelected(), sortByName);
				repaint();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 2, 2, 2);
		add(sortByName, gridBagConstraints);
		
		//Only included
		showOnlyIncluded.setFocusable(false);
		showOnlyIncluded.setOpaque(false);
		showOnlyIncluded.setForeground(breezeTheme.getLabelForegroundDifuse());
		// Hidden until setClassTypes is given an included array, because the filter has nothing to
		// work on otherwise.
		showOnlyIncluded.setVisible(false);
		showOnlyIncluded.setSelected(BreezeProperties.getInstance().isShowIncluded());
		// Like the sort box: the new state is persisted and the class list is rebuilt in place, so
		// the next paint shows the filtered list.
		showOnlyIncluded.addItemListener(_ -> {
			if(renderer instanceof CategoryRenderer) {
				CategoryRenderer rend = (CategoryRenderer) renderer;
				boolean onlyIncluded = this.showOnlyIncluded.isSelected();
				BreezeProperties.getInstance().setShowInlcuded(onlyIncluded);
				rend.updateClasslist(onlyIncluded, sortByName.isSelected());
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
				// Refits the title so it fills at most 90% of the panel width whenever the panel
				// is resized.
				legendLabel.adjustFontSizeForComponent((int)(getWidth() * 0.9));
			}
		});
		
		// One listener is shared by the outer panel and the inner drawing panel. A right-click on
		// either one opens the renderer's context menu. A left-click selects an item only when it
		// lands on the inner panel, because item hit tests use the inner panel's coordinates.
		MouseAdapter ml = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					BreezeFrame breezeFrame = BreezeFrame.getInstance();
					BreezeContextMenu contextMenu = new BreezeContextMenu(breezeFrame, Color.RED);
					renderer.addToPopup(breezeFrame, contextMenu);
					// The menu is shown only when resize() returns true.
					if (contextMenu.resize()) {
						contextMenu.setPositionLater(e);
						breezeFrame.addPage(contextMenu);
					}
				} else if (listener != null && e.getSource() == innerLegendPanel) {
					// Only the category renderer returns items, so for continuous legends a click
					// does nothing.
					Object item = renderer.getItemAt(e.getX(), e.getY());
					if (item != null)
						listener.onClick(renderer.getNode(), renderer.getFactor(), item);
				}

			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}
		};
		addMouseListener(ml);
		// Hover feedback: the hand cursor is set on the outer panel whenever the pointer is over a
		// clickable item. The outer panel's mouseExited resets it.
		innerLegendPanel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (renderer != null) {
					Object item = renderer.getItemAt(e.getX(), e.getY());
					if (item != null) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else
						setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		innerLegendPanel.addMouseListener(ml);
	}
	
	public void setListener(LegendItemListener listener) {
		this.listener = listener;
	}
	
	public void setTitle(String title) {
		legendLabel.setText(title);
		// The font is refitted straight away, because the resize listener only runs when the size
		// changes.
		legendLabel.adjustFontSizeForComponent((int)(getWidth() * 0.9));
	}

	/**
	 * Switches to the category legend. The renderer reads both checkbox states now, so the list is
	 * filtered and sorted at once. The caller must repaint to show it.
	 */
	public void setClassTypes(DescriptorTreeNode node, CategoryFactor factor, boolean[] included) {
		sortByName.setVisible(true);
		showOnlyIncluded.setVisible(included != null);
		renderer = new CategoryRenderer(node, factor, included, showOnlyIncluded.isSelected(), sortByName.isSelected());
	}
	
	public void setMinMax(Workflow workflow, PropertyFactor factor, LimitConfiguration limit, MinMax minMax, DescriptorTreeNode node) {
		// Uses the workflow's own colour scale and passes no tree-node variable.
		setContinuesType(workflow.getColorScale(), workflow, factor, limit, minMax, node, null);
	}

	/**
	 * Switches to a continuous legend. The checkboxes are hidden because they affect only category
	 * lists. MWL property factors get the band-by-intensity renderer, which receives no node or
	 * variable, so range edits there do not update a node's legend limits.
	 */
	public void setContinuesType(ColorScale colorScale, Workflow workflow, Factor factor, LimitConfiguration limit, MinMax minMax, DescriptorTreeNode node, RtBasicVariable variable) {
		sortByName.setVisible(false);
		showOnlyIncluded.setVisible(false);
		if(factor instanceof MwlDescriptor.PropertyFactorMwl) {
			MwlDescriptor.PropertyFactorMwl f = (MwlDescriptor.PropertyFactorMwl)factor;
			renderer = new MwlPropertyRenderer(workflow, f, limit, minMax, colorScale);
		} else {
			renderer = new PropertyRenderer(workflow, factor, limit, minMax, colorScale, node, variable);
		}
		
	}
	
	/**
	 * Paints the panel into g with the checkboxes hidden, so the image shows only the title and
	 * legend. It then restores each box to the visibility it had before, rather than forcing it
	 * back on.
	 */
	public void takeScreenshot(Graphics2D g) {
		boolean sortByName = this.sortByName.isVisible();
		boolean showOnlyIncluded = this.showOnlyIncluded.isVisible();
		
		this.sortByName.setVisible(false);
		this.showOnlyIncluded.setVisible(false);
		
		paint(g);
		
		this.sortByName.setVisible(sortByName);
		this.showOnlyIncluded.setVisible(showOnlyIncluded);
	}
	
	public interface LegendItemListener {
		void onClick(DescriptorTreeNode node, Factor factor, Object item);
	}
	
	public interface LegendChangedCallback {
		void onChange();
	}
	
	/**
	 * A transparent drawing surface that fills with the theme background and then lets the current
	 * renderer draw at the panel's full size.
	 */
	private class InnerLegendPanel extends JPanel {
		
		public InnerLegendPanel() {
			super();
			setOpaque(false);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2D = (Graphics2D) g;
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2D.setColor(BreezeTheme.getInstance().getPanelBackground());
			int width = getWidth();
			int height = getHeight();
			g2D.fillRect(0, 0, width, height);

			// Every renderer measures text with this fixed bold 12-point font, so label sizes and
			// grid scaling depend on it.
			g2D.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
			
			if (renderer != null) {
				// A property factor with a non-empty unit shows that unit in the top-left corner,
				// 2% in and 5% down, above the colour bar.
				if(renderer.getFactor() instanceof PropertyFactor prop) {
					String unit = prop.getUnit();
					if(unit != null && unit.isEmpty() == false) {
						int textX0 = (int) (width * 0.02);
						int textY0 = (int) (height * 0.05);
						g2D.setColor(BreezeTheme.getInstance().getLabelForeground());
						g2D.drawString(unit, textX0, textY0);
					}
				}
				renderer.render(g2D, width, height);
			}
		
		}
	}
	
	/**
	 * Strategy for one kind of legend. getItemAt takes inner-panel pixel coordinates and returns
	 * null when nothing is hit. addToPopup adds this legend's entries to the right-click menu.
	 */
	private interface LegendRenderer {
		void render(Graphics2D g, int width, int height);

		Factor getFactor();

		DescriptorTreeNode getNode();

		Object getItemAt(int x, int y);

		void addToPopup(BreezeFrame breezeFrame, BreezeContextMenu contextMenu);
		
	}

	/**
	 * The last colour scale and the palette built from it, shared by every LegendPanel. A new
	 * palette is created only when the requested scale differs from the cached one.
	 */
	static ColorScale cachedColorScale;
	static PlotContinuousColor cachedContinuesColor;
	
	private ContinuousColorInterface getColorScale(ColorScale colorScale) {
		if(colorScale.notEquals(cachedColorScale)) {
			cachedColorScale = colorScale;
			cachedContinuesColor = cachedColorScale.create();
		}
		return cachedContinuesColor;
	}
	
	/**
	 * Continuous legend: a vertical colour bar with evenly spaced value labels between
	 * minMax.min() and minMax.max(). Range changes are written back through updateMinMax.
	 */
	private class PropertyRenderer implements LegendRenderer {

		private final Workflow workflow;
		private final Factor factor;
		private final LimitConfiguration limit;
		/**
		 * Replaced whenever the range is changed through the context menu, so the next paint uses
		 * the new range.
		 */
		protected MinMax minMax;
		protected final ContinuousColorInterface continuesColor;
		private final FunctionTreeNode node;
		private final RtBasicVariable variable;

		public PropertyRenderer(Workflow workflow, Factor factor, LimitConfiguration limit, final MinMax minMax, final ColorScale scale, final DescriptorTreeNode node, RtBasicVariable variable) {
			this.workflow = workflow;
			this.factor = factor;
			this.limit = limit;
			this.minMax = minMax;
			this.continuesColor = getColorScale(scale);
			this.node = node;
			this.variable = variable;
		}
		
		@Override
		public void addToPopup(BreezeFrame breezeFrame, BreezeContextMenu contextMenu) {
			// The two auto-adjust entries appear only when the preview panel shows a property
			// thumbnail, because that thumbnail computes the range from its data.
			if(previewPanel != null && previewPanel.getThumbnail() instanceof ThumbnailProperty tp) {
				
				contextMenu.addButtonCloseClick("Auto adjust (2.5% cutoff)", () -> {
					BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {
						@Override
						public void runAction() throws Exception {
							MinMax minMax = tp.getOrCalculateMinMax();
							updateMinMax(minMax);
						}
					}, "Auto adjusting");
				});
				
				contextMenu.addButtonCloseClick("Custom adjust...", () -> {
					BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig().setColor(BreezeType.Analyse.getColor()).setTitle("Set Cutoff Percentage (" + legendLabel.getText() + ")").setText("Enter outlier cutoff percentage (0 - 49%)").setInputObject("2.5").setActionListener(e -> {
						// The percentage entered is clamped to 0–49 and turned into a fraction.
						// For example, 2.5 gives 0.025 and 60 gives 0.49.
						double cutoff = Math.max(0, Math.min(49, e.getDouble())) / 100;
						BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {
							@Override
							public void runAction() throws Exception {
								MinMax minMax = tp.calculateMinMax(cutoff);
								updateMinMax(minMax);
							}
						}, "Calculating custom min/max");

					}));
				});
				
				contextMenu.addSeparator();
			}
			
			// Always offered. It opens a dialog filled with the current range and applies whatever
			// the user confirms.
			contextMenu.addButtonCloseClick("Set min and max", () -> {
				BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("Set min and max (" + legendLabel.getText() + ")").setText("")
						.setInputObject(null).setCustomPanel(new MinMaxInputPanel(minMax)).setActionListener(event -> {
					MinMaxInputPanel inputPanel = ((MinMaxInputPanel)event.getBreezeCustomPanel());
					updateMinMax(inputPanel.getResult());
				}));
			});
		}


		/**
		 * Applies a new range everywhere it is kept. The limit configuration's wrapper for the
		 * factor takes precedence; otherwise the factor itself is updated. An owning Analyse and
		 * the workflow are saved, the tree node's legend min and max and any variable are updated,
		 * and then the outer LegendPanel repaints and the callback fires.
		 */
		private void updateMinMax(MinMax minMax) {
			this.minMax = minMax;

			if (factor != null) {
				if (limit != null) {
					PropertyLimit wrapper = limit.getWrapper(factor);
					if (wrapper != null)
						wrapper.setMinMax(minMax);
					else
						factor.setMinMax(minMax);
				} else {
					factor.setMinMax(minMax);
				}
				Object treeNode = node != null ? node.getAnalyse() : null;
				if (treeNode instanceof Analyse) {
					((Analyse)treeNode).save();
				}
				if (workflow != null)
					workflow.saveNoChangeIndex();
			}
			
			if(node != null) {
				node.setLegendMin(minMax.min());
				node.setLegendMax(minMax.max());
				workflow.saveNoChangeIndex();
			}
			
			if(variable != null) {
				variable.setMinMax(minMax);
			}
			
			repaint();
			if(callback != null) {
				callback.onChange();
			}
		}

		/**
		 * Builds a multi-line prompt naming the cutoff and, when present, the factor and the
		 * limit.
		 */
		private String getText(String cutoff) {
			StringBuilder sb = new StringBuilder();
			sb.append("Set ").append(cutoff).append(" value");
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
		public void render(Graphics2D g, int panelWidth, int panelHeight) {
			// The colour bar covers the right half of the panel, starting 10% from the top and
			// spanning 80% of the height. The extra pixel in the width absorbs rounding at the
			// right edge.
			int colorBarX = (int) (panelWidth * 0.5);
			int colorBarY = (int) (panelHeight * 0.1);
			int colorBarWidth = (int) (panelWidth * 0.5) + 1;
			int colorBarHeight = (int) (panelHeight * 0.8);
			
			int numColors = continuesColor.getNrColors();
			if (numColors <= 0 || colorBarHeight <= 0)
				return;

			// Section edges are kept as doubles and rounded one by one, so the sections tile
			// without gaps. With a height of 100 starting at 10 and 3 colours, the edges are 10,
			// 43, 77 and 110, giving heights 33, 34 and 33.
			double colorSectionHeight = colorBarHeight / (double)numColors;
			
			double currentYDouble = colorBarY;
			for (int i = 0; i < numColors; i++) {
				// Colours are drawn in reverse, so colour index 0 sits at the bottom next to the
				// minimum label.
				g.setColor(continuesColor.getColor(numColors - i - 1));
				double nextYDouble = (i == numColors - 1) ? colorBarY + colorBarHeight : colorBarY + (i + 1) * colorSectionHeight;
				int startY = (int)Math.round(currentYDouble);
				int sectionHeight = (int)Math.round(nextYDouble) - startY;
				// A section is at least one pixel high, so every colour stays visible when there
				// are more colours than pixels.
				if (sectionHeight <= 0) sectionHeight = 1;
				g.fillRect(colorBarX, startY, colorBarWidth, sectionHeight);
				currentYDouble = nextYDouble;
			}
			
			double minDouble = minMax.min();
			double maxDouble = minMax.max();

			g.setColor(BreezeTheme.getInstance().getLabelForeground());
			Font labelFont = g.getFont();
			FontMetrics fm = g.getFontMetrics(labelFont);

			// A zero-width range cannot be spread along the bar, so one centre line labelled with
			// the single value is drawn instead.
			if (maxDouble == minDouble) {
				int middleLineY = colorBarY + colorBarHeight / 2;
				g.drawLine(colorBarX - (int)(panelWidth * 0.05), middleLineY, colorBarX + colorBarWidth, middleLineY);
				String text = RtDataFormat.toString(minDouble, 4);
				double textWidth = fm.stringWidth(text);
				int textHeight = fm.getHeight();
				int textX = colorBarX - (int)(panelWidth * 0.1 + textWidth);
				if (textX < 0) textX = 0;
				g.drawString(text, textX, middleLineY + textHeight / 3);
				return;
			}
			
			AxisRange axisRange = new AxisRange(minDouble, maxDouble);
			// Only the number of ticks from AxisRange is used, with a floor of 2. The labels
			// themselves are spread evenly from min to max rather than placed at AxisRange's tick
			// positions.
			axisRange.setAxisTicks(colorBarHeight, 35, 4, false, false);
			int numTicks = Math.max(2, axisRange.getTickList().size());

			double idealLabelHeight = numTicks > 1 ? colorBarHeight / (double)(numTicks - 1) : colorBarHeight;
			double stringHeight = fm.getHeight();
			// For example, a bar 80 pixels high with 5 ticks gives 20-pixel slots. A 12-point font
			// whose line height is 20 exceeds 16, so it shrinks to 12 × 16/20 = 9.6 points. The
			// size never goes below 8.
			if (stringHeight > idealLabelHeight * 0.8) {
				// If labels are too big for their slot, shrink the font so text fits without overlap
				float newSize = (float)Math.max(8f, labelFont.getSize2D() * (float)(idealLabelHeight * 0.8 / stringHeight));
				labelFont = labelFont.deriveFont(newSize);
				g.setFont(labelFont);
				fm = g.getFontMetrics(labelFont);
			}
			
			for (int i = 0; i < numTicks; i++) {
				// With 5 ticks over 0–1, the ratios 0, 0.25 … 1 give the values 0, 0.25 … 1, drawn
				// from the bottom edge of the bar up to its top.
				double ratio = (numTicks == 1) ? 0.0 : (double)i / (numTicks - 1);
				double value = minDouble + ratio * (maxDouble - minDouble);
				int yPos = (int) Math.round(colorBarY + colorBarHeight - ratio * colorBarHeight);
				g.drawLine(colorBarX - (int)(panelWidth * 0.05), yPos, colorBarX + colorBarWidth, yPos);
				String text = RtDataFormat.toString(value, 4);
				int textWidth = fm.stringWidth(text);
				int textHeight = fm.getHeight();
				// Each label ends 10% of the panel width to the left of the bar and is clamped at
				// the panel edge. Adding a third of the text height to the baseline roughly
				// centres the text on its tick line.
				int textX = colorBarX - (int)(panelWidth * 0.1 + textWidth);
				if (textX < 0) textX = 0;
				g.drawString(text, textX, yPos + textHeight / 3);
			}
		}

		@Override
		public Object getItemAt(int x, int y) {
			// The colour bar has no clickable items.
			return null;
		}

		@Override
		public Factor getFactor() {
			return factor;
		}

		@Override
		public DescriptorTreeNode getNode() {
			return null;
		}
		
	}

	/**
	 * Category legend: one colour dot and name per class, laid out by TextGrid at whatever scale
	 * lets every entry fit in the panel.
	 */
	private class CategoryRenderer implements LegendRenderer {

		private List<CatClass> classList = new ArrayList<>();
		/**
		 * Built on each render and reused by getItemAt, so hit tests match the layout that was
		 * last painted.
		 */
		private TextGrid textGrid;
		/**
		 * textHeight is the font line height padded by corrY, which is 10% of that height, on each
		 * side. textHeightOrig keeps the unpadded height.
		 */
		private int textHeight;
		private double corrY;
		private int textHeightOrig;
		private final DescriptorTreeNode node;
		private final CategoryFactor factor;
		private final boolean[] included;
		
		public CategoryRenderer(DescriptorTreeNode node, final CategoryFactor factor, boolean[] included, boolean selected, boolean sortByName) {
			this.node = node;
			this.factor = factor;
			this.included = included;

			updateClasslist(selected, sortByName);
		}

		/**
		 * Rebuilds classList. When 'selected' is true and an included array exists, only included
		 * leaves are kept. An optional case-insensitive name sort follows, then duplicates are
		 * dropped. A null factor gives an empty list.
		 */
		private void updateClasslist(boolean selected, boolean sortByName) {
			if (factor != null) {
				classList = selected && included != null ? factor.getLeafs(included) : factor.getLeafs();
				if(sortByName) classList.sort((CatClass cc1, CatClass cc2) -> cc1.getName().compareToIgnoreCase(cc2.getName()));
				HashSet<String> set = new HashSet<>();
				// Duplicates are keyed by the lower-cased name plus the RGB value when a colour
				// exists. The first entry in the current order wins, so "Sand" and "sand" with the
				// same colour appear once.
				for(Iterator<CatClass> iterator = classList.iterator(); iterator.hasNext();) {
					 CatClass cc = iterator.next();
					 String s = cc.getName().toLowerCase();
					 Color color = cc.getColor();
					 if(color != null) s += ":" + color.getRGB();
					 if(set.contains(s)) {
						 iterator.remove();
					 } else {
						 set.add(s);
					 }
				}
			} else {
				classList = new ArrayList<>();
			}
		}

		@Override
		public void render(Graphics2D g, int width, int height) {
			BreezeTheme breezeTheme = BreezeTheme.getInstance();
			g.setColor(breezeTheme.getLabelForeground());
			FontMetrics fontMetrics = g.getFontMetrics();
			textHeight = fontMetrics.getHeight();
			textHeightOrig = textHeight;
			// Example: a line height of 15 gives corrY 1.5 and a padded row height of 18.
			corrY = textHeight * 0.1;
			textHeight += corrY * 2;
			// The name starts just past a space one line height wide, which holds the colour dot.
			// The cell width adds 5% slack to the widest name.
			int textX0 = (int)(Math.ceil(textHeightOrig) * 1.05);
			int textWidth = (int)((TextGrid.getMaxTextWidth(fontMetrics, classList) + textX0) * 1.05);

			if(textWidth > 0) {
				textGrid = new TextGrid(classList.size(), textWidth, textHeight, width, height);

				// Coordinates passed to the callback are in unscaled grid units; TextGrid has
				// already scaled the graphics. The dot is 60% of the line height and vertically
				// centred in the cell.
				textGrid.render(g, (int x, int y, int i, double textWidthDouble, double textHeightDouble) -> {
					CatClass cc = classList.get(i);
					int colorSize = (int)(textHeightOrig * 0.6);
					int colorX = (int)(x + corrY);
					int colorY	= (int)(y + textHeightDouble / 2 - colorSize / 2.0);
					int textY	= (int)(y + textHeightDouble / 2 + textHeightOrig / 3.0);
					g.setColor(cc.getColor());
					g.fillOval(colorX, colorY, colorSize, colorSize);
					g.setColor(breezeTheme.getLabelForeground());
					g.drawOval(colorX, colorY, colorSize, colorSize);
					g.drawString(cc.getName(), x + textX0, textY);
				});
			}
		}

		/**
		 * Category legends add no context-menu entries.
		 */
		@Override
		public void addToPopup(BreezeFrame breezeFrame, BreezeContextMenu contextMenu) {
			
		}
		
		@Override
		public CatClass getItemAt(int x, int y) {
			if(textGrid != null) {
				// Each cell's dot centre is mapped to screen coordinates with the grid scale r. A
				// cell is hit only when the pointer lies within colorSize of that centre, and when
				// several are hit, the nearest one wins.
				int si = textGrid.getIndexAt((int i, int j, double r) -> {
					int colorSize = (int) (textHeightOrig * 0.6 * r);
					double colorX = (i + corrY + colorSize / 2.) * r;
					double colorY = (j + textHeight / 2.) * r;
					
					double dx = Math.abs(colorX - x);
					double dy = Math.abs(colorY - y);
					double distance = Math.sqrt(dx * dx + dy * dy);
					if (distance < colorSize)
						return distance;
					else
						return -1;
		
				});
				// The index is range-checked because the list can be rebuilt by a checkbox after
				// the grid was laid out.
				if (si >= 0 && si < classList.size()) 
					return classList.get(si);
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
	 * Lays out nrTexts equal cells in column-major order and finds the single scale factor at
	 * which all of them fit in the panel. Rendering and hit testing walk the same layout.
	 */
	public static class TextGrid {
		@Getter private final int rows;
		@Getter private int columns;

		@Getter private double ratio;
		private final int nrTexts;
		private final double textWidth;
		private final double textHeight;

		public TextGrid(int nrTexts, double textWidth, double textHeight, int width, int height) {
			this.nrTexts = nrTexts;
			this.textWidth = textWidth;
			this.textHeight = textHeight;
			
			// Tries every column count from 1 to nrTexts and keeps the one allowing the largest
			// scale; ties keep the fewer columns. Example: 5 cells of 100×20 in a 200×100 panel.
			// One column allows min(2, 1) = 1, two columns allow min(1, 1.67) = 1, three allow
			// 0.66, so there is 1 column at scale 1. With no texts, columns and ratio stay 0 and
			// nothing is drawn.
			for (int i = 1; i <= nrTexts; i++) {
				double c = Math.ceil(nrTexts / (double)i);
				double r1 = Math.min(width / i  / textWidth, height / c / textHeight);
				if(r1 > ratio) {
					ratio = r1;
					columns = i;
				}
			}
			// Rows are the number of scaled cells that fit the panel height, at least as many as
			// the items need. Columns fill top to bottom before moving right.
			rows = (int)Math.max(Math.ceil(nrTexts / (double)columns), height / (textHeight * ratio));
		}

		public void render(Graphics2D g, RenderCallback renderCallback) {
			AffineTransform affineTransform = g.getTransform();
			// The scale applies to everything the callback draws. The original transform is
			// restored afterwards so later painting is unaffected.
			g.scale(ratio, ratio);
			
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					int i = x * rows + y;
					if (i < nrTexts) {
						renderCallback.render((int)(x * textWidth), (int)(y * textHeight), i, textWidth, textHeight);
					}
				}
			}
			
			g.setTransform(affineTransform);
		}

		public int getIndexAt(ItemAtCallback itemAtCallback) {
			// A negative distance from the callback means a miss. The result is the nearest hit's
			// index, or -1 when every cell misses.
			double minDist = Integer.MAX_VALUE;
			int minIndex = -1;
			
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					int i = x * rows + y;
					if (i < nrTexts) {
						double d = itemAtCallback.itemDist((int)(x * textWidth), (int)(y * textHeight), ratio);
						if(0 <= d && d < minDist) {
							minDist = d;
							minIndex = i;
						}
					}
				}
			}
			return minIndex;
		}

		public static int getMaxTextWidth(FontMetrics fontMetrics, List<CatClass> classList) {
			// Starts from the width of a five-character sample, so short or empty names still get
			// a usable cell width.
			int textWidth = fontMetrics.stringWidth("12345");
			for(CatClass cc : classList) {
				int width = fontMetrics.stringWidth(cc.getName());
				if(textWidth < width) textWidth = width;
			}
			return textWidth;
		}
		
		public interface RenderCallback {
			void render(int x, int y, int i, double textWidthDouble, double textHeightDouble);
		}

		public interface ItemAtCallback {
			double itemDist(int x, int y, double r);
		}

	}

	/**
	 * Legend for multi-wavelength properties: a grid with one column per palette colour and one
	 * row per intensity step, with a value axis on the left and band-name labels below.
	 */
	private class MwlPropertyRenderer extends PropertyRenderer {

		private final BandNames bandNames;
		private final MwlColors mwlColors;
		
		public MwlPropertyRenderer(Workflow workflow, MwlDescriptor.PropertyFactorMwl factor, LimitConfiguration limit, final MinMax minMax, final ColorScale scale) {
			super(workflow, factor, limit, minMax, scale, null, null);
			this.bandNames = factor.getBandNames();
			this.mwlColors = new MwlColors(continuesColor);
		}
		
		@Override
		public void addToPopup(BreezeFrame breezeFrame, BreezeContextMenu contextMenu) {
			super.addToPopup(breezeFrame, contextMenu);
		}

		@Override
		public void render(Graphics2D g, int panelWidth, int panelHeight) {
			// The left axis area is at least 60 pixels wide, or 20% of the panel if that is wider.
			// The grid gets the rest of the width and 80% of the height below a 10% top margin.
			int axisWidth = (int)Math.max(60, panelWidth * 0.2);
			
			int topMargin = (int) (panelHeight * 0.1);
			int plotWidth = panelWidth - axisWidth;
			int plotHeight = (int)(panelHeight * 0.8);
			
			FontMetrics fontMetrics = g.getFontMetrics();
			int fontHeight = fontMetrics.getHeight();
			
			int nrWl = mwlColors.getColorCount();
			double wlWidth = plotWidth / (double) nrWl;
			// Each cell is drawn 2 pixels wider and taller than its fractional step, so the next
			// cell overlaps it and no gaps appear where steps round down.
			int pixelWlWidth = (int) Math.ceil(wlWidth + 2);

			int nrI = mwlColors.getBlendCount();
			double iHeight = plotHeight / (double) nrI;
			int pixelIHeight = (int) Math.ceil(iHeight + 2);
			
			double wl0 = axisWidth;
			for (int x = 0; x < nrWl; x++) {
				double i0 = topMargin;
				for (int y = 0; y < nrI; y++) {
					// Intensity index 0 is drawn in the bottom row.
					g.setColor(mwlColors.getColor(x, nrI - y - 1));
					g.fillRect((int)wl0, (int)i0, pixelWlWidth, pixelIHeight);
					i0 += iHeight;
				}
				wl0 += wlWidth;
			}

			
			Float min = minMax.min();
			Float max = minMax.max();
			float range = max - min;
			// Narrow ranges get an extra decimal in the tick text. For example, 0–0.3 gets 4
			// decimals and 0–1 gets 3.
			int decimals = range < 0.5 ? 4 : 3;
			int tickWidth = (int) (panelWidth * 0.05);
			AxisRange axisRange = new AxisRange(min, max);
			axisRange.setAxisTicks(plotHeight, 35, decimals, false, false);
			List<TickInfo> tickList = axisRange.getTickList();
			g.setColor(BreezeTheme.getInstance().getLabelForeground());
			for (TickInfo tick : tickList) {
				// Unlike the plain colour bar, ticks here sit at AxisRange's actual positions,
				// mapped linearly from min at the bottom to max at the top.
				int y = (int)(plotHeight - (tick.pos - min)/range * plotHeight) + topMargin;
				g.drawLine(axisWidth - tickWidth, y, axisWidth + plotWidth, y);
				String text = tick.text;
				int stringWidth = fontMetrics.stringWidth(text);
				int x = axisWidth - (int)(panelWidth * 0.1 + stringWidth);
				g.drawString(text, x, y + fontHeight / 3);
			}
			
			// The label count is capped by the number of bands and by how many labels of about 1.8
			// times the first name's width fit. For example, 6 bands and a width of 400 with a
			// 30-pixel name give min(6, 8) = 6 labels.
			double nrLabelesF = Math.min(bandNames.size(), Math.ceil(plotWidth / (fontMetrics.stringWidth(bandNames.get(0)) * 1.8)));
			double labelWidth = (plotWidth - 1) / nrLabelesF;
			// With 6 bands and 6 labels the step is 5/6, so markers 0–6 show band indices 0, 0, 1,
			// 2, 3, 4, 5, capped at the last band.
			double dWl = (bandNames.size() - 1) / nrLabelesF;
			
			g.setColor(BreezeTheme.getInstance().getLabelForeground());
			for (int x = 0; x <= nrLabelesF; x++) {
				int markerX = (int)(axisWidth + labelWidth * x);
				int markerY = topMargin + plotHeight;
				g.drawLine(markerX, markerY, markerX, markerY + fontHeight / 2);
				
				int labelY = markerY + fontHeight * 2;
				String labelText = bandNames.getFormated((int)Math.min(bandNames.size() - 1, x * dWl));
				int labelWidth2 = fontMetrics.stringWidth(labelText);
				// Each label ends at its marker. Drawing stops after the first label wider than
				// the marker spacing, so overlapping labels do not continue across the axis.
				g.drawString(labelText, markerX - labelWidth2, labelY);
				if(labelWidth < labelWidth2) {
					break;
				}
			}
		}
		
	}
	
	/**
	 * Precomputes, for each colour of a continuous palette, 256 blend steps as Color objects and
	 * as RGBA arrays with alpha always 255. It is indexed by [colour][blend step].
	 */
	public static class MwlColors {
		private final Color[][] colors;
		private final int[][][] colorArray;

		public MwlColors(ContinuousColorInterface continuesColor) {
			// The arrays are 256 steps wide, one more than getBlendCount, so every index from 0 to
			// getBlendCount() is valid. The blend fraction s runs from 0 up to 255/256.
			int blendCount = getBlendCount() + 1;
			colors = new Color[continuesColor.getNrColors()][blendCount];
			colorArray = new int[continuesColor.getNrColors()][blendCount][4];
			for (int i = 0; i < continuesColor.getNrColors(); i++) {
				Color c = continuesColor.getColor(i);
				for (int j = 0; j < blendCount; j++) {
					double s = j / (double) blendCount;
					colorArray[i][j][0] = RtPerfectSpread.blendDark(c.getRed(),   s, 0);
					colorArray[i][j][1] = RtPerfectSpread.blendDark(c.getGreen(), s, 0);
					colorArray[i][j][2] = RtPerfectSpread.blendDark(c.getBlue(),  s, 0);
					colorArray[i][j][3] = 255;
					colors[i][j] = new Color(colorArray[i][j][0], colorArray[i][j][1], colorArray[i][j][2]);
				}
			}
		}
		
		public int getBlendCount() {
			return 255;
		}
		
		public int getColorCount() {
			return colors.length;
		}
		
		public Color getColor(int colorIndex, int intensity) {
			return colors[colorIndex][intensity];
		}
		
		public int[] getArray(int colorIndex, int intensity) {
			return colorArray[colorIndex][intensity];
		}
	
	}
	
	/**
	 * Dialog body with two number fields prefilled from the current range. The confirmed values
	 * come back as a new MinMax.
	 */
	public static class MinMaxInputPanel extends AbstractBreezeCustomPanel {

		private BreezeInputField.Number minInputField;
		private BreezeInputField.Number maxInputField;

		public MinMaxInputPanel(MinMax minMax) {
			setLayout(new GridBagLayout());
			setOpaque(false);
			setBackground(BreezeTheme.getInstance().getPanelBackground());
			minInputField = new BreezeInputField.Number("Min", minMax.min(), "");
			add(minInputField, GridBagHelper.createWithWeigthX1(0, new Insets(12, 12, 0, 12)));
			maxInputField = new BreezeInputField.Number("Max", minMax.max(), "");
			add(maxInputField, GridBagHelper.createWithWeigthX1(1, new Insets(12, 12, 12, 12)));
			setPreferredSize(new Dimension(450, 250));
		}

		@Override
		public MinMax getResult() {
			// Reads both fields as floats. Nothing here checks that min is below max.
			return new MinMax(minInputField.getNumberFloat(), maxInputField.getNumberFloat());
		}

		@Override
		public void onShow() {
			// Focuses the Min field with its text selected, so typing replaces the value at once.
			minInputField.requestFocusAndSelectAll();
		}

		@Override
		public boolean usePreferredSize() {
			return true;
		}
	
	}
	
	/**
	 * Opens a demo window showing the multi-wavelength legend with six sample band names, a 0–1
	 * range and a test workflow that does no I/O.
	 */
	static void main() {
		JFrame jFrame = new JFrame();
		jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		LegendPanel legendPanel = new LegendPanel();
		BandNames bandNames = new BandNames("1755", "1765", "1775", "1880", "1990", "2000");
		legendPanel.setContinuesType(new ColorScale("hsv"), new WorkflowWithoutIO(), new MwlDescriptor.PropertyFactorMwl("test", "id", bandNames, null, 0), null, new MinMax(0f, 1f), null, null);
		jFrame.getContentPane().add(legendPanel);

		jFrame.setSize(600, 600);
		jFrame.setLocationRelativeTo(null);
		jFrame.setVisible(true);
	}
}
