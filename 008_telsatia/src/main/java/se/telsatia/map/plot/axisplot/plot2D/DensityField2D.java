/*
 * Counts how ZoneLeaf values from two axes fall into a 100 by 100 grid and reads back a smoothed
 * density. Each leaf's first and second values are scaled by the layer's axis ranges to cell
 * coordinates. addValue increments that cell and its right, upper and diagonal neighbours while
 * raising maxDensity, and getDensityAt blends the same four cells bilinearly before convertValue.
 * getXY writes the shared currentX and currentY, so each caller reads them right after calling it.
 */
package se.telsatia.map.plot.axisplot.plot2D;

import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

public class DensityField2D extends AbstractDensityField {
	private final static int RESOLUTION = 100;
	private final int[] densities = new int[RESOLUTION * RESOLUTION];
	private final double xMin;
	private final double xAbs;
	private final double yMin;
	private final double yAbs;
	private double currentX;
	private double currentY;

	public DensityField2D(AbstractAxisLayer layer) {
		double[] minmax = layer.getMinmax(0);
		double[] minmax2 = layer.getMinmax(1);
		xMin = Math.min(minmax[0], minmax[1]);
		yMin = Math.min(minmax2[0], minmax2[1]);
		// Reciprocal of the axis span, so getXY multiplies instead of dividing.
		xAbs = 1 / Math.abs(minmax[0] - minmax[1]);
		yAbs = 1 / Math.abs(minmax2[0] - minmax2[1]);
		addFromLayer(layer);
	}

	@Override
	public void addValue(ZoneLeaf leaf) {
		if (leaf.isMissing())
			return;
		getXY(leaf);
		int Y = (int) currentY;
		int X = (int) currentX;
		// Cells are stored row by row at index Y * 100 + X.
		densities[Y * RESOLUTION + X]++;
		int densityH = densities[Y * RESOLUTION + X];
		if (densityH > maxDensity)
			maxDensity = densityH;
		// Neighbours past cell 99 are skipped, so points on the top or right edge add to fewer
		// cells.
		if (Y < 99) {
			densities[(Y + 1) * RESOLUTION + X]++;
			densityH = densities[(Y + 1) * RESOLUTION + X];
			if (densityH > maxDensity)
				maxDensity = densityH;
		}
		if (Y < 99 && X < 99) {
			densities[(Y + 1) * RESOLUTION + X + 1]++;
			densityH = densities[(Y + 1) * RESOLUTION + X + 1];
			if (densityH > maxDensity)
				maxDensity = densityH;
		}
		if (X < 99) {
			densities[Y * RESOLUTION + X + 1]++;
			densityH = densities[Y * RESOLUTION + X + 1];
			if (densityH > maxDensity)
				maxDensity = densityH;
		}
	}

	@Override
	public double getDensityAt(ZoneLeaf leaf) {
		if (leaf.isMissing())
			return 0;
		getXY(leaf);
		int Y = (int) currentY;
		int X = (int) currentX;

		// bilinear interpolation between the four surrounding cells
		double yPart = currentY - Y;
		// Example: currentX 49.5 gives X 49 and xPart 0.5, so columns 49 and 50 each get half the
		// weight.
		double xPart = currentX - X;
		double density = 0;
		density += (1 - yPart) * (1 - xPart) * densities[Y * RESOLUTION + X];
		if (Y < 99)
			density += yPart * (1 - xPart) * densities[(Y + 1) * RESOLUTION + X];
		if (Y < 99 && X < 99)
			density += yPart * xPart * densities[(Y + 1) * RESOLUTION + X + 1];
		if (X < 99)
			density += (1 - yPart) * xPart * densities[Y * RESOLUTION + X + 1];
		return convertValue(density);
	}

	private void getXY(ZoneLeaf leaf) {
		currentX = (RESOLUTION - 1) * (leaf.getValue((byte) 0) - xMin) * xAbs;
		currentY = (RESOLUTION - 1) * (leaf.getValue((byte) 1) - yMin) * yAbs;
		// Clamping keeps values outside the layer range in the edge cells. Example: an x range of
		// 0 to 10 and a value of 5 give 99 * 5 * 0.1 = 49.5.
		currentX = Math.max(0, Math.min(currentX, 99));
		currentY = Math.max(0, Math.min(currentY, 99));
	}

}
