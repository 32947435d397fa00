/*
 * Builds a float matrix of one frame, one row per band and one column per pixel, either all zero
 * or filled from a float buffer. BIP buffers are read pixel by pixel with the bands of each pixel
 * adjacent, and BIL buffers are read band by band with a full line per band. Flip mirrors the
 * pixel order, so with 5 columns pixel 0 is written to column 4.
 */
package se.telsatia.breeze.common.frame.matrix;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.RtThreader;

public class FloatFrameMatrix extends FloatMatrix {
    /**
     * Every entry starts at zero, the jblas default for a new matrix.
     */
    public FloatFrameMatrix(BandCount bands, PixelWidth columns) {
        super(bands.value, columns.value);
    }
    public FloatFrameMatrix(BandCount bands, PixelWidth columns, float[] buffer, RtInterleave interleave, boolean flip) {
        super(bands.value, columns.value);

        // Read position for the sequential branches; the buffer needs at least bands times columns
        // floats.
        int index = 0;

        switch (interleave) {
            case BIP -> {
                if(flip) {
                    for (int column = 0; column < columns.value; column++) {
                        for (int band = 0; band < bands.value; band++) {
                            put(band, columns.value - column - 1, buffer[index++]);
                        }
                    }
                } else {
                    for (int column = 0; column < columns.value; column++) {
                        for (int band = 0; band < bands.value; band++) {
                            put(band, column, buffer[index++]);
                        }
                    }
                }
            }

            case BIL -> {
                if(flip) {
                    for (int band = 0; band < bands.value; band++) {
                        for (int column = 0; column < columns.value; column++) {
                            put(band, columns.value - column - 1, buffer[index++]);
                        }
                    }
                } else {
                    // Bands reach doOp as ranges [start, end), so each range derives its buffer
                    // offset as band times columns instead of relying on the running index; each
                    // band writes only its own matrix row.
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean parallel, int start, int end) {
                            for (int band = start; band < end; band++) {
                                int bandIndex = band * columns.value;

                                for (int column = 0; column < columns.value; column++) {
                                    put(band, column, buffer[bandIndex + column]);
                                }
                            }
                        }
                    }.execute(bands.value);
                }
            }
        }
    }
}
