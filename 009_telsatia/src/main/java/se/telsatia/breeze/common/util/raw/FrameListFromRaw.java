/*
 * Reads the frames of a raw file into a list through a FrameReader that is given the bad-pixel set
 * for the file and header image option. Constructors can locate the header from the raw file,
 * apply a reduction and pass a frame selection. Static helpers read the bytes before the header
 * offset, read a range of frames, or hand frames one at a time to a callback without keeping them.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.BadPixels;

public class FrameListFromRaw extends ArrayList<RawFrame> {

	private final RawHeader header;

	public FrameListFromRaw(File rawFile, RawHeader header) {
		this(rawFile, header, Reduce.Original);
	}

	public FrameListFromRaw(File rawFile) {
		this(rawFile, RawHeader.findByRaw(rawFile));
	}

	public FrameListFromRaw(File rawFile, Reduce reduce) {
		this(rawFile, RawHeader.findByRaw(rawFile), reduce);
	}

	public FrameListFromRaw(File rawFile, RawHeader header, Reduce reduce) {
		this(rawFile, header, reduce, null);
	}

	public FrameListFromRaw(File rawFile, RawHeader header, int[] frames) {
		this(rawFile, header, Reduce.Original, frames);
	}

	public FrameListFromRaw(File rawFile, RawHeader header, Reduce reduce, int[] frames) {
		// The frames are read before the header field is set, since the superclass constructor
		// needs the finished list.
		super(readFramesFromFile(rawFile, header, reduce, frames));
		this.header = header;
	}

	public RawHeader getHeader() {
		return header;
	}

	/**
	 * Sums each frame's own dataSize, so reduced frames count at their reduced size.
	 */
	public long totalDataSize() {
		long res = 0;
		for (int i = 0; i < size(); i++) {
			res += get(i).dataSize();
		}
		return res;
	}

	/**
	 * A missing file fails with a RuntimeException before any reader is opened; the iterator is
	 * closed when reading ends or throws.
	 */
	private static List<RawFrame> readFramesFromFile(File rawFile, RawHeader header, Reduce reduce, int[] frames) {
		if (!rawFile.exists()) {
			throw new RuntimeException("File does not exist " + rawFile);
		}

		final BadPixels bp = RawFile.getBadPixels(rawFile, header.getImageOption());

		try (FrameReader.FrameIterator iterator = new FrameReader(rawFile, header, frames, false, reduce, bp).iterator()) {
			final List<RawFrame> list = new ArrayList<RawFrame>();

			while (iterator.hasNext()) {
				list.add(iterator.next());
			}
			return list;
		}

	}

	/**
	 * The buffer is sized to the header offset, which must fit in an int; an offset of zero gives
	 * an empty buffer without opening the file. The position is reset to 0 so callers read from
	 * the start of the header bytes.
	 */
	public static ByteBuffer readRawHeader(File rawFile, RawHeader h) {
		long offset = h.getHeaderOffset();
		ByteBuffer headerBuffer = ByteBuffer.allocate((int) offset);

		if (offset > 0) {
			try (FileInputStream info = new FileInputStream(rawFile)) {
				info.getChannel().read(headerBuffer);
				headerBuffer.position(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return headerBuffer;

	}

	/**
	 * endFrame is exclusive: fromFrame 10 and endFrame 15 gives frames 10 to 14, fewer if the file
	 * ends first, and none when endFrame is not above fromFrame.
	 */
	public static List<Frame> readPartFramesFromFile(File rawFile, RawHeader header, int fromFrame, int endFrame) {

		if (!rawFile.exists()) {
			throw new RuntimeException("File does not exist " + rawFile);
		}

		final BadPixels bp = RawFile.getBadPixels(rawFile, header.getImageOption());
		try (FrameReader.FrameIterator iterator = new FrameReader(rawFile, header, null, false, Reduce.Original, bp).iterator()) {
			iterator.skip(fromFrame);
			List<Frame> list = new ArrayList<Frame>();

			int numToRead = endFrame - fromFrame;
			for (int i = 0; i < numToRead; i++) {
				if (iterator.hasNext()) {
					Frame frame = iterator.next();
					list.add(frame);
				}

			}
			return list;
		}

	}

	/**
	 * Reduction factors along x and y; Original is 1 by 1, and isReduced is true when either
	 * factor is above 1, so (2, 1) counts as reduced.
	 */
	public static class Reduce {
		public final int x, y;

		public static Reduce Original = new Reduce(1, 1);

		public Reduce(int both) {
			this(both, both);
		}

		public Reduce(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public boolean isReduced() {
			return x > 1 || y > 1;
		}
	}

	public static interface FrameCallback {
		public void onFrame(Frame frame);
	}

	/**
	 * Each frame goes to the callback as soon as it is read, and none are collected here; the
	 * iterator is closed after the last frame or when the callback throws.
	 */
	public static void forEachFrame(File raw, RawHeader hdr, FrameCallback frameCallback) {
		if (!raw.exists()) {
			throw new RuntimeException("File does not exist " + raw);
		}
		final BadPixels bp = RawFile.getBadPixels(raw, hdr.getImageOption());
		try (FrameReader.FrameIterator iterator = new FrameReader(raw, hdr, bp).iterator()) {
			while (iterator.hasNext()) {
				Frame frame = iterator.next();
				frameCallback.onFrame(frame);
			}
		}
	}
}
