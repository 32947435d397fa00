/*
 * Plots spectra: each root leaf of a layer is a series of values drawn against its item position,
 * joined by lines and optionally marked with shapes. The inner PlotSpectral ground draws either
 * one plot or a stack of rows, one spectrum per row, where the scroll zone decides which rows of
 * getVisibilityArray are shown. A rubber band flows from rubberbandEnded to
 * collectRectangleFromScreen, which splits it per row, and on to collectRectangleFromData, which
 * tags the hit items inside each ZoneArray; rubberbandEnded then copies the tagged items into
 * selectionArray and selectionList. init must run before painting or mouse handling because it
 * creates plotScroll, and the saved properties are read back under the same keys that SaveProperty
 * writes.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.plot3D.MatrixFuncs;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.windows.PlotZoneScroll;
import se.telsatia.map.plot.axisplot.windows.PlotZoneText;

/**
 * Keeps two selection records: selectionList holds the selected leaves, and selectionArray holds
 * one flag per primary index, so single items inside a spectrum can be selected.
 */
public class FloatWindowSpectral extends FloatWindowPlot2D {

	/**
	 * Plot ground for the spectra; in multi-row mode the area is cut into plotsToShow rows of
	 * plotHeight pixels, and a row number plus the scroll bar position gives the zone.
	 */
	private class PlotSpectral extends PlotGrid {
		

		/**
		 * Any plotsToShow below 1 means single-plot mode; plotHeight is set by setPlotSize and is
		 * already divided by the row count.
		 */
		private int plotsToShow = -1, plotHeight;
		/**
		 * Size of the whole area including both axes, kept so that isInside can test it and paint
		 * can call setPlotSize again when the row count changes.
		 */
		private int fullWidth = 0, fullHeight = 0;
		/**
		 * Screen corners of the current axis ranges, refreshed in paint; sMin[1] is the lower
		 * screen edge and so the larger y value, which the clip height and the selection bounds
		 * test rely on.
		 */
		private final double[] sMin = new double[2], sMax = new double[2];

		public PlotSpectral(double posx, double posy, Color bg) {
			super(bg, posx, posy);
			plotXaxis = createXaxis();
			plotYaxis = new PlotYaxis(Color.white, 0.1, 1.0);
		}

		/**
		 * Handles the rubber band selection.
		 */
		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] min, double[] max, boolean onlySelected) {
			// A zone of -1 disables the per-row filter, and the zone 0 ranges are used for the
			// pixel distance test.
			return collectRectangleFromData(min, max, onlySelected, -1, AbstractRubberband.RubberType.Normal);
		}

		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] min, double[] max, boolean onlySelection,
				int zone, AbstractRubberband.RubberType type) {
			return collectRectangleFromData(min, max, onlySelection, zone, type, getRange(0, 0), getRange(1, 0));
		}

		/**
		 * Tags each ZoneArray item whose point, drawn at x = item index + 1, lies inside the data
		 * rectangle, and returns each array with a hit once. When nothing is inside, it falls back
		 * to arrays with a line segment passing within 5 pixels of the rectangle center.
		 */
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] min, double[] max, boolean onlySelection,
				int zone, AbstractRubberband.RubberType type, AxisRange xRange, AxisRange yRange) {
			LinkedList<ZoneLeaf> retVal = new LinkedList<>(), snowflake = new LinkedList<>();
			try {
				// Only items from first to last - 1 are tested, with one extra item below; for
				// example min[0] = 3.4 and max[0] = 7.2 give first = 2 and last = 8, which are x
				// positions 3 to 8.
				int first = (int) min[0] - 1;
				if (first < 0)
					first = 0;
				int last = (int) Math.ceil(max[0]);
				if (last < 0)
					last = 0;
				// Center of the rectangle in data units, with a zero third coordinate so it fits
				// the 3-element vector helpers.
				float[] xLong = new float[] { (float) (max[0] + min[0]) * 0.5f, (float) (max[1] + min[1]) * 0.5f, 0 };
				// one holds the current point and two the previous one; they are swapped at the
				// end of each step so no new arrays are allocated.
				float[] one = new float[3], two = new float[3];

				for (int i = 0, l = plotAxisLayerPanel.getLayerCount(); i < l; i++) {
					SpectralLayer layer = (SpectralLayer) plotAxisLayerPanel.getLayerAtIndex(i);
					if ((layer == null) || (layer.isSubLayer())) {
						continue;
					}
					if (!layer.isLayerReady()) { // Calculation not ready yet
						continue;
					}

					int index = 0;
					for (List<ZoneLeaf> rootList = layer.getRootList(), ol = rootList;
							index < ol.size(); index++) {
						ZoneLeaf zl = ol.get(index);
						// With a zone given, only the root leaf at list position zone - 1 is
						// examined.
						if ((zone >= 0) && (zone != index + 1)) {
							continue;
						}
						if (zl instanceof ZoneArray) {
							ZoneArray array = (ZoneArray) zl;
							int noOfItems = zl.getNoChildren(), no = 0, lest = -1;
							boolean addedSnowflake = false;
							// Items outside the tested index window lose any tag left by an
							// earlier selection.
							for (int ndx = 0; ndx < first && ndx < noOfItems; ndx++) {
								array.setTagged(ndx, false);
							}
							for (int ndx = last; ndx < noOfItems; ndx++) {
								array.setTagged(ndx, false);
							}

							for (int ndx = first; (ndx < last) && (ndx < noOfItems); ndx++) {
								one[0] = ndx + 1;
								one[1] = (float) zl.getValue(ndx, (byte) 1);

								// Hidden or missing items, and items already selected when
								// onlySelection is set, are untagged and skipped without updating
								// lest or two, so the next segment joins across the gap.
								if (!zl.isVisibleAndNotMissing(ndx)
										|| ((onlySelection) && (selectionArray.get(array.getPrimaryIndex(ndx))))) {
									array.setTagged(ndx, false);
									continue;
								}							
								
								// The bounds are inclusive on all four sides.
								boolean in = ((one[0] >= min[0]) && (one[0] <= max[0]) && (one[1] >= min[1])
										&& (one[1] <= max[1]));

								if (in) {
									// no ensures each array is added once. A real hit empties the
									// whole fallback list, but only if this array had put an entry
									// into it.
									if (no == 0) {
										if (addedSnowflake) {
											snowflake.clear();
											addedSnowflake = false;
										}
										retVal.add(zl);
										no = 1;
									}
								}
								array.setTagged(ndx, in);
								// Nothing inside the rectangle yet: pick line segments passing close to its center
								if ((lest >= 0) && (retVal.isEmpty())) {
									// rand is the segment from the previous point to the current
									// one; lamda projects the center onto it, and a value from 0
									// to 1 means the closest point lies on the segment itself.
									float[] rand = MatrixFuncs.minus(one, two);
									float lamda = MatrixFuncs.dot(MatrixFuncs.minus(xLong, two), rand) / MatrixFuncs.dot(rand, rand);
									if ((lamda >= 0) && (lamda <= 1)) {
										// The offset from the center to the closest point is
										// scaled by each range's divisor and by the plot size,
										// which gives a distance in pixels.
										float[] read = MatrixFuncs.minus(xLong, MatrixFuncs.plus(two, MatrixFuncs.scale(rand, lamda)));
										read[0] *= xRange.getDivAbs();
										read[1] *= yRange.getDivAbs();
										read[0] *= width;
										read[1] *= height;
										float dist = (float) Math.sqrt(read[0] * read[0] + read[1] * read[1]);
										if (dist <= 5.0f) {
											if (!addedSnowflake) {
												snowflake.add(zl);
												addedSnowflake = true;
											}
											// The end nearer to the center gets tagged: lamda 0.3
											// tags the previous item, and lamda 0.7 tags the
											// current one.
											if (lamda < 0.5f) {
												array.setTagged(lest, true);
											} else {
												array.setTagged(ndx, true);
											}
										}
									}
								}
								// lest stays -1 until one item has been tested, so no segment is
								// measured for the first point.
								lest = ndx;
								float[] ext = two;		// swap coordinates
								two = one;
								one = ext;
							}

						} else {
							// A plain leaf is a single point at x = root position + 1.
							one[0] = index + 1;
							one[1] = (float) zl.getValue((byte) 1);
							boolean in = false;
							if (zl.isVisibleAndNotMissing() || !onlySelection) {
								in = (one[0] >= min[0]) && (one[0] <= max[0]) && (one[1] >= min[1])
										&& (one[1] <= max[1]);
								if (in) {
									retVal.add(zl);
								}
							}
							// A plain leaf's selection is set directly, which also deselects
							// leaves that fall outside the rectangle.
							zl.setSelected(in);
						}
					}
				}

			} catch (Exception e) {
				// Any exception only gets logged, and whatever was collected up to then is still
				// returned.
				Logg.error(e.getMessage());
			}
			if (retVal.isEmpty()) {
				retVal = snowflake;
			}
			return retVal;
		}

		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y, int dx, int dy, boolean onlySelected,
				AbstractRubberband.RubberType type) {
			// Screen y grows downward, so the data minimum comes from the bottom edge y + dy and
			// the maximum from the top edge y.
			double[] min = new double[2], max = new double[2];
			if (plotsToShow < 1) {
				AxisRange xRange = getRange(0, 0), yRange = getRange(1, 0);
				translateToPlot(min, x, y + dy, 0, xRange, yRange);
				translateToPlot(max, x + dx, y, 0, xRange, yRange);
				return collectRectangleFromData(min, max, onlySelected, -1, type, xRange, yRange);
			}
			LinkedList<ZoneLeaf> retVal = new LinkedList<>();
			// Each shown row takes only the part of the rectangle that falls in its own band. With
			// origoY 20 and plotHeight 100, a drag from y 90 to 150 gives rows 0 (90 to 119) and 1
			// (120 to 150).
			for (int index = 0, origoY = this.origoY; index < plotsToShow; index++, origoY += plotHeight) {
				int top = y, bottom = y + dy;
				if ((top >= origoY + plotHeight) || (bottom < origoY)) {
					continue;
				}
				if (top < origoY) {
					top = origoY;
				}
				if (bottom >= origoY + plotHeight) {
					bottom = origoY + plotHeight - 1;
				}
				// The zone is the row's position in the visibility array, counted from the scroll
				// bar position.
				int zone = index + plotScroll.getBarPos();
				// Rows past the end of the visible spectra have no secondary index and are
				// skipped.
				if (getSecondaryIndex(zone) < 0) {
					continue;
				}
				AxisRange xRange = getRange(0, zone), yRange = getRange(1, zone);
				translateToPlot(min, x, bottom, zone, xRange, yRange);
				translateToPlot(max, x + dx, top, zone, xRange, yRange);
				retVal.addAll(collectRectangleFromData(min, max, onlySelected, zone, type, xRange, yRange));
			}

			return retVal;
		}

		@Override
		public int getOrigoY(int zone) {
			// For example, zone 5 with bar position 3 and plotHeight 100 starts at origoY + 200.
			return origoY + (zone - plotScroll.getBarPos()) * plotHeight;
		}

		public int getPlotHeight() {
			return plotYaxis.getHeight();
		}

		/**
		 * Returns the zone under the given coordinates.
		 */
		@Override
		public int getPlotUnderCoords(double x, double y) {
			if (plotsToShow < 1) {
				return 0;
			}
			// The row is found from the offset below origoY and shifted by the scroll position;
			// with plotHeight 100, y = origoY + 250 is row 2 + bar position.
			return (int) ((y - origoY) / plotHeight) + plotScroll.getBarPos();
		}

		public int getPlotWidth() {
			return plotXaxis.getWidth();
		}

		/**
		 * Returns the secondary indices of the spectra that are visible in any
		 * main layer.
		 */
		public int[] getVisibilityArray() {
			ArrayList<Integer> vis;
			int noLayers = plotAxisLayerPanel.getLayerCount();
			if (noLayers == 0) {
				return null;
			}
			AbstractAxisLayer lay = plotAxisLayerPanel.getLayerAtIndex(0); // Even if layer no 0 is hidden.
			if (lay == null) {
				return null;
			}
			// The number of leaves in layer 0 sets how many positions are scanned in every layer.
			int no = lay.getNrObjects();
			vis = new ArrayList<>(no);
			ArrayList<Iterator<ZoneLeaf>> layers = new ArrayList<>(noLayers);
			// One iterator per layer, including sub-layers, so that the inner loop can index this
			// list by layer number.
			for (int index = 0; index < noLayers; index++) {
				layers.add(plotAxisLayerPanel.getLayerAtIndex(index).getRootList().iterator());
			}

			for (int index = 0; index < no; index++) {
				boolean foundVisible = false;
				int sIndex = index;
				// The secondary index is taken from the first main layer whose leaf at this index
				// is visible. Every main layer is advanced for each index, so their iterators stay
				// in step with index.
				for (int lndx = 0; lndx < noLayers; lndx++) {
					AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(lndx);
					if ((layer == null) || (layer.isSubLayer())) {
						continue;
					}
					Iterator<ZoneLeaf> iterator = layers.get(lndx);
					// A layer whose root list is shorter than layer 0 stops adding leaves once it
					// runs out.
					if (iterator.hasNext()) {
						ZoneLeaf leaf = iterator.next();
					if ((!foundVisible) && (leaf.isVisible())) {
						foundVisible = true;
						sIndex = leaf.getSecondaryIndex();
					}
					}
				}
				// Positions where no main layer has a visible leaf are left out, so the array can
				// be shorter than the object count; row zones index into this shorter array.
				if (foundVisible) {
					vis.add(sIndex);
				}
			}
			
			int[]retVal = new int[vis.size()];
			for (int i = 0; i < retVal.length; i++) {
				retVal[i] = vis.get(i);
			}
			return retVal;
		}

		/**
		 * Return true if x, y is in plot.
		 */
		@Override
		public boolean isInside(int x, int y) {
			// The test covers the full area including the axes, not only the data rectangle.
			return !((x < origoX) || (x >= origoX + fullWidth) || (y < origoY) || (y >= origoY + fullHeight));
		}

		@Override
		public void paint(Graphics2D g2, byte where, double scale) {
			
			ArrayList<AxisRange> yRange = getRanges(1);
			if (plotAxisLayerPanel.getLayerCount() <= 0) {
				return;
			}

			// Make sure all ranges are cloned before everything
			if (showMultiSpectral && !hasSameAxisRangeY && yRange.size() <= 1) {
				try {
					for (int i = 1, l = plotAxisLayerPanel.getLayerAtIndex(0).getNrObjects(); i < l; i++) {
						yRange.add((AxisRange) yRange.get(0).clone());
					}
				} catch (CloneNotSupportedException e) {
					ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				}
				calculateAxisTicks(1, true, true);
			}

			PlotImages.setBorderColor(getObjectBorderColor());
			int[] visibilityArray = null;
			// The scroll bar shows visibleRowCount rows out of one step per visible spectrum; a
			// changed row count calls setPlotSize again so plotHeight matches.
			if (showMultiSpectral) {
				final int rowCount = visibleRowCount;
				plotScroll.setBarSize(rowCount);
				plotScroll.show(true);
				visibilityArray = getVisibilityArray();
				if (visibilityArray != null) {
					plotScroll.setNsteps(visibilityArray.length);
				}
				if (rowCount != plotsToShow) {
					plotsToShow = rowCount;
					setPlotSize(origoX, origoY, fullWidth, fullHeight);
				}
			} else {
				// Leaving multi-row mode hides the scroll zone, resets it to the top and restores
				// the single-plot height.
				if (plotsToShow > 0) {
					plotsToShow = -1;
					plotScroll.show(false);
					plotScroll.setBarPos(0);
					setPlotSize(origoX, origoY, fullWidth, fullHeight);
				}
			}

			AffineTransform saveAT = g2.getTransform();
			if ((plotsToShow > 0) && (visibilityArray != null)) {
				int first = plotScroll.getBarPos();
				// Rows are painted from the scroll position down, each moved plotHeight lower. The
				// call passes the visibility position as zone and the spectrum's secondary index
				// as the filter.
				for (int sorted = first; (sorted < first + plotsToShow) && (sorted < visibilityArray.length); sorted++) {
					paint(g2, where, scale, sorted, visibilityArray[sorted]);
					g2.translate(0, plotHeight);
				}
			} else {
				// Single mode passes -1 for both, so every spectrum is drawn in one plot with zone
				// -1 ranges.
				paint(g2, where, scale, -1, -1);
				g2.translate(0, plotHeight);
			}

			// The x axis is drawn once, below the last row, shifted right past the y-axis column.
			if ((where & 1) == 1) {
				g2.translate(plotYaxis.getWidth(), 0);
				plotXaxis.paintZone(g2, where, scale);
			}
			g2.setTransform(saveAT);
		}

		/**
		 * Draws one row. Bit 1 of where draws axes and data, bit 2 the selection overlay, and bit
		 * 0x20 turns off clipping to the data area.
		 */
		public void paint(Graphics2D g2, byte where, double scale, int zone, int sorted) {
			resolveResourceNode();
			g2.setClip(null);
			AffineTransform saveAT = g2.getTransform();
			final boolean drawAxis = ((where & 1) == 1);
			final boolean drawSelection = ((where & 2) == 2);
			final double tryWidth = getTryWidth(), tryHeight = getTryHeight();
			// Row titles are written only for real rows in multi-row mode, never in the single
			// plot.
			final boolean writeText = drawAxis && (zone >= 0);

			if (drawAxis) {
				if (writeText) {
					// The font is created lazily at textSize the first time a titled row is
					// painted.
					if (spectraFont == null) {
						spectraFont = new Font("SansSerif", Font.PLAIN, textSize);
					}
					g2.setFont(spectraFont);
				}
				plotYaxis.paint(g2, where, scale, zone);
				g2.translate(plotYaxis.getWidth(), 0);
				super.paint(g2, where, scale, zone);
				PlotImages.setBlockImage((int) tryWidth, (int) tryHeight);
			} else {
				// The selection pass draws no axes but still needs the same shift as the data, so
				// the overlay lines up.
				g2.translate(plotYaxis.getWidth(), 0);
			}

			boolean drawPlotBorder = showBorders();

			double[] read = new double[2], lest = new double[2];
			if (plotAxisLayerPanel.visibleLayers() > 0) {
				// A scratch leaf that is reconfigured for every shape drawn, so no leaf is
				// allocated per point.
				ZoneLeaf leaf = new ZoneLeaf(Color.red, (byte) 0, 0, 0, null);
				AxisRange xRange = getRange(0, zone), yRange = getRange(1, zone);
				translateToScreenDouble(sMin, xRange.getMin(), yRange.getMin(), xRange, yRange);
				translateToScreenDouble(sMax, xRange.getMax(), yRange.getMax(), xRange, yRange);

				if ((where & 0x20) != 0x20) {
					g2.setClip((int) sMin[0], (int) sMax[1], (int) (sMax[0] - sMin[0]), (int) (sMin[1] - sMax[1]));
				}
				// One item of margin on each side, so lines leaving the view are still drawn to
				// the clip edge; a range from 10 to 20 gives first 9 and last 21.
				int first = (int) xRange.getMin() - 1;
				if (first < 0) {
					first = 0;
				}
				int last = (int) xRange.getMax() + 1;
				if (last < 0) {
					last = 0;
				}

				for (int layerNo = 0, layerMax = plotAxisLayerPanel.getMainLayerCount(); layerNo < layerMax; layerNo++) {
					SpectralLayer layer = (SpectralLayer) plotAxisLayerPanel.getMainLayer(layerNo);
					if (!layer.isLayerReady()) {
						continue;
					}
					g2.setStroke(layer.getLineStyle().getStroke());
					// PlotImages block index is advanced once for each layer painted.
					layer.beginCalculations();
					PlotImages.incBlockIndex();
					// First round draws the lines, the second one the shapes
					int rounds = layer.hasShapes() ? 2 : 1;
					for (int nn = 0; nn < rounds; nn++) {
						boolean first1 = true;
						int lowestIndex = first;
						int selectGroup = 0;
						List<ZoneLeaf> rootList = layer.getRootList();
						for (int no = 0; no < rootList.size(); no++) {
							ZoneLeaf zl = rootList.get(no);
							int secondaryIndex = zl.getSecondaryIndex();
							// The break assumes root leaves are ordered by ascending secondary
							// index; only the leaf matching the row's spectrum is drawn.
							if ((sorted >= 0) && (secondaryIndex > sorted)) {
								break;
							}
							if ((sorted >= 0) && (secondaryIndex < sorted)) {
								continue;
							}
							// The spectrum name is drawn in gray at the row's top left, and the
							// font is then switched back to AxisFont.
							if ((sorted >= 0) && (drawAxis)) {
								g2.setColor(Color.gray);
								AffineTransform save = g2.getTransform();
								g2.translate(origoX, origoY);
								g2.scale(scale, scale);
								g2.drawString(layer.getDescription(0, (byte) 1, zl.getSecondaryIndex()), 4,
										(10 + spectraFont.getSize() / 2));
								g2.setTransform(save);
								g2.setFont(AxisFont);
							}

							int noOfItems = zl.getNoChildren();
							// Each ZoneArray restarts the polyline. Any other leaf sets the limit
							// to lowestIndex + 1, so at most one point is drawn, and lest carries
							// over so consecutive plain leaves are joined.
							if (zl instanceof ZoneArray) {
								first1 = true;
								lowestIndex = first;
								selectGroup = 0;
							} else {
								noOfItems = lowestIndex + 1;
								if (zl.getPrimaryIndex() < first) {
									continue;
								}
							}
							// selectGroup drops by one after each point. A flag of 2 set at point
							// i highlights the segment into i and the segment out of it, while a
							// shape is highlighted only at i itself.
							if (zl.isSelected()) {
								selectGroup = 2;
							}
							SpectralLayer sLayer;
							for (; (lowestIndex < last) && (lowestIndex < noOfItems); lowestIndex++) {
								sLayer = (SpectralLayer) zl.getLayer(lowestIndex);
								// Skipped points leave first1 and lest unchanged, so the next line
								// bridges the gap.
								if ((!zl.isVisibleAndNotMissing(lowestIndex)) || (!sLayer.isLayerVisible())) {
									continue;
								}
								int index = zl.getPrimaryIndex(lowestIndex);
								translateToScreenDouble(read, lowestIndex, zl.getValue(lowestIndex, index, secondaryIndex, (byte) 1),
										xRange, yRange);
								// selectionArray is indexed by the item's primary index, not by
								// its position within the spectrum.
								if ((hasInteractSecond()) && (drawSelection) && (selectionArray.get(index))) {
									selectGroup = 2;
								}
								// In the first round, the data pass draws lines in each item's
								// color, and the selection pass redraws only highlighted segments,
								// and only when drawLineSelection is set.
								if (nn == 0) {
									if (!first1) {
										if (drawAxis) {
											g2.setColor(zl.getColor(lowestIndex));
											g2.drawLine((int) lest[0], (int) lest[1], (int) read[0], (int) read[1]);
										} else {
											if ((drawSelection) && (selectGroup > 0) && (drawLineSelection)) {
												g2.setColor(selectionColor);
												g2.drawLine((int) lest[0], (int) lest[1], (int) read[0], (int) read[1]);
											}

										}
									}
									
								} else {
									leaf.setLayer(sLayer);
									leaf.setIndex(index, secondaryIndex);
									leaf.setColor(zl.getColor(lowestIndex));
									sLayer.initLeaf(leaf);
									int[] ii = new int[] { (int) read[0], (int) read[1] };	
									if (drawAxis) {
										PlotImages.drawAccelerated(getResourceNode(leaf), g2, leaf, ii, scale, drawPlotBorder);
									} else {		
										// Selection shapes are drawn only for points inside the
										// data area: more than 2 pixels from the left and top, and
										// before the sMax x and sMin y edges.
										if ((drawSelection) && (selectGroup == 2) &&
												(read[0] > 2) && (read[1] > 2) && (read[0] < sMax[0]) && (read[1] < sMin[1])) {
											PlotImages.drawSelection(g2, leaf, ii, scale, selectionColor, false);
										}
									}
								}
								first1 = false;
								lest[0] = read[0];
								lest[1] = read[1];
								selectGroup--;
							}
						}
						layer.endCalculations();
					}
				}
				// The transform is restored first so that the selection markers are drawn without
				// the y-axis shift.
				if (drawSelection) {
					g2.setTransform(saveAT);
					markSelectionObjects(g2, selectionColor);
				}
			}
			g2.setTransform(saveAT);
		}

		/**
		 * Moves the scroll bar to the smallest root position holding a selected leaf in any
		 * visible, ready layer; it does nothing in single-plot mode.
		 */
		public void scrollToFirstSelected() {
			if (plotsToShow < 1) {
				return;
			}
			int best = -1;
			int noOfLayers = plotAxisLayerPanel.getLayerCount();
			if (plotAxisLayerPanel.visibleLayers() > 0) {
				for (int i = 0; i < noOfLayers; i++) {
					SpectralLayer layer = (SpectralLayer) plotAxisLayerPanel.getLayerAtIndex(i);
					if ((!layer.isLayerVisible()) || (!layer.isLayerReady())) {
						continue;
					}

					int scrollPos = -1;
					List<ZoneLeaf> rootList = layer.getRootList();
					for (int index = 0; index < rootList.size(); index++) {
						ZoneLeaf zl = rootList.get(index);
						scrollPos++;
						if (zl.isSelected()) {
							if ((best < 0) || (scrollPos < best)) {
								best = scrollPos;
							}
							break;
						}
					}
				}
			}

			if ((best >= 0) && (best != plotScroll.getBarPos())) {
				plotScroll.setBarPos(best);
			}
		}

		/**
		 * For example, dy 900 with 4 rows gives plotHeight 800 / 4 = 200 and a data height of 198,
		 * which leaves a 2 pixel gap; the x axis gets dy / 9 = 100 and the y axis dx / 9. It
		 * always returns false.
		 */
		@Override
		public boolean setPlotSize(int x, int y, int dx, int dy) {
			fullWidth = dx;
			fullHeight = dy;
			plotHeight = dy * 8 / 9;
			if (plotsToShow > 0) {
				plotHeight /= plotsToShow;
			}
			super.setPlotSize(x, y, dx * 8 / 9, plotHeight - 2);

			plotXaxis.setPlotSize(x, y, dx * 8 / 9, dy / 9);
			plotYaxis.setPlotSize(x, y, dx / 9, plotHeight - 2);

			return false;
		}

		@Override
		public double[] translateToPlot(double x, double y, int zone) {
			return translateToPlot(new double[2], x, y, zone, getRange(0, zone), getRange(1, zone));
		}

		public double[] translateToPlot(double[] p, double x, double y, int zone, AxisRange xRange, AxisRange yRange) {
			if (zone > 0) {
				// Rows above this zone in the current view are removed from y, so y is measured
				// inside this row.
				y -= plotHeight * (zone - plotScroll.getBarPos());
			}
			p[0] = xRange.transform((x - (origoX + width / 8)) / width);
			// y is inverted because screen y grows downward while data y grows upward.
			p[1] = yRange.transform((height + origoY - y) / height);
			return p;
		}

		@Override
		public void translateToScreenInt(int[] xy, double x, double y, int zone) {
			// The y-axis width is added because paint draws the data after translating right by
			// that width.
			super.translateToScreenInt(xy, x, y, zone);
			xy[0] += plotYaxis.getWidth();

		}

		/**
		 * Maps a row zone to the secondary index of the spectrum at that visibility position, or
		 * -1 when it is out of range or there are no layers.
		 */
		private int getSecondaryIndex(int zone) {

			int[] index = getVisibilityArray();
			return ((index != null) && (zone >= 0) && (zone < index.length)) ? ((index = getVisibilityArray()) != null) ? index[zone] : -1
					: -1;
		}
	}

	protected Font spectraFont = null;
	private final SpectralAccessorPanel accessorPanel;
	/**
	 * hasSameAxisRangeY false in multi-row mode makes paint give every spectrum its own y range.
	 */
	private boolean showMultiSpectral = false, hasSameAxisRangeY = true;
	
	private int visibleRowCount = 4;
	private int textSize = 8, lineWidth = 1;
	private boolean drawLineSelection = true;
	/**
	 * Created in init; it is hidden until multi-row mode is painted.
	 */
	private PlotZoneScroll plotScroll;
	
	public FloatWindowSpectral(AbstractPlotBaseWindow parent, PlotInit plotInit, double posx, double posy, double dx,
			double dy) {
		super(parent, plotInit, posx, posy, dx, dy);
		selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
		setAccessorPanel(accessorPanel = new SpectralAccessorPanel(this, plotInit, null, null));
		// The x range holds item positions, so double precision is switched off for it.
		getRange(0, 0).setDoublePrecition(false);
	}

	public FloatWindowSpectral(RandomInputStream stream, MapProperty savedProperty) throws IOException {
		super(stream, savedProperty);
		// Selection flags are restored only from save versions above 89 that stored "selArr";
		// otherwise an empty array of the original size is made.
		if ((stream.getSaveVersion() > 89) && (savedProperty.hasProperty("selArr"))) {
			selectionArray = new BooleanArray(savedProperty.getLVBooleanArray());
		} else {
			selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
		}

		// "rs" holds the negated flag, matching SaveProperty, so the default false is restored
		// when the key is missing.
		showMultiSpectral = !savedProperty.getPropertyBoolean("rs", showMultiSpectral);
		visibleRowCount = savedProperty.getPropertyInt("nr", visibleRowCount);
		hasSameAxisRangeY = savedProperty.getPropertyBoolean("yrange", hasSameAxisRangeY);
		lineWidth = savedProperty.getPropertyInt("lw", lineWidth);
		textSize = savedProperty.getPropertyInt("tsize", textSize);
		setAccessorPanel(accessorPanel = new SpectralAccessorPanel(this, getPlotInit(), stream, savedProperty));
		getRange(0, 0).setDoublePrecition(false);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit init, int index) {
		return new SpectralLayer(this, init, null, null, index);
	}

	public SpectralAccessorPanel getAccessorPanel() {
		return accessorPanel;
	}

	@Override
	public Font getDescriptionFontX() {
		return accessorPanel.getDescriptionFont();
	}

	@Override
	public int getHandWidth() {
		return 3;
	}


	/**
	 * Returns an info string for the given position.
	 */
	@Override
	public String getInfoAtCords(AbstractAxisLayer layer, int primary, int secondary) {
		// A null layer falls back to layer 0. The text lists the first item in the spectrum whose
		// primary index equals primary.
		if (layer == null) {
			layer = getLayer(0);
		}
		ZoneArray array = (ZoneArray) getLeafAtIndex(layer, -1, secondary);
		StringBuilder retVal = new StringBuilder(20);
		if (array != null) {
			retVal.append(layer).append("\n");
			String comment = layer.getComment(array);
			if (comment != null) {
				retVal.append(comment).append("\n");
			}
			retVal.append("Spectr:").append(layer.getDescription(0, (byte) 1, array.getSecondaryIndex())).append("\n");
			int noSecond = array.getNoChildren();
			for (int index = 0; index < noSecond; index++) {
				if (array.getPrimaryIndex(index) == primary) {
					retVal.append("Descr: ").append(layer.getDescription(0, (byte) 0, layer.getPrimaryIndexArray()[index])).append("\n");
					retVal.append("X: ").append(NiceDataFormat.toString(array.getValue(index, (byte) 0))).append("\n");
					retVal.append("Y: ").append(NiceDataFormat.toString(array.getValue(index, (byte) 1))).append("\n");
					break;
				}
			}
		}

		return retVal.toString();
	}

	@Override
	public double[] getMinmax(final int axis, int args) {
		// A spectrum filter only matters when each spectrum has its own y range; with one shared
		// range all spectra count.
		if (getRanges(1).size() <= 1) {
			args = -1;
		}
		double[] retVal = { 0, 0 };
		if (plotAxisLayerPanel == null) {
			return retVal;
		}
		// Finite, non-missing values give the min and max; the first value found sets both ends,
		// so the else-if cannot miss a maximum. The result stays {0, 0} when no value is found.
		if ((axis == 1) || (hasInteractSecond())) {
			boolean first;
			double value;
			ZoneLeaf leaf;
			
			first = true;
			
			for (int no = plotAxisLayerPanel.getLayerCount(), layerNo = 0; layerNo < no; layerNo++) {
					
				SpectralLayer layer = (SpectralLayer) plotAxisLayerPanel.getLayerAtIndex(layerNo);
				if ((layer == null) || (layer.isSubLayer())) {
					continue;
				}
				layer.beginCalculations();

				int item = -1;
			
				List<ZoneLeaf> rootList = layer.getRootList();
				for (int index = 0; index < rootList.size(); index++) {
					leaf = rootList.get(index);
					item++;
					if ((args >= 0) && (args != item)) {
						continue;
					}
					for (int index2 = 0, noOfItems = leaf.getNoChildren(); index2 < noOfItems; index2++) {
						if (leaf.isMissing(index2)) {
							continue;
						}
						value = leaf.getValue(index2, (byte) axis);
						if ((Double.isInfinite(value)) || (Double.isNaN(value))) {
							continue;
						}
						if (first) {						
							retVal[0] = value;
							retVal[1] = value;
							first = false;
						} else {
							if (retVal[0] > value) {
								retVal[0] = value;
							} else if (retVal[1] < value) {
								retVal[1] = value;
							}
						}
					}
				}
				layer.endCalculations();
			}
		} else {
			// Along x, the range runs from 0 to the list size of the first main layer minus one.
			retVal[0] = 0;
			for (int no = plotAxisLayerPanel.getLayerCount(), layerNo = 0; layerNo < no; layerNo++) {
				SpectralLayer layer = (SpectralLayer) plotAxisLayerPanel.getLayerAtIndex(layerNo);
				if ((layer == null) || (layer.isSubLayer())) {
					continue;
				}
				retVal[1] = layer.getListSize() - 1;
				break;
			}
		}
		return retVal;
	}

	@Override
	public int getSelectedObjectCount() {
		// Counted as the number of selected leaves times the number of set primary flags.
		return selectionList.size() * selectionArray.getSetCount();
	}

	public int getSpectralFontSize() {
		return textSize;
	}

	public int getSpectralLineWidth() {
		return lineWidth;
	}

	@Override
	public byte getTreeType() {
		return 5;
	}

	public int getVisibleRowCount() {
		return visibleRowCount;
	}

	@Override
	public void modelUpdated() {
		// Every settings box is refreshed; this is skipped while the panel or its map is not yet
		// there.
		if (accessorPanel == null) {
			return;
		}
		Map<Byte, AbstractPlotSettingsBox> box = accessorPanel.getSettingsBoxMap();
		if (box == null) {
			return;
		}
		for (AbstractPlotSettingsBox entry : box.values()) {
			entry.forceUpdate();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// The scroll zone sees drags first unless layout mode is on, and the plot only handles
		// drags it did not consume.
		if (!isLayoutEnable()) {
			plotScroll.mouseDragged(e);
		}
		if (!e.isConsumed()) {
			super.mouseDragged(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Presses inside the scroll zone go only to it; all others go to the plot.
		if ((plotScroll.isInside(e.getX(), e.getY())) && (!isLayoutEnable())) {
			plotScroll.mousePressed(e);
		} else {
			super.mousePressed(e);
		}
	}


	
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if (!isLayoutEnable()) {
			plotScroll.mouseReleased(e);
		}
		if (!e.isConsumed()) {
			// A left-button release ends the rubber band here. super still gets the event
			// afterwards, already consumed.
			if (SwingUtilities.isLeftMouseButton(e)) {
				if ((rubberband != null) && (!e.isConsumed())) {
					rubberbandEnded(rubberband, e.getModifiersEx(), e);
					rubberband.clear();
					e.consume();
				}
			}

			super.mouseReleased(e);
		}
	}

	/**
	 * Applies a finished rubber band as a selection or a zoom, then repaints.
	 */
	public void rubberbandEnded(AbstractRubberband rubberband, int modifiers, MouseEvent me) {
		Rectangle rubberBound = rubberband.getBoundingBox();
		boolean shift = ((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK);
		boolean ctrl = ((modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);
		
		final int nrInZones = 0;
		
		if (rubberband.getType() == AbstractRubberband.RubberAction.Selection) { // Selection
			// Without ctrl or shift the previous selection is cleared first, so the band replaces
			// it.
			if ((!ctrl) && (!shift)) {
				selectedItems(selectionList, false, false);
			}

		
			Iterator<ZoneLeaf> iterator2 = collectRectangleFromScreen(rubberBound.x, rubberBound.y, rubberBound.width,
					rubberBound.height, false, rubberband.getRubberType()).iterator();
			int[] xy = new int[2];
			while (iterator2.hasNext()) {
				ZoneLeaf leaf = iterator2.next();
				if (hasInteractSecond()) {
					ZoneArray array = (ZoneArray) leaf;
					int secondaryIndex = array.getSecondaryIndex(), value, index2, first = 0;
					// For each tagged item: ctrl+shift deselects items that are selected, ctrl
					// alone adds only unselected visible items, and plain or shift adds every
					// visible item, with the array put in selectionList once.
					for (index2 = array.getFirstTagged(); index2 >= 0; index2 = array.getNextTagged(index2)) {
						value = array.getPrimaryIndex(index2);
						plotGround.translateToScreenInt(xy, (double) index2 + 1,
								array.getValue(index2, value, secondaryIndex, (byte) 1), nrInZones);
						if ((!mustBeBoundedInSelection()) || (rubberband.isInside(xy[0], xy[1]))) {
							if ((ctrl) && (selectionArray.get(value))) {
								if (shift) {
									selectionArray.set(value, false);
								}
							} else {
								if (((ctrl) && (shift)) || (!array.isVisible(index2))) {
									continue;
								}
								selectionArray.set(value);
								if ((first == 0) && (!selectionList.contains(array))) {
									selectionList.add(array);
								}
								first = 1;
							}
						}
					}
				} else {
					// mustBeBoundedInSelection returns false in this class, so the bounds test is
					// skipped.
					if (mustBeBoundedInSelection()) {
						if (!rubberband.isInside(xy[0], xy[1])) {
							continue;
						}
					}
					// For plain leaves, ctrl+shift removes them from the list and otherwise
					// visible leaves are added once.
					if ((ctrl) && (shift)) {
						selectionList.remove(leaf);
					} else if (leaf.isVisible()) {
						if (!selectionList.contains(leaf)) {
							selectionList.add(leaf);
						}
					}
				}
			}
			selectedItems(selectionList, true, true);

			repaintPlot((byte) 2); // Only selection
		} else if (rubberband.getType() == AbstractRubberband.RubberAction.Zoom) { // Zoom mode
			// A normal band zooms around its corner by a factor of 3; a zero band width makes the
			// factor negative.
			if (rubberband instanceof RubberbandNormal) {
				RubberbandNormal rn = (RubberbandNormal) rubberband;
				double fac = (rn.getBWidth() == 0) ? -3.0 : 3.0;
				double[] origo = translateToPlot(rubberBound.x, rubberBound.y);
				int zone = plotGround.getPlotUnderCoords(rubberBound.x, rubberBound.y);
				ZoomContinues(origo[0], origo[1], fac, zone);
			} else {
				int px = rubberBound.x, py = rubberBound.y;
				// When the band's top equals the release point, the drag went upward, so the
				// bottom edge picks the row.
				if (rubberBound.y == me.getY()) {
					py = rubberBound.y + rubberBound.height - 1;
				}
				py = plotGround.getPlotUnderCoords(px, py);

				double[] first = translateToPlot(rubberBound.x, rubberBound.y + rubberBound.height, py), second = translateToPlot(
						rubberBound.x + rubberBound.width, rubberBound.y, py);
				// A band with no width or height zooms around its corner instead: out by 3 with
				// shift or ctrl, in otherwise.
				if ((Double.compare(first[0], second[0]) == 0) || (Double.compare(first[1], second[1]) == 0)) { // Zero area
					double fac = ((shift) || (ctrl)) ? 3.0 : -3.0;
					double[] origo = translateToPlot(rubberBound.x, rubberBound.y);
					ZoomContinues(origo[0], origo[1], fac, py);
				} else {
					// Only the ranges of the row under the band are changed.
					getRange(0, py).setMinMax(first[0], second[0]);
					getRange(1, py).setMinMax(first[1], second[1]);
				}
			}
			calculateAndRepaintSetAxis(true, false);
		}
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		// The keys written here are the ones the stream constructor reads back.
		out.writePropertyBooleanArray("selArr", selectionArray.getInternalArray());
		out.writePropertyBoolean("rs", !showMultiSpectral);
		out.writePropertyInt("nr", visibleRowCount);
		out.writePropertyBoolean("yrange", hasSameAxisRangeY);
		out.writePropertyInt("lw", lineWidth);
		out.writePropertyInt("tsize", textSize);
		accessorPanel.SaveProperty(out);
	}

	public void scrollToFirstSelected() {
		((PlotSpectral) plotGround).scrollToFirstSelected();
	}

	@Override
	public void selectedItems(AbstractAxisPlot.SelectionList leaves, boolean select, boolean execute) {
		// Array leaves are selected as whole spectra. Deselecting also clears every primary flag
		// and empties the list, and execute forwards the change to the project when the plot is
		// interactive.
		if (hasInteractSecond()) {
			for (Iterator<ZoneArray> iterator = (Iterator<ZoneArray>) (Iterator<?>) leaves.iterator(); iterator.hasNext();) {
				iterator.next().setSelected(select);
			}
			if (!select) {
				for (int index = 0; index < selectionArray.size(); index++) {
					selectionArray.set(index, false);
				}
				leaves.clear();
			}
			if ((execute) && (selectionList != null) && (plot.hasInteractivity())) {
				plot.getPlot_GUI().getProject_GUI().doInteraction(this);
			}
		} else {
			super.selectedItems(leaves, select, execute);
		}
	}

	/**
	 * Does nothing for this plot.
	 */
	@Override
	public void selectNnearest(int x, int y) {
	}

	@Override
	public void setCreated(AbstractWindow_GUI window_GUI, boolean fromXML) {
		super.setCreated(window_GUI, fromXML);
		accessorPanel.setCreated(window_GUI, fromXML);
	}

	@Override
	public void setSettingBoxOption(byte index, Object[] val) {
		super.setSettingBoxOption(index, val);
		accessorPanel.setSettingsBoxOption(index, val);
	}

	public void setShowMultiSpectral(boolean showMultiSpectral) {
		this.showMultiSpectral = showMultiSpectral;
		ArrayList<AxisRange> ranges = getRanges(1);
		// With one shared y range, or outside multi-row mode, only the first range is kept;
		// per-spectrum ranges are rebuilt by paint when needed.
		if ((!this.showMultiSpectral) || (hasSameAxisRangeY)) {
			if (ranges.size() > 1) {
				AxisRange range = ranges.get(0);
				ranges.clear();
				ranges.add(range);
			}
		}
		calculateAxisTicks(1, true, true);
	}

	public void setSpectralFontSize(int textSize) {
		this.textSize = textSize;
		// A new font is made only when the size changes.
		if ((spectraFont == null) || (spectraFont.getSize() != this.textSize)) {
			spectraFont = new Font("SansSerif", Font.PLAIN, this.textSize);
		}
	}

	public void setSpectralLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setSpectrasHaveSameAxisRangeY(boolean hasSameAxisRangeY) {
		// Only stores the flag; the ranges follow at the next setShowMultiSpectral or paint.
		this.hasSameAxisRangeY = hasSameAxisRangeY;
	}

	public void setVisibleRowCount(int visibleRowCount) {
		// Takes effect at the next paint, which calls setPlotSize when the row count differs.
		this.visibleRowCount = visibleRowCount;
	}
	
	public boolean showMultiSpectral() {
		return showMultiSpectral;
	}

	public boolean spectrasHaveSameAxisRangeY() {
		return hasSameAxisRangeY;
	}

	@Override
	public void translateToScreenInt(int[] xy, ZoneLeaf parm) {
		// Gives the screen point of the array's first tagged item; xy is left as it is for plain
		// leaves or when nothing is tagged.
		if (parm instanceof ZoneArray) {
			ZoneArray array = (ZoneArray) parm;

			int secondAxis = parm.getSecondaryIndex(), first = array.getFirstTagged();
			if (first < 0) {
				return;
			}
			int primary = parm.getPrimaryIndex(first);
			plotGround.translateToScreenInt(xy, (double) first + 1, array.getValue(first, primary, secondAxis, (byte) 1), 0);
		}
	}

	@Override
	public void updateLables() {
	}

	@Override
	protected void cleanUpChild() {
		if (accessorPanel != null) {
			accessorPanel.cleanUp();
		}
		super.cleanUpChild();
	}

	@Override
	protected PlotGrid createPlotGround() {
		return new PlotSpectral(0, 0, Color.white);
	}

	/**
	 * Forwards a quick interaction for the given leaf to the project.
	 * 
	 * @param leaf
	 *            ZoneLeaf to mark
	 */

	@Override
	protected void doQuickInteraction(ZoneLeaf leaf) {
		// Sends the first tagged item of an array with the array's secondary index, and -1 for
		// every field when the leaf is not an array.
		Project_GUI project_GUI = plot.getPlot_GUI().getProject_GUI();
		if (project_GUI != null) {
			if (leaf instanceof ZoneArray) {
				ZoneArray array = (ZoneArray) leaf;
				int first = array.getFirstTagged(), primaryObject = array.getSecondaryIndex(), primaryAttribute = array
						.getPrimaryIndex(first);
				project_GUI.doQuickInteraction(this, getPrimaryMatrixTag(), primaryObject, getSecondaryMatrixTag(),
						primaryAttribute);
			} else {
				project_GUI.doQuickInteraction(this, -1, -1, -1, -1);
			}
		}
	}

	@Override
	protected float getBlackBorderSize() {
		return 1.5f;
	}

	protected String getDescription(int index) {
		return accessorPanel.getDescription(index);
	}

	protected int getDescriptionCount() {
		return accessorPanel.getDescriptionCount();
	}

	@Override
	protected int getPlotHeight() {
		return ((PlotSpectral) plotGround).getPlotHeight();
	}

	@Override
	protected int getPlotWidth() {
		return ((PlotSpectral) plotGround).getPlotWidth();
	}

	@Override
	protected String getToolTip(ZoneLeaf leaf) {
		StringBuilder sb = new StringBuilder();
		// Builds an HTML table; for arrays every description row and the X and Y values come from
		// the first tagged item.
		sb.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

		AbstractAxisLayer layer = leaf.getLayer();
		sb.append("<tr><th colspan=\"2\">").append(layer.toString()).append("</th></tr>");
		String comment = layer.getComment(leaf, "<br>");
		if (comment != null) {
			sb.append("<tr><td colspan=\"2\">").append(comment).append("</td></tr>");
		}
		sb.append("<tr><td>Spectr:</td><td>").append(layer.getDescription(0, (byte) 1, leaf.getSecondaryIndex()))
				.append("</td></tr>");
		if (leaf instanceof ZoneArray) {
			ZoneArray array = (ZoneArray) leaf;
			int primaryIndex = array.getFirstTagged();
			for (int i = 0; i < layer.getDescriptionCount(); i++) {
				sb.append("<tr><td>" + layer.getDescriptionTitle(i) + ":</td><td>")
						.append(layer.getDescription(i, (byte) 0, layer.getPrimaryIndexArray()[primaryIndex]))
						.append("</td></tr>");
			}
			sb.append("<tr><td>X:</td><td>").append(NiceDataFormat.toString(array.getValue(primaryIndex, (byte) 0)))
					.append("</td></tr>");
			sb.append("<tr><td>Y:</td><td>").append(NiceDataFormat.toString(array.getValue(primaryIndex, (byte) 1)))
					.append("</td></tr>");
		}
		sb.append("</table></html>");
		return sb.toString();
	}

	@Override
	protected float getWhiteBorderSize() {
		return 0f;
	}

	@Override
	protected boolean hasZoneArray() {
		return true;
	}

	@Override
	protected void init() {
		addPlotZone(plotGround = createPlotGround(), 4);
		// The scroll zone starts hidden, and paint shows it only in multi-row mode.
		addPlotZone(plotScroll = new PlotZoneScroll(this, Color.white, 0.1, 8.0 / 9, true), 3);
		plotScroll.show(false);
		addPlotZone(new PlotZoneText(Color.white, 0.0, 0.1, false), 0);
		// Registration lets Swing ask getToolTip for hover texts.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	protected void interactiveSelectionFinished(byte what) {
		// Scrolls to the first selected spectrum before the default handling runs.
		scrollToFirstSelected(); // Scroll to first selected item
		super.interactiveSelectionFinished((byte) 7);
	}

	@Override
	protected boolean mustBeBoundedInSelection() {
		return false;
	}
	
	@Override
	protected void preparePaint(Graphics2D g2, double textRelative) {
		super.preparePaint(g2, textRelative);

		int lest = -1, index;
		double max = getXmax(), longest = 0;
		FontMetrics metrix = g2.getFontMetrics();


		List<TickInfo> absolute = getRange(0, 0).getTickList();
		// Iteration and removal happen under the tick list's lock.
		synchronized (absolute) {
			for (Iterator<TickInfo> iterator = absolute.iterator(); iterator.hasNext();) {
				TickInfo tickInfo = iterator.next();
				// Each tick moves to an integer item position, and the last tick moves to the x
				// maximum. Its label becomes that item's description, and numeric labels are
				// reformatted with 4 as the format argument.
				index = (iterator.hasNext()) ? (int) (tickInfo.pos) : (int) max;
				if ((index != lest) && (index >= 0) && (tickInfo.pos < max)) {
					tickInfo.pos = index;
					tickInfo.text = getDescription(index);	
					double val = NiceDataFormat.toNumber(tickInfo.text);
					if (!Double.isNaN(val)) {
						tickInfo.text = NiceDataFormat.toString(val, 4);
					}			
					lest = index;
					double width = metrix.stringWidth(tickInfo.text);
					if (longest < width) {
						longest = width;
					}
				} else {
					// Ticks that repeat a position or fall outside the range are removed, except a
					// tick at position 0.
					if (Double.compare(tickInfo.pos, 0) != 0) {
						iterator.remove();
					}
				}
			}
		}

		// Limit the text scale so that the tick labels fit
		double spectraWidth, maxSize;
		// Labels may fill 90 percent of one x gap on screen. For example, a 50 pixel gap gives 45,
		// and a longest label of 30 caps the scale at 1.5.
		spectraWidth = (plotGround.translateToScreenDouble(xGap, 0, 0)[0] - plotGround.translateToScreenDouble(0, 0,
				0)[0])
				* .9;
		maxSize = spectraWidth / longest;
		if (this.textRelative > maxSize) {
			this.textRelative = maxSize;
		}

		// The text height must also fit in the x-axis height, minus a margin that grows with the
		// text scale.
		spectraWidth = (plotXaxis.getHeight() - 5 * textRelative) * .97;
		maxSize = spectraWidth / metrix.getHeight();

		if (this.textRelative > maxSize) {
			this.textRelative = maxSize;
		}

		if (this.textRelative > textRelative) {
			this.textRelative = textRelative;
		}
		// The floor of 1.2 is applied last, so it wins over every earlier limit.
		if (this.textRelative < 1.2) {
			this.textRelative = 1.2;
		}

	}

	public void setDrawLineSelection(boolean drawLineSelection) {
		// Read by paint to decide whether selected segments get a selection-colored overlay line.
		this.drawLineSelection = drawLineSelection;
	}

}
