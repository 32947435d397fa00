package se.telsatia.map.common.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A java.awt.Paint subclass that fills a shape with a multipoint linear gradient.
 */
public class MultiPointGradient implements Paint
{

	/**
	 * A class to hold a coordinate ("x" if horizontal? true else "y"), together 
	 * with the intended color at this point.
	 */
	public static class ColoredPoint
	{
		public double coord;
		public Color color;
		public ColoredPoint(double coord, Color color) {
			this.coord = coord;
			this.color = color;
		}
	}

	/** If true, the gradient is horizontal (constant color across 
	 * its height), else vertical.*/
	private final boolean horizontal;

	/** ArrayList of 
	 * {@link MultiPointGradient.ColoredPoint} 
	 * objects, specifying the coordinates and colors for the gradient.*/
	private final ArrayList<ColoredPoint> points = new ArrayList<ColoredPoint>();

	/**
	 * Creates a new MultiPointGradient instance that appear to be constant along a
	 * horizontal or vertical line depending on the specified parameter. in other words,
	 * if horizontal is true, the gradient will be constant, and vice versa.
	 */
	public MultiPointGradient(boolean horizontal)
	{
		super();
		this.horizontal = horizontal;
	}

	/**
	 * Adds a new point in the gradient. If this is a horizontal MultiPointGradient,
	 * <code>coord</code>is the x coordinate in user space, else it is the y 
	 * coordinate. The new point is added at the end of the points list,
	 * so one should always call addPoint with monotonically increasing coordinates
	 * value.
	 * 
	 * @param coord The x or y (depending on this gradient horizontality) coordinate
	 * of the point to add.
	 * @param color The java.awt.Color at this point.
	 */
	public void addPoint(double coord, Color color)
	{
		if(points.size() > 1) {
			ColoredPoint last = points.get(points.size() - 1);
			ColoredPoint last_last = points.get(points.size() - 2);
			// Collapses runs of one color: when the last two points and the new one share the same
			// Color instance, the last point's coordinate moves to the new value instead of adding
			// a point. The test is reference equality, so equal but distinct Color objects still
			// add a point.
			if(last.color == last_last.color && last.color == color) {
				// If it's identical to previous one, just update coordinate of
				// last point
				last.coord = coord;
				return;
			}
		}
		// Different. Add new point at the end of the list
		points.add(new ColoredPoint(coord, color));
	}

	/**
	 * The context that really builds the colors and fill the raster. 
	 */
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) 
	{
		// The context gets this gradient's own points list, so points added later are seen by
		// contexts already created.
		return new MultiPointGradientContext(horizontal, points, xform);
	}

	/**
	 * @return The coordinate of the last point, or 0 if there are no points.
	 */
	public double getEndCoord()
	{
		if(points.size() > 0) {
			return points.get(points.size() - 1).coord;
		} else {
			return 0.0;
		}
	}

	/**
	 * @return The java.awt.Color of this gradient if it holds only one, 
	 * or null if more colors are present in this gradient.
	 */
	public Color getSingleColor()
	{
		// With two points of equal color, the gradient still counts as a single color. Three or
		// more points always give null, even when all share a color.
		if(points.size() == 1) {
			return points.get(0).color;
		} else if(points.size() == 2) {
			Color color = points.get(0).color;
			if(color.equals(points.get(1).color)) {
				return color;
			}
		}
		return null;
	}

	/**
	 * @return An Iterator over the points of this Gradient object.
	 */
	public Iterator pointIterator()
	{
		return points.iterator();
	}

	/**
	 * @return The coordinate of the first point, or 0 if there are no points.
	 */
	public double getStartCoord()
	{
		if(points.size() > 0) {
			return points.get(0).coord;
		} else {
			return 0.0;
		}
	}

	/**
	 * @return The transparency of this Paint
	 * (java.awt.Transparency.OPAQUE);
	 */
	public int getTransparency() 
	{
		// Reported as opaque because getRaster writes an alpha of 0xff into every pixel.
		return OPAQUE;
	}

	/**
	 * @return true if this gradient is horizontal, else false.
	 */
	public boolean isHorizontal()
	{
		return horizontal;
	}
}
