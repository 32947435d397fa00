/*
 * Decodes one raw frame from a byte array into a typed in-memory frame, using a fixed layout of
 * sample type, band count, pixel width, interleave, byte order and mirroring. createFrameHandle
 * picks the subclass for the sample type. Callers then call read, passing an existing frame to
 * refill or null to allocate one, or call create, which allocates through Frame.createFrame and
 * reads from offset 0. Byte and short handles pass the raw bytes to the frame's own
 * copyFromBuffer, while float and double handles first decode into a scratch array and pass that
 * on.
 */
package se.telsatia.breeze.common.frame;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;

public abstract class FrameType {
    private final DataSize dataSize;
    protected final PixelWidth pixelWidth;
    protected final BandCount bandCount;
    protected final BandNames bandNames;
    protected final RtInterleave interleave;
    protected final RtByteOrder byteOrder;
    protected boolean flip = false;
    /**
     * Bytes that one frame occupies in the input: pixels × bands × bytes per sample, e.g. 640 × 2
     * × 2 = 2560 if the sample size is 2. Float and double reads wrap exactly this many bytes.
     */
    protected final int frameDataSize;
    public FrameType(DataSize dataSize, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
        this.dataSize = dataSize;
        this.bandCount = bandCount;
        this.pixelWidth = pixelWidth;
        this.bandNames = bandNames;
        this.interleave = interleave;
        this.byteOrder = byteOrder;
        this.flip = flip;
        this.frameDataSize = pixelWidth.value * bandCount.value * dataSize.size;
    }

    /**
     * Implementations reuse out when it is non-null and cast it to their own frame class, so out
     * must be of the matching class or a ClassCastException follows. With null they allocate a new
     * frame. Reading starts at byte offset pos of data.
     */
    public abstract RawFrame read(RawFrame out,byte[] data, int pos);
    public RawFrame create(byte[] data) {
        RawFrame outFrame = Frame.createFrame(dataSize, bandCount, pixelWidth, bandNames);
        return read(outFrame,data,0);
    }
    public int getFrameSize() {
        return frameDataSize;
    }
    public BandCount getBandCount() {
        return bandCount;
    }

    /**
     * Chooses the handle by comparing dataSize with the four supported constants; any other value
     * raises a RuntimeException.
     */
    public static FrameType createFrameHandle(DataSize dataSize, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
        if (dataSize == DataSize.BYTE_1) {
            return new HandleFrameByte(bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        } else if (dataSize == DataSize.SHORT_2) {
            return new HandleFrameShort(bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        } else if (dataSize == DataSize.FLOAT_4) {
            return new HandleFrameFloat(bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        } else if (dataSize == DataSize.DOUBLE_8) {
            return new HandleFrameDouble(bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        }
        throw new RuntimeException("Datasize not supported");
    }

    private static class HandleFrameByte extends FrameType {

        public HandleFrameByte(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
            super(DataSize.BYTE_1, bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        }

        @Override
        public RawFrame read(RawFrame out, byte[] data, int pos) {
            if (out == null) {
                out = new ByteFrame(bandCount, pixelWidth, bandNames);
            }
            final ByteFrame bf = (ByteFrame) out;
            // No byte order is passed, since one-byte samples have none; ByteFrame handles
            // interleave and flip itself.
            bf.copyFromBuffer(data, interleave, flip, pos);
            return bf;
        }
    }

    private static class HandleFrameShort extends FrameType {

        public HandleFrameShort(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
            super(DataSize.SHORT_2, bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
        }

        @Override
        public RawFrame read(RawFrame out,byte[] data, int pos) {
            if (out == null) {
                out = new ShortFrame(bandCount, pixelWidth, bandNames);
            }
            final ShortFrame sf = (ShortFrame) out;
            sf.copyFromBuffer(data, interleave, byteOrder, flip, pos);
            return sf;
        }
    }

    private static class HandleFrameFloat extends FrameType {
        /**
         * Scratch buffer holding one float per sample, allocated once and overwritten by every
         * read on this handle before its contents are copied into the output frame.
         */
        private final float[] farray;

        public HandleFrameFloat(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
            // The super call always passes FLOAT_4, so frameDataSize is 4 bytes per sample.
            super(DataSize.FLOAT_4, bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
            farray = new float[pixelWidth.value * bandCount.value];
        }

        @Override
        public RawFrame read(RawFrame out,byte[] data, int pos) {
            // Decodes in the handle's byte order; data needs at least pos plus frameDataSize bytes.
            final ByteBuffer bb = ByteBuffer.wrap(data, pos, frameDataSize).order(byteOrder.getNioOrder());
            // The view covers only the wrapped slice, because wrap sets position to pos and limit
            // to pos plus frameDataSize, and it keeps the order set just before. get fills all of
            // farray or throws BufferUnderflowException.
            final FloatBuffer fb = bb.asFloatBuffer();
            fb.get(farray);
            if (out == null) {
                out = new FloatFrame(bandCount, pixelWidth, bandNames);
            }
            final FloatFrame sf = (FloatFrame) out;
            sf.copyFromBuffer(farray, interleave, flip);
            return sf;
        }
    }

    private static class HandleFrameDouble extends FrameType {
        private final double[] darray;

        public HandleFrameDouble(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
            super(DataSize.DOUBLE_8, bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
            darray = new double[pixelWidth.value * bandCount.value];
        }

        @Override
        public RawFrame read(RawFrame out, byte[] data, int pos) {
            // Same decoding as the float handle in one chain; the order must be set before
            // asDoubleBuffer because the view takes the order current when it is created.
            ByteBuffer.wrap(data, pos, frameDataSize).order(byteOrder.getNioOrder()).asDoubleBuffer().get(darray);
            if (out == null) {
                out = new DoubleFrame(bandCount, pixelWidth, bandNames);
            }
            final DoubleFrame df = (DoubleFrame) out;
            df.copyFromBuffer(darray, interleave, flip);
            return df;
        }
    }

    /**
     * Unpacks float-encoded 0xRRGGBB pixels into a single-band RGB byte frame.
     */
    public static class HandleFrameRgbPacked extends HandleFrameFloat {
        /**
         * Output frame built once and returned by every read, so each call overwrites the frame
         * that a previous call returned.
         */
        private final ByteFrame rgbFrame;

        public HandleFrameRgbPacked(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, RtInterleave interleave, RtByteOrder byteOrder, boolean flip) {
            super(bandCount, pixelWidth, bandNames, interleave, byteOrder, flip);
            rgbFrame = new ByteFrame(new BandCount(1), new PixelWidth(pixelWidth.value * 3), new BandNames("rgb"));
            rgbFrame.rgbFrame = true;
        }

        @Override
        public RawFrame read(RawFrame out,byte[] data, int pos) {
            // The out argument is ignored: the parent read gets null and so allocates a fresh
            // FloatFrame on each call, and only its first band is used.
            float[][] origframe = ((FloatFrame)super.read(null,data, pos)).origframe;
            byte[][] rgbframe = rgbFrame.origframe;
            int l = origframe[0].length;
            float[] vals = origframe[0];
            byte[] rgbVals = rgbframe[0];
            for(int i = 0; i < l; ++i) {
                // Casting truncates toward zero, and floats hold every integer up to 2^24 exactly,
                // so all 24-bit colours survive. E.g. 1193046.0 is 0x123456, which gives r 0x12, g
                // 0x34, b 0x56.
                int rgbInt = (int)vals[i];
                byte r = (byte) ((rgbInt >> 16) & 0xFF);
                byte g = (byte) ((rgbInt >> 8) & 0xFF);
                byte b = (byte) (rgbInt & 0xFF);
                // Pixel i fills bytes 3i, 3i+1 and 3i+2 of the single band, which is why the byte
                // frame is three times as wide.
                int idx = i*3;
                rgbVals[idx] = r;
                rgbVals[idx+1] = g;
                rgbVals[idx+2] = b;
            }
            return rgbFrame;

        }
    }

}
