package se.telsatia.breeze.common.util.shape;

/**
 * The main header of a shape file (.shp): the shape type of all records and the bounding box.
 */
public class ShpHeader {
	/**
	 * The bounds are read in the order x min, y min, x max, y max, as the constructor takes them.
	 */
	public final int shapeType;
	public final double xMin;
	public final double yMin;
	public final double xMax;
	public final double yMax;

	public ShpHeader(int shapeType, double xMin, double yMin, double xMax, double yMax) {
		this.shapeType = shapeType;
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}
}
