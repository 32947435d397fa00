/*
 * Finds objects in a count matrix and traces pixel outlines. Both identify methods first turn each
 * positive cell into a step distance to the background (calculateDistance). identifyAreas then
 * erodes by a threshold and flood-fills 8-connected regions. identifyBlobs instead seeds one
 * object per local maximum and grows the objects downward level by level, merging or discarding
 * objects that touch. Both write their labelling into the shared static idMatrix, which
 * getCleanedIdMatrix later reduces to the ids of a kept object list, so each identify call
 * overwrites the previous labels. followPixelBorder is independent: it walks the outline of a
 * pixel set and returns its corner points.
 */
package se.telsatia.map.dataimport.breeze.image.count;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.dataimport.image.Pixel;
import se.telsatia.map.datasetcontainer.matrix.MatrixInterface;

/**
 * This class implements several object identification algorithms.
 *
 *
 */
public class ObjectIdentificationHelper {

    /**
     * All eight neighbour offsets as {dx, dy}; the labels treat +y as N, so in the row/column
     * methods S is the row with index y-1.
     */
    private static int[][] cursor_maximum = {
            {1, 0},  // 0 E
            {1, 1},  // 1 NE
            {0, 1},  // 2 N
            {-1, 1},  // 3 NW
            {-1, 0},  // 4 W
            {-1, -1},  // 5 SW
            {0, -1},  // 6 S
            {1, -1}   // 7 SE
    };

    /**
     * Four axis steps in the cyclic order E, N, W, S that getDirection depends on; a lower index
     * is tried first, so from heading N the walk tries E first, and from heading E it tries S
     * first.
     */
    private static int[][] cursor_pixel = {
            {1, 0},  // E
            {0, 1},  // N
            {-1, 0},  // W
            {0, -1},  // S
    };

    /**
     * Neighbours already visited by a scan with rising row and column (left in the same row, and
     * three cells in the previous row), so the forward distance pass reads only values it has
     * already updated.
     */
    private static int[][] cursor_forward = {
            {-1, 0},  // W
            {-1, -1},  // SW
            {0, -1},  // S
            {1, -1},  // SE
    };

    /**
     * All eight neighbours for the backward pass; cells to the right and below are already updated
     * in that pass, the others still hold forward-pass values.
     */
    private static int[][] cursor_backwards = {
            {-1, 0},  // W
            {-1, -1},  // SW
            {0, -1},  // S
            {1, -1},  // SE
            {+1, 0}, // E
            {+1, 1}, // NE
            {0, +1}, //N
            {-1, 1}, // NW
    };

    /**
     * Traces the outline of the pixel set and returns its corner points in shifted coordinates,
     * with the start point both first and last. Every pixel must satisfy 0 <= x - xShift < xSize
     * and 0 <= y - yShift < yShize, or the grid write throws. An empty list yields the single
     * point (0, Integer.MAX_VALUE), because no step from that start is in range.
     */
    public static List<Pixel> followPixelBorder(List<Pixel> input_pixels, int xShift, int yShift, int xSize, int yShize) {

        int padding = 1;
        List<Pixel> pixels = new LinkedList<>();

        int lastDirWithContact = -1;
        int dirForward = 0;
        // One extra column and row, because each pixel also marks the grid point at +1.
        int width = xSize + padding;
        int height = yShize + padding;
        boolean[][] type = new boolean[width][height];

        int lowestX = 0;
        int lowestY = Integer.MAX_VALUE;

        // Each pixel sets its four corner points, so the grid holds corners: a single pixel
        // becomes a 2x2 block of true cells, and the walk goes around its edge.
        for (Pixel pixel : input_pixels) {
            type[pixel.x - xShift][pixel.y - yShift] = true;
            type[pixel.x - xShift + 1][pixel.y - yShift] = true;
            type[pixel.x - xShift][pixel.y - yShift + 1] = true;
            type[pixel.x - xShift + 1][pixel.y - yShift + 1] = true;

            // The start is the first listed pixel with the smallest shifted y (strict <, so later
            // ties are ignored); no marked point lies below it, so it is on the outline.
            if ((pixel.y - yShift) < lowestY) {
                lowestX = pixel.x - xShift;
                lowestY = pixel.y - yShift;
            }
        }

        int x = lowestX;
        int y = lowestY;
        boolean continueSearch;

        // Each step moves to the first marked neighbour in the try order. The walk ends back at
        // the start, or when no neighbour is marked.
        do {
            continueSearch = false;

            //select forward
            for (int i = 0; i < cursor_pixel.length; i++) {
                // Try order example: with dirForward 0 (E), i = 0..3 gives 3 (S), 0 (E), 1 (N), 2
                // (W).
                final int nextDir = getDirection(dirForward, i);
                int directionX = cursor_pixel[nextDir][0];
                int directionY = cursor_pixel[nextDir][1];

                int nextX = x + directionX;
                int nextY = y + directionY;

                //If next pixel is not in a pixel area
                if (nextX < 0 || nextY < 0 || nextX >= width || nextY >= height || !type[nextX][nextY]) {
                    //Look at next direction
                    continue;
                }
                //The next pixel is in the area
                continueSearch = true;
                // A point is recorded only when the heading changes, so straight runs shrink to
                // their corners; lastDirWithContact starting at -1 makes the start the first
                // recorded point.
                if (lastDirWithContact != nextDir) {
                    pixels.add(new Pixel(x, y));
                    dirForward = nextDir;
                    lastDirWithContact = nextDir;
                }
                x = nextX;
                y = nextY;
                break;
            }
        } while (continueSearch && (x != lowestX || y != lowestY));

        //Add last point
        pixels.add(new Pixel(lowestX, lowestY));

        return pixels;
    }

    /**
     * Maps the i-th try to a cursor_pixel index that starts one below the heading and wraps into
     * 0..3; for cursor and direction in 0..3 the raw value stays in -1..5, so one correction is
     * enough. Example: cursor 3, direction 3 gives 5, wrapped to 1.
     */
    private static int getDirection(int cursor, int direction) {
        direction = cursor + direction - 1;

        if (direction < 0) {
            direction += (cursor_pixel.length);
        } else if (direction >= (cursor_pixel.length)) {
            direction -= (cursor_pixel.length);
        }

        return direction;
    }



    /**
     * Prints the id matrix row by row under a level header, but only when printmatrix is set.
     */
    private static void printIdMatrix(int[][] idm, int level) {
        if (!printmatrix) {
            return;
        }
        System.out.println("#### " + level + " ####");
        for (int[] ints : idm) {
            for (int i = 0; i < ints.length; i++) {
                System.out.print(ints[i] + ", ");
            }
            System.out.println("");
        }

        System.out.println("");
    }

    /**
     * Debug switch for all conditional printing; nothing in this class assigns it, so it stays
     * false.
     */
    private static boolean printmatrix = false;

    public static void printMatrixIfDebug(MatrixInterface matrixInterface) {
        if (printmatrix) {
            printMatrix(matrixInterface);
        }
    }

    /**
     * Prints every value row by row, with getN rows of getK columns, formatted by NiceDataFormat.
     */
    public static void printMatrix(MatrixInterface matrixInterface) {
        for (int i = 0; i < matrixInterface.getN(); i++) {
            for (int j = 0; j < matrixInterface.getK(); j++) {

                final double value = matrixInterface.getValue(i, j);
                System.out.print(NiceDataFormat.toString(value, 4) + ", ");
            }
            System.out.println("");
        }
        System.out.println("");
    }

    /**
     * Draws X for positive values and a space otherwise.
     */
    public static void printMatrixBinary(MatrixInterface matrixInterface) {
        for (int i = 0; i < matrixInterface.getN(); i++) {
            for (int j = 0; j < matrixInterface.getK(); j++) {

                final double value = matrixInterface.getValue(i, j);
                System.out.print((value > 0) ? "X" : " ");
            }
            System.out.println("");
        }
        System.out.println("");
    }

    /**
     * Draws X for cells that are not missing and a space for missing ones, showing coverage rather
     * than values.
     */
    public static void printMatrixBinaryMissing(MatrixInterface matrixInterface) {
        for (int i = 0; i < matrixInterface.getN(); i++) {
            for (int j = 0; j < matrixInterface.getK(); j++) {

                final boolean missing = matrixInterface.isMissing(i, j);
                System.out.print((missing) ? " " : "X");
            }
            System.out.println("");
        }
        System.out.println("");
    }

    /**
     * Labels the 8-connected regions that stay positive after the distance transform and an
     * erosion by countThreshold. countMatrix is overwritten with the eroded distances, and
     * idMatrix is replaced. Regions smaller than minObjectSize are left out of the result and
     * cleared from idMatrix.
     */
    public static LinkedList<IdentifiedObject> identifyAreas(MatrixInterface countMatrix,  int countThreshold, int minObjectSize) {
        int n = countMatrix.getN();
        int k = countMatrix.getK();

        printMatrixIfDebug(countMatrix);

        // Counts become distances here, so countThreshold is measured in steps from the region
        // edge: with threshold 2, a cell at distance 3 keeps 1, while cells at distance 1 or 2
        // become 0.
        ObjectIdentificationHelper.calculateDistance(countMatrix, n, k);

        if (countThreshold > 0) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < k; j++) {
                    countMatrix.setValue(i, j, Math.max(0.0, countMatrix.getValue(i, j) - countThreshold));
                }
            }
        }
        printMatrixIfDebug(countMatrix);



        idMatrix = new int[n][k];
        LinkedList<IdentifiedObject> identifiedObjects = new LinkedList<>();

        LinkedList<IdentifiedObject> removeObjects = new LinkedList<>();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < k; x++) {
                double value = countMatrix.getValue(y, x);
                if (value > 0 && idMatrix[y][x] == 0) {
                    //New object
                    IdentifiedObject identifiedObject = new IdentifiedObject(identifiedObjects.size() + 1);
                    List<Pixel> region = new LinkedList<>();
                    region.add(identifiedObject.add(idMatrix, x, y, 1));
                    // Breadth-first flood fill. A neighbour is queued only while idMatrix holds 0
                    // for it, so add must mark the cell for the loop to end.
                    while (!region.isEmpty()) {
                        Pixel pixel = region.remove(0);

                        boolean setTouchBorder = pixel.x == 0 || pixel.y == 0 || pixel.x == k - 1 || pixel.y == n - 1;
                        if (setTouchBorder) {
                            identifiedObject.setTouchBorder(setTouchBorder);
                        }

                        for (int[] cursor : cursor_maximum) {
                            int nextY = pixel.y + cursor[1];
                            int nextX = pixel.x + cursor[0];

                            // min reads 0 outside the matrix, and the > 0 test short-circuits
                            // before idMatrix is indexed, so edge neighbours never go out of
                            // bounds.
                            double nextCount = min(countMatrix, nextY, nextX, n, k, Integer.MAX_VALUE);
                            if (nextCount > 0 && idMatrix[nextY][nextX] == 0) {
                                region.add(identifiedObject.add(idMatrix, nextX, nextY, (int) nextCount));
                            }
                        }
                    }
                    // Small regions are already written into idMatrix, so they are remembered here
                    // and cleared after the scan.
                    if (identifiedObject.getArea() >= minObjectSize) {
                        identifiedObjects.add(identifiedObject);
                    } else {
                        removeObjects.add(identifiedObject);
                    }
                }
            }
        }

        //Now clean up the ID matrix
        for (IdentifiedObject removeObject : removeObjects) {
            removeObject.clear(idMatrix);
        }

        return identifiedObjects;
    }

    /**
     * Same distance transform as identifyAreas but with no threshold; regions are then split at
     * distance maxima by identifyBlobsDistance. countMatrix is overwritten.
     */
    public static LinkedList<IdentifiedObject> identifyBlobs(MatrixInterface countMatrix, double mergeDistance, int minObjectSize) {
        int n = countMatrix.getN();
        int k = countMatrix.getK();

        printMatrixIfDebug(countMatrix);

        ObjectIdentificationHelper.calculateDistance(countMatrix, n, k);

        printMatrixIfDebug(countMatrix);

        return identifyBlobsDistance(countMatrix, mergeDistance, minObjectSize);
    }

    /**
     * Shared labelling written by the identify methods and read by getCleanedIdMatrix. Each call
     * replaces it, and identifyBlobsDistance leaves it null when it finds no maximum.
     */
    public static int[][] idMatrix;

    /**
     * Seeds one object at each local maximum, then grows all objects from the highest level down
     * to 1, so a cell joins only objects whose seed is at least as high. When growth reaches
     * another object's cell, the two are compared, and one may absorb the other depending on
     * mergeDistance. The input matrix gets 50.0 written at each kept object's center.
     */
    public static LinkedList<IdentifiedObject> identifyBlobsDistance(MatrixInterface matrixInterface, double mergeDistance, int minObjectSize) {
        int n = matrixInterface.getN();
        int k = matrixInterface.getK();
        //identify

        idMatrix = null;

        int maximumValue = 0;

        LinkedList<IdentifiedObject> foundObjects = new LinkedList<>();

        for (int y = 0; y < n; y++) {
            for (int x = 0; x < k; x++) {
                double pixelValue = matrixInterface.getValue(y, x);
                if (pixelValue > 0) {
                    // The maximum test uses the truncated value: a cell of 2.5 next to 2.3 counts
                    // as 2 < 2.3 and is not a maximum. Equal neighbours do not block, so every
                    // cell of a plateau becomes its own seed.
                    int curCount = (int) pixelValue;
                    //Evaluate maximum
                    boolean isMaximum = true;

                    for (int[] direction_maximum : cursor_maximum) {
                        int nextX = x + direction_maximum[0];
                        int nextY = y + direction_maximum[1];

                        final double nextValue = min(matrixInterface, nextY, nextX, n, k, Integer.MAX_VALUE);
                        if (curCount < nextValue) {
                            isMaximum = false;
                            break;
                        }
                    }

                    if (isMaximum) {
                        // Allocated lazily, so idMatrix stays null when nothing is found.
                        if (idMatrix == null) {
                            idMatrix = new int[n][k];
                        }
                        if (curCount > maximumValue) {
                            maximumValue = curCount;
                        }
                        foundObjects.add(new IdentifiedObject(foundObjects.size() + 1, idMatrix, curCount, x, y));
                    }
                }
            }
        }

        if (foundObjects.isEmpty()) {
            return foundObjects;
        }
        printIdMatrix(idMatrix, maximumValue + 1);

        List<Pixel> curLoopPixel = new LinkedList<>();

        // One pass per level; each seed enters the work list at the level equal to its maximum.
        for (int count = maximumValue; count > 0; count--) {

            List<Pixel> nextLoopPixel = new LinkedList<>();


            for (IdentifiedObject identifiedObject : foundObjects) {
                if (identifiedObject.getMax() == count) {
                    curLoopPixel.add(new Pixel(identifiedObject.getMaxPoint()));
                }
            }

            // Only pixels at the current level are expanded and removed; the others stay queued.
            for (Iterator<Pixel> iterator = curLoopPixel.iterator(); iterator.hasNext(); ) {
                Pixel pixel = iterator.next();
                if (pixel.z != count) {
                    continue;
                }
                iterator.remove();
                int curObjectId = idMatrix[pixel.y][pixel.x];

                IdentifiedObject curObject = getObjectFromId(foundObjects, curObjectId);

                for (int[] direction_maximum : ObjectIdentificationHelper.cursor_maximum) {
                    int nextY = pixel.y + direction_maximum[1];
                    int nextX = pixel.x + direction_maximum[0];

                    final double nextValue = min(matrixInterface, nextY, nextX, n, k, Integer.MAX_VALUE);

                    //If the next value is larger then current search level, do not continue here!
                    if ((nextValue <= 0.0) || nextValue > count) {
                        continue;
                    }

                    //If the next pixel is already marked with correct ID
                    if (idMatrix[nextY][nextX] == curObjectId) {
                        continue;
                    }

                    //If the next pixel is classified to another object
                    if (idMatrix[nextY][nextX] > 0) {
                        IdentifiedObject nextObject = getObjectFromId(foundObjects, idMatrix[nextY][nextX]);

                        //Check if current is max
                        //returns true if current object is the maximum and is not to be discarded. False if the input object is discarded
                        if (curObject.isMaximum(nextObject)) {
                            //Check if should merge
                            boolean discarObject = curObject.checkAndMergeObjects(idMatrix, nextObject, mergeDistance);
                            if (discarObject) {
                                foundObjects.remove(nextObject);
                            }
                        } else {
                            //returns false if current is discarded. Current this is the smaller object
                            boolean discarObject = nextObject.checkAndMergeObjects(idMatrix, curObject, mergeDistance);
                            if (discarObject) {
                                foundObjects.remove(curObject);
                                //Replace current obejct with next object
                                curObject = nextObject;
                                // The remaining neighbours of this pixel then grow the surviving
                                // object.
                                curObjectId = curObject.getId();
                            }
                        }
                    } else {
                        boolean setTouchBorder = nextX == 0 || nextY == 0 || nextX == k - 1 || nextY == n - 1;
                        if (setTouchBorder) {
                            curObject.setTouchBorder(setTouchBorder);
                        }

                        nextLoopPixel.add(curObject.add(idMatrix, nextX, nextY, (int) nextValue));
                    }
                }


            }
            printIdMatrix(idMatrix, count);
            // New cells are appended only after the pass, because adding to curLoopPixel while its
            // iterator runs would throw ConcurrentModificationException.
            curLoopPixel.addAll(nextLoopPixel);
        }
        // A minObjectSize of 0 or less keeps every object.
        if (minObjectSize > 0) {
            //Cleaning up
            for (Iterator<IdentifiedObject> iterator = foundObjects.iterator(); iterator.hasNext(); ) {
                IdentifiedObject identifiedObject = iterator.next();
                if (identifiedObject.getArea() < minObjectSize) {
                    identifiedObject.clear(idMatrix);
                    iterator.remove();
                }
            }

        }
        // Overwrites the distance value at each kept object's center with the marker 50.0.
        for (IdentifiedObject foundObject : foundObjects) {
            Pixel centerPoint = foundObject.getCenterPoint2();
            matrixInterface.setValue(centerPoint.y, centerPoint.x, 50.0);
        }

        return foundObjects;
    }

    /**
     * Replaces each positive cell by 1 plus its smallest neighbour value: first in a forward
     * raster pass over the visited neighbours, then in a backward pass over all eight. On a matrix
     * of zeros and positives, this gives the number of 8-connected steps to the nearest zero cell
     * or to outside the matrix. Example: a 3x3 positive block inside zeros becomes 1 on its ring
     * and 2 at its center, and any positive cell on the matrix edge ends as 1.
     */
    public static void calculateDistance(MatrixInterface countMatrix, int n, int k) {
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                double countCur = countMatrix.getValue(i, j);

                //Skip all 0 values
                if (!(countCur > 0)) {
                    continue;
                }
                // The start value exceeds any distance, so the first neighbour in range sets it; a
                // neighbour out of range forces 0.
                double minimum = Integer.MAX_VALUE;

                //Find the minimum in the forward direction
                for (int[] direction_forward : cursor_forward) {
                    minimum = min(countMatrix, i + direction_forward[1], j + direction_forward[0], n, k, minimum);
                }
                countMatrix.setValue(i, j, 1. + minimum);
            }
        }
        //Go backwards
        for (int i = n - 1; i >= 0; i--) {
            for (int j = k - 1; j >= 0; j--) {
                double countCur = countMatrix.getValue(i, j);

                if (!(countCur > 0)) {
                    continue;
                }
                //Otherwise, continue here
                double minimum = Integer.MAX_VALUE;
                for (int[] direction_forward : cursor_backwards) {
                    int nextX = j + direction_forward[0];
                    int nextY = i + direction_forward[1];

                    minimum = min(countMatrix, nextY, nextX, n, k, minimum);
                }

                countMatrix.setValue(i, j, 1. + minimum);
            }
        }
    }

    /**
     * Linear search by id; returns null when no listed object has that id, for example after an
     * object was removed.
     */
    private static IdentifiedObject getObjectFromId(List<IdentifiedObject> objects, int id) {
        for (IdentifiedObject object : objects) {
            if (object.getId() == id) {
                return object;
            }
        }
        return null;
    }

    /**
     * Returns the cell value when it is below current, else current. Outside the matrix it returns
     * 0 regardless of current, so the edge acts as zero background. With current
     * Integer.MAX_VALUE, it is a bounds-safe read; i is the row and j the column.
     */
    private static double min(MatrixInterface countMatrix, int i, int j, int n, int k, double current) {
        if ((i < 0 || j < 0 || i >= n || j >= k)) {
            return 0;
        }
        double v = countMatrix.getValue(i, j);
        if (v < current) {
            return v;
        }
        return current;
    }

    /**
     * Sorts degrees into 45-degree sectors: [22.5, 67.5) is NE, [67.5, 112.5) is N, and so on up
     * to [292.5, 337.5) SE. Anything else, including values below 22.5, from 337.5 up, negative
     * values or values past 360, gives E. A center above 0.95 overrides this with C. Example: 90
     * gives N and 350 gives E.
     */
    public static String toDirection(double degrees, double center) {
        if (center > 0.95) {
            return "C";
        }
        double offset = 22.5;
        String[] direction = new String[]{"NE", "N", "NW", "W", "SW", "S", "SE"};
        for (int i = 0; i < direction.length; i++) {
            if (degrees >= offset && degrees < offset + 45.0) {
                return direction[i];
            }
            offset += 45.0;
        }
        return "E";
    }

    /**
     * Zeroes each id in the shared idMatrix that no object in foundObjects carries, and returns
     * that same array rather than a copy. Requires an earlier identify call that left idMatrix
     * non-null with at least one row. Each cell scans the list, so cost grows with the number of
     * cells times the number of objects.
     */
    public static int[][] getCleanedIdMatrix(List<IdentifiedObject> foundObjects) {

        final int length = idMatrix.length;
        final int length1 = idMatrix[0].length;

        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length1; j++) {

                IdentifiedObject objectFromId = getObjectFromId(foundObjects, idMatrix[i][j]);
                if (objectFromId != null) {
                    idMatrix[i][j] = objectFromId.getId();
                } else {
                    idMatrix[i][j] = 0;
                }
            }
        }

        printIdMatrix(idMatrix, 1);

        return idMatrix;
    }

}
