package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Ellipse rubberband shape.
 *
 *
 */
public class RubberbandEllipse extends AbstractRubberband {

	/**
	 * Null until the first drawNext, and again after clear.
	 */
	private Ellipse2D ellipse2D = null;

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component
	 *            the component handle for drawing.
	 */
	public RubberbandEllipse(final Component component) {
		super(component);
	}

	@Override
	public void clear() {
		ellipse2D = null;
	}

	@Override
	public void drawLast(final Graphics2D g2) {
		// Skipped before the first drag, when there is no ellipse yet.
		if (ellipse2D != null) {
			g2.draw(ellipse2D);
		}
	}

	@Override
	public void drawNext(final Graphics2D g2) {
		Rectangle bbox = getBounds();
		// The ellipse is made once and then moved, so getShape keeps returning the same object.
		if (ellipse2D == null) {
			ellipse2D = new Ellipse2D.Float(bbox.x, bbox.y, bbox.width, bbox.height);
		} else {
			ellipse2D.setFrame(bbox.x, bbox.y, bbox.width, bbox.height);
		}
		g2.draw(ellipse2D);
	}

	@Override
	public void end() {
	}

	@Override
	public Shape getShape() {
		// Null until a drag has happened.
		return ellipse2D;
	}

	/**
	 * Get the bounding box of the plot image
	 *
	 * @return the bounding box rectangle
	 */
	@Override
	public Rectangle getBoundingBox() {
		return getBounds();
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Ellipse;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		if (ellipse2D != null) {
			return ellipse2D.contains(x, y);
		}
		return false;
	}

}
