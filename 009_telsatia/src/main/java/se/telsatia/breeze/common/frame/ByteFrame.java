/*
 * Holds one frame of 8-bit samples as origframe[band][pixel]. Data arrives from raw camera buffers
 * in line- or pixel-interleaved order, optionally mirrored. It leaves as floats copied into the
 * column-major jblas blocks of an RtFrame, or as bytes copied into another ByteFrame. Reads mask
 * with 0xFF, so stored bytes come back as 0 to 255.
 */
package se.telsatia.breeze.common.frame;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class ByteFrame extends RawFrame implements Cloneable {

    public final byte[][] origframe;

    public ByteFrame(BandCount rows, PixelWidth columns, BandNames bandNames) {
        super(rows, columns, bandNames);
        origframe = new byte[rows.value][columns.value];
    }

    @Override
    public ByteFrame copy() {
        ByteFrame c = new ByteFrame(getRows(), getColumns(), getBandNames());
        for (int row = 0; row < rows.value; row++) {
            System.arraycopy(this.origframe[row], 0 , c.origframe[row], 0, this.columns.value);
        }
        return c;
    }

    /**
     * Fills the frame from buffer starting at offset, so buffer needs offset + rows*columns bytes.
     * BIL walks bands outermost, so each band's pixels are contiguous; BIP walks pixels outermost,
     * so each pixel's bands are contiguous; BIS leaves the frame untouched. With flip, source
     * pixel col lands at columns-1-col, e.g. with 4 columns pixel 0 goes to index 3.
     */
    public final void copyFromBuffer(byte[] buffer, RtInterleave interleave, boolean flip, final int offset) {
        int i = offset;
        switch (interleave) {
            case BIS:
                break;
            case BIL:
                if (flip) {
                    for (int row = 0; row < rows.value; row++) {
                        for (int col = 0; col < columns.value; col++) {
                            this.origframe[row][columns.value - col - 1] = buffer[i++];
                        }
                    }
                } else {
                    for (int row = 0; row < rows.value; row++) {
                        for (int col = 0; col < columns.value; col++) {
                            this.origframe[row][col] = buffer[i++];
                        }
                    }
                }
                break;
            case BIP:
                if (flip) {
                    for (int col = 0; col < columns.value; col++) {
                        for (int row = 0; row < rows.value; row++) {
                            this.origframe[row][columns.value - col - 1] = buffer[i++];
                        }
                    }
                } else {
                    for (int col = 0; col < columns.value; col++) {
                        for (int row = 0; row < rows.value; row++) {
                            this.origframe[row][col] = buffer[i++];
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void copyFrameIntoBlock(RtFrame frame, int block, int[] baseIndex) {
        org.jblas.FloatMatrix dst = frame.floatMatrix[block];
        int offset = frame.blockOffset[block];
        for (int col = 0; col < dst.columns; col++) {
            int dstOffset = col * dst.rows;
            int relcol = col + offset;
            if (baseIndex != null) {
                for (int row = 0; row < dst.rows; ++row) {
                    dst.data[dstOffset + row] = this.origframe[baseIndex[row]][relcol]&0xFF;
                }
            } else {
                for (int row = 0; row < dst.rows; ++row) {
                    dst.data[dstOffset + row] = this.origframe[row][relcol]&0xFF;
                }
            }
        }
    }

    @Override
	public final void copyFrameBlock(Frame toFrame, RtFrame fromFrame, int block) { //ByteFrame / RtFrame
		org.jblas.FloatMatrix src = fromFrame.getMatrix(block);
		int offset = fromFrame.blockOffset[block];
		for (int row = 0; row < this.rows.value; ++row) {
			System.arraycopy(this.origframe[row], offset , ((ByteFrame)toFrame).origframe[row], offset, src.columns);
		}
	}

	/**
	 * Writes one band's row from buffer starting at i and returns the index after the last byte
	 * read, so calls can be chained band by band.
	 */
	public final int copyFromBufferBSQ(byte[] buffer, int band, int i) {
		for (int col = 0; col < this.columns.value; col++) {
			this.setFrameValue(band, col, buffer[i++]);
		}
		return i;
	}

	public final byte getFrameValueNative(int row, int column) {
		return origframe[row][column];
	}

	@Override
	public final float getFrameValue(int row, int column) {
		return origframe[row][column]&0xFF;
	}

	@Override
	public final void setFrameValue(int row, int column, float value) {
		// The float is narrowed to int, then to byte, keeping the low 8 bits: 200f is stored as
		// -56 and read back as 200, while 256f wraps to 0.
		this.origframe[row][column] = (byte)value;
	}
	
	@Override
	public DataSize getType() {
		return DataSize.BYTE_1;
	}

}
