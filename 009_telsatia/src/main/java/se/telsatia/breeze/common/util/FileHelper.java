/*
 * Static file-system helpers. They cover chunked copies of files and folders that report to a
 * BreezeProgress and roll back on abort, and moves that turn IO failures into runtime exceptions.
 * They also clean and check names, create temp files under the workspace temp path, expand
 * $-constants in paths, and run small listing, counting and existence checks. A folder copy lists
 * files with getFiles and hands them to copyFiles, which passes each one through copyFile.
 * Progress therefore advances once per file as a group step and once per 10 MB chunk. The shared
 * progress object's abort flag is read before each chunk and after each loop, so copyFile and
 * copyFiles each delete what they wrote.
 */
package se.telsatia.breeze.common.util;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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

	/**
	 * Bytes read per call in download: 4096.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	/**
	 * Value that InputStream.read returns at end of stream.
	 */
	private static final int EOF = -1;

	/**
	 * Maximum bytes to copy per transfer call; also the size of one progress step.
	 */
	public static final int BUFFER_SIZE = 10 * 1024 * 1024;

	/**
	 * Copies a file in chunks of {@link #BUFFER_SIZE}, reporting one progress step per chunk.
	 * Nothing is done if source and target are the same file. The target file is deleted
	 * if the progress is aborted.
	 */
	@SneakyThrows
	public static void copyFile(BreezeProgress progress, File srcFile, File destFile) {
		// Paths are compared in canonical form, so "a/../b.raw" and "b.raw" count as one file;
		// without this check the FileOutputStream below would truncate the source before it is
		// read.
		if (areSameFile(srcFile, destFile)) {
			return;
		}

		try (FileInputStream sourceStream = new FileInputStream(srcFile);
				FileOutputStream destStream = new FileOutputStream(destFile);
				FileChannel sourceFileChannel = sourceStream.getChannel();
				FileChannel targetFileChannel = destStream.getChannel()) {
			long size = sourceFileChannel.size();
			long position = 0;
			// The maximum counts whole chunks only: a 25 MB file gives 2, while the loop runs
			// three times (10, 10 and 5 MB).
			progress.setMaximumAndReset((int) (size / BUFFER_SIZE));
			// Abort is checked before each chunk, so once abort is requested at most the chunk
			// already in progress is written.
			while (position < size && !progress.isAborted()) {
				long count = Math.min(BUFFER_SIZE, size - position);
				// The bytes are written at position in the target and read from the source
				// channel's own current position, which transferFrom advances, so both stay in
				// step.
				targetFileChannel.transferFrom(sourceFileChannel, position, count);
				position += count;
				progress.incStep();
			}
		} finally {
			// The finally block also runs when the copy throws, but the partial target is deleted
			// only when the progress was aborted.
			if (progress.isAborted()) {
				FileUtils.deleteQuietly(destFile);
			}
		}
	}

	/**
	 * Blank or null text returns false without testing any token; otherwise each FileConstant
	 * token is tested through StringHelper.contains.
	 */
	public static boolean containsWorkflowConstants(String text) {
		if (StringUtils.isBlank(text)) {
			return false;
		}
		for (FileConstant constant : FileConstant.values()) {
			if (StringHelper.contains(constant.getConstant(), text)) {
				return true;
			}
		}
		return false;
	}

	public static void copyFolder(BreezeProgress task, File source, File target) {
		copyFolder(task, source, target, false);
	}

	/**
	 * Copy the files of a folder, optionally recursively
	 */
	public static void copyFolder(BreezeProgress task, File source, File target, boolean recursive) {
		// Only regular files are listed; passing source as the source folder keeps each file's
		// path relative to it inside target.
		List<File> files = getFiles(source, recursive);
		copyFiles(task, files, target, source);
	}

	public static boolean isDirectoryEmpty(File file) {
		if (file.isDirectory()) {
			String[] list = file.list();
			return list == null || list.length == 0;
		}
		return false;
	}

	public static List<File> getFiles(File folder, boolean recursive) {
		List<File> files = new ArrayList<>();
		addFiles(files, folder, recursive);
		return files;
	}

	private static void addFiles(List<File> files, File folder, boolean recursive) {
		// listFiles returns null for a non-directory or on an IO error; an empty array stands in
		// so the loop simply does nothing.
		for (File file : Optional.ofNullable(folder.listFiles()).orElse(new File[0])) {
			if (file.isFile()) {
				files.add(file);
			}
			else if (recursive && file.isDirectory()) {
				// Directories themselves are never added, so empty subfolders produce no entries.
				addFiles(files, file, recursive);
			}
		}
	}

	public static List<RawFile> getRawFiles(File folder) {
		List<RawFile> returnList = new ArrayList<>();
		List<File> files = FileHelper.getFiles(folder, false);
		for (File file : files) {
			String ext = FileHelper.getFileExtension(file);
			// getFileExtension has already lower-cased the extension; only top-level files ending
			// in ".raw" are wrapped.
			if (ext.equalsIgnoreCase("raw")) {
				returnList.add(new RawFileImpl(file));
			}
		}
		return returnList;
	}

	public static void copyFiles(BreezeProgress task, List<File> files, File targetFolder) {
		copyFiles(task, files, targetFolder, null);
	}

	private static void copyFiles(BreezeProgress task, List<File> files, File targetFolder, File sourceFolder) {
		// mkdirs returns true only when it actually created the folder, so the rollback removes
		// only a top folder this call made.
		boolean hasCreatedTopFolder = targetFolder.mkdirs();

		List<File> copiedFiles = new ArrayList<>();
		File targetFile;

		// The value returned here is handed back to incStepGroup once per file, so the group
		// advances files.size() times.
		int groupSteps = task.setGroupMaximumAndReset(files.size());
		for (File sourceFile : files) {
			if (sourceFile.isFile()) {
				if (sourceFolder != null) {
					// Example: source folder /a, file /a/x/y.raw and target /b give /b/x/y.raw;
					// parent folders are created first.
					targetFile = targetFolder.toPath()
							.resolve(sourceFolder.toPath().relativize(sourceFile.toPath()))
							.toFile();
					targetFile.getParentFile().mkdirs();
				}
				else {
					// In a flat copy, two sources with the same name map to the same target, and
					// the later one overwrites the earlier.
					targetFile = new File(targetFolder, sourceFile.getName());
				}
				copyFile(task, sourceFile, targetFile);
				copiedFiles.add(targetFile);
			}
			// Stepped for non-files too, so the group count still matches files.size().
			task.incStepGroup(groupSteps);
		}

		// Rollback if aborted
		if (task.isAborted()) {
			// Files that finished copying before the abort are deleted as well, not just the
			// partial one.
			for (File file : copiedFiles) {
				FileUtils.deleteQuietly(file);
			}
			if (hasCreatedTopFolder) {
				targetFolder.delete();
			}
		}
	}

	/**
	 * The raw file is moved first, then its header file into the same folder.
	 */
	public static void moveFileToFolder(RawFile rawFile, File folder) {
		moveFileToFolder(rawFile.file(), folder);
		moveFileToFolder(rawFile.header().file(), folder);
	}

	public static void moveFileToFolder(File file, File targetFolder) {
		targetFolder.mkdirs();
		File target = new File(targetFolder, file.getName());
		moveFile(file, target);
	}

	/**
	 * An existing target directory is deleted with its contents before the move takes its place.
	 */
	public static void moveFiles(File source, File target) {
		try {
			if (target.isDirectory() && target.exists()) {
				FileUtils.deleteDirectory(target);
			}
			moveFile(source, target);
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void moveFile(File source, File target) {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AccessDeniedException ex) {
			throw new RuntimeException("Cannot move file '" + source.getName() + "': currently opened by another application", ex);
		}
		catch (IOException ex) {
			throw new RuntimeException("Failed to move file '" + source.getName() + "'", ex);
		}
	}

	public static void moveReference(File source, File target) {
		moveFile(source, target);
		// The raw file moves first; both header paths are then derived from the raw paths.
		moveFile(RawHeader.findHeaderFileByRaw(source), RawHeader.findHeaderFileByRaw(target));
	}

	/**
	 * Get the number of chunks of one file when copying with the FileInputStream
	 */
	public static int getFileChunkSize(File input) {
		long size = input.length();
		// Integer division truncates: a 25 MB file gives 2 and a 5 MB file gives 0.
		return (int) (size / BUFFER_SIZE);
	}

	public static int getFolderChunkSize(File folder) {
		List<File> files = FileHelper.getFiles(folder, false);
		return getFolderChunkSize(files);
	}

	/**
	 * Sum of the per-file chunk counts, each truncated separately.
	 */
	public static int getFolderChunkSize(List<File> files) {
		int size = 0;
		for (File file : files) {
			size += getFileChunkSize(file);
		}
		return size;
	}

	public static String getFileExtension(File file) {
		String name = file.getName();
		// The last dot decides: "a.tar.gz" gives "gz", ".hidden" gives "hidden", and a name
		// without a dot gives "".
		int index = name.lastIndexOf(".");
		if (index == -1) {
			return "";
		}
		else {
			return name.substring(index + 1).toLowerCase();
		}
	}

	public static String getFileName(File file) {
		if (file != null) {
			String name = file.getName();
			// "a.tar.gz" gives "a.tar"; a null file gives "".
			int index = name.lastIndexOf(".");
			if (index == -1) {
				return name;
			}
			else {
				return name.substring(0, index);
			}
		}
		return "";
	}

	public static String sanitizeFileSystemName(String fileName) {
		// Forbidden characters become "_", then trailing whitespace and dots are stripped: "data:
		// v1. " becomes "data_ v1".
		return fileName.replaceAll("[/\\\\:*?\"<>|]", "_").replaceAll("[\\s.]+$", "");
	}

	public static String createValidFolderName(String folderName) {
		// A name that passes the check is returned untouched; otherwise it is trimmed and every
		// character other than a letter, digit, space, "-" or "_" is replaced, so "a;b" becomes
		// "a_b".
		if (isValidName(folderName)) {
			return folderName;
		}
		else {
			return folderName.trim().replaceAll("[^a-zA-Z0-9 \\-_]", "_");
		}
	}

	public static String createValidFilename(String filename) {
		// The dot is also replaced, so "report.txt" becomes "report_txt"; the result is cut to 255
		// chars.
		final String forbiddenSymbols = ".\\/:*?\"<>|";
		final int maximumNameLength = 255;

		StringBuilder nameBuilder = new StringBuilder();
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			nameBuilder.append(forbiddenSymbols.indexOf(c) == -1 ? c : '_');
		}
		if (nameBuilder.length() > maximumNameLength)
			nameBuilder.setLength(maximumNameLength);
		return nameBuilder.toString();
	}

	public static boolean isValidName(String filename) {
		// Any exception from the check, including a NullPointerException for null input, yields
		// false.
		try {
			checkValidNameOrThrow(filename);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	public static void checkValidNameOrThrow(String filename) {
		// Paths.get throws InvalidPathException for strings the default file system rejects, such
		// as one containing a NUL char; separators and ";" are then refused explicitly.
		Paths.get(filename);
		if (filename.contains("/") || filename.contains("\\") || filename.contains(";")) {
			throw new InvalidPathException(filename, "Path cannot contain /, \\ or ;");
		}
	}

	public static void openExplorerOnPath(Object object) {
		// Objects of any other type are ignored without notice.
		if (object instanceof Entry) {
			openExplorerOnPath(((Entry) object).getFolder(), true);
		}
		else if (object instanceof BasicWorkflow) {
			openExplorerOnPath(((BasicWorkflow) object).getFolder(), true);
		}
	}

	public static void openExplorerOnPath(File path) {
		openExplorerOnPath(path, true);
	}

	public static void openExplorerOnPath(File path, boolean showErrorOnFailure) {
		// When Desktop is unsupported, nothing happens and no error is shown.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(path);
			}
			catch (Throwable ex) {
				Logg.error("Cannot browse file directory", ex);
				if (showErrorOnFailure) {
					throw new ErrorHandler.InformationMessageException("Cannot open file path in Explorer: " + path.getAbsolutePath() + "\n\nPlease open the folder manually");
				}
			}
		}
	}

	public static File createTempFileInWorkspace(String extension) {
		return createTempFileInWorkspace("runtime_", extension);
	}

	@SneakyThrows
	public static File createTempFileInWorkspace(String prefix, String extension) {
		File workspaceTempFolder = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		workspaceTempFolder.mkdirs();
		// createTempFile makes a new empty file with a unique name, such as "runtime_123.raw" for
		// extension "raw".
		return File.createTempFile(prefix, "." + extension, workspaceTempFolder);
	}

	public static File createTempFolderInWorkspace() {
		File workspaceTempFolder = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		workspaceTempFolder.mkdirs();

		// The name comes from the current millisecond, so two calls in the same millisecond
		// collide, mkdir fails and the exception is thrown.
		File tempFolder = new File(workspaceTempFolder, "runtime_" + System.currentTimeMillis());
		if (!tempFolder.mkdir()) {
			throw new RuntimeException("Could not create temp directory: " + tempFolder);
		}
		return tempFolder;
	}

	public static File getTempFileWithoutCreation(String extension) {
		File workspaceTempFolder = WorkspaceManager.getInstance().getWorkspace().getTempPath();
		workspaceTempFolder.mkdirs();
		// The random long may be negative, as in "runtime-42.raw"; the file is neither created nor
		// checked for an existing one.
		long id = new Random().nextLong();
		String name = String.format("runtime%d.%s", id, extension);
		return new File(workspaceTempFolder, name);
	}

	public static boolean mkdirs(File file) {
		// Creates the parent folders of file, not file itself; it returns false when they already
		// exist.
		return file.getParentFile().mkdirs();
	}

	public static Date getCreationDate(File file) {
		if (file != null) {
			try {
				// If the attributes cannot be read, the last-modified time is used instead; a null
				// file yields the current time.
				BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				FileTime fileTime = attributes.creationTime();
				return new Date(fileTime.toMillis());
			}
			catch (Exception ex) {
				return new Date(file.lastModified());
			}
		}
		else {
			return new Date();
		}
	}

	/**
	 * Each token is "$" plus the lower-cased constant name, such as "$record", and its folder is
	 * path under the current or default workspace; an empty path means the workspace folder
	 * itself.
	 */
	private static enum FileConstant {

		Workspace(""),
		Record("Record"),
		Play("Play"),
		Workflow("");

		private final String path;

		private FileConstant(String path) {
			this.path = path;
		}

		public String getConstant() {
			return "$" + toString().toLowerCase();
		}

		public File getPath() {
			return new File(WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath(), path);
		}
	}

	public static File getFileUsingConstants(Workflow workflow, String fileNameWithConstants) {
		if (fileNameWithConstants == null || fileNameWithConstants.isEmpty()) {
			return null;
		}

		String currentPath = fileNameWithConstants;
		// Tokens are replaced in declaration order: "$record/out.raw" becomes
		// "<workspace>/Record/out.raw".
		for (FileConstant constant : FileConstant.values()) {
			String str = constant.getConstant();
			if (currentPath.contains(str)) {
				currentPath = currentPath.replace(str, getPath(workflow, constant));
			}
		}

		return new File(currentPath);
	}

	private static String getPath(Workflow workflow, FileConstant constant) {
		// "$workflow" resolves to the workflow's folder when one is given, otherwise to the
		// workspace folder.
		if (constant.equals(FileConstant.Workflow) && workflow != null) {
			return workflow.getFolder().getAbsolutePath();
		}
		else {
			return constant.getPath().getAbsolutePath();
		}
	}

	public static File getRawFile(File measurementFile) {
		// A directory yields "measurement.raw" inside it if that exists, else "<folder name>.raw"
		// whether or not it exists; a plain file is returned as is.
		if (measurementFile.isDirectory()) {
			File breezeRawFile = new File(measurementFile, "measurement.raw");
			if (breezeRawFile.exists()) {
				return breezeRawFile;
			}
			else {
				return new File(measurementFile, measurementFile.getName() + ".raw");
			}
		}
		else {
			return measurementFile;
		}
	}

	public static File getFirstEnumerateFolder(File folder) {
		File enumeratedFolder = folder;
		int i = 1;
		while (enumeratedFolder.exists()) {
			// Each candidate is built from the original name: "Data" exists, so try "Data (1)",
			// then "Data (2)", and so on.
			enumeratedFolder = new File(enumeratedFolder.getParentFile(), folder.getName() + " (" + i++ + ")");
		}
		return enumeratedFolder;
	}

	public static File copyToTempFile(File file, String prefix) throws IOException {
		// The copy goes to the default system temp folder, with the original file name used as the
		// suffix.
		File temp = File.createTempFile(prefix, file.getName());
		FileUtils.copyFile(file, temp);
		return temp;
	}

	public static File copyToTempFile(File file) throws IOException {
		return copyToTempFile(file, "temp");
	}

	public static List<File> listFiles(File folder, String extension) {
		// Only the file name is lower-cased, not extension, and no dot is added, so "raw" also
		// matches "draw".
		FilenameFilter filter = (f, s) -> {
			return s.toLowerCase().endsWith(extension);
		};
		return Arrays.asList(Optional.ofNullable(folder.listFiles(filter)).orElse(new File[0]));
	}

	public static Path getJarPath() {
		try {
			Path cP = Path.of(FileHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path abs = cP.toAbsolutePath();
			// When running from a jar, the code source is the jar file, so its parent folder is
			// returned; a classes directory is returned as is.
			return Files.isDirectory(abs) ? abs : abs.getParent();
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException("Unable to resolve application folder", e);
		}
	}

	public static File resolveBreezeLocations(String... dirs) {
		Path trace = getJarPath();
		if (trace == null || dirs == null) {
			return null;
		}

		// Each name is resolved in turn: ("config", "a.xml") gives <app folder>/config/a.xml.
		Path resolved = trace;
		for (String dir : dirs) {
			resolved = resolved.resolve(dir);
		}

		return resolved.toFile();
	}

	public static String updateFilePath(String text, String targetText, String replacement) {
		if (text == null || !text.startsWith(targetText)) {
			return text;
		}

		// Only a leading match is replaced; quoting makes regex and "$" characters in paths
		// literal.
		return text.replaceFirst(Pattern.quote(targetText), Matcher.quoteReplacement(replacement));
	}

	public static Optional<Boolean> download(BreezeProgress task, URL url, File target, int maxWork) {
		// Steps advance by bytes read, so maxWork is measured in bytes; TRUE means complete, FALSE
		// aborted with a partial target left, and empty an IO error.
		task.setMaximumAndReset(maxWork);
		try (BufferedInputStream bufferInput = new BufferedInputStream(url.openStream());
			 FileOutputStream fout = new FileOutputStream(target)) {

			byte data[] = new byte[DEFAULT_BUFFER_SIZE];
			int count;
			while (EOF != (count = bufferInput.read(data))) {
				// Abort is checked after each read and before its write.
				if (task.isAborted()) {
					return Optional.of(Boolean.FALSE);
				}
				fout.write(data, 0, count);
				task.incStep(count);
			}
		}
		catch (IOException ex) {
			Logg.warn("Error downloading", ex);
			return Optional.empty();
		}
		return Optional.of(Boolean.TRUE);
	}

	public static int countFiles(File folder) {
		// Subfolders are counted along with files.
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			return listOfFiles.length;
		}
		return 0;
	}

	/**
	 * @return the amount of files with any data > 0
	 */
	public static int countFilesWithData(File folder) {
		int returnSize = 0;
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			for (File file : listOfFiles) {
				if (file.length() > 0) {
					returnSize++;
				}
			}
		}
		return returnSize;
	}

	public static int countSubfoldersWithFile(File folder, String filename) {
		int size = 0;
		// Only direct subfolders are searched, and each is counted at most once thanks to the
		// break.
		File[] subfolders = folder.listFiles(File::isDirectory);
		if (subfolders != null) {
			for (File subfolder : subfolders) {
				File[] files = subfolder.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							if (file.getName().equals(filename)) {
								size++;
								break;
							}
						}
					}
				}
			}
		}
		return size;
	}

	public static void copyFileIfNotSame(File src, File dest) throws IOException {
		if (areSameFile(src, dest)) {
			return;
		}
		FileUtils.copyFile(src, dest);
	}

	public static boolean areSameFile(File src, File dest) throws IOException {
		// Canonical paths resolve ".", "..", and symbolic links; getting them can throw
		// IOException.
		return src.getCanonicalPath().equals(dest.getCanonicalPath());
	}

	public static String getAbsolutePathOrEmpty(File file) {
		if (file != null) {
			return file.getAbsolutePath();
		}
		return "";
	}

	/**
	 * Create an empty File that never reports itself as existing
	 * @return empty file
	 */
	public static File newNonExistingFile() {
		// The path is blank and exists() always reports false, so exists(File) rejects it both
		// ways.
		return new File("") {
			@Override
			public boolean exists() {
				return false;
			}
		};
	}

	public static boolean exists(RawFile rawFile) {
		return rawFile != null && exists(rawFile.file());
	}

	/**
	 * Check that the file is set, has a non-blank path and exists
	 */
	public static boolean exists(File file) {
		// Null and blank paths are rejected before the file system is asked.
		return file != null && !file.getPath().isBlank() && file.exists();
	}

	public static boolean notExists(File file) {
		return !exists(file);
	}

	public static boolean contains(Path path, String content) throws IOException {
		// Reads the whole file into memory as UTF-8; malformed input throws.
		List<String> lines = Files.readAllLines(path);
		for (String line : lines) {
			if (line.contains(content)) {
				return true;
			}
		}
		return false;
	}

	public static BasicFileAttributes getFileAttributes(File file) {
		// Returns null when the file is missing or its attributes cannot be read.
		if (exists(file)) {
			try {
				return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			}
			catch (IOException ex) {
				return null;
			}
		}
		return null;
	}

	public static void main(String[] args) {
		File targetFile = new File("F:\\Study_2019_10_04.7z_tmp");
		targetFile.delete();
		copyFile(new BreezeProgressImpl(), new File("F:\\Study_2019_10_04.7z"), targetFile);
	}

	public static String getRawSize(Measurement measurement) {
		// The measurement's raw file wins; the prediction raw file comes next, and "empty" is
		// returned if neither is present.
		RawFile rawFile = measurement.rawFile();
		if (rawFile != null) {
			return UpdateHelper.formatSize(rawFile.file());
		}
		File predictionRaw = measurement.getPredictionRawFile();
		if (FileHelper.exists(predictionRaw)) {
			return UpdateHelper.formatSize(predictionRaw);
		}
		return "empty";
	}

	public static List<Path> listRawAndImgFiles(List<File> folders) {
		if (folders == null || folders.isEmpty()) {
			return List.of();
		}

		// Null entries are dropped, and the LinkedHashSet removes folders that are equal after
		// being made absolute while keeping their order.
		Set<Path> uniqueDirs = folders.stream()
				.filter(Objects::nonNull)
				.map(File::toPath)
				.map(Path::toAbsolutePath)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		List<Path> result = new ArrayList<>();

		for (Path dir : uniqueDirs) {
			if (Files.isDirectory(dir)) {
				// Files.list is not recursive; try-with-resources closes the directory stream, and
				// an IO error skips only that folder.
				try (Stream<Path> stream = Files.list(dir)) {
					stream
							.filter(Files::isRegularFile)
							.filter(p -> {
								// Locale.ROOT keeps lower-casing independent of the user's locale.
								String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
								return name.endsWith(".raw") || name.endsWith(".img");
							})
							.forEach(result::add);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static boolean sameFile(File raw, File other) {
		// Compares absolute paths as text only, unlike areSameFile, so ".." and links are not
		// resolved.
		return raw.getAbsoluteFile().equals(other.getAbsoluteFile());
	}

	public static void copyDirectory(File file, File tempDirectory, FileFilter fileFilter) {
		try {
			// IOException is wrapped so callers need no checked exception.
			FileUtils.copyDirectory(file, tempDirectory, fileFilter);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
