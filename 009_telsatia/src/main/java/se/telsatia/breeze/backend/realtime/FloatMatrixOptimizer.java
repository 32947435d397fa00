/*
 * Applies in-place row-wise operations to a jblas FloatMatrix: every entry in row r is combined
 * with element r of a column vector, across all columns. Each method first checks the vector
 * length against the row count. It then walks the column-major data array directly and returns the
 * same, modified matrix.
 */
package se.telsatia.breeze.backend.realtime;

import org.jblas.FloatMatrix;

public class FloatMatrixOptimizer {

	public static FloatMatrix subiColumnVector(FloatMatrix frame, FloatMatrix columnVector) {
		columnVector.checkLength(frame.rows);
		for (int col = 0; col < frame.columns; col++) {
			// The data is column-major, so entry (row, col) lives at row + col·rows. In a 3-row
			// matrix, column 2 starts at index 6.
			int offset = col * frame.rows;
			for (int row = 0; row < frame.rows; row++) {
				frame.data[row + offset] -= columnVector.data[row];
			}
		}
		
		return frame;
	}
	
	public static FloatMatrix addiColumnVector(FloatMatrix frame, FloatMatrix columnVector) {
		columnVector.checkLength(frame.rows);
		
		for (int col = 0; col < frame.columns; col++) {
			int offset = col * frame.rows;
			for (int row = 0; row < frame.rows; row++) {
				frame.data[row + offset] += columnVector.data[row];
			}
		}
		
		return frame;
	}
	
	public static FloatMatrix muliColumnVector(FloatMatrix frame, FloatMatrix columnVector) {
		columnVector.checkLength(frame.rows);
		
		for (int col = 0; col < frame.columns; col++) {
			int offset = col * frame.rows;
			for (int row = 0; row < frame.rows; row++) {
				frame.data[row + offset] *= columnVector.data[row];
			}
		}
		
		return frame;
	}
	
	public static FloatMatrix diviColumnVector(FloatMatrix frame, FloatMatrix columnVector) {
		columnVector.checkLength(frame.rows);
		
		for (int col = 0; col < frame.columns; col++) {
			int offset = col * frame.rows;
			for (int row = 0; row < frame.rows; row++) {
				// Zero divisors follow float rules and give infinity or NaN rather than throwing.
				frame.data[row + offset] /= columnVector.data[row];
			}
		}
		
		return frame;
	}
}
