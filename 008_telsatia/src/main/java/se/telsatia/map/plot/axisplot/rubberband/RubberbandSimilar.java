/*
 * Draws nothing, selects just the pixel at the dragged point and treats every point as inside; it
 * also carries a percentage, 0.1 by default, and a continues flag, which are only stored and
 * returned here.
 */
package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Similar rubberband shape.
 *
 *
 */
public class RubberbandSimilar extends AbstractRubberband {

	private double percent = .1d;

	private boolean continues = true;

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component
	 *            the component handle for drawing.
	 */
	public RubberbandSimilar(final Component component) {
		super(component);
	}

	@Override
	public void clear() {
	}

	@Override
	public void drawLast(final Graphics2D g2) {
	}

	@Override
	public void drawNext(final Graphics2D g2) {
	}

	@Override
	public void end() {
	}

	@Override
	public Rectangle getBoundingBox() {
		Point curPt = getCurPoint();
		// A fixed 1 by 1 box at the dragged point, with no part played by the anchor, e.g. point
		// (40,7) gives (40,7,1,1).
		return new Rectangle(curPt.x, curPt.y, 1, 1);
	}

	public double getPercent() {
		return percent;
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Similar;
	}

	public boolean isContinues() {
		return continues;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		return true;
	}

	public void setContinues(final boolean acontinues) {
		this.continues = acontinues;
	}

	public void setPercent(final double apercent) {
		this.percent = apercent;
	}

}
