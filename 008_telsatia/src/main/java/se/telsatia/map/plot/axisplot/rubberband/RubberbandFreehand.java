/*
 * Builds a freehand outline as a GeneralPath: the first drawNext after an anchor starts it at the
 * anchor, each stretch appends a segment to the dragged point, and end closes it. Each frame also
 * draws a straight line back to the first point; under XOR mode, drawLast erases the previous
 * frame before drawNext paints the new one.
 */
package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;

/**
 * A free hand shape.
 * 
 *
 */
public class RubberbandFreehand extends AbstractRubberband {

	private final GeneralPath path = new GeneralPath();

	/**
	 * First mouse point clicked.
	 */
	private final Point firstp = new Point();
	/**
	 * Creates a new rubber band using the specified component.
	 * 
	 * @param component
	 *            the component handle for drawing.
	 */
	public RubberbandFreehand(final Component component) {
		super(component);
	}

	@Override
	public void clear() {
		// Emptying the path makes the next drawNext restart at the anchor and makes
		// multipleSelection return false.
		path.reset();
	}

	@Override
	public void drawLast(final Graphics2D g2) {
		Point lastPt = getLastPoint();
		g2.draw(path);
		// draw the first (initial) connecting line
		g2.drawLine(lastPt.x, lastPt.y, firstp.x, firstp.y);
	}

	@Override
	public void drawNext(final Graphics2D g2) {
		Point curPt = getCurPoint();
		if (path.getCurrentPoint() == null) {
			path.moveTo(anchorPt.x, anchorPt.y);
			firstp.setLocation(anchorPt);
		}
		path.lineTo(curPt.x, curPt.y);
		g2.draw(path);
		// draw the first (initial) connecting line
		g2.drawLine(curPt.x, curPt.y, firstp.x, firstp.y);
	}

	@Override
	public void end() {
		// Skipped when nothing was drawn, so an empty path stays empty.
		if (path.getCurrentPoint() != null) {
			path.closePath();
		}
	}

	@Override
	public Shape getShape() {
		return path;
	}

	@Override
	public Rectangle getBoundingBox() {
		if (!multipleSelection() && supportHandSelection()) {
			Point cur = getCurPoint();
			// With an empty path on a FloatWindowScatter, a 24 pixel square centred on the current
			// point is used, e.g. (100,50) gives (88,38,24,24).
			return new Rectangle(cur.x - 12, cur.y - 12, 24, 24);
		}
		return path.getBounds();
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Freehand;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		if (multipleSelection()) {
			return path.contains(x, y);
		}
		// An empty path accepts every point.
		return true;
	}

	@Override
	public boolean multipleSelection() {
		return path.getCurrentPoint() != null;
	}

	@Override
	public boolean supportHandSelection() {
		return component instanceof FloatWindowScatter;
	}

}
