package se.telsatia.map.common.awt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Iterator;

import se.telsatia.map.common.awt.MultiPointGradient.ColoredPoint;

/**
 * A subclass of java.awt.PaintContext. Not intended to be used elsewhere than in
 * {@link MultiPointGradient#createContext(ColorModel, Rectangle, Rectangle2D, 
 * AffineTransform, RenderingHints)}.
 *
 */
public class MultiPointGradientContext implements PaintContext 
{
	/** If true, the gradient will be constant as you move horizontally. Else, it
	 * will not vary if you move vertically. */
	private final boolean horizontal;

	/** List of MultiPointGradient.ColoredPoint objects, where to take colors info. */
	private ArrayList<ColoredPoint> points = new ArrayList<ColoredPoint>();

	/** The color model to use.*/
	private ColorModel cm = ColorModel.getRGBdefault();

	/** The affine transform to transform device coordinates to user coordinates */
	private AffineTransform inverse;

	/** The device unit vector in the horizontal direction, transformed to
	 * the user space. */
	private Point2D xvec = new Point2D.Double(1.0, 0.0);

	/** The device unit vector in the vertical direction, transformed to
	 * the user space. */
	private Point2D yvec = new Point2D.Double(0.0, 1.0);

	/** The raster to work on.*/
	private WritableRaster raster = null;

	/** The first colored point where color to diffuse are stored */
	private ColoredPoint p1 = null;

	/** The second colored point where color to diffuse are stored */
	private ColoredPoint p2 = null;

	/**
	 * Inits this PaintContext. The following information about user and device 
	 * reference systems are given :
	 * @param horizontal
	 * @param points
	 */
	public MultiPointGradientContext(boolean horizontal, ArrayList<ColoredPoint> points, AffineTransform xform)
	{
		this.horizontal = horizontal;
		this.points = points;
		// Init the inverse transform.
		try {
			// The inverse maps device pixels back to user space, where the point coordinates are
			// given.
			inverse = xform.createInverse();
		} catch(NoninvertibleTransformException exp) {
			// Fall back to the identity transform.
			inverse = new AffineTransform();
		}
		// Init vectors...
		inverse.deltaTransform(xvec, xvec);
		// Only the unit steps are needed, since getRaster walks the pixels one device unit at a
		// time. deltaTransform leaves out the translation.
		inverse.deltaTransform(yvec, yvec);
	}

	/**
	 * Disposes the allocated resources. Used by the rendering engine.
	 */
	public void dispose()
	{
		points = null;
		cm = null;
		inverse = null;
		xvec = null;
		yvec = null;
	}

	/**
	 * Returns the color model used in this paint context. Called by the 
	 * rendering engine.
	 */
	public ColorModel getColorModel()
	{
		return cm;
	}

	/**
	 * May be called multiple times with different values for the x, y, w and h
	 * parameters during the rendering engine.
	 */
	public Raster getRaster(int x, int y, int w, int h) 
	{
		// The raster is reused across calls and only reallocated when a request is larger than it,
		// so it may be bigger than w x h.
		if(raster == null || raster.getWidth() < w || raster.getHeight() < h) {
			raster = cm.createCompatibleWritableRaster(w, h);
		}

		// A raster (at least w x h), that will be filled with int pixel values.
		DataBufferInt db = (DataBufferInt) raster.getDataBuffer();
		int pos = db.getOffset();
		int[] data = db.getData();
		// A reused raster may be wider than w
		int stride = raster.getWidth();

		Point2D start = new Point2D.Double(x, y);
		inverse.transform(start, start);

		// Horizontal constantness, fill vertically
		double y_user = start.getY();
		double x_user = start.getX();
		if(horizontal) {
			for (int current_x = 0; current_x < w; current_x++) {
				// Only the x part of the step is used, so a rotation or shear in the transform is
				// ignored along this axis.
				double actual_x = x_user + current_x * xvec.getX();
				int rgb = getColor(actual_x, 0.0);
				for (int current_y = 0; current_y < h; current_y++) {
					// One color is computed per column and copied down all h rows.
					data[pos + current_y * stride] = rgb;
				}
				pos++;
			}
		} else {
			for (int current_y = 0; current_y < h; current_y++) {
				double actual_y = y_user + current_y * yvec.getY();
				int rgb = getColor(0.0, actual_y);
				for (int current_x = 0; current_x < w; current_x++) {
					data[pos++] = rgb;
				}
				// Skips the unused tail of the row when the raster is wider than w.
				pos += stride - w;
			}
		}

		return raster;
	}

	/**
	 * Gets the correct color, from previously set points, depending on the
	 * given x or y (but not both on the same time).
	 */
	private int getColor(double x, double y)
	{
		double c = horizontal?x:y;
		// Get points where coordinate is in between.
		if(p1 == null || p2 == null || c < p1.coord || c > p2.coord) {
			p1 = p2 = null;
			// Set points where interpolate :
			Iterator iter = points.iterator();
			while(iter.hasNext()) {
				ColoredPoint point = (ColoredPoint)iter.next();
				// p1 ends on the last point at or below c, or on the first point if c is below all
				// points. p2 is the first point at or above c, and it stays null past the last
				// point.
				if(p1 == null || (c >= point.coord)) {
					p1 = point;
				}
				if(c <= point.coord) {
					p2 = point;
					break;
				}
			}
		}

		if(p1 == null && p2 == null) {
			// No color point. borderline case
			return Color.black.getRGB();
		}
		
		// Below the first point, or exactly on a point, the color is that point's color with no
		// interpolation.
		if(p1 == null || p1 == p2) {
			// Only one or identical points.
			return p2.color.getRGB();
		}
		
		if(p2 == null) {
			// Only one point.
			return p1.color.getRGB();
		}
		if(p1.color == p2.color) {
			// Identical colors.
			return p1.color.getRGB();
		}
		// This assumes p2.coord is greater than p1.coord. If two points share a coordinate with
		// different colors, the division gives NaN. Example: c=15 between 10 and 20 gives alpha
		// 0.5.
		double alpha = (c - p1.coord) / (p2.coord - p1.coord);
		// Each channel is truncated, not rounded. The alpha of the source colors is dropped.
		return (0xff << 24) |
			(((int)(alpha * p2.color.getRed() + (1.0 - alpha) * p1.color.getRed())) << 16) |
			(((int)(alpha * p2.color.getGreen() + (1.0 - alpha) * p1.color.getGreen())) << 8) |
			((int)(alpha * p2.color.getBlue() + (1.0 - alpha) * p1.color.getBlue()));
	}
}
