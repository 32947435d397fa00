/*
 * Holds one frame of double samples as origframe[band][pixel]. It follows the same fill and
 * block-copy paths as the other frame types, but narrows to float wherever values leave through
 * the Frame interface.
 */
package se.telsatia.breeze.common.frame;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class DoubleFrame extends RawFrame implements Cloneable {

	public final double[][] origframe;

	public DoubleFrame(BandCount rows, PixelWidth columns, BandNames bandNames) {
		super(rows, columns, bandNames);
		this.origframe = new double[rows.value][columns.value];
	}

	@Override
	public DoubleFrame copy() {
		DoubleFrame c = new DoubleFrame(getRows(), getColumns(), getBandNames());
		for (int row = 0; row < rows.value; row++) {
			System.arraycopy(this.origframe[row], 0 , c.origframe[row], 0, this.columns.value);
		}
		return c;
	}

	/**
	 * Reads from index 0 with no offset, so buffer must start with this frame's data. BIL places
	 * each band's pixels contiguously and BIP places each pixel's bands contiguously; flip mirrors
	 * pixels so column c goes to columns-1-c. BIS leaves the frame unchanged.
	 */
	public final void copyFromBuffer(double[] buffer, RtInterleave interleave, boolean flip) {
		int i = 0;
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
                    dst.data[dstOffset + row] = (float) this.origframe[baseIndex[row]][relcol];
                }
            } else {
                for (int row = 0; row < dst.rows; ++row) {
                    dst.data[dstOffset + row] = (float) this.origframe[row][relcol];
                }
            }
        }
    }

    @Override
	public final void copyFrameBlock(Frame toFrame, RtFrame fromFrame, int block) { //DoubleFrame/RtFrame
		org.jblas.FloatMatrix src = fromFrame.getMatrix(block);
		int offset = fromFrame.blockOffset[block];
		for (int row = 0; row < this.rows.value; ++row) {
					double[] data = ((DoubleFrame)toFrame).origframe[row];
			System.arraycopy(this.origframe[row], offset , data, offset, src.columns);
		}
	}

	/**
	 * Fills one band from buffer starting at i. Unlike the byte version it returns nothing, so the
	 * caller must advance its own index by the column count.
	 */
	public final void copyFromBufferBSQ(double[] buffer, int band, int i) {
		for (int col = 0; col < this.columns.value; col++) {
			this.origframe[band][col] = buffer[i++];
		}
	}

	@Override
	public final float getFrameValue(int row, int column) {
		return (float)origframe[row][column];
	}

	@Override
	public final void setFrameValue(int row, int column, float value) {
		this.origframe[row][column] = value;
	}

	/**
	 * Gives the full double value, which getFrameValue would round to float.
	 */
	public final double getFrameValueNative(int row, int column) {
		return this.origframe[row][column];
	}

	@Override
	public DataSize getType() {
		return DataSize.DOUBLE_8;
	}	
	
}
