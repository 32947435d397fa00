package se.telsatia.breeze.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.FileTools;

/**
 * Wrapper class for zip operations
 * <p>
 * Simple zipping utility.
 */
public class ZipManager {

    /** File paths structure */
    private final List<EntryPath> files = new ArrayList<>();

    /** zip that is constructed and to be unzipped */
    private final File file;

    /**
     * Default constructor.
     *
     * @param file
     *         zip file
     */
    public ZipManager(File file) {
        this.file = file;
    }

    /**
     * Add a file to the files zip list. If a file with the same name exists it is not added.
     * Only the file name will be saved
     *
     * @param file
     *         File to add
     *
     * @return If file was successfully added
     */
    public boolean addFile(File file) {
        //Check if exists
        if (files.stream().anyMatch(entryPath -> entryPath.path().equals(file.getName()))) {
            // Duplicates are detected by bare file name, so two files with the same name from
            // different folders cannot both be added through this overload.
            return false;
        }

        //Add to list
        files.add(new EntryPath(file, file.getName()));
        return true;
    }

    /**
     * Add a file to the files zip list. If a file with the same name exists it is not added
     *
     * @param file
     *         File to add
     * @param path
     *         String path folder where the file with {@link File#getName()} will be placed
     *
     * @return If an existing entry was replaced
     */
    public boolean addFile(File file, String path) {
        return addFile(file, path, file.getName());
    }

    /**
     * Add a file to the files zip list with a new file name. If a file with the same name exists it is not added
     *
     * @param file
     *         File to add
     * @param path
     *         String path folder where the file will be placed
     * @param fileName
     *         String new file name
     *
     * @return If an existing entry was replaced
     */
    public boolean addFile(File file, String path, String fileName) {
        return addFile(file, path, fileName, false);
    }

    /**
     * Add a file to the files zip list with a new file name.
     *
     * @param file
     *         File to add
     * @param path
     *         String path folder where the file will be placed
     * @param fileName
     *         String new file name
     * @param overwrite
     *         boolean Overwrite if already in zip file
     *
     * @return If an existing entry with the same path was replaced
     */
    public boolean addFile(File file, String path, String fileName, boolean overwrite) {
        // The entry name is always path + "/" + fileName, so a null path gives "null/name" and an
        // empty path gives a leading slash, e.g. "/a.txt".
        String entryName = path + "/" + fileName;
        boolean replaced = false;

        if (overwrite) {
            // removeIf drops every entry with this exact name, and the new entry is then appended
            // at the end, so the write order changes.
            replaced = files.removeIf(entryPath -> entryPath.path().equals(entryName));

        } else if (files.stream().anyMatch(entryPath -> entryPath.path().equals(entryName))) {
            // When overwrite is false, a name that is already present is left untouched, and the
            // call returns false just as a fresh add does.
            return false;
        }

        files.add(new EntryPath(file, entryName));
        // The result says whether an entry was replaced, not whether one was added, so a fresh add
        // also returns false.
        return replaced;
    }

    /**
     * Add a folder with all subfolders and files to the zip list
     *
     * @param folder
     *         File of type folder
     * @param path
     *         String base path for folder
     */
    public void addFolder(File folder, String path) {
        // A null path puts the folder at the archive root, for example "data". Nested calls then
        // build "data/sub" and so on.
        String fileName = path == null ? folder.getName() : path + "/" + folder.getName();

        // listFiles returns null when the folder is not a readable directory, and requireNonNull
        // then throws instead of silently adding nothing.
        File[] files = Objects.requireNonNull(folder.listFiles());
        for (File file : files) {
            //recursive call if it contains subfolders
            if (file.isDirectory()) {
                addFolder(file, fileName);
            } else {
                addFile(file, fileName);
            }
        }
    }

    /**
     * Perform zip operation
     *
     * @param progress
     *         Progress
     */
    public void perform(BreezeProgress progress) {
        // Level 0 stores the entries without compression.
        perform(progress, 0);
    }

    /**
     * Perform zip operation
     *
     * @param progress
     *         Progress
     * @param level
     *         Compression level, atleast 0-9
     */
    public void perform(BreezeProgress progress, int level) {
        BreezeProgress subProgress;

        //General progress reporter
        int mainMaximum = progress.setGroupMaximumAndReset(files.size());

        try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            output.setLevel(level);
            byte[] buffer = new byte[10_485_760]; //10mb

            //Loop each file and add to zip
            for (EntryPath entryPath : files) {
                //Sub progress reporter
                subProgress = progress;
                // The step count is file size divided by 10 MB, so any file under 10 MB gets a
                // maximum of 0, while its read loop still increments a step.
                subProgress.setMaximumAndReset((int) (entryPath.file.length() / buffer.length));

                // Entries are written in the order they were added. A duplicate name would make
                // putNextEntry throw, and the add methods prevent that.
                output.putNextEntry(new ZipEntry(entryPath.path));
                try (FileInputStream input = new FileInputStream(entryPath.file)) {
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                        subProgress.incStep();
                    }
                }

                //Update progress
                progress.incStepGroup(mainMaximum);

                //Allows the process to be aborted
                if (progress.isAborted()) {
                    // The abort check runs only after a whole file has been written, so a large
                    // file always finishes before the loop stops, and the archive stays valid.
                    break;
                }
            }
        } catch (IOException e) {
            // The I/O failure is logged and passed on to the caller, since the zip file may be
            // left partly written.
            Logg.warn("Error while adding to archive", e);
            throw new UncheckedIOException("Error while adding to archive", e);
        }
    }

    /**
     * Extract a specific file from the given zip
     *
     * @param entry
     *         String name of file to extract
     *
     * @return File matching entry from zip
     */
    @SneakyThrows
    public File extractSpecificFile(String entry) {
        File file;

        // The temp file keeps the entry's extension, so later code can still recognise its type.
        file = FileHelper.createTempFileInWorkspace(FileTools.getExtension(entry));

        try (ZipFile zip = new ZipFile(this.file)) {
            // getEntry returns null when the name is missing. The checked exceptions that follow
            // propagate through @SneakyThrows.
            ZipEntry zipEntry = zip.getEntry(entry);

            try (BufferedInputStream input = new BufferedInputStream(zip.getInputStream(zipEntry))) {
                // REPLACE_EXISTING is needed because the temp file has already been created by the
                // line above.
                Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        return file;
    }

    /**
     * Extract all files in the zip file
     *
     * @param progress
     *         Progress
     * @param path
     *         Path where zip should be extracted to
     * @param overwrite
     *         boolean Overwrite files in same folder
     *
     * @return Files that could not be extracted
     */
    @SneakyThrows
    public List<File> extractAll(BreezeProgress progress, Path path, boolean overwrite) {
        File file;
        File newFile;
        byte[] buffer = new byte[8192];

        //General progress reporter
        int mainMaximum = progress.setGroupMaximumAndReset(getNumberOfFiles());
        List<File> corruptedFiles = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(this.file)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Entry names come from the archive itself, so a name such as "../x" can resolve
                // outside the target folder, and the next check catches that.
                newFile = new File(path.toFile(), entry.getName());

                // Entries that resolve outside the target folder are never written. They are
                // reported back with the corrupted files.
                if (!isWithinFolder(path, newFile)) {
                    corruptedFiles.add(newFile);
                } else if (overwrite || !newFile.exists()) {
                    if (entry.isDirectory()) {
                        newFile.mkdirs();
                    } else {
                        //Parent directories of new file
                        file = newFile.getParentFile();
                        // Parent folders are created here because an archive need not contain
                        // explicit directory entries before its files.
                        file.mkdirs();

                        // getSize is -1 when the size is unknown, and the cast truncates sizes
                        // above 2 GB.
                        progress.setMaximumAndReset((int) entry.getSize());
                        try (BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
                             BufferedOutputStream output  = new BufferedOutputStream(new FileOutputStream(newFile),
                                     buffer.length)) {
                            int length;
                            while ((length = input.read(buffer)) > 0) {
                                output.write(buffer, 0, length);
                                progress.incStep(length);
                            }

                        } catch (ZipException e) {
                            // Only a ZipException marks the file as corrupted. A partial output
                            // file may remain on disk, and any other IOException aborts the whole
                            // extraction.
                            corruptedFiles.add(newFile);
                        }
                    }
                }

                //Update progress
                progress.incStepGroup(mainMaximum);
            }

            return corruptedFiles;
        }
    }

    /**
     * Check whether the given file lies within the given folder
     *
     * @param folder
     *         Base folder
     * @param target
     *         File to check
     *
     * @return If the file is located inside the folder
     */
    private static boolean isWithinFolder(Path folder, File target) {
        // Both paths are normalized before the comparison, so segments like ".." are resolved
        // first. Path.startsWith compares whole path segments, so "/a/bc" is not inside "/a/b".
        Path base = folder.toAbsolutePath().normalize();
        return target.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Extract all files if the zip contains matching entries, warn about files that could not be extracted
     *
     * @return Existing extracted files matching the given ending and depth
     */
    public List<File> extractAllShowWarning(BreezeFrame parent, BreezeProgress progress, Path path, boolean overwrite, String fileType, int fileDepth) {
        List<File> extractedFiles = new ArrayList<>();
        // The matching entries are computed before extraction. Only those that exist afterwards
        // are returned, so skipped or failed entries drop out of the result.
        var fileEntries = ZipManager.getValidFileEntries(file, fileType, fileDepth);

        //Extract spectrum files
        if (!fileEntries.isEmpty()) {
            // The whole archive is extracted, not just the matching entries.
            List<File> corruptedSpectra = new ZipManager(file).extractAll(progress, path, overwrite);

            //Some spectra are corrupted
            if (!corruptedSpectra.isEmpty()) {
                StringBuilder text = new StringBuilder();
                text.append("There was a problem extracting these files:");
                text.append("\n");
                for (File corruptedSpectrum : corruptedSpectra) {
                    text.append("\n");
                    text.append(corruptedSpectrum);
                }
                BreezeOptionDialog.showDialog(parent, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Warning")
                        .setText(text.toString()));
            }

            //Add valid subtypes from check
            for (String fileEntry : fileEntries) {
                File subFile = new File(path.toFile(), fileEntry);
                if (subFile.exists()) {
                    extractedFiles.add(subFile);
                }
            }


        }


        return extractedFiles;
    }

    /**
     * Retrieve the number of files that exist as zip entry
     *
     * @return number of files
     */
    @SneakyThrows
    private int getNumberOfFiles() {
        int fileCount = 0;

        try (ZipFile zipFile = new ZipFile(file)) {
            for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                // Directory entries are counted too, matching the number of group steps made in
                // extractAll.
                fileCount++;
                entries.nextElement();
            }
        }

        return fileCount;
    }

    /**
     * @param file
     *         to check for
     * @param ending
     *         that the retrievable files should have e.g. ".vip"
     * @param depth
     *         of file location from base directory
     *
     * @return A list of files
     */
    @SneakyThrows
    public static List<String> getValidFileEntries(File file, String ending, int depth) {
        List<String> files = new ArrayList<>();

        try (var zipFile = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                var zipEntry = entries.nextElement();

                //Ignore directories
                if (!zipEntry.isDirectory()) {
                    String entryName = zipEntry.getName();
                    // Depth is the number of name segments. For example, "a/b/c.vip" has depth 3
                    // and a root-level file has depth 1.
                    String[] paths = entryName.split("/");

                    // The ending is a plain suffix match and is case-sensitive.
                    if (entryName.endsWith(ending) && paths.length == depth) {
                        files.add(entryName);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Retrieve all names of folders in the given directory meaning all subfolder names
     *
     * @param file
     *         to check
     * @param folderPath
     *         Full path of folder where to return all directories
     *
     * @return List of all folder names
     */
    @SneakyThrows
    public static List<String> getSubdirectoriesInFolder(File file, String folderPath) {
        List<String> subfolderNames = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                //Ensure folder is within single folder
                if (!entryName.startsWith(folderPath + "/") ||
                        entryName.length() <= (folderPath + "/").length()) {
                    // This skips entries outside the folder as well as the folder's own entry
                    // "folderPath/".
                    continue;
                }

                int startIndex = (folderPath + "/").length();
                int slashIndex = entryName.indexOf("/", startIndex);
                // With no further slash, the remainder is a plain file directly in the folder,
                // which is not a subfolder.
                if (slashIndex != -1) {
                    String entryFolderName = entryName.substring(startIndex, slashIndex);
                    // Many entries share the same first-level folder, so each name is kept only
                    // once, in order of first appearance.
                    if (!subfolderNames.contains(entryFolderName)) {
                        subfolderNames.add(entryFolderName);
                    }
                }
            }

        }

        return subfolderNames;
    }

    /**
     * Structure containing a file and its corresponding path in the zip archive
     *
     * @param file
     *         File object of the inside file
     * @param path
     *         String path of the inside file
     */
    private record EntryPath(File file, String path) {
    }
}
