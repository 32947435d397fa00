/*
 * Streams the frames of a raw file from disk one at a time instead of loading the whole cube. The
 * reader only stores settings: an optional band subset, whether one frame object is reused, a line
 * step, a pixel range and bad-pixel correction. Each call to iterator() opens the file and works
 * out byte offsets for the BSQ, BIL or BIP layout. next() then reads the bytes of one frame,
 * converts them with a converter for the data type, and applies either header scaling or bad-pixel
 * correction. The file is closed once hasNext() finds no more frames.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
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

public class FrameReader implements Iterable<RawFrame> {

	private final RawHeader header;
	private final File file;
	/**
	 * Band indices to read, or null for all bands; the subset only applies to BIL and BSQ files.
	 */
	private final int[] bands;
	/**
	 * When true, every next() call fills and returns the same frame object, so callers must copy
	 * any frame they want to keep.
	 */
	private final boolean reuseFrame;
	/**
	 * Its y value is the number of lines next() advances, so lines in between are skipped.
	 */
	private final FrameListFromRaw.Reduce reduce;
	private final int pixelStart;
	private final int pixelEnd;
	private final BadPixels badPixels;

	/**
	 * Takes the file, header and bad pixels from the RawFile.
	 */
	public FrameReader(RawFile rawFile) {
		this(rawFile.file(), rawFile.header(), rawFile.getBadPixels());
	}
	/**
	 * Reads the frames as stored, with no bad pixel correction.
	 */
	public FrameReader(File file, RawHeader header) {
		this(file, header, new BadPixels());
	}

	public FrameReader(File file, RawHeader header, BadPixels badPixels) {
		// Reads all bands over the full pixel width, with one frame reused and every line read.
		this(file, header, null, true, FrameListFromRaw.Reduce.Original, 0, header.pixelWidth().value, badPixels);
	}

	public FrameReader(File file, RawHeader header, int[] bands, boolean reuseFrame, final FrameListFromRaw.Reduce reduce) {
		this(file, header, bands, reuseFrame, reduce, new BadPixels());
	}

	public FrameReader(File file, RawHeader header, int[] bands, boolean reuseFrame, final FrameListFromRaw.Reduce reduce, BadPixels badPixels) {
		this(file, header, bands, reuseFrame, reduce, 0, header.pixelWidth().value, badPixels);
	}

	/**
	 * spatialStart is inclusive and spatialEnd exclusive, so 10 and 60 read 50 pixels per band.
	 */
	public FrameReader(File file, RawHeader header, int[] bands, boolean reuseFrame, final FrameListFromRaw.Reduce reduce, int spatialStart, int spatialEnd, BadPixels badPixels) {
		this.file = file;
		this.header = header;
		this.bands = bands;
		this.reuseFrame = reuseFrame;
		this.reduce = reduce;
		this.pixelStart = spatialStart;
		this.pixelEnd = spatialEnd;
		this.badPixels = badPixels;
	}

	@Override
	public FrameIterator iterator() {
		// Each call opens the file anew, so two iterators read independently.
		try {
			return new FrameIterator();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns raw bytes in the read buffer into the typed values of a frame.
	 */
	private interface CopyFrame {
		void fromBuffer(RawFrame frame, byte[] frameRawBuffer, RtInterleave interleave, RtByteOrder byteOrderValue);
	}
	
	/**
	 * Keeps the file channel, read buffer and position between calls; use it from one thread and
	 * close it if iteration stops early.
	 */
	public class FrameIterator extends RawFrameIterator implements Closeable {

		private final FileInputStream fs;
		private final FileChannel c;
		private final long hOff;
		private int bandCount;
		private final long frameCount;
		private final int subsetPixels;
		private final int sourcePixels;
		private final int frameSize;
		private final int frameBandSize;
		private RawFrame frame;
		private byte[] data;
		private ByteBuffer bb;
		private long currentFrameIndex = 0;
		private final RtInterleave interleave;
		private final RtByteOrder byteOrderValue;
		private final CopyFrame frameCopy;
		private BandCount bc;
		private final DataSize dataSize;
		private final BandNames bandNames;
		private final Double scaling;
		private FloatFrame scalingFrame;
		private final int dataByteLength;
		private final int frameLengthSubsetBytes;
		private final int frameLengthAllBands;
		private final int pixelSizeBIP;
		private long[] bsqOffsets;
		public boolean explicitAddScaling = false;

		/**
		 * The header offset is where the first frame starts; the channel is placed there before
		 * any sizes are worked out.
		 */
		public FrameIterator() throws IOException {
			hOff = header.getHeaderOffset();
			fs = new FileInputStream(file);
			c = fs.getChannel();
			c.position(hOff);
			bc = header.bandCount();
			sourcePixels = header.pixelWidth().value;
			dataSize = header.dataSize();
			// BIP files always read every band, so the subset is passed for naming only when the
			// layout is BIL or BSQ.
			bandNames = header.bandNames().fromBands(header.interleave().equals(RtInterleave.BIP) ? null : bands);
			bandCount = bc.value;
			frameCount = header.frameCount().value;
			dataByteLength = dataSize.size;
			subsetPixels = pixelEnd - pixelStart;
			frameLengthSubsetBytes = subsetPixels * dataByteLength;
			frameLengthAllBands = sourcePixels * dataByteLength;

			interleave = header.interleave();
			byteOrderValue = RtByteOrder.fromHeader(header.getByteOrder());
			// Computed before bandCount may be reduced to the subset below, so frameSize stays the
			// on-disk stride between lines: 100 pixels of 2 bytes and 50 bands give 200 bytes per
			// band and 10000 per line.
			frameSize = bandCount * frameLengthAllBands;
			// Only BIL and BSQ can read single bands, because their band data is stored in
			// contiguous runs.
			if (bands != null && (interleave.equals(RtInterleave.BIL) || interleave.equals(RtInterleave.BSQ))) {
				bc = new BandCount(bands.length);
				bandCount = bands.length;
			}
			frameBandSize = frameLengthAllBands;
			// For BIP, bc still holds the full band count here, so this is the byte size of one
			// whole pixel.
			pixelSizeBIP = dataByteLength * bc.value;
			// The converter is sized to one output frame: subset pixels times bands read.
			frameCopy = getCopyFrame(subsetPixels * bandCount, dataSize);
			data = new byte[frameLengthSubsetBytes * bandCount];
			bb = ByteBuffer.wrap(data);
			scaling = header.getScaling();

			// With reuse on, the frame and its float copy for scaling are allocated once here
			// rather than on each next().
			if (reuseFrame) {
				frame = RawFrame.createFrame(dataSize, new BandCount(bandCount), new PixelWidth(subsetPixels), bandNames);
				if (scaling != null) {
					scalingFrame = (FloatFrame) RawFrame.createFrame(DataSize.FLOAT_4, new BandCount(bandCount), new PixelWidth(subsetPixels), bandNames);
				}
			}

			// In BSQ each band is a whole plane of frameCount lines, so each band's starting
			// offset is computed once.
			if (interleave.equals(RtInterleave.BSQ)) {
				bsqOffsets = new long[bandCount];

				for (int band = 0; band < bandCount; band++) {
					long longBand = bands != null ? bands[band] : band;
					// For example band 3, 1000 lines, 100 pixels, 2 bytes and pixel start 10 give
					// hOff + (300000 + 10) * 2 = hOff + 600020.
					bsqOffsets[band] = hOff + (longBand * frameCount * sourcePixels + pixelStart) * dataByteLength;
				}
			}
		}

		public boolean hasNext() {
			// The file is closed once the frames run out, so a for-each loop leaves no open handle.
			if (currentFrameIndex >= frameCount) {
				close();
				return false;
			}
			return true;
		}

		/**
		 * Moves on without reading and without applying the reduce step.
		 */
		public void skip() {
			currentFrameIndex++;
		}

		/**
		 * Advances by size lines, not by size times the reduce step.
		 */
		public void skip(int size) {
			currentFrameIndex += size;
		}

		public RawFrame next() {
			try {
				// Past the end this returns null instead of throwing.
				if (currentFrameIndex >= frameCount)
					return null;
				if (!reuseFrame) {
					// Create a new frame.
					frame = RawFrame.createFrame(dataSize, new BandCount(bandCount), new PixelWidth(subsetPixels), bandNames);
				}
				if (interleave.equals(RtInterleave.BSQ)) {
					// Each band will be in a full raw-file frame size, iterate over bands.
					// Note that current implementation requires that the data is purely
					// available as band raw-file frames. I.e. no other data after it.
					for (int iBand = 0; iBand < bandCount; iBand++) {
						// Within the band plane, each line takes sourcePixels samples, so line n
						// starts n * sourcePixels * dataByteLength bytes into the plane.
						final long offset = bsqOffsets[iBand] + currentFrameIndex * sourcePixels * dataByteLength;
						c.position(offset);
						final int bandOffset = iBand * frameLengthSubsetBytes;
						bb.limit(bandOffset + frameLengthSubsetBytes);
						bb.position(bandOffset);
						c.read(bb);
					}
					// The buffer now holds one band run after another, which is the BIL order
					// within a line, so it is converted as BIL.
					frameCopy.fromBuffer(frame, data, RtInterleave.BIL, byteOrderValue);
				} else if (interleave.equals(RtInterleave.BIL)) {
					// A BIL line holds each band's full pixel row in turn; only the pixel range of
					// each band is read.
					final long offset = hOff + currentFrameIndex * frameSize;
					if (bands == null) {
						for (int b = 0; b < bandCount; b++) {
							final long position = offset + (long) b * frameBandSize + (long) pixelStart * dataByteLength;
							c.position(position);
							final int bdestOff = b * frameLengthSubsetBytes;
							bb.limit(bdestOff + frameLengthSubsetBytes);
							bb.position(bdestOff);
							c.read(bb);
						}
					} else {
						int bdestOff = 0;
						for (int b = 0; b < bands.length; b++) {
							final long position = offset + (long) bands[b] * frameBandSize + (long) pixelStart * dataByteLength;
							// A band whose position is negative is skipped and takes no slot in
							// the buffer, so the bands that follow move forward.
							if (position >= 0) {
								c.position(position);
								bb.limit(bdestOff + frameLengthSubsetBytes);
								bb.position(bdestOff);
								c.read(bb);
								bdestOff = bdestOff + frameLengthSubsetBytes;
							}
						}
					}
					frameCopy.fromBuffer(frame, data, interleave, byteOrderValue);
				} else if (interleave.equals(RtInterleave.BIP)) {
					// BIP stores each pixel's bands together, so the pixel range is one contiguous
					// run starting pixelStart whole pixels into the line.
					final long offset = hOff + currentFrameIndex * frameSize + (long) pixelStart * pixelSizeBIP;
					c.position(offset);
					int pixelLength = subsetPixels * bandCount * dataByteLength;
					bb.limit(pixelLength);
					bb.position(0);
					c.read(bb);
					frameCopy.fromBuffer(frame, data, interleave, byteOrderValue);
				}

				currentFrameIndex += reduce.y;
				// When the header gives a scaling, the frame is returned as a float copy and no
				// bad-pixel correction is done on it.
				if (scaling != null) {
					if (!reuseFrame) {
						scalingFrame = (FloatFrame) RawFrame.createFrame(DataSize.FLOAT_4, new BandCount(bandCount), new PixelWidth(subsetPixels), bandNames);
					}
					// Values are multiplied by 1/scaling, so scaling 10000 turns a stored 5000
					// into 0.5; explicitAddScaling keeps the values as stored.
					applyScaling(scalingFrame.origframe, explicitAddScaling ? 1.0f : 1.0f / scaling.floatValue());
					return scalingFrame;
				} else {
					// Correction changes the frame in place before it is returned.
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
		 * Reads from the frame just filled and writes the scaled values into the float frame's
		 * arrays.
		 */
		private void applyScaling(float[][] origframe, float scaling) {
			for (int y = 0; y < frame.rows.value; y++) {
				float[] dest = origframe[y];
				for (int x = 0; x < frame.columns.value; x++) {
					dest[x] = frame.getFrameValue(y, x) * scaling;
				}
			}
		}

		/**
		 * Dropping the buffers frees memory and makes any next() after close fail rather than read
		 * stale data.
		 */
		public void close() {
			try {
				c.close();
				fs.close();
				data = null;
				bb = null;
				frame = null;
				scalingFrame = null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Float and double converters get an array of sizeExpected values up front, so no array is
	 * made per frame.
	 */
	private static CopyFrame getCopyFrame(int sizeExpected, DataSize dataSize) {
		switch (dataSize) {
		case BYTE_1: return new CopyFrameByte();
		case SHORT_2: return new CopyFrameShort();
		// Byte frames need no byte order; short, float and double frames use the order from the
		// header.
		case FLOAT_4: return new CopyFrameFloat(sizeExpected);
		case DOUBLE_8: return new CopyFrameDouble(sizeExpected);
		}
		throw new MatchException(null, null);
	}
	
	private static class CopyFrameByte implements CopyFrame {
		@Override
		public void fromBuffer(final RawFrame frame, final byte[] framedata, RtInterleave interleave, RtByteOrder byteOrderValue) {
			((ByteFrame) frame).copyFromBuffer(framedata, interleave, false, 0);
		}
	}

	private static class CopyFrameShort implements CopyFrame {
		@Override
		public void fromBuffer(final RawFrame frame, final byte[] framedata, RtInterleave interleave, RtByteOrder byteOrderValue) {
			((ShortFrame) frame).copyFromBuffer(framedata, interleave, byteOrderValue, false, 0);
		}
	}

	private static class CopyFrameFloat implements CopyFrame {
		private final float[] fbuffer;

		public CopyFrameFloat(int sizeExpected) {
			this.fbuffer = new float[sizeExpected];
		}

		@Override
		public void fromBuffer(final RawFrame frame, final byte[] framedata, RtInterleave interleave, RtByteOrder byteOrderValue) {
			// Exactly fbuffer.length floats are read from the start of the buffer, in the file's
			// byte order.
			ByteBuffer.wrap(framedata).order(byteOrderValue.getNioOrder()).asFloatBuffer().get(fbuffer);
			((FloatFrame) frame).copyFromBuffer(fbuffer, interleave, false);
		}
	}

	private static class CopyFrameDouble implements CopyFrame {
		private final double[] dbuffer;

		public CopyFrameDouble(int sizeExpected) {
			this.dbuffer = new double[sizeExpected];
		}

		@Override
		public void fromBuffer(final RawFrame frame, final byte[] framedata, RtInterleave interleave, RtByteOrder byteOrderValue) {
			// Same as the float case, but with 8-byte values.
			ByteBuffer.wrap(framedata).order(byteOrderValue.getNioOrder()).asDoubleBuffer().get(dbuffer);
			((DoubleFrame) frame).copyFromBuffer(dbuffer, interleave, false);
		}
	}
	
	/**
	 * Adds size() to Iterator; the iterators here do not override it, so they report 0.
	 */
	public static abstract class RawFrameIterator implements Iterator<RawFrame>{
		public int size() {
			// By default, return zero size.
			return 0;
		}
	}

	/**
	 * Gives an in-memory frame list the same iterator type as file reading, as
	 * FrameCube.iterator() uses.
	 */
	public static class FrameListIterator extends RawFrameIterator {

		private final Iterator<RawFrame> frames;
		
		public FrameListIterator(List<RawFrame> frames) {
			this.frames = frames.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return frames.hasNext();
		}

		@Override
		public RawFrame next() {
			return frames.next();
		}
	}
	
}
