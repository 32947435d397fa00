/*
 * Holds an integer grid, such as object labels, surrounded by a one-cell zero border so neighbour
 * lookups at the edge need no bounds checks. Public row and column indices are unpadded: getValue
 * and setValue add one, and the iteration methods visit only the interior and pass unpadded
 * coordinates to a callback. A second same-sized id matrix is allocated and zeroed alongside, and
 * is only handed out here. Matrices can be built from a comma-separated file, a shape rasterized
 * through SampleImageMask, or a 2D array, and saved back in the same comma-separated form.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;

public class SegmentationMatrix {
    private final int[][] data;
    private final int[][] idMatrix;
    /**
     * Padded sizes currently in use, which may be smaller than the arrays after resize.
     */
    private int rowsPadding, columnsPadding;

    public SegmentationMatrix(int rows, int columns) {
        // Allocates two extra rows and two extra columns for the zero border, matching resize.
        rowsPadding = rows + 2;
        columnsPadding = columns + 2;
        data = new int[rowsPadding][columnsPadding];
        idMatrix = new int[rowsPadding][columnsPadding];
    }

    /**
     * The arrays keep their allocated size, so rows and columns must not exceed the constructor's;
     * the loops zero just the padded region for the new size, border included.
     */
    public void resize(int rows, int columns) {
        rowsPadding = rows + 2;
        columnsPadding = columns + 2;
        for (int y = 0; y < rowsPadding; y++) {
            for (int x = 0; x < columnsPadding; x++) {
                data[y][x] = 0;
                idMatrix[y][x] = 0;
            }
        }
    }

    public final int getValue(int row, int column) {
        return data[row + 1][column + 1];
    }

    public final void setValue(int row, int column, int val) {
        data[row + 1][column + 1] = val;
    }

    public final int[][] getIdMatrix() {
        return idMatrix;
    }

    public final void forEachForwards(ValueCallback valueCallback) {
        // Exclusive upper bounds skip the bottom and right border; for example 3 rows and 4
        // columns give padded 5 by 6, so rows 1 to 3 and columns 1 to 4 are visited and reported
        // as 0 to 2 and 0 to 3.
        int rowsWithValues = rowsPadding - 1;
        int columnsWithValues = columnsPadding - 1;
        for (int row = 1; row < rowsWithValues; row++) {
            int ix = row - 1;
            for (int column = 1; column < columnsWithValues; column++) {
                valueCallback.onValue(data[row][column], ix, column - 1);
            }
        }
    }

    public final void forEachBackwards(ValueCallback valueCallback) {
        // Same interior as forEachForwards in reverse order, from the bottom right cell to the top
        // left.
        for (int row = rowsPadding - 2; row >= 1; row--) {
            int ix = row - 1;
            for (int column = columnsPadding - 2; column >= 1; column--) {
                valueCallback.onValue(data[row][column], ix, column - 1);
            }
        }
    }

    public final boolean forEachForwardsContains(ValueBoolCallback valueCallback) {
        int rowsWithValues = rowsPadding - 1;
        int columnsWithValues = columnsPadding - 1;
        for (int row = 1; row < rowsWithValues; row++) {
            int ix = row - 1;
            for (int column = 1; column < columnsWithValues; column++) {
                // Stops at the first cell whose callback returns true; false means no cell
                // matched, which also holds for a matrix with no interior cells.
                if (valueCallback.onValue(data[row][column], ix, column - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void printMatrix() {
        System.out.println();
        for (int y = 1; y < rowsPadding - 2; y++) {
            System.out.print("new int[] {");
            for (int x = 1; x < columnsPadding - 2; x++) {
                if (x > 1) {
                    System.out.print(",");
                }
                System.out.print(RtDataFormat.toString(data[y][x]));
            }
            System.out.println("},");
        }
    }

    /**
     * Prints every cell including the zero border, one row per line with no separators.
     */
    public void printWithPadding() {
        System.out.println();
        for (int y = 0; y < rowsPadding; y++) {
            for (int x = 0; x < columnsPadding; x++) {
                System.out.print(RtDataFormat.toString(data[y][x]));
            }
            System.out.println();
        }
    }

    public interface ValueCallback {
        void onValue(int value, int row, int column);
    }

    public interface ValueBoolCallback {
        boolean onValue(int value, int row, int column);
    }

    public void save(File file) {
        // Writes only interior cells, one comma-separated line per row, the form createFromFile
        // reads back; any failure is rethrown as RuntimeException.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            int rowsWithValues = rowsPadding - 1;
            int columnsWithValues = columnsPadding - 1;
            for (int row = 1; row < rowsWithValues; row++) {
                for (int column = 1; column < columnsWithValues; column++) {
                    if (column > 1) {
                        writer.write(",");
                    }
                    writer.write(RtDataFormat.toString(data[row][column]));
                }
                writer.newLine();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static SegmentationMatrix createFromFile(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader breader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = breader.readLine()) != null) {
                lines.add(line);
            }
        }
        // The column count comes from the first line; an empty file has no first line and get(0)
        // throws IndexOutOfBoundsException.
        String[] pieces = lines.get(0).split(",");
        SegmentationMatrix matrix = new SegmentationMatrix(lines.size(), pieces.length);
        for (int row = 0; row < lines.size(); row++) {
            pieces = lines.get(row).split(",");
            for (int column = 0; column < pieces.length; column++) {
                matrix.setValue(row, column, RtDataFormat.toNumberInt(pieces[column]));
            }
        }
        return matrix;
    }

    public static SegmentationMatrix createFromShape(Shape shape) {
        // The rectangle starts at the origin and is one pixel larger than the shape's bounds in
        // each direction, so a shape at (0,0) of width 9 gives 10 mask columns; cells inside the
        // shape become 1 and the rest 0.
        Rectangle bounds = new Rectangle(0, 0, shape.getBounds().width + 1, shape.getBounds().height + 1);
        SampleImageMask mask = new SampleImageMask(shape, bounds);
        SegmentationMatrix segMatrix = new SegmentationMatrix(bounds.height, bounds.width);
        // Walks the mask in the same row-major order it stores pixels, so one running index stands
        // in for row * width + column.
        int index = 0;
        for (int row = 0; row < bounds.height; row++) {
            for (int column = 0; column < bounds.width; column++) {
                segMatrix.setValue(row, column, mask.hasData(index) ? 1 : 0);
                index++;
            }
        }
        return segMatrix;
    }

    public static SegmentationMatrix createFromData(int[][] data) {
        // The size comes from the first row, so data must have at least one row.
        SegmentationMatrix matrix = new SegmentationMatrix(data.length, data[0].length);
        for (int row = 0; row < data.length; row++) {
            for (int column = 0; column < data[row].length; column++) {
                matrix.setValue(row, column, data[row][column]);
            }
        }
        return matrix;
    }
}
