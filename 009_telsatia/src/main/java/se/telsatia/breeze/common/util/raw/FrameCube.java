/*
 * Holds a hyperspectral cube in memory as a list of RawFrame objects, one per line, where a
 * frame's rows are bands and its columns are pixels across. A cube is either loaded from a raw
 * file with its header and leading binary header, or built empty from given dimensions. It offers
 * per-value and per-spectrum access, element-wise arithmetic against another cube, conversion to
 * float, a band maximum, and bad-pixel handling driven by the binary header. The cube is written
 * back by building a new RawHeader from its current fields.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;

public class FrameCube {

	/**
	 * List index is the line number; each entry is one frame of bands by pixels.
	 */
	private final List<RawFrame> frames;
	private final BandCount bands;
	private final PixelWidth width;
	private final FrameCount lines;

	private final DataSize dataSize;
	private RgbBands rgbBands;
	private BandNames bandNames;
	private RtReferenceTarget referenceTarget;
	private MaxSignal maxSignal;
	private String description = "Created by Breeze";
	private ExtraHeaderValues extra;
	private ByteBuffer binaryHeader;
	private File rawFile;
	private RawHeader header;

	/**
	 * Finds the header beside the raw file, reads all frames at original resolution and copies the
	 * bytes before the header offset as the binary header; the dimensions, names, RGB bands and
	 * description all come from the header, while reference target and extra values stay null.
	 */
	public FrameCube(File rawFile) {
		this.rawFile = rawFile;
		this.header = RawHeader.findByRaw(rawFile);
		this.frames = new FrameListFromRaw(rawFile, header);
		this.binaryHeader = FrameListFromRaw.readRawHeader(rawFile, header);

		this.bands = header.bandCount();
		this.width = header.pixelWidth();
		this.lines = header.frameCount();
		this.dataSize = header.dataSize();
		this.bandNames = header.bandNames();
		this.rgbBands = header.rgbBands();
		this.description = header.getDescription();
	}
	
	public FrameCube(BandCount bands, PixelWidth width, FrameCount lines, DataSize dataSize) {
		this(bands, width, lines, null, dataSize);
	}

	/**
	 * Allocates one blank frame per line with the given data size; when no band names are given,
	 * names are made from band indices.
	 */
	public FrameCube(BandCount bands, PixelWidth width, FrameCount lines, BandNames bandNames, DataSize dataSize) {
		this.bands = bands;
		this.width = width;
		this.lines = lines;
		this.dataSize = dataSize;
		if (bandNames == null) {
			this.bandNames = BandNames.fromIndex(bands.value);
		} else {
			this.bandNames = bandNames;
		}

		frames = new ArrayList<RawFrame>();
		for (int i = 0; i < lines.value; i++) {
			frames.add(Frame.createFrame(dataSize, bands, width, bandNames));
		}

		this.rgbBands = RgbBands.fromBandCount(bands);
	}

	public final DataSize getDataSize() {
		return dataSize;
	}

	/**
	 * Writes the same spectrum into every pixel of every frame, with spectrum index i going to row
	 * i, so it must not be longer than the band count.
	 */
	public void setDefaultSpectrum(float[] spectrum) {
		for (RawFrame frame : frames) {
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int i = 0; i < spectrum.length; i++) {
					frame.setFrameValue(i, x, spectrum[i]);
				}
			}
		}

	}

	public void setBandNames(BandNames bandNames) {
		this.bandNames = bandNames;
	}

	public final BandNames getBandNames() {
		return bandNames;
	}

	public void setRgbBands(RgbBands rgbBands) {
		this.rgbBands = rgbBands;

	}

	public final RgbBands getRgbBands() {
		return rgbBands;
	}

	/**
	 * Computed from the frames and RGB bands on the first call, then the same object is returned
	 * on later calls.
	 */
	public final MaxSignal getMaxSignal() {
		if (maxSignal == null) {
			maxSignal = new MaxSignal(frames, rgbBands);
		}
		return maxSignal;
	}

	/**
	 * Writes the spectrum of pixel x in the given line; data index i goes to row (band) i.
	 */
	public final void setSpectrum(int frame, int x, float[] data) {
		RawFrame raw = frames.get(frame);
		for (int i = 0; i < data.length; i++) {
			raw.setFrameValue(i, x, data[i]);
		}
	}

	/**
	 * The returned array always has the cube's band count, read down the rows of column x.
	 */
	public final float[] getSpectrum(int frame, int x) {
		RawFrame raw = frames.get(frame);
		float[] data = new float[getBandCount().value];
		for (int i = 0; i < data.length; i++) {
			data[i] = raw.getFrameValue(i, x);
		}
		return data;
	}

	/**
	 * The second argument is the row within the frame, the same index setSpectrum uses for a band.
	 */
	public final float getValue(int frame, int line, int x) {
		return frames.get(frame).getFrameValue(line, x);
	}

	public final void setValue(int frame, int line, int x, float value) {
		frames.get(frame).setFrameValue(line, x, value);
	}

	public final void setValue(float value) {
		for (RawFrame frame : frames) {
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {
					frame.setFrameValue(y, x, value);
				}
			}
		}
	}

	public final List<RawFrame> getFrameList() {
		return frames;
	}

	/**
	 * The iterator walks the in-memory list, not the file.
	 */
	public final FrameReader.RawFrameIterator iterator() {
		return new FrameReader.FrameListIterator(frames);
	}

	public final Frame getFrame(int frame) {
		return frames.get(frame);
	}

	public final BandCount getBandCount() {
		return bands;
	}

	public final PixelWidth getWidth() {
		return width;
	}

	public final FrameCount getLines() {
		return lines;
	}

	public final void setReferenceTarget(RtReferenceTarget referenceTarget) {
		this.referenceTarget = referenceTarget;
	}

	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setExtra(ExtraHeaderValues extra) {
		this.extra = extra;
	}

	public void setBinaryHeader(ByteBuffer binaryHeader) {
		this.binaryHeader = binaryHeader;
	}

	public RawHeader getHeader() {
		return header;
	}

	public void save() {
		save(rawFile);
	}

	/**
	 * A fresh RawHeader is built from the current dimensions, names and RGB bands, so the header
	 * loaded in the constructor is not what gets written; the reference target, description, extra
	 * values and binary header go along with it.
	 */
	public final void save(File rawFile) {
		RawHeader rawHeader = new RawHeader(rawFile, lines, bands, width, dataSize, rgbBands, bandNames);
		rawHeader.setReferenceTarget(referenceTarget);
		RawFileWriter.writeFramesAndHeader(rawFile, frames, rawHeader, description, null, extra, binaryHeader);
	}

	/**
	 * x is checked against the pixel width and y against the number of lines; with width 640 and
	 * 100 lines, (639, 99) is inside and (640, 0) is not.
	 */
	public final boolean inside(int x, int y) {
		return (x >= 0 && x < getWidth().value && y >= 0 && y < getLines().value);
	}

	/**
	 * Changes this cube in place, value by value; the other cube is indexed with this cube's frame
	 * count, rows and columns, so it must be at least that large.
	 */
	public void subtract(FrameCube other) {
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {
					float val = frame.getFrameValue(y, x) - other.getValue(i, y, x);
					frame.setFrameValue(y, x, val);
				}
			}
		}
	}

	public void add(FrameCube other) {
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {
					float val = frame.getFrameValue(y, x) + other.getValue(i, y, x);
					frame.setFrameValue(y, x, val);
				}
			}
		}
	}

	/**
	 * Float division does not throw on a zero divisor; it yields infinity or NaN in that cell.
	 */
	public void div(FrameCube other) {
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {
					float val = frame.getFrameValue(y, x) / other.getValue(i, y, x);
					frame.setFrameValue(y, x, val);
				}
			}
		}
	}

	public void mult(FrameCube other) {
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {
					float val = frame.getFrameValue(y, x) * other.getValue(i, y, x);
					frame.setFrameValue(y, x, val);
				}
			}
		}
	}

	/**
	 * Returns this same object when the data is already four-byte float; otherwise a new float
	 * cube is filled value by value.
	 */
	public FrameCube toFloat() {
		if (dataSize.equals(DataSize.FLOAT_4)) {
			return this;
		}
		FrameCube res = new FrameCube(bands, width, lines, bandNames, DataSize.FLOAT_4);
		copySettings(res);
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				for (int y = 0; y < frame.getRows().value; y++) {

					res.setValue(i, y, x, frame.getFrameValue(y, x));
				}
			}
		}
		return res;
	}

	/**
	 * Only the description, RGB bands and binary header are carried over; the reference target and
	 * extra values are not.
	 */
	private void copySettings(FrameCube other) {
		other.description = description;
		other.rgbBands = rgbBands;
		other.binaryHeader = binaryHeader;

	}

	/**
	 * Builds a one-band cube holding, for each line and pixel, the largest value down the rows; a
	 * column of 3, 7 and 5 stores 7 at row 0. Starting from -Float.MAX_VALUE means a frame with no
	 * rows leaves that value.
	 */
	public FrameCube max() {
		FrameCube res = new FrameCube(new BandCount(1), width, lines, dataSize);
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (int x = 0; x < frame.getColumns().value; x++) {
				float max = -Float.MAX_VALUE;
				for (int y = 0; y < frame.getRows().value; y++) {
					max = Math.max(max, frame.getFrameValue(y, x));
				}
				res.setValue(i, 0, x, max);
			}
		}
		return res;
	}

	/**
	 * Does nothing without a binary header, which cubes built from dimensions lack unless
	 * setBinaryHeader was called; otherwise each listed bad pixel is set to zero at row y, column
	 * x in every frame.
	 */
	public void setBpToZero() {
		if (binaryHeader == null) {
			return;
		}
		BadPixels bp = new HySpexHeader(binaryHeader).getBadPixels();
		for (int i = 0; i < frames.size(); i++) {
			RawFrame frame = frames.get(i);
			for (HySpexHelper.BadPixel pixel : bp) {
				frame.setFrameValue(pixel.y, pixel.x, 0f);
			}
		}
	}

	/**
	 * Any exception is printed and swallowed, so frames already processed keep their changes and
	 * the rest are left as they were.
	 */
	public void applyBp() {
		if (binaryHeader == null) {
			return;
		}
		try {
			BadPixels bp = new HySpexHeader(binaryHeader).getBadPixels();
			for (RawFrame frame : frames) {
				bp.apply(frame);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Presents an in-memory cube as a RawFile: the header is built from the cube's fields, there
	 * is no file or binary header, and readFrames hands back the cube's own frame list.
	 */
	public static class FrameCubeRawFile implements RawFile {

		private final FrameCube cube;
		private final RawHeader header;

		public FrameCubeRawFile(FrameCube cube) {
			this.cube = cube;
			header = new RawHeader(cube.getLines(), cube.bands, cube.width, cube.dataSize);
			header.setBandNames(cube.bandNames);
			header.setRgbBands(cube.getRgbBands());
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
		public File file() {
			return null;
		}

		@Override
		public List<RawFrame> readFrames() {
			return cube.frames;
		}

	}
}
