package se.telsatia.breeze.common.util.shape;

/**
 * One point of a shape, in the coordinates of the shape file.
 */
public class PointZ {
	/**
	 * Both coordinates are final, so a point never changes once made.
	 */
	public final double x;
	public final double y;

	public PointZ(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
