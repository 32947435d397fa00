/*
 * Turns an optional path string into a File, treating null and empty as no file.
 */
package se.telsatia.breeze.util;

import java.io.File;

public class FileFromAbsolutePath {
    private final String path;

    public FileFromAbsolutePath(String path) {
        this.path = path;
    }

    public File fileOrNull() {
        // Both null and "" give null, so callers check only one case.
        return path == null || path.equals("") ? null : new File(path);
    }

    public String getAbsolutePathOrEmpty() {
        File file = fileOrNull();
        // With no path, gives "" rather than null.
        return file != null ? file.getAbsolutePath() : "";
    }
}
