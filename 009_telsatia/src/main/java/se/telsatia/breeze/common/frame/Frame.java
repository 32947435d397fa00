/*
 * Base of the per-type frames, a bands-by-pixels grid reached through the float getFrameValue and
 * setFrameValue. The generic operations here go through those accessors, so they work on any
 * subtype: copying into a jblas matrix or RtFrame block, column reduction, cropping and saving.
 * Subtypes override the frequent block copies with direct array access. New frames come from the
 * static createFrame, chosen by DataSize, or from the instance createFrame, chosen by this frame's
 * own class.
 */
package se.telsatia.breeze.common.frame;

import java.io.File;
import java.util.Arrays;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;

@SuppressWarnings("CloneDoesntDeclareCloneNotSupportedException")
public abstract class Frame implements Cloneable {
    
    public BandCount rows;
    public PixelWidth columns;
    public BandNames bandNames;
    public boolean rgbFrame = false;

    public Frame(BandCount rows, PixelWidth columns, BandNames bandNames) {
        this.rows = rows;
        this.columns = columns;
        this.bandNames = bandNames;
    }

    /**
     * m must have at least rows by columns cells. Values go through getFrameValue, so byte frames
     * deliver 0 to 255.
     */
    public final void copyTo(org.jblas.FloatMatrix m) {
        for (int r = 0; r < rows.value; r++) {
            for (int c = 0; c < columns.value; c++) {
                m.put(r, c, getFrameValue(r, c));
            }
        }
    }

    /**
     * Matches this frame's concrete class and uses this frame's own row count; any other subclass
     * throws.
     */
    protected RawFrame createFrame(BandCount rows, PixelWidth columns, BandNames bandNames) {
        if (this instanceof ByteFrame) {
            return new ByteFrame(this.rows, columns, bandNames);
        } else if (this instanceof ShortFrame) {
            return new ShortFrame(this.rows, columns, bandNames);
        } else if (this instanceof FloatFrame) {
            return new FloatFrame(this.rows, columns, bandNames);
        } else if (this instanceof DoubleFrame) {
            return new DoubleFrame(this.rows, columns, bandNames);
        }
        throw new RuntimeException("Create frame not supported for this frame type");
    }

    public abstract Frame copy();

    public abstract float getFrameValue(int row, int column);

    public abstract void setFrameValue(int row, int column, float data);

    public abstract DataSize getType();

    /**
     * Generic fallback: fills the block column-major through getFrameValue, reading pixel
     * offset+col. When baseIndex is set, it maps each destination row to a source band.
     */
    public void copyFrameIntoBlock(RtFrame frame, int block, int[] baseIndex) {
        org.jblas.FloatMatrix dst = frame.floatMatrix[block];
        int offset = frame.blockOffset[block];
        for (int col = 0; col < dst.columns; col++) {
            int dstOffset = col * dst.rows;
            int relcol = col + offset;
            if (baseIndex != null) {
                for (int row = 0; row < dst.rows; ++row) {
                    dst.data[dstOffset + row] = getFrameValue(baseIndex[row], relcol);
                }
            } else {
                for (int row = 0; row < dst.rows; ++row) {
                    dst.data[dstOffset + row] = getFrameValue(row, relcol);
                }
            }
        }
    }

    /**
     * Only subclasses that override this support block copies; here it always throws.
     */
    public void copyFrameBlock(Frame frame, RtFrame fromFrame, int block) {
        throw new RuntimeException("Operation not support for this frame");
    }

    public PixelWidth getColumns() {
        return columns;
    }

    public BandCount getRows() {
        return rows;
    }

    public BandNames getBandNames() {
        return bandNames;
    }

    /**
     * Keeps every reduce.x-th pixel starting at 0 and drops the remainder: 10 pixels with reduce.x
     * of 3 give width 3, taken from pixels 0, 3 and 6.
     */
    public RawFrame recudeFrame(FrameListFromRaw.Reduce reduce) {
        RawFrame reduced = createFrame(rows, new PixelWidth(columns.value / reduce.x), bandNames);
        for (int col = 0, readcol = 0; col < reduced.columns.value; col++, readcol += reduce.x) {
            for (int row = 0; row < rows.value; row++) {
                reduced.setFrameValue(row, col, getFrameValue(row, readcol));
            }
        }
        return reduced;
    }

    /**
     * Keeps pixels start through end-1; when that width equals the current width, this same
     * instance is returned, not a copy. For start 10 and end 20, pixels 10 to 19 become 0 to 9.
     */
    public Frame crop(int start, int end) {
        int width = end - start;
        if (columns.value == width) {
            return this;
        }
        RawFrame reduced = createFrame(rows, new PixelWidth(width), bandNames);
        for (int col = start, readcol = 0; col < end; col++, readcol++) {
            for (int row = 0; row < rows.value; row++) {
                reduced.setFrameValue(row, readcol, getFrameValue(row, col));
            }
        }
        return reduced;
    }

    /**
     * Writes this frame as a one-frame raw file, with a header built from its own shape, type and
     * band names.
     */
    public void save(File file) {
        RawFileWriter.writeFramesAndHeader(file, Arrays.asList(new Frame[]{this}), new RawHeader(null, new FrameCount(1), getRows(), getColumns(), getType(), RgbBands.fromBandCount(getRows()), getBandNames()), "", null,null);
    }

    public float getReferenceValue(int row, int column) {
        return getFrameValue(row, column);
    }

    /**
     * Bytes of sample data, bands times pixels times the type's size: 100 bands by 640 pixels of a
     * size-4 type give 256000.
     */
    public long dataSize() {
        return getRows().value*getColumns().value*getType().size;
    }

    /**
     * Maps each DataSize case to the frame class of matching sample type.
     */
    public static RawFrame createFrame(DataSize dataSize, BandCount rows, PixelWidth columns, BandNames bandNames) {
        return switch (dataSize) {
            case BYTE_1 -> new ByteFrame(rows, columns, bandNames);
            case SHORT_2 -> new ShortFrame(rows, columns, bandNames);
            case FLOAT_4 -> new FloatFrame(rows, columns, bandNames);
            case DOUBLE_8 -> new DoubleFrame(rows, columns, bandNames);
        };
    }
}
