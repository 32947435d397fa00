/*
 * Builds a float matrix of one frame from raw bytes, with one row per band and one column per
 * pixel. BIP buffers hold all bands of a pixel together, and BIL buffers hold a whole line of one
 * band together. With flip set, each pixel goes to the mirrored column, so with 4 columns pixel 0
 * is written to column 3.
 */
package se.telsatia.breeze.common.frame.matrix;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class ByteFrameMatrix extends FloatMatrix {
    public ByteFrameMatrix(BandCount bands, PixelWidth columns, byte[] buffer, RtInterleave interleave, boolean flip) {
        super(bands.value, columns.value);

        // Running read position shared by all branches; the buffer must hold at least bands times
        // columns bytes, and each byte is widened as a signed value from -128 to 127.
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
                    for (int band = 0; band < bands.value; band++) {
                        for (int column = 0; column < columns.value; column++) {
                            put(band, column, buffer[index++]);
                        }
                    }
                }
            }
        }
    }
}
