/*
 * Builds dark and white references from a pair of .sc files stored next to a measurement, named
 * <measurement>_Low1.sc and _Low2.sc for dark and _High1.sc and _High2.sc for white. The
 * constructor reads no pixel data itself: readTelopsFile returns a CachedRawFile whose header and
 * frames are parsed on first access and then kept, with the second file's frames appended after
 * the first's. The Low subclass reports reflectance 0 and the High subclass 100.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.image.sc.ScDataSource;

abstract public class TelopsReference extends SpectralReference {
	private final String type;

	public TelopsReference(Measurement parent, String type) {
		super(readTelopsFile(parent, type));
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public Date getDate() {
		// Without the raw file on disk the current time is used. Otherwise the stamp comes from
		// the first .sc file's name, because file() returns file1.
		if (!FileHelper.exists(rawFile()))
			return new Date();
		return SpectralReferenceHelper.getReferenceFileTimeStamp(rawFile().file());
	}

	public static class TelopsLowReference extends TelopsReference {

		public TelopsLowReference(Measurement parent) {
			super(parent, "Low");
		}

		@Override
		public ReferenceType getReferenceType() {
			return ReferenceType.Dark;
		}

		@Override
		public int reflectance() {
			return 0;
		}
	}

	public static class TelopsHighReference extends TelopsReference {

		public TelopsHighReference(Measurement parent) {
			super(parent, "High");
		}

		@Override
		public ReferenceType getReferenceType() {
			return ReferenceType.White;
		}

		@Override
		public int reflectance() {
			return 100;
		}
	}

	public static CachedRawFile readTelopsFile(Measurement entry, String type) {
		String fileStart = entry.getName() + "_" + type;
		File file1 = new File(entry.getFolder(), fileStart + "1.sc");
		File file2 = new File(entry.getFolder(), fileStart + "2.sc");
		// Both halves must exist; if either is missing the result is null.
		if (FileHelper.exists(file1) && FileHelper.exists(file2)) {
			return readTelopsFile(file1, file2);
		}
		return null;
	}

	public static CachedRawFile readTelopsFile(File file1, File file2) {
		return new CachedRawFile(null) {
			private RawHeader lazyHeader = null;
			private List<RawFrame> lazyFrames = null;

			// The method is synchronized and uses lazyHeader as the loaded flag, so header() and
			// readFrames() share a single parse of the two files.
			private synchronized void ensureLoaded() {
				if (lazyHeader != null)
					return; // already loaded

				ScDataSource.ScImage org = ScDataSource.parse(ProgressManager.createEmpty(), file1, true);
				ScDataSource.ScImage org2 = ScDataSource.parse(ProgressManager.createEmpty(), file2, true);

				// Width, band count and wavelengths come from the first file only, while the frame
				// count is the sum of both heights. For example, 100 rows plus 50 rows gives 150
				// frames.
				FrameCount frameCount = new FrameCount(org.height + org2.height);
				PixelWidth pWidth = new PixelWidth(org.width);
				BandCount bandCount = new BandCount(org.numBands);
				BandNames bandNames = new BandNames(org.wavelength);
				lazyHeader = new RawHeader(file1, frameCount, bandCount, pWidth, DataSize.FLOAT_4, bandCount.getRgbBands(bandNames), bandNames);
				lazyFrames = new ArrayList<>();
				readScImageIntoFrames(org, pWidth, bandCount, bandNames, lazyFrames);
				readScImageIntoFrames(org2, pWidth, bandCount, bandNames, lazyFrames);
			}

			@Override
			public RawHeader header() {
				ensureLoaded();
				return lazyHeader;
			}

			@Override
			public List<RawFrame> readFrames() {
				ensureLoaded();
				return lazyFrames;
			}

			@Override
			public boolean hasFrames() {
				// we can always load on demand
				return true;
			}

			@Override
			public File file() {
				return file1;
			}

			private static void readScImageIntoFrames(ScDataSource.ScImage scFile, PixelWidth pixelWidth, BandCount bandCount, BandNames bandNames, List<RawFrame> frames) {
				// Each image row i becomes one FloatFrame, with pixels[i][x][y] stored at band y,
				// column x.
				for (int i = 0; i < scFile.height; i++) {
					FloatFrame ff = new FloatFrame(bandCount, pixelWidth, bandNames);
					for (int x = 0; x < scFile.width; x++) {
						for (int y = 0; y < scFile.numBands; y++) {
							ff.setFrameValue(y, x, scFile.pixels[i][x][y]);
						}
					}
					frames.add(ff);
				}
			}
		};

	}

}
