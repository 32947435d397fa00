package se.telsatia.breeze.common.util.image;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lombok.Getter;

import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.util.IntHolder;

public class RtObjectIdentificationHelper {

    // Flag if debug matrix print should be used
    public static boolean printmatrix = false;
    // Offsets of all eight neighbours, used for local maximum search and flood filling
    private static final int[][] cursor_maximum = new int[][] {
        { 1, 0 },
        { 1, 1 },
        { 0, 1 },
        { -1, 1 },
        { -1, 0 },
        { -1, -1 },
        { 0, -1 },
        { 1, -1 }
    };
    // List for forward pass for distance transform
    private static final int[][] cursor_forward = new int[][] {
        { -1, 0 },
        { -1, -1 },
        { 0, -1 },
        { 1, -1 }
    };
    // List for backwards pass for distance transform
    private static final int[][] cursor_backwards = new int[][] {
        { -1, 0 },
        { -1, -1 },
        { 0, -1 },
        { 1, -1 },
        { 1, 0 },
        { 1, 1 },
        { 0, 1 },
        { -1, 1 }
    };

    /**
    * Prints the current state of the idMatrix with a specific label
    * @param idMatrix
    *            Matrix of ids
    * @param label
    *            Label for status of matrix.
    */
    private static void printIdMatrix(int[][] idMatrix, int label) {
        if (printmatrix) {
            int maxi = 0;
            for (int[] element : idMatrix) {
                for (int j = 0; j < element.length; j++) {
                    maxi = Math.max(maxi, element[j]);
                }
            }

            int count = String.valueOf(maxi).length();

            String format = "%0" + count + "d";
            System.out.println("#### " + label + " ####");
            for (int[] element : idMatrix) {
                for (int j = 0; j < element.length; j++) {
                    if (element[j] == 0) {
                        System.out.print(String.format("%" + count + "s", "") + ",");
                    } else {
                        System.out.print(String.format(format, element[j]) + ",");
                    }
                }
                System.out.println();
            }
            System.out.println();
        }
    }

    /**
     * Prints the segmentation matrix if printmatrix is set to true
     */
    public static void printMatrixIfDebug(SegmentationMatrix grid) {
        if (printmatrix) {
            grid.printWithPadding();
        }
    }

    /**
    * Identify areas in grid with the reduction parameter eroding and them perform grid search identifying each area using a List of
    * coordinates to avoid recursion.
    *
    * @param grid
    *            Grid containing value >0 for each pixel that should belong to an identification
    * @param eroding
    *            If > 0 it is subtracted from the distance transformed values, eroding the objects
    * @param minSize
    *            If lower than object will be disregarded
    * @param maxSize
    *            If larger than object will be disregarded
    * @return List of ROI objects found by scanning the grid looking for pixel >0 and expanding them.
    */
    public static RtIdentifiedObjectList identifyAreas(SegmentationMatrix grid, int eroding, int minSize, int maxSize) {
        printMatrixIfDebug(grid);

        // Overwrites grid in place with each pixel's distance to the nearest zero, so a pixel one
        // step from the background becomes 1.
        calculateDistance(grid);
        if (eroding > 0)
        {
            // Erosion subtracts from every distance and clamps at 0, so a pixel with distance 2
            // and eroding 3 leaves the object entirely.
            grid.forEachForwards((value, y, x) -> grid.setValue(y, x, Math.max(0, value - eroding)));
        }

        printMatrixIfDebug(grid);

        // Start scanning of array
        int[][] idMatrix = grid.getIdMatrix();
        IntHolder nextId = new IntHolder();

        RtIdentifiedObjectList identifiedObjects = new RtIdentifiedObjectList(idMatrix);

        // Loop all pixels in grid
        grid.forEachForwards((value, y, x) -> {
            // Only pixels with value > 0 can belong to an object
            if (value > 0) {
                // If pixel is not part of an identified object, creates a new object and floods it with all connected pixels
                // with value > 0
                if (idMatrix[y][x] == 0) {
                    // Ids start at 1 because 0 in idMatrix means unassigned; objects below minSize
                    // are dropped without being listed, and their pixels keep an id that no later
                    // object uses.
                    nextId.setValue(nextId.getValue() + 1);
                    RtIdentifiedObject object = new RtIdentifiedObject(nextId.getValue());
                    Queue<RtPixel3D> pixelDeque = new ArrayDeque<>();
                    // Add this pixel to object
                    pixelDeque.add(object.add(idMatrix, x, y, 1));

                    // Process neighbors
                    while (!pixelDeque.isEmpty()) {
                        RtPixel3D p = pixelDeque.poll();
                        // Loop all neighbors
                        for (int[] r : cursor_maximum) {
                            // Store the new x and y coordinate
                            int xx = p.y + r[1];
                            int yy = p.x + r[0];
                            // Find value of grid at this coordinate
                            int value_nb = grid.getValue(xx, yy);
                            // If value <=0 it is outside of grid and should not be considered, and it does not processed
                            // if already part of an object.
                            if (value_nb > 0 && idMatrix[xx][yy] == 0) {
                                pixelDeque.add(object.add(idMatrix, yy, xx, value_nb));
                            }
                        }
                    }

                    // Check the size of the identified object
                    if (object.getArea() >= minSize) {
                        // If the object has proper size, add it to the list of identified objects.
                        identifiedObjects.add(object);
                    }
                }
            }
        });
        identifiedObjects.checkMaxArea(maxSize);
        return identifiedObjects;
    }

    /**
    * Finds disk like areas across the grid by using distance transform and identifying everything > 0 as blobs. Objects that are
    * smaller than minsize area or larger than maxsize area will be disregarded.
    *
    * @param grid
    *            Grid indicating values to use.
    * @param threshold
    *            Breaking parameter determining connect patches of different objects.
    * @param eroding
    *            Eroding parameter before extracting objects
    * @param minSize
    *            Minimum size in pixels if identified object is lower it will not be considered
    * @param maxSize
    *            Maximum size of identified objects if larger it will not be considered
    * @return List of found objects.
    */
    public static RtIdentifiedObjectList identifyBlobs(SegmentationMatrix grid, double threshold, int eroding, int minSize, int maxSize) {

        printMatrixIfDebug(grid);

        calculateDistance(grid);

        if (eroding > 0)
        {
            grid.forEachForwards((value, y, x) -> grid.setValue(y, x, Math.max(0, value - eroding)));
        }

        printMatrixIfDebug(grid);

        return identifyBlobsDistance(grid, threshold, minSize, maxSize);
    }

    /**
    * Find mountains of values by searching for local maximum such that higher is correlated with properness of the fit.
    *
    * @param grid
    *            Data to analyse (must contain distance transform)
    * @param height_threshold
    *            Threshold deciding to merge or not
    * @return List with identified objects.
    */
    private static RtIdentifiedObjectList identifyBlobsDistance(SegmentationMatrix grid, double height_threshold, int minsize, int maxsize) {
        int[][] idMatrix = grid.getIdMatrix();
        IntHolder maxY = new IntHolder();

        RtIdentifiedObjectList identifiedObjects = new RtIdentifiedObjectList(idMatrix);

        // Loop all pixels in grid
        grid.forEachForwards((value, y, x) -> {
            // if value > 0 check to see if it is a maximum
            if (value > 0) {
                // Ties count as a maximum (only a strictly higher neighbour disqualifies), so a
                // flat plateau yields one seed per plateau pixel, which the merge step can join
                // later.
                boolean isMaximum = true;
                for (int[] r : cursor_maximum) {
                    // Store the new x and y coordinate
                    int yCord = y + r[1];
                    int xCord = x + r[0];
                    // Find value of neighbor pixel
                    int value_nb = grid.getValue(yCord, xCord);
                    // If candidate value is lower than neighbor it is not a local maximum
                    if (value < value_nb) {
                        isMaximum = false;
                        break;
                    }
                }
                // If a maximum create a object with the pixel as seed.
                if (isMaximum) {
                    if (maxY.getValue() < value) {
                        maxY.setValue(value);
                    }
                    // Seeds are registered in the hash so the flooding below can look up an object
                    // by the id it finds in idMatrix.
                    identifiedObjects.addWithHash(new RtIdentifiedObject(identifiedObjects.size() + 1, idMatrix, value, x, y));
                }
            }
        });

        // Grow the objects if there are any seeds, otherwise only the size checks are applied.
        if (!identifiedObjects.isEmpty()) {
            printIdMatrix(idMatrix, maxY.getValue() + 1);
            // Create a list that can be evolved and be populated with the different objects
            List<RtPixel3D> currentObjects = new LinkedList<>();
            // Iterate all possible displacements from max displacement found to 0.
            for (int displacement = maxY.getValue(); displacement > 0; displacement--) {

                List<RtPixel3D> newObjects = new LinkedList<>();
                for (RtIdentifiedObject obj : identifiedObjects) {
                    // Seeds whose peak equals the current level join the front only now, so a
                    // lower peak starts growing after taller objects have already spread down to
                    // its height.
                    if (obj.getMax() == displacement) {
                        currentObjects.add(new RtPixel3D(obj.getMaxPoint()));
                    }
                }
                // Fill into the objects
                for (RtPixel3D currentObject : currentObjects) {
                    // Only front pixels whose value equals the current level expand; lower ones
                    // are skipped and dropped when the front is cleared, so frontier growth stops
                    // once it steps down a level.
                    if (currentObject.z != displacement) {
                        continue;
                    }
                    int id = idMatrix[currentObject.y][currentObject.x];
                    // Using the id get the object
                    RtIdentifiedObject currentObj = identifiedObjects.getObjectFromHash(id);
                    // Loop all neighbors
                    for (int[] r : cursor_maximum) {
                        // Calculate x and y coordinates of offset type
                        int xx = currentObject.y + r[1];
                        int yy = currentObject.x + r[0];
                        // Get calculated value of neighbor
                        int value_nb = grid.getValue(xx, yy);
                        // Only evaluate points with value > 0 (part of actual data grid), if value >displacement the pixel is
                        // above current evaluated displacement and independent of ordering will not be part of object.
                        // if already part of an object (id > 0 in nb) and if objects are same (id == id in nb)
                        if (value_nb > 0 && value_nb <= displacement && idMatrix[xx][yy] != id) {
                            // If point to be added is already part of another object, merge the objects. By adding it to a cluster
                            // that object will be lower than previous one. This assumption is that lower values will have more
                            // merging. Hence potential breaking pattern.
                            if (idMatrix[xx][yy] > 0) {
                                RtIdentifiedObject newObj = identifiedObjects.getObjectFromHash(idMatrix[xx][yy]);
                                // The higher object absorbs the lower one when
                                // checkAndMergeObjects accepts height_threshold; when it refuses,
                                // both stay separate and the touching pixel keeps its owner.
                                if (currentObj.isHigher(newObj)) {
                                    if (currentObj.checkAndMergeObjects(idMatrix, newObj, height_threshold)) {
                                        identifiedObjects.removeWithHash(newObj);
                                    }
                                } else {
                                    if (newObj.checkAndMergeObjects(idMatrix, currentObj, height_threshold)) {
                                        identifiedObjects.removeWithHash(currentObj);
                                        // After a merge the current pixel belongs to the surviving
                                        // object, so later neighbours are compared against its id.
                                        currentObj = newObj;
                                        id = currentObj.getId();
                                    }
                                }
                            } else {
                                // Convert to 3D point offset type and add to object
                                RtPixel3D p = currentObj.add(idMatrix, yy, xx, value_nb);
                                newObjects.add(p);
                            }
                        }
                    }
                }
                // The new front holds only pixels added at this level; the old front is discarded,
                // not carried over.
                currentObjects.clear();
                printIdMatrix(idMatrix, displacement);
                currentObjects.addAll(newObjects);
            }
        }

        // Both checks run after merging, because merged areas are only final then; a size of 0 or
        // less disables the check.
        identifiedObjects.checkMinArea(minsize);
        identifiedObjects.checkMaxArea(maxsize);
        return identifiedObjects;
    }

    /**
    * Calculate distance transform by first scanning forwards and taking min(neighbors) + 1; followed by a second scan backwards
    * taking min(neighbors) + 1
    *
    * @param grid
    *            Pixels to update
    */
    public static void calculateDistance(SegmentationMatrix grid) {

        // Scan forwards for neighbours
        grid.forEachForwards((value, y, x) -> {
            if (value > 0) {
                // Out-of-grid and background neighbours must read as 0 from getValue for the
                // transform to count distance to the edge; a pixel with only background forward
                // neighbours gets 1.
                int lowest = Integer.MAX_VALUE;
                for (int[] r : cursor_forward) {
                    lowest = Math.min(grid.getValue(y + r[1], x + r[0]), lowest);
                }
                // The forward pass reads only neighbours above or left, already updated in this
                // scan, giving a partial city-block-like distance.
                grid.setValue(y, x, lowest + 1);
            }
        });

        // Scan backwards for neighbours
        grid.forEachBackwards((value, y, x) -> {
            if (value > 0) {
                int lowest = Integer.MAX_VALUE;
                for (int[] r : cursor_backwards) {
                    // The backward pass also reads all eight neighbours, including those not yet
                    // revisited, and its plus one never lowers a pixel below 1.
                    lowest = Math.min(grid.getValue(y + r[1], x + r[0]), lowest);
                }
                grid.setValue(y, x, lowest + 1);
            }
        });
    }

    public static class RtIdentifiedObjectList implements Iterable<RtIdentifiedObject> {

        /**
         * The same array the grid hands out, so ids written by objects are visible through this
         * list.
         */
        public int[][] idMatrix;
        @Getter
        private final List<RtIdentifiedObject> list = new LinkedList<>();
        private final HashMap<Integer, RtIdentifiedObject> indexHashMap = new HashMap<>();

        public RtIdentifiedObjectList(int[][] idMatrix) {
            this.idMatrix = idMatrix;
        }

        public final int size() {
            return list.size();
        }

        public final void add(RtIdentifiedObject object) {
            list.add(object);
        }

        public final void addWithHash(RtIdentifiedObject object) {
            add(object);
            indexHashMap.put(object.getId(), object);
        }

        public final RtIdentifiedObject get(int i) {
            return list.get(i);
        }

        public final boolean isEmpty() {
            return list.isEmpty();
        }

        /**
         * Removes from both the list and the hash; using plain remove(int) would leave a stale
         * hash entry.
         */
        public final void removeWithHash(RtIdentifiedObject object) {
            list.remove(object);
            indexHashMap.remove(object.getId());
        }

        public final void remove(int i) {
            list.remove(i);
        }

        public final RtIdentifiedObject getObjectFromHash(int id) {
            return indexHashMap.get(id);
        }

        /**
         * A minsize of 0 or less disables the filter.
         */
        public void checkMinArea(int minsize) {
            if (minsize > 0) {
                Iterator<RtIdentifiedObject> iterator = iterator();
                while (iterator.hasNext()) {
                    RtIdentifiedObject obj = iterator.next();
                    if (obj.getArea() < minsize) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * A maxSize of 0 or less disables the filter, so identifyAreas with maxSize 0 keeps every
         * object.
         */
        public void checkMaxArea(int maxSize) {
            if (maxSize > 0) {

                for (Iterator<RtIdentifiedObject> objIt = iterator(); objIt.hasNext();) {
                    RtIdentifiedObject obj = objIt.next();
                    if (obj.getArea() > maxSize) {
                        objIt.remove();
                    }
                }
            }
        }

        @Override
        public Iterator<RtIdentifiedObject> iterator() {
            return list.iterator();
        }

    }

}
