/*
 * Draws and drives a two-dimensional axis plot whose leaves are placed by their first and second
 * values. An inner grid zone maps between data and screen pixels, paints the background, grid,
 * zero lines and layer statistics, and finds leaves inside screen rectangles or near a point. Two
 * axis zones paint tick marks and labels at positions computed through that same grid. The outer
 * class builds the zones in init, forwards its translation and selection calls to the grid for
 * plot 0, and sizes label text in preparePaint into textRelative, which both axis painters read.
 * Mouse handlers share state across press, drag and release: a pressed statistics marker takes
 * over the drag, panning moves by the pixel step since the previous event, and the wheel zooms
 * around the point under the pointer.
 */
package se.telsatia.map.plot.axisplot.plot2D;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisPlotRubberband;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandFreehand;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandHorizontal;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandVertical;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.axisplot.windows.PlotZone;
import se.telsatia.map.plot.axisplot.windows.PlotZoneText;

/**
 * Subclasses must supply the grid zone through createPlotGround. The constructors call init, which
 * calls that method and the axis factories before any subclass field initializers have run, so
 * those factories must not rely on subclass fields.
 */
abstract public class FloatWindowPlot2D extends AxisPlotRubberband {
    
    /**
     * Grid zone of the plot area: its origin and size are used for every data-to-pixel
     * translation, for leaf hit tests and for the clip of the statistics.
     */
    public class PlotGrid extends PlotZone {
        /**
         * Fallback returned by getResourceNode; it stays null until resolveResourceNode fills it
         * from getRootResourceNode.
         */
        private ResourceNode rootResourceNode = null;
        
        protected long mark = 100;
        
        public PlotGrid(Color color, double relX, double relY) {
            super(color, relX, relY, (byte) 7);
        }
        
        /**
         * Collects rectangle from data.
         * 
         * @param from the from
         * @param to the to
         * @param selectOnlyUnselected the select only unselected
         * @return the linked list
         */
        public LinkedList<ZoneLeaf> collectRectangleFromData(
                final double[] from, final double[] to,
                final boolean selectOnlyUnselected) {
            // One list collects the hits of every qualifying layer; worker threads share it below,
            // so while they run it is only touched under its own lock.
            final LinkedList<ZoneLeaf> collection = new LinkedList<ZoneLeaf>();
            
            mark++;
            
            // Only main layers are scanned, and only those that take part in interaction, are
            // ready and are visible; other layers never contribute leaves.
            int nLayer = plotAxisLayerPanel.getMainLayerCount();
            final double[] coords = new double[2];
            for (int mp = 0; mp < nLayer; mp++) {
                final AbstractAxisLayer thisLayer = plotAxisLayerPanel
                        .getMainLayer(mp);
                if (thisLayer.isInteraction() && thisLayer.isLayerReady()
                        && thisLayer.isLayerVisible()) {
                    
                    final LeafList leaves = thisLayer.getZoneList();
                    if (leaves != null) {
                        // Above 15000 leaves Threader splits the index range. The owning thread
                        // appends straight into the shared list under its lock, while every other
                        // worker fills a private list and holds the lock only for one addAll. The
                        // order of the result then depends on which ranges finish first.
                        if (leaves.size() > 15000) {
                            // Allow threading when large data.
                            new Threader() {
                                
                                @Override
                                protected void doOp(boolean owner, int s, int e) {
                                    if (owner) {
                                        synchronized (collection) {
                                            collectRectangleFromData(collection,
                                                    leaves, s, e, from, to,
                                                    selectOnlyUnselected);
                                        }
                                    } else {
                                        final LinkedList<ZoneLeaf> tmp = new LinkedList<ZoneLeaf>();
                                        collectRectangleFromData(tmp, leaves, s,
                                                e, from, to, selectOnlyUnselected);
                                        synchronized (collection) {
                                            collection.addAll(tmp);
                                        }
                                    }
                                    
                                }
                            }.execute(leaves.size());
                        } else {
                            
                            // Smaller layers walk the root list instead of the zone list and read
                            // positions through setCoord, which subclasses may override.
                            List<ZoneLeaf> rootList = thisLayer.getRootList();
                            
                            for (int lp = 0; lp < rootList.size(); lp++) {
                                final ZoneLeaf pd = rootList.get(lp);
                                
                                // Hidden or missing leaves are skipped before any coordinate is
                                // read.
                                if (!pd.isVisibleAndNotMissing())
                                    continue;
                                
                                // With selectOnlyUnselected set, leaves already selected are left
                                // out, so the result holds only leaves not yet selected.
                                if (selectOnlyUnselected && pd.isSelected()) {
                                    continue;
                                }
                                
                                setCoord(pd, coords);
                                // Bounds are inclusive at both ends. Example: with from {0, 0} and
                                // to {10, 5}, a leaf at (10, 5) is kept and one at (10.1, 2) is
                                // dropped; from must hold the lower corner for anything to match.
                                if (coords[0] < from[0] || coords[0] > to[0]) {
                                    continue;
                                }
                                if (!(coords[1] >= from[1] && coords[1] <= to[1])) {
                                    continue;
                                }
                                
                                collection.add(pd);
                            }
                        }
                    }
                }
            }
            
            return collection;
        }
        
        /**
         * Collects rectangle from Screen.
         * 
         * @param x the x
         * @param y the y
         * @param w the w
         * @param h the h
         * @param disposable the disposable
         * @param type the type
         * @return the linked list
         */
        public LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y,
                int w, int h, boolean disposable, AbstractRubberband.RubberType type) {
            
            // Screen y grows downward, so for increasing axis transforms the bottom-left pixel (x,
            // y + h) gives the smallest data values and the top-right pixel (x + w, y) the
            // largest, the from/to order the data search expects. Example: a 10 by 10 box at (100,
            // 50) translates pixels (100, 60) and (110, 50), both in plot 0.
            final double plotFrom[] = translateToPlot(x, y + h, 0);
            final double plotTo[] = translateToPlot(x + w, y, 0);
            
            // The disposable flag is passed on as selectOnlyUnselected, so disposable searches
            // skip leaves already selected.
            return collectRectangleFromData(plotFrom, plotTo, disposable);
        }
        
        public ZoneLeaf getLeafAt(Point p) {
            try {
                // Searches a square twice the hand width on each side, centred on p. Example with
                // a hand width of 4: the box is 8 by 8 pixels starting at (p.x - 4, p.y - 4).
                int sbHand = getHandWidth() * 2;
                int x = p.x - sbHand / 2;
                int y = p.y - sbHand / 2;
                
                final LinkedList<ZoneLeaf> handSelection = collectRectangleFromScreen(
                        x, y, sbHand, sbHand, false, AbstractRubberband.RubberType.Normal);
                if (handSelection.isEmpty()) {
                    return null;
                }
                
                // Among all leaves in the box the one with the smallest calcDistance wins; on a
                // tie the earlier leaf in the collection is kept because the comparison is strict.
                double minDistance = Double.MAX_VALUE;
                ZoneLeaf leafToShow = null;
                
                final int[] translation = new int[2];
                for (ZoneLeaf curLeaf : handSelection) {
                    // Leaf pixels come from the outer translation, which works in plot 0 like the
                    // box search above.
                    FloatWindowPlot2D.this.translateToScreenInt(translation, curLeaf);
                    // calcDistance receives the box's top-left corner and size rather than p
                    // itself.
                    final double distance = calcDistance(translation, x, y,
                            sbHand, sbHand);
                    if (distance < minDistance) {
                        minDistance = distance;
                        leafToShow = curLeaf;
                    }
                }
                return leafToShow;
            } catch (Exception e) {
            }
            // Reached only when the search threw; any exception counts as no leaf under the point.
            return null;
        }
        
        /**
         * Checks for leaf at.
         * 
         * @param p the p
         * @return true, if successful
         */
        public boolean hasLeafAt(Point p) {
            try {
                // The square here is one hand width wide, half the side of the box getLeafAt
                // searches. Example with hand width 4: a 4 by 4 box starting at (p.x - 2, p.y -
                // 2), so getLeafAt can find a leaf where this reports false.
                final int sbHand = getHandWidth();
                int x = p.x - sbHand / 2;
                int y = p.y - sbHand / 2;
                final LinkedList<ZoneLeaf> handSelection = collectRectangleFromScreen(
                        x, y, sbHand, sbHand, false, AbstractRubberband.RubberType.Normal);
                return !handSelection.isEmpty();
            } catch (Exception e) {
            }
            // Any exception during the search is reported as no leaf.
            return false;
        }
        
        @Override
        public void paint(Graphics2D g2, byte show, double relativefont) {
            // The single-plot paint draws plot 0.
            paint(g2, show, relativefont, 0);
        }
        
        /**
         * Paint grid.
         * 
         * @param g2 the g2
         * @param show the show
         * @param relativefont the relativefont
         * @param iPlot the i plot
         */
        public void paint(Graphics2D g2, byte show, double relativefont,
                int iPlot) {
            
            final Line2D.Double line = new Line2D.Double();
            
            final AxisRange xAxis = getRange(0, iPlot);
            final AxisRange yAxis = getRange(1, iPlot);
            
            final double[] translation = new double[2];
            
            /* Shaded area */
            g2.setColor(getPlotBgColor());
            // The background fill covers the whole plot area before grid lines, zero lines, border
            // and statistics are drawn over it, so the order of these steps decides what stays
            // visible.
            g2.fillRect(origoX, origoY, width, height);
            
            // For an inverted y axis tick values are mirrored inside the data range and then
            // shifted down by the data minimum before translation; otherwise the correction is
            // zero.
            double yPlotCorr = plotYaxis.isInverted() ? yAxis.getDataMin() : 0;
            if (showGrid()) {
                /* Vertical lines */
                g2.setColor(getGridColor());
                g2.setStroke(gridStroke);
                g2.setFont(AxisFont);
                
                List<TickInfo> tickList = xAxis.getTickList();
                // Each tick list is iterated under its own lock, the same lock the axis painters
                // take.
                synchronized (tickList) {
                    for (TickInfo tI : tickList) {
                        double xValAxis = plotXaxis.getDataPos(tI.pos);
                        double xValPlot = translateToScreenDouble(translation,
                                xValAxis, 0, xAxis, yAxis)[0];
                        
                        // A vertical line is drawn only when the tick value is inside the x range
                        // and its pixel column, truncated to int, falls inside the plot area.
                        if (xAxis.isInside(xValAxis) && isInsideX((int) xValPlot)) {
                            
                            line.setLine(xValPlot, origoY, xValPlot, origoY
                                    + height);
                            g2.draw(line);
                            
                        }
                    }
                }
                /* Horizontal lines */
                List<TickInfo> tickList2 = yAxis.getTickList();
                synchronized (tickList2) {
                    for (TickInfo tI : tickList2) {
                        double yValAxis = plotYaxis.getDataPos(tI.pos);
                        // Mirroring example: with data range 10 to 50 a tick at 20 becomes 50 - 20
                        // + 10 = 40, which is checked against the range and then drawn at the y
                        // value 40 - 10 = 30.
                        if (plotYaxis.isInverted())
                            yValAxis = yAxis.getDataMax() - yValAxis
                                    + yAxis.getDataMin();
                        double yValPlot = translateToScreenDouble(translation,
                                0, yValAxis - yPlotCorr, xAxis, yAxis)[1];
                        if (yAxis.isInside(yValAxis) && isInsideY((int) yValPlot)) {
                            line.setLine(origoX, yValPlot, origoX + width,
                                    yValPlot);
                            g2.draw(line);
                        }
                    }
                }
            }
            
            /* Zero lines */
            g2.setColor(getZeroColor());
            
            // Both zero lines come from one translated point, x = 0 and y = 0, the latter mirrored
            // like the grid when the y axis is inverted; each line is drawn only when zero lies
            // inside its axis range and its pixel is inside the plot. The zero colour is set even
            // when the lines are off.
            if (showZeroLines()) {
                g2.setStroke(axisStroke);
                
                double yValAxis = 0;
                if (plotYaxis.isInverted())
                    yValAxis = yAxis.getDataMax() - yValAxis + yAxis.getDataMin();
                double[] zeroPlot = translateToScreenDouble(translation, 0,
                        yValAxis - yPlotCorr, xAxis, yAxis);
                if (xAxis.isInside(0) && isInsideX((int) zeroPlot[0])) {
                    line.setLine(zeroPlot[0], origoY, zeroPlot[0], origoY
                            + height);
                    g2.draw(line);
                }
                if (yAxis.isInside(0) && isInsideY((int) zeroPlot[1])) {
                    line.setLine(origoX, zeroPlot[1], origoX + width,
                            zeroPlot[1]);
                    g2.draw(line);
                }
            }
            
            // A shape type of -1 turns the border off.
            if (getShapeType() != -1) {
                g2.setColor(getBorderColor());
                g2.drawRect(origoX, origoY, width, height);
            }
            // Layer statistics are drawn last, on top of grid, zero lines and border, with print
            // set to true.
            drawStatistic(g2, relativefont, true, show);
        }
        
        /**
         * Nothing of this zone is written to the stream.
         */
        public void SaveProperty(RandomOutputStream ros) throws IOException {
        }
        
        /**
         * Inverse of translateToScreenDouble: the pixel becomes a fraction of the plot size, with
         * y measured upward from the bottom edge, and each axis transform maps that fraction to a
         * data value. Example: origoX 50, width 200 and x = 150 give 0.5; origoY 20, height 100
         * and y = 95 give (100 + 20 - 95) / 100 = 0.25.
         */
        public double[] translateToPlot(double x, double y, int iPlot) {
            AxisRange xAxis = getRange(0, iPlot);
            AxisRange yAxis = getRange(1, iPlot);
            return new double[] { //
                    xAxis.transform((x - origoX) / (double) width), //
                    yAxis.transform((height + origoY - y) / (double) height) //
                    };
        }
        
        /**
         * Translate to Plot origo.
         * 
         * @param x the x
         * @param y the y
         * @param iPlot the i plot
         * @return the double[]
         */
        public double[] translateToPlotOrigo(double x, double y, int iPlot) {
            // Converts a pixel distance rather than a position: no origin is subtracted, and y is
            // negated because screen y grows downward, so an upward move gives a positive data
            // change. The pan code passes the distance from the current to the previous pointer
            // position.
            AxisRange xAxis = getRange(0, iPlot);
            AxisRange yAxis = getRange(1, iPlot);
            return new double[] { //
                    xAxis.scale(x / (double) width), //
                    yAxis.scale(-y / (double) height) //
                    };
        }
        
        /**
         * Translate to Screen double.
         * 
         * @param x the x
         * @param y the y
         * @param iPlot the i plot
         * @return the double[]
         */
        public double[] translateToScreenDouble(double x, double y, int iPlot) {
            // A fresh result array is allocated on each call.
            return translateToScreenDouble(new double[2], x, y, iPlot);
        }
        
        /**
         * Translate to Screen double.
         * 
         * @param result the result
         * @param x the x
         * @param y the y
         * @param xAxis the x axis
         * @param yAxis the y axis
         * @return the double[]
         */
        public double[] translateToScreenDouble(double[] result, double x,
                double y, AxisRange xAxis, AxisRange yAxis) {
            // Example: origoX 50, width 200 and an x whose invTransform is 0.25 land at 50 + 0.25
            // * 200 = 100; a y fraction of 0.25 with height 100 and origoY 20 lands at 100 - 25 +
            // 20 = 95, so larger data values sit higher on screen.
            result[0] = (origoX + xAxis.invTransform(x) * (double) width);
            result[1] = (height - yAxis.invTransform(y) * (double) height
                    + origoY);
            // The array passed in is filled and returned, so callers can index the call directly.
            return result;
        }
        
        /**
         * Translate to Screen double.
         * 
         * @param result the result
         * @param x the x
         * @param y the y
         * @param iPlot the i plot
         * @return the double[]
         */
        public double[] translateToScreenDouble(double[] result, double x,
                double y, int iPlot) {
            // The x and y ranges of the given plot index are looked up before translating.
            AxisRange xAxis = getRange(0, iPlot);
            AxisRange yAxis = getRange(1, iPlot);
            return translateToScreenDouble(result, x, y, xAxis, yAxis);
        }
        
        /**
         * Translate to Screen int.
         * 
         * @param x the x
         * @param y the y
         * @return the int[]
         */
        public int[] translateToScreenInt(double x, double y) {
            int[] result = new int[2];
            // Uses plot 0.
            translateToScreenInt(result, x, y, 0);
            return result;
        }
        
        /**
         * Translate to Screen int.
         * 
         * @param result the result
         * @param x the x
         * @param y the y
         * @param xAxis the x axis
         * @param yAxis the y axis
         */
        public void translateToScreenInt(final int[] result, final double x,
                final double y, final AxisRange xAxis, final AxisRange yAxis) {
            // The cast truncates toward zero, so fractional pixels are dropped rather than
            // rounded; 99.9 becomes 99.
            result[0] = (int) (origoX + xAxis.invTransform(x) * (double) width);
            result[1] = (int) (height - yAxis.invTransform(y) * (double) height
                    + origoY);
        }
        
        /**
         * Translate to Screen int.
         * 
         * @param result the result
         * @param x the x
         * @param y the y
         * @param iPlot the i plot
         */
        public void translateToScreenInt(final int[] result, final double x,
                final double y, int iPlot) {
            final AxisRange xAxis = getRange(0, iPlot);
            final AxisRange yAxis = getRange(1, iPlot);
            
            translateToScreenInt(result, x, y, xAxis, yAxis);
        }
        
        protected void adjustToAspectRatio() {
            // Only the ranges of plot 0 are adjusted.
            final AxisRange xAxis = getRange(0, 0);
            final AxisRange yAxis = getRange(1, 0);
            double xAxisAbs = xAxis.getAbs();
            double yAxisAbs = yAxis.getAbs();
            // A zero axis span or an empty plot area would divide by zero in the ratio below, so
            // nothing is changed then.
            if (Double.compare(xAxisAbs, 0) == 0
                    || Double.compare(yAxisAbs, 0) == 0 || width == 0
                    || height == 0) {
                return;
            }
            
            double xData = xAxis.getDataAbs();
            double yData = yAxis.getDataAbs();
            
            // When the data cover less than the visible span, the axis is reset by zoomAll and the
            // data span is used in the ratio instead.
            if (xData < xAxisAbs) {
                xAxis.zoomAll();
                xAxisAbs = xData;
            }
            if (yData < yAxisAbs) {
                yAxis.zoomAll();
                yAxisAbs = yData;
            }
            
            // plotQ compares data units per pixel on x with those on y. Example: width 400, height
            // 200, x span 100 and y span 10 give (200 * 100) / (400 * 10) = 5, so the y axis is
            // zoomed with 0.5 * 5 - 0.5 = 2.0; a ratio of exactly 1 zooms x by 0.
            double plotQ = (height * xAxisAbs) / (width * yAxisAbs);
            
            if (plotQ > 1) {
                yAxis.zoomNoAdjust(0.5 * plotQ - 0.5);
            } else {
                xAxis.zoomNoAdjust(0.5 / plotQ - 0.5);
            }
            
            // Ticks of both axes are recomputed after the zoom so grid and labels follow the new
            // ranges.
            calculateAxisTicks((byte) 0);
            calculateAxisTicks((byte) 1);
        }
        
        protected final void drawStatistic(Graphics2D g2, double relativefont,
                boolean print, byte show) {
            // The caller's clip is saved here and restored at the end, so clipping to the plot
            // area does not carry over to later painting.
            Shape shape = g2.getClip();
            // Unless bit 0x20 of show is set, statistics are clipped to the plot area.
            if ((show & 0x20) != 0x20) {
                g2.setClip(origoX, origoY, width, height);
            }
            // All layers are visited here, not only the main layers, and each ready, visible one
            // draws its statistics for plot 0.
            int n = plotAxisLayerPanel.getLayerCount();
            for (int i = 0; i < n; i++) {
                AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(i);
                if (layer != null && layer.isLayerReady()
                        && layer.isLayerVisible()) {
                    layer.drawStatistics(g2, 0, relativefont, print);
                }
            }
            g2.setClip(shape);
        }
        
        /**
         * Gets the resourceNode.
         * If this node is a dataimage (defined by the "shapes")
         * fetch a specific datanode.
         * 
         * Otherwise the rootnode
         * 
         * @param leaf
         * @return
         */
        protected ResourceNode getResourceNode(ZoneLeaf leaf) {
            // The checks run in order: a negative leaf shape type, a layer, the shape box stored
            // under key 5 having current type 21, and a data image; the node of the image's column
            // at the box's axis index is returned only when all pass. Otherwise the root node is
            // returned, which is null until resolveResourceNode has run.
            final AbstractAxisLayer layer = leaf.getLayer();
            // is a children of a dataimage ?
            if (leaf.getShapeType() < 0) {
                if (layer != null) {
                    ComboBoxShape cbShape = (ComboBoxShape) layer.getSettingsBoxMap()
                            .get((byte) 5);
                    if (cbShape.getCurType() == 21) {
                        DataImage di = cbShape.getDataImage();
                        if (di != null) {
                            return di
                                    .getInnerColumn(cbShape.getAxisIndex())
                                    .getResourceNode();
                        }
                    }
                }
            }
            return rootResourceNode;
        }
        
        protected void resolveResourceNode() {
            
            // Must run before getResourceNode can return anything but null on its fallback path.
            this.rootResourceNode = getRootResourceNode();
        }
        
        /**
         * Collects rectangle from data.
         * 
         * @param selection the selection
         * @param leafList the leaf list
         * @param s the s
         * @param e the e
         * @param from the from
         * @param to the to
         * @param disposable the disposable
         */
        private void collectRectangleFromData(
                final LinkedList<ZoneLeaf> selection,
                final LeafList leafList, final int s, final int e,
                final double[] from, final double[] to,
                final boolean disposable) {
            
            // Scans the half-open range from s up to but not including e, reading positions
            // straight from leaf values 0 and 1 rather than through setCoord.
            for (int lp = s; lp < e; lp++) {
                final ZoneLeaf pd = leafList.get(lp);
                
                if (!pd.isVisibleAndNotMissing())
                    continue;
                
                // Skips leaves already selected when disposable is set, as the other search does.
                if (disposable && pd.isSelected()) {
                    continue;
                }
                
                double x = pd.getValue((byte) 0);
                // Bounds are inclusive at both ends, as in the single-threaded path.
                if (x < from[0] || x > to[0]) {
                    continue;
                }
                double y = pd.getValue((byte) 1);
                if (!(y >= from[1] && y <= to[1])) {
                    continue;
                }
                
                selection.add(pd);

            }
        }
    };
    
    /*
     * Y axis of the plot.
     */
    public class PlotYaxis extends PlotZone {
        
        public PlotYaxis(Color color, double relX, double relY) {
            super(color, relX, relY, (byte) 1);
        }
        
        /**
         * Maps a tick position to the data value used for placing it; here the two are the same.
         */
        public double getDataPos(double pos) {
            return pos;
        }
        
        @Override
        public void paint(Graphics2D g2, byte show, double relativefont) {
            paint(g2, show, relativefont, 0);
        }
        
        /**
         * Paint y axis.
         * 
         * @param g2 the g2
         * @param show the show
         * @param relativefont the relativefont
         * @param iPlot the i plot
         */
        public void paint(Graphics2D g2, byte show, double relativefont,
                int iPlot) {
            // Nothing is drawn unless bit 0x01 of show is set.
            if ((show & 0x01) != 0x01) {
                return;
            }
            
            g2.setFont(AxisFont);
            g2.setStroke(axisStroke);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            
            int maxWidth = 0;
            
            // One short horizontal line, 5 * relativefont long, ending at the right edge of this
            // zone at y = 0; each tick moves it into place by translating the graphics.
            Line2D.Double line = new Line2D.Double(origoX + width - 5
                    * relativefont, 0, origoX + width, 0);
            
            AffineTransform current;
            
            final AxisRange xAxis = getRange(0, iPlot);
            final AxisRange yAxis = getRange(1, iPlot);
            
            List<TickInfo> tickList = yAxis.getTickList();
            double[] coords = new double[2];
            synchronized (tickList) {
                // isInverted is false here unless a subclass overrides it, so by default the
                // correction is zero and no mirroring happens.
                double yPlotCorr = this.isInverted() ? yAxis.getDataMin() : 0;
                for (TickInfo tI : tickList) {
                    double yValAxis = this.getDataPos(tI.pos);
                    if (this.isInverted())
                        yValAxis = yAxis.getDataMax() - yValAxis
                                + yAxis.getDataMin();
                    coords = plotGround.translateToScreenDouble(coords, 0,
                            yValAxis - yPlotCorr, xAxis, yAxis);
                    double yValPlot = coords[1];
                    // Ticks whose pixel row falls outside the grid are skipped, so no label stands
                    // beside the area above or below it.
                    if (!plotGround.isInsideY((int) yValPlot)) {
                        continue;
                    }
                    
                    // The transform is saved per tick and restored after it, so each tick's
                    // translate and scale start from the same base.
                    current = g2.getTransform();
                    g2.translate(0, yValPlot);
                    
                    /* Horizontal grid lines */
                    if (showGrid()) {
                        // With the grid on, the short line is drawn as a tick mark at the right
                        // edge in grid colour and stroke.
                        g2.setColor(gridColor);
                        g2.setStroke(gridStroke);
                        g2.draw(line);
                    }
                    
                    if (showTicks()) {
                        /* Y-axis labels */
                        g2.setColor(axisColor);
                        g2.setStroke(axisStroke);
                        
                        final Font descriptionFont = getDescriptionFontY();
                        g2.setFont(descriptionFont);
                        String mark = getDescriptionY(tI);
                        
                        FontMetrics mt = g2.getFontMetrics();
                        double sWidth = mt.stringWidth(mark);
                        
                        // Right-aligns the scaled label 7 * relativefont left of the zone's right
                        // edge and lowers it by a third of the scaled font height so it sits near
                        // the tick. Example: label width 30, textRelative 1.5 and relativefont 1
                        // put its start 45 + 7 = 52 pixels left of the edge.
                        g2.translate(origoX + width - sWidth * textRelative - 7
                                * relativefont, (double) mt.getHeight()
                                * textRelative / 3);
                        g2.scale(textRelative, textRelative);
                        g2.drawString(mark, 0, 0);
                        
                        int labelWidth = mt.stringWidth(mark) + 10;
                        if (labelWidth > maxWidth) {
                            maxWidth = labelWidth;
                        }
                    }
                    g2.setTransform(current);
                }
            }
            // Paint is set back to black after the loop.
            g2.setPaint(Color.black);
        }
        
        public void SaveProperty(RandomOutputStream ros) throws IOException {
        }
        
        /**
         * Checks if is inverted.
         * 
         * @return true, if is inverted
         */
        protected boolean isInverted() {
            return false;
        }
        
    };
    
    public PlotGrid getPlotGrid() {
        // Returns the grid zone, null before init and after cleanUpChild.
        return plotGround;
    }
    
    /*
     * X axis of the plot
     */
    public class PlotXaxis extends PlotZone {
        
        public PlotXaxis(Color color, double relX, double relY) {
            super(color, relX, relY, (byte) 1);
        }
        
        public double getDataPos(double pos) {
            return pos;
        }
        
        @Override
        public void paint(Graphics2D g2, byte show, double relativefont) {
            paint(g2, show, relativefont, 0);
        }
        
        public void paint(Graphics2D g2, byte show, double relativefont,
                int iPlot) {
            if ((show & 0x01) != 0x01) {
                return;
            }
            
            g2.setFont(AxisFont);
            g2.setStroke(axisStroke);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            
            // A short vertical line from origoY + 5 * relativefont up to origoY at x = 0, moved to
            // each tick by translation.
            Line2D.Double line = new Line2D.Double(0, origoY + 5 * relativefont,
                    0, origoY);
            
            AffineTransform current;
            
            final AxisRange xAxis = getRange(0, iPlot);
            final AxisRange yAxis = getRange(1, iPlot);
            
            final double[] coords = new double[2];
            
            List<TickInfo> tickList = xAxis.getTickList();
            synchronized (tickList) {
                for (TickInfo tI : tickList) {
                    double xValAxis = this.getDataPos(tI.pos);
                    double xValPlot = plotGround.translateToScreenDouble(
                            coords, xValAxis, 0, xAxis, yAxis)[0];
                    // Ticks whose pixel column falls outside the grid are skipped.
                    if (!plotGround.isInsideX((int) xValPlot)) {
                        continue;
                    }
                    // Contour plots drop ticks at or below the data minimum and above the data
                    // maximum, so a tick exactly at the minimum gets no label while one at the
                    // maximum keeps it.
                    if (FloatWindowPlot2D.this instanceof FloatWindowContour2D) {
                        if (xValAxis <= xAxis.getDataMin()
                                || xValAxis > xAxis.getDataMax())
                            continue;
                    }
                    
                    current = g2.getTransform();
                    g2.translate(xValPlot, 0);
                    
                    if (showGrid()) {
                        /* Vertical grid lines */
                        g2.setColor(gridColor);
                        g2.setStroke(gridStroke);
                        g2.draw(line);
                    }
                    
                    if (showTicks()) {
                        /* X-axis labels */
                        g2.setColor(axisColor);
                        g2.setStroke(axisStroke);
                        
                        final Font descriptionFont = getDescriptionFontX();
                        g2.setFont(descriptionFont);
                        String mark = getDescriptionX(tI);
                        
                        FontMetrics mt = g2.getFontMetrics();
                        
                        // Centres the scaled label on the tick and puts its baseline one scaled
                        // font height plus 6 * relativefont below the zone top. Example: a label
                        // 40 pixels wide with textRelative 1.5 starts 30 pixels left of the tick.
                        g2.translate(-(double) mt.stringWidth(mark)
                                * textRelative / 2, origoY + mt.getHeight()
                                * textRelative + 6 * relativefont);
                        g2.scale(textRelative, textRelative);
                        g2.drawString(mark, 0, 0);
                    }
                    
                    g2.setTransform(current);
                }
            }
            
            g2.setPaint(Color.black);
        }
        
        public void SaveProperty(RandomOutputStream ros) throws IOException {
        }
        
    };
    
    /**
     * Font set before axes and grid are drawn; labels then switch to the description fonts.
     */
    protected Font AxisFont = new Font("SansSerif", Font.PLAIN, 8);

    /**
     * When set, x tick labels are formatted as dates; null keeps the tick's own text.
     */
    private SimpleDateFormat sdfX = null;

    /**
     * Grid zone; null before init and after cleanUpChild, and most methods below forward to it
     * without a null check.
     */
    protected PlotGrid plotGround = null;
    
    protected PlotXaxis plotXaxis;
    
    protected PlotYaxis plotYaxis;
    
    /**
     * Scale for axis label text, computed in preparePaint before painting and read by both axis
     * painters; after that step it is at least 1.1.
     */
    protected double textRelative;
    
    /**
     * Statistics marker grabbed on mouse press; while non-null, drags and the release edit it
     * instead of driving the rubberband or panning.
     */
    private AbstractStatisticsInfo selectedStatistics;
    
    /**
     * Pixel where the last pan step ended; set on press only inside the grid and moved on every
     * drag event.
     */
    protected Point panBegin;
    
    /**
     * Plot index being panned; -1 means it is looked up on the next pan drag event, and release
     * resets it to -1.
     */
    protected int panPlot = -1;
    
    public FloatWindowPlot2D(AbstractPlotBaseWindow pt, PlotInit pi,
            double posX, double posY, double width, double height) {
        super(pt, pi, posX, posY, width, height);
        // The zones are built only after the superclass is set up.
        init();
    }
    
    public FloatWindowPlot2D(RandomInputStream ris, MapProperty mp)
            throws IOException {
        super(ris, mp);
        init();
    }
    
    @Override
    protected void adjustToAspectRatio() {
        // Does nothing while the grid is absent.
        if (plotGround != null) {
            plotGround.adjustToAspectRatio();
        }
    }
    
    @Override
    protected void cleanUpChild() {
        // Each zone is cleaned and dropped, after which getPlotWidth and getPlotHeight report 0.
        super.cleanUpChild();
        if (plotGround != null) {
            plotGround.cleanUp();
            plotGround = null;
        }
        if (plotXaxis != null) {
            plotXaxis.cleanUp();
            plotXaxis = null;
        }
        if (plotYaxis != null) {
            plotYaxis.cleanUp();
            plotYaxis = null;
        }
        
        selectedStatistics = null;
    }
    
    @Override
    protected LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y,
            int w, int h, boolean disposable, AbstractRubberband.RubberType type) {
        return plotGround.collectRectangleFromScreen(x, y, w, h, disposable,
                type);
    }
    
    protected abstract PlotGrid createPlotGround();
    
    /**
     * Creates the xaxis.
     * 
     * @return the plot xaxis
     */
    protected PlotXaxis createXaxis() {
        // Placed at relative offsets 0 and 0.1 with a minimum height of 20 pixels; subclasses may
        // override to supply another axis.
        PlotXaxis plotXaxis = new PlotXaxis(Color.white, 0, 0.1);
        plotXaxis.setMinHeight(20);
        return plotXaxis;
    }
    
    /**
     * Creates the yaxis.
     * 
     * @return the plot yaxis
     */
    protected PlotYaxis createYaxis() {
        // Placed at relative offsets 0.1 and 0 with a minimum width of 30 pixels.
        PlotYaxis plotYaxis = new PlotYaxis(Color.white, 0.1, 0);
        plotYaxis.setMinWidth(30);
        return plotYaxis;
    }
    
    /**
     * Gets the description font x.
     * 
     * @return the description font x
     */
    protected Font getDescriptionFontX() {
        return null;
        
    }
    
    /**
     * Gets the description font y.
     * 
     * @return the description font y
     */
    protected Font getDescriptionFontY() {
        return null;
    }
    
    /**
     * Gets the description for X.
     * 
     * @param tickinfo
     * @return
     */
    protected String getDescriptionX(TickInfo tickinfo) {
        // Tick positions are read as milliseconds since the epoch, with the fraction dropped by
        // the long cast; any failure while formatting falls back to the tick text.
        if (sdfX != null) {
            try {
                return sdfX.format(new Date((long) tickinfo.pos));
            } catch (Throwable e) {
                // ignore
            }
        }
        return tickinfo.text;
    }
    
    /**
     * Gets the description for Y.
     * 
     * @param tickinfo
     * @return
     */
    protected String getDescriptionY(TickInfo tickinfo) {
        return tickinfo.text;
    }
    
    @Override
    public String getInfoAtCords(AbstractAxisLayer ql, int x, int y) {
        // Without a layer, layer 0 is used.
        if (ql == null) {
            ql = getLayer(0);
        }
        final ZoneLeaf pd = getLeafAtIndex(ql, x, y);
        final StringBuilder info = new StringBuilder(20);
        
        // Only leaves of type 0 produce text; otherwise the result is an empty string.
        if (pd != null && pd.getType() == 0) {
            info.append(ql).append("\n");
            
            String comments = ql.getComment(pd);
            if (comments != null) {
                info.append(comments).append("\n");
            }
            
            int nDescriptors = ql.getDescriptionCount();
            for (int i = 0; i < nDescriptors; ++i) {
                final String descriptor = ql.getDescriptionTitle(i);
                final String description = ql.getDescription(i, pd);
                info.append(descriptor).append(": ");
                info.append(description).append("\n");
            }
            // X and Y are the leaf's values 0 and 1 formatted by NiceDataFormat.
            info.append("X: ")
                    .append(NiceDataFormat.toString(pd.getValue((byte) 0)))
                    .append("\n");
            info.append("Y: ")
                    .append(NiceDataFormat.toString(pd.getValue((byte) 1)))
                    .append("\n");
        }
        
        return info.toString();
    }
    
    @Override
    protected ZoneLeaf getLeafAt(Point p) {
        return plotGround.getLeafAt(p);
    }
    
    @Override
    protected int getPlotDepth() {
        return 0;
    }
    
    @Override
    protected int getPlotHeight() {
        return plotGround == null ? 0 : plotGround.getHeight();
    }
    
    @Override
    protected int getPlotWidth() {
        return plotGround == null ? 0 : plotGround.getWidth();
    }
    
    @Override
    public int getPlotUnderCoords(double xCord, double yCord) {
        return plotGround.getPlotUnderCoords(xCord, yCord);
    }
    
    @Override
    public Point getPointAtCoordsAt(double x, double y) {
        int[] pxCord = translateToScreenInt(x, y);
        return new Point(pxCord[0], pxCord[1]);
    }
    
    @Override
    public Point getPointAtCordsAt(AbstractAxisLayer ql, Point p, int x, int y) {
        ZoneLeaf pd = getLeafAtIndex(ql, x, y);
        
        if (pd != null) {
            int[] pxCord = new int[2];
            translateToScreenInt(pxCord, pd);
            
            // The leaf's pixel must lie inside the grid; otherwise null is returned.
            if (plotGround.isInside(pxCord[0], pxCord[1])) {
                if (p == null) {
                    p = new Point();
                }
                // The grid pixel is shifted by getTryOrigoX and getTryOrigoY; a passed-in Point is
                // reused and returned, and null comes back when no leaf is found.
                p.x = (int) (pxCord[0] + getTryOrigoX());
                p.y = (int) (pxCord[1] + getTryOrigoY());
                
                return p;
            }
        }
        return null;
    }
    
    @Override
    protected String getToolTip(ZoneLeaf ld) {
        // Only leaves of type 0 get a tooltip.
        if (ld == null || ld.getType() != 0) {
            return null;
        }
        
        final AbstractAxisLayer ql = ld.getLayer();
        int nDescriptors;
        
        StringBuilder builder = new StringBuilder(240);
        String sTmp;
        
        // An HTML string lets Swing render the tooltip as a table: a header with the layer,
        // optional comments joined by HTML break tags, one row per descriptor, then X and Y.
        builder.append(
                "<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        
        /* Header */
        builder.append("<tr><th colspan=\"2\">").append(ql).append("</th></tr>");
        
        /* Comments */
        sTmp = ql.getComment(ld, "<br>");
        if (sTmp != null) {
            builder.append("<tr><td colspan=\"2\">").append(sTmp)
                    .append("</td></tr>");
        }
        
        /* Table of descriptions */
        nDescriptors = ql.getDescriptionCount();
        for (int i = 0; i < nDescriptors; ++i) {
            final String descriptor = ql.getDescriptionTitle(i);
            final String description = ql.getDescription(i, ld);
            builder.append("<tr><td>").append(descriptor).append(":</td><td>");
            builder.append(description).append("</td></tr>");
        }
        builder.append("<tr><td>X:</td><td>")
                .append(NiceDataFormat.toString(ld.getValue((byte) 0)))
                .append("</td></tr>");
        builder.append("<tr><td>Y:</td><td>")
                .append(NiceDataFormat.toString(ld.getValue((byte) 1)))
                .append("</td></tr>");
                
        builder.append("</table></html>");
        
        return builder.toString();
    }
    
    /**
     * Checks for interaction content.
     * 
     * @return true, if successful
     */
    @Override
    protected boolean hasInteractionContent() {
        // True as soon as one ready, visible layer has statistics.
        int tmpMarkSize = this.plotAxisLayerPanel.getLayerCount();
        for (int i = 0; i < tmpMarkSize; ++i) {
            AbstractAxisLayer layer = this.plotAxisLayerPanel.getLayerAtIndex(
                    i);
            if (layer != null && layer.isLayerReady() && layer.isLayerVisible()
                    && layer.hasStatistics()) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * Init plot
     */
    protected void init() {
        
        // Zones are added with slot numbers 4, 1, 2, 3 and 0 for grid, x axis, y axis and two text
        // zones; each field is assigned inside its call, so it is set before the next zone is
        // added.
        addPlotZone(plotGround = createPlotGround(), 4);
        addPlotZone(plotXaxis = createXaxis(), 1);
        addPlotZone(plotYaxis = createYaxis(), 2);
        addPlotZone(new PlotZoneText(Color.white, 0.05, 0, false), 3);
        addPlotZone(new PlotZoneText(Color.white, 0, 0.05, false), 0);
        // Registering with the shared ToolTipManager makes Swing ask this component for tooltips.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    @Override
    public boolean isOverPlot(int x, int y) {
        // Every point counts as over the plot.
        return true;
    }

    /**
     * Remembers that the cursor was set for a statistics marker, so the next move off it restores
     * the default cursor.
     */
    private boolean usingStatisticCursor;
    
    @Override
    public void mouseMoved(MouseEvent e) {
        AbstractStatisticsInfo statsInfo = getStatisticsAt(e.getX(), e.getY());
        if (statsInfo != null) {
            usingStatisticCursor = true;
            int axis = statsInfo.getSelectedAxis();
            // Axis 0 gets a horizontal resize cursor, 1 a vertical one and 2 a move cursor; other
            // values leave the cursor unchanged.
            if (axis == 0) {
                setCursor(
                        Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            } else if (axis == 1) {
                setCursor(
                        Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            } else if (axis == 2) {
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        } else {
            // The first move off a marker only restores the default cursor and skips the
            // superclass handling; later moves take the normal path.
            if (usingStatisticCursor) {
                setCursor(Cursor.getDefaultCursor());
                usingStatisticCursor = false;
            } else {
                super.mouseMoved(e);
                
                // The hand cursor appears only when the rubberband supports hand selection, the
                // feature is on and the rubberband selects rather than zooms. With no leaf under
                // the pointer a freehand rubberband keeps its own cursor.
                if (rubberband != null && rubberband.supportHandSelection()
                        && supportHandSelectionFeature
                        && rubberband
                                .getType() == AbstractRubberband.RubberAction.Selection) {
                    if (plotGround.hasLeafAt(e.getPoint())) {
                        setCursor(Cursor.getPredefinedCursor(
                                Cursor.HAND_CURSOR));
                    } else if (!(rubberband instanceof RubberbandFreehand)) {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        // Releasing the middle button turns pan view off.
        if (SwingUtilities.isMiddleMouseButton(e)) {
            setPanview(false, false);
        }

        // A statistics drag ends with a final update flagged done and is then cleared; otherwise
        // the superclass handles the release and pan state is reset for the next drag.
        if (selectedStatistics != null) {
            updateSelectedStatistics(e, true);
            selectedStatistics = null;
        } else {
            super.mouseReleased(e);
            
            panBegin = null;
            panPlot = -1;
        }
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        // The superclass runs first, then a middle press turns pan view on.
        super.mousePressed(e);
        if (SwingUtilities.isMiddleMouseButton(e)) {
            setPanview(true, false);
        }
        
        // A pan can only start from a press inside the grid.
        if (plotGround.isInside(e.getX(), e.getY())) {
            panBegin = e.getPoint();
        }
        // A press on a statistics marker claims the following drag.
        selectedStatistics = getStatisticsAt(e.getX(), e.getY());
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        // While a marker is held the rubberband is turned off and the marker follows the pointer,
        // with a repaint on each event.
        if (selectedStatistics != null) {
            if (rubberband != null) {
                rubberband.setActive(false);
            }
            updateSelectedStatistics(e, false);
            repaint();
        } else {
            // An inactive rubberband is reactivated and anchored at the current point, so it
            // starts where the drag is now rather than where the button was pressed.
            if (rubberband != null && !rubberband.isActive()) {
                rubberband.setActive(true);
                rubberband.anchor(e.getPoint());
            }
            super.mouseDragged(e);
            
            Point p = e.getPoint();
            // The plot under the pointer is chosen on the first pan event and kept for the rest of
            // the drag.
            if (panview && panPlot == -1) {
                panPlot = plotGround.getPlotUnderCoords(p.x, p.y);
            }
            // The offset is the pixel distance since the previous event, so each event pans only
            // by the step just made. Example: moving the pointer 10 pixels right gives an x
            // distance of -10, which translateToPlotOrigo turns into a negative data shift.
            if (panview && panBegin != null) {
                double[] panCords = plotGround.translateToPlotOrigo(
                        panBegin.getX() - p.getX(), panBegin.getY() - p.getY(),
                        panPlot);
                PanContinues(panCords[0], panCords[1], panPlot);
                calculateAndRepaintSetAxis(true, false);
            }
            // The current point becomes the start of the next step.
            panBegin = p;
        }
    }
    
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Steps are scroll amount times rotation; 3 lines with a rotation of -1 give -3.
        final int n = e.getScrollAmount() * e.getWheelRotation();
        
        final int plotNo = plotGround.getPlotUnderCoords(e.getX(), e.getY());
        
        // Zoom is centred on the data point under the pointer, in the plot the pointer is over.
        final double[] mp = plotGround.translateToPlot(e.getX(), e.getY(),
                plotNo);
        
        ZoomContinues(mp[0], mp[1], n, plotNo);
        
        calculateAndRepaintSetAxis(true, false);
    }
    
    @Override
    public void nodeReplaced(DataTreeEvent ev) {
        super.nodeReplaced(ev);
        // An existing selection array is replaced by a new one sized for the new data; when none
        // existed it stays null.
        if (this.selectionArray != null) {
            this.selectionArray = new BooleanArray(
                    this.getOriginalSize(isRowPrimary()));
        }
        
    }
    
    /**
     * Prepare paint.
     * 
     * @param g2 the g2
     * @param relativefont the relativefont
     */
    @Override
    protected void preparePaint(Graphics2D g2, double relativefont) {
        // Without a grid textRelative keeps its previous value.
        if (plotGround == null) {
            return;
        }
        
        final double minDim = 0.9;
        double strWidth = 0;
        
        // Reset on each call, so the limits below always start from 1.0.
        textRelative = 1.0;
        final FontMetrics mt = g2.getFontMetrics();
        
        final AxisRange xAxis = getRange(0, 0);
        final AxisRange yAxis = getRange(1, 0);
        
        final double[] coords = new double[2];
        
        double textRelativeTemp;
        
        if (plotXaxis != null) {
            
            // sizeCheck is the pixel width of one xGap in data units, measured as the distance
            // between the screen positions of xGap and 0.
            double xValPlotTemp = plotGround.translateToScreenDouble(coords,
                    xGap, 0, xAxis, yAxis)[0];
            double xValPlot = plotGround.translateToScreenDouble(coords, 0, 0,
                    xAxis, yAxis)[0];
            
            double sizeCheck = xValPlotTemp - xValPlot;
            List<TickInfo> tickList = xAxis.getTickList();
            synchronized (tickList) {
                for (TickInfo tI : tickList) {
                    double curSize = mt.stringWidth(getDescriptionX(tI));
                    if (strWidth < curSize) {
                        strWidth = curSize;
                    }
                }
            }
            /* Adjust font size to distance between labels */
            textRelative = sizeCheck * minDim / strWidth;
            
            /* Height restriction */
            textRelativeTemp = (plotXaxis.getHeight() - (double) 5
                    * relativefont) * 0.97
                    / (double) (mt.getHeight());
            
            // Labels first scale so the widest x label fills 90 percent of the gap between ticks:
            // a 60 pixel gap and a widest label of 40 pixels give 60 * 0.9 / 40 = 1.35. The height
            // limit is the axis height less 5 * relativefont, times 0.97, over the font height;
            // height 25, relativefont 1 and font height 10 give 1.94, and only a larger first
            // value is cut down to it.
            if (textRelative > textRelativeTemp) {
                // For one product variant reported by UpdateHelper the height limit is used as it
                // is; otherwise it is also capped at 2.0.
                if (UpdateHelper.Product.isRunningProductEvince()) {
                    textRelative = textRelativeTemp;
                } else {
                    textRelative = Math.min(2.0, textRelativeTemp);
                }
            }
        }
        
        if (plotYaxis != null) {
            // The y labels only cap the value: the widest y label, scaled, must fit within 97
            // percent of the axis width less 5 * relativefont.
            strWidth = 0;
            List<TickInfo> tickList = yAxis.getTickList();
            synchronized (tickList) {
                for (TickInfo tI : tickList) {
                    double curSize = mt.stringWidth(getDescriptionY(tI));
                    if (strWidth < curSize) {
                        strWidth = curSize;
                    }
                }
            }
            /* Width restriction */
            textRelativeTemp = (plotYaxis.getWidth() - (double) 5
                    * relativefont) * 0.97 / strWidth;
            if (textRelative > textRelativeTemp) {
                textRelative = textRelativeTemp;
            }
        }
        
        // Finally the value is capped at relativefont and raised to at least 1.1; the floor comes
        // last, so it wins when relativefont is below 1.1.
        if (textRelative > relativefont) {
            textRelative = relativefont;
        }
        if (textRelative < 1.1) {
            textRelative = 1.1;
        }
    }
    
    public void setPlotGroundClip(Graphics2D g2) {
        // Clips to the grid's area in the graphics context's coordinates.
        g2.setClip(plotGround.getOrigoX(), plotGround.getOrigoY(),
                plotGround.getWidth(), plotGround.getHeight());
    }
    
    /**
     * Sets the coord.
     * 
     * @param mp the mp
     * @param coords the coords
     */
    protected void setCoord(ZoneLeaf mp, double[] coords) {
        // Default position of a leaf is its values 0 and 1; the small-data path of the rectangle
        // search reads positions through this hook.
        coords[0] = mp.getValue((byte) 0);
        coords[1] = mp.getValue((byte) 1);
    }
    
    @Override
    public void setSelection(byte select) {
        // Codes 3 and 4 install vertical and horizontal band rubberbands tied to the grid; the
        // superclass is then called for every code.
        if (select == 3) {
            setRubberband(new RubberbandVertical(this, plotGround,
                    AbstractRubberband.RubberAction.Selection));
        } else if (select == 4) {
            setRubberband(new RubberbandHorizontal(this, plotGround,
                    AbstractRubberband.RubberAction.Selection));
        }
        super.setSelection(select);
    }
    
    @Override
    public void setXaxisDateFormat(SimpleDateFormat sdfX) {
        this.sdfX = sdfX;
    }
    
    @Override
    public void setZooming(byte zoom) {
        // Codes 0, 3 and 4 install rectangle, vertical and horizontal zoom rubberbands; 1 and 2
        // install normal ones, passing 0 and 1 respectively.
        if (zoom == 0) {
            setRubberband(new RubberbandRectangle(this,
                    AbstractRubberband.RubberAction.Zoom));
        } else if (zoom == 3) {
            setRubberband(new RubberbandVertical(this, plotGround,
                    AbstractRubberband.RubberAction.Zoom));
        } else if (zoom == 4) {
            setRubberband(new RubberbandHorizontal(this, plotGround,
                    AbstractRubberband.RubberAction.Zoom));
        } else if (zoom == 1) {
            setRubberband(
                    new RubberbandNormal(this, 0, AbstractRubberband.RubberAction.Zoom));
            // The two normal rubberbands take their cursor from zoom toolbar entries 1 and 2.
            rubberband.setCursor(
                    zoomToolbar.getCursor((byte) 1));
        } else if (zoom == 2) {
            setRubberband(new RubberbandNormal(this, 1, AbstractRubberband.RubberAction.Zoom));
            rubberband.setCursor(
                    zoomToolbar.getCursor((byte) 2));
        }
        super.setZooming(zoom);
    }
    
    @Override
    public double[] translateToPlotRelative(double x, double y) {
        // x and y are fractions of the whole component, y counted from the bottom; with height
        // 300, y = 0.25 gives 300 - 75 = 225. The pixel is then read through the grid of plot 0.
        double xRel = x * getWidth();
        double yRel = getHeight() - y * getHeight();
        
        double[] tmp = plotGround.translateToPlot(xRel, yRel, 0);
        
        AxisRange yAxis = getRange(1, 0);
        // A y value above the data maximum is replaced by -1.
        if (tmp[1] > yAxis.getDataMax()) {
            // OutsideValue
            tmp[1] = -1;
        }
        return tmp;
    }
    
    @Override
    protected double[] translateToPlot(double x, double y, int iPlot) {
        return plotGround.translateToPlot(x, y, iPlot);
    }
    
    /**
     * Translate to Screen double.
     * 
     * @param x the x
     * @param y the y
     * @return the double[]
     */
    public double[] translateToScreenDouble(double x, double y) {
        double[] result = new double[2];
        translateToScreenDouble(result, x, y);
        return result;
    }
    
    /**
     * Translate to Screen double.
     * 
     * @param result the result
     * @param x the x
     * @param y the y
     */
    public void translateToScreenDouble(double[] result, double x, double y) {
        // These outer translations without a plot index use plot 0.
        plotGround.translateToScreenDouble(result, x, y, 0);
    }
    
    /**
     * Translate to Screen double.
     * 
     * @param result the result
     * @param x the x
     * @param y the y
     * @param xAxis the x axis
     * @param yAxis the y axis
     * @return the double[]
     */
    @Override
    public double[] translateToScreenDouble(final double[] result, double x,
            double y, final AxisRange xAxis, final AxisRange yAxis) {
        return plotGround.translateToScreenDouble(result, x, y, xAxis, yAxis);
    }
    
    @Override
    public void translateToScreenInt(final ZoneLeaf pd, final int[] result,
            final int iPlot) {
        // Unlike the other outer translations, this one uses the plot index it is given.
        plotGround.translateToScreenInt(result, pd.getValue((byte) 0),
                pd.getValue((byte) 1), iPlot);
    }
    
    /**
     * Translate to Screen int.
     * 
     * @param x the x
     * @param y the y
     * @return the int[]
     */
    public int[] translateToScreenInt(double x, double y) {
        int[] result = new int[2];
        translateToScreenInt(result, x, y);
        return result;
    }
    
    /**
     * Translate to Screen int.
     * 
     * @param result the result
     * @param x the x
     * @param y the y
     */
    public void translateToScreenInt(int[] result, double x, double y) {
        plotGround.translateToScreenInt(result, x, y, 0);
    }
    
    /**
     * Translate a leaf to screen int coordinates in the first plot.
     * 
     * @param result the result
     * @param pd the leaf
     */
    protected void translateToScreenInt(final int[] result, final ZoneLeaf pd) {
        plotGround.translateToScreenInt(result, pd.getValue((byte) 0),
                pd.getValue((byte) 1), 0);
    }

    /**
     * Marks the selected leaves that are visible and inside the plot area with the selection
     * color.
     */
    protected void markSelectionObjects(Graphics2D g2) {
        // Uses the plot's selection colour.
        markSelectionObjects(g2, selectionColor);
    }

    /**
     * Marks the selected leaves into the image the plot is painted into; with no color the
     * selection color is used.
     */
    protected void markSelectionObjects(Graphics2D g2, BufferedImage image, Color color) {
        // A null colour falls back to the selection colour.
        markSelectionObjects(g2, color != null ? color : selectionColor);
    }

    /**
     * Draws the selection mark of each selected leaf that is visible and inside the axes.
     */
    protected void markSelectionObjects(Graphics2D g2, Color color) {
        final AxisRange xAxis = getRange(0, 0);
        final AxisRange yAxis = getRange(1, 0);
        final int[] screen = new int[2];
        final double scale = getRelative();
        // Iterates over a copy of selectionList, so changes made to the list while drawing do not
        // disturb the loop.
        for (ZoneLeaf leaf : new ArrayList<ZoneLeaf>(selectionList)) {
            if (leaf == null || !leaf.isVisibleAndNotMissing()) {
                continue;
            }
            final double x = leaf.getValue((byte) 0);
            final double y = leaf.getValue((byte) 1);
            // Only leaves inside both axis ranges of plot 0 get a mark, and each mark is scaled by
            // getRelative.
            if (xAxis.isInside(x) && yAxis.isInside(y)) {
                translateToScreenInt(screen, leaf);
                PlotImages.drawSelection(g2, leaf, screen, scale, color, true);
            }
        }
    }
    
    private AbstractStatisticsInfo getStatisticsAt(int x, int y) {
        int tmpMarkSize = this.plotAxisLayerPanel.getLayerCount();
        // Layers are asked in index order and the first hit is returned, so the lowest layer index
        // wins where markers overlap.
        for (int i = 0; i < tmpMarkSize; ++i) {
            AbstractAxisLayer layerAtIndex = this.plotAxisLayerPanel
                    .getLayerAtIndex(i);
            if (layerAtIndex != null && layerAtIndex.isLayerReady()
                    && layerAtIndex.isLayerVisible()) {
                AbstractStatisticsInfo statistics = layerAtIndex
                        .getStatisticsAt(x, y, this);
                if (statistics != null) {
                    return statistics;
                }
            }
        }
        return null;
    }
    
    private void updateSelectedStatistics(MouseEvent e, boolean done) {
        // The pointer is translated in plot 0.
        double[] translated = plotGround.translateToPlot(e.getX(), e.getY(),
                0);
        
        final int selectedAxis = selectedStatistics.getSelectedAxis();
        // Axis 2 moves the marker in both directions using the whole translated point. Axes 0 and
        // 1 clamp the value to between 0 and the range maximum and also pass the unclamped value;
        // with a maximum of 100, a pointer at 120 sets 100 with 120 alongside.
        if (selectedAxis == 2) {
            selectedStatistics.setValue(selectedAxis, translated, this, done);
        } else {
            double actValue = translated[selectedAxis];
            if (actValue < 0) {
                actValue = 0;
            } else if (actValue > getRange(selectedAxis, 0).getMax()) {
                actValue = getRange(selectedAxis, 0).getMax();
            }
            selectedStatistics.setValue(selectedAxis, actValue,
                    translated[selectedAxis], done);
        }
    }
    
}
