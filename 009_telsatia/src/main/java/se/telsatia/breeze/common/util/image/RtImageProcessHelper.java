package se.telsatia.breeze.common.util.image;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

import se.telsatia.breeze.common.util.type.RtThreader;

/**
 * Filter being used before detection to remove values from plain data.
 */
public class RtImageProcessHelper {

    public static final byte MIN = 0;
    public static final byte MAX = 1;
    public static final byte AVERAGE = 2;
    public static final byte MEDIAN = 3;
    public static final byte DERIVATE = 4;
    public static final byte THRESHOLD = 5;
    public static final byte ERODE = 6;
    public static final byte DILATE = 7;
    public static final byte REMOVE_BORDER = 9;

    private static final int[][] kernel_maximum = new int[][]{
            {1, 0},
            {1, 1},
            {0, 1},
            {-1, 1},
            {-1, 0},
            {-1, -1},
            {0, -1},
            {1, -1}
    };

    /**
     * Convolute a image src with a average kernel and size k (k * k). The
     * result will be stored in dest. Missing pixels are set to 0.
     *
     * @param src
     * @param dest
     * @param k
     * @return
     */
    public static RtMatrixInterface processImageAverageKernel(final RtMatrixInterface src, final RtMatrixInterface dest, final int k) {

        // For odd k the window is centred; for even k it reaches one further in the positive
        // direction.
        final int diff = k / 2;
        final int height = src.getN();
        final int width = src.getK();

        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                for (int i = begin; i < end; i++) {
                    for (int j = 0; j < width; j++) {
                        int count = 0;
                        double avg = 0;
                        // A missing centre pixel skips the window, leaving count 0 so the output
                        // is 0.
                        if (!src.isMissing(i, j)) {
                            for (int x = 0; x < k; x++) {
                                for (int y = 0; y < k; y++) {
                                    int dX = j + x - diff;
                                    int dY = i + y - diff;
                                    // check if kernel is  outside the border and continue as nothing would happend.
                                    if (dX < 0 || dX >= width || dY < 0 || dY >= height) {
                                        continue;
                                    }
                                    double val = src.getValue(dY, dX);
                                    if (src.isMissing(dY, dX)) {
                                        continue;
                                    }
                                    avg += val;
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            dest.setValue(i, j, avg / count);
                        } else {
                            dest.setValue(i, j, 0);
                        }
                    }
                }
            }
        }.execute(height);
        return dest;
    }

    /**
     * Convolute a image src with a median kernel and size k (k * k). The result
     * will be stored in dest. Missing pixels are set to 0.
     *
     * @param src
     * @param dest
     * @param k
     * @return
     */
    public static RtMatrixInterface processImageMedianKernel(final RtMatrixInterface src, final RtMatrixInterface dest, final int k) {

        final int diff = k / 2;
        final int arraySize = k * k;
        final int height = src.getN();
        final int width = src.getK();

        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                double[] a = new double[arraySize];

                for (int i = begin; i < end; i++) {
                    for (int j = 0; j < width; j++) {
                        int count = 0;
                        if (!src.isMissing(i, j)) {
                            for (int x = 0; x < k; x++) {
                                for (int y = 0; y < k; y++) {
                                    int dX = j + x - diff;
                                    int dY = i + y - diff;
                                    // check if kernel is  outside the border and continue as nothing would happend.
                                    if (dX < 0 || dX >= width || dY < 0 || dY >= height) {
                                        continue;
                                    }
                                    double val = src.getValue(dY, dX);
                                    if (src.isMissing(dY, dX)) {
                                        continue;
                                    }
                                    a[count] = val;
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            // Sorts only the filled part; for an even count the upper middle value
                            // is taken, e.g. count 4 picks index 2.
                            Arrays.sort(a, 0, count);
                            dest.setValue(i, j, a[count / 2]);
                        } else {
                            dest.setValue(i, j, 0);
                        }
                    }
                }
            }
        }.execute(height);
        return dest;
    }

    /**
     * Convolute a image src with a derivate kernel of the given size k (k * k).
     * The result will be stored in dest. Missing pixels are set to 0.
     *
     * @param src
     * @param dest
     * @param k
     * @return
     */
    public static RtMatrixInterface processImageDerivateKernel(final RtMatrixInterface src, final RtMatrixInterface dest, final int k) {

        final int diff = k / 2;
        final int height = src.getN();
        final int width = src.getK();

        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                for (int i = begin; i < end; i++) {
                    for (int j = 0; j < width; j++) {
                        // Starts at 0, so only drops from the centre to a neighbour count; the
                        // centre compares with itself giving 0.
                        double maxValue = 0;
                        int count = 0;
                        if (!src.isMissing(i, j)) {
                            double old = src.getValue(i, j);
                            for (int x = 0; x < k; x++) {
                                for (int y = 0; y < k; y++) {
                                    int dX = j + x - diff;
                                    int dY = i + y - diff;
                                    // check if kernel is  outside the border and continue as nothing would happend.
                                    if (dX < 0 || dX >= width || dY < 0 || dY >= height) {
                                        continue;
                                    }
                                    double val = src.getValue(dY, dX);
                                    if (src.isMissing(dY, dX)) {
                                        continue;
                                    }
                                    maxValue = Math.max(maxValue, (old - val));
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            dest.setValue(i, j, Math.max(0, maxValue));
                        } else {
                            dest.setValue(i, j, 0);
                        }
                    }
                }
            }
        }.execute(height);
        return dest;
    }

    /**
     * Set all non-missing values greater than k to 1 and all others to 0.
     *
     * @param src
     * @param dest
     * @param k
     * @return
     */
    public static RtMatrixInterface processThreshold(final RtMatrixInterface src, final RtMatrixInterface dest, final double k) {
        final int height = src.getN();
        final int width = src.getK();

        new RtThreader() {

            @Override
            protected void doOp(boolean parallel, int begin, int end) {
                for (int i = begin; i < end; i++) {
                    for (int j = 0; j < width; j++) {
                        double val = src.getValue(i, j);
                        if (!src.isMissing(i, j) && val > k) {
                            dest.setValue(i, j, 1);
                        } else {
                            dest.setValue(i, j, 0);
                        }
                    }
                }
            }
        }.execute(height);
        return dest;
    }

    /**
     * Fills areas of zero pixels with 1 when fewer than 50 of their neighbour
     * checks hit the border or a missing pixel.
     *
     * @param image
     */
    public static void fillMatrix(RtMatrixInterface image) {
        int height = image.getN();
        int width = image.getK();
        // Indexed [x][y], unlike the image which is [row][column].
        boolean[][] proceeded = new boolean[width][height];
        ArrayList<Point> toProceed = new ArrayList<>();

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (!proceeded[j][i] && image.getValue(i, j) == 0 && !image.isMissing(i, j)) {
                    toProceed.clear();
                    toProceed.add(new Point(j, i));
                    int toTransit = 0;
                    for (int p = 0; p < toProceed.size(); p++) {
                        Point c = toProceed.get(p);
                        // A point can be queued more than once before it is processed; duplicates
                        // are skipped here.
                        if (proceeded[c.x][c.y]) {
                            continue;
                        }
                        proceeded[c.x][c.y] = true;
                        // Steps by 2 through kernel_maximum, so only the four edge neighbours are
                        // visited, not diagonals.
                        for (int i1 = 0; i1 < kernel_maximum.length; i1 += 2) {
                            int dX = c.x + kernel_maximum[i1][0];
                            int dY = c.y + kernel_maximum[i1][1];
                            // Max and min value of kernel is not inside the section.
                            if (dX < 0 || dX >= width || dY < 0 || dY >= height || image.isMissing(dY, dX)) {
                                toTransit++;
                            } else if (!proceeded[dX][dY] && image.getValue(dY, dX) == 0) {
                                toProceed.add(new Point(dX, dY));
                            }
                        }
                    }
                    // Regions whose boundary touches the border or missing pixels fewer than 50
                    // times are filled with 1.
                    if (toTransit < 50.0) {
                        for (Point p : toProceed) {
                            image.setValue(p.y, p.x, 1);
                        }
                    }
                }
            }
        }
    }

}
