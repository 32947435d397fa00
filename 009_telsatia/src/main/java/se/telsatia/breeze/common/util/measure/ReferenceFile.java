/*
 * Locates and describes runtime reference files stored as <references>/<type>/<timestamp>.raw. The
 * type is the name of the parent folder, and the timestamp is the first two underscore-separated
 * parts of the file name. Parsing a File either builds a ReferenceFile or throws
 * NoReferenceFileException, and isReferenceFile turns that exception into a boolean test. Folder
 * scans list a type folder newest-modified first and keep only files that parse and end in raw.
 * The newest file of each type is gathered into ReferenceFiles.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.error.Logg;

public class ReferenceFile
{
	public enum RuntimeReference
	{
		Dark, White, WhiteIntensity;

		public boolean isDark()
		{
			return this.equals(Dark);
		}
	}

	public static class NoReferenceFileException extends RuntimeException
	{
		public NoReferenceFileException(Exception e)
		{
			super(e);
		}

		public NoReferenceFileException(String s)
		{
			super(s);
		}
	}

	public static class ReferenceFiles
	{
		public final ReferenceFile dark;
		public final ReferenceFile white;
		public final ReferenceFile whiteintensity;

		/**
		 * Each field is null when its type folder is missing or holds no usable raw reference
		 * file.
		 */
		public ReferenceFiles(File referenceDir)
		{
			dark = getLastReferenceFile(referenceDir, RuntimeReference.Dark);
			white = getLastReferenceFile(referenceDir, RuntimeReference.White);
			whiteintensity = getLastReferenceFile(referenceDir, RuntimeReference.WhiteIntensity);
		}

	}

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private final File file;
	private final String fileName;
	private final String fileExt;
	private final RuntimeReference type;
	private final Date date;

	/**
	 * A name without an underscore, a file without a parent, or a folder name that is no reference
	 * type ends in NoReferenceFileException; an unparsable timestamp does not, because parseDate
	 * falls back to the current time.
	 */
	public ReferenceFile(File file)
	{
		this.file = file;
		try
		{
			fileName = FileHelper.getFileName(file);
			fileExt = FileHelper.getFileExtension(file);
			String[] split = fileName.split("_");
			date = parseDate(split[0] + "_" + split[1]);
			type = parseType(file.getParentFile().getName());
		}
		catch (Exception e)
		{
			throw new NoReferenceFileException(e);
		}
	}

	/**
	 * Builds the descriptor for a file named <timestamp>.raw in dir without touching the disk; the
	 * type string is matched case-insensitively and an unknown one throws
	 * NoReferenceFileException.
	 */
	public ReferenceFile(File dir, Date date, String type)
	{
		this.date = date;
		fileName = sdf.format(date);
		fileExt = "raw";
		this.file = new File(dir, fileName + "." + fileExt);
		this.type = parseType(type);
	}

	private static Date parseDate(String dateStr)
	{
		try
		{
			return sdf.parse(dateStr);
		}
		catch (Exception e)
		{
			Logg.error("Cannot parse date: " + dateStr);
			return new Date();
		}
	}

	private RuntimeReference parseType(String typeStr)
	{
		for (RuntimeReference r : RuntimeReference.values())
		{
			if (typeStr.equalsIgnoreCase(r.name())) return r;
		}
		throw new NoReferenceFileException("No valid reference file name");

	}

	public File getFile()
	{
		return file;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public Date getDate()
	{
		return date;
	}

	public boolean fileNameContains(String string)
	{
		return fileName.contains(string);
	}

	public RuntimeReference getType()
	{
		return type;
	}

	public static boolean isReferenceFile(final File file)
	{
		try
		{
			new ReferenceFile(file);
			return true;
		}
		catch (NoReferenceFileException e)
		{
			return false;
		}
	}

	public static ReferenceFiles getLastDarkAndWhiteReferencesFromWorkspace(File workspaceDir)
	{
		return new ReferenceFiles(getReferencesFolder(workspaceDir));
	}

	private static File getReferencesFolder(File workspaceDir)
	{
		return new File(workspaceDir, "Data/Runtime/References");
	}

	/**
	 * Returns the most recently modified usable file of the type, or null when there is none.
	 */
	public static ReferenceFile getLastReferenceFile(File referenceDir, RuntimeReference type)
	{
		final File specificFolder = getReferenceFolder(referenceDir, type);
		final List<ReferenceFile> files = getReferenceFiles(specificFolder);
		if (files.isEmpty())
			return null;
		return files.getFirst();
	}

	private static File getReferenceFolder(final File referenceDir, RuntimeReference type)
	{
		return new File(referenceDir, type.name());
	}

	public static List<ReferenceFile> getReferenceFilesFromWorkspace(File workspaceDir, RuntimeReference type)
	{
		File referencesFolder = getReferenceFolder(getReferencesFolder(workspaceDir), type);
		return getReferenceFiles(referencesFolder);
	}

	private static List<ReferenceFile> getReferenceFiles(File referencesFolder)
	{
		final List<ReferenceFile> fileList = new ArrayList<>();
		// listFiles gives null when the folder is missing or is not a directory, which yields an
		// empty list.
		File[] files = referencesFolder.listFiles();
		if (files != null)
		{
			Arrays.sort(files, Comparator.comparing(File::lastModified).reversed());
			for (File f : files)
			{
				if (f.isFile() && isReferenceFile(f))
				{
					// A file that does not parse as a reference file is skipped.
					ReferenceFile refFile = new ReferenceFile(f);
					// Files with any other extension are dropped even though they parse as
					// reference files.
					if (refFile.getFileExt().equalsIgnoreCase("raw"))
					{
						fileList.add(refFile);
					}
				}
			}
		}
		return fileList;
	}

}
