/*
 * Counts a layer's points into a 100×100×100 grid, indexed [y][x][z], spanning the layer's x, y
 * and z ranges, and answers density queries by interpolating between cells. getXYZ scales a point
 * into grid units and stores them in shared scratch fields. addValue and getDensityAt each call it
 * first, then index the grid from those fields.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

/**
 * Calculates and stores the density field of a 3d-plot
 */
public class DensityField3D extends AbstractDensityField {
	/**
	 * Cells per axis; 100 gives one million int counters.
	 */
	private static final int RESOLUTION = 100;
	private final int[][][] densities = new int[RESOLUTION][RESOLUTION][RESOLUTION];
	private final double xMin;
	private final double yMin;
	private final double zMin;
	private final double xAbs;
	private final double yAbs;
	private final double zAbs;
	private double currentX;
	private double currentY;
	private double currentZ;

	/**
	 * Constructor
	 * 
	 * @param base
	 */
	public DensityField3D(final AbstractAxisLayer base) {
		final double[] xminmax = base.getMinmax(0);
		final double[] yminmax = base.getMinmax(1);
		final double[] zminmax = base.getMinmax(2);
		// Taking the smaller of each pair lets getMinmax return its bounds in either order.
		xMin = Math.min(xminmax[0], xminmax[1]);
		yMin = Math.min(yminmax[0], yminmax[1]);
		zMin = Math.min(zminmax[0], zminmax[1]);
		// Stored as reciprocals of each range so getXYZ can multiply instead of divide.
		xAbs = 1d / Math.abs(xminmax[0] - xminmax[1]);
		yAbs = 1d / Math.abs(yminmax[0] - yminmax[1]);
		zAbs = 1d / Math.abs(zminmax[0] - zminmax[1]);
		// Get density per node
		addFromLayer(base);
	}

	@Override
	public void addValue(final ZoneLeaf leaf) {
		if (leaf.isMissing()) {
			return;
		}
		getXYZ(leaf);
		// Truncation picks the lower cell. The point is counted in that cell and in its +1
		// neighbours along y, x and z, up to eight cells, and neighbours past index 99 are
		// skipped. maxDensity tracks the highest count in any single cell.
		final int sy = (int) currentY;
		final int sx = (int) currentX;
		final int sz = (int) currentZ;
		densities[sy][sx][sz]++;
		if (densities[sy][sx][sz] > maxDensity) {
			maxDensity = densities[sy][sx][sz];
		}
		if (sy < densities.length - 1) {
			densities[sy + 1][sx][sz]++;
			if (densities[sy + 1][sx][sz] > maxDensity) {
				maxDensity = densities[sy + 1][sx][sz];
			}
		}
		if (sy < densities.length - 1 && sx < densities[0].length - 1) {
			densities[sy + 1][sx + 1][sz]++;
			if (densities[sy + 1][sx + 1][sz] > maxDensity) {
				maxDensity = densities[sy + 1][sx + 1][sz];
			}
		}
		if (sx < densities[0].length - 1) {
			densities[sy][sx + 1][sz]++;
			if (densities[sy][sx + 1][sz] > maxDensity) {
				maxDensity = densities[sy][sx + 1][sz];
			}
		}
		if (sz < densities[0][0].length - 1) {
			densities[sy][sx][sz + 1]++;
			if (densities[sy][sx][sz + 1] > maxDensity) {
				maxDensity = densities[sy][sx][sz + 1];
			}
			if (sy < densities.length - 1) {
				densities[sy + 1][sx][sz + 1]++;
				if (densities[sy + 1][sx][sz + 1] > maxDensity) {
					maxDensity = densities[sy + 1][sx][sz + 1];
				}
			}
			if (sy < densities.length - 1 && sx < densities[0].length - 1) {
				densities[sy + 1][sx + 1][sz + 1]++;
				if (densities[sy + 1][sx + 1][sz + 1] > maxDensity) {
					maxDensity = densities[sy + 1][sx + 1][sz + 1];
				}
			}
			if (sx < densities[0].length - 1) {
				densities[sy][sx + 1][sz + 1]++;
				if (densities[sy][sx + 1][sz + 1] > maxDensity) {
					maxDensity = densities[sy][sx + 1][sz + 1];
				}
			}
		}
	}

	@Override
	public double getDensityAt(final ZoneLeaf pt) {
		if (pt.isMissing()) {
			return 0;
		}
		getXYZ(pt);
		final int fy = (int) currentY;
		final int fx = (int) currentX;
		final int fz = (int) currentZ;
		// The fractions give trilinear weights: with currentY = 10.25, row 10 gets weight 0.75 and
		// row 11 gets 0.25. The literal 99 equals RESOLUTION - 1; a cell index of 99 means the
		// clamped value is exactly 99.0, so its fraction is 0 and skipping the neighbour loses
		// nothing.
		final double fx0 = currentY - fy;
		final double fx1 = currentX - fx;
		final double fx2 = currentZ - fz;
		double d = (1 - fx0) * (1 - fx1) * (1 - fx2) * densities[fy][fx][fz];
		if (fy < 99) {
			d += fx0 * (1 - fx1) * (1 - fx2) * densities[fy + 1][fx][fz];
		}
		if (fy < 99 && fx < 99) {
			d += fx0 * fx1 * (1 - fx2) * densities[fy + 1][fx + 1][fz];
		}
		if (fx < 99) {
			d += (1 - fx0) * fx1 * (1 - fx2) * densities[fy][fx + 1][fz];
		}
		if (fz < 99) {
			d += (1 - fx0) * (1 - fx1) * fx2 * densities[fy][fx][fz + 1];
			if (fy < 99) {
				d += fx0 * (1 - fx1) * fx2 * densities[fy + 1][fx][fz + 1];
			}
			if (fy < 99 && fx < 99) {
				d += fx0 * fx1 * fx2 * densities[fy + 1][fx + 1][fz + 1];
			}
			if (fx < 99) {
				d += (1 - fx0) * fx1 * fx2 * densities[fy][fx + 1][fz + 1];
			}
		}
		return d;
	}

	private void getXYZ(final ZoneLeaf pt) {
		// Maps each value to grid units 0..99: with xMin 0, range 10 and value 5, 99 × 5 × 0.1 =
		// 49.5, which is cell 49 with fraction 0.5.
		currentX = (RESOLUTION - 1) * (pt.getValue((byte) 0) - xMin)
				* xAbs;
		currentY = (RESOLUTION - 1) * (pt.getValue((byte) 1) - yMin)
				* yAbs;
		currentZ = (RESOLUTION - 1) * (pt.getValue((byte) 2) - zMin)
				* zAbs;
		// Clamping keeps out-of-range values on the edge cells so the array indices stay in
		// bounds.
		currentX = Math.max(0, Math.min(currentX, RESOLUTION - 1));
		currentY = Math.max(0, Math.min(currentY, RESOLUTION - 1));
		currentZ = Math.max(0, Math.min(currentZ, RESOLUTION - 1));
	}
}
