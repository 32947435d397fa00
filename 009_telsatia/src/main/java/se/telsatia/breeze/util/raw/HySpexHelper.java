/*
 * Static helpers for HySpex raw data. They detect such files from the sidecar header and an 8-byte
 * type tag, and read the RE frame and the data format from the binary header. They also compute a
 * lens field of view and reshape flat row-major arrays. Bad-pixel lists arrive as 1-based linear
 * indexes: getBadPixels turns them into positions with their nearest good neighbours, and
 * cropBadPixel remaps them with the same row and column window arithmetic that crop applies to
 * image data. Readers return null, UNKNOWN or None instead of throwing when a file is not HySpex
 * or parsing fails.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.map.common.error.Logg;

public class HySpexHelper extends HySpexParser {

	/**
	 * distanceCm is the distance getFieldOfView falls back to when no explicit distance is passed.
	 */
	public record LensInfo(String name, double distanceCm, double degree) {}

	public static double getFieldOfView(LensInfo li, double pixelSize, double pixels) {
		return getFieldOfView(li, pixelSize, pixels, null);
	}

	/**
	 * The distance, either the override or the lens default, is scaled by 10 before use. Example:
	 * distanceCm 100, pixelSize 0.002 and pixels 100 give 2 * 1000 * tan(0.1) ≈ 200.67.
	 */
	public static double getFieldOfView(LensInfo li, double pixelSize, double pixels, Double distance) {
		double dist = distance != null ? distance.doubleValue() * 10.0 : li.distanceCm * 10.0;
		return 2 * dist * Math.tan((pixelSize * pixels) / (2));
	}

	/**
	 * Unknown positions, including negative ones, yield an "N/A" entry, so callers always get a
	 * non-null LensInfo.
	 */
	public static LensInfo getLensInfo(int pos) {
		return switch (pos) {
		case 0 -> new LensInfo("Plane", 0.0, 16);
		case 1 -> new LensInfo("30 cm", 33.562, 16);
		case 2 -> new LensInfo("1 m", 101.916, 16);
		case 3 -> new LensInfo("2.24 m", 236.0, 16);
		case 4 -> new LensInfo("3 m", 300.0, 16);
		case 5 -> new LensInfo("FoV", 0.0, 16);
		case 6 -> new LensInfo("Microscope", 13.0976, 0);
		case 7 -> new LensInfo("9-13 m", 1100.0, 16);
		case 8 -> new LensInfo("13.23 m", 1800.0, 16);
		case 9 -> new LensInfo("23-50 m", 3650.0, 16);
		case 10 -> new LensInfo("9-50 m", 2950.0, 16);
		case 11 -> new LensInfo("1.5 m", 150.0, 16);
		case 12 -> new LensInfo("4.5 m", 450.0, 16);
		case 13 -> new LensInfo("1.9 m", 190.0, 40);
		case 14 -> new LensInfo("1 m", 100.0, 40);
		case 15 -> new LensInfo("9-16 m", 1100.0, 16);
		default -> new LensInfo("N/A", 0.0, 16);
		};
	}

	/**
	 * All three checks must pass: a header file found for the raw file, a positive header offset,
	 * and the leading 8-byte tag resolving to HYSPEX.
	 */
	public static boolean isHySpexFile(File file) {
		File hf = RawHeader.findHeaderFileByRaw(file);
		if (FileHelper.exists(hf)) {
			RawHeader rh = new RawHeader(hf);
			if (rh.getHeaderOffset() > 0) { // raw file starts with a binary header
				HySpexHeader.HySpexHeaderType type = readHeaderType(file);
				return type == HySpexHeader.HySpexHeaderType.HYSPEX;
			}
			return false;
		}
		return false;
	}

	public static DoubleFrame getReFrame(File file) {
		if (isHySpexFile(file)) {
			try {
				// Any parse failure yields null, the same result as a non-HySpex file.
				return new HySpexHeader(file).createFrame(new HySpexHeader(file).RE, null);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Only the first nbp entries of bp are used; each is a 1-based row-major index into a
	 * width-by-height grid, and nbp == 0 yields an empty list flagged false.
	 */
	public static BadPixels getBadPixels(int[] bp, int nbp, int width, int height) {
		List<BadPixel> pixels = new ArrayList<>();
		if (nbp == 0) {
			return new BadPixels(pixels, false);
		}

		// Marks every bad position first, so the neighbour searches below skip other bad pixels
		// rather than picking them as replacements.
		int[] bad = new int[width * height];
		for (int i = 0; i < nbp; i++) {
			int p = bp[i] - 1;
			if (p < bad.length) {
				bad[p] = 1;
			}
		}

		// Example: width 4, height 3, bp = {6} gives x 1, y 1, y_up 0, y_down 2, x_left 0 and
		// x_right 2. Indexes past the grid fail the y < height test and are dropped.
		for (int i = 0; i < nbp; i++) {
			BadPixel pixel = new BadPixel();
			pixel.x = (bp[i] - 1) % width;
			pixel.y = (bp[i] - 1) / width;
			if (pixel.x < width && pixel.y < height) {
				int x = pixel.x;

				pixel.y_up = -1;
				for (int j = pixel.y - 1; j >= 0; j--) {
					if (bad[x + j * width] == 0) {
						pixel.y_up = j;
						break;
					}
				}

				pixel.y_down = -1;
				for (int j = pixel.y + 1; j < height; j++) {
					if (bad[x + j * width] == 0) {
						pixel.y_down = j;
						break;
					}
				}

				int y = pixel.y;

				pixel.x_left = -1;
				for (int j = pixel.x - 1; j >= 0; j--) {
					if (bad[j + y * width] == 0) {
						pixel.x_left = j;
						break;
					}
				}

				pixel.x_right = -1;
				for (int j = pixel.x + 1; j < width; j++) {
					if (bad[j + y * width] == 0) {
						pixel.x_right = j;
						break;
					}
				}

				// When only one side has a good neighbour, it is mirrored to the other side; a
				// value stays -1 only if the whole column or row is bad.
				if (pixel.y_up == -1 && pixel.y_down != -1) {
					pixel.y_up = pixel.y_down;
				} else if (pixel.y_down == -1 && pixel.y_up != -1) {
					pixel.y_down = pixel.y_up;
				}

				if (pixel.x_left == -1 && pixel.x_right != -1) {
					pixel.x_left = pixel.x_right;
				} else if (pixel.x_right == -1 && pixel.x_left != -1) {
					pixel.x_right = pixel.x_left;
				}

				pixels.add(pixel);
			}
		}

		return new BadPixels(pixels, true);
	}

	public static class BadPixel {
		public int x, y;
		public int x_left, x_right;
		public int y_up, y_down;

		public BadPixel() {
		}

		public BadPixel(int y, int x) {
			this.y = y;
			this.x = x;
		}

		@Override
		public String toString() {
			return "[" + x + ", " + y + "]";
		}
	}

	/**
	 * Create a frame from input data, one row per band, taking every
	 * reduce.x-th column.
	 */
	public static DoubleFrame createFrame(final double[] frameData, final int readBandCount, final int readWidth,
			final FrameListFromRaw.Reduce reduce, final BandNames lbs) {
		try {
			// Integer division sets the output width. The loop can visit one more column than
			// that, e.g. readWidth 10 and reduce.x 3 give width 3 while columns 0, 3, 6 and 9 are
			// visited, so the band.length check drops the extra one.
			int width = ((readWidth / reduce.x));
			DoubleFrame newFrame = new DoubleFrame(new BandCount(readBandCount), new PixelWidth(width), lbs);
			for (int bandIndex = 0; bandIndex < readBandCount; bandIndex++) {
				double[] band = newFrame.origframe[bandIndex];
				int rcol = 0;
				for (int col = 0; col < readWidth; col += reduce.x) {
					if (rcol >= band.length) {
						break;
					}
					// frameData is band-major: each band holds readWidth consecutive values.
					band[rcol] = frameData[bandIndex * readWidth + col];
					rcol++;
				}
			}
			return newFrame;
		} catch (Exception e) {
			Logg.error("Cannot create frame", e);
			return null;
		}
	}

	public static double[] createBackground(AverageFrame averageFrame) {
		// Flattens row by row, so value (r, c) lands at r * columns + c.
		double[] flat = new double[averageFrame.rows.value * averageFrame.columns.value];
		int index = 0;
		for (int r = 0; r < averageFrame.rows.value; r++) {
			for (int c = 0; c < averageFrame.columns.value; c++) {
				flat[index++] = averageFrame.getFrameValue(r, c);
			}
		}
		return flat;
	}

	public static boolean backgroundDifferent(HySpexHeader header) {
		// Iterates over background's length, so backgroundLast must be at least as long; the first
		// differing element returns true.
		for (int i = 0; i < header.background.length; i++) {
			if (header.background[i] - header.backgroundLast[i] != 0) {
				return true;
			}
		}
		return false;
	}

	public static double[] crop(double[] frame, int startRow, int endRow, int startColumn, int endColumn,
			int available_rows, int available_columns) {
		if (frame == null) {
			return null;
		}
		// Despite their names, width counts rows and height counts columns. Example: rows 1..3,
		// columns 2..4 and available_columns 5 give a 2x2 result whose first value is frame[1*5+2]
		// = frame[7].
		int width = endRow - startRow;
		int height = endColumn - startColumn;
		double[] crop = new double[width * height];
		for (int r = 0; r < width; r++) {
			for (int c = 0; c < height; c++) {
				crop[r * height + c] = frame[(r + startRow) * available_columns + (c + startColumn)];
			}
		}
		return crop;
	}

	public static double[] crop(double[] frame, int start, int height) {
		if (frame == null) {
			return null;
		}
		// Copies frame[start] up to, but not including, frame[height].
		double[] crop = new double[height - start];
		System.arraycopy(frame, start, crop, 0, crop.length);
		return crop;
	}

	public static int[] cropBadPixel(int[] badPixels, int nobp, int startRow, int endRow, int startColumn,
			int endColumn, int available_rows, int available_columns) {
		if (badPixels == null || nobp <= 0) {
			return new int[] {};
		}
		// Example: a 4x5 source with rows 1..3 and columns 2..4 maps the index 8 (c 7, row 1,
		// column 2) to the remapped index 1. Non-positive or out-of-grid entries are dropped.
		int newWidth = endRow - startRow;
		int newHeight = endColumn - startColumn;
		if (newWidth > 0 && newHeight > 0) {
			int limit = Math.min(nobp, badPixels.length);
			List<Integer> list = new ArrayList<>(limit);
			for (int index = 0; index < limit; index++) {
				int val = badPixels[index];
				if (val > 0) {
					int c = val - 1;
					if (c >= 0 && c < (available_columns * available_rows)) {
						// x is the column and y the row; a remapped index is the row offset times
						// newHeight, the cropped column count, plus the column offset plus 1.
						int x = c % available_columns;
						int y = c / available_columns;
						if (y >= startRow && y < endRow && x >= startColumn && x < endColumn) {
							int _x = x - startColumn;
							int _y = y - startRow;
							int newVal = _y * newHeight + _x + 1;
							list.add(newVal);
						}
					}
				}
			}
			int[] newArr = new int[list.size()];
			for (int index = 0; index < list.size(); index++) {
				newArr[index] = list.get(index);
			}
			return newArr;
		}
		return new int[] {};
	}

	/**
	 * Clamps the index into the window [0, end - start - 1]. Example: start 10 and end 20 map 5 to
	 * 0, 15 to 5 and 25 to 9; an empty window returns 0.
	 */
	public static int cropRgbBandIndex(int index, int start, int end) {
		final int w = end - start;
		if (w <= 0) {
			return 0;
		}
		int v = index - start;
		if (v < 0) {
			v = 0;
		} else if (v >= w) {
			v = w - 1;
		}
		return v;
	}

	/**
	 * The first 8 bytes are decoded as trimmed UTF-8. Any read failure, such as a missing file,
	 * yields UNKNOWN rather than an exception.
	 */
	public static HySpexHeader.HySpexHeaderType readHeaderType(File rawfile) {
		try (final FileInputStream fis = new FileInputStream(rawfile)) {
			ByteBuffer buffer = readBuffer(fis.getChannel(), 8);
			String headerType = HySpexParser.readString(buffer, 8);
			return HySpexHeader.HySpexHeaderType.fromName(headerType);
		} catch (Exception e) {
			return HySpexHeader.HySpexHeaderType.UNKNOWN;
		}
	}

	public static RtFramePredictor.ReferenceConvertTo getDataFormat(File file) {
		if (isHySpexFile(file)) {
			try {
				return new HySpexHeader(file).getDataFormat();
			} catch (Exception e) {
				return RtFramePredictor.ReferenceConvertTo.None;
			}
		}
		return RtFramePredictor.ReferenceConvertTo.None;
	}
}
