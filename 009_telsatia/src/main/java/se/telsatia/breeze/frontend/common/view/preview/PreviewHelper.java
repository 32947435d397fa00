/*
 * Geometry helpers for previews built on java.awt shapes. They compute polygon area, pull out
 * rounded border points for each subpath, split a shape into one Area per subpath, and clip a
 * region to the union of sample outlines.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.plot.spectral.SpectralPlotHelper;

public class PreviewHelper extends SpectralPlotHelper {

    // Shoelace formula over the flattened outline
    public static double computeArea(Shape shape) {
        // Flattening with tolerance 0.5 turns curves into straight segments, so only move, line
        // and close segments reach the switch.
        PathIterator iterator = shape.getPathIterator(null, 0.5);
        double[] coords = new double[6];
        double x1 = 0;
        double y1 = 0;
        double x0 = 0;
        double y0 = 0;
        double area = 0;
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO: {
                    // Keeps the start of the subpath so that the close segment can add the edge
                    // back to it.
                    x0 = x1 = coords[0];
                    y0 = y1 = coords[1];
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    double x2 = coords[0];
                    double y2 = coords[1];
                    // Example for the unit square (0,0)→(1,0)→(1,1)→(0,1) followed by close: the
                    // terms are 0, 1, 1 and 0, which sum to 2 and give an area of 1.
                    area += x1 * y2 - x2 * y1;
                    x1 = x2;
                    y1 = y2;
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    area += x1 * y0 - x0 * y1;
                    x1 = x0;
                    y1 = y0;
                    break;
                }
            }
            iterator.next();
        }
        // Taking the absolute value makes the result the same for clockwise and counter-clockwise
        // outlines.
        return Math.abs(area) / 2.0;
    }

    public static List<int[][]> getShapeBorderPointsArray(Shape shape) {
        List<int[][]> retv = new ArrayList<>();
        // Gives one int[n][2] array per subpath, where each row holds {x, y}.
        for (Shape area : decomposeShape(shape)) {
            List<Point> points = getShapeBorderPoints(area);
            int[][] polyPoints = new int[points.size()][2];
            for (int i = 0; i < points.size(); ++i) {
                Point point = points.get(i);
                polyPoints[i][0] = point.x;
                polyPoints[i][1] = point.y;
            }
            retv.add(polyPoints);
        }
        return retv;
    }

    public static List<Point> getShapeBorderPoints(Shape shape) {
        List<Point> retv = new ArrayList<>();
        PathIterator iterator = shape.getPathIterator(null, 0.5);
        double[] coords = new double[6];
        while (!iterator.isDone()) {
            int segment = iterator.currentSegment(coords);
            // Coordinates are rounded with Math.round, so 2.5 becomes 3; close segments add no
            // point.
            Point point = new Point((int) Math.round(coords[0]), (int) Math.round(coords[1]));
            if (segment == PathIterator.SEG_MOVETO || segment == PathIterator.SEG_LINETO) {
                retv.add(point);
            }
            iterator.next();
        }
        return retv;
    }

    public static Shape clipToSamples(List<Sample> parents, Shape roi) {
        Shape clip = null;
        // Returns null, not the roi, when the roi or the parent list is null or the list is empty.
        if (roi != null && parents != null && !parents.isEmpty()) {
            Area a = new Area();
            for (Sample parent : parents) {
                Shape parentShape = parent.getOrCreateGeneralPath();
                if (parentShape != null) {
                    // Builds the union of the sample outlines and skips samples without a path; if
                    // none has one, the intersection below is empty.
                    a.add(new Area(parentShape));
                }
            }
            clip = new Area(roi);
            ((Area) clip).intersect(a);
        }
        return clip;
    }

    public static List<Shape> decomposeShape(Shape shape) {
        List<Shape> shapes = new ArrayList<>();
        // No flattening here, so quadratic and cubic curves keep their form in the pieces.
        PathIterator iterator = shape.getPathIterator(null);
        GeneralPath s = null;
        float[] coords = new float[6];
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    // Each move starts a new subpath and stores the one before it as an Area,
                    // which treats an open outline as closed. Segments that come before the first
                    // move are dropped.
                    if (s != null)
                        shapes.add(new Area(s));
                    s = new GeneralPath();
                    s.moveTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    if (s != null)
                        s.lineTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    if (s != null)
                        s.quadTo(coords[0], coords[1],
                                coords[2], coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    if (s != null)
                        s.curveTo(coords[0], coords[1],
                                coords[2], coords[3],
                                coords[4], coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    if (s != null)
                        s.closePath();
                    break;
            }
            iterator.next();
        }
        // Stores the last subpath; a shape with no segments gives an empty list.
        if (s != null)
            shapes.add(new Area(s));
        return shapes;
    }

}
