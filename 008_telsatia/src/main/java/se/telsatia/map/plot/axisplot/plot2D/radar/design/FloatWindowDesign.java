/*
 * Plots three data values per point inside a triangle: setCoord normalizes each x, y, z by their
 * sum and maps it to a point under an apex placed at the top of the local y range. The inner
 * RadarChart draws the constant-component grid lines, the tick labels and, according to the bits
 * of imgtype, the per-layer connecting lines, the points, the selection overlay or layer
 * statistics. getLeaf finds the point under a screen position by the same value-to-screen path
 * that paintLayers uses, and it serves hover checks, mouse selection and indirectly tooltips. Each
 * pass over layers brackets its work with beginCalculations and endCalculations on the layers it
 * touches.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar.design;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlotRadius2D;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;

/**
 * Window for the triangle plot; it supplies DesignLayer layers, the RadarChart plot ground, hit
 * testing, selection by mouse and the text shown for a point.
 */
public class FloatWindowDesign extends
        FloatWindowPlotRadius2D {

    /**
     * Plot ground that paints one frame from bit flags in imgtype and overrides grid, tick and
     * tick-list drawing so the axes follow the triangle instead of a rectangle.
     */
    private class RadarChart extends
            PlotRadiusGrid {

        /**
         * The arguments are passed to the superclass constructor in a different order, with the
         * color first.
         */
        public RadarChart(double originX, double originY, Color axisColor) {
            super(axisColor, originX, originY);
        }

        /**
         * Returns the nearest point whose marker contains the position, searching every eligible
         * layer.
         */
        @Override
        public ZoneLeaf getLeafAt(Point point) {
            return getLeaf(point.x, point.y, true);
        }

        /**
         * Uses the first-hit mode of getLeaf, which stops at the first marker that contains the
         * position instead of scanning for the nearest one.
         */
        @Override
        public boolean hasLeafAt(Point point) {
            return getLeaf(point.x, point.y, false) != null;
        }

        /**
         * Bit 1 paints the base plot, connecting lines and points, bit 2 the selection overlay,
         * bit 4 layer statistics, and bit 0x20 turns off clipping to the plot area; with bits 1
         * and 2 both set (imgtype 3) the lines are drawn but the selection branch below is taken
         * instead of the points.
         */
        @Override
        public void paint(Graphics2D g2d, byte imgtype, double shinkings) {
            // The base image also paints the inherited grid and axes through the superclass, and
            // the border color is set before any marker is drawn.
            if ((imgtype & 1) == 1) {
                super.paint(g2d, imgtype, shinkings, 0, 3, false);
                PlotImages.setBorderColor(getObjectBorderColor());
            } else if ((imgtype & 2) == 2) {
                // A selection-only repaint with nothing selected leaves the image untouched and
                // skips all layer calculations.
                if (selectionList.isEmpty()) {
                    return;
                }
            }

            // Starts a new drawing block sized to the plot area; paintLayers starts another one
            // between its two passes.
            PlotImages.setBlockImage((int) getTryWidth(), (int) getTryHeight());

            AxisRange range_x = getRange(0, 0);
            AxisRange range_y = getRange(1, 0);

            boolean border = showBorders();
            int[] plotcoord_text = new int[2];
            int[] plotcoord_prev = new int[2];

            // Every layer is opened for calculation here and closed in the loop at the end of this
            // method, so each return after this point must still reach that closing loop.
            int lrcount = plotAxisLayerPanel.getLayerCount();
            for (int ilayer = 0; ilayer < lrcount; ++ilayer) {
                AbstractAxisLayer lr = plotAxisLayerPanel.getLayerAtIndex(ilayer);
                if (lr != null) {
                    lr.beginCalculations();
                }
            }

            double[] coord = new double[2];
            if ((imgtype & 1) == 1) {
                // Without bit 0x20 the lines are clipped to the plot rectangle whose corner is
                // origoX, origoY.
                if ((imgtype & 0x20) != 0x20) {
                    g2d.setClip(origoX, origoY, width, height);
                }

                double cx_p = 0.0;
                double cy_p = 0.0;
                // Layers are walked from last to first, so the lines of lower-index layers end up
                // painted on top.
                for (int i = lrcount - 1; i >= 0; --i) {
                    DesignLayer layer = (DesignLayer) plotAxisLayerPanel.getLayerAtIndex(i);

                    if (layer == null || !layer.isLayerReady()) {
                        continue;
                    }

                    if (!layer.isShowLines() || !layer.isLayerVisible()) {
                        continue;
                    }

                    // Paint line
                    Iterator<ZoneLeaf> it = layer.getLeafIterator();
                    ZoneLeaf prev_l = null;
                    ZoneLeaf first_l = null;
                    while (it.hasNext()) {
                        ZoneLeaf l = it.next();

                        if (!l.isVisibleAndNotMissing()) {
                            continue;
                        }

                        // The first visible point only records a start position; each later point
                        // draws a segment back to the previous visible point, skipping hidden or
                        // missing points in between.
                        if (prev_l == null) {
                            first_l = l;
                            setCoord(l, coord);
                            cx_p = coord[0];
                            cy_p = coord[1];
                        } else {
                            setCoord(l, coord);

                            double cx = coord[0];
                            double cy = coord[1];
                            // A segment is drawn only if the range check on both endpoints passes;
                            // the previous position is still advanced so the next segment starts
                            // from this point.
                            if (range_x.isInside(cx, cx_p)
                                    && range_y.isInside(cy, cy_p)) {

                                translateToScreenInt(plotcoord_text,
                                        cx, cy, range_x, range_y);
                                translateToScreenInt(plotcoord_prev,
                                        cx_p, cy_p, range_x, range_y);

                                layer.drawLineNoSet(
                                        g2d,
                                        plotcoord_text[0],
                                        plotcoord_text[1],
                                        plotcoord_prev[0],
                                        plotcoord_prev[1]);
                            }
                            cx_p = cx;
                            cy_p = cy;
                        }
                        prev_l = l;
                    }

                    // Close the line back to the first visible leaf
                    if (first_l != null) {
                        // With a single visible point the closing segment runs from that point to
                        // itself; with no visible point first_l stays null and nothing is drawn.
                        ZoneLeaf l = first_l;
                        setCoord(l, coord);

                        double cx = coord[0];
                        double cy = coord[1];
                        if (range_x.isInside(cx, cx_p)
                                && range_y.isInside(cy, cy_p)) {

                            translateToScreenInt(plotcoord_text,
                                    cx, cy, range_x, range_y);
                            translateToScreenInt(plotcoord_prev,
                                    cx_p, cy_p, range_x, range_y);
                            layer.drawLineNoSet(
                                    g2d,
                                    plotcoord_text[0],
                                    plotcoord_text[1],
                                    plotcoord_prev[0],
                                    plotcoord_prev[1]);
                        }
                    }
                }
                g2d.setClip(null);
            }

            // Selected points are painted again with a marker outline, skipping points that are
            // hidden, missing or on a layer that is not ready or not visible.
            if ((imgtype & 2) == 2) {
                PlotImages.incBlockIndex();
                Iterator<ZoneLeaf> iter = selectionList.iterator();
                // The selection color keeps its RGB values but gets alpha 150 of 255, so the point
                // underneath shows through.
                Color selColor = new Color(selectionColor.getRed(),
                        selectionColor.getGreen(), selectionColor.getBlue(), 150);
                while (iter.hasNext()) {
                    ZoneLeaf l = iter.next();

                    AbstractAxisLayer lr = l.getLayer();
                    if (!l.isVisibleAndNotMissing() || !lr.isLayerReady() || !lr.isLayerVisible()) {
                        continue;
                    }

                    setCoord(l, coord);
                    paintLeaf(g2d, range_x, range_y, l, coord[0], coord[1], true, selColor, shinkings, border);
                }
            } else if ((imgtype & 1) == 1) {
                // Two passes: the first paints only points that the include column marks as
                // excluded, a new block is started, and the second paints the points that are not
                // excluded, so included points sit above excluded ones.
                paintLayers(g2d, shinkings, true);
                PlotImages.setBlockImage((int) getTryWidth(), (int) getTryHeight());
                paintLayers(g2d, shinkings, false);
            } else if ((imgtype & 4) == 4) {
                // Statistics are clipped the same way as the connecting lines unless bit 0x20 is
                // set.
                if ((imgtype & 0x20) != 0x20) {
                    g2d.setClip(origoX, origoY, width, height);
                }

                g2d.setStroke(g2d.getStroke());
                for (int i = 0; i < lrcount; ++i) {
                    DesignLayer lr = (DesignLayer) plotAxisLayerPanel.getLayerAtIndex(i);
                    if (lr == null || !lr.isLayerReady() || !lr.isLayerVisible()) {
                        continue;
                    }
                    lr.drawStatistics(g2d, 0.0, shinkings);
                }
                g2d.setClip(null);
            }
            // Closes the calculations opened at the start, for every layer that is not null,
            // whatever branch was taken.
            for (int i = 0; i < lrcount; ++i) {
                AbstractAxisLayer lr = plotAxisLayerPanel.getLayerAtIndex(i);
                if (lr != null) {
                    lr.endCalculations();
                }
            }
        }

        /**
         * Draws short marks and labels along one grid edge from (x0, y0) to (x1, y1) in plot
         * coordinates; the edge direction and length fix both the tick direction and the tick
         * size.
         */
        @Override
        protected void drawAxisTick(Graphics2D g2d, double x0, double y0, double x1, double y1, double shinkings) {
            AxisRange range_x = getRange(0, 0);
            AxisRange range_y = getRange(1, 0);
            List<TickInfo> tlist = getTickList();

            double dx = x1 - x0;
            double dy = y1 - y0;
            double rot = 0.0;
            // For an edge whose y change is at most 0.001 the slope stays 0 and the endpoints are
            // swapped, so the ticks run from the other end; otherwise rot is the slope dy/dx and
            // the angle comes from atan.
            if (Math.abs(dy) > 0.001) {
                rot = dy / dx;
            } else {
                double t = x0;
                x0 = x1;
                x1 = t;
            }
            // Edge length in plot units; each tick reaches 0.5 percent of it on either side of the
            // edge, so an edge of length 200 gives ticks of total length 2.
            double dx2 = Math.sqrt(dx * dx + dy * dy);

            double angle = Math.atan(rot);
            // Make tick perpendicular to grid line
            double tickAngle = angle + Math.PI / 2.0;

            double tx = Math.cos(tickAngle) * dx2 * 0.005;
            double ty = Math.sin(tickAngle) * dx2 * 0.005;
            // On a near-horizontal edge the perpendicular offset is mirrored, so labels placed
            // with the positive offset land on the other side of the edge.
            if (rot == 0.0) {
                ty = -ty;
            }

            int[] coord = new int[2];
            int[] coord_w = new int[2];
            for (TickInfo ta : tlist) {
                // Tick positions run from 0 to 0.5, so doubling gives a fraction 0 to 1 of the
                // edge; sloped edges count it from the far end, so for pos 0.1 the tick sits at
                // fraction 0.8.
                double t = ta.pos * 2;
                if (rot != 0.0) {
                    t = 1 - t;
                }

                double cx = x1 + Math.cos(angle) * dx2 * t;
                double cy = y1 + Math.sin(angle) * dx2 * t;
                translateToScreenInt(coord, cx + tx, cy + ty, range_x, range_y);
                translateToScreenInt(coord_w, cx - tx, cy - ty, range_x, range_y);

                g2d.setColor(getGridColor());
                g2d.drawLine(coord[0], coord[1], coord_w[0], coord_w[1]);

                // The label anchor sits further out than the tick mark, eight times its x offset
                // and five times its y offset.
                translateToScreenInt(coord, cx + tx * 8.0, cy + ty * 5.0, range_x, range_y);

                Font f = g2d.getFont();
                // Font size is the current size minus 6, times shinkings; with size 12 and
                // shinkings 1 that is a 6-point font, then drawn three times larger by the scale
                // below.
                g2d.setFont(new Font(f.getName(), Font.PLAIN, (int) ((f.getSize() - 6) * shinkings)));
                FontMetrics wordSize = g2d.getFontMetrics();
                AffineTransform adf = g2d.getTransform();
                int wordWidth = wordSize.stringWidth(ta.text);
                g2d.setColor(getAxisColor());
                // The text is right-aligned to the anchor and moved down by one line height; the
                // saved transform and font are restored after each label so other drawing is
                // unaffected.
                g2d.translate(coord[0] - wordWidth, coord[1] + wordSize.getHeight());
                g2d.scale(3, 3);
                g2d.drawString(ta.text, 0, 0);
                g2d.setTransform(adf);
                g2d.setFont(f);
            }
        }

        /**
         * For each tick fraction t, draws three segments, each joining two triangle points that
         * share one component equal to 1 - t, so each line keeps one of the three values constant.
         */
        @Override
        protected void drawGrid(Graphics2D g2d, int type, List<TickInfo> tickList, double shinkings) {
            AxisRange range_x = getRange(0, 0);
            AxisRange range_y = getRange(1, 0);
            double[] coord_l = new double[2];
            double[] coord_r = new double[2];
            int[] coord2 = new int[2];
            int[] coord_w = new int[2];
            g2d.setColor(getGridColor());

            for (TickInfo ta : tickList) {
                // t is in 0..1; at t = 0 each segment collapses to a single corner, and at t = 1
                // the constant component is 0 and the segments are the triangle's own sides.
                double t = ta.pos * 2;
                // The three components here add up to 1, so setCoord's normalization leaves them
                // unchanged; with t = 0.2 this segment joins (0.2, 0, 0.8) and (0, 0.2, 0.8).
                setCoord(t, 0, 1 - t, coord_l);
                setCoord(0, t, 1 - t, coord_r);
                translateToScreenInt(coord2, coord_l[0], coord_l[1], range_x, range_y);
                translateToScreenInt(coord_w, coord_r[0], coord_r[1], range_x, range_y);
                g2d.drawLine(coord2[0], coord2[1], coord_w[0], coord_w[1]);

                // Segment along which the first component equals 1 - t.
                setCoord(1 - t, t, 0, coord_l);
                setCoord(1 - t, 0, t, coord_r);
                translateToScreenInt(coord2, coord_l[0], coord_l[1], range_x, range_y);
                translateToScreenInt(coord_w, coord_r[0], coord_r[1], range_x, range_y);
                g2d.drawLine(coord2[0], coord2[1], coord_w[0], coord_w[1]);

                // Segment along which the second component equals 1 - t.
                setCoord(0, 1 - t, t, coord_l);
                setCoord(t, 1 - t, 0, coord_r);
                translateToScreenInt(coord2, coord_l[0], coord_l[1], range_x, range_y);
                translateToScreenInt(coord_w, coord_r[0], coord_r[1], range_x, range_y);
                g2d.drawLine(coord2[0], coord2[1], coord_w[0], coord_w[1]);
            }
        }

        /**
         * Ignores the inherited tick list and always returns eleven fixed ticks for the triangle.
         */
        @Override
        protected List<TickInfo> getTickList() {
            List<TickInfo> tlist = new ArrayList<>();
            // tpos runs 0 to 10, giving positions 0.0 to 0.5 in steps of 0.05 and labels 0.0 to
            // 1.0; callers double the position to get the fraction along an edge.
            for (double tpos = 0.0; tpos <= 10.0; tpos += 1.0) {
                tlist.add(new TickInfo(tpos / 20.0, String.valueOf(tpos / 10.0)));
            }
            return tlist;
        }

        /**
         * Paints the points of every main layer from the layer's data matrices; onlyIncluded
         * selects the first pass of paint, which recomputes and paints the excluded points, while
         * false paints every point not marked excluded.
         */
        private final void paintLayers(Graphics2D g2d, double shinkings, boolean onlyIncluded) {
            AxisRange range_x = getRange(0, 0);
            AxisRange range_y = getRange(1, 0);

            boolean border = showBorders();
            int lrcount = plotAxisLayerPanel.getMainLayerCount();

            double[] coord = new double[2];
            for (int ilayer = lrcount - 1; ilayer >= 0; --ilayer) {
                DesignLayer lr = (DesignLayer) plotAxisLayerPanel.getMainLayer(ilayer);
                if (!lr.isLayerReady()) {
                    continue;
                }

                // In the first pass layers without an include column are skipped entirely, so
                // their excluded flags keep whatever value they already had.
                InnerColumnBoolean icb = getIncludeColumn(lr);
                if (onlyIncluded && icb == null) {
                    continue;
                }

                g2d.setFont(lr.getDescriptionFont());
                lr.beginCalculations();
                // Settings boxes under keys 0, 1 and 2 supply the matrix, selected type and column
                // for the three values; they are cast to ComboBoxAxis without a check.
                ComboBoxAxis p0 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 0);
                ComboBoxAxis p1 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 1);
                ComboBoxAxis p2 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 2);
                AbstractDataMatrix dm_x = p0.getMatrix();
                int sel_x = p0.getSelectedType();
                int col_x = p0.getAxisIndex();
                AbstractDataMatrix dm_y = p1.getMatrix();
                int sel_y = p1.getSelectedType();
                int col_y = p1.getAxisIndex();
                AbstractDataMatrix dm_z = p2.getMatrix();
                int sel_z = p2.getSelectedType();
                int col_z = p2.getAxisIndex();
                // The observation tag of the first box decides for all three values whether rows
                // are addressed by observation reference or by the other reference.
                boolean showobservations = p0.getObservationTag();

                // Starts a new drawing block for each layer's points.
                PlotImages.incBlockIndex();
                AbstractAxisLayer prev_axislr = lr;

                List<ZoneLeaf> rlist = lr.getRootList();
                for (int i = 0; i < rlist.size(); ++i) {
                    ZoneLeaf leaf = rlist.get(i);
                    int index = leaf.getPrimaryIndex();
                    // Mark leaves outside the include column as excluded
                    if (onlyIncluded) {
                        // The first pass rewrites the excluded flag from the include column and
                        // then paints only points whose include value is false; the second pass
                        // reads the flags written here, so the first pass must run before it.
                        leaf.setExcluded(icb != null ? !icb.getValueBool(index) : false);
                        if (!leaf.isExcluded()) {
                            continue;
                        }
                    } else if (leaf.isExcluded()) {
                        continue;
                    }
                    if (!leaf.isVisibleAndNotMissing()) {
                        continue;
                    }

                    // Tracks the layer of the current point; when it changes to a ready layer,
                    // that layer's description font is set and its visibility decides whether the
                    // point is painted.
                    if (prev_axislr != leaf.getLayer() && leaf.getLayer().isLayerReady()) {
                        prev_axislr = leaf.getLayer();
                        g2d.setFont(prev_axislr.getDescriptionFont());
                    }
                    if (!prev_axislr.isLayerVisible()) {
                        continue;
                    }

                    // The row reference comes from the x matrix and is used to read all three
                    // values, so the three matrices are expected to share that row numbering.
                    int krefOrig = showobservations ? dm_x.getNrefOrig(index) : dm_x.getKrefOrig(index);
                    double x = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_x, sel_x, col_x, showobservations);
                    double y = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_y, sel_y, col_y, showobservations);
                    double z = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_z, sel_z, col_z, showobservations);

                    setCoord(x, y, z, coord);
                    paintLeaf(g2d, range_x, range_y, leaf, coord[0], coord[1], false, null, shinkings, border);
                }
                lr.endCalculations();
            }
        }

        /**
         * Draws one point only when its plot position lies inside both axis ranges; selected
         * points get an outline instead of their description text.
         */
        private final void paintLeaf(Graphics2D g2d, AxisRange range_x, AxisRange range_y, ZoneLeaf l, double x, double y, boolean selected, Color selColor,
                                     double shinkings, boolean border) {

            if (range_x.isInside(x) && range_y.isInside(y)) {
                translateToScreenInt(plotscreen, x, y, range_x, range_y);
                // The selection outline is drawn only when drawAccelerated returns true for the
                // marker just drawn.
                boolean writeabled = PlotImages.drawAccelerated(getResourceNode(l), g2d, l, plotscreen, shinkings, border);

                if (selected) {
                    if (writeabled) {
                        PlotImages.drawSelection(g2d, l, plotscreen, shinkings, selColor, true);
                    }
                } else {
                    l.paintDescription(g2d, plotscreen[0], plotscreen[1], shinkings, axisColor);
                }
            }
        }
    }

    /**
     * Screen position buffer shared by every paintLeaf call; each call writes it before reading
     * it.
     */
    private final int[] plotscreen = new int[2];

    /**
     * Creates the window over the given x and y range through the superclass.
     */
    public FloatWindowDesign(AbstractPlotBaseWindow frame, PlotInit initParms, double x0, double x1, double y0, double y1) {
        super(frame, initParms, x0, x1, y0, y1);
    }

    /**
     * Builds the window from a stream and map property through the superclass and passes on its
     * IOException.
     */
    public FloatWindowDesign(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);
    }

    /**
     * Each new layer is a DesignLayer owned by this window, with the remaining two arguments left
     * null.
     */
    @Override
    public AbstractAxisLayer createLayer(PlotInit initParms, int index) {
        return new DesignLayer(this, initParms, null, null, index);
    }

    /**
     * Builds plain-text info for the point at a screen position, falling back to the first layer
     * when none is given; an empty string means no point was found.
     */
    @Override
    public String getInfoAtCords(AbstractAxisLayer layer, int x, int y) {
        if (layer == null) {
            layer = getLayer(0);
        }
        ZoneLeaf info = getLeafAtIndex(layer, x, y);

        StringBuilder sb = new StringBuilder(20);
        // Type 0 points show the layer, its optional comment, every description, the first value
        // and that value as a percentage of the layer sum.
        if (info != null && info.getType() == 0) {
            DesignLayer scatterLayer = (DesignLayer) layer;
            sb.append(layer).append("\n");
            String comment = layer.getComment(info);
            if (comment != null) {
                sb.append(comment).append("\n");
            }
            int descNumbers = layer.getDescriptionCount();
            for (int i = 0; i < descNumbers; ++i) {
                String descripName = layer.getDescriptionTitle(i);
                String value = layer.getDescription(i, info);
                sb.append(descripName).append(": ");
                sb.append(value).append("\n");
            }
            final double energy_z = info.getValue((byte) 0);
            // Percentage of the layer total, for example value 5 with a layer sum of 200 gives
            // 2.5.
            final double energy_p = 100.0 * energy_z / scatterLayer.getSum();
            sb.append("Value: ").append(NiceDataFormat.toString(energy_z)).append("\n");
            sb.append("Size: ").append(NiceDataFormat.toString(energy_p, 4)).append("%\n");
        } else if (info != null) {
            sb.append("X: ").append(NiceDataFormat.toString(info.getValue((byte) 0))).append("\n");
            sb.append("Y: ").append(NiceDataFormat.toString(info.getValue((byte) 1))).append("\n");
        }

        return sb.toString();
    }

    /**
     * Hit test in screen pixels over layers that are not sub-layers and are ready and visible;
     * with nearestTag true it returns the closest point whose marker contains (x, y), otherwise
     * the first such point found, or null when none does.
     */
    public ZoneLeaf getLeaf(int x, int y, boolean nearestTag) {
        ZoneLeaf nearlyInfo = null;
        int lrcount = plotAxisLayerPanel.getLayerCount();

        double reltiveSize = getRelative();
        double[] coord = new double[2];
        AxisRange range_x = getRange(0, 0);
        AxisRange range_y = getRange(1, 0);
        double nearly = Double.MAX_VALUE;
        double[] coord_z = new double[2];
        for (int ilayer = 0; ilayer < lrcount; ++ilayer) {
            AbstractAxisLayer lr = plotAxisLayerPanel.getLayerAtIndex(ilayer);
            // Positions are computed exactly as in paintLayers, from the three settings boxes, so
            // a hit matches what was painted rather than the stored point values.
            if (lr != null && !lr.isSubLayer() && lr.isLayerReady() && lr.isLayerVisible()) {
                lr.beginCalculations();
                ComboBoxAxis p0 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 0);
                ComboBoxAxis p1 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 1);
                ComboBoxAxis p2 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) 2);
                AbstractDataMatrix dm_x = p0.getMatrix();
                int sel_x = p0.getSelectedType();
                int col_x = p0.getAxisIndex();
                AbstractDataMatrix dm_y = p1.getMatrix();
                int sel_y = p1.getSelectedType();
                int col_y = p1.getAxisIndex();
                AbstractDataMatrix dm_z = p2.getMatrix();
                int sel_z = p2.getSelectedType();
                int col_z = p2.getAxisIndex();
                boolean showobservations = p0.getObservationTag();

                List<ZoneLeaf> rlist = lr.getRootList();
                for (int i = 0; i < rlist.size(); ++i) {
                    ZoneLeaf leaf = rlist.get(i);

                    if (!leaf.isVisibleAndNotMissing() || !leaf.getLayer().isLayerVisible()) {
                        continue;
                    }

                    int index = leaf.getPrimaryIndex();
                    int krefOrig = showobservations ? dm_x.getNrefOrig(index) : dm_x.getKrefOrig(index);

                    double x_z = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_x, sel_x, col_x, showobservations);
                    double y_z = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_y, sel_y, col_y, showobservations);
                    double z_z = FloatWindowScatter.getLeafValueOrigIndex(krefOrig, dm_z, sel_z, col_z, showobservations);

                    setCoord(x_z, y_z, z_z, coord_z);
                    // Converts to screen pixels as doubles; newnear is the squared pixel distance,
                    // so no square root is needed for the comparison.
                    plotGround.translateToScreenDouble(coord, coord_z[0], coord_z[1], range_x, range_y);
                    double newnear = (x - coord[0]) * (x - coord[0]) + (y - coord[1]) * (y - coord[1]);
                    // In nearest mode points farther than the best hit so far are skipped; a point
                    // at equal distance can still replace it, so ties go to the later point.
                    if (nearestTag && newnear > nearly) {
                        continue;
                    }
                    // Marker radius is half the point size times the relative scale; with size 10
                    // and scale 1 the radius is 5, and a point exactly 3 by 4 pixels away gives
                    // 25, which is not below 25 and so is no hit.
                    double radius = leaf.getSize() * reltiveSize * 0.5;
                    if (newnear < radius * radius) {
                        nearly = newnear;
                        nearlyInfo = leaf;
                        // The first-hit return closes the current layer's calculations before
                        // leaving so begin and end calls stay paired.
                        if (!nearestTag) {
                            lr.endCalculations();
                            return nearlyInfo;
                        }
                    }
                }
                lr.endCalculations();
            }
        }

        return nearlyInfo;
    }

    /**
     * Fixed type code for this window.
     */
    @Override
    public byte getTreeType() {
        return 19;
    }

    /**
     * Handles left-button releases while a normal rubberband is in selection mode; any other
     * release goes to the superclass.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)
                || !(rubberband instanceof RubberbandNormal)
                || rubberband.getType() != AbstractRubberband.RubberAction.Selection) {
            super.mouseReleased(e);
            return;
        }

        // Without CTRL or SHIFT the current selection is cleared first
        int mask = e.getModifiersEx();
        boolean shiftOn = (mask & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
        boolean ctrlOn = (mask & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
        if (!ctrlOn && !shiftOn) {
            selectedItems(selectionList, false, false);
        }

        int x = e.getX();
        int y = e.getY();
        // Only the nearest hit point under the cursor is considered.
        ZoneLeaf leaf = getLeaf(x, y, true);
        if (leaf != null) {
            // With Ctrl held on a point that is already selected, only Ctrl plus Shift removes it;
            // Ctrl alone leaves it selected.
            if (ctrlOn && leaf.isSelected()) {
                if (shiftOn) {
                    leaf.setSelected(false);
                    selectionList.remove(leaf);
                }
            } else if (!leaf.isSelected() && leaf.isVisible()) {
                // An unselected visible point is added to the list here; the selection state
                // itself is applied by the selectedItems call below.
                selectionList.add(leaf);
            }
        }

        // The list is applied and then only the selection layer is repainted, since imgtype 2
        // paints just the selection overlay.
        selectedItems(selectionList, true, true);
        repaintPlot((byte) 2);

        // A double click opens the project link of the first point in the selection list.
        if (e.getClickCount() > 1) {
            if (selectionList.getFirst() == null) {
                return;
            }

            openProjectLink(selectionList.getFirst());
        }
    }

    /**
     * Does nothing in this window.
     */
    @Override
    public void selectNnearest(int x, int y) {
    }

    /**
     * Plot ground is a RadarChart with its origin at 0, 0 and a white axis color.
     */
    @Override
    protected FloatWindowPlot2D.PlotGrid createPlotGround() {
        return new RadarChart(0.0, 0.0, Color.white);
    }

    /**
     * Joins the label chosen for the given axis in each layer, separated by slashes; a label is
     * added only when it differs from the whole text built so far, so labels A, A, B give A/B
     * while A, B, A give A/B/A.
     */
    @Override
    protected String getDescription(int axis) {
        String desc = "";
        int lrcount = plotAxisLayerPanel.getLayerCount();
        for (int ilayer = 0; ilayer < lrcount; ++ilayer) {
            AbstractAxisLayer lr = plotAxisLayerPanel.getLayerAtIndex(ilayer);
            ComboBoxAxis p0 = (ComboBoxAxis) lr.getSettingsBoxMap().get((byte) axis);
            String desc_p = p0.getSelectedItem().toString();
            // A label such as Ypred.abc.2 is shortened to abc, the part between the six-character
            // prefix and the last dot.
            if (desc_p.startsWith("Ypred.")) {
                desc_p = desc_p.substring(6, desc_p.lastIndexOf("."));
            }
            if (!desc.equals(desc_p)) {
                if (desc.length() > 0) {
                    desc += "/";
                }
                desc += desc_p;
            }
        }
        return desc;
    }

    /**
     * Builds an HTML table tooltip for type 0 points only; any other point, or no point, gives
     * null.
     */
    @Override
    protected String getToolTip(ZoneLeaf leaf) {
        if (leaf == null || leaf.getType() != 0) {
            return null;
        }

        DesignLayer dl = (DesignLayer) leaf.getLayer();
        StringBuilder sb = new StringBuilder();
        sb.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        sb.append("<tr><th colspan=\"2\">").append(dl).append("</th></tr>");
        String comment = dl.getComment(leaf, "<br>");
        if (comment != null) {
            sb.append("<tr><td colspan=\"2\">").append(comment).append("</td></tr>");
        }

        int descNumbers = dl.getDescriptionCount();
        for (int i = 0; i < descNumbers; ++i) {
            String descripName = dl.getDescriptionTitle(i);
            String value = dl.getDescription(i, leaf);
            sb.append("<tr><td>").append(descripName).append(":</td><td>");
            sb.append(value).append("</td></tr>");
        }

        // The three rows use the stored point values, labelled with the joined axis names from
        // getDescription and formatted with precision argument 4.
        double x = leaf.getValue((byte) 0);
        double y = leaf.getValue((byte) 1);
        double z = leaf.getValue((byte) 2);
        sb.append("<tr><td>").append(getDescription(0)).append(":</td><td>").append(NiceDataFormat.toString(x, 4)).append("</td></tr>");
        sb.append("<tr><td>").append(getDescription(1)).append(":</td><td>").append(NiceDataFormat.toString(y, 4)).append("</td></tr>");
        sb.append("<tr><td>").append(getDescription(2)).append(":</td><td>").append(NiceDataFormat.toString(z, 4)).append("</td></tr>");
        sb.append("</table></html>");
        return sb.toString();
    }

    /**
     * Selection in this window is not required to stay within bounds.
     */
    @Override
    protected boolean mustBeBoundedInSelection() {
        return false;
    }

    /**
     * No preparation is needed before painting in this window.
     */
    @Override
    protected void preparePaint(Graphics2D g2d, double shinkings) {
    }

    /**
     * Maps a point's stored first, second and third values to plot coordinates; the connecting
     * lines and selection overlay use this, while paintLayers and getLeaf read from the matrices.
     */
    @Override
    protected final void setCoord(ZoneLeaf leaf, double[] coord) {
        setCoord(leaf.getValue((byte) 0), leaf.getValue((byte) 1), leaf.getValue((byte) 2), coord);
    }

    /**
     * Maps three values to a point of a triangle: (1, 0, 0) lands on the apex at x 0 and the top
     * of the y range, (0, 1, 0) on the lower left and (0, 0, 1) on the lower right corner;
     * negative values count as 0.
     */
    private final void setCoord(double x, double y, double z, double[] coord) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (z < 0) {
            z = 0;
        }

        // Side length rx is the hypotenuse of half the x range and the full y range; an x range of
        // 8 and a y range of 3 give rx = sqrt(16 + 9) = 5.
        double xrange = localminmax[0][1] - localminmax[0][0];
        double yrange = 0.0;
        xrange /= 2.0;
        yrange = localminmax[1][1] - localminmax[1][0];
        double rx = Math.sqrt(xrange * xrange + yrange * yrange);

        // Only the ratios to the sum matter, so (2, 2, 0) and (1, 1, 0) land on the same point;
        // when all three values are 0 the divisions below give NaN.
        double x_sum = x + y + z;

        // Second and third values each pull the point away from the apex along a side at 60
        // degrees below the horizontal, one to the left and one to the right.
        double x_angle = y / x_sum * rx * Math.cos(Math.PI / 3.0);
        double x_yangle = y / x_sum * rx * Math.sin(Math.PI / 3.0);

        double y_angle = z / x_sum * rx * Math.cos(Math.PI / 3.0);
        double y_yangle = z / x_sum * rx * Math.sin(Math.PI / 3.0);

        // With rx = 5 and values (0, 1, 0) the point is x = -2.5 and y = top minus about 4.33, the
        // lower left corner.
        coord[0] = 0.0 - x_angle + y_angle;
        coord[1] = localminmax[1][1] - x_yangle - y_yangle;
    }

}
