/*
 * Lists the direct entries of a folder sorted by path and filtered by a FileFilter, reading the
 * disk again on every getFiles or iterator call; SortedFolderList keeps only directories.
 */
package se.telsatia.breeze.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SortedFileList implements Iterable<File> {

    private final File folder;
    private final FileFilter filter;

    public SortedFileList(final File folder) {
        // The default filter accepts every entry, directories included.
        this(folder, f -> true);
    }

    public SortedFileList(final File folder, final FileFilter filter) {
        this.folder = folder;
        this.filter = filter;
    }

    @Override
    public Iterator<File> iterator() {
        return getFiles().iterator();
    }

    public List<File> getFiles() {
        // A missing folder gives an empty list; an existing path that is not a directory makes
        // Files.list fail, and that failure is rethrown unchecked.
        if (folder.exists()) {
            try (Stream<Path> files = Files.list(folder.toPath())) {
                return files
                    .sorted()
                    .map(Path::toFile)
                    .filter(f -> filter.accept(f))
                    .collect(Collectors.toList());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return new ArrayList<>();
    }

    public static class SortedFolderList extends SortedFileList {

        public SortedFolderList(final File folder) {
            super(folder, File::isDirectory);
        }
    }
}
