package se.telsatia.breeze.common.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UniqueUID {

	/**
	 * Creates a shorter unique id
	 */
	public static String getUniqueId() {
		return getUniqueId(8);
	}

	/**
	 * Creates a shorter unique id
	 */
	public static String getUniqueId(int size) {
		// Size must be between 0 and 36, the length of the UUID text; shorter ids are less likely
		// to be unique.
		return UUID.randomUUID().toString().substring(0, size);
	}

	/**
	 * Returns a file with a unique name in the given folder, the file itself is not created
	 */
	public static File getUniqueFileId(File folder, String prefix, String suffix) {
		// Uniqueness rests on eight random UUID characters; the name is not checked against
		// existing files.
		return new File(folder, prefix + getUniqueId() + suffix);
	}

	/**
	 * Creates a new empty temporary file with a unique name
	 */
	public static File getUniqueFileId(String prefix, String suffix) {
		try {
			// The file is created on disk, unlike the folder-based variant.
			return File.createTempFile(prefix, suffix);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
