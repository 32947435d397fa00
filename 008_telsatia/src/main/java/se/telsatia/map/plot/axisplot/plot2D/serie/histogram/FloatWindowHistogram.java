/*
 * Draws a histogram series in a 2D plot window. getMinmaxX rebuilds one HistogramClass per layer,
 * which bins that layer's leaves over the x range, and records the tallest bin for the y axis. The
 * inner PlotHistogram ground paints each bin as bars, with the layers of a bin side by side, and
 * maps screen or data rectangles back to the leaves of the bins they hit. Tooltips and info text
 * find a bin by matching its first leaf. minmaxX, maxinbin and the histogram list hold the last
 * rebuild, so painting and the y range reflect whatever getMinmax(0, ...) or setCreated last
 * computed.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractFloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.settings.ComboBoxBins;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;

public class FloatWindowHistogram extends AbstractFloatWindowSerie
{

	/**
	 * Largest leaf count in any bin of any layer after the last rebuild in getMinmaxX; getMinmax
	 * uses it as the top of the y range.
	 */
	private double maxinbin;

	/**
	 * Counts leaves sharing the same color.
	 */
	private static class CountRGBClass
	{
		/**
		 * Number of leaves seen with this color, compared in paint to find the most frequent color
		 * of a bin.
		 */
		public int count = 0;

		public Color color;

		public CountRGBClass(Color color)
		{
			this.color = color;
		}

		public void increase()
		{
			count++;
		}
	}

	/**
	 * Plot ground drawing the histogram bars.
	 */
	private class PlotHistogram extends FloatWindowPlot2D.PlotGrid
	{

		public PlotHistogram(double x, double y, Color color)
		{

			super(color, x, y);
		}

		/**
		 * Returns the leaves of every bin whose bar overlaps the data box from start to stop. Here
		 * a bar spans one full binsize centred on its bin and runs from 0 up to the leaf count.
		 * Example: binsize 2, minmaxX[0] 10 and bin 3 give vx 15, so the bar covers x 15 to 17.
		 * Unless rooted is set, leaves that are already selected are left out.
		 */
		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] start, double[] stop, boolean rooted)
		{

			LinkedList<ZoneLeaf> rootbox = new LinkedList<ZoneLeaf>();
			if (histogramClassList != null)
			{
				int size = histogramClassList.size();
				// loop layers
				for (int ii = 0; ii < size; ii++)
				{
					HistogramClass hClass = histogramClassList.get(ii);
					double binsize = hClass.getBinsize();
					double vx, yht;
					double ylt;
					// Loop over bins
					for (int oi = 0; oi < hClass.size(); oi++)
					{
						ArrayList<ZoneLeaf> zLeaf = hClass.get(oi);
						if (zLeaf.size() > 0)
						{
							yht = zLeaf.size();
							// The bar bottom is the lower of 0 and the value, and the top is the
							// higher; with leaf counts the span is always 0 to the count.
							ylt = yht < 0 ? yht : 0;
							yht = yht < 0 ? 0 : yht;
							vx = oi * binsize + minmaxX[0] - binsize / 2d;
							// Interval overlap on both axes; touching edges count as a hit.
							if ((start[0] <= vx + binsize && stop[0] >= vx) && (start[1] <= yht && stop[1] >= ylt))
							{

								for (ZoneLeaf leaf : zLeaf)
								{
									if (!rooted && leaf.isSelected())
										continue;
									rootbox.add(leaf);
								}

							}

						}
					}
				}

			}

			return rootbox;
		}

		@Override
		public ZoneLeaf getLeafAt(Point point)
		{

			// Probes a square of getHandWidth pixels centred on the point, excluding selected
			// leaves, and returns the first leaf found, or null when nothing is hit.
			int ai = getHandWidth();
			LinkedList<ZoneLeaf> data = collectRectangleFromScreen(point.x - ai / 2, point.y - ai / 2, ai, ai, false,
					AbstractRubberband.RubberType.Normal);
			if (data.isEmpty())
				return null;
			return data.get(0);

		}

		@Override
		public boolean hasLeafAt(Point point)
		{
			// Same probe as getLeafAt, reporting only whether anything was found.
			int ai = getHandWidth();
			LinkedList<ZoneLeaf> data = collectRectangleFromScreen(point.x - ai / 2, point.y - ai / 2, ai, ai, false,
					AbstractRubberband.RubberType.Normal);
			return !data.isEmpty();
		}

		@Override
		public void paint(Graphics2D g2d, byte mode, double dh)
		{
			// Screen position of data (0, 0); its y is the bars' baseline and the starting value
			// of every pixel column in blockImage.
			final int[] orign = translateToScreenInt(0, 0);

			// Mode bits steer the pass: bit 1 paints the grid and full bars in leaf colors, and
			// bit 2 paints only the selected part of each bin in the selection color. Bit 4
			// without bit 1 draws each layer's statistics instead of bars. Without bit 1, nothing
			// is drawn when the selection is empty.
			if ((mode & 1) == 1)
			{
				super.paint(g2d, mode, dh);
			}
			else
			{

				if ((mode & 4) == 4)
				{
					if (histogramClassList != null)
					{
						g2d.setClip(null);
						int size = histogramClassList.size();
						// loop layers
						for (int ii = 0; ii < size; ii++)
						{
							HistogramClass hClass = histogramClassList.get(ii);
							AbstractSerieLayer layer = hClass.getLayer();
							// Draw it
							if (layer.hasStatistics())
								layer.drawStatistics(g2d, 0, dh);
						}
					}
					return;
				}
				if (selectionList.isEmpty())
					return;
			}

			// blockImage holds, per screen pixel column, the top and bottom y of bars already
			// drawn in this pass. It is resized to the plot width and reset to the baseline so
			// each pass starts with no spans.
			double side = getTryWidth();
			if (blockImage == null || blockImage.length != (int) side)
				blockImage = new int[(int) side][2];
			for (int ii = 0; ii < (int) side; ii++)
			{
				blockImage[ii][0] = orign[1];
				blockImage[ii][1] = orign[1];
			}
			// Nothing more to draw unless bit 1 or bit 2 is set.
			if (histogramClassList == null || (mode & 3) <= 0)
				return;

			// get range and clip
			AxisRange xRange = getRange(0, 0);
			AxisRange yRange = getRange(1, 0);
			int[] dot1 = translateToScreenInt(xRange.getMin(), yRange.getMin());
			int[] dot2 = translateToScreenInt(xRange.getMax(), yRange.getMax());
			// Screen y grows downward, so the point for the range maxima gives the clip's top edge
			// and the point for the minima its bottom.
			Rectangle clip = new Rectangle(dot1[0], dot2[1], dot2[0] - dot1[0], dot1[1] - dot2[1]);
			g2d.setClip(clip.x, clip.y, clip.width, clip.height);

			// The color setting stored under key 3 of the first main layer decides bar coloring;
			// its selected type is tested below for 4 and 7.
			ComboBoxColor scb = (ComboBoxColor) plotAxisLayerPanel.getMainLayer(0).getSettingsBoxMap().get((byte) 3);
			ContinuousColorInterface fColor = scb.getContinuesColor();
			int ncolor = scb.getSelectedType();

			{
				java.awt.Color color = null;
				double vx = 0;
				double[] p1 = new double[2];
				double[] p2 = new double[2];
				double binsize, gapx;
				int size = histogramClassList.size();
				// loop layers
				for (int ii = 0; ii < size; ii++)
				{

					HistogramClass hClass = histogramClassList.get(ii);

					binsize = hClass.getBinsize();

					// Each bin is split into one slot per layer, so the layers of a bin are drawn
					// next to each other.
					gapx = binsize / size;

					// Loop over bins
					for (int oi = 0; oi < hClass.size(); oi++)
					{

						ArrayList<ZoneLeaf> zLeaf = hClass.get(oi);

						if (zLeaf.size() <= 0)
							continue;

						int selcount = 0;
						// Check for dot only to plot selection
						if ((mode & 2) == 2)
						{
							selcount = countSelectionContent(zLeaf);
							// Nothing to plot for this bin
							if (selcount == 0)
								continue;
						}

						color = zLeaf.get(0).getColor();

						// Simplifies to oi * binsize + minmaxX[0] + ii * gapx - binsize / 2, so
						// bin oi starts half a bin left of its centre and layer ii takes the ii-th
						// slot. Example: binsize 2, two layers (gapx 1), minmaxX[0] 10, bin 3 and
						// layer 1 give 6 + 10 + 1 - 1 = 16, a slot from 16 to 17.
						vx = oi * size * gapx + minmaxX[0] + ii * gapx - size * gapx / 2d;

						double xt = vx + gapx;
						translateToScreenDouble(p1, vx, 0, 0);
						if ((mode & 2) == 2)
						{
							// In selection mode the bar height is the selected count only.
							translateToScreenDouble(p2, xt, selcount * 1d, 0);
						}
						else
						{
							translateToScreenDouble(p2, xt, zLeaf.size() * 1d, 0);
							if (ncolor == 4)
							{
								// Colors by bin position along the gradient: bin 5 of 20 with 10
								// colors gives index (int)(0.25 * 10) = 2.
								color = fColor.getColor((int) (1. * oi / hClass.size() * fColor.getNrColors()));
							}
							else if (ncolor == 7)
							{
								// Use the most frequent color in the bin
								CountRGBClass clas = null;

								// Counts leaves by RGB value. The count must be strictly greater
								// to switch, so on a tie the color that first reached the top
								// count is kept; clas is set on the first leaf because bins here
								// are never empty.
								HashMap<Integer, CountRGBClass> map = new HashMap<Integer, CountRGBClass>();
								for (ZoneLeaf leaf : zLeaf)
								{
									java.awt.Color c = leaf.getColor();
									Integer rgb = c.getRGB();
									CountRGBClass fc = map.get(rgb);
									if (fc == null)
									{
										fc = new CountRGBClass(c);
										map.put(rgb, fc);
									}
									fc.increase();
									if (clas == null || fc.count > clas.count)
										clas = fc;

								}
								color = clas.color;
							}

						}
						double wi = p2[0] - p1[0];
						// Pixel height from the baseline to p2[1], which is the bar top since
						// counts are non-negative.
						double he = Math.abs(orign[1] - p2[1]);
						double order = p2[1];
						// Skip bars already covered in this pixel column
						boolean draw = true;
						// A bar is skipped when the span already recorded for its left pixel
						// column covers it; otherwise that column records the bar's span. Bars
						// starting at or left of column 0, or past the array, are not tracked.
						// They are dropped only when they lie wholly left of the plot or start
						// beyond its width.
						if (p1[0] > 0 && p1[0] < blockImage.length)
						{
							if (order < blockImage[(int) p1[0]][0] || order + he > blockImage[(int) p1[0]][1])
							{
								blockImage[(int) p1[0]][0] = (int) order;
								blockImage[(int) p1[0]][1] = (int) (order + he);
							}
							else
							{
								draw = false;
							}
						}
						else
						{
							if (p2[0] < 0 || p1[0] > (int) side)
								draw = false;
						}
						if (draw)
						{
							Rectangle2D.Double rec = new Rectangle2D.Double(p1[0], order, wi, he);
							if ((mode & 1) == 1)
							{
								g2d.setStroke(axisStroke);
								g2d.setColor(color);
								g2d.fill(rec);
								// Only bars wider than 5 pixels get a black outline.
								if (wi > 5)
								{
									g2d.setColor(Color.black);
									g2d.draw(rec);
								}
							}
							else
							{
								// Selection pass: bars are filled in the selection color, and the
								// outline uses the selection stroke.
								g2d.setColor(selectionColor);
								g2d.fill(rec);
								if (wi > 5)
								{
									g2d.setStroke(selStroke);
									g2d.setColor(Color.black);
									g2d.draw(rec);
								}
							}

						}
					}
				}
			}

		}

	}

	/**
	 * Count the number of selected elements in leaf array.
	 */
	private final static int countSelectionContent(final ArrayList<ZoneLeaf> zLeaf)
	{
		// Used by paint to set the height of selection bars and to skip bins with no selected
		// leaves.
		int count = 0;
		for (ZoneLeaf leaf : zLeaf)
			if (leaf.isSelected())
				count++;
		return count;
	}

	/**
	 * Multiplies maxinbin for the top of the y range; at 1 the axis ends exactly at the tallest
	 * bin.
	 */
	private final double bucketratio = 1;

	private final boolean showpercent = false;

	/**
	 * X range from the last rebuild; bar positions are offset from minmaxX[0]. It is null until
	 * getMinmax(0, ...) or setCreated assigns it, and getInformation checks for that.
	 */
	private double[] minmaxX;

	/**
	 * Holds the bin count and the bin range settings, and is saved and restored together with the
	 * plot.
	 */
	private HistogramAccessorPanel histogramAccessorPanel;

	/**
	 * One entry per layer, rebuilt in getMinmaxX in layer order, so entry ii belongs to layer ii.
	 */
	private final ArrayList<HistogramClass> histogramClassList = new ArrayList<HistogramClass>();

	/**
	 * Passed to each HistogramClass when getMinmaxX next builds it.
	 */
	private boolean calculateStatistics = true;

	public FloatWindowHistogram(final AbstractPlotBaseWindow parentBase, final PlotInit plotInti, double a, double b,
			double c, double d)
	{
		super(parentBase, plotInti, a, b, c, d);
		getRange(1, 0).setDoublePrecition(false);
		HistogramAccessorPanel panel = new HistogramAccessorPanel(this, plotInti, null, null, 0, null, null);
		histogramAccessorPanel = panel;
		setAccessorPanel(panel);

	}

	/**
	 * Constructor to be used when the histogram is allocated from a stream.
	 */
	public FloatWindowHistogram(final RandomInputStream kernel, final MapProperty prop) throws IOException
	{
		super(kernel, prop);
		HistogramAccessorPanel panel = new HistogramAccessorPanel(this, getPlotInit(), null, null, 0, kernel, prop);
		histogramAccessorPanel = panel;
		setAccessorPanel(panel);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit plotInti, int type)
	{
		// Every layer made here is a HistogramLayer, which getMinmaxX and prepareInteraction rely
		// on when they cast.
		return new HistogramLayer(this, plotInti, null, null, type);
	}

	@Override
	public String getInfoAtCords(AbstractAxisLayer layer, int x, int y)
	{
		// Falls back to the first layer. The bin is found by comparing each bin's first leaf with
		// the leaf under the point, and after the break oi stays at that bin's index.
		if (layer == null)
			layer = this.getLayer(0);
		ZoneLeaf leaf = getLeafAtIndex(layer, x, y);

		int oi = 0;
		ArrayList<ZoneLeaf> zLeaf = null;
		for (HistogramClass hClass : histogramClassList)
		{
			// Loop over bins
			for (oi = 0; oi < hClass.size(); oi++)
			{
				zLeaf = hClass.get(oi);
				if (!zLeaf.isEmpty() && zLeaf.get(0) == leaf)
					break;
				zLeaf = null;
			}
			if (zLeaf != null)
				break;
		}

		// Empty text when no bin starts with this leaf; only type 0 leaves get text, and the bin
		// is shown 1-based.
		if (zLeaf == null)
			return "";

		StringBuilder br = new StringBuilder(20);
		if (leaf != null)
		{
			if (leaf.getType() == 0)
			{
				br.append(layer).append("\n");
				String comm = layer.getComment(leaf);
				if (comm != null)
					br.append(comm).append("\n");
				br.append("Bin: ").append(oi + 1).append("\n");
				br.append("Contains: ").append(zLeaf.size()).append("\n");
			}
		}
		return br.toString();

	}

	@Override
	public String getInformation()
	{

		StringBuilder br = new StringBuilder("<HTML><BODY>");

		int count = selectionList.size();

		br.append("<B>Plot - ").append(plot).append("</B>");
		br.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		for (HistogramClass histogram : histogramClassList)
		{

			br.append("<TR><TD></TD><TD></TD></TR>");
			br.append("<TR><TD><b>Histogram:</b></TD><TD>").append(histogram.toString()).append("</TD></TR>");

			double num = histogram.getNumber();

			// count is the whole plot's selection and is reused for every histogram. 1000 * count
			// / num, then times 0.1, equals 100 * count / num: 25 of 200 gives 125, then 12.5
			// percent. When num is 0, 0 is shown instead of an infinite or undefined value.
			double percent = 1000 * count / num;
			percent = Double.compare(num, 0.0) == 0 ? 0 : percent * 0.1;

			br.append("<TR><TD>Objects:</TD><TD>").append(num).append("</TD></TR>");
			br.append("<TR><TD>Selected:</TD><TD>").append(count).append("</TD></TR>");
			// Range and statistics rows appear only once minmaxX has been computed.
			if (minmaxX != null)
			{
				br.append("<TR><TD>Percentile:</TD><TD>").append(NiceDataFormat.toString(percent)).append("%</TD></TR>");
				br.append("<TR><TD><B>Statistics</B></TD><TD></TD></TR>");
				br.append("<TR><TD>Min:</TD><TD>").append(NiceDataFormat.toString(minmaxX[0])).append("</TD></TR>");
				br.append("<TR><TD>Max:</TD><TD>").append(NiceDataFormat.toString(minmaxX[1])).append("</TD></TR>");

				br.append("<TR><TD>Mean:</TD><TD>").append(NiceDataFormat.toString(histogram.getMean()))
						.append("</TD></TR>");
				br.append("<TR><TD>Median:</TD><TD>").append(NiceDataFormat.toString(histogram.getMedian()))
						.append("</TD></TR>");
				br.append("<TR><TD>SD:</TD><TD>").append(NiceDataFormat.toString(histogram.getSd()))
						.append("</TD></TR>");
				br.append("<TR><TD>Skew:</TD><TD>").append(NiceDataFormat.toString(histogram.getSkew()))
						.append("</TD></TR>");
			}
		}
		br.append("</TABLE></BODY></HTML>");
		return br.toString();
	}

	@Override
	public double[] getMinmax(final int dim, final int type)
	{

		double xyminmax[] = { 0.0, 0.0 };

		// Without a layer panel every dimension reports 0 to 0.
		if (plotAxisLayerPanel == null)
		{
			return xyminmax;
		}

		// dim 0 rebuilds all histograms and caches the range in minmaxX. dim 1 returns 0 to the
		// tallest bin from that rebuild, so it reflects the last dim 0 call. Any other dim gives 0
		// to 0.
		if (dim == 0)
			return minmaxX = getMinmaxX();

		if (dim == 1)
		{
			xyminmax[0] = 0;
			xyminmax[1] = maxinbin * bucketratio;
		}

		return xyminmax;

	}

	public double[] getMinMaxHeight()
	{
		// Smallest and largest bin counts over all layers, empty bins included; with no bins at
		// all it returns Double.MAX_VALUE and 0.
		double min = Double.MAX_VALUE, max = 0;
		for (HistogramClass histogramClass : histogramClassList)
		{
			for (ArrayList<ZoneLeaf> group : histogramClass)
			{
				int count = group.size();
				if (count < min)
					min = count;
				if (count > max)
					max = count;
			}
		}

		return new double[] { min, max };
	}

	@Override
	public byte getTreeType()
	{
		return 8;
	}

	@Override
	public void prepareInteraction()
	{
		int matrixs = getPrimaryMatrixTag();
		int matrixf = getSecondaryMatrixTag();
		int interID = getGroupID();
		int nos = getSize(matrixs);
		int nof = getSize(matrixf);

		// Selection type 3 only resets both arrays with size 0 and returns. Type 0 marks the
		// primary index of each selected leaf and the axis index of each top-level layer. Type 2
		// marks every unselected leaf of top-level layers, and any other type marks every leaf of
		// top-level layers.
		byte selType = getParentBaseWindow().getSelectionType();

		// ALL
		if (selType == 3)
		{
			getInteractionArray(getInteractionRoot(matrixs), matrixs, 0, interID);
			getInteractionArray(getInteractionRoot(matrixf), matrixf, 0, interID);
			return;
		}

		InteractionArray selectedS = getInteractionArray(getInteractionRoot(matrixs), matrixs, nos, interID);

		InteractionArray selectedF = getInteractionArray(getInteractionRoot(matrixf), matrixf, nof, interID);

		// REPLACE
		if (selType == 0)
		{
			for (ZoneLeaf leaf : selectionList)
			{
				if (leaf.isSelected())
					selectedS.set(leaf.getPrimaryIndex());
			}
			if (selectedF != null)
			{
				for (int layerIndex = 0; layerIndex < plotAxisLayerPanel.getLayerCount(); layerIndex++)
				{
					// The cast holds because createLayer makes only HistogramLayer instances.
					HistogramLayer layer = (HistogramLayer) plotAxisLayerPanel.getLayerAtIndex(layerIndex);
					if (!layer.isSubLayer())
						selectedF.set(layer.getAxisIndex(), true);
				}
			}
		}
		else if (selType == 2)
		{
			// INVERT ALL
			for (int layerIndex = 0; layerIndex < plotAxisLayerPanel.getLayerCount(); layerIndex++)
			{
				AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(layerIndex);
				if (!layer.isSubLayer())
				{
					List<ZoneLeaf> leafList = layer.getRootList();
					for (int leafIndex = 0; leafIndex < leafList.size(); leafIndex++)
					{
						ZoneLeaf leaf = leafList.get(leafIndex);
						if (!leaf.isSelected())
							selectedS.set(leaf.getPrimaryIndex());
					}
				}
			}
		}
		else
		{
			// LOOP ALL data
			for (int layerIndex = 0; layerIndex < plotAxisLayerPanel.getLayerCount(); layerIndex++)
			{
				AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(layerIndex);
				if (!layer.isSubLayer())
				{
					List<ZoneLeaf> leafList = layer.getRootList();
					for (int leafIndex = 0; leafIndex < leafList.size(); leafIndex++)
					{
						ZoneLeaf leaf = leafList.get(leafIndex);
						selectedS.set(leaf.getPrimaryIndex());
					}
				}
			}
		}

		// The group is updated only when the primary matrix tag is 1 and a group ID is set.
		if (matrixs == 1 && interID != 0)
			doInteractionGroup(selectedS);

	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException
	{
		super.SaveProperty(out);
		// Written after the superclass data, the same order in which the stream constructor reads
		// them back.
		histogramAccessorPanel.SaveProperty(out);
	}

	public void setBuckets(int bucket)
	{
		histogramAccessorPanel.setBuckets(bucket);
	}

	@Override
	public void setCreated(AbstractWindow_GUI gui, boolean created)
	{
		super.setCreated(gui, created);
		histogramAccessorPanel.setCreated(gui, created);
		// Once created, rebuilds the histograms and the x range, then repaints with bits 1, 2 and
		// 4.
		if (created)
		{
			minmaxX = getMinmaxX();
			repaintPlot((byte) 7);
		}
	}

	@Override
	public void setInteractionFlag(byte tag)
	{
		super.setInteractionFlag(tag);

		// Both axes get new ticks before the repaint with bits 1, 2 and 4.
		calculateAxisTicks(0, true, false);
		calculateAxisTicks(1, true, true);
		contentPaint((byte) 7);
	}

	public void setMinMax(double min, double max)
	{
		histogramAccessorPanel.setMinMax(min, max);
	}

	@Override
	protected void cleanUpChild()
	{
		// The panel is cleaned up, then the histogram bins, before the superclass cleans up the
		// rest.
		if (histogramAccessorPanel != null)
			histogramAccessorPanel.cleanUp();
		clearHistogramList();
		super.cleanUpChild();
	}

	@Override
	protected FloatWindowPlot2D.PlotGrid createPlotGround()
	{
		return new PlotHistogram(0, 0, Color.white);
	}

	/**
	 * Rebuilds the histogram classes and returns the x range.
	 */
	protected double[] getMinmaxX()
	{
		// Starts from the superclass x range, replaced by the manual range when the bin settings
		// have one; otherwise the automatic range is written back into the settings. A
		// HistogramClass is made for every layer, visible or not, but only when at least one layer
		// is visible. Each class then bins its leaves over that range into nobin bins.
		int nobin = getBins();
		double[] minmax = super.getMinmax(0, 0);

		int childcount = plotAxisLayerPanel.getLayerCount();
		int count = plotAxisLayerPanel.visibleLayers();
		clearHistogramList();

		// Populate
		if (count > 0)
		{

			for (int ii = 0; ii < childcount; ii++)
			{
				HistogramLayer hislayer = (HistogramLayer) plotAxisLayerPanel.getLayerAtIndex(ii);
				HistogramClass hListClass = new HistogramClass(hislayer, this.calculateStatistics);
				histogramClassList.add(hListClass);
			}
		}

		if (histogramAccessorPanel != null)
		{
			ComboBoxBins comboBoxBins = histogramAccessorPanel.getBoxBins();
			if (comboBoxBins.hasManualRange())
			{
				minmax[0] = comboBoxBins.getMinRange();
				minmax[1] = comboBoxBins.getMaxRange();
			}
			else
			{
				comboBoxBins.setMinRange(minmax[0]);
				comboBoxBins.setMaxRange(minmax[1]);
			}
		}

		// Build the histogram
		maxinbin = 0;
		for (HistogramClass hListClass : histogramClassList)
		{
			hListClass.getMinmaxX(minmax, nobin);
			if (maxinbin < hListClass.getMaxinbin())
				maxinbin = hListClass.getMaxinbin();
		}
		return minmax;

	}

	@Override
	protected String getToolTip(ZoneLeaf leaf)
	{
		// Same bin lookup as getInfoAtCords, rendered as an HTML table with comment lines split by
		// <br>. Returns null unless the leaf is of type 0 and is the first leaf of some bin.
		if (leaf != null)
		{
			if (leaf.getType() == 0)
			{
				// find box
				int oi = 0;
				ArrayList<ZoneLeaf> zLeaf = null;
				for (HistogramClass hClass : histogramClassList)
				{
					// Loop over bins
					for (oi = 0; oi < hClass.size(); oi++)
					{
						zLeaf = hClass.get(oi);
						if (!zLeaf.isEmpty() && zLeaf.get(0) == leaf)
							break;
						zLeaf = null;
					}
					if (zLeaf != null)
						break;
				}

				if (zLeaf == null)
					return null;

				AbstractAxisLayer layer = leaf.getLayer();
				StringBuilder br = new StringBuilder(240);
				br.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
				br.append("<tr><th colspan=\"2\">").append(layer).append("</th></tr>");
				String comm = layer.getComment(leaf, "<br>");
				if (comm != null)
					br.append("<tr><td colspan=\"2\">").append(comm).append("</td></tr>");
				br.append("<tr><td>Bin:</td><td>").append(oi + 1).append("</td></tr>");
				br.append("<tr><td>Contains:</td><td>").append(zLeaf.size()).append("</td></tr>");

				br.append("</table></html>");
				return br.toString();
			}
		}

		return null;
	}

	@Override
	protected void interactiveSelectionFinished(byte mode)
	{
		// For mode 7, ticks on both axes are recalculated before the superclass step runs.
		if (mode == 7)
		{
			// Update Axis
			calculateAxisTicks(0, true, false);
			calculateAxisTicks(1, true, true);
		}
		super.interactiveSelectionFinished(mode);
	}

	/**
	 * Prefixes the x axis text with the number of bins.
	 */
	@Override
	protected void setAutoTextX(String bins)
	{
		// Example: with 20 bins and text "x" the axis reads "20 Bins (x)".
		super.setAutoTextX(getBins() + " Bins (" + bins + ")");
	}

	/**
	 * Clear elements in the histogram list.
	 */
	private void clearHistogramList()
	{
		// Each class is cleared before the list is emptied, so their bin contents are released
		// too.
		for (HistogramClass histo : histogramClassList)
			histo.clear();
		histogramClassList.clear();
	}

	/**
	 * Internal getter.
	 */
	public ArrayList<HistogramClass> getHistogramClassList()
	{
		// Returns the list itself, which getMinmaxX empties and refills on every rebuild.
		return histogramClassList;
	}

	/**
	 * Number of histogram bins.
	 */
	private int getBins()
	{
		// Falls back to 1 bin while the accessor panel is null.
		return histogramAccessorPanel == null ? 1 : histogramAccessorPanel.getNumberBins();
	}

	/**
	 * Sets whether statistics are calculated for the histogram classes.
	 */
	public void setCalculateStatistics(boolean calculateStatistics)
	{
		// Applies only to classes built by the next getMinmaxX call.
		this.calculateStatistics = calculateStatistics;
	}

}
