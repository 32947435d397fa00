/*
 * Converts between white references and dark-subtracted white intensity. createWhiteIntensity
 * subtracts dark from white frame by frame, createWhiteReference adds the dark back, and
 * createWhiteIntensityInFolder writes the subtracted frames beside the white file. Dark frames are
 * matched to white frames cyclically by index.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;

public class WhiteIntensityHelper {

	public static void createWhiteIntensityInFolder(File dark, File whiteFile) {
		List<Frame> frames = createWhiteIntensity(dark, whiteFile);
		// Replace the "whiteref" prefix and drop the four-character extension
		String fileName = "whiteintensityref"
				+ whiteFile.getName().substring("whiteref".length(), whiteFile.getName().length() - 4);
		// For whiteref_sample.raw the name becomes whiteintensityref_sample, written into the
		// white file's folder. The first eight characters are dropped without checking that they
		// read whiteref.
		RawFileWriter.writeFramesAndHeader(whiteFile.getParentFile(), fileName, frames);
	}

	/**
	 * Throws if either file yields no frames, or if the first dark frame and the first white frame
	 * differ in size; only those first frames are compared. The result has one frame per white
	 * frame: white frame i minus dark frame (i mod dark count). For example, with 10 white and 3
	 * dark frames, white frame 4 uses dark frame 1.
	 */
	public static List<Frame> createWhiteIntensity(File darkFile, File whiteRawFile) {
		RawHeader header = RawHeader.findByRaw(darkFile);
		FrameListFromRaw darkFrames = new FrameListFromRaw(darkFile, header);
		if (darkFrames.isEmpty())
			throw new RuntimeException("No dark frames");
		RawFrame avgDark = darkFrames.get(0);

		RawHeader whiteHeader = RawHeader.findByRaw(whiteRawFile);
		FrameListFromRaw whiteFrames = new FrameListFromRaw(whiteRawFile, whiteHeader);
		if (whiteFrames.isEmpty())
			throw new RuntimeException("No white frames");
		RawFrame avgWhite = whiteFrames.get(0);

		if (!(avgDark.columns.value == avgWhite.columns.value && avgDark.rows.value == avgWhite.rows.value))
			throw new RuntimeException("Dark frame dimension and white frame dimension does not agree");

		ArrayList<Frame> result = new ArrayList<>();
		for (int i = 0; i < whiteFrames.size(); i++) {
			RawFrame wframe = whiteFrames.get(i);
			RawFrame dframe = darkFrames.get(i % darkFrames.size());
			// Each output frame takes its type, size and band names from the first dark frame, not
			// from the white input.
			RawFrame white = Frame.createFrame(avgDark.getType(), avgDark.rows, avgDark.columns, avgDark.bandNames);
			for (int x = 0; x < dframe.getColumns().value; x++) {
				for (int y = 0; y < dframe.getRows().value; y++) {
					white.setFrameValue(y, x, wframe.getFrameValue(y, x) - dframe.getFrameValue(y, x));
				}
			}

			result.add(white);
		}

		return result;
	}

	/**
	 * Adds the dark values back into the white frames in place, which is the inverse of
	 * createWhiteIntensity. Dark frames are reused cyclically, as in createWhiteIntensity.
	 */
	public static SpectralReference.WhiteReference createWhiteReference(File darkFile, File whiteFile) {
		// No headers are passed here and no empty or size checks run. An empty dark list combined
		// with any white frames makes the modulo divide by zero.
		FrameListFromRaw darkFrames = new FrameListFromRaw(darkFile);
		FrameListFromRaw whiteFrames = new FrameListFromRaw(whiteFile);

		for (int i = 0; i < whiteFrames.size(); i++) {
			RawFrame dark = darkFrames.get(i % darkFrames.size());
			RawFrame white = whiteFrames.get(i);
			for (int x = 0; x < dark.getColumns().value; x++) {
				for (int y = 0; y < dark.getRows().value; y++) {
					white.setFrameValue(y, x, dark.getFrameValue(y, x) + white.getFrameValue(y, x));
				}
			}
		}

		return new SpectralReference.WhiteReference(whiteFrames, whiteFrames.getHeader());
	}

	/**
	 * Any file that ReferenceFile rejects with NoReferenceFileException counts as not an intensity
	 * file; other exceptions propagate to the caller.
	 */
	public static boolean isWhiteIntensityFile(File ref) {
		try {
			return (new ReferenceFile(ref)).getType().equals(SpectralReference.ReferenceType.WhiteIntensity);
		} catch (ReferenceFile.NoReferenceFileException e) {
		}
		return false;
	}

}
