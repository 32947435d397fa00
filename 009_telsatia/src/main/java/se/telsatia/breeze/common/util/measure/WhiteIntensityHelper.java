/*
 * Converts between a white reference and a dark-subtracted "white intensity" recording.
 * createWhiteIntensity subtracts dark frames from white frames, and createWhiteIntensityInFolder
 * writes that result beside the white raw file. createWhiteReference adds dark back to rebuild a
 * white reference, and isWhiteIntensityFile classifies a file by its ReferenceFile type.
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

public class WhiteIntensityHelper
{		
	public static void createWhiteIntensityInFolder(File darkRaw, File whiteRaw)
	{
		List<Frame> intensityFrames = createWhiteIntensity(darkRaw, whiteRaw);
		// Drops the leading "whiteref" and the last four characters, so "whiteref_sample.raw"
		// becomes "whiteintensityref_sample". Names shorter than twelve characters make substring
		// throw.
		final String intensityFileName = "whiteintensityref" + whiteRaw.getName().substring("whiteref".length(), whiteRaw.getName().length()-4);
		RawFileWriter.writeFramesAndHeader(whiteRaw.getParentFile(), intensityFileName, intensityFrames);
	
	}
	
	public static List<Frame> createWhiteIntensity(File darkRaw, File whiteRaw)
	{
		RawHeader darkHeader = RawHeader.findByRaw(darkRaw);
		FrameListFromRaw darkFrames = new FrameListFromRaw(darkRaw, darkHeader);				
		if (darkFrames.isEmpty()) throw new RuntimeException("No dark frames");
		RawFrame dark = darkFrames.get(0);
		
		RawHeader whiteHeader = RawHeader.findByRaw(whiteRaw);
		FrameListFromRaw whiteFrames = new FrameListFromRaw(whiteRaw, whiteHeader);
		if (whiteFrames.isEmpty()) throw new RuntimeException("No white frames");
		RawFrame white = whiteFrames.get(0);
		
		// Only the first frames are compared, so all frames are expected to share these
		// dimensions.
		if (dark.columns.value != white.columns.value || dark.rows.value != white.rows.value)
			throw new RuntimeException("Dark frame dimension and white frame dimension does not agree");

		ArrayList<Frame> intensityFrames = new ArrayList<>();
		for (int i = 0; i < whiteFrames.size(); i++)
		{
			RawFrame frame = whiteFrames.get(i);
			// Example: with 25 white frames and 10 dark frames, white frame 12 is paired with dark
			// frame 2.
			RawFrame darkFrame = darkFrames.get(i%darkFrames.size()); // dark does not have to be same length
			// Each output frame takes its type, size and band names from the first dark frame, and
			// the loops below cover the dark frame's dimensions.
			RawFrame intensityFrame = Frame.createFrame(dark.getType(), dark.rows, dark.columns, dark.bandNames);
			for (int col = 0; col < darkFrame.getColumns().value; col++)
				for (int row = 0; row < darkFrame.getRows().value; row++)
					intensityFrame.setFrameValue(row, col, frame.getFrameValue(row, col) - darkFrame.getFrameValue(row, col));
			intensityFrames.add(intensityFrame);
		}
		return intensityFrames;
	}
	
	/**
	 * Reverses createWhiteIntensity by adding dark back onto the intensity, frame by frame,
	 * modifying the intensity frames in place. Dark frames repeat cyclically, as in
	 * createWhiteIntensity.
	 */
	public static SpectralReference.WhiteReference createWhiteReference(File darkRaw, File whiteIntesityRaw)
	{
		// Unlike createWhiteIntensity, no header lookup happens here and no dimension check is
		// made.
		FrameListFromRaw darkFrames = new FrameListFromRaw(darkRaw);
		FrameListFromRaw intesityFrames = new FrameListFromRaw(whiteIntesityRaw);
		for (int i = 0; i < intesityFrames.size(); i++)
		{
			RawFrame darkFrame = darkFrames.get(i%darkFrames.size());
			RawFrame intesityFrame = intesityFrames.get(i);
			for (int col = 0; col < darkFrame.getColumns().value; col++)
				for (int row = 0; row < darkFrame.getRows().value; row++)
					intesityFrame.setFrameValue(row, col, darkFrame.getFrameValue(row, col) + intesityFrame.getFrameValue(row, col));
				
		}
		
		// The returned reference wraps the same frame list, now holding restored values, together
		// with the intensity file's header.
		return new SpectralReference.WhiteReference(intesityFrames, intesityFrames.getHeader());
	}
		
	public static boolean isWhiteIntensityFile(File file)
	{
		try
		{
			// Any other reference type gives false, as does a file that ReferenceFile rejects with
			// NoReferenceFileException.
			return new ReferenceFile(file).getType().equals(ReferenceFile.RuntimeReference.WhiteIntensity);
		}
		catch (ReferenceFile.NoReferenceFileException e)
		{
			return false;
		}
	}

}
