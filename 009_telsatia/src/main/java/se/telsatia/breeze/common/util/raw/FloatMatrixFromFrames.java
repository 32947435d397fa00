/*
 * Sizes a jblas float matrix to a frame's rows and columns, then passes it to copyTo.
 */
package se.telsatia.breeze.common.util.raw;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.Frame;

public class FloatMatrixFromFrames extends FloatMatrix {

  public FloatMatrixFromFrames(Frame frame) {
    super(frame.getRows().value, frame.getColumns().value);
    // Runs only after super has allocated storage at the frame's dimensions.
    frame.copyTo(this);
  }

}
