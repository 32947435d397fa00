package se.telsatia.map.dataimport.image;

import se.telsatia.map.common.error.ErrorHandler;

/**
 * Holds cartesian coordinates of a single file cell.
 */
public class Pixel implements Cloneable {

	public int x;
	public int y;
	public int z;

	public Pixel() {
	}

	public Pixel(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Pixel(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Pixel(Pixel p) {
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
		return null;
	}

	/**
	 * Matches on all three coordinates; hashCode is derived from the same coordinates.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Pixel) {
			Pixel p = (Pixel) obj;
			return (p.x == x && p.y == y && p.z == z);
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		return 31 * (31 * x + y) + z;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + z;
	}
}
