/*
 * Computes the upper hull of points ordered by X. It walks forward from the first point and
 * repeatedly jumps to the last later point that lies on or above the line from the current vertex,
 * so collinear ties move to the farther point.
 */
package se.telsatia.map.datasetcontainer.transform.cr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConvexHull {

	public static class Point {
		public Point(int i, float f) {
			X = i;
			Y = f;
		}

		public int X;
		public float Y;

		@Override
		public String toString() {
			return X + " " + Y + " ";
		}
	}

	public static List<Point> compute(List<Point> points) {
		if (points == null || points.isEmpty())
			return Collections.emptyList();

		if (points.size() == 1)
			return new ArrayList<>(points);

		List<Point> hull = new ArrayList<>();
		Point endPoint = points.get(0);
		int iHighest = 0;
		do {
			hull.add(endPoint);
			if (iHighest == points.size() - 1)
				return hull;
			Point highestPoint = points.get(iHighest);
			// highestPoint starts equal to endPoint, so Ccw is 0 for the first candidate; each
			// pass therefore advances at least one index, and the walk ends once the last point is
			// reached.
			for (int j = iHighest + 1; j < points.size(); j++) {
				if (Ccw(endPoint, highestPoint, points.get(j)) >= 0) {
					iHighest = j;
					highestPoint = points.get(j);
				}
			}
			if (highestPoint.X < endPoint.X)
				break;
			endPoint = highestPoint;
		} while (true);
		return hull;
	}

	private static float Ccw(Point a, Point b, Point c) {
		// Three points are a counter-clockwise turn if result > 0,
		// clockwise if result < 0, and collinear if result = 0.
		return Math.signum((b.X - a.X) * (c.Y - a.Y) - (c.X - a.X) * (b.Y - a.Y));
	}
}
