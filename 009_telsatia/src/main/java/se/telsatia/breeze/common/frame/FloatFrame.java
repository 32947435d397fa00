/*
 * Holds one frame of float samples as origframe[band][pixel], the same element type as the jblas
 * FloatMatrix blocks of an RtFrame, so block copies move values without conversion. It also turns
 * jblas matrices back into frames and double arrays into float arrays.
 */
package se.telsatia.breeze.common.frame;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class FloatFrame extends RawFrame implements Cloneable {

	public final float[][] origframe;

	public FloatFrame(BandCount rows, PixelWidth columns, BandNames bandNames) {
		super(rows, columns, bandNames);
		this.origframe = new float[rows.value][columns.value];
	}

	@Override
	public FloatFrame copy() {
		FloatFrame c = new FloatFrame(getRows(), getColumns(), getBandNames());
		for (int row = 0; row < rows.value; row++) {
			System.arraycopy(this.origframe[row], 0 , c.origframe[row], 0, this.columns.value);
		}
		return c;
	}

	/**
	 * Consumes buffer from index 0. BIL expects all pixels of band 0, then band 1, and so on; BIP
	 * expects all bands of pixel 0, then pixel 1. With 3 bands and 2 pixels, BIP element 4 is band
	 * 1 of pixel 1, which flip stores at column 0. BIS changes nothing.
	 */
	public final void copyFromBuffer(float[] buffer, RtInterleave interleave, boolean flip) {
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
					dst.data[dstOffset + row] = this.origframe[baseIndex[row]][relcol];
				}
			} else {
				for (int row = 0; row < dst.rows; ++row) {
					dst.data[dstOffset + row] = this.origframe[row][relcol];
				}
			}
		}
	}

	@Override
	public final void copyFrameBlock(Frame toFrame, RtFrame fromFrame, int block) { //FloatFrame/RtFrame
		org.jblas.FloatMatrix src = fromFrame.getMatrix(block);
		int offset = fromFrame.blockOffset[block];
		for (int row = 0; row < this.rows.value; ++row) {
			System.arraycopy(this.origframe[row], offset , ((FloatFrame)toFrame).origframe[row], offset, src.columns);
		}
	}

	/**
	 * Fills one band from buffer starting at i; the caller must advance i by the column count
	 * between bands.
	 */
	public final void copyFromBufferBSQ(float[] buffer, int band, int i) {
		for (int col = 0; col < this.columns.value; col++) {
			this.setFrameValue(band, col, buffer[i++]);
		}
	}

	@Override
	public final float getFrameValue(int row, int column) {
		return origframe[row][column];
	}

	@Override
	public final void setFrameValue(int row, int column, float value) {
		this.origframe[row][column] = value;
	}

	@Override
	public DataSize getType() {
		return DataSize.FLOAT_4;
	}

	/**
	 * output must be at least as long as input; it is filled in place and returned.
	 */
	public static float[] convertDoubleToFloatArray(double[] input, float[] output) {
		for(int i = 0; i < input.length; i++){
            output[i] = (float)input[i];
        }
		return output;
	}

	/**
	 * Each matrix becomes a frame with one band per matrix row and one pixel per column, with band
	 * names from indexBands. Values are copied, so the frames do not share storage with the
	 * matrices.
	 */
	public static List<RawFrame> getFrames(org.jblas.FloatMatrix[] floatMatrices) {
		List<RawFrame> frames = new ArrayList<>();
		for (org.jblas.FloatMatrix floatMatrix: floatMatrices) {
			BandCount bandCount = new BandCount(floatMatrix.rows);
			FloatFrame rawFrame = new FloatFrame(bandCount, new PixelWidth(floatMatrix.columns), bandCount.indexBands());
			for (int col = 0; col < floatMatrix.columns; col++) {
				for (int row = 0; row < floatMatrix.rows; row++) {
					rawFrame.origframe[row][col] = floatMatrix.get(row, col);
				}
			}
			frames.add(rawFrame);
		}
		return frames;
	}
	
}
