/*
 * Builds a float matrix of one frame, one row per band and one column per pixel, from unsigned
 * 16-bit samples stored low byte first. BIP buffers keep the bands of a pixel together and are
 * handed to RtThreader as column ranges. BIL buffers keep each band's line together and are handed
 * over as band ranges. Each range computes its offsets from its own indices, so no read position
 * is shared between ranges. Flip mirrors the column a pixel is written to.
 */
package se.telsatia.breeze.common.frame.matrix;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.RtThreader;

public class ShortFrameMatrix extends FloatMatrix {
    public ShortFrameMatrix(BandCount bands, PixelWidth columns, byte[] buffer, RtInterleave interleave, boolean flip) {
        super(bands.value, columns.value);
        
        switch (interleave) {
            case BIP -> {
                if(flip) {
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean parallel, int start, int end) {
                            for (int column = start; column < end; column++) {
                                // Offset of this pixel's first sample, counted in samples rather
                                // than bytes; the buffer must hold 2 times bands times columns
                                // bytes.
                                int bandIndex = column * bands.value;

                                for (int band = 0; band < bands.value; band++) {
                                    // Two bytes per sample, so sample k starts at byte 2k.
                                    int byteIndex = 2 * (bandIndex + band);
                                    // The high byte is sign-extended by the cast, so the upper
                                    // bits may be set, and the 0xFFFF mask on the next use clears
                                    // them. Example: low 0x34 and high 0x92 give 0xFFFF9234, which
                                    // the mask turns into 0x9234, or 37428.
                                    int value = ((int)buffer[byteIndex + 1]) << 8 | ((int)buffer[byteIndex]) & 0xFF;

                                    // Mirrored column: with 6 columns, pixel 0 goes to column 5
                                    // and pixel 5 to column 0.
                                    put(band, columns.value - column - 1, value & 0xFFFF);
                                }
                            }
                        }
                    }.execute(columns.value);
                } else {
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean parallel, int start, int end) {
                            for (int column = start; column < end; column++) {
                                int bandIndex = column * bands.value;

                                for (int band = 0; band < bands.value; band++) {
                                    int byteIndex = 2 * (bandIndex + band);
                                    int value = ((int)buffer[byteIndex + 1]) << 8 | ((int)buffer[byteIndex]) & 0xFF;
                                    put(band, column, value & 0xFFFF);
                                }
                            }
                        }
                    }.execute(columns.value);
                }
            }

            case BIL -> {
                if(flip) {
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean parallel, int start, int end) {
                            for (int band = start; band < end; band++) {
                                // In BIL order, band b's line starts at sample b times columns.
                                int bandIndex = band * columns.value;

                                for (int column = 0; column < columns.value; column++) {
                                    int byteIndex = 2 * (bandIndex + column);
                                    int value = ((int)buffer[byteIndex + 1]) << 8 | ((int)buffer[byteIndex]) & 0xFF;

                                    put(band, columns.value - column - 1, value & 0xFFFF);
                                }
                            }
                        }
                    }.execute(bands.value);
                } else {
                    new RtThreader() {
                        @Override
                        protected void doOp(boolean parallel, int start, int end) {
                            for (int band = start; band < end; band++) {
                                int bandIndex = band * columns.value;

                                for (int column = 0; column < columns.value; column++) {
                                    int byteIndex = 2 * (bandIndex + column);
                                    int value = ((int)buffer[byteIndex + 1]) << 8 | ((int)buffer[byteIndex]) & 0xFF;

                                    put(band, column, value & 0xFFFF);
                                }
                            }
                        }
                    }.execute(bands.value);
                }
            }
        }
    }
}
