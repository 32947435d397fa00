/*
 * Adapts a File to a string, so it can be passed wherever text is expected.
 */
package se.telsatia.breeze.util;

import java.io.File;

import se.telsatia.breeze.common.util.FileHelper;

public class FilePathString {
    private final File file;

    public FilePathString(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return FileHelper.getAbsolutePathOrEmpty(file);
    }
}
