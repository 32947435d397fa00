package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtPixelFloat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

/**
 * Distribution and balance
 * <p>
 * To calculate distribution and balance metrics for a sample
 */
public abstract class DistributionBalanceAngleCalculator {
    /**
     * Max radius from center point or area
     */
    public enum DistType {
        /**
         * Max length from the center point of the sample
         */
        MaxDist,

        /**
         * Radius based on area (same as circle with same size as the sample)
         */
        Radius
    }

    /**
     * Degree range
     */
    public enum DegreeType {
        /**
         * Degrees starting with North as 0 degree in a clockwise direction
         */
        Compass("N", "NE", "E", "SE", "S", "SW", "W", "NW"),

        /**
         * Degrees starting with East as 0 degree in a counter-clockwise direction
         */
        Degree("E", "NE", "N", "NW", "W", "SW", "S", "SE");

        /**
         * Direction texts starting with 0 degree, each covering 45 degree
         */
        private final String[] directions;

        DegreeType(final String... directions) {
            this.directions = directions;
        }

        /**
         * Directions
         *
         * @return Directions (degree/45f)
         */
        public String[] getDirections() {
            return directions;
        }
    }

    /**
     * Get a normalized (0-1) value from a certain position
     *
     * @param y Row position
     * @param x Column position
     * @return Normalized (0-1) value
     */
    protected abstract float getNormalizedValue(int y, int x);

    /**
     * Prepare for processing (object is already fixed/rotated)
     *
     * @param progress BreezeProgress
     * @param sample   {@link BasicSample}
     * @param frames   Frames without spatial restriction
     * @param object   Object
     */
    protected abstract void prepare(BreezeProgress progress, BasicSample sample,
                                    RtFrameStackList frames, RtSpatialObject object);

    /**
     * Calculate distribution, balance and angle for a sample
     *
     * @param progress BreezeProgress
     * @param sample   {@link BasicSample}
     * @param frames   Frames without spatial restriction
     * @param object   Object
     * @param grid     Grid in y and x/rows and columns
     * @param distType radius type used to calculate balance metrics
     * @return float[]{distribution, balance, angle} Distribution (0-1), balance (0-1) and angle (0-360 degree starting with North as 0 degree)
     */
    public float[] calculate(BreezeProgress progress, BasicSample sample, RtFrameStackList frames,
                             RtSpatialObject object, int[] grid, DistType distType) {
        // The bounding box gives the grid origin; the pixel loops use absolute coordinates and
        // calculate() subtracts it again.
        final Rectangle boundingBox = object.getBoundingBox();
        final int gridY = grid[0];
        final int gridX = grid[1];
        final float[] distribution = new float[2];
        float totalValue = 0;
        // Runs before any getNormalizedValue call, so a subclass can load its per-pixel values
        // first.
        prepare(progress, sample, frames, object);
        // Copied because the center point is moved into bounding-box coordinates below and the
        // object must keep its own.
        RtPixelFloat sampleCenterPoint = object.getCenterPoint().copy();
        sampleCenterPoint.x -= boundingBox.x;
        sampleCenterPoint.y -= boundingBox.y;
        float maxDistSquare = 0;
        // grid is {rows, columns}; gridY and gridX must be at least 1, or splitLength yields no
        // buckets and the distribution average becomes 0/0.
        final List<GridBucket> buckets = createGridBuckets(boundingBox, gridY, gridX);
        // Each pixel is offered to every bucket and lands in the one whose half-open range holds
        // it, so the cost grows with pixels times buckets.
        object.forEveryPixel((x, y, currentProgress) -> {
            for (GridBucket bucket : buckets) {
                bucket.addPixelIfWithinBounds(x, y);
            }
        });
        for (GridBucket bucket : buckets) {
            // Buckets add their value-weighted coordinates into the shared distribution array,
            // which is divided by the grand total afterwards.
            bucket.calculate(distribution, sampleCenterPoint, boundingBox);
            maxDistSquare = Math.max(bucket.getMaxDistSquare(), maxDistSquare);
            totalValue += bucket.getTotalValue();
        }
        // When every value is 0 the division is skipped and the weighted point stays (0,0), the
        // bounding-box corner.
        if (totalValue > 0) {
            distribution[0] /= totalValue;
            distribution[1] /= totalValue;
        }
        // MaxDist uses the farthest pixel center; Radius uses a circle of equal area, e.g. area
        // 314 gives radius 10.
        final float radius = distType.equals(DistType.MaxDist) ? (float) Math.sqrt(maxDistSquare) : (float) Math.sqrt(object.getArea() / Math.PI);
        // Both the weighted point and the center are in bounding-box coordinates, so these deltas
        // point from the geometric center to the value-weighted center.
        final float deltaX = distribution[0] - sampleCenterPoint.x;
        final float deltaY = distribution[1] - sampleCenterPoint.y;
        // With radius 0 (no pixels, or zero area) this divides by zero; a zero delta then gives
        // NaN.
        final float balance = calculateBalance(deltaX, deltaY, radius);
        return new float[]{
                calculateDistribution(buckets),
                balance,
                calculateAngle(balance, deltaX, deltaY, DegreeType.Compass)
        };
    }

    /**
     * Distribution (0-1) where a lower value represent a more spread out sample and a 1
     * a perfect homogeneous area
     *
     * @param buckets Buckets with average values calculated
     * @return Distribution (0-1)
     */
    private static float calculateDistribution(final List<GridBucket> buckets) {
        // Empty buckets still count here with an average of 0, which pulls the mean down and marks
        // uneven coverage.
        final int total = buckets.size();
        double avgBucket = 0;
        double maxBucket = 0;
        boolean first = true;
        for (GridBucket bucket : buckets) {
            final double avg = bucket.getAverageValue();
            if (first) {
                first = false;
                maxBucket = avg;
            } else if (avg > maxBucket) {
                maxBucket = avg;
            }
            avgBucket += avg - 0.;
        }
        // Mean over buckets divided by the largest one, e.g. averages 0.2, 0.4 and 0.6 give 0.4 /
        // 0.6 = 0.67.
        avgBucket /= total;
        // When all averages are 0 the result is 1, treated as a perfectly even sample, and the 0/0
        // is avoided.
        if (avgBucket <= 0) return 1f;
        return (float) (avgBucket / (maxBucket - 0.));
    }

    /**
     * Balance (0-1) 1 : Perfect balance at center point
     *
     * @param distanceX X
     * @param distanceY Y
     * @param radius    Radius
     * @return Balance (0-1) based on distance
     */
    private static float calculateBalance(final float distanceX, final float distanceY,
                                          final float radius) {
        // The result is 1 at the center and 0 at the radius, and goes negative when the weighted
        // center lies beyond the radius.
        return (float) (1. - Math.sqrt(distanceX * distanceX + distanceY * distanceY) / radius);
    }

    /**
     * Calculate angle based on balance and distance deltas
     *
     * @param balance   Balance (0-1)
     * @param deltaX    X
     * @param deltaY    Y
     * @param degreeType Degree type
     * @return Degree (0-360), 360 if perfectly balanced
     */
    private static float calculateAngle(final float balance, final double deltaX, final double deltaY, DegreeType degreeType) {
        // 360 is the "centered" marker that toDirection turns into "C"; an exact float compare, so
        // a balance just under 1 still gets an angle.
        if (balance == 1) return 360;
        // Image y grows downward, so it is negated to make positive angles counter-clockwise from
        // East.
        float angle = (float) Math.toDegrees(Math.atan2(-deltaY, deltaX));
        if (degreeType.equals(DegreeType.Compass)) {
            // Turns a counter-clockwise angle from East into a clockwise bearing from North, e.g.
            // 0° East becomes 90.
            angle = 90 - angle;
        }
        if (angle < 0) angle += 360;
        return angle;
    }

    /**
     * Format a direction (0-360) to a strings with degrees and label, ex 180° S
     *
     * @param angle Angle (0-360)
     * @return String with degree and corresponding label
     */
    public static String formatDirection(final float angle) {
        final StringBuilder sb = new StringBuilder();
        // The centered value 360 is shown as the direction label only, with no degree number.
        if (angle < 360) {
            sb.append((int) angle).append("°").append(" ");
        }
        sb.append(toDirection(angle, DegreeType.Compass));
        return sb.toString();
    }

    /**
     * Convert degree to direction string
     *
     * @param degree     Degree (0-360), 360 means center
     * @param degreeType Degree type
     * @return Direction string (ex N, S etc)
     */
    public static String toDirection(final float degree, DegreeType degreeType) {
        if (degree == 360) return "C";
        // Each name covers 45° centered on its angle, so index 0 covers [337.5, 22.5) and is the
        // fallback after the loop.
        double previous = 22.5;
        final String[] names = degreeType.getDirections();
        for (int i = 1; i < names.length; i++) {
            if (degree >= previous && degree < previous + 45) {
                return names[i];
            }
            previous += 45;
        }
        return names[0];
    }

    /**
     * Create grid and corresponding buckets based on bounding box and grid
     *
     * @param boundingBox Bounding box
     * @param gridY       Number of rows in grid
     * @param gridX       Number of columns in grid
     * @return List of buckets
     */
    private List<GridBucket> createGridBuckets(final Rectangle boundingBox, final int gridY,
                                               final int gridX) {
        // splitH holds the column slices (x) and splitV the row slices (y); buckets are built row
        // by row.
        final int[][] splitH = splitLength(boundingBox.x, boundingBox.width, gridX);
        final int[][] splitV = splitLength(boundingBox.y, boundingBox.height, gridY);
        final List<GridBucket> buckets = new ArrayList<>();
        for (int[] h : splitV) {
            for (int[] w : splitH) {
                buckets.add(new GridBucket(w[1], h[1], w[0], h[0]));
            }
        }
        return buckets;
    }

    /**
     * Split length into distinctive starting points and lengths based on length and split number
     *
     * @param start      Starting point
     * @param totalWidth Total length/width
     * @param split      Number of splits needed
     * @return 0: point, 1: length
     */
    public int[][] splitLength(final int start, final int totalWidth, final int split) {
        final int[][] lengthStarts = new int[split][2];
        // The starts follow the exact fractional width and each bucket ends where the next one
        // starts, the last one at the end of the box. For example, width 10 split 3 gives
        // starts 0, 3, 6 and widths 3, 3, 4.
        final double exactWidth = totalWidth / (double) split;
        double sum = 0;
        for (int i = 0; i < split; i++) {
            lengthStarts[i][0] = ((int) sum) + start;
            sum += exactWidth;
            lengthStarts[i][1] = (i == split - 1 ? totalWidth : (int) sum) + start - lengthStarts[i][0];
        }
        return lengthStarts;
    }

    /**
     * A grid bucket, representing an area in a sample
     */
    private class GridBucket {
        /**
         * Starting position for columns (X)
         */
        private final int xStart;

        /**
         * Ending position for columns (X)
         */
        private final int xEnd;

        /**
         * Starting position for rows (Y)
         */
        private final int yStart;

        /**
         * Ending position for rows (Y)
         */
        private final int yEnd;
        private final List<Pixel2D> pixels;
        private float totalValue;
        private float averageValue;
        private double maxDistSquare;

        /**
         * Create a grid based on width/height and starting positions
         *
         * @param width  Width/Length
         * @param height Height/Width
         * @param xStart Starting point in X
         * @param yStart Starting point in Y
         */
        public GridBucket(final int width, final int height, final int xStart, final int yStart) {
            this.pixels = new ArrayList<>();
            this.xStart = xStart;
            xEnd = this.xStart + width;
            this.yStart = yStart;
            yEnd = this.yStart + height;
        }

        /**
         * Must run exactly once after all pixels are added, because totals accumulate into fields
         * and into the shared array. Pixel centers are offset by 0.5 inside the box.
         */
        public void calculate(final float[] distribution, final RtPixelFloat sampleCenterPoint, final Rectangle boundingBox) {
            if (!pixels.isEmpty()) {
                for (Pixel2D pixel : pixels) {
                    final float value = getNormalizedValue(pixel.y, pixel.x);
                    totalValue += value;
                    final double panelX = pixel.x - boundingBox.x + 0.5;
                    final double panelY = pixel.y - boundingBox.y + 0.5;
                    distribution[0] += panelX * value;
                    distribution[1] += panelY * value;
                    final double dX = panelX - sampleCenterPoint.x;
                    final double dY = panelY - sampleCenterPoint.y;
                    final double distanceSq = dX * dX + dY * dY;
                    maxDistSquare = Math.max(distanceSq, maxDistSquare);
                }
                // Left at 0 for an empty bucket, which the distribution metric then counts as a
                // zero bucket.
                averageValue = totalValue / pixels.size();
            }
        }

        /**
         * Total value or All area (pixels) summed up
         *
         * @return Total value
         */
        public float getTotalValue() {
            return totalValue;
        }

        /**
         * Average value of the bucket
         *
         * @return Average value (0-1)
         */
        public float getAverageValue() {
            return averageValue;
        }

        /**
         * Get maximum squared distance from the center point at sample level (relative to bounding box position)
         *
         * @return Max squared distance
         */
        public float getMaxDistSquare() {
            return (float) maxDistSquare;
        }

        /**
         * Add a pixel at a certain position (x-y)
         *
         * @param x X (absolute position - not relative to bounding box)
         * @param y Y (absolute position - not relative to bounding box)
         */
        public void addPixelIfWithinBounds(final int x, final int y) {
            // Bucket end exclusive
            if (within(x, xStart, xEnd) && within(y, yStart, yEnd)) {
                this.pixels.add(new Pixel2D(x, y));
            }
        }

        /**
         * True if current value is within value1 and value2 (excluding end)
         *
         * @param currentValue Value to evaluate
         * @param value1       Start value
         * @param value2       End value
         * @return True if within
         */
        private boolean within(final int currentValue, final int value1, final int value2) {
            return currentValue >= value1 && currentValue < value2;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(xStart).append("-").append(xEnd).append(",").append(yStart).append("-").append(yEnd).append("] ")
                    .append(getAverageValue());
            return sb.toString();
        }

        /**
         * Pixel (2D)
         */
        public class Pixel2D implements Cloneable {
            /**
             * (x,y)
             */
            public int x;

            /**
             * (x,y)
             */
            public int y;

            public Pixel2D(final int x, final int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return x + "," + y;
            }
        }
    }
}
