package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A rectangle shape.
 *
 * 
 */
public class RubberbandRectangle extends AbstractRubberband {

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component the component handle for drawing.
	 */
	public RubberbandRectangle(final Component component) {
		this(component, RubberAction.Selection);
	}

	public RubberbandRectangle(final Component component, final RubberAction atype) {
		super(component, atype);
	}

	@Override
	public void clear() {
		// no need to clear since the rubber band is drawn in XOR mode such that
		// drawing the same shape again removes it.
	}

	@Override
	public void drawLast(final Graphics2D g2) {
		Rectangle r = lastBounds();
		g2.drawRect(r.x, r.y, r.width, r.height);
	}

	@Override
	public void drawNext(final Graphics2D g2) {
		Rectangle r = getBounds();
		g2.drawRect(r.x, r.y, r.width, r.height);
	}

	@Override
	public void end() {
		// clearing this shape does not need any values
	}

	@Override
	public Rectangle getBoundingBox() {
		return getBounds();
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Rectangle;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		// Every point counts as inside, so the bounds alone decide the selection.
		return true;
	}

}
