/*
 * Stands in for the t-SNE library's matrix printing helper com.jujutsu.utils.MatrixOps (not served
 * by any registry).
 */
package com.jujutsu.utils;

public class MatrixOps {

    private MatrixOps() {
    }

    /**
     * Text of the first maxRows rows and maxCols columns of the matrix, the values of a row parted
     * by the delimiter, one row a line; "..." marks rows or columns left out.
     */
    public static String doubleArrayToPrintString(double[][] matrix, String delimiter, int maxRows, int maxCols) {
        StringBuilder text = new StringBuilder();
        int rows = Math.min(matrix.length, maxRows);
        for (int i = 0; i < rows; i++) {
            int cols = Math.min(matrix[i].length, maxCols);
            for (int j = 0; j < cols; j++) {
                if (j > 0) {
                    text.append(delimiter);
                }
                text.append(matrix[i][j]);
            }
            if (cols < matrix[i].length) {
                text.append(delimiter).append("...");
            }
            text.append('\n');
        }
        if (rows < matrix.length) {
            text.append("...\n");
        }
        return text.toString();
    }
}
