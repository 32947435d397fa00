/*
 * Builds transformed copies of a raw frame file that is described by its header. crop and
 * extractWhite stream frames through a FrameReader iterator into a RawFileFrameWriter on a
 * workspace temp file. They then rewrite the header for the target and move the temp file onto the
 * target only after the writer has closed. The mirror, rotate and bin methods load every frame
 * into memory, fill a new FrameCube and copy header metadata into it through setCubeHeaderValues.
 * The remaining methods restore or delete a measurement's "backup" folder, shift a file's dark
 * level, or write an averaged reference spectrum.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReferenceHelper;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 * Keeps no state between calls, and every method is static.
 */
public class RawHelper {
	
	/**
	 * data[0] and data[1] give the first frame and the end frame (exclusive); for example 10 and
	 * 60 give a 50-frame target. After the target is moved into place, a one-frame dark reference
	 * is created beside the source raw if none exists yet.
	 */
	public static void extractWhite(File rawFile, File targetFile, SpectralReference.DarkReference darkReference, int [] data) {
		RawHeader header = RawHeader.findByRaw(rawFile);
		int start = data[0];
		int end = data[1];
		int rows = header.pixelWidth().value;

		// data[2]..data[3] optionally selects the pixel range averaged into a single spectral line
		boolean extractAverageDark = data.length > 2 && data[2] >= 0 && (data[3] - data[2]) < rows && data[3] <= rows;
		
		ByteBuffer extraHeader = FrameListFromRaw.readRawHeader(rawFile, header);
		if (extraHeader.capacity() > 0) {
			try {
				HySpexHeader hh = new HySpexHeader(extraHeader);
				// Keeps header lines start..end, the full pixel range and every spectral entry; if
				// parsing fails, the error is only logged and the unmodified header bytes are
				// written.
				hh.crop(start, end, 0, rows, 0, hh.spectralSize);
				extraHeader = hh.createHeader();
			} catch (Exception e) {
				Logg.error("Error parsing hyspex header in extract white reference", e);
			}
		}
		
		File tmpFile = FileHelper.createTempFileInWorkspace("raw");
		int endLine = end - start;
		// Averaged output holds fractional values, so it is written as 4-byte floats whatever the
		// source data size is.
		try (RawFileFrameWriter frameWriter = new RawFileFrameWriter(tmpFile, header.bandCount(), header.pixelWidth(), extractAverageDark ? DataSize.FLOAT_4 : header.dataSize());
			FrameReader.FrameIterator frameReader = new FrameReader(rawFile, header, RawFile.getBadPixels(rawFile, header.getImageOption())).iterator()) {
			
			// The header object is repointed at the target's header file before it is rewritten,
			// and yStart records the line offset of the extract.
			header.setFile(RawHeader.findHeaderFileByRaw(targetFile));
			header.setFrameCount(new FrameCount(endLine));
			header.setyStart(start);

			int headerLines = 0;
			if (extraHeader != null) {
				frameWriter.writeHeader(extraHeader);
				// The buffer limit is handed to writeByRaw at the end together with the writer's
				// line count.
				headerLines = extraHeader.limit();
			}
			
			if (extractAverageDark) {
				header.setDataSize(DataSize.FLOAT_4);
			}
			
			// Skipping start frames makes the first frame read equal to frame start.
			frameReader.skip(start);
			
			if (extractAverageDark) {
				// reFrame may be null; it is applied only when its row count equals the band count
				// (see the check below).
				DoubleFrame reFrame = HySpexHelper.getReFrame(rawFile);
				FloatFrame averageDark = getAverageDark(darkReference, header);
				int darkStart = data[2];
				int darkEnd = data[3];
				RawFrame outFrame = RawFrame.createFrame(DataSize.FLOAT_4, header.bandCount(), header.pixelWidth(), header.bandNames());
				double [] avgSpectralLine = new double[header.bandCount().value];
				// Stops after endLine frames, or earlier if the source runs out; the header later
				// takes frameWriter.lineCount(), not endLine.
				for (int i = 0; i < endLine && frameReader.hasNext(); i++) {
					Arrays.fill(avgSpectralLine, 0);
					RawFrame frame = frameReader.next();
					for (int s = 0; s < avgSpectralLine.length; s++) {
						for (int p = darkStart; p < darkEnd; p++) {
							// Sums the dark-subtracted value of each band over pixels
							// darkStart..darkEnd-1; with 100..104 that is four pixels, divided by
							// 4 below.
							avgSpectralLine[s] += frame.getFrameValue(s, p) - averageDark.getFrameValue(s, p);
						}
					}
					
					for (int s = 0; s < avgSpectralLine.length; s++) {
						// With data[2] equal to data[3], the divisor is zero and, in double
						// arithmetic, the averaged bands become NaN instead of throwing.
						avgSpectralLine[s] /= darkEnd - darkStart;
					}
					
					int bw = frame.columns.value;
					// Each output pixel gets the averaged band value scaled by reFrame at that
					// band and pixel, with the average dark added back. For example, avg 500, re
					// 1.02 and dark 40 give 550. Without a matching reFrame, every pixel gets the
					// same average plus its own dark.
					if (reFrame != null && reFrame.getRows().value == avgSpectralLine.length) {
						for (int s = 0; s < avgSpectralLine.length; s++) {
							for (int p = 0; p < bw; p++) {
								outFrame.setFrameValue(s, p, (float)(avgSpectralLine[s] * reFrame.getFrameValueNative(s, p) + averageDark.getFrameValue(s, p)));
							}
						}
					} else {
						for (int s = 0; s < avgSpectralLine.length; s++) {
							for (int p = 0; p < bw; p++) {
								outFrame.setFrameValue(s, p, (float)(avgSpectralLine[s] + averageDark.getFrameValue(s, p)));
							}
						}
					}
					// outFrame is reused for every frame, so each iteration overwrites all of its
					// values after the previous frame was written.
					frameWriter.writeFrame(outFrame);
				}
			} else {
				for (int i = 0; i < endLine && frameReader.hasNext(); i++) {
					RawFrame next = frameReader.next();
					frameWriter.writeFrame(next);
				}
			}
			
			ExtraHeaderValues extraHeaderValues = new ExtraHeaderValues();
			// Geo values are shifted by pixel offset 0 and line offset start, matching the cut
			// made above.
			extraHeaderValues.addValues(extraHeaderValues.updateParserGeoValues(header.getParser(), 0, start));
			header.writeByRaw(targetFile, header.bandCount(), header.pixelWidth(), frameWriter.lineCount(), header.getDescription(), extraHeaderValues, headerLines);
		}
		FileHelper.moveFile(tmpFile, targetFile);
		// This runs after the move, so the dark reference is checked for the source raw, not the
		// target.
		File darkRef = SpectralReferenceHelper.getDarkReferenceFile(rawFile);
		if (!FileHelper.exists(darkRef)) {
			new FrameCube(header.bandCount(), header.pixelWidth(), new FrameCount(1), header.bandNames(), header.dataSize()).save(darkRef);
		}
	}
	
	/**
	 * Averages all frames of the dark reference when its file exists; otherwise it falls back to a
	 * newly constructed FloatFrame of the header's band and pixel shape.
	 */
	private static FloatFrame getAverageDark(SpectralReference.DarkReference darkReference, RawHeader header) {
		if (FileHelper.exists(darkReference)) {
			return new AverageFrame(darkReference.readFrames());
		} else {
			return new FloatFrame(header.bandCount(), header.pixelWidth(), header.bandNames());
		}
	}
	
	/**
	 * Rows here are pixel positions across a frame, and frames run along the file; both ranges are
	 * start-inclusive and end-exclusive. Out-of-range starts become 0 and out-of-range ends become
	 * the full size. For example, width 640 with startRow -5 and endRow 700 keeps pixels 0..639.
	 */
	public static void crop(File file, int startRow, int startFrame, int endRow, int endFrame, File targetFile, boolean cropWhiteRef, boolean cropDarkRef) {
		File headerFile = RawHeader.findHeaderFileByRaw(file);
		RawHeader header = new RawHeader(headerFile);
		int bandCount = header.bandCount().value;
		startRow = getValueWithin(startRow, header.pixelWidth().value, true);
		startFrame = getValueWithin(startFrame, header.frameCount().value, true);
		
		endRow = getValueWithin(endRow, header.pixelWidth().value, false);
		endFrame = getValueWithin(endFrame, header.frameCount().value, false);
				
		File tmpFile = FileHelper.createTempFileInWorkspace("raw");
		int frameCount = endFrame - startFrame;
		int rowCount = endRow - startRow; 
		PixelWidth pixelWidth = new PixelWidth(rowCount);
		ByteBuffer extraHeader = FrameListFromRaw.readRawHeader(file, header);
		if (extraHeader.capacity() > 0) {
			try {
				HySpexHeader hh = new HySpexHeader(extraHeader);
				hh.crop(startFrame, endFrame, startRow, endRow, 0, hh.spectralSize);
				extraHeader = hh.createHeader();
			} catch (Exception e) {
			}
		}
		try (RawFileFrameWriter frameWriter = new RawFileFrameWriter(tmpFile, header.bandCount(), pixelWidth, header.dataSize());
			FrameReader.FrameIterator frameReader = new FrameReader(file, header, RawFile.getBadPixels(file, header.getImageOption())).iterator()) {
			header.setFrameCount(new FrameCount(frameCount));
			// xStart and yStart record where the crop begins in the source, in pixels and frames.
			header.setxStart(startRow);
			header.setyStart(startFrame);

			int extraHeaderLineCount = 0;
			if (extraHeader != null) {
				frameWriter.writeHeader(extraHeader);
				extraHeaderLineCount = extraHeader.limit();
			}

			frameReader.skip(startFrame);
			
			// Frames are copied unchanged only when the full width is kept and the target is the
			// source itself; any other target takes the copying branch, which is also the only
			// branch that crops references.
			if (rowCount >= header.pixelWidth().value && file.equals(targetFile)) {
				for (int i = 0; i < frameCount && frameReader.hasNext(); i++) {
					RawFrame next = frameReader.next();
					frameWriter.writeFrame(next);
				}
			} else {
				header.setPixelWidth(pixelWidth);
				// One output frame of the header's data size is reused, and each source frame must
				// have the same concrete type or the loop throws.
				RawFrame outFrame = Frame.createFrame(header.dataSize(), header.bandCount(), pixelWidth, header.bandNames());
				for (int i = 0; i < frameCount && frameReader.hasNext(); i++) {
					RawFrame next = frameReader.next();
					// For each band, rowCount values starting at startRow are copied to the start
					// of the output; startRow 100 and rowCount 200 copy pixels 100..299 into
					// 0..199.
					if (next instanceof ByteFrame byteFrame && outFrame instanceof ByteFrame byteOut) {
						copyBytes(byteFrame.origframe, byteOut.origframe, startRow, rowCount, bandCount);
					} else if (next instanceof ShortFrame shortFrame && outFrame instanceof ShortFrame shortOut) {
						copyShorts(shortFrame.origframe, shortOut.origframe, startRow, rowCount, bandCount);
					} else if (next instanceof FloatFrame floatFrame && outFrame instanceof FloatFrame floatOut) {
						copyFloats(floatFrame.origframe, floatOut.origframe, startRow, rowCount, bandCount);
					} else if (next instanceof DoubleFrame doubleFrame && outFrame instanceof DoubleFrame doubleOut) {
						copyDoubles(doubleFrame.origframe, doubleOut.origframe, startRow, rowCount, bandCount);
					} else {
						throw new RuntimeException("Unsupported or mismatched frame types: " + next.getClass().getSimpleName());
					}
					frameWriter.writeFrame(outFrame);
				}
				if (cropWhiteRef) {
					File whiteRef = SpectralReferenceHelper.getWhiteReferenceFile(file);
					if (whiteRef.exists()) {
						File targetWhiteRef = SpectralReferenceHelper.getWhiteReferenceFile(targetFile);
						// An end frame of -1 maps to the full frame count in getValueWithin, so
						// the reference keeps all its frames and is cut across pixels only. The
						// false flags stop further recursion.
						crop(whiteRef, startRow, 0, endRow, -1, targetWhiteRef, false, false);
					}
				}
				if (cropDarkRef) {
					File darkRef = SpectralReferenceHelper.getDarkReferenceFile(file);
					if (darkRef.exists()) {
						File targetDarkRef = SpectralReferenceHelper.getDarkReferenceFile(targetFile);
						crop(darkRef, startRow, 0, endRow, -1, targetDarkRef, false, false);
					}
				}
			}
			
			ExtraHeaderValues extraHeaderValues = new ExtraHeaderValues();
			// Geo values are shifted by both the pixel and the frame offset of the crop.
			extraHeaderValues.addValues(extraHeaderValues.updateParserGeoValues(header.getParser(), startRow, startFrame));
			header.writeByRaw(targetFile, header.bandCount(), header.pixelWidth(), frameWriter.lineCount(), header.getDescription(), extraHeaderValues, extraHeaderLineCount);
		}
		FileHelper.moveFile(tmpFile, targetFile);
	}

	/**
	 * The four copy helpers differ only in element type; the first index is the band, and each
	 * band row is copied with one arraycopy from startRow.
	 */
	private static void copyBytes(byte[][] originFrame, byte[][] targetFrame, int startRow, int rowCount, int bandCount) {
		for (int i = 0; i < bandCount; i++) {
			System.arraycopy(originFrame[i], startRow, targetFrame[i], 0, rowCount);
		}
	}

	private static void copyShorts(short[][] originFrame, short[][] targetFrame, int startRow, int rowCount, int bandCount) {
		for (int i = 0; i < bandCount; i++) {
			System.arraycopy(originFrame[i], startRow, targetFrame[i], 0, rowCount);
		}
	}

	private static void copyFloats(float[][] originFrame, float[][] targetFrame, int startRow, int rowCount, int bandCount) {
		for (int i = 0; i < bandCount; i++) {
			System.arraycopy(originFrame[i], startRow, targetFrame[i], 0, rowCount);
		}
	}

	private static void copyDoubles(double[][] originFrame, double[][] targetFrame, int startRow, int rowCount, int bandCount) {
		for (int i = 0; i < bandCount; i++) {
			System.arraycopy(originFrame[i], startRow, targetFrame[i], 0, rowCount);
		}
	}
	
	/**
	 * Returns value if it lies in [0, totalNumer), otherwise 0 for starts or totalNumer for ends.
	 * For example, with 640: 700 -> 640 as an end and 0 as a start, and 640 itself -> 640 as an
	 * end.
	 */
	private static int getValueWithin(int value, int totalNumer, boolean ifFail0) {
		if (value >= 0 && value < totalNumer) {
			return value;
		}
		return ifFail0 ? 0 : totalNumer;
	}
	
	/**
	 * Averages all frames of newDarkFile, subtracts newDarkRef from that average, and adds the
	 * difference to every frame of file before rewriting it in place. For example, avg 120, ref
	 * 100 and frame 900 give 920.
	 */
	public static void switchDarkReference(File file, Frame newDarkRef, File newDarkFile) {
		RawHeader header = RawHeader.findByRaw(file);
		FrameListFromRaw raw = new FrameListFromRaw(file, header);
		FrameListFromRaw newDark = new FrameListFromRaw(newDarkFile);
		AverageFrame newDarkAvg = new AverageFrame(newDark);
		for (int x = 0; x < newDarkAvg.getColumns().value; x++) {
			for (int y = 0; y < newDarkAvg.getRows().value; y++) {
				float newValue = newDarkAvg.getFrameValue(y, x) - newDarkRef.getFrameValue(y, x);
				newDarkAvg.setFrameValue(y, x, newValue);
			}
		}
		
		for (RawFrame fr : raw) {
			for (int x = 0; x < fr.getColumns().value; x++) {
				for (int y = 0; y < fr.getRows().value; y++) {
					float newValue = fr.getFrameValue(y, x) + newDarkAvg.getFrameValue(y, x);
					fr.setFrameValue(y, x, newValue);
				}
			}
		}
		
		// The modified frames and the original header are written back to the same file.
		RawFileWriter.writeFramesAndHeader(file, raw, header, header.getDescription());
	}
	
	/**
	 * Swaps pixel w with width-1-w in every band and frame, always reading from the source frames.
	 * Because of that, pairs visited twice near the centre just get the same values again. Width 5
	 * visits (0,4), (1,3) and (2,2).
	 */
	public static FrameCube mirrorHorizontal(RawFile file) {
		RawHeader header = file.header();
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), header.frameCount(), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int width = cube.getWidth().value;
		int bandCount = cube.getBandCount().value;
		List<RawFrame> frameList = file.readFrames();
		for (int f = 0; f < frameList.size(); f++) {
			RawFrame frame = frameList.get(f);
			for (int w = 0; w < width / 2 + 1; w++) {
				int oppositeW = width - w - 1;
				for (int b = 0; b < bandCount; b++) {
					cube.setValue(f, b, w, frame.getFrameValue(b, oppositeW));
					cube.setValue(f, b, oppositeW, frame.getFrameValue(b, w));
				}
			}
		}
		return cube;
	}
	
	/**
	 * Reverses frame order by swapping frame f with frameCount-1-f; with 4 frames it visits (0,3),
	 * (1,2) and (2,1), and repeated pairs read the unmodified source list.
	 */
	public static FrameCube mirrorVertical(RawFile file) {
		RawHeader header = file.header();
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), header.frameCount(), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		int width = cube.getWidth().value;
		int bandCount = cube.getBandCount().value;
		List<RawFrame> frameList = file.readFrames();
		int frameCount = frameList.size();
		for (int f = 0; f < frameList.size() / 2 + 1; f++) {
			int oppositeM = frameCount - f - 1;
			RawFrame frame = frameList.get(f);
			RawFrame oppositeFrame = frameList.get(oppositeM);
			for (int w = 0; w < width; w++) {
				for (int b = 0; b < bandCount; b++) {
					cube.setValue(f, b, w, oppositeFrame.getFrameValue(b, w));
					cube.setValue(oppositeM, b, w, frame.getFrameValue(b, w));
				}
			}
		}
		return cube;
	}
	
	/**
	 * Averages groups of binNumber consecutive bands; the last group may be smaller. With 10 bands
	 * and bin 3, this gives ceil(10/3)=4 bands from 0-2, 3-5, 6-8 and 9. Band names are averaged
	 * as numbers, so "400", "405", "410" -> 405, and RGB band indices are divided by binNumber
	 * with integer division.
	 */
	public static FrameCube binSpectral(RawFile file, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}
		RawHeader header = file.header();
		List<RawFrame> frameList = file.readFrames();
		int frameCount = frameList.size();
		int firstBandCount = header.bandCount().value;
		int lastBandCount = (int)Math.ceil((float)firstBandCount / (float)binNumber);
		BandNames bandNames = header.bandNames();
		String [] newBandNames = new String[lastBandCount];
		int bandNameCount = 0;
		int pixelWidth = header.pixelWidth().value;
		// Band names start as null and are filled in after the loop, once the averaged names are
		// known.
		FrameCube cube = new FrameCube(new BandCount(lastBandCount), header.pixelWidth(), new FrameCount(frameCount), null, header.dataSize());
		setCubeHeaderValues(header, cube);
		
		RgbBands oldBands = header.rgbBands();
		// Overrides the RGB bands copied by setCubeHeaderValues, because the old indices point
		// past the reduced band count; for example, band 50 with bin 3 becomes 16.
		cube.setRgbBands(new RgbBands(oldBands.get(0)/binNumber, oldBands.get(1)/binNumber, oldBands.get(2)/binNumber));
		
		for (int firstBand = 0; firstBand < firstBandCount; firstBand += binNumber) {
			float avgBandName = 0.0f;
			int to = Math.min(binNumber, firstBandCount - firstBand);
			for (int i = 0; i < to; i++) {
				avgBandName += RtDataFormat.toNumberFloat(bandNames.get(firstBand + i));
			}
			newBandNames[bandNameCount++] = RtDataFormat.toString(avgBandName / to);
			
			for (int f = 0; f < frameCount; f++) {
				RawFrame frame = frameList.get(f);
				for (int w = 0; w < pixelWidth; w++) {
					float avg = 0.0f;
					for (int i = 0; i < to; i++) {
						avg += frame.getFrameValue(firstBand + i, w);
					}
					// bandNameCount was already incremented for this group, so bandNameCount - 1
					// is the current output band.
					cube.setValue(f, bandNameCount - 1, w, avg / to);
				}
			}
		}
		
		cube.setBandNames(new BandNames(newBandNames));
		
		return cube;
	}
	
	/**
	 * Averages groups of binNumber neighbouring pixels in each band. The loop bound stops before a
	 * partial group, which is then averaged over its own size. Width 10 with bin 4 gives groups
	 * 0-3 and 4-7 plus 8-9 averaged over 2, for 3 pixels.
	 */
	public static FrameCube binSpatialPixels(RawFile file, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}
		RawHeader header = file.header();
		List<RawFrame> frameList = file.readFrames();
		int frameCount = frameList.size();
		// The band count comes from the band names, so the names must list every band.
		int bandCount = header.bandNames().count().value;
		int pixelWidth = header.pixelWidth().value;
		int newPixelWidth = (int)Math.ceil((float)pixelWidth / (float)binNumber);
		int remainingPixels = pixelWidth % binNumber;
		FrameCube cube = new FrameCube(header.bandCount(), new PixelWidth(newPixelWidth), new FrameCount(frameCount), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		for (int f = 0; f < frameCount; f++) {
			RawFrame frame = frameList.get(f);
			for (int b = 0; b < bandCount; b++) {
				int pixCount = 0;
				for (int w = 0; w <= pixelWidth - binNumber; w += binNumber) {
					float avg = 0.0f;
					for (int i = 0; i < binNumber; i++) {
						avg += frame.getFrameValue(b, w + i);
					}
					cube.setValue(f, b, pixCount++, avg / binNumber);
				}
				if (remainingPixels > 0) {
					float avg = 0.0f;
					for (int i = 0; i < remainingPixels; i++) {
						avg += frame.getFrameValue(b, pixelWidth - remainingPixels + i);
					}
					cube.setValue(f, b, pixCount, avg / remainingPixels);
				}
			}
		}
		return cube;
	}
	
	/**
	 * Averages groups of binNumber consecutive frames pixel by pixel, with a smaller trailing
	 * group. Seven frames with bin 3 give three frames from 0-2, 3-5 and 6.
	 */
	public static FrameCube binSpatialFrames(RawFile file, int binNumber) {
		if (binNumber <= 0) {
			throw new IllegalArgumentException("Bin number must be greater than 0");
		}
		RawHeader header = file.header();
		List<RawFrame> frameList = file.readFrames();
		int frameCount = frameList.size();
		int bandCount = header.bandNames().count().value;
		int pixelWidth = header.pixelWidth().value;
		int newFrameCount = (int)Math.ceil((float)frameCount / (float)binNumber);
		int remainingFrames = frameCount % binNumber;
		FrameCube cube = new FrameCube(header.bandCount(), header.pixelWidth(), new FrameCount(newFrameCount), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, cube);
		for (int b = 0; b < bandCount; b++) {
			for (int w = 0; w < pixelWidth; w++) {
				int frameNum = 0;
				for (int f = 0; f <= frameCount - binNumber; f += binNumber) {
					float avg = 0.0f;
					for (int i = 0; i < binNumber; i++) {
						RawFrame frame = frameList.get(f + i);
						avg += frame.getFrameValue(b, w);
					}
					cube.setValue(frameNum++, b, w, avg / binNumber);
				}
				if (remainingFrames > 0) {
					float avg = 0.0f;
					for (int i = 0; i < remainingFrames; i++) {
						RawFrame frame = frameList.get(frameCount - remainingFrames + i);
						avg += frame.getFrameValue(b, w);
					}
					cube.setValue(frameNum, b, w, avg / remainingFrames);
				}
			}
		}
		return cube;
	}
	
	/**
	 * Output width equals the input frame count and output frames equal the input pixel width.
	 * Pixel w of frame f lands in output frame width-1-w at pixel f, so with width 4, pixel 0 goes
	 * to the last frame.
	 */
	public static FrameCube rotateLeft(RawFile file) {
		List<RawFrame> frameList = file.readFrames();
		RawHeader header = file.header();
		FrameCube newFile = new FrameCube(header.bandCount(), new PixelWidth(header.frameCount().value), new FrameCount(header.pixelWidth().value), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, newFile);
		int bandCount = header.bandCount().value;
		int pixelWidth = header.pixelWidth().value;
		// The cube width was set from the header frame count, so this bounds f by the input frame
		// count.
		int frameCount = newFile.getWidth().value;
		for (int b = 0; b < bandCount; b++) {
			for (int w = 0; w < pixelWidth; w++) {
				for (int f = 0; f < frameCount; f++) {
					float value = frameList.get(f).getFrameValue(b,w);
					int newF = pixelWidth - 1 - w;
					newFile.setValue(newF, b, f, value);
				}
			}
		}
		return newFile;
	}
	
	/**
	 * Pixel w of frame f lands in output frame w at pixel frameCount-1-f, so with 5 frames, frame
	 * 0 fills the last pixel of each output frame.
	 */
	public static FrameCube rotateRight(RawFile file) {
		RawHeader header = file.header();
		FrameCube newFile = new FrameCube(header.bandCount(), new PixelWidth(header.frameCount().value), new FrameCount(header.pixelWidth().value), header.bandNames(), header.dataSize());
		setCubeHeaderValues(header, newFile);
		int bandCount = header.bandCount().value;
		int pixelWidth = header.pixelWidth().value;
		int frameCount = header.frameCount().value;
		int newWidth = newFile.getWidth().value;
		List<RawFrame> frameList = file.readFrames();
		for (int b = 0; b < bandCount; b++) {
			for (int w = 0; w < pixelWidth; w++) {
				for (int f = 0; f < newWidth; f++) {
					float value = frameList.get(f).getFrameValue(b,w);
					int newW = frameCount - 1 - f;
					newFile.setValue(w, b, newW, value);
				}
			}
		}
		return newFile;
	}
	
	/**
	 * Averages the spectrum of every pixel, across all frames, that has at least one non-zero
	 * band. The result is written as a one-frame float file named "whiteref_measurement" in the
	 * measurement folder, with the same spectrum at every pixel. Nothing is written when every
	 * pixel is zero, and the method returns null.
	 */
	public static FrameCube pseudoReflectance(BreezeProgressManager progress, Measurement measurement) {
		RawFile file = measurement.rawFile();
		RawHeader header = file.header();
		int pixelWidth = header.pixelWidth().value;
		int bandCount = header.bandCount().value;
		double [] avgSpectralFrame = new double[bandCount];
		int divisor = 0;
		
		// Progress advances by one step per frame read, up to the header's frame count.
		progress.setMaximumAndReset(header.frameCount().value);
		try (FrameReader.FrameIterator frameReader = new FrameReader(file).iterator()) {
			while (frameReader.hasNext()) {
				RawFrame frame = frameReader.next();
				for (int p = 0; p < pixelWidth; p++) {
					// A pixel whose bands are all zero is left out of both the sum and the
					// divisor.
					boolean avg = false;
					for (int s = 0; s < bandCount; s++) {
						if (frame.getFrameValue(s, p) != 0) {
							avg = true;
							break;
						}
					}
					if (avg) {
						for (int s = 0; s < bandCount; s++) {
							avgSpectralFrame[s] += frame.getFrameValue(s, p);
						}
						divisor++;
					}
				}
				progress.incStep();
			}
		}
		if (divisor > 0) {
			FrameCube whiteRef = new FrameCube(header.bandCount(), header.pixelWidth(), new FrameCount(1), header.bandNames(), DataSize.FLOAT_4); 
			for (int s = 0; s < avgSpectralFrame.length; s++) {
				avgSpectralFrame[s] /= divisor;
				for (int p = 0; p < pixelWidth; p++) {
					whiteRef.setValue(0, s, p, (float)avgSpectralFrame[s]);
				}
			}
			RawFileWriter.writeFramesAndHeader(measurement.getFolder(), "whiteref_measurement", whiteRef.getFrameList());
		}
		return null;
	}
	
	/**
	 * Copies RGB bands, reference target, description and all parser values into the new cube, so
	 * derived cubes carry the source's header metadata.
	 */
	private static void setCubeHeaderValues(RawHeader header, FrameCube newFile) {
		newFile.setRgbBands(header.rgbBands());
		newFile.setReferenceTarget(header.getReferenceTarget());
		newFile.setDescription(header.getDescription());
		ExtraHeaderValues extraHeaderValues = new ExtraHeaderValues();
		extraHeaderValues.addValues(header.getParser());
		newFile.setExtra(extraHeaderValues);
	}
	
	/**
	 * Copies the backup folder over the measurement folder, then deletes the backup, then reloads;
	 * the reload must come last so the measurement reads the restored files. Returns null.
	 */
	public static FrameCube revertBackup(BreezeProgressManager progress, Measurement measurement, RawFile file) {
		File folder = measurement.getFolder();
		FileHelper.copyFolder(progress, new File(folder, "backup"), folder);
		deleteBackup(measurement);
		measurement.reload(true);
		return null;
	}
	
	/**
	 * An IOException is only printed and not rethrown, and the method returns null in every case.
	 */
	public static FrameCube deleteBackup(Measurement measurement) {
		try {
			FileUtils.deleteDirectory(new File(measurement.getFolder(), "backup"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Restores the backup contents without deleting the backup, then asks TcpManager to transform
	 * the measurement with the configured algorithm and rotation, and finally reloads it. Returns
	 * null.
	 */
	public static FrameCube realginBackup(BreezeProgressManager progress, Measurement measurement, RawFile file) {
		File folder = measurement.getFolder();
		FileHelper.copyFolder(progress, new File(folder, "backup"), folder);
		Camera.TransformAlgorithm alg = BreezeProperties.getInstance().getMultiCameraRealignAlgorithmForMerge();
		String extra;
		// Only the two RANSAC-based algorithms carry an option string from the properties; any
		// other algorithm sends null.
		switch (alg) {
			case SurfAndRansac:
				extra = BreezeProperties.getInstance().getMultiCameraSurfRealignmentOptions();
				break;
			case SiftAndRansac:
				extra = BreezeProperties.getInstance().getMultiCameraSiftRealignmentOptions();
				break;
			default:
				extra = null;
		}
		String rotation = BreezeProperties.getInstance().getMultiCameraRotate();
		TcpManager.getInstance().transformData(progress, List.of(measurement), alg, false, extra, rotation);
		measurement.reload(true);
		return null;
	}
}
