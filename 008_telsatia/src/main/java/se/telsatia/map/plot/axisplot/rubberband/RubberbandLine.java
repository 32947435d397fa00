package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A straight line selection from the press point to the drag point.
 */
public class RubberbandLine extends AbstractRubberband {

	/**
	 * Start point of the previous line.
	 */
	private Point lastp = null;
		
	/**
	 * First mouse point clicked.
	 */
	private Point firstp = null;

	/**
	 * Left end point of the line and its angle, set by getBoundingBox and read by isInside.
	 */
	private int startx, starty;
	private double cosa, sina;
	
	/**
	 * Creates a new rubber band using the specified component.
	 * 
	 * @param component the component handle for drawing.
	 */
	public RubberbandLine(final Component component) {
		super(component);
	}

	@Override
	public void clear() {
		// Keeps the finished line's first point as the start returned by getStart.
		if (firstp != null) {
			lastp = (Point) firstp.clone();
			firstp = null;
		}
	}

	@Override
	public void drawLast(final Graphics2D g2) {
		if (firstp != null) {
			Point lastPt = getLastPoint();
			// draw the with a drawLine to give the selection line
			g2.drawLine(lastPt.x, lastPt.y, firstp.x, firstp.y);
		}
	}

	@Override
	public void drawNext(final Graphics2D g2) {
		Point curPt = getCurPoint();
		if (firstp == null) {
			// The line starts at the anchor of the first drag.
			firstp = new Point(anchorPt);
		}
		g2.drawLine(curPt.x, curPt.y, firstp.x, firstp.y);
	}

	@Override
	public void end() {
	}

	@Override
	public Rectangle getBoundingBox() {
		if (firstp != null) {
			int x, w, h, dy;
			Point lastPt = getLastPoint();
			if (firstp.x < lastPt.x) {
				startx = firstp.x;
				starty = firstp.y;
				x = startx;
				w = lastPt.x - firstp.x;
				dy = lastPt.y - starty;
			} else {
				startx = lastPt.x;
				starty = lastPt.y;
				x = startx;
				w = firstp.x - lastPt.x;
				dy = firstp.y - starty;
			}
			int y = 0;
			if (firstp.y < lastPt.y) {
				y = firstp.y;
				h = lastPt.y - firstp.y;
			} else {
				y = lastPt.y;
				h = firstp.y - lastPt.y;
			}
			// line angle from the left end point, used by isInside
			double a = Math.atan((double) -dy / w);
			cosa = Math.cos(a);
			sina = Math.sin(a);
			return new Rectangle(x, y, w, h);
		}
		// Without a line the box is empty at the origin.
		return new Rectangle(0, 0);
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Line;
	}

	@Override
	public Point getStart() {
		return lastp;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		// Uses the values of the last getBoundingBox call, so that must run first.
		double txdx = x - startx;
		double txdy = y - starty;
		// Distance of the point from the line through the left end; inside means within 1 pixel.
		if (Math.abs(txdy * cosa + txdx * sina) < 1) {
			return true;
		}
		return false;
	}
}
