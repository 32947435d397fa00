/*
 * Static file-system helpers for the workspace. They cover chunked copying and moving of single
 * files, folders and raw files with their header files, name checks and cleanup, temp files under
 * the workspace temp path, expansion of "$" path tokens, and existence and counting checks. The
 * copy methods share one BreezeProgress: copyFiles sets a group maximum over the file list, each
 * copyFile call resets the step maximum to its own chunk count, and both check isAborted so they
 * can stop and delete what they wrote. Raw files move as pairs, with each raw copy or move
 * followed by the same operation on its header file.
 */
package se.telsatia.breeze.common.util;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.SneakyThrows;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.FileTools;
import se.telsatia.map.common.update.UpdateHelper;

public class FileHelper extends FileTools {

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static final int EOF = -1;
    
    /**
     * A 10 MiB block, used both for each transferFrom call in copyFile and for counting progress
     * chunks.
     */
    public static final int BUFFER_SIZE = 10 * 1024*1024;

	@SneakyThrows
	public static void copyFile(BreezeProgress progress, File src, File dest)
	{
		// Opening a FileOutputStream truncates the target, so a copy onto itself would wipe the
		// source. Identical canonical paths therefore return before any stream opens.
		if (areSameFile(src, dest))
			return;
		
		try (	FileInputStream srcStream = new FileInputStream(src);
				FileOutputStream destStream = new FileOutputStream(dest);
				FileChannel srcChannel = srcStream.getChannel();
				FileChannel destChannel = destStream.getChannel();)
		{
			long size = srcChannel.size();
			final long blockSize = BUFFER_SIZE;
			long position = 0;
			// The maximum is the whole-block count, rounded down. A 25 MiB file gives 25/10 = 2.
			progress.setMaximumAndReset((int) (size / blockSize));
			// Checking isAborted before each block lets a cancel stop the copy between blocks. The
			// finally block then removes the partial destination.
			while (position < size && !progress.isAborted())
			{
				long count = Math.min(blockSize, size - position);
			    // transferFrom writes at the given destination position and reads from the source
			    // channel's current position, which advances after each call. This keeps source
			    // and destination offsets in step.
			    destChannel.transferFrom(srcChannel, position, count);
			    position += count;
			    progress.incStep();
			}
		} finally {
			// The destination is deleted only on abort, whether the loop stopped early or an
			// exception came after an abort.
			if (progress.isAborted())
				FileUtils.deleteQuietly(dest);
		}
	}
	
	public static void copyRawFile(BreezeProgress progress, RawFile rawFile, File dest)
	{
		copyFile(progress, rawFile.file(), dest);
		// The header destination is derived from the raw destination, so the pair keeps matching
		// names. Each copy resets the step progress.
		copyFile(progress, rawFile.header().file(), RawHeader.getHeaderFileByRaw(dest));
	}
	
	/**
	 * The tokens are "$workspace", "$record", "$play" and "$workflow". A blank value returns
	 * false.
	 */
	public static boolean containsWorkflowConstants(String value)
	{
		if(StringUtils.isBlank(value)) return false;
		
		for(FileConstant consant : FileConstant.values())
		{
			if(StringHelper.contains(value, consant.getConstant())) return true;
		}
		
		return false;
	}
	
	public static void copyFolder(BreezeProgress progress, File src, File dest)
	{
		copyFolder(progress, src, dest, false);
	}
	
	public static void copyFolder(BreezeProgress progress, File src, File dest, boolean includeSubdirectories)
	{
		// Passing src as the source folder makes copyFiles keep each file's path relative to src
		// under dest.
		copyFiles(progress, getFiles(src, includeSubdirectories), dest, src);
	}
	
	/**
	 * A missing path or a plain file returns false. A directory whose listing fails returns true.
	 */
	public static boolean isDirectoryEmpty(File directory) {
	    if(directory.isDirectory()) {
	        String[] files = directory.list();
	        return files == null || files.length == 0;
	    }
	    return false;
	}
	
	public static List<File> getFiles(File path, boolean includeSubdirectories)
	{
		List<File> list = new ArrayList<>();
		addFiles(list, path, includeSubdirectories);
		return list;
	}
	
	private static void addFiles(List<File> files, File path, boolean includeSubdirectories)
	{
	    // listFiles returns null for non-directories and on I/O errors, which is treated as no
	    // entries. Only regular files are collected, appended in listing order into the shared
	    // list during recursion.
	    for(File file : Optional.ofNullable(path.listFiles()).orElse(new File[0]))
        {
            if(file.isFile())
                files.add(file);
            else if(includeSubdirectories && file.isDirectory())
                addFiles(files, file, includeSubdirectories);
        }
	}
	
	/**
	 * Non-recursive. The extension check ignores case, so "A.RAW" matches, while a file named just
	 * "raw" has no extension and does not.
	 */
	public static List<RawFile> getRawFiles(File path)
    {
		List<RawFile> list = new ArrayList<>();
		for(File f : getFiles(path, false))
		{
			if(getFileExtension(f).equalsIgnoreCase("raw"))
				list.add(new RawFileImpl(f));
		}
		return list;
    }
	
	public static void copyFiles(final BreezeProgress progress, List<File> files, File destinationFolder)
    {
        copyFiles(progress, files, destinationFolder, null);
    }
	
	/**
	 * With a null sourceFolder every file lands flat in destinationFolder under its own name, so
	 * equal names overwrite one another. Non-file entries still advance the group progress.
	 */
	private static void copyFiles(final BreezeProgress progress, List<File> files, File destinationFolder, File sourceFolder)
	{
		// The mkdirs result records whether this call created the folder, so an abort removes only
		// a folder it made.
		boolean folderWasCreated = destinationFolder.mkdirs();
		List<File> filesCreated = new ArrayList<>();
		// calculate group size for progress.
		final int groupSize = progress.setGroupMaximumAndReset(files.size());		
		for(File file : files)
		{
			if(file.isFile())
			{
				File destFile;
				if(sourceFolder != null) // with subdirectory structure.
				{
					// Example: sourceFolder /a, file /a/x/y.raw and destination /b give
					// /b/x/y.raw. Missing parent folders are created first.
					destFile = destinationFolder.toPath().resolve(sourceFolder.toPath().relativize(file.toPath())).toFile();
					destFile.getParentFile().mkdirs();
				}
				else
				{
					destFile = new File(destinationFolder, file.getName());
				}
				
				// copyFile resets the step maximum for this file. The group step afterwards
				// advances the outer progress.
				copyFile(progress, file, destFile);
				filesCreated.add(destFile);
			}
			progress.incStepGroup(groupSize);
		}
		
		// On abort each file copied so far is deleted. delete() removes the folder only if it is
		// then empty.
		if(progress.isAborted())
		{
			for(File deleteFile : filesCreated)
			{
				FileUtils.deleteQuietly(deleteFile);
			}
			
			if(folderWasCreated)
			{
				destinationFolder.delete();
			}
		}
	}
	
	public static void moveFileToFolder(RawFile rawFile, File destinationFolder)
	{
		moveFileToFolder(rawFile.file(), destinationFolder);
		// The raw file moves first. If the header move then fails, the raw file is already in the
		// new folder.
		moveFileToFolder(rawFile.header().file(), destinationFolder);
	}
	
	public static void moveFileToFolder(File source, File destinationFolder)
	{
		destinationFolder.mkdirs();
		File target = new File(destinationFolder, source.getName());
		moveFile(source, target);
	}
	
	public static void moveFiles(File source, File target)
	{
		try {
			// An existing target directory is deleted recursively first. Files.move with
			// REPLACE_EXISTING cannot replace a non-empty directory.
			if(target.isDirectory() && target.exists()) FileUtils.deleteDirectory(target);
			moveFile(source, target);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void moveFile(File source, File target)
	{
		try {
			// REPLACE_EXISTING overwrites an existing target file. AccessDeniedException is
			// reported as the file being open elsewhere, and other I/O errors get a general
			// message; both are rethrown unchecked.
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (AccessDeniedException e) {
			throw new RuntimeException("Cannot move file '" + source.getName() + "': currently opened by another application", e);
		} catch (IOException e) {
			throw new RuntimeException("Failed to move file '" + source.getName() + "'", e);
		}
	}
	
	public static void moveReference(File source, File target)
	{
		moveFile(source, target);
		// Header paths for both sides are looked up from the raw paths after the raw file has
		// moved.
		moveFile(RawHeader.findHeaderFileByRaw(source), RawHeader.findHeaderFileByRaw(target));
	}
	
	public static int getFileChunkSize(File file)
	{		
		// Whole 10 MiB blocks, rounded down: 25 MiB gives 2, and anything under 10 MiB gives 0.
		int size = (int) (file.length() / BUFFER_SIZE);
		return size;
	}
	
	public static int getFolderChunkSize(File folder)
	{
		return getFolderChunkSize(getFiles(folder, false));
	}
	
	/**
	 * Sums each file's rounded-down count, so many small files add 0 each.
	 */
	public static int getFolderChunkSize(List<File> files)
	{
		int sum = 0;
		for(File file : files)
		{
			sum += getFileChunkSize(file);
		}
		return sum;
	}
	
	/**
	 * Returns the lower-cased text after the last dot. "a.tar.GZ" gives "gz", no dot gives "", and
	 * a trailing dot gives "".
	 */
	public static String getFileExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1) {
            return ""; 
        } else {
            return fileName.substring(dotIndex + 1).toLowerCase();
        }
    }
	
	/**
	 * Strips only the last extension: "a.tar.gz" gives "a.tar" and ".cfg" gives "". A null file
	 * gives "".
	 */
	public static String getFileName(File file) {
		if(file != null)
		{
	        String fileName = file.getName();
	        int dotIndex = fileName.lastIndexOf(".");
	        if (dotIndex == -1) {
	            return fileName; 
	        } else {
	            return fileName.substring(0, dotIndex);
	        }
		}
		else
		{
			return "";
		}
    }
	
	public static String sanitizeFileSystemName(String name)
	{
		 // Each of / \ : * ? " < > | becomes "_", then trailing whitespace and dots are stripped.
		 // "a:b. " becomes "a_b".
		 return name
	            .replaceAll("[/\\\\:*?\"<>|]", "_") // remove illegal characters
	            .replaceAll("[\\s.]+$", ""); //remove trailing space or dots
	}
	
	public static String createValidFolderName(String name)
	{
		// Names that pass isValidName come back unchanged. Otherwise the name is trimmed and every
		// character except letters, digits, space, hyphen and underscore becomes "_", so "x/y"
		// gives "x_y".
		if(isValidName(name)) return name;
		return name.trim().replaceAll("[^a-zA-Z0-9 \\-_]", "_");
	}
	
	public static String createValidFilename(String givenname) {
        StringBuilder validFilename = new StringBuilder();
        // Remove invalid characters from the filename
        for (int i = 0; i < givenname.length(); i++) {
            char c = givenname.charAt(i);
            // The swap is one for one, so dots become "_" too ("a.txt" gives "a_txt"). The result
            // is then cut to 255 characters.
            if (".\\/:*?\"<>|".indexOf(c) == -1) {
            	validFilename.append(c);
            } else {
            	validFilename.append('_');
            }
        }
        
        if(validFilename.length() > 255) validFilename.setLength(255);
        
        return validFilename.toString();
    }
	
	/**
	 * Any exception from the check means invalid, including the NullPointerException that
	 * Paths.get throws on null.
	 */
	public static boolean isValidName(String name) {
	    try {
	        checkValidNameOrThrow(name);
	    } catch (Exception ex) {
	        return false;
	    }
	    return true;
	}

	public static void checkValidNameOrThrow(String name) {
	    // throws InvalidPathException
	    Paths.get(name);
	    if (name.contains("/") || name.contains("\\") || name.contains(";"))
	        throw new InvalidPathException(name, "Path cannot contain /, \\ or " + ";");
	}
	
	public static void openExplorerOnPath(Object obj)
	{
		// Only Entry and BasicWorkflow objects open their folders; anything else, null included,
		// does nothing.
		if(obj instanceof Entry)
		{
			Entry entry = (Entry)obj;
			openExplorerOnPath(entry.getFolder(), true);
		}
		else if(obj instanceof BasicWorkflow)
		{
			BasicWorkflow workflow = (BasicWorkflow)obj;
			openExplorerOnPath(workflow.getFolder(), true);	
		}
	}
	
	public static void openExplorerOnPath(File file)
	{
		openExplorerOnPath(file, true);
	}
	
	public static void openExplorerOnPath(File file, boolean raiseError)
	{
		// Without desktop support nothing happens. A failure is logged and, when raiseError is
		// set, shown as an information message asking the user to open the folder by hand.
		if(Desktop.isDesktopSupported())
		{
			try {
				Desktop.getDesktop().open(file);
			} catch (Throwable ex) {
				Logg.error("Cannot browse file directory", ex);
				if(raiseError) throw new ErrorHandler.InformationMessageException("Cannot open file path in Explorer: " + file.getAbsolutePath() + "\n\nPlease open the folder manually");
			}
		}
	}
	
	public static File createTempFileInWorkspace(String extension)
	{
		return createTempFileInWorkspace("runtime_", extension);
	}
	
	@SneakyThrows
	public static File createTempFileInWorkspace(String prefix, String extension)
	{
		File interPath = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		// The workspace temp folder is created if needed. The suffix gets a leading dot, so "csv"
		// gives a file like runtime_<digits>.csv, created empty.
		interPath.mkdirs();
		return File.createTempFile(prefix, "." + extension, interPath);	
	}
	
	public static File createTempFolderInWorkspace()
	{		
		File interPath = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		interPath.mkdirs();
		File tempFolder = new File(interPath, "runtime_" + System.currentTimeMillis());
		// The folder is named by the current millisecond. mkdir fails if that name already exists,
		// for example after two calls in the same millisecond, and that raises an exception.
		if(!tempFolder.mkdir()) throw new RuntimeException("Could not create temp directory: " + tempFolder);
		return tempFolder;
	}
	
	public static File getTempFileWithoutCreation(String extension)
	{
		File interPath = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		interPath.mkdirs();
		// The random long can be negative, as in runtime-42.csv. No file is created and no
		// existence check is made.
		long rand = new Random().nextLong();
		return new File(interPath, String.format("runtime%d.%s", rand, extension));
	}
	
	public static boolean mkdirs(File file)
	{
		// Creates the parent folders, not the file, and returns false if they already exist. A
		// file with no parent throws NullPointerException.
		return file.getParentFile().mkdirs();
	}
	
	public static Date getCreationDate(File file)
    {
        if(file != null)
        {
            Path filePath = file.toPath();
            try {
                BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
                FileTime time = attr.creationTime();
                return new Date(time.toMillis());
            } catch (Exception e) {
                // Falls back to the last-modified time when attributes cannot be read. A null file
                // gives the current time.
                return new Date(file.lastModified());
            }
        }
        else
        {
            return new Date();
        }
    }
	
	/**
	 * Each token is "$" plus the lower-cased constant name. Its path is relative to the current or
	 * default workspace, and an empty path means the workspace root.
	 */
	private enum FileConstant
	{
		Workspace(""), Record("Record"), Play("Play"), Workflow("");
	
		private final String path;
		FileConstant(String path)
		{
			this.path = path;
		}
		
		public String getConstant()
		{
			return "$" + this.toString().toLowerCase();
		}
		
		public File getPath()
		{
			return new File(WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath(), path);
		}
	}
	
	public static File getFileUsingConstants(Workflow workflow, String filepath)
	{
		// Null or empty input gives null. Each token is replaced everywhere it occurs, in enum
		// order, so "$record/x.raw" becomes <workspace>/Record/x.raw.
		if(filepath == null || filepath.isEmpty()) return null;
		
		for(FileConstant consant : FileConstant.values())
		{
			String contantPrefix = consant.getConstant();
			if(filepath.contains(contantPrefix))
			{
				filepath = filepath.replace(contantPrefix, getPath(workflow, consant));
			}
		}
		return new File(filepath);
	}
	
	private static String getPath(Workflow workflow, FileConstant consant)
	{
		// "$workflow" maps to the workflow's folder when one is given, otherwise to the workspace
		// root.
		if(consant.equals(FileConstant.Workflow) && workflow != null)
			return workflow.getFolder().getAbsolutePath();
		else
			return consant.getPath().getAbsolutePath();
	}

    public static File getRawFile(File measurementFolder)
    {
        // For a directory, measurement.raw is preferred; otherwise <folder name>.raw is returned
        // even if it does not exist. A non-directory is returned as is.
        if(measurementFolder.isDirectory())
        {
            File rawFile = new File(measurementFolder, "measurement.raw");
            
            if(rawFile.exists())
            {
                return rawFile;
            }
            else
            {
                return new File(measurementFolder, measurementFolder.getName() + ".raw");
            }
        }

        return measurementFolder;
    }
    
    public static File getFirstEnumerateFolder(File folder)
    {
        int i = 1;
        File resultFolder = folder;
        // Returns the folder itself if it does not exist. Otherwise it returns the first free name
        // of "name (1)", "name (2)", and so on, in the same parent.
        while(resultFolder.exists())
        {
            resultFolder = new File(resultFolder.getParentFile(), folder.getName() + " (" + i++ +")");
        }
        return resultFolder;
    }
    
    public static File copyToTempFile(File src, String prefix) throws IOException
    {
    	// The temp file goes in the system temp directory, not the workspace. Its name ends with
    	// the source name: prefix "temp" and "a.raw" give temp<digits>a.raw.
    	File temp = File.createTempFile(prefix, src.getName());
		FileUtils.copyFile(src, temp);
		return temp;
    }
    
    public static File copyToTempFile(File src) throws IOException
    {
    	return copyToTempFile(src, "temp");
    }

	public static List<File> listFiles(File path, String ends) {
        // Only the file name is lower-cased, so ends must be lower case to match, as in ".raw".
        // Unreadable or non-directory paths give an empty list.
        return Arrays.asList(Optional.ofNullable(path.listFiles((d, name) -> name.toLowerCase().endsWith(ends)))
                .orElse(new File[0]));
	}

	/** Returns the folder containing the application jar */
	public static Path getJarPath() {
		try
		{
			// The code-source location is the jar file when packaged, or a classes directory
			// otherwise. A directory is returned as is, and a jar yields its parent folder.
			Path jar = Path.of(FileHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath();
			if (Files.isDirectory(jar)) return jar;
			return jar.getParent();
		}
		catch (URISyntaxException e)
		{
			throw new IllegalStateException("Unable to resolve application folder", e);
		}
	}

	public static File resolveBreezeLocations(String... path)
	{
		Path ret = getJarPath();
		// Segments resolve in turn, so ("conf", "a.xml") gives <app>/conf/a.xml. A null array
		// returns null.
		if (ret == null || path == null) return null;
		for (String p : path)
		{
			ret = ret.resolve(p);
		}
		return ret.toFile();
	}

    /**
     * Updates a filepath to a new filepath
     * @param filepath Path to update
     * @param oldPath Old location
     * @param newPath New location
     * @return new path if old filepath starts with oldPath, filepath unchanged if else
     */
	public static String updateFilePath(String filepath, String oldPath, String newPath)
	{
		// Only a leading match is replaced. Quoting keeps oldPath literal and stops "$" or "\" in
		// newPath from being read as group references.
		if(filepath != null && filepath.startsWith(oldPath))
			return filepath.replaceFirst(Pattern.quote(oldPath), Matcher.quoteReplacement(newPath));
		else
			return filepath;
	}

	public static Optional<Boolean> download(BreezeProgress progress, URL website, File targetFile, int totalBytes)
	{
		//variable setup
		progress.setMaximumAndReset(totalBytes);

		try (BufferedInputStream in = new BufferedInputStream(website.openStream());
			 FileOutputStream fileOutputStream = new FileOutputStream(targetFile);) 
		{
			byte[] dataBuffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(dataBuffer)) != -1)
			{
				if (progress.isAborted())
					return Optional.of(false);
				fileOutputStream.write(dataBuffer, 0, bytesRead);
				progress.incStep(bytesRead);
			}

		} catch (IOException e) {
			Logg.warn("Error downloading", e);
			return Optional.empty();
		}
		return Optional.of(true);
	}
	
	public static int countFiles(File dir) {
	    File[] files = dir.listFiles();
	    // Counts every entry, directories included. An unreadable path counts 0.
	    return files != null ? files.length : 0;
	}

	public static int countFilesWithData(File dir) {
	    File[] files = dir.listFiles();
	    int count = 0;
	    if (files != null) {
	        for (File f : files) {
	            // A missing file has length 0. For a directory, File.length is unspecified.
	            if (f.length() > 0) count++;
	        }
	    }
	    return count;
	}

	/**
	 * Counts direct subfolders that hold a regular file with exactly this name (case-sensitive).
	 * Each folder counts at most once, because of the break.
	 */
	public static int countSubfoldersWithFile(File parentDir, String fileName) {
	    int count = 0;
	    File[] folders = parentDir.listFiles(File::isDirectory);
	    if (folders != null) {
	        for (File folder : folders) {
	            File[] files = folder.listFiles();
	            if (files != null) {
	                for (File f : files) {
	                    if (f.isFile() && f.getName().equals(fileName)) {
	                        count++;
	                        break;
	                    }
	                }
	            }
	        }
	    }
	    return count;
	}
	
	public static void copyFileIfNotSame(File orig, File dest) throws IOException
	{
		if (areSameFile(orig, dest)) return;
        FileUtils.copyFile(orig, dest);
	}

	public static boolean areSameFile(File f1, File f2) throws IOException
	{
		// Canonical paths resolve symbolic links and "." or ".." segments, so two spellings of one
		// file compare equal.
		String f1Cano = f1.getCanonicalPath();
		String f2Cano = f2.getCanonicalPath();
		return f1Cano.equals(f2Cano);
	}

	public static String getAbsolutePathOrEmpty(File file)
	{
		if(file != null) 
			return file.getAbsolutePath();
		else
			return "";
	}
	
	public static File newNonExistingFile()
	{
		// An anonymous File with an empty path whose exists() always reports false, for use where
		// a non-null File that never exists is needed.
		return new File("") {
			@Override
			public boolean exists() { return false; }
		};
	}
	
	public static boolean exists(RawFile rawFile)
	{
		return rawFile != null && exists(rawFile.file());
	}
	
	public static boolean exists(String filepath)
	{
		return !StringUtils.isBlank(filepath) && exists(new File(filepath));
	}
	
	public static boolean exists(File file)
	{
		// A blank path counts as absent, so the File from newNonExistingFile is false here as
		// well.
		return file != null && !file.getPath().isBlank() && file.exists();
	}
	
	public static boolean notExists(File file)
	{
		return !exists(file);
	}
	
	public static boolean contains(Path filename, String match) throws IOException
	{
		// Reads the whole file into memory as UTF-8 and checks line by line, so a match that spans
		// a line break is not found.
		for(String line : Files.readAllLines(filename)) 
		{
	        if(line.contains(match)) 
	        {
	            return true;
	        }
	    }
		return false;
	}
	
	public static BasicFileAttributes getFileAttributes(File file)
	{
		// Returns null for a missing file or when the attributes cannot be read.
		if(exists(file))
		{
			try {
				return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			} catch (IOException e) { }
		}
		
		return null;
	}
	
	public static void main(String[] args)
	{
		// Deletes any earlier copy, then copies a fixed file beside itself under a _tmp suffix.
		File dest = new File("F:\\Study_2019_10_04.7z_tmp");
		dest.delete();
		copyFile(new BreezeProgressImpl(), new File("F:\\Study_2019_10_04.7z"), dest);
	}

	public static String getRawSize(Measurement measurement)
	{
		// Uses the measurement's raw file first, then its predicted raw file if that exists, and
		// otherwise "empty".
		RawFile rawFile = measurement.rawFile();
		if(rawFile != null) return UpdateHelper.formatSize(rawFile.file());
		else
		{
			File raw = measurement.getPredictionRawFile();
			if(exists(raw)) return UpdateHelper.formatSize(raw);
		}
		return "empty";
	}

	/** List all files directly in the given folders that end with .raw or .img case-insensitive */
	public static List<Path> listRawAndImgFiles(List<File> paths)
	{
		if (paths == null || paths.isEmpty()) return List.of();

		// Null entries are dropped and absolute paths are deduplicated in input order, so a folder
		// listed twice is scanned once.
		Set<Path> roots = paths.stream()
				.filter(Objects::nonNull)
				.map(File::toPath)
				.map(Path::toAbsolutePath)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		List<Path> result = new ArrayList<>();
		for (Path root : roots)
		{
			// Non-directory roots are skipped. An I/O error prints a stack trace, and that root
			// adds nothing.
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> stream = Files.list(root))
			{
				stream.filter(Files::isRegularFile)
						.filter(p -> {
							// Locale.ROOT keeps lower-casing independent of the default locale.
							String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
							return name.endsWith(".raw") || name.endsWith(".img");
						})
						.forEach(result::add);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public static boolean sameFile(File v, File orig) {
		// Compares absolute paths without resolving links or "..", unlike areSameFile.
		return v.getAbsoluteFile().equals(orig.getAbsoluteFile());
	}


	public static void copyDirectory(File srcDir, File dstDir, FileFilter fileFilter)  {
		try {
			FileUtils.copyDirectory(srcDir, dstDir,fileFilter);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
