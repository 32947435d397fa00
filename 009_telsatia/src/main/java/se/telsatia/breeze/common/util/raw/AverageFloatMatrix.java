/*
 * Averages a set of equally shaped jblas matrices element by element, either over all rows or over
 * a chosen subset of rows. It starts from a zero matrix, adds each input in place and divides by
 * the input count. The factory picks the row-subset form only when a row list is given, and an
 * empty input array fails on its first element.
 */
package se.telsatia.breeze.common.util.raw;

import org.jblas.FloatMatrix;

public class AverageFloatMatrix extends FloatMatrix {

    public AverageFloatMatrix(FloatMatrix[] checkArray) {
        super(checkArray[0].rows, checkArray[0].columns);
        for (final FloatMatrix aCheckArray : checkArray) {
            addi(aCheckArray);
        }

        divi(checkArray.length);
    }

    /**
     * Row i of the result is the mean of row trainingRows[i] across all inputs, so trainingRows
     * {3, 0} puts the averaged row 3 first and the averaged row 0 second.
     */
    public AverageFloatMatrix(FloatMatrix[] checkArray, int[] trainingRows) {
        super(trainingRows.length, checkArray[0].columns);
        for (FloatMatrix aCheckArray : checkArray) {
            for (int j = 0; j < aCheckArray.columns; j++) {
                for (int i = 0; i < trainingRows.length; i++) {
                    put(i, j, get(i, j) + aCheckArray.get(trainingRows[i], j));
                }
            }
        }
        divi(checkArray.length);
    }


    public static AverageFloatMatrix createCheckArray(FloatMatrix[] array, int[] trainingRows) {
        return (trainingRows == null) ? new AverageFloatMatrix(array) : new AverageFloatMatrix(array, trainingRows);
    }
}
