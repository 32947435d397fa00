/*
 * Wraps one java.io.File as a data tree node named "File" for scripts, and splits it once at
 * construction into a folder path ending in the configured separator, a base name and an
 * extension, so those fields do not follow later renames or moves. Copying streams bytes through
 * copyFile, and move builds on copy by then deleting the source, falling back to deleteOnExit.
 * Relative paths come from listing each file's canonical name components from leaf to root and
 * cancelling the shared root end. Whether a path counts as a folder is decided by isDirectory,
 * which also treats a missing name without a dot as a folder.
 */
package se.telsatia.map.main.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.main.IniManager;

public class FileDataClass extends DataTreeClass {

	private final File file;
	/**
	 * Folder of the file, or the file itself when it counts as a directory, ending in the
	 * IniManager separator; null when a plain file has no parent part.
	 */
	private String path;
	private String filename;
	private String extension;

	/**
	 * If dest is not an existing file it is treated as a directory, created if needed, and the
	 * copy keeps the source name; an existing target is deleted first, and copying onto itself
	 * leaves the file as it is.
	 */
	public static File copyFile(File source, String dest) throws Exception {
		File destFile = new File(dest);
		if (!destFile.isFile()) {
			if (!dest.endsWith(IniManager.getFileSeparator())) {
				dest += IniManager.getFileSeparator();
			}
			File destPath = new File(dest);
			if (!destPath.exists()) {
				if (!destPath.mkdirs()) {
					throw new Exception("Cannot create path: " + dest);
				}
			}
			destFile = new File(dest, source.getName());
		}
		// Compared canonically so that a copy onto the source itself returns before the delete
		// below would remove the only data.
		if (destFile.getCanonicalFile().equals(source.getCanonicalFile())) {
			return destFile;
		}
		if (destFile.exists()) {
			destFile.delete();
		}

		InputStream is = new FileInputStream(source);
		OutputStream os = new FileOutputStream(destFile);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
		// written as it is read.
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		is.close();
		os.close();
		return destFile;
	}

	public static String getRelativePath(File base, File target) {
		return matchPathLists(getPathList(base), getPathList(target));
	}

	/**
	 * Any colon counts, so "C:\maps\a.map" is absolute and "maps/a.map" is not; a leading slash
	 * alone does not count.
	 */
	public static boolean isAbsolut(String file) {
		return file.contains(":");
	}

	public static void move(File source, String newPath) throws Exception {
		new FileDataClass(source).move(newPath);
	}

	/**
	 * Lists canonical path names from the leaf up to the root, e.g. /a/b/c.txt gives [c.txt, b, a,
	 * ""] since the root's name is empty; returns null when canonicalisation fails.
	 */
	private static List getPathList(File f) {
		List r = new ArrayList();
		try {
			File ceil = f.getCanonicalFile();
			while (ceil != null) {
				r.add(ceil.getName());
				ceil = ceil.getParentFile();
			}
		} catch (IOException e) {
			ErrorHandler.logAndReportException(e);
			r = null;
		}
		return r;
	}

	/**
	 * Walks both lists from the root end: for base /a/b and target /a/c/d.txt, the lists [b, a,
	 * ""] and [d.txt, c, a, ""] share "" and a, leaving one base level for a single "..", then c
	 * and d.txt, giving "../c/d.txt".
	 */
	private static String matchPathLists(List r, List t) {
		String result = "";
		int i = r.size() - 1;
		int j = t.size() - 1;

		// first eliminate common root
		while ((i >= 0) && (j >= 0) && (r.get(i).equals(t.get(j)))) {
			i--;
			j--;
		}

		// for each remaining level in the home path, add a ..
		for (; i >= 0; i--) {
			result += ".." + File.separator;
		}

		// for each level in the file path, add the path
		for (; j >= 1; j--) {
			result += t.get(j) + File.separator;
		}

		// The last element has no trailing separator; if target equals base, j is -1 here and
		// nothing is added.
		if (j >= 0) {
			result += t.get(j);
		}
		return result;
	}

	/**
	 * Stays -1 unless given through the path-and-mapID constructor.
	 */
	private int mapID = -1;

	public FileDataClass(File file) {
		super("File");
		this.file = file;
		if (isDirectory(file)) {
			path = file.getPath();
		} else {
			path = file.getParent();
		}
		// Skipped when path is null, which happens for a bare file name such as "a.txt" with no
		// parent part.
		if ((path != null) && !path.endsWith(IniManager.getFileSeparator())) {
			path += IniManager.getFileSeparator();
		}
		filename = file.getName();
		// Split at the last dot: "map.tar.gz" gives filename "map.tar" and extension "gz", ".cfg"
		// gives an empty filename, and no dot gives an empty extension.
		int pos = filename.lastIndexOf(".");
		if (pos >= 0) {
			extension = filename.substring(pos + 1);
			filename = filename.substring(0, pos);
		} else {
			extension = "";
		}
	}

	public FileDataClass(String path) {
		this(new File(path));
	}

	public FileDataClass(String path, int mapID) {
		this(path);
		this.mapID = mapID;
	}

	public FileDataClass copy(String newPath) throws Exception {
		File newFile = copyFile(file, newPath);
		return new FileDataClass(newFile);
	}

	public void delete() throws Exception {
		delete(null);
	}

	/**
	 * Only an existing plain file is removed; folders and missing paths are left alone. A failed
	 * delete falls back to deletion at JVM exit unless the onfailure_deleteonexit property is
	 * present and false, in which case it throws.
	 */
	public void delete(Properties param) throws Exception {
		boolean onexitdelete = true;
		if ((param != null) && ScriptHelper.hasKey(param, "onfailure_deleteonexit")) {
			onexitdelete = ScriptHelper.getPropertyBool(param, "onfailure_deleteonexit");
		}
		if (file.isFile()) {
			if (!file.delete()) {
				if (!onexitdelete) {
					throw new Exception("Cannot delete file: " + this);
				} else {
					file.deleteOnExit();
				}
			}
		}
	}

	public void deletefiles() throws Exception {
		deletefiles(null);
	}

	/**
	 * Removes the entries inside f but keeps f itself. Without recursion File.delete only succeeds
	 * on files and empty subfolders; with it each subfolder is emptied first. Failed deletes are
	 * ignored.
	 */
	public void deletefiles(File f, boolean recursive) {
		if (f.isDirectory()) {
			for (File tmp : f.listFiles()) {
				if (recursive) {
					deletefiles(tmp, recursive);
				}
				tmp.delete();
			}
		}
	}

	/**
	 * recursive defaults to false when param is null or lacks the key.
	 */
	public void deletefiles(Properties param) throws Exception {
		boolean recursive = false;
		if ((param != null) && ScriptHelper.hasKey(param, "recursive")) {
			recursive = ScriptHelper.getPropertyBool(param, "recursive");
		}
		deletefiles(file, recursive);
	}

	/**
	 * Goes through the non-recursive deletefiles, so the folder itself is only removed when no
	 * non-empty subfolder is left inside it.
	 */
	public void deleteFolder() throws Exception {
		deletefiles();
		file.delete();
	}

	/**
	 * Truth as a number, 1.0 or 0.0, the same convention mkdirs uses.
	 */
	public Double exists() {
		return (file.exists() ? 1.0 : 0.0);
	}

	public String getExtension() {
		return extension;
	}

	public File getFile() {
		return file;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilenameWithExt() {
		return filename + "." + extension;
	}

	/**
	 * A path that counts as a directory is its own folder; otherwise a new wrapper of the parent
	 * is built.
	 */
	public FileDataClass getFolder() {
		if (isDirectory(file)) {
			return this;
		}
		return new FileDataClass(file.getParentFile());
	}

	public String getFoldername() {
		return getFolder().getFilename();
	}

	public String getFullPath() {
		return file.getAbsolutePath();
	}

	public int getMapID() {
		return mapID;
	}

	public String getModified() {
		// HH is the 24-hour clock, so morning and evening times format differently.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return sdf.format(file.lastModified());
	}

	/**
	 * Seconds since the epoch, truncated from the millisecond timestamp.
	 */
	public String getModifiedValue() {
		return String.valueOf(file.lastModified() / 1000);
	}

	@Override
	public byte getNodeType() {
		return 0;
	}

	/**
	 * For a file this skips its own folder, so both branches return the level above the containing
	 * folder.
	 */
	public FileDataClass getParent() {
		if (isDirectory(file)) {
			return new FileDataClass(file.getParentFile());
		}
		return new FileDataClass(file.getParentFile().getParentFile());
	}

	public String getParentname() {
		return getParent().getFilename();
	}

	public String getPath() {
		return path;
	}

	/**
	 * Builds a wrapper from the relative string, so a result reaching outside fdc gets a path
	 * starting with "..", which toString then prints unchanged.
	 */
	public FileDataClass getRelativepath(FileDataClass fdc) {
		return new FileDataClass(getRelativePath(fdc.getFile(), file));
	}

	public FileDataClass getRelativepath(String pathname) {
		return getRelativepath(new FileDataClass(pathname));
	}

	public String getRelativeStringPath(FileDataClass fdc) {
		return getRelativePath(fdc.getFile(), file);
	}

	public String getRelativeStringPath(String pathname) {
		return getRelativePath(new File(pathname), file);
	}

	public long getSize() {
		return file.length();
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	public Double mkdirs() {
		if (isDirectory(file)) {
			// mkdirs on an existing directory returns false, so this branch yields 0.0 for one.
			return (file.mkdirs() ? 1.0 : 0.0);
		}
		// For a file only its parent folders are created.
		return (file.getParentFile().mkdirs()) ? 1.0 : 0.0;
	}

	public FileDataClass move(String newPath) throws Exception {
		FileDataClass fdc = copy(newPath);
		// The source is kept when the copy resolved to the same file; otherwise a failed delete is
		// retried at JVM exit.
		if (!fdc.getFile().getCanonicalFile().equals(file.getCanonicalFile()) && !file.delete()) {
			file.deleteOnExit();
		}
		return fdc;
	}

	public FileDataClass rename(String name) {
		File newFile = new File(name);
		// name is resolved as a full pathname, not as a new name within the same folder, and the
		// returned wrapper points at it whether or not renameTo succeeded.
		file.renameTo(newFile);
		return new FileDataClass(newFile);
	}

	@Override
	public String toString() {
		// Directories print their path with its trailing separator, relative ".." paths print as
		// given, and everything else prints absolute.
		if (isDirectory(file)) {
			return path;
		}

		if ((path != null) && path.startsWith("..")) {
			return file.toString();
		}

		return file.getAbsolutePath();
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream out) throws IOException {
	}

	// a path that does not exist and has no dot in its name is treated as a directory
	private boolean isDirectory(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				return true;
			}

			// A missing "out" counts as a directory while a missing "out.txt" does not.
			return (!file.exists() && (file.getName().indexOf(".") < 0));
		}

		return false;
	}
}// end of class
