package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import se.telsatia.map.plot.axisplot.windows.PlotZone;

/**
 * A horizontal shape whose x extent is given by a {@link RubberbandMinMax} for
 * the point under the mouse, while the y extent follows the mouse.
 *
 * 
 *
 */
public class RubberbandHorizontal extends AbstractRubberband {
	/**
	 * Callback interface for retrieving min and max values for a given point.
	 *
	 *
	 */
	public interface RubberbandMinMax {

		/**
		 * Get the minimum value for a given point.
		 *
		 * @param p the point
		 * @return an int value
		 */
		int getMin(Point p);

		/**
		 * Get the maximum value for a given point.
		 *
		 * @param p the point
		 * @return an int value
		 */
		int getMax(Point p);

	}

	private final RubberbandMinMax minMax;

	/**
	 * Builds the min/max handler from the plot under the pointer, spanning from its origin x to
	 * origin x plus its width.
	 */
	public RubberbandHorizontal(final Component component, final PlotZone plotGround, final RubberAction atype) {
		this(component, new RubberbandMinMax() {

			@Override
			public int getMin(final Point p) {
				// left edge of the plot under the point
				int plotId = plotGround.getPlotUnderCoords(p.getX(), p.getY());
				int minx = plotGround.getOrigoX(plotId);
				return minx;
			}

			@Override
			public int getMax(final Point p) {
				// right edge of the plot under the point
				int plotId = plotGround.getPlotUnderCoords(p.getX(), p.getY());
				int maxx = plotGround.getOrigoX(plotId) + plotGround.getWidth(plotId);
				return maxx;
			}

		}, atype);
	}

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component
	 *            the component handle for drawing.
	 */
	public RubberbandHorizontal(final Component component, final RubberbandMinMax minMax, final RubberAction atype) {
		super(component, atype);
		this.minMax = minMax;
	}

	/**
	 * Anchors the shape at the minimum x retrieved from the min/max handler for
	 * the given point, keeping the y of the point.
	 */
	@Override
	public void anchor(final Point p) {
		// The band always starts at the left edge of the plot under the press point.
		super.anchor(new Point(minMax.getMin(p), p.y));
	}

	@Override
	public void clear() {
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
	}
	
	/**
	 * When the button is released the shape is stretched to the maximum x
	 * retrieved from the min/max handler for the given point, keeping the y of
	 * the point.
	 */
	@Override
	public void end(final Point p) {
		// Release only stretches to the right edge; no XOR redraw with the last outline happens.
		super.stretch(new Point(minMax.getMax(p), p.y));
	}

	@Override
	public Rectangle getBoundingBox() {
		return getBounds();
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Horizontal;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		return true;
	}
	/**
	 * Stretch the shape to the maximum x for the given point, where the given
	 * point determines the y value.
	 */
	@Override
	public void stretch(final Point p) {
		// Every drag point is moved to the right edge, so only the y value follows the mouse.
		super.stretch(new Point(minMax.getMax(p), p.y));
	}

}
