/*
 * Presents frames already in memory as a RawFile. Its header takes the list size as the frame
 * count and the first frame's bands, width, data type and band names. It has no backing file, so
 * readRawHeader() and file() return null, and readFrames() returns the same list it was given.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.map.common.error.ErrorHandler;

public class FramesRawFile implements RawFile {

	private final List<RawFrame> frames;
	private final RawHeader header;

	public FramesRawFile(List<RawFrame> frames, RgbBands rgbBands) {
		this.frames = frames;
		// An empty list is rejected before the header is built, since the header needs a first
		// frame.
		if (frames.isEmpty()) {
			throw new ErrorHandler.InformationMessageException("No data has been recorded");
		}
		RawFrame firstFrame = frames.getFirst();
		header = new RawHeader(new FrameCount(frames.size()), firstFrame.rows, firstFrame.columns, firstFrame.getType());
		header.setBandNames(firstFrame.bandNames);
		header.setRgbBands(rgbBands);
	}

	@Override
	public RawHeader header() {
		return header;
	}

	@Override
	public ByteBuffer readRawHeader() {
		return null;
	}

	@Override
	public List<RawFrame> readFrames() {
		return frames;
	}

	@Override
	public File file() {
		return null;
	}

}
