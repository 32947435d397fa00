/*
 * Splits an inclusive rectangle into a grid of gridColumns by gridRows cells and passes each
 * cell's inclusive bounds with its row and column to a callback, row by row.
 */
package se.telsatia.breeze.util.raw;

public final class GenericGridTiler {

    @FunctionalInterface
    public interface RectAction {
        void apply(int minX, int minY, int maxX, int maxY,
                   int rowIndex, int colIndex);
    }

    public static void split(int roiMinX, int roiMinY,
                             int roiMaxX, int roiMaxY,
                             int gridColumns, int gridRows,
                             RectAction action) {
        // All arguments are checked before any callback runs, so an invalid call emits no cells.
        if (action == null) {
            throw new IllegalArgumentException("action must not be null");
        }
        if (gridColumns <= 0 || gridRows <= 0) {
            throw new IllegalArgumentException("gridCols/gridRows must be >= 1");
        }
        if (roiMinX > roiMaxX || roiMinY > roiMaxY) {
            throw new IllegalArgumentException("Invalid ROI bounds.");
        }

        // Inclusive spans: bounds 0 to 9 give a width of 10.
        final int W = roiMaxX - roiMinX + 1;
        final int H = roiMaxY - roiMinY + 1;

        // local boundaries along X and Y
        int[] xBounds = new int[gridColumns + 1];
        int[] yBounds = new int[gridRows + 1];
        for (int c = 0; c <= gridColumns; ++c) {
            // Boundaries are c * W / gridColumns rounded down, with the product done in long so it
            // cannot overflow int; W = 10 with 3 columns gives 0, 3, 6, 10, so with roiMinX 0 the
            // cells span 0-3, 3-6 and 6-9.
            xBounds[c] = (int) ((long) c * (long) W / gridColumns);
        }
        for (int r = 0; r <= gridRows; ++r) {
            yBounds[r] = (int) ((long) r * (long) H / gridRows);
        }

        // emit grid cells with global (ROI) coordinates
        for (int r = 0; r < gridRows; ++r) {
            for (int c = 0; c < gridColumns; ++c) {
                int cellMinX = roiMinX + xBounds[c];
                // The last cell is clamped to the inclusive ROI edge.
                int cellMaxX = Math.min(roiMinX + xBounds[c + 1], roiMaxX);
                int cellMinY = roiMinY + yBounds[r];
                int cellMaxY = Math.min(roiMinY + yBounds[r + 1], roiMaxY);

                action.apply(cellMinX, cellMinY, cellMaxX, cellMaxY, r, c);
            }
        }
    }
}
