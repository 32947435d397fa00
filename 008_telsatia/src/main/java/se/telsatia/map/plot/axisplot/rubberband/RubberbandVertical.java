/*
 * Builds a rubber band whose x follows the pointer while its y always spans a fixed range. The
 * anchor's y is replaced by a minimum, and each stretched or final point's y by a maximum, both
 * supplied by a RubberbandHorizontal.RubberbandMinMax. The PlotZone constructor takes these from
 * the plot under each point: its origo y and its origo y plus height. Drawing outlines the base
 * class's previous bounds in drawLast and its current bounds in drawNext.
 */
package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import se.telsatia.map.plot.axisplot.windows.PlotZone;

public class RubberbandVertical extends AbstractRubberband {

    /**
     * Only x comes from the pointer; every anchor and stretch point gets its y from this object.
     */
    private final RubberbandHorizontal.RubberbandMinMax minMax;

    public RubberbandVertical(Component comp, final PlotZone plotGround, RubberAction rAction) {
        this(comp, new RubberbandHorizontal.RubberbandMinMax() {

            @Override
            public int getMin(Point rectAnchor) {
                // Each call looks up the plot under its own point, so the minimum comes from the
                // anchor's plot and the maximum from the end point's plot.
                int plotUnder = plotGround.getPlotUnderCoords(rectAnchor.getX(), rectAnchor.getY());
                return (plotGround.getOrigoY(plotUnder));
            }

            @Override
            public int getMax(Point rectEnd) {
                int plotUnder = plotGround.getPlotUnderCoords(rectEnd.getX(), rectEnd.getY());
                return (plotGround.getOrigoY(plotUnder) + plotGround.getHeight(plotUnder));
            }

        }, rAction);
    }

    public RubberbandVertical(Component comp, RubberbandHorizontal.RubberbandMinMax rMinMax, RubberAction rAction) {
        super(comp, rAction);
        this.minMax = rMinMax;
    }
    
    @Override
    public void anchor(Point rectAnchor) {
        // Example: anchor (50, 130) over a plot with origo y 20 becomes (50, 20).
        super.anchor(new Point(rectAnchor.x, minMax.getMin(rectAnchor)));
    }
    
    @Override
    public void clear() {
    }

    @Override
    public void drawLast(Graphics2D g2) {
        Rectangle old = lastBounds();
        g2.drawRect(old.x+0, old.y+0, old.width-0, old.height-0);
    }

    @Override
    public void drawNext(Graphics2D g2) {
        Rectangle old = getBounds();
        g2.drawRect(old.x, old.y, old.width, old.height);
    }

    @Override
    public void end() {
    }

    @Override
    public void end(Point rectEnd) {
        // The final point is handled exactly like a stretch: its y is moved to the maximum.
        super.stretch(new Point(rectEnd.x, minMax.getMax(rectEnd)));
    }
    
    @Override
    public void stretch(Point rectEnd) {
        super.stretch(new Point(rectEnd.x, minMax.getMax(rectEnd)));
    }

    @Override
    public RubberType getRubberType() {
        return RubberType.Vertical;
    }
    
    @Override
    public Rectangle getBoundingBox() {
        return getBounds();
    }
    
    @Override
    public boolean isInside(int x, int y) {
        // Every point counts as inside.
        return true;
    }
    
}
