/*
 * Removes the continuum from each column of a matrix in place. Row values from leftOffset up to
 * rows minus rightOffset become hull points, ConvexHull.compute gives the hull, and each value is
 * divided by the straight line between consecutive hull points. Rows outside that range are left
 * unchanged.
 */
package se.telsatia.breeze.backend.realtime.module;

import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.map.datasetcontainer.transform.cr.ConvexHull;

public class ContinuumRemovalRtModule implements RtModule {

	private final int leftOffset;
	private final int rightOffset;

	public ContinuumRemovalRtModule(final int leftCutOffset,final int rightCutOffset) {
		this.leftOffset = leftCutOffset;
		this.rightOffset = rightCutOffset;
	}

	@Override
	public void apply(FloatMatrix m, int wlIndex) {
		if(m == null || m.columns == 0) {
			return;
		}
		int stopIdx = m.rows-rightOffset;
		// At least two points are needed for a hull segment.
		if((stopIdx-leftOffset) < 2) {
			return;
		}
		for(int col = 0; col < m.columns; col++) {
			ArrayList<ConvexHull.Point> points = new ArrayList<ConvexHull.Point>(stopIdx-leftOffset);
			for(int row = leftOffset; row < stopIdx;row++) {
				points.add(new ConvexHull.Point(row, m.get(row,col)));
			}
			List<ConvexHull.Point> cr = ConvexHull.compute(points);

			if(cr == null || cr.size() < 2) {
				continue;
			}
			
			for(int i = 1; i< cr.size(); i++) {
				final ConvexHull.Point p1 = cr.get(i-1);
				final ConvexHull.Point p2 = cr.get(i);

				final int x1 = p1.X;
				final int x2 = p2.X;

				if(x2 == x1) {
					continue;
				}
				final float b1 = p1.Y;
				final float b2 = p2.Y;
				// Line through the two hull points; for example, points (2, 0.4) and (6, 0.8) give
				// k 0.1 and m1 0.2, so row 4 is divided by 0.6.
				final float k = (b2-b1)/(x2-x1);
				final float m1 = b1-k*x1;
				for(int x = x1; x < x2; x++) {
					final float y = k*x+m1;
					// A zero line height sets the value to 1 instead of dividing by zero.
					if(y == 0) {
						m.put(x, col, 1);
					} else {
						m.put(x, col, m.get(x, col)/y);
					}
				}
			}
			// Each segment loop stops before its end x, so the last row of the range is set to 1
			// here.
			m.put(stopIdx-1,col,1);
		}
	}

	@Override
	public String toString() {
		return "ContinuumRemoval";
	}



}
