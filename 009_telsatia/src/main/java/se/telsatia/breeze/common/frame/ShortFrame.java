/*
 * Holds one frame of 16-bit samples as a band-by-pixel short array. It fills the array from raw
 * bytes and copies it to and from other frames and matrices. copyFromBuffer decodes little- or
 * big-endian bytes in band-interleaved-by-line or by-pixel layout, optionally mirroring pixel
 * order, and hands index ranges to RtThreader.doOp, with each range writing its own part of the
 * array. getFrameValue and copyFrameIntoBlock give values masked to 0..65535, while
 * getFrameValueNative gives the raw signed short.
 */
package se.telsatia.breeze.common.frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.RtThreader;

public class ShortFrame extends RawFrame implements Cloneable {
    /**
     * Indexed [band][pixel] and sized bandCount × pixelWidth by the constructor.
     */
    public final short[][] origframe;

    public ShortFrame(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames) {
        super(bandCount,pixelWidth,bandNames);
        origframe = new short[bandCount.value][pixelWidth.value];
    }

    @Override
    public ShortFrame copy() {
        ShortFrame sf = new ShortFrame(getRows(),getColumns(),getBandNames());
        for (int y = 0; y < rows.value; y++) {
            System.arraycopy(origframe[y], 0, sf.origframe[y], 0, columns.value);
        }
        return sf;
    }

    /**
     * Byte positions counted from pos: in BIL band i's samples form one run, so band i, pixel j
     * starts at 2·(i·columns + j). In BIP each pixel's bands sit together, so pixel i, band y
     * starts at 2·(i·rows + y); e.g. with 3 bands, pixel 2, band 1 starts at pos + 14. Flip stores
     * pixel j at columns − j − 1. Any order other than LittleEndian takes the big-endian branch,
     * and interleaves other than BIL and BIP leave the array unchanged.
     */
    public final void copyFromBuffer(final byte[] bytes, final RtInterleave interleave, final RtByteOrder order, final boolean flip, final int pos) {
        if (order==RtByteOrder.LittleEndian) {
            switch (interleave) {
                case BIL:
                    if (flip) {
                        // Work is split by band: each doOp range covers whole bands and writes
                        // only their rows.
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for (int i = startIdx; i < endIdx; i++) {
                                    final int idx = i * columns.value;
                                    short[] ys = origframe[i];

                                    for(int j = 0; j < columns.value; ++j) {
                                        final int idx2 = 2*(idx + j) + pos;
                                        try {
                                            // Little-endian, so the later byte is the high one.
                                            // Masking the low byte stops sign extension: e.g.
                                            // bytes 0x80, 0x01 give 0x0180 = 384, whereas an
                                            // unmasked 0x80 would widen to 0xFFFFFF80 and set
                                            // every high bit. Any exception, such as an index past
                                            // the end of bytes, is rethrown wrapped in a
                                            // RuntimeException.
                                            ys[columns.value-j-1] = (short) (bytes[idx2+1] << 8 | (0xff & bytes[idx2]));
                                        } catch (Exception e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            }
                        }.execute(rows.value);
                    } else {
                        final int cc = columns.value*2;
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for (int i = startIdx; i < endIdx; i++) {
                                    final int idx = i * cc + pos;
                                    // order must come before asShortBuffer because the view takes
                                    // the order in force when it is created; get fills the whole
                                    // band row from cc bytes.
                                    ByteBuffer.wrap(bytes, idx, cc).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(origframe[i]);
                                }
                            }
                        }.execute(rows.value);
                    }
                    break;
                case BIP:
                    if (flip) {
                        // BIP work is split by pixel, so each range writes its own pixel positions
                        // in every band row.
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for(int i = startIdx; i < endIdx; ++i) {
                                    int addr = i*rows.value;
                                    for(int y=0;y<rows.value;++y) {
                                        int idx = 2*(addr+y)+pos;
                                        origframe[y][columns.value-i-1] = (short) ((bytes[idx+1] << 8) | (0xff & bytes[idx]));
                                    }
                                }
                            }
                        }.execute(columns.value);
                    } else {
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for(int i = startIdx; i < endIdx; ++i) {
                                    int addr = i*rows.value;
                                    for(int y=0;y<rows.value;++y) {
                                        int idx = 2*(addr+y)+pos;
                                        origframe[y][i] = (short) ((bytes[idx+1] << 8) | (0xff & bytes[idx]));
                                    }
                                }
                            }
                        }.execute(columns.value);
                    }
                    break;
            }
        }  else {
            switch (interleave) {
                case BIL:
                    if (flip) {
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for (int i = startIdx; i < endIdx; i++) {
                                    final int idx = i * columns.value;

                                    for(int j = 0; j < columns.value; ++j) {
                                        final int idx2 = 2*(idx + j) + pos;
                                        try {
                                            // Big-endian, so the earlier byte is the high one,
                                            // e.g. 0x01, 0x80 give 384.
                                            origframe[i][columns.value-j-1] = (short) (bytes[idx2] << 8 | (0xff & bytes[idx2+1]));
                                        } catch (Exception e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            }
                        }.execute(rows.value);
                    } else {
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for (int i = startIdx; i < endIdx; i++) {
                                    final int idx = i * columns.value;

                                    for(int j = 0; j < columns.value; ++j) {
                                        final int idx2 = 2*(idx + j) + pos;
                                        origframe[i][j] = (short) (bytes[idx2] << 8 | (0xff & bytes[idx2+1]));
                                    }
                                }
                            }
                        }.execute(rows.value);
                    }
                    break;
                case BIP:
                    if (flip) {
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for(int i = startIdx; i < endIdx; ++i) {
                                    int addr = i*rows.value;
                                    for(int y=0;y<rows.value;++y) {
                                        int idx = 2*(addr+y)+pos;
                                        origframe[y][columns.value-i-1] = (short) ((bytes[idx] << 8) | (0xff & bytes[idx+1]));
                                    }
                                }
                            }
                        }.execute(columns.value);
                    } else {
                        new RtThreader() {
                            @Override
                            protected void doOp(boolean restInterrupted, int startIdx, int endIdx) {
                                for(int i = startIdx; i < endIdx; ++i) {
                                    int addr = i*rows.value;
                                    for(int y=0;y<rows.value;++y) {
                                        int idx = 2*(addr+y)+pos;
                                        origframe[y][i] = (short) ((bytes[idx] << 8) | (0xff & bytes[idx+1]));
                                    }
                                }
                            }
                        }.execute(columns.value);
                    }
                    break;
            }
        }
    }
    /**
     * Fills one block of frame's matrix. Matrix row y is band y, or bandReplacer[y] when given,
     * and matrix column x is pixel offset + x of this frame. jblas stores data column-major, so
     * element (y, x) sits at x·m.rows + y, which xs tracks by stepping m.rows per column; the
     * local named bandCount holds the column count and pixelCount the row count.
     */
    @Override
    public final void copyFrameIntoBlock(final RtFrame frame, final int block, final int[] bandReplacer) {
        FloatMatrix m = frame.floatMatrix[block];
        final int offset = frame.blockOffset[block];
        final int bandCount = m.columns;
        final int pixelCount = m.rows;
        if (bandReplacer!=null) {
            int xs = 0;
            for(int x = 0; x < bandCount; ++x) {
                final int xx = x + offset;
                for(int y = 0; y < pixelCount; ++y) {
                     // & 0xFFFF reads the short as unsigned, so −1 becomes 65535. bandReplacer
                     // needs at least m.rows valid band indices.
                     m.data[xs + y] = origframe[bandReplacer[y]][xx] & 0xFFFF;
                }
                xs += pixelCount;
            }
        } else {
            int xs = 0;
            for(int x = 0; x < bandCount; ++x) {
                final int xx = x + offset;
                for(int y = 0; y < pixelCount; ++y) {
                    m.data[xs + y] = origframe[y][xx] & 0xFFFF;
                }
                xs += pixelCount;
            }
        }
    }
    /**
     * Copies this frame's pixels offset to offset + m.columns of every band into the same
     * positions of from, which must be a ShortFrame. ret only supplies the block's width and
     * offset.
     */
    @Override
    public final void copyFrameBlock(final Frame from, final RtFrame ret, final int block) {
        final FloatMatrix m = ret.getMatrix(block);
        final int offset = ret.blockOffset[block];
        for (int y = 0; y < rows.value; y++) {
            System.arraycopy(origframe[y], offset, ((ShortFrame) from).origframe[y], offset, m.columns);
        }
    }



    /**
     * Reads one band of little-endian samples starting at pos and returns pos + 2·columns, the
     * index just past the last byte read, so the result can be fed back to read the next band.
     * E.g. 4 columns from pos 0 return 8.
     */
    public final int copyFromBufferBSQ(byte[] data, final int bandIdx, final int pos) {
        int idx = pos;
        for(int i = 0; i<columns.value; ++i) {
            // The pre-increment makes idx the high byte and idx − 1 the low one; the ++idx below
            // then moves to the next pair.
            origframe[bandIdx][i] = (short) (data[++idx] << 8 | (0xff & data[idx-1]));
            ++idx;
        }
        return idx;
    }

    /**
     * Returns the stored signed value, unlike getFrameValue, which masks it to 0..65535.
     */
    public final short getFrameValueNative(int band, int i) {
        return origframe[band][i];
    }

    /**
     * Keeps every reduce.x-th pixel from pixel 0 onward. The new width is columns / reduce.x
     * rounded down, so trailing pixels can be dropped; e.g. 10 columns with x 3 keep pixels 0, 3
     * and 6.
     */
    @Override
    public RawFrame recudeFrame(FrameListFromRaw.Reduce reduce) {
        ShortFrame out = (ShortFrame) createFrame(rows,new PixelWidth(columns.value/reduce.x), bandNames);

        // This local shadows the field, so the source below is reached as this.origframe.
        final short[][] origframe = out.origframe;
        int maxX = out.columns.value;
        for (int y = 0; y < rows.value; y++) {
            final short[] oy = origframe[y];
            final short[] fy = this.origframe[y];
            int ox=0;
            int xx=0;
            while (ox < maxX) {
                oy[ox] = fy[xx];
                xx += reduce.x;
                ox++;
            }
        }
        return out;
    }

    @Override
    public final float getFrameValue(int band, int i) {
        return origframe[band][i] & 0xFFFF;
    }

    @Override
    public final void setFrameValue(int band, int i, float val) {
        // Narrowing goes through int and keeps the low 16 bits: 65535 is stored as −1, which
        // getFrameValue reads back as 65535, and 70000 becomes 4464.
        origframe[band][i] = (short)val;
    }

    @Override
    public DataSize getType() {
        return DataSize.SHORT_2;
    }
}
