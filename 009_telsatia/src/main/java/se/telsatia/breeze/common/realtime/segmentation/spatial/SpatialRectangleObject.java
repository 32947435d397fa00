/*
 * Models an axis-aligned rectangle as a spatial object. Every shape measure is computed once in
 * the constructor and kept in final fields. Roundness and regularity are fixed at 1 and
 * orientation at 0; resolution is the only mutable state.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.awt.Rectangle;

import se.telsatia.breeze.common.util.image.RtPixelFloat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class SpatialRectangleObject implements RtSpatialObject {

	protected final Rectangle boundingbox;
	private final int[][] path;
	private final RtPixelFloat centerpoint;
	private final int width;
	private final int height;
	private final int area;
	private final int circumference;
	private final int orientation;
	private final float regularity;
	private final float roundness;
	private final int d1;
	private final int d2;

	/**
	 * Defaults to 1 and is only stored and returned; no measure here uses it.
	 */
	private float resolution = 1f;
	private final int max;

	public SpatialRectangleObject(final int x, final int y, final int width, final int height) {
		// Corners run from the top-left along y-down image coordinates. The right and bottom
		// corners sit at x+width and y+height, one past the last pixel visited by forEveryPixel.
		path = new int[][] { { x, y }, { x + width, y }, { x + width, y + height }, { x, y + height } };
		boundingbox = new Rectangle(x, y, width, height);
		// Float division keeps half pixels: x=2 and width=5 give a center x of 4.5.
		centerpoint = new RtPixelFloat(x + width / 2f, y + height / 2f);
		this.width = width;
		this.height = height;
		this.area = width * height;
		// A 4×3 rectangle gives area 12, circumference 14, d1 4, d2 3 and max 1.
		this.circumference = width * 2 + height * 2;
		this.d1 = Math.max(width, height);
		this.d2 = Math.min(width, height);
		// Integer division halves the shorter side and rounds down, so d2=3 gives 1.
		this.max = d2 / 2;
		this.roundness = 1f;
		this.regularity = 1f;
		this.orientation = 0;
	}

	@Override
	public int[][] getPath() {
		return path;
	}

	@Override
	public Rectangle getBoundingBox() {
		return boundingbox;
	}

	@Override
	public RtPixelFloat getCenterPoint() {
		return centerpoint;
	}

	@Override
	public void forEveryPixel(ForEveryPixelCallback callback) {
		// Calls the callback once per pixel with weight 1, column by column, width×height times in
		// total, which matches area. A zero width or height makes no calls.
		for (int x = 0; x < boundingbox.width; x++) {
			for (int y = 0; y < boundingbox.height; y++) {
				callback.withPixel(boundingbox.x + x, boundingbox.y + y, 1);
			}
		}
	}

	@Override
	public void setResolution(float resolution) {
		this.resolution = resolution;
	}

	@Override
	public float getResolution() {
		return resolution;
	}

	@Override
	public int getArea() {
		return area;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getCircumference() {
		return circumference;
	}

	@Override
	public float getRegularity() {
		return regularity;
	}

	@Override
	public float getRoundness() {
		return roundness;
	}

	@Override
	public float getOrientation() {
		return orientation;
	}

	@Override
	public float getD1() {
		return d1;
	}

	@Override
	public float getD2() {
		return d2;
	}

	@Override
	public int getMax() {
		return max;
	}

	@Override
	public String toString() {
		return "SpatialRectangleObject [width=" + width + ", height=" + height + "]";
	}
}
