/*
 * Holds a hyperspectral cube in memory as a list of frames, one per line, where each frame stores
 * bands as rows and pixels as columns. A cube is either loaded whole from a raw file and its
 * header, or created empty with given dimensions. Values are then read and written per sample, per
 * spectrum or cube-wide, and other cubes of the same shape can be combined element by element. On
 * save, a fresh header is built from the current fields and written together with the frames,
 * description, extra values and binary header.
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
	 * Index i is line i; each frame's rows are bands and its columns are pixels, which is the
	 * order every setFrameValue(band, column, value) call below uses.
	 */
	private final List<RawFrame> frames;
	private final PixelWidth width;
	private final FrameCount lines;
	private final DataSize dataSize;
	private final BandCount bands;
	private BandNames bandNames;
	private RgbBands rgbBands;
	private String description = "Created by Breeze";
	private RtReferenceTarget referenceTarget;
	private MaxSignal maxSignal;
	private ExtraHeaderValues extra;
	private ByteBuffer binaryHeader;
	private File rawFile;
	private RawHeader header;

	// Create from file
	public FrameCube(final File rawFile) {
		// Kept so that save() without an argument writes back to the same file and getHeader() can
		// return the loaded header.
		this.rawFile = rawFile;
		this.header = RawHeader.findByRaw(rawFile);
		frames = new FrameListFromRaw(rawFile, header);
		binaryHeader = FrameListFromRaw.readRawHeader(rawFile, header);
		bands = header.bandCount();
		width = header.pixelWidth();
		lines = header.frameCount();
		dataSize = header.dataSize();
		bandNames = header.bandNames();
		rgbBands = header.rgbBands();
		description = header.getDescription();
	}

	// Create a new empty cube
	public FrameCube(BandCount bands, PixelWidth width, FrameCount lines, DataSize dataSize) {
		// No band names are given, so the five-argument constructor falls back to names built from
		// the band indices.
		this(bands, width, lines, null, dataSize);
	}
	
	/**
	 * Allocates lines.value frames up front, so a cube of 500 lines holds 500 frames before any
	 * value is set.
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

		// This should always be set.
		rgbBands = RgbBands.fromBandCount(bands);
	}

	public final DataSize getDataSize() {
		return dataSize;
	}

	public void setDefaultSpectrum(float[] spectrum) {
		// Writes the same spectrum into every pixel of every frame; spectrum.length, not the band
		// count, sets how many bands are written.
		for (RawFrame frame : frames) {
			for (int ic = 0; ic < frame.getColumns().value; ic++) {
				for (int ib = 0; ib < spectrum.length; ib++) {
					frame.setFrameValue(ib, ic, spectrum[ib]);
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
	 * Do not change references to rgb-bands after MaxSignal have been
	 * calculated!
	 */
	public final MaxSignal getMaxSignal() {
		// Computed once on first use and cached, so later calls return the same object without
		// rereading the frames.
		if(maxSignal == null) {
			maxSignal = new MaxSignal(frames, rgbBands,false);
		}
		return maxSignal;
	}

	/**
	 * Here line is the pixel column inside the given frame; spectrum[ib] goes to band ib of that
	 * column.
	 */
	public final void setSpectrum(int frame, int line, final float[] spectrum) {
		final RawFrame f = frames.get(frame);
		for (int ib = 0; ib < spectrum.length; ib++) {
			f.setFrameValue(ib, line, spectrum[ib]);
		}
	}

	/**
	 * Returns a new array with one value per band of the cube, so changing it does not change the
	 * cube.
	 */
	public final float[] getSpectrum(int frame, int line) {
		final RawFrame f = frames.get(frame);
		final float[] spectrum = new float[getBandCount().value];
		for (int ib = 0; ib < spectrum.length; ib++) {
			spectrum[ib] = f.getFrameValue(ib, line);
		}
		return spectrum;
	}

	public final float getValue(int frame, int band, int line) {
		return frames.get(frame).getFrameValue(band, line);
	}

	public final void setValue(int frame, int band, int line, float value) {
		frames.get(frame).setFrameValue(band, line, value);
	}

	/**
	 * Set the same value for all pixels.
	 * @param value
	 */
	public final void setValue(float value) {
		// Uses each frame's own row and column counts, so every band of every pixel gets the
		// value.
		for (RawFrame raw : frames) {
			for (int c = 0; c < raw.getColumns().value; c++) {
				for (int ib = 0; ib < raw.getRows().value; ib++) {
					raw.setFrameValue(ib, c, value);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, so edits through it change this cube.
	 */
	public final List<RawFrame> getFrameList() {
		return frames;
	}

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

	/**
	 * Set the reference target that will be saved in the header during
	 * file-write. Note that this method does not change the reference target of
	 * the loaded file. The file has to be saved before this information is
	 * written to file.
	 * 
	 * @param referenceTarget
	 */
	public final void setReferenceTarget(RtReferenceTarget referenceTarget) {
		// Only stored here; save(File) attaches it to the header it builds.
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

	/**
	 * Set the binary header that will be included during file write. The
	 * contents of the header is not validated.
	 *
	 * @param binaryHeader
	 */
	public void setBinaryHeader(ByteBuffer binaryHeader) {
		this.binaryHeader = binaryHeader;
	}

	public ByteBuffer getBinaryHeader() {
		return binaryHeader;
	}

	/**
	 * A cube created empty has no header, so one is built from the current dimensions, RGB bands
	 * and band names on first call and then cached.
	 */
	public RawHeader getHeader() {
		if (header == null) {
			this.header = new RawHeader(rawFile, lines, bands, width, dataSize, rgbBands, bandNames);
		}
		return this.header;
	}
	
	public void save() {
		// Writes back to the file the cube was loaded from.
		save(rawFile);
	}

	public final void save(File file) {
		// The header is rebuilt on every save, so changes made through setBandNames or setRgbBands
		// are written, whatever getHeader() has cached.
		RawHeader rawHeader = new RawHeader(file, lines, bands, width, dataSize, rgbBands, bandNames);
		rawHeader.setReferenceTarget(referenceTarget);
		RawFileWriter.writeFramesAndHeader(file, frames, rawHeader, description, null, extra, binaryHeader);
	}

	public final boolean inside(int x, int y) {
		// x is the pixel column and y the line (frame) index; both must lie in [0, size).
		return x >= 0 && x < getWidth().value && y >= 0 && y < getLines().value;
	}

	public void subtract(FrameCube frameCube) {
		// Updates this cube in place, sample by sample, using the same frame, band and column
		// indices in the other cube, so that cube must be at least as large; for example 10 minus
		// 4 stores 6.
		for (int frame=0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					rawFrame.setFrameValue(ib, c, rawFrame.getFrameValue(ib, c) - frameCube.getValue(frame, ib, c));
				}
			}
		}
		
	}

	public void add(FrameCube frameCube) {
		// Same in-place, index-matched walk as subtract, adding the other cube's sample.
		for (int frame=0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					rawFrame.setFrameValue(ib, c, rawFrame.getFrameValue(ib, c) + frameCube.getValue(frame, ib, c));
				}
			}
		}
	}

	public void div(FrameCube frameCube) {
		// Same in-place, index-matched walk, dividing by the other cube's sample.
		for (int frame=0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					rawFrame.setFrameValue(ib, c, rawFrame.getFrameValue(ib, c) / frameCube.getValue(frame, ib, c));
				}
			}
		}
	}

	public void mult(FrameCube frameCube) {
		// Same in-place, index-matched walk, multiplying by the other cube's sample.
		for (int frame=0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					rawFrame.setFrameValue(ib, c, rawFrame.getFrameValue(ib, c) * frameCube.getValue(frame, ib, c));
				}
			}
		}
	}

	public FrameCube toFloat() {
		// Already float data returns this same cube rather than a copy, so later edits to the
		// result also change the source.
		if (dataSize.equals(DataSize.FLOAT_4)) {
			return this;
		}
		FrameCube out = new FrameCube(bands, width, lines, bandNames, DataSize.FLOAT_4);
		// Only description, RGB bands and binary header are carried over; reference target and
		// extra values are not.
		copySettings(out);
		for (int frame = 0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					out.setValue(frame, ib, c, rawFrame.getFrameValue(ib, c));
				}
			}
		}
		return out;
	}

	/**
	 * Fields are assigned by reference, so both cubes share the same binary header buffer.
	 */
	private void copySettings(FrameCube out) {
		out.description = description;
		out.rgbBands = rgbBands;
		out.binaryHeader = binaryHeader;
	}

	public FrameCube max() {
		// The result has one band holding the per-pixel maximum over all bands, named from its
		// index.
		FrameCube res = new FrameCube(new BandCount(1), width, lines, dataSize);
		for (int frame=0; frame < frames.size(); frame++) {
			RawFrame rawFrame = frames.get(frame);
			for (int c = 0; c < rawFrame.getColumns().value; c++) {
				// Starting at the lowest finite float lets all-negative spectra work: bands of -3,
				// -1 and -7 give -1.
				float max = -Float.MAX_VALUE;
				for (int ib = 0; ib < rawFrame.getRows().value; ib++) {
					max = Math.max(max, rawFrame.getFrameValue(ib, c));
				}
				res.setValue(frame, 0, c, max);
			}
		}
		return res;
	}

	public void setBpToZero() {
		// Bad pixel positions come from the HySpex binary header; with no binary header, nothing
		// changes.
		if (binaryHeader != null) {
			BadPixels badPixels = new HySpexHeader(binaryHeader).getBadPixels();
			for (int frame = 0; frame < frames.size(); frame++) {
				RawFrame rawFrame = frames.get(frame);
				for (HySpexHelper.BadPixel bp : badPixels) {
					// bp.y is used as the band row and bp.x as the pixel column, and the same
					// positions are zeroed in every frame.
					rawFrame.setFrameValue(bp.y, bp.x, 0);
				}
			}
		}
	}

	public void applyBp() {
		// Unlike setBpToZero, the correction itself is left to BadPixels.apply.
		if (binaryHeader != null) {
			try {
				BadPixels badPixels = new HySpexHeader(binaryHeader).getBadPixels();
				for (RawFrame rawFrame: frames) {
					badPixels.apply(rawFrame);
				}
			} catch (Exception e) {
				// Errors are printed and swallowed, so frames handled before the failure keep
				// their correction and later ones stay unchanged.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Presents an in-memory cube through the RawFile interface, so code that expects a raw file
	 * can take a cube without writing it to disk.
	 */
	public static class FrameCubeRawFile implements RawFile {

		private final FrameCube cube;
		private final RawHeader header;

		public FrameCubeRawFile(FrameCube cube) {
			this.cube = cube;
			// The header is built once from the cube's dimensions, band names and RGB bands;
			// changes made to the cube later are not reflected in it.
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
			// An in-memory cube exposes no binary header through this view.
			return null;
		}

		@Override
		public List<RawFrame> readFrames() {
			// Returns the cube's own frame list rather than a copy.
			return cube.frames;
		}

		@Override
		public File file() {
			return null;
		}
	}

}
