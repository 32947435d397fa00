/*
 * Holds a list of bad sensor pixels, each a column x and band row y with neighbour rows y_up and
 * y_down, and repairs frames by overwriting each bad value with a distance-weighted interpolation
 * of the two neighbour rows in the same column. The constructor turns the list into an array of
 * apply entries, and both apply methods walk only that array. Later edits to the list returned by
 * getList therefore do not reach them. applyOnFile streams every frame of a raw file through apply
 * into a temp file, rewrites the header, and moves the temp file over the original.
 * createBadPixels finds bad pixels by thresholding a dark reference file, and fromString and
 * toBadPixelArray use 1-based indices y*width+x+1.
 */
package se.telsatia.breeze.common.util.type;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.FrameReader.FrameIterator;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RawHeader.DescriptionData;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager.AuditTrail;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHeader.UnknowHySpexFormat;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.HySpexHelper.BadPixel;
import se.telsatia.map.common.error.Logg;

public class BadPixels implements Iterable<BadPixel> {

	private final List<BadPixel> list;
	/**
	 * Besides setApply, the apply methods clear this flag when interpolation throws; isApply also
	 * reports false for an empty list.
	 */
	private boolean apply = true;
	/**
	 * Filled only by rebuildApplyEntries, which runs once from the constructor.
	 */
	private BadPixelApplyEntry[] applyEntries = new BadPixelApplyEntry[0];

	/**
	 * dyUp and dyDown are row distances to each neighbour. For y=5, yUp=4, yDown=7 they are 1 and
	 * 2 and invScale is 1/3, so the result is (v1*2+v2*1)/3 and the nearer neighbour weighs more.
	 */
	private static final class BadPixelApplyEntry {
		final int x, y, yUp, yDown;
		final int dyUp, dyDown;
		final float invScale;

		BadPixelApplyEntry(int x, int y, int yUp, int yDown) {
			this.x = x;
			this.y = y;
			this.yUp = yUp;
			this.yDown = yDown;
			this.dyUp = Math.abs(y - yUp);
			this.dyDown = Math.abs(yDown - y);
			float dyTotal = dyUp + dyDown;
			this.invScale = dyTotal != 0f ? 1f / dyTotal : 0f;
		}

		@Override
		public String toString() {
			return "[" + x + ", " + y + "]";
		}
	}

	/**
	 * An empty set that is not flagged for applying.
	 */
	public BadPixels() {
		this(new ArrayList<>(), false);
	}

	public BadPixels(List<BadPixel> list, boolean apply) {
		this.list = list;
		this.apply = apply;
		rebuildApplyEntries();
	}

	public int size() {
		return list.size();
	}

	public List<BadPixel> getList() {
		return list;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public void setApply(boolean apply) {
		this.apply = apply;
	}

	public boolean isApply() {
		return !isEmpty() && apply;
	}

	@Override
	public Iterator<BadPixel> iterator() {
		return list.iterator();
	}

	/**
	 * 1-based row-major index. For x=3, y=2, width 10 this gives 2*10+3+1=24.
	 */
	public int[] toBadPixelArray(int pixelWidth) {
		int[] res = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			BadPixel bp = list.get(i);
			res[i] = bp.y * pixelWidth + bp.x + 1;
		}
		return res;
	}

	public String toBadPixelArrayString(int pixelWidth) {
		return Arrays.stream(toBadPixelArray(pixelWidth)).mapToObj(String::valueOf).collect(Collectors.joining(";"));
	}

	/**
	 * Returns silently for a missing or non-HySpex file. A header that cannot be parsed is only
	 * logged at debug level, and no audit entry is written.
	 */
	public static void applyOnHySpexFile(BreezeProgress progress, RawFile file, AuditTrail trail) {
		if (!FileHelper.exists(file))
			return;

		File f = file.file();

		if (HySpexHelper.isHySpexFile(f)) {
			try {
				HySpexHeader header = new HySpexHeader(f);
				applyOnHySpexFile(progress, header.getBadPixels(), trail, f, header);
			} catch (UnknowHySpexFormat e) {
				Logg.debug("Cannot parse HySpex header", e);
			}
		}
	}

	public static void applyOnHySpexFile(BreezeProgress progress, BadPixels badPixels, AuditTrail trail,
			File f, HySpexHeader header) {
		// The audit says "No bad pixels" both when the header counts none and when applyOnFile
		// skipped the file.
		if (header.nobp > 0 && header.getBadPixels().applyOnFile(progress, f)) {
			trail.audit("Corrected data for " + header.nobp + " bad pixels");
		} else {
			trail.audit("No bad pixels");
		}
	}

	public boolean applyOnFile(BreezeProgress progress, File file) {
		RawFileImpl rf = new RawFileImpl(file);
		RawHeader header = rf.header();
		DescriptionData descriptionData = header.getDescriptionData();

		// Leaves the file untouched and returns false for an empty file or when the description's
		// image option does not allow bad-pixel correction.
		if (header.getTotalSize() == 0 || !descriptionData.imageOption.isApplyBp(true))
			return false;

		int lineCount = header.frameCount().value;
		Logg.trace("Correcting bad pixels: " + file, new Object[0]);
		progress.setInfoText("Correcting bad pixels: " + FileHelper.getFileName(file));
		progress.setMaximumAndReset(lineCount);

		// The original header bytes are written first so the temp file keeps the same layout
		// before the frames follow.
		ByteBuffer headerBuffer = rf.readRawHeader();
		File tempfile = FileHelper.createTempFileInWorkspace("raw");
		BandCount bandCount = header.bandCount();
		PixelWidth pixelWidth = header.pixelWidth();
		try (RawFileFrameWriter writer = new RawFileFrameWriter(tempfile, bandCount, pixelWidth,
				header.dataSize());
				FrameIterator it = new FrameReader(file, header, this).iterator()) {

			writer.writeHeader(headerBuffer);

			while (it.hasNext()) {
				RawFrame frame = it.next();
				apply(frame);
				writer.writeFrame(frame);
				progress.incStep();
			}

			// Marks the file as corrected with image option RAW_BP and rewrites the header with
			// the number of frames actually written.
			Description description = new Description(header.getDescription());
			description.set("image option", "RAW_BP");

			header.writeByRaw(file, bandCount, pixelWidth, writer.lineCount(), description.toString(),
					new ExtraHeaderValues(header.getParser()), header.getHeaderOffset());
		}

		// Move to original file
		FileHelper.moveFile(tempfile, file);
		return true;
	}

	/**
	 * Frame arrays are indexed [band row][column x]. Any exception, for example a neighbour row
	 * outside the frame, is logged and clears the apply flag. Entries already written before the
	 * failure stay changed.
	 */
	public void apply(Frame frame) {
		try {
			final BadPixels.BadPixelApplyEntry[] tmp = this.applyEntries;

			if (frame instanceof DoubleFrame df) {
				double[][] data = df.origframe;
				for (int i = 0; i < tmp.length; i++) {
					BadPixels.BadPixelApplyEntry e = tmp[i];

					double v1 = data[e.yUp][e.x];
					double v2 = data[e.yDown][e.x];

					data[e.y][e.x] = (v1 * e.dyDown + v2 * e.dyUp) * e.invScale;
				}
			} else if (frame instanceof FloatFrame ff) {
				float[][] data = ff.origframe;
				for (int i = 0; i < tmp.length; i++) {
					BadPixels.BadPixelApplyEntry e = tmp[i];

					float v1 = data[e.yUp][e.x];
					float v2 = data[e.yDown][e.x];

					data[e.y][e.x] = (v1 * e.dyDown + v2 * e.dyUp) * e.invScale;
				}
			} else if (frame instanceof ShortFrame sf) {
				short[][] data = sf.origframe;
				for (int i = 0; i < tmp.length; i++) {
					BadPixels.BadPixelApplyEntry e = tmp[i];

					// Masking reads shorts as unsigned, so 40000 interpolates as 40000 rather than
					// a negative number. The float result is truncated back to short.
					int v1 = data[e.yUp][e.x] & 0xffff;
					int v2 = data[e.yDown][e.x] & 0xffff;

					data[e.y][e.x] = (short) ((v1 * e.dyDown + v2 * e.dyUp) * e.invScale);
				}
			} else if (frame instanceof ByteFrame bf) {
				byte[][] data = bf.origframe;
				for (int i = 0; i < tmp.length; i++) {
					BadPixels.BadPixelApplyEntry e = tmp[i];

					int v1 = data[e.yUp][e.x] & 0xff;
					int v2 = data[e.yDown][e.x] & 0xff;

					data[e.y][e.x] = (byte) ((v1 * e.dyDown + v2 * e.dyUp) * e.invScale);
				}
			} else {
				// Other frame types go through the generic getter and setter, averaging in double
				// and storing a float.
				for (int i = 0; i < tmp.length; i++) {
					BadPixels.BadPixelApplyEntry e = tmp[i];

					double v1 = frame.getFrameValue(e.yUp, e.x);
					double v2 = frame.getFrameValue(e.yDown, e.x);

					float avg = (float) (v1 * e.dyDown + v2 * e.dyUp) * e.invScale;
					frame.setFrameValue(e.y, e.x, avg);
				}
			}
		} catch (Exception e) {
			Logg.error("Cannot apply bad pixels", e);
			this.apply = false;
		}
	}

	/**
	 * A jblas FloatMatrix is stored column-major, so element (row y, column x) sits at y + x*rows.
	 * Only the first failure is logged, because the flag check skips later ones.
	 */
	public void apply(FloatMatrix mat) {
		try {
			float[] data = mat.data;
			int rows = mat.rows;
			BadPixels.BadPixelApplyEntry[] arr = this.applyEntries;
			for (int i = 0; i < arr.length; i++) {
				BadPixels.BadPixelApplyEntry e = arr[i];
				int colOffset = e.x * rows;

				float v1 = data[e.yUp + colOffset];
				float v2 = data[e.yDown + colOffset];

				data[e.y + colOffset] = (v1 * e.dyDown + v2 * e.dyUp) * e.invScale;
			}
		} catch (Exception e) {
			if (this.apply) {
				Logg.error("Cannot apply bad pixels", e);
				this.apply = false;
			}
		}
	}

	private void rebuildApplyEntries() {
		ArrayList<BadPixels.BadPixelApplyEntry> entries = new ArrayList<>(this.list.size());

		for (int i = 0; i < this.list.size(); i++) {
			BadPixel bad = this.list.get(i);
			int up = bad.y_up;
			int down = bad.y_down;

			// With one neighbour missing, both sides use the other one. For y=5, up=-1, down=6
			// this gives up=down=6 and invScale 0.5, so the pixel becomes a copy of row 6.
			if (up < 0 && down >= 0) {
				up = down;
			} else if (down < 0 && up >= 0) {
				down = up;
			} else if (up < 0 && down < 0) {
				continue;
			}

			// A zero total distance means the neighbour is the bad row itself. invScale would be 0
			// and the pixel would be set to zero, so the entry is dropped.
			if (Math.abs(bad.y - up) + Math.abs(down - bad.y) == 0)
				continue;

			entries.add(new BadPixels.BadPixelApplyEntry(bad.x, bad.y, up, down));
		}

		this.applyEntries = entries.toArray(new BadPixels.BadPixelApplyEntry[0]);
	}

	/**
	 * Builds a gray marker image where bad pixels are set to 255.
	 */
	public BufferedImage toBufferedImage(int width, int height) {
		// A fresh TYPE_BYTE_GRAY image starts at 0, so only bad pixels show as 255.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (BadPixel bp : list) {
			// Skip points outside the image
			if (bp.x < 0 || bp.x >= width || bp.y < 0 || bp.y >= height)
				continue;
			img.getRaster().setSample(bp.x, bp.y, 0, 255);
		}
		return img;
	}

	public void printBadPixels() {
		System.out.println("BadPixels count: " + this.list.size());
		for (int i = 0; i < this.list.size(); i++) {
			BadPixel bad = this.list.get(i);
			System.out.printf("BadPixel #%d -> x: %d, y: %d (y_up: %d, y_down: %d)%n",
					i + 1, bad.x, bad.y, bad.y_up, bad.y_down);
		}
	}

	/**
	 * Marks the bad pixel positions in the frame with 1.
	 */
	public void setBadPixels(Frame frame) {
		// Only bad positions are written. All other frame values are left as they were.
		int rows = frame.getRows().value;
		int cols = frame.getColumns().value;
		for (BadPixel bp : list) {
			// Skip points outside the frame
			if (bp.x < 0 || bp.x >= cols || bp.y < 0 || bp.y >= rows)
				continue;
			frame.setFrameValue(bp.y, bp.x, 1f);
		}
	}

	/**
	 * Null or empty input gives an empty, non-applied set. Blank tokens are skipped, but a
	 * non-numeric token throws NumberFormatException from parseInt. This accepts what
	 * toBadPixelArrayString produces.
	 */
	public static BadPixels fromString(String badPixelInput, int width, int height) {
		if (badPixelInput == null || badPixelInput.length() <= 0)
			return new BadPixels();

		int[] bp = Arrays.stream(badPixelInput.split(";")).map(String::trim).filter(s -> !s.isEmpty())
				.mapToInt(Integer::parseInt).toArray();

		// Use HySpexHelper to populate BadPixel entries
		return HySpexHelper.getBadPixels(bp, bp.length, width, height);
	}

	/**
	 * Returns null when the file is empty or reading fails. A pixel is bad if its value in any
	 * frame falls outside [minthres, maxthres]; NaN values fail both comparisons and are never
	 * flagged.
	 */
	public static BadPixels createBadPixels(File file, double minthres, double maxthres) {

		try {
			RawFileImpl rf = new RawFileImpl(file);
			RawHeader header = rf.header();

			if (header.getTotalSize() == 0) {
				Logg.error("Dark reference file is empty: " + file.getAbsolutePath(), new Object[0]);
				return null;
			}
			int pixelWidth = header.pixelWidth().value;
			int bands = header.bandCount().value;
			int total = pixelWidth * bands;
			boolean[] bad = new boolean[total];
			int count = 0;

			try (FrameIterator it = new FrameReader(file, header, new BadPixels()).iterator()) {
				while (it.hasNext()) {
					RawFrame frame = it.next();
					for (int x = 0; x < pixelWidth; x++) {
						for (int y = 0; y < bands; y++) {
							// Same row-major layout as toBadPixelArray without the +1. The bad
							// array keeps a pixel from being counted again in later frames.
							int index = y * pixelWidth + x;
							if (bad[index])
								continue; // already bad

							float value = frame.getFrameValue(y, x);
							if (value < minthres || value > maxthres) {
								bad[index] = true;
								count++;
							}
						}
					}
				}
			}

			if (count == 0) {
				return new BadPixels();
			}

			int[] badPixels = new int[count];
			int ptr = 0;
			// Collects the flags in ascending index order, converting to the 1-based form that
			// fromString also uses.
			for (int i = 0; i < total; i++) {
				if (bad[i])
					badPixels[ptr++] = i + 1;
			}

			return HySpexHelper.getBadPixels(badPixels, count, pixelWidth, bands);
		} catch (Exception e) {
			Logg.error("Failed to create BadPixels from: " + file.getAbsolutePath(), e);
			return null;
		}
	}
}
