/*
 * Finds the reference files that belong to a measurement file by trying naming patterns next to
 * it, and reads timestamps from reference file names. getReferenceFile returns the first candidate
 * that exists, or a conventional darkref_ or whiteref_ raw name when none does.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;

public class SpectralReferenceHelper
{
	private static class Pattern
	{
		final String prefix;
		final String suffix;
		final String fixedExt;

		Pattern(String prefix, String suffix, String fixedExt)
		{
			this.prefix = prefix;
			this.suffix = suffix;
			this.fixedExt = fixedExt;
		}
	}

	// Get the dark reference file matching the raw file in the following order:
	// <fileName>.drw darkref_<fileName>.* <fileName>_darkref.* <fileName>_dark.*
	// or darkref_<fileName>.raw if none exists
	public static File getDarkReferenceFile(RawFile rawFile)
	{
		return getDarkReferenceFile(rawFile.file());
	}
	public static File getDarkReferenceFile(File file)
	{
		return getReferenceFile(file, ReferenceFile.RuntimeReference.Dark);
	}

	public static File getWhiteReferenceFile(RawFile rawFile)
	{
		return getWhiteReferenceFile(rawFile.file());
	}
	public static File getWhiteReferenceFile(File file)
	{
		return getReferenceFile(file, ReferenceFile.RuntimeReference.White);
	}

	/**
	 * Example for dark and scan.bil: scan.drw is tried first, then darkref_scan with bil, img and
	 * raw, then scan_darkref and scan_dark with the same three extensions. Every type other than
	 * Dark, WhiteIntensity included, uses the white patterns and the whiteref_ fallback. The
	 * returned fallback may not exist, and a file without a parent skips the search.
	 */
	public static File getReferenceFile(File file, ReferenceFile.RuntimeReference referenceType)
	{
		final File directory = file.getParentFile();
		final String name = FileHelper.getFileName(file);
		final String ext = FileHelper.getExtension(file);

		// The file's own extension is tried first, so a raw input checks raw twice.
		final String[] allowedExts = new String[] { ext, "img", "raw" };
		Pattern[] patterns;
		if (referenceType.isDark())
		{
			patterns = new Pattern[] { new Pattern("", "", "drw"), new Pattern("darkref_", "", null),
					new Pattern("", "_darkref", null), new Pattern("", "_dark", null) };
		}
		else
		{
			patterns = new Pattern[] { new Pattern("", "", "wrw"), new Pattern("whiteref_", "", null),
					new Pattern("", "_whiteref", null), new Pattern("", "_white", null) };
		}

		if (directory != null)
		{
			for (Pattern pattern : patterns)
			{
				if (pattern.fixedExt != null)
				{
					final Path filePath = Paths.get(directory.getAbsolutePath(),
							pattern.prefix + name + pattern.suffix + "." + pattern.fixedExt);
					if (Files.exists(filePath))
						return filePath.toFile();
				}
				else
				{
					for (String allowedExt : allowedExts)
					{
						final Path filePath = Paths.get(directory.getAbsolutePath(),
								pattern.prefix + name + pattern.suffix + "." + allowedExt);
						if (Files.exists(filePath))
							return filePath.toFile();
					}
				}
			}
		}

		// Fallback to whiteref and darkref with fileName
		if (referenceType.equals(ReferenceFile.RuntimeReference.Dark))
			return new File(directory, "darkref_" + name + ".raw");

		return new File(directory, "whiteref_" + name + ".raw");
	}

	/**
	 * Extract timestamp from reference file name with a possible suffix to
	 * differentiate multiple reference files within the same second:
	 * <timestamp>_x.<ext>
	 */
	public static Date getReferenceFileTimeStamp(File file)
	{
		String fileName = file.getName();
		try
		{
			String timestamp = fileName.substring(0, 15);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);
			Date date = sdf.parse(timestamp);

			if (fileName.charAt(fileName.length() - 6) == '_')
			{
				int suffix = fileName.charAt(fileName.length() - 5) - '0';
				date = new Date(date.getTime() + suffix);
			}
			return date;
		}
		catch (Exception e)
		{
			return FileHelper.getCreationDate(file);
		}
	}
}
