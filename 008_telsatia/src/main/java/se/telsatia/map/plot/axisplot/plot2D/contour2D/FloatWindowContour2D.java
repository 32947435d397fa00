package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Plot_GUI;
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
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandSimilar;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;

public class FloatWindowContour2D extends FloatWindowPlot2D implements MouseMotionListener {

	protected class PlotXaxisContour2D extends FloatWindowPlot2D.PlotXaxis {

		public PlotXaxisContour2D(final Color color, final double min,
				final double max) {
			super(color, min, max);
		}

		// -- Methods --

		@Override
		public double getDataPos(double screenPos) {
			// Data positions are taken half a cell left of the screen position, so each cell is
			// centred on its integer index.
			return screenPos - .5;
		}

	}

	protected class PlotYaxisContour2D extends FloatWindowPlot2D.PlotYaxis {
		public PlotYaxisContour2D(final Color color, final double min,
				final double max) {
			super(color, min, max);
		}

		// -- Methods --

		@Override
		public double getDataPos(double screenPos) {
			return screenPos - .5; // starts at zero and inverted
		}

		// The y axis runs top-down
		@Override
		protected boolean isInverted() {
			return true;
		}
	}

	private class PlotContour extends FloatWindowPlot2D.PlotGrid {

		private BufferedImage image = null;

		// -- Constructor --
		public PlotContour(final double max, final double min, final Color color) {
			super(color, max, min);
		};

		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] p0,
				double[] p1, boolean onlyIndicator) {

			LinkedList<ZoneLeaf> tempList = new LinkedList<ZoneLeaf>();
			// The column search bounds are widened by one on each side and clamped at zero.
			int y0 = (int) p0[0] - 1;
			if (y0 < 0)
				y0 = 0;
			int y1 = (int) Math.ceil(p1[0]) + 1;
			if (y1 < 0)
				y1 = 0;
			int height = ((int) FloatWindowContour2D.this.getRange(1, 0).getDataMax()) - 1;

			int noLayers = FloatWindowContour2D.this.plotAxisLayerPanel.getMainLayerCount();

			// Walk over all layers
			for (int i = 0; i < noLayers; i++) {

				final AbstractAxisLayer abstractLayer = FloatWindowContour2D.this.plotAxisLayerPanel
						.getMainLayer(i);
				final Contour2DLayer layer2D = (Contour2DLayer) abstractLayer;
				// check that layer data is available!
				if (!layer2D.isLayerReady())
					continue;
				List<ZoneLeaf> plotRows = layer2D.getRootList();

				// Walk over all rows...
				for (int j = 0; j < plotRows.size(); j++) {
					final ZoneArray row = (ZoneArray) plotRows.get(j);

					// Rows are stored bottom-up but drawn top-down, so the row index is flipped
					// against the last data row.
					int y = height - row.getSecondaryIndex();

					// Track if the row is added into the temporary list
					boolean foundX = false;
					int noRow = row.getNoChildren();
					for (int k = 0; k < noRow; k++) {
						int x = row.getPrimaryIndex(k);

						if (row.isVisibleAndNotMissing(k)
								&& !(selectionArray.get(x) && (onlyIndicator))) {

							// A point is selected when its unit cell [x, x+1) x [y, y+1) overlaps
							// the open rectangle from p0 to p1.
							boolean selected = y + 1 > p0[1] && y < p1[1]
									&& x + 1 > p0[0] && x < p1[0];

							if (selected) {
								if (!foundX) {

									tempList.add(row);
									foundX = true;
								}
							}
							// Every visible zone's tag is rewritten on each pass, so tags from an
							// earlier rubberband never survive. rubberbandEnded reads these tags
							// afterwards.
							row.setTagged(k, selected);
						} else {
							row.setTagged(k, false);
						}
					}
				}
			}

			return tempList;
		}

		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y,
				int width, int height, boolean onlyIndicator,
				AbstractRubberband.RubberType rubberType) {

			// The screen y is swapped between the two corners because the screen y axis runs
			// opposite to the data y axis.
			double[] p0 = translateToPlot(x, y + height, 0);
			double[] p1 = translateToPlot(x + width, y, 0);

			// Row positions are compared relative to the start of the data
			final AxisRange rangeY = FloatWindowContour2D.this.getRange(1, 0);
			// Both corners are shifted by the axis data minimum, because translateToScreen* adds
			// that minimum back on.
			p0[1] -= rangeY.getDataMin();
			p1[1] -= rangeY.getDataMin();

			return collectRectangleFromData(p0, p1, onlyIndicator);

		}

		@Override
		public void paint(Graphics2D g2, final byte type,
				final double averageLabelX) {

			// The type byte is a bit set: bit 1 repaints the raw colors, bit 2 paints only the
			// selection, and bit 16 builds and draws a fresh image.
			final boolean justRawToImage = (type & 1) == 1;
			final boolean onlySelection = (type & 2) == 2;
			final boolean createNewImage = (type & 16) == 16;

			// Paint contour plot on a buffered image
			/*
			 * The contour image is painted using the following steps
			 * 1. Translate the screen coordinates to to the data coordinates in x and y
			 * directions.
			 * 2. Translate the contour data region to screen and limit the view region
			 * if parts of the contour data is invisible
			 * 3. Calculate number of step lengths in x and y directions that will assure
			 * that each contour in the data gets a unique screen position in x and y
			 * 4. Fill the buffered image with the data colors
			 */

			final AxisRange rangeX = FloatWindowContour2D.this.getRange(0, 0);
			final AxisRange rangeY = FloatWindowContour2D.this.getRange(1, 0);

			if (justRawToImage) {
				super.paint(g2, type, averageLabelX);
			} else {

				// Nothing to paint without a selection
				if (selectionList.isEmpty())
					return;

				boolean found = false;
				ZoneArray row = ((ZoneArray) selectionList.get(0));
				int noLayers = FloatWindowContour2D.this.plotAxisLayerPanel.getMainLayerCount();
				for (int i = noLayers - 1; i >= 0; i--) {
					final AbstractAxisLayer abstractLayer = FloatWindowContour2D.this.plotAxisLayerPanel
							.getMainLayer(i);
					final Contour2DLayer layer2D = (Contour2DLayer) abstractLayer;
					// check that layer data is available!
					if (!layer2D.isLayerReady() || !layer2D.isLayerVisible())
						continue;
					List<ZoneLeaf> plotRows = layer2D.getRootList();

					for (int j = 0; j < plotRows.size(); j++) {

						if (((ZoneArray) plotRows.get(j)) == row) {
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
			}

			if (createNewImage) {
				image = new BufferedImage((int) FloatWindowContour2D.this.getTryWidth(),
						(int) FloatWindowContour2D.this.getTryHeight(),
						BufferedImage.TYPE_INT_ARGB);
			}

			if (FloatWindowContour2D.this.hasVisibleLayer() && (image != null)) {

				double[] topLeft = new double[2];
				double[] bottomRight = new double[2];
				// Get screen coordinates of the corners of the visible range
				translateToScreenDouble(topLeft, rangeX.getMin(), rangeY.getMin()
						- rangeY.getDataMin(), rangeX, rangeY);
				translateToScreenDouble(bottomRight, rangeX.getMax(), rangeY.getMax(),
						rangeX, rangeY);

				// Calculate width and heights of the rectangles corresponding to each
				// data point
				double stepX = width / rangeX.getAbs();
				// stepY is negative because screen y grows downwards while data y grows upwards.
				// Products with stepY therefore come out as negative screen offsets.
				double stepY = -height / rangeY.getAbs();

				// Calculate position of the data set origin on the screen
				// The data origin may be set to a negative screen position corresponding
				// to the condition
				// where the data set is clipped due to the limit setting of the rubber
				// band view region
				int[] dataOrigin = new int[2];
				translateToScreenInt(dataOrigin, 0, 0, rangeX, rangeY);

				int windowPosX;
				int windowPosY;
				final double step = 1;

				// Calculate step length in x and y directions
				// A long x step length is defined as a number of any number of screen
				// pixels, typically greater than 1,
				// that completely fits inside a rectangle corresponding to a contour
				// point
				windowPosX = (int) (step / stepX);
				windowPosY = (int) (-step / stepY);
				if (windowPosX < 1) {
					windowPosX = 1;
				}
				if (windowPosY < 1) {
					windowPosY = 1;
				}

				int dataY;
				int heightY = (int) rangeY.getDataMax() - 1;

				WritableRaster raster;
				Graphics2D img = null;

				raster = image.getRaster();

				int[] rgbWhiteBorder = new int[4];
				rgbWhiteBorder[0] = selectionColor.getRed();
				rgbWhiteBorder[1] = selectionColor.getGreen();
				rgbWhiteBorder[2] = selectionColor.getBlue();
				rgbWhiteBorder[3] = selectionColor.getAlpha();

				boolean hasAlpha = (image.getColorModel().getNumComponents() > 3);

				int prevRgb = 0;
				boolean firstLayer = true;
				int noLayers = FloatWindowContour2D.this.plotAxisLayerPanel.getMainLayerCount();
				for (int i = noLayers - 1; i >= 0; i--) {

					final AbstractAxisLayer abstractLayer = FloatWindowContour2D.this.plotAxisLayerPanel
							.getMainLayer(i);
					final Contour2DLayer layer2D = (Contour2DLayer) abstractLayer;

					// check that layer data is available!
					if (layer2D.isLayerReady() && layer2D.isLayerVisible()) {

						final InnerColumnBoolean includeColumn = getIncludeColumn(layer2D);

						PlotInit plotInit = layer2D.getPlotInit();
						final boolean rgbAsProbe = plotInit.isSecondaryMatrixTagObsVar();
						final int ccolorindex = plotInit.ccolorindex;
						final boolean isR = (ccolorindex == Plot_GUI.getCsh()
								.getRgbIndex(0));
						final boolean isG = (ccolorindex == Plot_GUI.getCsh()
								.getRgbIndex(1));
						final boolean isB = (ccolorindex == Plot_GUI.getCsh()
								.getRgbIndex(2));

						// check if color lut should be used.
						final AbstractPlotSettingsBox settingsForType = layer2D
								.getSettingsBoxMap().get((byte) 3);

						final boolean isColorLut = (settingsForType instanceof ComboBoxColor)
								&& (((ComboBoxColor) settingsForType).getSelectedType() == 14);
						final int foldN = layer2D.getFoldN();
						final boolean isRotated = layer2D.isRotated();
						final boolean foldMatrix = isFoldMatrix();
						boolean[] visHelper = null;

						List<ZoneLeaf> plotRows = layer2D.getRootList();
						if (onlySelection) {
							plotRows = selectionList;
						}
						// Walk over all ZoneArrays contained inside the layer
						for (int j = 0; j < plotRows.size(); j++) {
							final ZoneArray row = (ZoneArray) plotRows.get(j);
							if ((visHelper == null)
									|| (visHelper.length < row.getNoChildren())) {
								visHelper = new boolean[row.getNoChildren()];
							}
							row.updateVisibleArray(isColorLut, visHelper);
							// Only do calculations on every step length that fits in
							// windowPos(Y/X)
							dataY = heightY - row.getSecondaryIndex();
							// Only rows whose flipped index is a multiple of windowPosY are
							// painted, each covering windowPosY data rows. Example: with 3 data
							// rows per pixel, rows 0, 3, 6 are drawn and rows 1, 2 are skipped.
							if ((dataY % windowPosY) == 0) {

								// Calculate y position of the contour on the screen
								int scY = (int) ((dataY + windowPosY) * stepY);
								int sY = (int) (dataY * stepY);
								int ySize = sY - scY;

								// A block that rounds to less than one pixel high is skipped
								// altogether, not painted.
								if (ySize >= 1) {
									// Limit the region that should be painted to the data region
									// i.e the region
									// that has visible points included
									int startY = Math.max(0,
											Math.max((int) bottomRight[1], scY + dataOrigin[1]));

									int endY = Math.min(raster.getHeight() - 1, Math.min(
											(int) topLeft[1], scY + dataOrigin[1] + ySize));

									if (endY >= startY) {
										int noChildren = row.getNoChildren();
										for (int k = 0; k < noChildren; k++) {
											int dataX = row.getPrimaryIndex(k);
											// Only do calculations on every step length in the
											// x direction that fits in
											// windowPosX
											if (!(dataX % windowPosX == 0))
												continue;
											// visHelper may be longer than this row, because it
											// only ever grows. Zones at or past its length, or
											// flagged invisible, are skipped.
											if (!(k < visHelper.length) || !visHelper[k]) {
												continue;
											}

											if (justRawToImage) {
												// get rgb color value.
												// if rgb as probe var then secondary matrix index
												// is the row index into x instead of main matrix
												// index
												int rgbIndex = dataX;
												if (foldMatrix) {
													if (isRotated) {
														rgbIndex = (row.getSecondaryIndex() * foldN)
																+ dataX;
													} else {
														rgbIndex = (dataX * foldN)
																+ row.getSecondaryIndex();
													}
												} else if (rgbAsProbe) {
													rgbIndex = row.getSecondaryIndex();
												}

												if ((includeColumn != null)
														&& !includeColumn.getValueBool(rgbIndex)) {
													// Excluded points always use the exclude color at
													// full alpha. Setting prevRgb here forces the next
													// included point to reload its own color.
													rgbWhiteBorder[0] = ((excludeColor >> 16) & 0xff);
													rgbWhiteBorder[1] = ((excludeColor >> 8) & 0xff);
													rgbWhiteBorder[2] = ((excludeColor) & 0xff);
													rgbWhiteBorder[3] = 0xff;
													prevRgb = excludeColor;
												} else {
													int rgb = row.getColorRGB(k);
													// prevRgb caches the last color so unchanged colors
													// skip the unpacking. It is shared across layers and
													// rows.
													if (rgb != prevRgb) {
														rgbWhiteBorder[0] = ((rgb >> 16) & 0xff);
														rgbWhiteBorder[1] = ((rgb >> 8) & 0xff);
														rgbWhiteBorder[2] = ((rgb) & 0xff);
														rgbWhiteBorder[3] = ((rgb >> 24) & 0xff);
														prevRgb = rgb;

													}
												}
											} else {
												// For a selection-only paint, non-fold data is
												// filtered by column through selectionArray. Fold
												// data is filtered per zone through the row's own
												// flags.
												if ((!foldMatrix && !selectionArray.get(dataX))
														|| (foldMatrix && !row.isSelected(k))) {
													continue;
												}
											}

											// Limit the region that should be painted in
											// x direction
											// to the data region, i.e the region
											// that has visible points included
											sY = (int) (dataX * stepX);
											int endX = (int) ((dataX + windowPosX)
													* stepX);
											int sepW = endX - sY;
											int startX = Math.max(0,
													Math.max((int) topLeft[0],
															sY + dataOrigin[0]));
											endX = Math.min(raster.getWidth() - 1,
													Math.min((int) bottomRight[0],
															sY + dataOrigin[0] + sepW));

											if (endX >= startX) {

												// In RGB-channel mode the first painted layer writes
												// whole pixels. Later layers then overwrite only
												// their own channel, so the three layers combine
												// into one color.
												if (firstLayer && (isR || isG || isB)) {
													// paint in rgb space
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setPixel(jj, ii, rgbWhiteBorder);
														}
													}
												} else if (isR) {
													// paint in r space
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setSample(jj, ii, 0,
																	rgbWhiteBorder[0]);
														}
													}
												} else if (isG) {
													// paint in g space
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setSample(jj, ii, 1,
																	rgbWhiteBorder[1]);
														}
													}
												} else if (isB) {
													// paint in b space
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setSample(jj, ii, 2,
																	rgbWhiteBorder[2]);
														}
													}
												} else if (!onlySelection && rgbWhiteBorder[3] < 255) {
													// if alpha < 1 then calculate a color based
													// on underlying painted color
													final double a = rgbWhiteBorder[3] / 255.0;
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setSample(jj, ii, 0,
																	(rgbWhiteBorder[0] * a)
																			+ ((1 - a)
																					* raster.getSample(jj,
																							ii, 0)));
															raster.setSample(jj, ii, 1,
																	(rgbWhiteBorder[1] * a)
																			+ ((1 - a)
																					* raster.getSample(jj,
																							ii, 1)));
															raster.setSample(jj, ii, 2,
																	(rgbWhiteBorder[2] * a)
																			+ ((1 - a)
																					* raster.getSample(jj,
																							ii, 2)));
														}
													}
												} else {
													for (int ii = startY; ii <= endY; ii++) {
														for (int jj = startX; jj <= endX; jj++) {
															raster.setSample(jj, ii, 0,
																	rgbWhiteBorder[0]);
															raster.setSample(jj, ii, 1,
																	rgbWhiteBorder[1]);
															raster.setSample(jj, ii, 2,
																	rgbWhiteBorder[2]);
															if (hasAlpha) {
																raster.setSample(jj, ii, 3,
																		rgbWhiteBorder[3]);
															}
														}
													}
												}

											}
										}
									}
								}
							}
						}
						// This is cleared only after a layer that was ready and visible, so hidden
						// layers do not consume the first-layer role.
						firstLayer = false;
					} else if (justRawToImage
							&& UpdateHelper.Product.isRunningProductBreeze()) {
						// Set the background color to black (default white)
						img = (Graphics2D) image.getGraphics();
						img.setColor(Color.black);
						int xSize = (int) (((int) rangeX.getDataMax() - 1 + windowPosX)
								* stepX);
						int ySize = (int) ((heightY + windowPosY) * stepY)
								+ dataOrigin[1];
						img.fillRect(dataOrigin[0], ySize, xSize + windowPosX,
								dataOrigin[1] - ySize + windowPosY);
						img.dispose();
					}
					if (layer2D.isMarkNoneWhiteAreas()) {
						try {
							img = (Graphics2D) image.getGraphics();
							markSelectionObjects(img, image, null);
							img.dispose();
						} catch (Exception ignore) {
						}
					}
				}

				if (onlySelection) {
					if (createNewImage) {
						img = (Graphics2D) image.getGraphics();
						markSelectionObjects(img, image, null);
						img.dispose();
					} else {
						markSelectionObjects(g2);
					}
				}

				// A freshly built image is drawn once and then dropped, so the next paint without
				// the create flag uses the image set by contentPaint.
				if (createNewImage) {
					g2.drawImage(image, null, 0, 0);
					image = null;
				}

				// Draw the statistics of each visible layer on top of the contour plot
				for (int i = 0; i < noLayers; i++) {

					final AbstractAxisLayer subLayer = FloatWindowContour2D.this.plotAxisLayerPanel
							.getLayerAtIndex(i);
					if ((subLayer != null) && subLayer.isLayerReady()
							&& subLayer.isLayerVisible()) {
						subLayer.drawStatistics(g2, 0, averageLabelX);
					}
				}

			}
		}

		@Override
		public double[] translateToScreenDouble(final double[] point,
				final double dataX, final double dataY, final AxisRange rangeX,
				final AxisRange rangeY) {

			// Data y is offset by the axis data minimum, so callers pass positions relative to the
			// start of the data.
			return super.translateToScreenDouble(point, dataX, dataY
					+ rangeY.getDataMin(), rangeX, rangeY);
		}

		@Override
		public void translateToScreenInt(final int[] point, final double dataX,
				final double dataY, final AxisRange rangeX, final AxisRange rangeY) {

			super.translateToScreenInt(point, dataX, dataY + rangeY.getDataMin(),
					rangeX, rangeY);
		}
	}

	public static final double CORRECTION = 4.656612875245797e-10;
	private final static int excludeColor = Color.lightGray.getRGB();
	private ContourAccessorPanel accessorPanel;

	// Constructor
	public FloatWindowContour2D(AbstractPlotBaseWindow plot,
			final PlotInit plotInit, final double x, final double y,
			final double width, final double height) {
		super(plot, plotInit, x, y, width, height);

		// Initialise the boolean selection array
		selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));

		// Zero margins and integer precision keep the axes fitted to exactly the data cells.
		this.getRange(0, 0).setMinFactor(0.0);
		this.getRange(1, 0).setMinFactor(0.0);
		this.getRange(0, 0).setMaxFactor(0.0);
		this.getRange(1, 0).setMaxFactor(0.0);
		this.getRange(0, 0).setDoublePrecition(false);
		this.getRange(1, 0).setDoublePrecition(false);

		setAccessorPanel(accessorPanel = createAccessorPanel(plotInit));
		setupDragContribution();
	}

	// Constructor that reads the FloatWindowContour2D settings from file
	public FloatWindowContour2D(
			final RandomInputStream randomInputStream,
			final MapProperty win) throws IOException {

		super(randomInputStream, win);

		// A saved selection array is restored when present; otherwise a fresh one is sized from
		// the data.
		if (win.hasProperty("selArr")) {
			selectionArray = new BooleanArray(win.getLVBooleanArray());
		} else {
			// Initialise the boolean selection array
			selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
		}

		// resolving the node may throw an exception. just ignore it.
		try {
			accessorPanel = (ContourAccessorPanel) win
					.resolveNodeFromName(randomInputStream, "acc");
		} catch (IOException ignore) {
		}
		//  if accessorPanel == null use the default accessorPanel
		if (accessorPanel == null) {
			accessorPanel = createAccessorPanel(getPlotInit());
		}

		setAccessorPanel(accessorPanel);
		if (isSAM())
			hideComboBoxOfType((byte) 9);
		setupDragContribution();
	}

	// Implementation of Abstract methods

	@Override
	public AbstractAxisLayer createLayer(final PlotInit plotInit,
			final int index) {
		return new Contour2DLayer(this, plotInit, null, null, index);
	}

	@Override
	public Font getDescriptionFontX() {
		return accessorPanel.getDescriptionFont();
	}

	@Override
	public Font getDescriptionFontY() {
		return accessorPanel.getDescriptionFontY();
	}

	@Override
	public String getInfoAtCords(final AbstractAxisLayer plotLayer2D,
			final int dataX, final int dataY) {
		// Fall back to the first layer when no layer is given
		AbstractAxisLayer layer = plotLayer2D != null ? plotLayer2D : getLayer(0);

		final ZoneArray row = (ZoneArray) getLeafAtIndex(layer, -1, dataY);
		StringBuilder rowColInfo = new StringBuilder(20);
		if (row != null) {
			rowColInfo.append(layer).append("\n");
			String comment = layer.getComment(row);
			if (comment != null) {
				rowColInfo.append(comment).append("\n");
			}

			rowColInfo.append("Row:").append(
					layer.getDescription(0, (byte) 1, dataY))
					.append("\n");
			final int noZones = row.getNoChildren(); // zone size
			for (int i = 0; i < noZones; i++) {
				int rowColVal = (row.getPrimaryIndex(i));
				if (rowColVal == dataX) {
					rowColInfo
							.append("Column: ")
							.append(layer.getDescription(0,
									(byte) 0,
									layer.getPrimaryIndexArray()[i])).append("\n");
					rowColInfo.append("X: ")
							.append(NiceDataFormat.toString(row.getValue(i,
									(byte) 0))).append("\n");
					rowColInfo
							.append("Y: ")
							.append(NiceDataFormat.toString(row.getValue(i,
									(byte) 1) + 1)).append("\n"); // Add one to
					// make the Y axis in a 'normal' orientation
					break;
				}
			}
		}
		return rowColInfo.toString();
	}

	@Override
	public double[] getMinmax(final int rowOrColumn, final int plotIndex) {

		// Override the normal getMinMax(int) method since we like to show
		// original row and columns instead of the layer range

		double[] minmax = new double[] { 0, 0 };
		boolean init = true;
		Contour2DLayer current;
		ZoneLeaf leaf;

		if (plotAxisLayerPanel == null){
			return minmax;
		}
		int noLayers = this.plotAxisLayerPanel.getLayerCount();
		
		for (int j = 0; j < noLayers; j++) {
			current = (Contour2DLayer) (plotAxisLayerPanel.getLayerAtIndex(j));

			if (UpdateHelper.Product.isRunningProductBreeze()){
				if (current == null || current.isSubLayer()){
					continue;
				}
			}else{
				if (current == null || current.isSubLayer()|| !current.isLayerVisible()){
					continue;
				}
				
			}

			List listPlotRows = current.getRootList();
			
			for (int i=0; i< listPlotRows.size(); i++){
			
				leaf = (ZoneLeaf) listPlotRows.get(i);
				// Determine row min and max
				if (rowOrColumn != 1) {
					int noChildren = leaf.getNoChildren();
					// Find the first zone that is not empty from beginning of zone
					// leaf
					for (int zone = 0; zone < noChildren; zone++) {
						if (leaf.isVisibleAndNotMissing(zone) ) {
							double dataPos = leaf.getPrimaryIndex(zone);
							if (init) {
								minmax[0] = dataPos;
								minmax[1] = dataPos;
								init = false;
							} else {
								// Because this is else-if, a value can update only one bound at a
								// time. That works because init already set both bounds to the
								// first value.
								if (minmax[0] > dataPos) {
									minmax[0] = dataPos;
								} else if (minmax[1] < dataPos) {
									minmax[1] = dataPos;
								}
							}
							break;
						}
					}
					// Find the first zone that is not empty from end of zone leaf
					for (int zone = noChildren - 1; zone > 0; zone--) {
						if (leaf.isVisibleAndNotMissing(zone) ) {
							double dataPos = leaf.getPrimaryIndex(zone);
							if (minmax[0] > dataPos)
								minmax[0] = dataPos;
							else if (minmax[1] < dataPos)
								minmax[1] = dataPos;
							break;
						}
					}
				} else { // Determine column min and max
					if (leaf.isVisibleAndNotMissing()) {
						double dataPos = leaf.getSecondaryIndex();
						if (init) {
							minmax[0] = dataPos;
							minmax[1] = dataPos;
							init = false;
						} else {
							if (minmax[0] > dataPos) {
								minmax[0] = dataPos;
							} else if (minmax[1] < dataPos) {
								minmax[1] = dataPos;
							}
						}
					}
				}
			}
		}
		// The maximum is raised by one so that the last cell's full width lies inside the range.
		minmax[1] += 1.0;
		return minmax;
	}

	@Override
	public Point getPointAtCoordsAt(final double screenX, final double screenY) {
		// The screen y is flipped against the last data row to match the inverted row order.
		return super.getPointAtCoordsAt(screenX, (((int) getRange(1, 0)
				.getDataMax()) - 1) - screenY);
	}

	@Override
	public int getSelectedObjectCount() {
		if (plotAxisLayerPanel.getFoldN() > 0) {
			int count = 0;
			for (ZoneArray row : (Iterable<ZoneArray>) (Iterable<?>) selectionList) {
				count += row.getSelectedChildCount();
			}
			return count;
		} else {
			// Without folding, every selected row shares the same set of selected columns, so the
			// count is rows times columns.
			return selectionList.size() * selectionArray.getSetCount();
		}

	}

	@Override
	public byte getTreeType() {
		return 11;
	}

	@Override
	public boolean handleDirectPrintout() {
		return false;
	}

	@Override
	public void mouseReleased(MouseEvent e) {

		if (e.isConsumed()) {
			return;
		}

		if (SwingUtilities.isLeftMouseButton(e))
			if ((rubberband != null) && !e.isConsumed()) {
				rubberbandEnded(rubberband, e.getModifiersEx(), e);
				rubberband.clear();
				e.consume();
			}

		super.mouseReleased(e);
	}

	@Override
	public void moveSelectionIntoLayer(AbstractAxisLayer toFrom) {

		// Tag the selected zones in each row
		for (ZoneArray row : (Iterable<ZoneArray>) (Iterable<?>) selectionList) {
			row.tagSelected();
		}
		super.moveSelectionIntoLayer(toFrom);
	}

	@Override
	public AbstractAxisLayer moveSelectionIntoNewLayer(
			final AbstractAxisLayer selectFromLayer, final String newLayerName,
			final int newLayerIndex) {

		// Tag the selected zones in each row
		for (ZoneArray row : (Iterable<ZoneArray>) (Iterable<?>) selectionList) {
			row.tagSelected();
		}
		return super.moveSelectionIntoNewLayer(selectFromLayer, newLayerName,
				newLayerIndex);
	}

	public boolean needBlockImage() {
		return true;
	}

	// The selected cells are marked on the image by the plot ground's own paint loop; the leaves
	// are rows of cells, with no axis values to place a scatter marker at
	@Override
	protected void markSelectionObjects(Graphics2D g2, Color color) {
	}

	// Rubberband call back
	public void rubberbandEnded(final AbstractRubberband rubberband,
			final int maskEx, final MouseEvent evoked) {

		Rectangle rubberband2 = rubberband.getBoundingBox();

		// Ctrl adds to the selection and Shift toggles it. With neither held, the old selection is
		// cleared first.
		boolean add = (maskEx & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
		boolean toggle = (maskEx & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
		if (rubberband.getType() == AbstractRubberband.RubberAction.Selection) {

			if (!add && !toggle) {
				// clear the selection array. Don't remove entries from
				// selection list.
				selectedItems(selectionList, false, false);
			}

			// Collect the selected rows including a rectangle
			LinkedList<?> collected = collectRectangleFromScreen(rubberband2.x,
					rubberband2.y, rubberband2.width, rubberband2.height, false,
					rubberband.getRubberType());
			// An empty plain rubberband, such as a click, is retried one pixel larger and reduced
			// to a single point.
			if (rubberband instanceof RubberbandNormal && collected.size() == 0) {
				// Retry with a slightly larger area
				collected = (LinkedList<?>) checkWiderArea(rubberband2);
			}

			// Add the selections into the boolean selection array
			ZoneArray row;

			Iterator<?> ctr = collected.iterator();
			AxisRange rangeX = getRange(0, 0);
			AxisRange rangeY = getRange(1, 0);
			int heightY = ((int) rangeY.getDataMax()) - 1;
			int[] point = new int[2];
			while (ctr.hasNext()) {
				row = (ZoneArray) ctr.next();

				int rowIndex = row.getSecondaryIndex();
				// Check objects that should be included in the selection
				// These are objects that have been marked using prior checks in the
				// collectRectangleFromScreen(...) method
				boolean selectionAdded = false;
				for (int zone = row.getFirstTagged(); zone >= 0; zone = row
						.getNextTagged(zone)) {

					int colIndex = row.getPrimaryIndex(zone);
					// Since the y values are inverted in the contour plot the row index
					// have to be converted accordingly, to the cell centre
					plotGround.translateToScreenInt(point, colIndex + 0.5, heightY
							- rowIndex + 0.5, rangeX, rangeY);

					if (mustBeBoundedInSelection() && !rubberband.isInside(point[0], point[1])) {
						continue;
					}
					// In add mode a zone that is already selected is left as it is. Without
					// toggle, every other visible zone is selected.
					if (!toggle
							&& !(add && selectionArray.get(colIndex) && row
									.isSelected(zone))) {
						if (row.isVisible(zone)) {
							selectionArray.set(colIndex);
							row.setSelected(zone, true);
							if (!selectionAdded && !selectionList.contains(row)) {
								selectionList.add(row);
								selectionAdded = true;
							}
						}
					} else if (toggle) {
						// Remove the row from the selection array
						selectionArray.set(colIndex, false);
						// Remove the corresponding zone from the row
						row.setSelected(zone, false);
					}
				}
			}

			if (rubberband.getRubberType() == AbstractRubberband.RubberType.Similar) {
				selectSimilar((RubberbandSimilar) rubberband);

			}

			Project_GUI parent = plot.getPlot_GUI().getProject_GUI();

			if (parent != null) {
				parent.doInteraction(this);
			}
			repaintPlot((byte) 2); // selectedOnly
		} else if (rubberband.getType() == AbstractRubberband.RubberAction.Zoom) {
			double zoomFactor = 3;
			if (rubberband instanceof RubberbandNormal) {
				RubberbandNormal rb = (RubberbandNormal) rubberband;
				// A zero-width plain rubberband zooms out by 3 instead of zooming in.
				if (rb.getBWidth() == 0) {
					zoomFactor = -3.0;
				}

				int mustFind = plotGround.getPlotUnderCoords(rubberband2.x,
						rubberband2.y);

				double[] p0;
				p0 = plotGround.translateToPlot(rubberband2.x, rubberband2.y,
						mustFind);
				ZoomContinues(p0[0], p0[1], zoomFactor, mustFind);
			} else {

				final Rectangle rb = rubberband2;
				// set point to lower left corner for calculation of zoom rect.
				int y = rb.y;
				// When the drag started at the bottom, the lower-left corner is taken from the far
				// edge of the box.
				if (rb.y == evoked.getY()) {
					y = rb.y + rb.height - 1;
				}

				int mustFind = plotGround.getPlotUnderCoords(rb.x, y);

				double[] p0, p1, cords;

				p0 = plotGround.translateToPlot(rb.x, rb.y + rb.height, mustFind);
				p1 = plotGround.translateToPlot(rb.x + rb.width, rb.y, mustFind);

				// Zooming to the rectangle needs a non-zero extent on both axes. Otherwise it
				// zooms by a factor around the point.
				if (Double.compare(p0[0], p1[0]) != 0
						&& Double.compare(p0[1], p1[1]) != 0) {

					getRange(0, mustFind).setMinMax(p0[0], p1[0]);
					getRange(1, mustFind).setMinMax(p0[1], p1[1]);

				} else {
					// rectangle is a single point
					if (!toggle && !add) {
						zoomFactor = -3.0;
					}

					cords = translateToPlot(rb.x, rb.y, mustFind);
					ZoomContinues(cords[0], cords[1], zoomFactor, mustFind);
				}
			}
			calculateAndRepaintSetAxis(true, false);
		}
	}

	@Override
	public void SaveProperty(final RandomOutputStream randomOutputStream)
			throws IOException {

		super.SaveProperty(randomOutputStream);
		randomOutputStream.writePropertyNode("acc", accessorPanel);

	}

	@Override
	public void selectedItems(final AbstractAxisPlot.SelectionList selected,
			final boolean includeItems, boolean updateTreeInteraction) {

		for (ZoneArray row : (Iterable<ZoneArray>) (Iterable<?>) selected) {
			row.setSelected(includeItems);
		}

		// Deselecting clears every column flag and empties the given list, so passing
		// selectionList resets the whole selection.
		if (!includeItems){
			for (int i = 0; i < selectionArray.size(); i++) {
				selectionArray.set(i, false);
			}
			selected.clear();
		}
		if (updateTreeInteraction && (selectionList != null) && plot.hasInteractivity()) {
			Project_GUI parent = plot.getPlot_GUI().getProject_GUI();
			parent.doInteraction(this);
		}
	}

	public void clearSelectionList() {
		selectionList.clear();
	}

	@Override
	public void selectNnearest(int dataX, int dataY) {
	}
	
	@Override
	public void setAccessorPanel(JPanel panel) {
		super.setAccessorPanel(panel);
		if (panel instanceof AbstractAxisLayer) {
			plot.addTreeNode((AbstractAxisLayer) panel);
		}
	}

	@Override
	public void setCreated(AbstractWindow_GUI value, boolean restrictStatsSpace) {
		super.setCreated(value, restrictStatsSpace);
		accessorPanel.setCreated(value, restrictStatsSpace);
	}

	@Override
	public void setSelection(final byte mode) {
		// Mode 7 installs the similar-color rubberband before the general handling runs.
		if (mode == 7) {
			setRubberband(new RubberbandSimilar(this));
		}
		super.setSelection(mode);
	}

	// Methods

	@Override
	protected void addCustomInformation(StringBuilder tip) {

		String input;
		final byte START_BYTES_POS = 0;

		if (selectionList.isEmpty()) { // No row selected
			input = "N/A";
			tip.append("<TR><TD>Min:</TD><TD>").append(input);
			tip.append("<TR><TD>Max:</TD><TD>").append(input);
			tip.append("<TR><TD>Average:</TD><TD>").append(input);
		} else { // If one or more rows are selected then calculate the selected
			// rows contribution
			double[] results = calculateAverage();
			input = NiceDataFormat.toString(results[START_BYTES_POS]);
			tip.append("<TR><TD>Min:</TD><TD>").append(input);
			input = NiceDataFormat.toString(results[START_BYTES_POS + 1]);
			tip.append("<TR><TD>Max:</TD><TD>").append(input);
			input = NiceDataFormat.toString(results[START_BYTES_POS + 2]);
			tip.append("<TR><TD>Average:</TD><TD>").append(input);
		}
		tip.append("</TD></TR>"); // ends td and tr

	}

	@Override
	protected void cleanUpChild() {
		if (accessorPanel != null)
			accessorPanel.cleanUp();
		super.cleanUpChild();
	}

	// Hand the target image to the plot ground before painting
	@Override
	protected void contentPaint(final BufferedImage bi, final byte mode,
			final boolean isValid) {
		final PlotContour pwm = ((PlotContour) plotGround);
		pwm.image = bi;

		super.contentPaint(bi, mode, isValid);
	}

	protected ContourAccessorPanel createAccessorPanel(final PlotInit plotInit) {
		return new ContourAccessorPanel(this, plotInit);
	}

	// -- Helper methods --

	@Override
	protected FloatWindowPlot2D.PlotGrid createPlotGround() {
		return new PlotContour(0, 0, Color.white);
	}

	@Override
	protected FloatWindowPlot2D.PlotXaxis createXaxis() {
		final PlotXaxis axis = new PlotXaxisContour2D(Color.white, 0, 0.1);
		axis.setMinHeight(20);
		return axis;
	}

	@Override
	protected FloatWindowPlot2D.PlotYaxis createYaxis() {
		final PlotYaxis axis = new PlotYaxisContour2D(Color.white, .1, 0);
		axis.setMinWidth(30);
		return axis;
	}

	@Override
	protected void doQuickInteraction(final ZoneLeaf leaf) {

		ZoneArray row = (ZoneArray) leaf;

		Project_GUI parent = plot.getPlot_GUI().getProject_GUI();
		if (parent == null) {
			return;
		}

		if (row != null) {
			int firstTagged = row.getFirstTagged();
			int ptag = getPrimaryMatrixTag();
			int foldN = plotAxisLayerPanel.getFoldN();
			if (isFoldMatrix()) {
				// A fold matrix is addressed by one flat index, column * foldN + row.
				int pos = row.getPrimaryIndex(firstTagged)
						* foldN + row.getSecondaryIndex();
				parent.doQuickInteraction(this, ptag, pos, 16 , -1);
			} else {
				parent.doQuickInteraction(this, ptag, row.getSecondaryIndex(),
						getSecondaryMatrixTag(), row.getPrimaryIndex(firstTagged));
			}
		} else {
			parent.doQuickInteraction(this, -1, -1, -1, -1);
		}
	}

	protected int getDescriptionCountX() {
		return accessorPanel.getDescriptionCountX();
	}

	protected int getDescriptionCountY() {
		return accessorPanel.getDescriptionCountY();
	}

	@Override
	protected String getDescriptionX(final TickInfo info) {
		// Tick positions are 1-based while descriptions are 0-based.
		return accessorPanel.getDescriptionX((int) info.pos - 1);
	}

	@Override
	protected String getDescriptionY(final TickInfo info) {
		return accessorPanel.getDescriptionY((int) info.pos - 1);
	}

	@Override
	protected String getToolTip(ZoneLeaf leaf) {
		if (leaf instanceof ZoneArray) {
			ZoneArray row = (ZoneArray) leaf;
			final int zoneIndex = row.getFirstTagged();

			final StringBuilder tip = new StringBuilder(270);
			final int dataX = row.getPrimaryIndex(zoneIndex);

			final int dataY = row.getSecondaryIndex();
			tip.append("<html>")
					.append(
							"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

			// Get top layer that is visible
			AbstractAxisLayer layer2 = row.getLayer();
			if (!row.getLayer().isLayerVisible()) {
				// Find the top visible layer in list
				for (int i = 0; i < layer2.getLayerSize(); i++) {
					if ((getLayer(i) != null) && getLayer(i).isLayerVisible()) {
						layer2 = getLayer(i);
						// the set of ZoneArrays for the layer may be different than the
						// set given in tool tip. find the correct ZoneArray
						row = (ZoneArray) getLeafAtIndex(layer2, dataX, dataY);
						break;
					}
				}
				if (!layer2.isLayerVisible()) {
					return null;
				}
			}

			tip.append("<tr><th colspan=\"2\">").append(layer2).append("</th></tr>");

			String comment = layer2.getComment(row, "<br>");
			if (comment != null) {
				tip.append("<tr><td colspan=\"2\">").append(comment).append("</td></tr>");
			}

			int dataOrigo = 0;
			if (!(getPlotInit().getMatrix(dataOrigo) instanceof FoldMatrix)) {
				tip.append(
						"<tr><td>Row:</td><td>")
						.append(
								layer2.getDescription(dataOrigo,
										(byte) 1, dataY))
						.append("</td></tr>");
				tip.append(
						"<tr><td>Column:</td><td>")
						.append(
								layer2.getDescription(dataOrigo,
										(byte) 0, dataX))
						.append("</td></tr>");
			} else {
				tip.append(
						"<tr><td>X:</td><td>")
						.append(dataX + dataOrigo + 1)
						.append("</td></tr>");
				tip.append(
						"<tr><td>Y:</td><td>")
						.append(dataY + dataOrigo + 1)
						.append("</td></tr>");
			}

			// Add value.
			final byte VALUE_AXIS = 2;
			double obsVarValue = layer2.getRangeValueFromIndex(VALUE_AXIS, dataX, dataY, dataOrigo);
			String formattedValue = layer2.formatTooltipOrNull(obsVarValue);
			if (formattedValue != null) {
				tip.append("<tr><td>Class:</td><td>").append(formattedValue).append("</td></tr>");
			} else {
				tip.append("<tr><td>Value:</td><td>").append(
					NiceDataFormat.toString(obsVarValue)).append("</td></tr>");
			}
			
			tip.append("</table></html>");
			return tip.toString();
		}
		return null;
	}

	@Override
	protected float getWhiteBorderSize() {
		return 2.0f;
	}

	@Override
	protected boolean hasZoneArray() {
		return true;
	}

	@Override
	protected boolean mustBeBoundedInSelection(){
		return (plotAxisLayerPanel.getFoldN() > 0);
	}
	
	@Override
	protected void translateToScreenInt(final int[] point, final ZoneLeaf leaf) {

		int dataY = leaf.getSecondaryIndex();
		ZoneArray row = (ZoneArray) leaf;
		if (row.getFirstTagged() >= 0) {
			int dataX = row.getPrimaryIndex(row.getFirstTagged());
			// The flip here subtracts from dataMax and then 0.5 more. That matches heightY - row +
			// 0.5 used elsewhere, at the cell centre.
			int end = ((int) getRange(1, 0).getDataMax()) - 0;
			plotGround.translateToScreenInt(point, dataX + .5, end - dataY - .5, 0);
		}
	}

	// -- Helper methods --

	private double[] calculateAverage() {

		final byte VALUE_AXIS = 2;
		final byte START_BYTES_POS = 0;
		final int NUMBER_OF_BYTES = 3;

		double[] results = new double[NUMBER_OF_BYTES];

		// The extremes start at plus and minus Integer.MAX_VALUE rather than infinity, so selected
		// values beyond that range are not captured as min or max.
		double minValue = Integer.MAX_VALUE, maxValue = -Integer.MAX_VALUE;
		double sumValue = 0;
		int noSelected = 0;

		for (ZoneLeaf obj : selectionList) {

			if (obj.isSelected()) {
				ZoneArray row = (ZoneArray) obj;
				for (int i = 0; i < row.getNoChildren(); i++) {
					if (row.isSelected(i)) {
						double value = row.getValue(i, VALUE_AXIS);
						minValue = Math.min(minValue, value);
						maxValue = Math.max(maxValue, value);
						sumValue += value;
						noSelected++;
					}
				}
			}
		}

		results[START_BYTES_POS] = minValue;
		results[START_BYTES_POS + 1] = maxValue;
		// With no selected zone noSelected stays 0 and the average is 0/0, giving NaN, while min
		// and max keep their starting extremes.
		results[START_BYTES_POS + 2] = sumValue / noSelected;

		return results;
	}

	private LinkedList<ZoneLeaf> checkWiderArea(final Rectangle area) {

		LinkedList<?> collected = collectRectangleFromScreen(area.x,
				area.y, area.width + 1, area.height + 1, false,
				rubberband.getRubberType());

		// Keep only the last collected row
		int start = collected.size() - 1;
		while (start-- > 0) {
			collected.remove(0);
		}

		if (collected.size() > 0) {
			ZoneArray row = (ZoneArray) collected.get(0);
			int foundIndex = row.getFirstTagged();
			row.setTagged(false);
			row.setTagged(foundIndex, true);
		}
		return (LinkedList<ZoneLeaf>) collected;
	}

	/**
	 * The RGB values of all ready, visible layers are summed as plain integers, so channel bits
	 * can carry into one another when several layers add up.
	 */
	private int getColorAt(final int zone, final int main) {

		int color = 0, noLayers = this.plotAxisLayerPanel.getMainLayerCount();

		for (int i = noLayers - 1; i >= 0; i--) {

			Contour2DLayer layer2D = (Contour2DLayer) this.plotAxisLayerPanel
					.getMainLayer(i);
			// check that layer data is available!
			if (!layer2D.isLayerReady() || !layer2D.isLayerVisible())
				continue;

			ZoneArray array = (ZoneArray) layer2D.getZoneList().get(main);
			color += array.getColorRGB(zone);
		}

		return color;
	}

	// Flood-select neighbouring points with a similar color
	private void selectSimilar(final RubberbandSimilar rubberband) {

		LinkedList<Point> queue = new LinkedList<Point>();

		int red, green, blue;
		red = green = blue = 0;

		// Each channel may differ from the reference by at most 10% of 255, about 25 levels.
		rubberband.setPercent(.1);
		double limit = rubberband.getPercent();

		boolean[][] used = null;

		// The reference color is taken from the last selected zone visited. The used grid is sized
		// from the first selected row's zone count and layer length.
		for (ZoneArray row : (Iterable<ZoneArray>) (Iterable<?>) selectionList) {
			for (int i = 0; i < row.getNoChildren(); i++) {
				if (row.isSelected(i)) {

					AbstractAxisLayer layer = row.getLayer();
					if (used == null)
						used = new boolean[row.getNoChildren()][layer.getZoneList()
								.size()];

					int color = row.getColorRGB(i);
					red = (color >> 16) & 0xFF;
					green = (color >> 8) & 0xFF;
					blue = color & 0xFF;

					Point point = new Point(i, row.getSecondaryIndex());
					if (!queue.contains(point)) {
						queue.add(point);
					}
				}
			}
		}

		int numberOfLayers = this.plotAxisLayerPanel.getMainLayerCount();

		while (!queue.isEmpty()) {

			// Walk like following ...
			// (x-1.y) , (x-1, y-1), (x, y-1), (x+1, y-1), (x+1,y), (x+1, y+1),
			// (x, y+1), x(x-1,y+1)

			Point point = queue.removeFirst();
			int x = point.x;
			int y = point.y;

			// Neighbours outside the grid or already visited are dropped, so the flood fill ends
			// even though up to eight points are queued per step.
			if (x < 0 || x >= used.length) {
				continue;
			}
			if (y < 0 || y >= used[0].length) {
				continue;
			}
			if (used[x][y]) {
				continue;
			}

			used[x][y] = true;

			int color = getColorAt(x, y);

			int red_temp = color >> 16 & 0xFF;
			if (Math.abs(red_temp - red) / 255.0 > limit) {
				continue;
			}
			int green_temp = color >> 8 & 0xFF;
			if (Math.abs(green_temp - green) / 255.0 > limit) {
				continue;
			}
			int blue_temp = color & 0xFF;
			if (Math.abs(blue_temp - blue) / 255.0 > limit) {
				continue;
			}

			for (int i = numberOfLayers - 1; i >= 0; i--) {
				Contour2DLayer layer2D = (Contour2DLayer) this.plotAxisLayerPanel
						.getMainLayer(i);
				ZoneArray array = (ZoneArray) layer2D.getZoneList().get(y);
				// A matching point is selected in every main layer where it is visible.
				if (array.isVisible(x)) {
					array.setSelected(x, true);
					if (!selectionList.contains(array)) {
						selectionList.add(array);
					}
				}

			}

			queue.add(new Point(x - 1, y));
			queue.add(new Point(x - 1, y - 1));
			queue.add(new Point(x, y - 1));
			queue.add(new Point(x + 1, y - 1));
			queue.add(new Point(x + 1, y));
			queue.add(new Point(x + 1, y + 1));
			queue.add(new Point(x, y + 1));
			queue.add(new Point(x - 1, y + 1));
		}
	}
}
