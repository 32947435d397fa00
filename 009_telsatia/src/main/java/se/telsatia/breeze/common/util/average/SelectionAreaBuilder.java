package se.telsatia.breeze.common.util.average;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.stream.IntStream;

/**
 * Builds the selection shape from a boolean pixel mask, in parallel across rows.
 * Each row that has set pixels emits a {@link Path2D#append(Shape, boolean)}-form
 * horizontal run of adjacent rectangles; the per-row {@link Area}s are then
 * combined via a reduce.
 */
public final class SelectionAreaBuilder {

	private SelectionAreaBuilder() {}

	/**
	 * @param pixels Row-major mask of dimensions {@code imageWidth × imageHeight}.
	 *               Frame-coordinate convention — pixel {@code (x, y)} is at
	 *               {@code pixels[y * imageWidth + x]}.
	 */
	public static Shape buildShape(boolean[] pixels, int imageWidth, int imageHeight) {
		// A null or empty mask gives an empty path. A mask shorter than imageWidth × imageHeight
		// would overflow the array index.
		if (pixels == null || pixels.length == 0) {
			return new Path2D.Double();
		}
		// Fully parallel: one row -> one Area -> reduce.
		return IntStream.range(0, imageHeight)
			.parallel()
			.mapToObj(y -> buildRowArea(pixels, y, imageWidth))
			.filter(area -> area != null)
			.reduce((a, b) -> {
				a.add(b);
				return a;
			})
			.orElse(new Area());
	}

	/// Builds an [Area] from a single row: each run of consecutive set pixels becomes
	/// one [Rectangle2D], appended to a single [Path2D.Double] without connecting
	/// segments. Returns null when the row has no set pixels.
	private static Area buildRowArea(boolean[] pixels, int y, int imageWidth) {
		int rowOffset = y * imageWidth;
		Path2D.Double rowPath = null;
		boolean inRun = false;
		int runStart = -1;
		for (int x = 0; x < imageWidth; x++) {
			if (pixels[rowOffset + x]) {
				if (!inRun) {
					inRun = true;
					runStart = x;
				}
			} else if (inRun) {
				if (rowPath == null) {
					rowPath = new Path2D.Double();
				}
				rowPath.append(new Rectangle2D.Double(runStart, y, x - runStart, 1), false);
				inRun = false;
			}
		}
		// Closes a run that reaches the right edge of the row, where no unset pixel ends it.
		// Example: width 5 with a run starting at 3 gives a rectangle of width 2.
		if (inRun) {
			if (rowPath == null) {
				rowPath = new Path2D.Double();
			}
			rowPath.append(new Rectangle2D.Double(runStart, y, imageWidth - runStart, 1), false);
		}
		return rowPath == null ? null : new Area(rowPath);
	}
}
