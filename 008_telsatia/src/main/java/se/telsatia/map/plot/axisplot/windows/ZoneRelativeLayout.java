/*
 * Lays out up to five plot zones in a border arrangement. Top and bottom strips span the width,
 * left and right strips sit between them, and the center takes what remains. Zones are registered
 * with addPlotZone, which seeds their relative sizes, and resize turns those fractions into pixel
 * rectangles inside this layout's origin and size. Interactive resizing runs in three steps:
 * getCorner finds a divider handle under the pointer, tryResize records that handle and the drag
 * offsets, and doChange converts the dragged edge into a new relative size. paintFloated and
 * paintSelected draw the dividers against the floating window's trial origin and size.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;

public class ZoneRelativeLayout extends ZoneLayout {

    public final static int TOP = 0;
    public final static int BOTTOM = 1;
    public final static int LEFT = 2;
    public final static int RIGHT = 3;
    public final static int CENTER = 4;
    public static final int FREE = 5;

    /**
     * Names indexed by the position constants, so LAYOUT[BOTTOM] is "bottom". getArea compares
     * against these only for indexes below the child array's length.
     */
    public static final String[]
            LAYOUT = {"top", "bottom", "left", "right", "center", "free"};

    /**
     * One slot per position constant from TOP through CENTER, each null until addPlotZone fills
     * it. resize and the paint methods skip null slots.
     */
    private final PlotZone[] childPlotZones;
    /**
     * Handle code of a pending drag, 8 to 11 as returned by getCorner, or -1 when none is pending.
     * tryResize sets it and doChange clears it.
     */
    private int resizeCorner;
    /**
     * Drag offsets in pixels, stored by tryResize and consumed by doChange.
     */
    private double offsetX;
    private double offsetY;

    public ZoneRelativeLayout() {
        super();

        this.childPlotZones = new PlotZone[]{null, null, null, null, null};
        this.resizeCorner = -1;
        this.offsetX = 0.0d;
        this.offsetY = 0.0d;
    }

    /**
     * Overwrites any zone already at pos. For top or bottom, a non-positive preferred width
     * becomes 1.0, and for left or right a non-positive preferred height becomes 1.0, so the strip
     * spans its whole side. The other axis is copied as preferred. Center gets no relative size
     * here, since resize fills it from the space left over.
     */
    public void addPlotZone(PlotZone childZone, int pos) {
        childPlotZones[pos] = childZone;
        double rHeight = childZone.getPreferredRelativeHeight();
        double rWidth = childZone.getPreferredRelativeWidth();
        if (pos == TOP || pos == BOTTOM) {
            if (rWidth > 0.0) {
                childZone.setRelativeWidth(rWidth);
            } else {
                childZone.setRelativeWidth(1.0d);
            }
            childZone.setRelativeHeight(rHeight);
        } else if (pos == LEFT || pos == RIGHT) {
            double h = 1.0d;
            if (rHeight > 0) h = rHeight;
            childZone.setRelativeHeight(h);
            childZone.setRelativeWidth(rWidth);
        }
    }

    /**
     * Applies the drag recorded by tryResize to the dragged zone. Edges follow the pointer, so a
     * positive offsetX widens the left zone and narrows the right one, and a positive offsetY
     * grows top and shrinks bottom. For example, a left zone 100 px wide with offsetX 20 and a
     * trial width of 600 gets 120 / 600 = 0.2 as its relative width. A new size below the zone's
     * minimum, or below 1 px, is ignored.
     */
    @Override
    public void doChange() {
        if (this.resizeCorner == 8) {
            if (childPlotZones[LEFT] != null) {
                double width = childPlotZones[LEFT].getWidth() + offsetX;
                double minw = Math.max(1.0, childPlotZones[LEFT].getMinWidth());
                if (width >= minw) {
                    double newRW = width / floatWindow.getTryWidth();
                    childPlotZones[LEFT].setRelativeWidth(newRW);
                }
            }
        }
        if (this.resizeCorner == 9) {
            if (childPlotZones[BOTTOM] != null) {
                double height = childPlotZones[BOTTOM].getHeight() - offsetY;
                double minHeight = Math.max(1.0, childPlotZones[BOTTOM].getMinHeight());
                if (height >= minHeight) {
                    double newRH = height / floatWindow.getTryHeight();
                    childPlotZones[BOTTOM].setRelativeHeight(newRH);
                }
            }
        }
        if (this.resizeCorner == 10) {
            if (childPlotZones[RIGHT] != null) {
                double width = childPlotZones[RIGHT].getWidth() - offsetX;
                double minWidth = Math.max(1.0, childPlotZones[RIGHT].getMinWidth());
                if (width >= minWidth) {
                    double newRW = width / floatWindow.getTryWidth();
                    childPlotZones[RIGHT].setRelativeWidth(newRW);
                }
            }
        }
        if (this.resizeCorner == 11) {
            if (childPlotZones[TOP] != null) {
                double height = childPlotZones[TOP].getHeight() + offsetY;
                double minHeight = Math.max(1.0, childPlotZones[TOP].getMinHeight());
                if (height >= minHeight) {
                    double newRH = height / floatWindow.getTryHeight();
                    childPlotZones[TOP].setRelativeHeight(newRH);
                }
            }
        }
        // Cleared whether or not a size changed, so a later doChange without a new tryResize does
        // nothing.
        this.resizeCorner = -1;
    }

    /**
     * Case-sensitive lookup that returns null for an unknown name or an empty slot.
     */
    public PlotZone getArea(String area) {
        for (int i = 0; i < childPlotZones.length; i++) {
            if (area.equals(LAYOUT[i])) {
                return childPlotZones[i];
            }
        }
        return null;
    }

    // Returns the handle of the divider under the point: 8 left, 9 bottom, 10 right, 11 top, -1 none.
    public int getCorner(Point tmp) {
        // Each handle sits at the middle of the edge a strip shares with the center, offset by the
        // floating window's trial origin. Checks run left, bottom, right, top, so where two
        // handles overlap the earlier one wins.
        int tmpX = (int) floatWindow.getTryOrigoX();
        int tmpY = (int) floatWindow.getTryOrigoY();
        if (childPlotZones[LEFT] != null) {
            int cornerX = childPlotZones[LEFT].getOrigoX() + tmpX + childPlotZones[LEFT].getWidth();
            int cornerY = childPlotZones[LEFT].getOrigoY() + tmpY + childPlotZones[LEFT].getHeight() / 2;
            if (floatWindow.isOnCorner(tmp, cornerX, cornerY)) {
                return 8;
            }
        }
        if (childPlotZones[BOTTOM] != null) {
            int cornerX = childPlotZones[BOTTOM].getOrigoX() + tmpX + childPlotZones[BOTTOM].getWidth() / 2;
            int cornerY = childPlotZones[BOTTOM].getOrigoY() + tmpY;
            if (floatWindow.isOnCorner(tmp, cornerX, cornerY)) {
                return 9;
            }
        }
        if (childPlotZones[RIGHT] != null) {
            int cornerX = childPlotZones[RIGHT].getOrigoX() + tmpX;
            int cornerY = childPlotZones[RIGHT].getOrigoY() + tmpY + childPlotZones[RIGHT].getHeight() / 2;
            if (floatWindow.isOnCorner(tmp, cornerX, cornerY)) {
                return 10;
            }
        }
        if (childPlotZones[TOP] != null) {
            int cornerX = childPlotZones[TOP].getOrigoX() + tmpX + childPlotZones[TOP].getWidth() / 2;
            int cornerY = childPlotZones[TOP].getOrigoY() + tmpY + childPlotZones[TOP].getHeight();
            if (floatWindow.isOnCorner(tmp, cornerX, cornerY)) {
                return 11;
            }
        }
        return -1;
    }

    /**
     * Walks from CENTER down to TOP, so the center is drawn first and the border strips over it.
     * Zones that cannot handle the content code are skipped.
     */
    public void makeScreenShot(Graphics2D g2, byte content, double relSize) {
        for (int i = childPlotZones.length - 1; i >= 0; i--) {
            if (childPlotZones[i] != null && childPlotZones[i].canHandleContent(content)) {
                childPlotZones[i].makeScreenShot(g2, content, relSize);
            }
        }

    }

    /**
     * Same order and filter as makeScreenShot, but each zone is drawn through paintZone.
     */
    public void paint(Graphics2D g2, byte content, double relSize) {
        for (int i = childPlotZones.length - 1; i >= 0; i--) {
            if (childPlotZones[i] != null && childPlotZones[i].canHandleContent(content)) {
                childPlotZones[i].paintZone(g2, content, relSize);
            }
        }
    }

    /**
     * Draws only the divider lines of the border strips, in the floating window's trial
     * coordinates. Bottom and right pass true to getAbsoluteHeight and getAbsoluteWidth, while top
     * and left pass false.
     */
    public void paintFloated(Graphics2D g2) {
        int tmpX = (int) floatWindow.getTryOrigoX();
        int tmpY = (int) floatWindow.getTryOrigoY();
        double tmpWidth = floatWindow.getTryWidth();
        double tmpHeight = floatWindow.getTryHeight();
        if (childPlotZones[BOTTOM] != null) {
            int lineX = tmpX + childPlotZones[BOTTOM].getOrigoX();
            int lineY = tmpY + (int) childPlotZones[BOTTOM].getAbsoluteHeight(tmpHeight, true);
            g2.drawLine(lineX,
                    lineY,
                    lineX + childPlotZones[BOTTOM].getWidth(),
                    lineY);
        }
        if (childPlotZones[LEFT] != null) {
            int lineX = tmpX + childPlotZones[LEFT].getOrigoX()
                    + (int) childPlotZones[LEFT].getAbsoluteWidth(tmpWidth, false);
            int lineY = tmpY + childPlotZones[LEFT].getOrigoY();
            g2.drawLine(lineX, lineY, lineX, lineY + childPlotZones[LEFT].getHeight());
        }
        if (childPlotZones[TOP] != null) {
            int lineX = tmpX + childPlotZones[TOP].getOrigoX();
            int lineY = tmpY + (int) childPlotZones[TOP].getAbsoluteHeight(tmpHeight, false);
            g2.drawLine(lineX, lineY, lineX + childPlotZones[TOP].getWidth(), lineY);
        }
        if (childPlotZones[RIGHT] != null) {
            int lineX = tmpX + (int) childPlotZones[RIGHT].getAbsoluteWidth(tmpWidth, true);
            int lineY = tmpY + childPlotZones[RIGHT].getOrigoY();
            g2.drawLine(lineX, lineY, lineX, lineY + childPlotZones[RIGHT].getHeight());
        }
    }

    /**
     * Draws the same dividers as paintFloated, plus a selection box at the midpoint of each line.
     */
    public void paintSelected(Graphics2D g2) {
        int tmpX = (int) floatWindow.getTryOrigoX();
        int tmpY = (int) floatWindow.getTryOrigoY();
        double tmpWidth = floatWindow.getTryWidth();
        double tmpHeight = floatWindow.getTryHeight();
        if (childPlotZones[BOTTOM] != null) {
            int cornerX = tmpX + childPlotZones[BOTTOM].getOrigoX();
            int cornerY = tmpY + (int) childPlotZones[BOTTOM].getAbsoluteHeight(tmpHeight, true);
            int width = childPlotZones[BOTTOM].getWidth();
            g2.drawLine(cornerX,
                    cornerY,
                    cornerX + width,
                    cornerY);
            floatWindow.paintSelectionBox(g2, cornerX + width / 2, cornerY);
        }
        if (childPlotZones[LEFT] != null) {
            int lineX = tmpX + childPlotZones[LEFT].getOrigoX()
                    + (int) childPlotZones[LEFT].getAbsoluteWidth(tmpWidth, false);
            int lineY = tmpY + childPlotZones[LEFT].getOrigoY();
            int height = childPlotZones[LEFT].getHeight();
            g2.drawLine(lineX,
                    lineY,
                    lineX,
                    lineY + height);
            floatWindow.paintSelectionBox(g2, lineX, lineY + height / 2);
        }
        if (childPlotZones[TOP] != null) {
            int lineX = tmpX + childPlotZones[TOP].getOrigoX();
            int lineY = tmpY + (int) childPlotZones[TOP].getAbsoluteHeight(tmpHeight, false);
            int width = childPlotZones[TOP].getWidth();
            g2.drawLine(lineX, lineY, lineX + width, lineY);
            floatWindow.paintSelectionBox(g2, lineX + width / 2, lineY);
        }
        if (childPlotZones[RIGHT] != null) {
            int lineX = tmpX + (int) childPlotZones[RIGHT].getAbsoluteWidth(tmpWidth, true);
            int lineY = tmpY + childPlotZones[RIGHT].getOrigoY();
            int height = childPlotZones[RIGHT].getHeight();
            g2.drawLine(lineX,
                    lineY,
                    lineX,
                    lineY + height);
            floatWindow.paintSelectionBox(g2, lineX, lineY + height / 2);
        }
    }

    public void removeArea(String area) {
        // Base removal runs first. "all" matches in any letter case and zeroes every child's
        // dimension. "labelx" must match exactly and only sets the bottom zone, if present, to
        // {0.0, 0.1}.
        super.removeArea(area);
        if (area.equalsIgnoreCase("all")) {
            for (PlotZone zone : childPlotZones) {
                if (zone != null) {
                    zone.setDimension(new Double[]{0.0, 0.0});
                }
            }
        } else if (area.equals("labelx")) {
            PlotZone bottomArea = getArea("bottom");
            if (bottomArea != null) {
                bottomArea.setDimension(new Double[]{0.0, 0.1});
            }
        }
    }

    /**
     * Runs super.resize first, then resizes the children in slot order. The order matters: TOP and
     * BOTTOM (slots 0 and 1) get their heights before LEFT, RIGHT and CENTER read those heights to
     * shrink themselves. Returns true if any child's setPlotSize reported true.
     */
    public boolean resize() {
        super.resize();
        boolean result = false;
        for (int i = 0; i < childPlotZones.length; i++) {
            if (childPlotZones[i] != null) {
                if (resize(childPlotZones[i], i)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Turns relative sizes into a pixel rectangle inside this layout. A position other than the
     * five fixed ones falls through with all zeros.
     */
    public boolean resize(PlotZone plotZone, int pos) {
        int plotWidth = 0, plotHeight = 0, plotX = 0, plotY = 0;
        double rHeight = plotZone.getRelativeHeight();
        double rWidth = plotZone.getRelativeWidth();
        // The height of a top or bottom strip is the floating window's height times the relative
        // height. It is raised to the zone minimum but never above the window height. For example,
        // window 400 with relative 0.1 gives 40, a minimum of 60 gives 60, and a window of 50
        // gives 50.
        if (pos == TOP || pos == BOTTOM) {
            plotWidth = this.width;
            if (rWidth > 0) plotWidth = (int) (plotWidth * rWidth);
            int windowHeight = floatWindow.getHeight();
            plotHeight = (int) (windowHeight * rHeight);
            if (plotHeight < plotZone.getMinHeight())
                plotHeight = Math.min(plotZone.getMinHeight(), windowHeight);
            plotX = origoX;
            plotY = origoY;
            // The bottom strip is aligned to the layout's lower edge.
            if (pos == BOTTOM) {
                plotY = origoY + this.height - plotHeight;
            }
        } else if (pos == LEFT || pos == RIGHT) {
            // Side strips take their width from the window in the same way. They then start below
            // the top strip and lose the top and bottom heights, so they fit between the two.
            int windowWidth = floatWindow.getWidth();
            plotWidth = (int) (windowWidth * rWidth);
            if (plotWidth < plotZone.getMinWidth()) plotWidth = Math.min(plotZone.getMinWidth(), windowWidth);
            plotHeight = this.height;
            // A positive relative height scales the layout height before the top and bottom strips
            // are subtracted.
            if (rHeight > 0) plotHeight = (int) (plotHeight * rHeight);
            plotX = origoX;
            plotY = origoY;
            // The right strip is aligned to the layout's right edge.
            if (pos == RIGHT) {
                plotX = origoX + this.width - plotWidth;
            }
            PlotZone topZone = childPlotZones[TOP];
            PlotZone bottomZone = childPlotZones[BOTTOM];
            if (topZone != null) {
                plotY += topZone.getHeight();
                plotHeight -= topZone.getHeight();
            }
            if (bottomZone != null) {
                plotHeight -= bottomZone.getHeight();
            }
        } else if (pos == CENTER) {
            // The center fills what the four strips leave. An 800 by 600 layout with top 40,
            // bottom 60, left 100 and right 80 gives a center at the origin plus (100, 40), sized
            // 620 by 500.
            plotWidth = this.width;
            plotHeight = this.height;
            plotX = origoX;
            plotY = origoY;
            PlotZone topZone = childPlotZones[TOP];
            PlotZone bottomZone = childPlotZones[BOTTOM];
            PlotZone leftZone = childPlotZones[LEFT];
            PlotZone rightZone = childPlotZones[RIGHT];
            if (topZone != null) {
                plotY += topZone.getHeight();
                plotHeight -= topZone.getHeight();
            }
            if (bottomZone != null) {
                plotHeight -= bottomZone.getHeight();
            }
            if (leftZone != null) {
                plotX += leftZone.getWidth();
                plotWidth -= leftZone.getWidth();
            }
            if (rightZone != null) {
                plotWidth -= rightZone.getWidth();
            }
        }
        // Returns what setPlotSize reports, which resize() combines across all children.
        return plotZone.setPlotSize(plotX, plotY, plotWidth, plotHeight);
    }

    /**
     * Writes each child that has no tree parent, in slot order, passing its slot index so its
     * position is saved with it.
     */
    public void SaveProperty(RandomOutputStream output) throws IOException {
        for (int i = 0; i < childPlotZones.length; i++) {
            if (childPlotZones[i] != null && childPlotZones[i].getTreeParent() == null)
                childPlotZones[i].SaveProperty(output, i);
        }
    }


    /**
     * Only records the drag, always returning true. Nothing is resized until doChange runs.
     */
    public boolean tryResize(int corner, double offsetX, double offsetY) {
        resizeCorner = corner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return true;
    }
}
