package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileHeaderWriter;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RawHelper {

	public static void extractWhite(File srcRaw, File dstWhite, File srcDark, int[] referenceInMeasurement) {
		RawHeader header = RawHeader.findByRaw(srcRaw);
		int top = referenceInMeasurement[0];
		int bottom = referenceInMeasurement[1];
		// Pixel averaging is used only when a left bound is given (index 2 not negative) and the
		// span right-left is narrower than the full width and ends within it. A full-width span
		// falls back to copying frames as they are.
		boolean usePartOfPixels = referenceInMeasurement.length > 2 && referenceInMeasurement[2] >= 0
				&& referenceInMeasurement[3] - referenceInMeasurement[2] < header.pixelWidth().value
				&& referenceInMeasurement[3] <= header.pixelWidth().value;
		File dstWhiteTmp = FileHelper.createTempFileInWorkspace("raw");
		int numberOfFrames = bottom - top;

		// The writer is opened with FLOAT_4 when averaging because averaged values are written as
		// float. The header is changed to match below, before it is written.
		try (RawFileFrameWriter frameWriter = new RawFileFrameWriter(dstWhiteTmp, header.bandCount(), header.pixelWidth(), usePartOfPixels ? DataSize.FLOAT_4 : header.dataSize());
			 FrameReader.FrameIterator iterator = new FrameReader(srcRaw, header).iterator()) {
			//Point the header at the whiteref header file
			header.setFile(RawHeader.findHeaderFileByRaw(dstWhite));
			header.setFrameCount(new FrameCount(numberOfFrames));
			if (usePartOfPixels) {
				header.setDataSize(DataSize.FLOAT_4);
			}
			// Frames before top are skipped, and at most bottom-top frames are copied. The loop
			// stops early if the source runs out.
			iterator.skip(top);
			if (usePartOfPixels) {	//Average out part of pixels of each frame (not the frames though)
				DoubleFrame reFrame = getReFrame(srcRaw, header);
				FloatFrame avgDark = getAverageDark(srcDark, header);
				int left = referenceInMeasurement[2];
				int right = referenceInMeasurement[3];
				RawFrame floatFrame = RawFrame.createFrame(DataSize.FLOAT_4, header.bandCount(), header.pixelWidth(), header.bandNames());
				double[] averageWhiteIntensity = new double[header.bandCount().value];
				for (int fi = 0; fi < numberOfFrames && iterator.hasNext(); fi++) {
					RawFrame frame = iterator.next();
					Arrays.fill(averageWhiteIntensity, 0.0);
					for (int w = 0; w < averageWhiteIntensity.length; w++) {
						for (int p = left; p < right; p++) {
							// The dark frame is subtracted per pixel before averaging. Without a
							// dark file it is a new FloatFrame, assumed to be all zero.
							averageWhiteIntensity[w] += frame.getFrameValue(w, p) - avgDark.getFrameValue(w, p);
						}
					}
					for (int w = 0; w < averageWhiteIntensity.length; w++) {
						averageWhiteIntensity[w] /= (right - left);
					}
					int columns = frame.columns.value;
					// The RE frame from the extended HySpex header scales the averaged intensity
					// per band and pixel. It is used only when its row count equals the band
					// count. Otherwise every pixel gets the flat average plus dark.
					if (reFrame != null && reFrame.getRows().value == averageWhiteIntensity.length) {
						for (int w = 0; w < averageWhiteIntensity.length; w++) {
							for (int p = 0; p < columns; p++) {
								floatFrame.setFrameValue(w, p, (float) (averageWhiteIntensity[w] * reFrame.getFrameValueNative(w, p) + avgDark.getFrameValue(w, p)));
							}
						}
					} else {
						for (int w = 0; w < averageWhiteIntensity.length; w++) {
							for (int p = 0; p < columns; p++) {
								floatFrame.setFrameValue(w, p, (float) averageWhiteIntensity[w] + avgDark.getFrameValue(w, p));
							}
						}
					}
					frameWriter.writeFrame(floatFrame);	//Write away averaged frames
				}
			} else {
				for (int fi = 0; fi < numberOfFrames && iterator.hasNext(); fi++) {
					frameWriter.writeFrame(iterator.next());
				}
			}
			// Written with a zero header offset. No binary header is copied into the white file.
			header.writeByRaw(dstWhite, header.bandCount(), header.pixelWidth(), frameWriter.lineCount(), header.getDescription(), null, 0L);
		}
		// The data is written to a workspace temp file and moved into place only after the writer
		// has closed, so dstWhite is never left half written. An IOException is rethrown before
		// the move happens.
		FileHelper.moveFile(dstWhiteTmp, dstWhite);

		// If a dark path is given but has no file, a one-frame cube with the source layout is
		// saved there. Its frame starts from an empty FrameCube and is assumed to be zero.
		if (srcDark != null && !srcDark.exists()) {
			FrameCube darkCube = new FrameCube(header.bandCount(), header.pixelWidth(), new FrameCount(1), header.bandNames(), header.dataSize());
			darkCube.save(srcDark);
		}
	}

	private static FloatFrame getAverageDark(File srcDark, RawHeader header) {
		if (srcDark != null && srcDark.exists()) {
			return new AverageFrame(new FrameListFromRaw(srcDark));
		} else {
			return new FloatFrame(header.bandCount(), header.pixelWidth(), header.bandNames());
		}
	}

	/**
	 * Returns null when there is no binary header or when parsing it fails, and callers then skip
	 * scaling. Any exception is swallowed here.
	 */
	private static DoubleFrame getReFrame(File srcRaw, RawHeader header) {
		if (header.getHeaderOffset() > 0) {
			try {
				HySpexHeader hyspexHeader = new HySpexHeader(srcRaw);
				return hyspexHeader.createFrame(hyspexHeader.RE, null);
			} catch (Exception e) {
				//Not a HySpex file, or something else went wrong when parsing extended header.
				return null;
			}
		} else {
			return null;
		}
	}

	public static void crop(File file, int inTop, int inBottom, int inLeft, int inRight, File toFile, boolean cropWhiteRefIfExists, boolean cropDarkRefIfExists) {
		String name = FileHelper.getFileName(file);
		File hdrFile = new File(file.getParentFile(), name + ".hdr");
		File rawFile = new File(file.getParentFile(), name + ".raw");
		RawHeader header = new RawHeader(hdrFile);
		int bandCount = header.bandCount().value;
		// Out-of-range bounds fall back to the full extent. Negative values such as -1 from the
		// reference crops select the whole axis.
		int top = getValueWithin(inTop, header.frameCount().value, true);
		int bottom = getValueWithin(inBottom, header.frameCount().value, false);
		int left = getValueWithin(inLeft, header.pixelWidth().value, true);
		int right = getValueWithin(inRight, header.pixelWidth().value, false);
		ByteBuffer binaryHeader = FrameListFromRaw.readRawHeader(rawFile, header);
		File toRawFileTmp = FileHelper.createTempFileInWorkspace("raw");
		File toRawFile = new File(toFile.getParentFile(), name + ".raw");
		int numberOfFrames = bottom - top;
		// A HySpex extended header is cropped to match the new frame and pixel ranges. If parsing
		// fails, the original header bytes are kept unchanged.
		if (binaryHeader.capacity() > 0) {
			try {
				HySpexHeader hySpexHeader = new HySpexHeader(binaryHeader);
				hySpexHeader.crop(top, bottom, left, right, 0, hySpexHeader.spectralSize);
				binaryHeader = hySpexHeader.createHeader();
			} catch (Exception e) {
				//Not a HySpex file, or something else went wrong when parsing extended header.
			}
		}
		int width = right - left;
		PixelWidth pixelWidth = new PixelWidth(width);
		try (RawFileFrameWriter frameWriter = new RawFileFrameWriter(toRawFileTmp, header.bandCount(), pixelWidth, header.dataSize());
			 FrameReader.FrameIterator iterator = new FrameReader(rawFile, header).iterator()) {
			header.setFrameCount(new FrameCount(numberOfFrames));
			header.setxStart(left);
			header.setyStart(top);
			int offset = 0;
			if (binaryHeader != null) {
				frameWriter.writeHeader(binaryHeader);
				// The offset is the number of binary header bytes before frame data, recorded in
				// the text header below.
				offset = binaryHeader.limit();
			}
			iterator.skip(top);
			// Frames are copied without cropping only when the width is unchanged and the file is
			// rewritten in place. A full-width crop into another file still goes through the copy
			// loop and also crops the references.
			if (width >= header.pixelWidth().value && file.equals(toFile)) {
				for (int fi = 0; fi < numberOfFrames && iterator.hasNext(); fi++) {
					frameWriter.writeFrame(iterator.next());
				}
			} else {
				// The pixel width is set only in this branch, so the header written at the end
				// matches the frames actually written.
				header.setPixelWidth(pixelWidth);
				RawFrame croppedFrame = Frame.createFrame(header.dataSize(), header.bandCount(), pixelWidth, header.bandNames());
				for (int fi = 0; fi < numberOfFrames && iterator.hasNext(); fi++) {
					RawFrame frame = iterator.next();
					for (int p = left, pi = 0; p < right; p++, pi++) {
						for (int w = 0; w < bandCount; w++) {
							croppedFrame.setFrameValue(w, pi, frame.getFrameValue(w, p));
						}
					}
					frameWriter.writeFrame(croppedFrame);
				}
				File whiteRefFile = new File(file.getParentFile(), "whiteref_" + name + ".raw");
				if (cropWhiteRefIfExists && whiteRefFile.exists()) {
					// The white and dark references keep all their frames (0, -1) and are cropped
					// only horizontally. Passing false stops further recursion.
					crop(whiteRefFile, 0, -1, left, right, new File(toFile.getParentFile(), "whiteref_" + name + ".raw"), false, false);
				}
				File darkRefFile = new File(file.getParentFile(), "darkref_" + name + ".raw");
				if (cropDarkRefIfExists && darkRefFile.exists()) {
					crop(darkRefFile, 0, -1, left, right, new File(toFile.getParentFile(), "darkref_" + name + ".raw"), false, false);
				}
			}
			// The header is named after toFile, while the raw data keeps the source name in
			// toFile's folder.
			header.writeByRaw(toRawFile, header.bandCount(), header.pixelWidth(), frameWriter.lineCount(), header.getDescription(), null, offset);
		}
		FileHelper.moveFile(toRawFileTmp, toRawFile);
	}

	/**
	 * start selects the fallback for values outside [0, max): 0 for a start, max for an end bound,
	 * which is exclusive.
	 */
	private static int getValueWithin(int value, int max, boolean start) {
		if (value >= 0 && value < max) {
			return value;
		} else {
			return start ? 0 : max;
		}
	}

	/**
	 * Modify the values of an existing white reference file by adding the delta with switched dark references.
	 * @param whiteReference The white reference, whose values will be modified
	 * @param background The actual background when the measurement was taken that should be used
	 * @param darkReference The dark reference to calculate the delta with
	 */
	public static void switchDarkReference(File whiteReference, Frame background, File darkReference) {
		RawHeader whiteRefHeader = RawHeader.findByRaw(whiteReference);
		FrameListFromRaw frames = new FrameListFromRaw(whiteReference, whiteRefHeader);
		FrameListFromRaw darkFrames = new FrameListFromRaw(darkReference);
		// The average of all dark frames minus the background gives the per-pixel delta added to
		// every white frame. Example: a dark value of 105 and a background of 100 add 5.
		AverageFrame diffFrame = new AverageFrame(darkFrames);
		//Convert dark frame to be based on the new background
		for (int p = 0; p < diffFrame.getColumns().value; p++) {
			for (int w = 0; w < diffFrame.getRows().value; w++) {
				float value = diffFrame.getFrameValue(w, p);
				diffFrame.setFrameValue(w, p, value - background.getFrameValue(w, p));
			}
		}
		for (RawFrame frame : frames) {
			for (int p = 0; p < frame.getColumns().value; p++) {
				for (int w = 0; w < frame.getRows().value; w++) {
					float value = frame.getFrameValue(w, p);
					//Add diff between old dark and background
					frame.setFrameValue(w, p, value + diffFrame.getFrameValue(w, p));
				}
			}
		}
		// The white reference file is overwritten in place with the adjusted frames.
		RawFileWriter.writeFramesAndHeader(whiteReference, frames, whiteRefHeader, "Created by Breeze");
	}

	/**
	 * Replace the values of bad pixels with zero.
	 */
	public static void replacePixelsWithZero(BreezeProgress pManager, File file, PPImportDataHelper.BadPixels badPixels) {
		RawHeader header = RawHeader.findByRaw(file);
		long offset = header.getHeaderOffset();
		int width = header.pixelWidth().value;
		int bands = header.bandCount().value;
		int size = header.dataSize().size;
		RtInterleave interleave = header.interleave();
		int lineSize = width * size;
		int frameSize = bands * lineSize;
		byte[] buffer = new byte[frameSize];

		try {
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
				pManager.setInfoText("Replacing saturated pixels with zero");
				pManager.setMaximumAndReset(badPixels.list.size());
				for (PPImportDataHelper.BadPixels.BadFramePixels bpFrame : badPixels.list) {
					// Cast to long before multiplying so a large frame index times frameSize does
					// not overflow int. Example: index 100000 with frameSize 500000 is 5e10 bytes.
					long frameStart = (long) bpFrame.index * frameSize;
					long framePos = offset + frameStart;
					raf.seek(framePos);
					// Only the first frameSize bytes are used; the file position is derived from
					// the frame index, so all frames are assumed to be equal size and to start
					// right after the header offset.
					raf.read(buffer);
					for (Integer pixel : bpFrame.list) {
						// Only BIL layout is zeroed. Each band is one line of width*size bytes, so
						// a pixel's bytes are found at the same offset in every line. Other
						// interleaves write the frame back unchanged.
						if (interleave.equals(RtInterleave.BIL)) {
							int pos = pixel * size;
							for (int w = 0; w < bands; w++) {
								for (int i = 0; i < size; i++) {
									buffer[pos + i] = 0;
								}
								// Move to the same pixel in the next band line. Example: width 640
								// with 4-byte values gives lineSize 2560.
								pos += lineSize;
							}
						}
					}
					raf.seek(framePos);
					raf.write(buffer);
					pManager.incStep();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replace the values of pixels with the ignore value with zero.
	 *
	 * @param pManager The progressmanager used to display current and total progress
	 * @param rawFile The raw file which should have its ignore values replaced with zero
	 * @param ignoreValue The value that is replaced with zero
	 */
	public static void replaceIgnoredPixelsWithZero(BreezeProgress pManager, File rawFile, float ignoreValue, boolean replaceAll) {
		RawHeader header = RawHeader.findByRaw(rawFile);
		pManager.setInfoText("Replacing data ignore values with zero");
		pManager.setMaximumAndReset(header.frameCount().value);
		File toRawFileTmp = FileHelper.createTempFileInWorkspace("raw");
		ByteBuffer binaryHeader = FrameListFromRaw.readRawHeader(rawFile, header);

		try (RawFileFrameWriter frameWriter = new RawFileFrameWriter(toRawFileTmp, header.bandCount(), header.pixelWidth(), header.dataSize());
				FrameReader.FrameIterator iterator = new FrameReader(rawFile, header).iterator()) {
			if (binaryHeader != null) {
				frameWriter.writeHeader(binaryHeader);
			}
			while (iterator.hasNext()) {
				RawFrame frame = iterator.next();
				int rows = frame.getRows().value;
				// Columns are split across threads. Each task touches only its own pixel columns
				// of the shared frame, so writes do not overlap.
				RtThreader threader = new RtThreader() {
					@Override
					protected void doOp(boolean isMainThread, int start, int end) {
						for (int p = start; p < end; p++) {
							for (int w = 0; w < rows; w++) {
								if (frame.getFrameValue(w, p) == ignoreValue) {
									// With replaceAll, one matching band zeroes the whole spectrum
									// of that pixel. Otherwise only the matching value is zeroed.
									// The match uses exact float equality.
									if (replaceAll) {
										for (int w2 = 0; w2 < rows; w2++) {
											frame.setFrameValue(w2, p, 0.0F);
										}
										break;
									} else {
										frame.setFrameValue(w, p, 0.0F);
									}
								}
							}
						}
					}
				};
				threader.execute(frame.getColumns().value);
				frameWriter.writeFrame(frame);
				pManager.incStep();
			}
		}
		FileHelper.moveFile(toRawFileTmp, rawFile);
	}

	/**
	 * Mirror the information in a breeze file horizontally
	 * @param rawFile Breeze file to be mirrored horizontally
	 * @return Mirrored breeze file
	 */
	public static FrameCube mirrorHorizontal(RawFile rawFile) {
		//Create a new FrameCube and modify the data inside
		RawHeader header = rawFile.header();
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), header.frameCount(), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int columns = cube.getWidth().value;
		int rows = cube.getBandCount().value;

		//Read all frames of the raw file
		List<RawFrame> frames = rawFile.readFrames();
		for (int f = 0; f < frames.size(); f++) {
			RawFrame frame = frames.get(f);
			// columns/2+1 passes cover the middle column. Each pass writes both mirrored positions
			// from the unchanged source frame. Example: with 5 columns, p runs 0..2 and p=2 maps
			// to itself.
			for (int p = 0; p < (columns / 2 + 1); p++) {
				//Mirror all pixels
				int mirrorP = columns - p - 1;
				for (int w = 0; w < rows; w++) {
					cube.setValue(f, w, p, frame.getFrameValue(w, mirrorP));
					cube.setValue(f, w, mirrorP, frame.getFrameValue(w, p));
				}
			}
		}
		return cube;
	}

	/**
	 * Mirror the information in a breeze file vertically
	 * @param rawFile Breeze file to be mirrored vertically
	 * @return Mirrored breeze file
	 */
	public static FrameCube mirrorVertical(RawFile rawFile) {
		//Create a new FrameCube and modify the data inside
		RawHeader header = rawFile.header();
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), header.frameCount(), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int columns = cube.getWidth().value;
		int rows = cube.getBandCount().value;

		//Read all frames of the raw file
		List<RawFrame> frames = rawFile.readFrames();
		int frameSize = frames.size();
		// The loop goes past the middle the same way, so with an even count the middle pair is
		// written twice with the same values.
		for (int f = 0; f < frames.size() / 2 + 1; f++) {
		//Mirror all frames
			int mirrorF = frameSize - f - 1;
			RawFrame frame = frames.get(f);
			RawFrame mirrorFrame = frames.get(mirrorF);
			for (int p = 0; p < columns; p++) {
				for (int w = 0; w < rows; w++) {
					cube.setValue(f, w, p, mirrorFrame.getFrameValue(w, p));
					cube.setValue(mirrorF, w, p, frame.getFrameValue(w, p));
				}
			}
		}
		return cube;
	}

	/**
	 * Combine the values of sequential bands of the each frame, according to the binNumber.
	 * @param rawFile Breeze file to be binned spectrally
	 * @param binNumber Number of bands to be combined to one.
	 * @return Binned breeze file
	 */
	public static FrameCube binSpectral(RawFile rawFile, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}

		RawHeader header = rawFile.header();				// Extract the header information
		List<RawFrame> frameList = rawFile.readFrames();	// read the frames

		int frames = frameList.size();						// number of frames
		int bands = header.bandCount().value;				// number of bands
		// The last bin may be smaller. Example: 10 bands with bin 4 gives 3 bands of sizes 4, 4
		// and 2, each averaged by its real size.
		int newBandCount = (int) Math.ceil((float) bands / binNumber); // number of new bands
		BandNames bandNames = header.bandNames();
		String binNames[] = new String[newBandCount];
		int binNameIndex = 0;
		int pixels = header.pixelWidth().value;				// number of pixels

		// create an empty framecube with the new number of bands
		FrameCube cube = new FrameCube(new BandCount(newBandCount), header.pixelWidth(), new FrameCount(frames), null, header.dataSize());
		setCubeHeaderValues(header, cube);
		RgbBands rgbBands = header.rgbBands();
		// RGB band indices are scaled down by integer division. Example: band 50 with bin 4
		// becomes 12.
		cube.setRgbBands(new RgbBands(rgbBands.get(0) / binNumber, rgbBands.get(1) / binNumber, rgbBands.get(2) / binNumber));

		for (int w = 0; w < bands; w += binNumber) {
			float sumNames = 0;
			int actualBinSize = Math.min(binNumber, bands - w);
			for (int j = 0; j < actualBinSize; j++) {
				String bandName = bandNames.get(w + j);
				// Each new band name is the mean of the wavelengths in its bin, so names must
				// parse as numbers.
				sumNames += RtDataFormat.toNumberFloat(bandName); // sum of bandName
			}
			binNames[binNameIndex++] = RtDataFormat.toString(sumNames / actualBinSize); // average BandName
			for (int f = 0; f < frames; f++) {
				RawFrame frame = frameList.get(f);
				for (int p = 0; p < pixels; p++) {
					float averageValue = 0.0f;
					for (int k = 0; k < actualBinSize; k++) {
						averageValue += frame.getFrameValue(w + k, p);
					}
					// set the value of the new bin to the average of actual bin size
					cube.setValue(f, binNameIndex - 1, p, averageValue / actualBinSize);
				}
			}
		}
		cube.setBandNames(new BandNames(binNames));
		return cube;
	}

	/**
	 * Combine the values of sequential pixels of each frame, according to the binNumber.
	 * @param rawFile Breeze file to be binned two-dimensionally (spatial)
	 * @param binNumber Number of pixels to be combined to one.
	 * @return Binned breeze file
	 */
	public static FrameCube binSpatialPixels(RawFile rawFile, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}

		RawHeader header = rawFile.header();			// Extract the header information

		List<RawFrame> frameList = rawFile.readFrames();// read the data

		int frames = frameList.size();					// number of frames
		int bands = header.bandNames().count().value;	// number of bands
		int pixels = header.pixelWidth().value;			// number of pixels
		int newPixelWidth = (int) Math.ceil((float) pixels / binNumber); // number of new pixels
		// Leftover pixels form one extra pixel averaged over rest. Example: 10 pixels with bin 3
		// give 3 full bins plus one from the last pixel.
		int rest = pixels % binNumber;					// handle leftovers when function reach the end

		// create an empty framecube,
		// this one has the same frameCount and bandNames as the one from the OG rawFile,
		// but fewer pixels
		FrameCube cube = new FrameCube(header.bandCount(), new PixelWidth(newPixelWidth), new FrameCount(frames),
				header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);

		// loop through the rawFile data
		for (int f = 0; f < frames; f++) {
			RawFrame frame = frameList.get(f);
			for (int w = 0; w < bands; w++) {
				int i = 0;
				for (int p = 0; p <= pixels - binNumber; p += binNumber) {
					float averagePixel = 0.0f;
					for (int k = 0; k < binNumber; k++) {
						averagePixel += frame.getFrameValue(w, p + k);
					}
					cube.setValue(f, w, i++, averagePixel / binNumber);
				}
				// deal with leftovers
				if(rest>0){
					float averageBand = 0.0f;
					for (int k = 0; k < rest ; k++) {
						averageBand += frame.getFrameValue(w, pixels - rest + k);
					}
					cube.setValue(f, w, i, averageBand / rest);
				}
			}
		}
		return cube;
	}

	/**
	 * Combine the values of sequential frames of each pixel, according to the binNumber.
	 * @param rawFile Breeze file to be binned two-dimensionally (spatial)
	 * @param binNumber Number of frames to be combined to one.
	 * @return Binned breeze file
	 */
	public static FrameCube binSpatialFrames(RawFile rawFile, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}
		RawHeader header = rawFile.header();			// Extract the header information
		List<RawFrame> frameList = rawFile.readFrames();// read the data

		int frames = frameList.size();					// number of frames
		int bands = header.bandNames().count().value;	// number of bands
		int pixels = header.pixelWidth().value;			// number of pixels
		int newFrameCount = (int) Math.ceil((float) frames / binNumber); // number of new frames
		// Leftover frames are averaged the same way. Example: 7 frames with bin 3 give 3 output
		// frames.
		int rest = frames % binNumber;					// handle leftovers when function reach the end

		// create an empty framecube,
		// this one has the same pixelWidth and bandNames as the one from the OG rawFile,
		// but fewer frames
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), new FrameCount(newFrameCount),
				header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);

		// loop through the rawFile data
		for (int w = 0; w < bands; w++) {
			for (int p = 0; p < pixels; p++) {
				int i = 0;
				for (int f = 0; f <= frames - binNumber ; f += binNumber) {
					float averagePixel = 0.0f;
					for (int k = 0; k < binNumber; k++) {
						RawFrame frame = frameList.get(f + k);
						averagePixel += frame.getFrameValue(w, p);
					}
					cube.setValue(i++, w, p, averagePixel / binNumber);
				}
				// deal with leftovers
				if(rest>0){
					float averagePixel = 0.0f;
					for (int k = 0; k < rest ; k++) {
						RawFrame frame = frameList.get(frames - rest + k);
						averagePixel += frame.getFrameValue(w, p);
					}
					cube.setValue(i, w, p,averagePixel / rest);
				}
			}	
		}
		return cube;
	}

	/**
	 * Rotate a Breeze file 90 degrees counter clockwise
	 * @param rawFile Breeze file to be rotated 90 degrees counter clockwise 
	 * @return Rotated breeze file
	 */
	public static FrameCube rotateLeft(RawFile rawFile) {
		List<RawFrame> frames = rawFile.readFrames();
		RawHeader header = rawFile.header();
		// Width and frame count swap. Source pixel f of frame p becomes output frame width-1-f at
		// column p.
		FrameCube cube = new FrameCube(header.bandCount(), new PixelWidth(header.frameCount().value), new FrameCount(header.pixelWidth().value), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int bands = header.bandCount().value;
		int oldPixels = header.pixelWidth().value;
		int newPixels = cube.getWidth().value;
		for (int w = 0; w < bands; w++) {
			for (int f = 0; f < oldPixels; f++) {
				for (int p = 0; p < newPixels; p++) {
					RawFrame frame = frames.get(p);
					cube.setValue(oldPixels - 1 - f, w, p, frame.getFrameValue(w, f));
				}
			}		
		}
		return cube;
	}

	/**
	 * Rotate a Breeze file 90 degrees clockwise
	 * @param rawFile Breeze file to be rotated 90 degrees clockwise 
	 * @return Rotated breeze file
	 */
	public static FrameCube rotateRight(RawFile rawFile) {
		RawHeader header = rawFile.header();
		FrameCube cube = new FrameCube(header.bandCount(), new PixelWidth(header.frameCount().value), new FrameCount(header.pixelWidth().value), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int bands = header.bandCount().value;
		int oldPixels = header.pixelWidth().value;
		int oldFrames = header.frameCount().value;
		int newPixels = cube.getWidth().value;
		List<RawFrame> frames = rawFile.readFrames();
		for (int w = 0; w < bands; w++) {
			for (int f = 0; f < oldPixels; f++) {
				for (int p = 0; p < newPixels; p++) {
					RawFrame frame = frames.get(p);
					// Source pixel f of frame p goes to output frame f at column oldFrames-1-p.
					cube.setValue(f, w, oldFrames - 1 - p, frame.getFrameValue(w, f));
				}
			}		
		}
		return cube;
	}

	public static FrameCube pseudoReflectance(BreezeProgressManager pManager, Measurement m) {
		RawFile rawFile = m.rawFile();
		RawHeader header = rawFile.header();
		int pixels = header.pixelWidth().value;
		int bands = header.bandCount().value;
		double[] average = new double[bands];
		int number = 0;
		pManager.setMaximumAndReset(header.frameCount().value);
		try (FrameReader.FrameIterator iterator = new FrameReader(rawFile).iterator()) {
			while (iterator.hasNext()) {
				RawFrame frame = iterator.next();
				for (int p = 0; p < pixels; p++) {
					boolean hasData = false;
					for (int w = 0; w < bands; w++) {
						// Pixels that are zero in every band are left out of the mean, so masked
						// areas do not pull it down.
						if (frame.getFrameValue(w, p) != 0) {
							hasData = true;
							break;
						}
					}
					if (hasData) {
						for (int w = 0; w < bands; w++) {
							average[w] += frame.getFrameValue(w, p);
						}
						number++;
					}
				}
				pManager.incStep();
			}
		}
		// No file is written when every pixel is zero. The white reference is one frame holding
		// the same band mean at every pixel. The method always returns null.
		if (number > 0) {
			FrameCube referenceCube = new FrameCube(header.bandCount(), header.pixelWidth(),
					new FrameCount(1), header.bandNames(), DataSize.FLOAT_4);
			for (int w = 0; w < average.length; w++) {
				average[w] /= number;
				for (int p = 0; p < pixels; p++) {
					referenceCube.setValue(0, w, p, (float)average[w]);
				}
			}
			RawFileWriter.writeFramesAndHeader(m.getFolder(), "whiteref_measurement", referenceCube.getFrameList());
		}
		return null;
	}

	private static void setCubeHeaderValues(RawHeader header, FrameCube cube) {
		cube.setRgbBands(header.rgbBands());
		cube.setReferenceTarget(header.getReferenceTarget());
		cube.setDescription(header.getDescription());
		ExtraHeaderValues extra = new ExtraHeaderValues();
		// Extra header values are copied from the source parser so that derived cubes keep them.
		extra.addValues(header.getParser());
		cube.setExtra(extra);
	}

	public static FrameCube revertBackup(BreezeProgressManager pManager, Measurement measurement, RawFile file) {
		File folder = measurement.getFolder();
		File backupFolder = new File(folder, "backup");
		// The backup folder is copied over the measurement folder and then deleted, so a revert
		// can be done only once.
		FileHelper.copyFolder(pManager, backupFolder, folder);
		deleteBackup(measurement);
		measurement.reload(true);
		return null;
	}

	public static FrameCube deleteBackup(Measurement measurement) {
		try {
			File backupFolder = new File(measurement.getFolder(), "backup");
			// Deletion failures are printed and ignored, and null is always returned.
			FileUtils.deleteDirectory(backupFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static FrameCube realginBackup(BreezeProgressManager pManager, Measurement measurement, RawFile file) {
		File folder = measurement.getFolder();
		// The backup is restored first so realignment runs on the original data. Unlike a revert,
		// the backup is kept.
		FileHelper.copyFolder(pManager, new File(folder, "backup"), folder);

		Camera.TransformAlgorithm realignAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithm();
		String realignmentOptions;
		switch (realignAlgorithm) {
			case SurfAndRansac: realignmentOptions = BreezeProperties.getInstance().getMultiCameraSurfRealignmentOptions(); break;
			case SiftAndRansac: realignmentOptions = BreezeProperties.getInstance().getMultiCameraSiftRealignmentOptions(); break;
			// Algorithms other than the SURF and SIFT ones are passed with no options.
			default:			realignmentOptions = null;
		}
		String rotateOption = BreezeProperties.getInstance().getMultiCameraRotate();
		TcpManager.getInstance().transformData(pManager, List.of(measurement), realignAlgorithm, false, realignmentOptions, rotateOption);

		measurement.reload(true);
		return null;
	}

}
