/*
 * Reads frames from a raw file that starts after a header offset, and hands them out through an
 * iterator, optionally limited to a pixel range and a band subset. Each frame is one line of
 * pixels across its bands. FrameReader only holds settings. Each call to iterator() opens the file
 * and builds a FrameIterator. The iterator works out byte offsets from the header's interleave
 * (BSQ, BIL or BIP), reads the needed bytes into one buffer, and passes them to a CopyFrame,
 * chosen by data size, that decodes them into a RawFrame. A header with a scale turns each frame
 * into floats divided by that scale; otherwise bad-pixel correction may run. The file stays open
 * until hasNext() runs out of frames or close() is called.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;

/**
 * Open raw frame file and pick frames.
 */
public class FrameReader implements Iterable<RawFrame> {
    
    private final RawHeader header;
    private final File file;
    /**
     * Band indexes to read, or null for every band. Only the BIL path reads this subset; BSQ and
     * BIP read every band in the header.
     */
    private final int[] bands;
    /**
     * When true, the iterator fills and returns the same frame object on every next(), so a caller
     * that keeps frames must copy each one before calling next() again.
     */
    private final boolean reuseFrame;
    /**
     * Its y value is added to the frame index after every read, so it sets the step between
     * returned frames.
     */
    private final FrameListFromRaw.Reduce reduce;
    /**
     * Pixel range along a line, from pixelStart up to but not including pixelEnd; the width read
     * is pixelEnd - pixelStart.
     */
    private final int pixelStart;
    private final int pixelEnd;
    private final BadPixels badPixels;

    public FrameReader(RawFile file) {
    	this(file.file(), file.header(), file.getBadPixels());
    }
    
    /**
     * Reads all bands and the full line width, reusing one frame object.
     */
    public FrameReader(File file, RawHeader header, BadPixels badPixels) {
    	this(file, header, null, true, FrameListFromRaw.Reduce.Original, 0, header.pixelWidth().value, badPixels);
    }
    
    public FrameReader(File file, RawHeader header, int[] bands, boolean reuseFrame, FrameListFromRaw.Reduce reduce, BadPixels badPixels) {
        this(file, header, bands, reuseFrame, reduce, 0, header.pixelWidth().value, badPixels);
    }

    /**
     * Stores settings only; no file is opened until iterator() is called.
     */
    public FrameReader(File file, RawHeader header, int[] bands, boolean reuseFrame, FrameListFromRaw.Reduce reduce, int pixelStart, int pixelEnd, BadPixels badPixels) {
        this.file = file;
        this.header = header;
        this.bands = bands;
        this.reuseFrame = reuseFrame;
        this.reduce = reduce;
        this.pixelStart = pixelStart;
        this.pixelEnd = pixelEnd;
        this.badPixels = badPixels;
    }

    /**
     * Opens a new file handle on each call, so two iterators read independently; an IOException
     * from opening is rethrown unchecked.
     */
    public FrameIterator iterator() {
        try {
			return new FrameIterator();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    public class FrameIterator extends RawFrameIterator implements Closeable {
        private final FileInputStream fs;

        private final FileChannel channel;
        private final long headerOffset;
        private int bandCountValue;
        private final long frameCountValue;
        private final int subsetWidth;
        private final int lineWidth;
        /**
         * Bytes of one whole frame in the file, counting the header's full band count and full
         * line width.
         */
        private final int fileFrameSize;
        private final int bandSize;
        private RawFrame frame;
        private byte[] dataBuffer;
        private long currentFrameIndex = 0;
        private final RtInterleave interleave;
        private final RtByteOrder byteOrder;
        private final CopyFrame frameCopy;
        private BandCount bandCount;
        private final DataSize dataSize;
        private final BandNames bandNames;
        private final Double scaling;
        private FloatFrame scalingFrame;
        private final int dataSizeBytes;
        private final int subsetBytes;
        private final int fullLineBytes;
        private final int pixelStrideBIP;
        /**
         * Start byte of the first frame for each band in BSQ, already shifted by pixelStart.
         */
        private long[] bsqOffsets;

        public FrameIterator() throws IOException {
            headerOffset = header.getHeaderOffset();
            fs = new FileInputStream(file);
            this.channel = fs.getChannel();
            // Starts past the header; each read path below also sets its own position before
            // reading.
            this.channel.position(headerOffset);

            bandCount = header.bandCount();
            lineWidth = header.pixelWidth().value;
            dataSize = header.dataSize();
            bandNames = (header.bandNames()).fromBands(bands);
            bandCountValue = bandCount.value;
            frameCountValue = header.frameCount().value;
            dataSizeBytes = dataSize.size;
            subsetWidth = pixelEnd - pixelStart;
            subsetBytes = subsetWidth * dataSizeBytes;
            fullLineBytes = lineWidth * dataSizeBytes;
            interleave = header.interleave();
            byteOrder = RtByteOrder.fromHeader(header.getByteOrder());
            // Computed before the BIL band override below, so the stride between frames in the
            // file still counts every band even when only a subset is read. Example: 4 bands of
            // 640 pixels at 2 bytes give 1280 bytes per band line and 5120 bytes per frame.
            fileFrameSize = bandCountValue * fullLineBytes;
            // For BIL the bands are read in the order they appear in the bands-array.
            if (bands != null && interleave.equals(RtInterleave.BIL)) {
                bandCount = new BandCount(bands.length);
                bandCountValue = bands.length;
            }
            bandSize = fullLineBytes;
            // Bytes per pixel across all bands in BIP, where the bands of one pixel lie next to
            // each other.
            pixelStrideBIP = dataSizeBytes * bandCount.value;
            // The decode array holds one value per pixel per read band, which matches dataBuffer,
            // since dataBuffer holds subsetBytes for each band.
            frameCopy = getCopyFrame(subsetWidth * bandCountValue, dataSize);

            // Sized for the subset only. Example: 100 pixels at 2 bytes with 3 bands gives 600
            // bytes.
            dataBuffer = new byte[subsetBytes * bandCountValue];
            scaling = header.getScaling();
            // With reuse, the output frames are made once here; otherwise next() makes new ones on
            // every call.
            if (reuseFrame) {
                frame = RawFrame.createFrame(dataSize, new BandCount(bandCountValue), new PixelWidth(subsetWidth), bandNames);
                if (scaling != null) {
                    scalingFrame = (FloatFrame) RawFrame.createFrame(DataSize.FLOAT_4, new BandCount(bandCountValue), new PixelWidth(subsetWidth), bandNames);
                }
            }

            // Since the iteration can start midway we must calculate a
            // correct offset for each band for each frame for BSQ.
            if (interleave.equals(RtInterleave.BSQ)){
                bsqOffsets = new long[bandCountValue];
                // Example: header offset 0, 100 frames, 640 pixels, 2 bytes and pixelStart 10 put
                // band 1 at (1*100*640 + 10)*2 = 128020.
                for(int i = 0; i < bandCountValue; i++) {
                    //             header        band                         row    pixel
                    bsqOffsets[i] = headerOffset + (i * frameCountValue * lineWidth + pixelStart) * dataSizeBytes;
                }
            }
        }

        @Override
        public boolean hasNext() {
            // Can turn false early after skip() or when reduce.y steps past the end. The file is
            // closed once the frames run out, so a for-each loop leaves no open handle.
            if (currentFrameIndex >= frameCountValue) {
                close();
                return false;
            }
            return true;
        }

        /**
         * Advances past frames without reading; the next read seeks from the new index.
         */
        public void skip() {
            currentFrameIndex++;
        }

        public void skip(int i) {
            currentFrameIndex += i;
        }

        @Override
        public RawFrame next() {
            try {
                // Returns null rather than throwing once the frames have run out.
                if (currentFrameIndex >= frameCountValue) {
                    return null;
                }

                if (!reuseFrame) {
                    frame = RawFrame.createFrame(dataSize, new BandCount(bandCountValue), new PixelWidth(subsetWidth), bandNames);
                }

                if (interleave.equals(RtInterleave.BSQ)) {
                    for (int i = 0; i < bandCountValue; i++) {
                        // Continuing the example, frame 3 of band 1 is at 128020 + 3*640*2 =
                        // 131860.
                        long position = bsqOffsets[i]+
                                currentFrameIndex * lineWidth  * dataSizeBytes;
                        channel.position(position);
                        channel.read(ByteBuffer.wrap(dataBuffer, i * subsetBytes, subsetBytes));
                    }
                    // The bands were read one after another into dataBuffer, which is the same
                    // layout as one BIL line, so the buffer is decoded as BIL.
                    frameCopy.fromBuffer(frame, dataBuffer, RtInterleave.BIL, byteOrder);
                } else if (interleave.equals(RtInterleave.BIL)) {
                    long position = headerOffset + currentFrameIndex * fileFrameSize;
                    if (bands == null) {
                        for (int i = 0; i < bandCountValue; i++) {
                            // Example: with 1280-byte band lines and pixelStart 10 at 2 bytes,
                            // band 2 starts 2560 + 20 bytes into the frame.
                            long bandOffset = position + (i * bandSize) +
                            		pixelStart * dataSizeBytes;
                            channel.position(bandOffset);
                            channel.read(ByteBuffer.wrap(dataBuffer, i * subsetBytes, subsetBytes));
                        }
                    } else {
                        // Read bands are packed one after another in the order given, so output
                        // band i holds file band bands[i] when no band is skipped.
                        int dataOffset = 0;
                        for (int i = 0; i < bands.length; i++) {
                            long bandOffset = position + (bands[i] * bandSize) +
                            		pixelStart * dataSizeBytes;
                            // Bands giving a negative offset are skipped
                            if (bandOffset >= 0) {
                                channel.position(bandOffset);
                                channel.read(ByteBuffer.wrap(dataBuffer, dataOffset, subsetBytes));
                                dataOffset += subsetBytes;
                            }
                        }
                    }
                    frameCopy.fromBuffer(frame, dataBuffer, interleave, byteOrder);
                } else if (interleave.equals(RtInterleave.BIP)) {
                    // Example: 4 bands at 2 bytes give an 8-byte pixel stride, so pixelStart 10
                    // starts 80 bytes into the frame.
                    long position = headerOffset + (currentFrameIndex * fileFrameSize) +
                            pixelStart * pixelStrideBIP;
                    channel.position(position);
                    // One contiguous read covers every band of every pixel in the range.
                    channel.read(ByteBuffer.wrap(dataBuffer, 0, subsetWidth * bandCountValue * dataSizeBytes));
                    frameCopy.fromBuffer(frame, dataBuffer, interleave, byteOrder);
                }
                // The step comes after the read, so the index can jump past frameCountValue, and
                // hasNext() then reports false.
                currentFrameIndex += reduce.y;

                if (scaling != null) {
                    final double localscaling = scaling;

                    if (!reuseFrame) {
                        scalingFrame = (FloatFrame) (RawFrame.createFrame(DataSize.FLOAT_4, new BandCount(bandCountValue), new PixelWidth(subsetWidth), bandNames));
                    }

                    // Each value is divided by the scale into the float frame; for example, a
                    // stored 500 with scale 100 gives 5.0.
                    float[][] origframe = scalingFrame.origframe;
                    for (int r = 0; r < frame.rows.value; r++) {
                        float[] orow = origframe[r];
                        for (int c = 0; c < frame.columns.value; c++) {
                            orow[c] = (float) (frame.getFrameValue(r, c) / localscaling);
                        }
                    }
                    return scalingFrame;
                } else {
                    // Bad-pixel correction runs only on this unscaled path.
                    if (badPixels.isApply()) {
                        badPixels.apply(frame);
                    }
                    return frame;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Also drops the buffers and frames; hasNext() calls this when the frames run out.
         */
        public void close() {
            try {
                channel.close();
                fs.close();
                dataBuffer = null;
                frame = null;
                scalingFrame = null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Decodes the bytes of dataBuffer into the typed frame, with one implementation for each data
     * size.
     */
    private interface CopyFrame {

        void fromBuffer(RawFrame frame, byte[] buffer, RtInterleave interleave, RtByteOrder byteOrder);
    }

    /**
     * bufferSize is the number of values per frame (pixels times bands), used to size the reusable
     * arrays of the float and double copiers.
     */
    private static CopyFrame getCopyFrame(int bufferSize, DataSize dataSize) {
        return switch (dataSize) {
            case SHORT_2 -> new CopyFrameShort();
            case FLOAT_4 -> new CopyFrameFloat(bufferSize);
            case DOUBLE_8 -> new CopyFrameDouble(bufferSize);
            case BYTE_1 -> new CopyFrameByte();
        };
    }

    /**
     * Single bytes have no byte order, so byteOrder is not passed on.
     */
    private static class CopyFrameByte implements CopyFrame {

        @Override
        public void fromBuffer(RawFrame frame, byte[] buffer, RtInterleave interleave, RtByteOrder byteOrder) {
            ((ByteFrame) frame).copyFromBuffer(buffer, interleave, false, 0);
        }
    }

    private static class CopyFrameShort implements CopyFrame {

        @Override
        public void fromBuffer(RawFrame frame, byte[] buffer, RtInterleave interleave, RtByteOrder byteOrder) {
            ((ShortFrame) frame).copyFromBuffer(buffer, interleave, byteOrder, false, 0);
        }
    }

    private static class CopyFrameFloat implements CopyFrame {

        private final float[] fbuffer;

        public CopyFrameFloat(int size) {
            this.fbuffer = new float[size];
        }

        @Override
        public void fromBuffer(RawFrame frame, byte[] buffer, RtInterleave interleave, RtByteOrder byteOrder) {
            // get(fbuffer) reads exactly fbuffer.length floats. That count matches dataBuffer's
            // size, since both come from the subset width times the band count.
            FloatBuffer floatBuffer = ByteBuffer.wrap(buffer).order(byteOrder.getNioOrder()).asFloatBuffer();
            floatBuffer.get(fbuffer);
            ((FloatFrame) frame).copyFromBuffer(fbuffer, interleave, false);
        }
    }

    private static class CopyFrameDouble implements CopyFrame {

        private final double[] doubleBuffer;

        public CopyFrameDouble(int size) {
            this.doubleBuffer = new double[size];
        }

        @Override
        public void fromBuffer(RawFrame frame, byte[] buffer, RtInterleave interleave, RtByteOrder byteOrder) {
            // Same decoding as the float case, with 8-byte values.
            DoubleBuffer floatBuffer = ByteBuffer.wrap(buffer).order(byteOrder.getNioOrder()).asDoubleBuffer();
            floatBuffer.get(doubleBuffer);
            ((DoubleFrame) frame).copyFromBuffer(doubleBuffer, interleave, false);
        }
    }

    /**
     * Common base so that file-backed and list-backed iterators can be used alike. size() returns
     * 0 unless a subclass overrides it, and neither subclass here does.
     */
    public static abstract class RawFrameIterator implements Iterator<RawFrame> {

		public int size() {
			return 0;
		}
    }

    /**
     * Iterates frames already held in memory.
     */
    public static class FrameListIterator extends RawFrameIterator {

        private final Iterator<RawFrame> iterator;

        public FrameListIterator(List<RawFrame> frames) {
            iterator = frames.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public RawFrame next() {
            return iterator.next();
        }
    }

}
