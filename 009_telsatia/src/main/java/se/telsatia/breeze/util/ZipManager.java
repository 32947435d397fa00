/*
 * Builds zip archives from queued files and reads them back, reporting progress through a
 * BreezeProgress. Files and folders are first queued as pairs of source file and entry name, and
 * perform then writes them all into the archive held in the file field. The extract methods and
 * static queries each open that archive, or the one passed in, on their own every time.
 * extractAllShowWarning ties the reading side together: it checks that the archive holds a
 * required file at a given folder depth, extracts everything, warns about entries that failed to
 * read, and returns the required files that now exist.
 */
package se.telsatia.breeze.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public class ZipManager {
    /**
     * Queued entries in the order they will be written; only perform reads this list.
     */
    private final List<EntryPath> files = new ArrayList<>();
    /**
     * The archive itself: the output of perform and the input of every extract and count method.
     */
    private final File file;

    public ZipManager(File file) {
        this.file = file;
    }

    public void addFile(File file) {
        files.add(new EntryPath(file, file.getName()));
    }

    public void addFile(File file, String path) {
        // Entry names always use "/" as the separator, so path "docs" and file a.txt give
        // "docs/a.txt".
        files.add(new EntryPath(file, path + "/" + file.getName()));
    }

    /**
     * Queues every file under the folder recursively, keeping the folder's own name as the top
     * level. A null path puts that folder at the archive root, so folder "proj" with path null
     * yields entries like "proj/sub/x.txt". Empty subfolders produce no entry, and the folder must
     * be a listable directory.
     */
    public void addFolder(File folder, String path) {
        String folderPath = (path != null ? path + "/" : "") + folder.getName();
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addFolder(file, folderPath);
            } else {
                addFile(file, folderPath);
            }
        }
    }

    public void perform(BreezeProgress pManager) {
        // Level 0 stores the entries without compression.
        perform(pManager, 0);
    }

    public void perform(BreezeProgress pManager, int compression) {
        // The outer progress counts one step per queued file, and the returned index names this
        // group for incStepGroup.
        int groupIndex = pManager.setGroupMaximumAndReset(files.size());

        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.setLevel(compression);
            // This is a 10 MiB read buffer. The inner maximum is the file length in whole buffers,
            // so a 25 MiB file gets a maximum of 2, while each read advances one step.
            byte[] buffer = new byte[10_485_760];
            for (EntryPath entry : files) {
                pManager.setMaximumAndReset((int)(entry.file.length() / buffer.length));
                out.putNextEntry(new ZipEntry(entry.getPath()));
                int count;
                try (var in = new FileInputStream(entry.getFile())) {
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        pManager.incStep();
                    }
                }
                pManager.incStepGroup(groupIndex);
                // Abort is checked only between entries, so a file already being copied is always
                // finished. The stream is then closed normally, ending the archive after the
                // entries written so far.
                if (pManager.isAborted()) {
                    break;
                }
            }
        } catch (IOException e) {
            // Write errors are passed on, since the archive may be left partly written.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies one named entry into a new temp file in the workspace that keeps the entry's
     * extension. Checked IO errors are rethrown unchecked through SneakyThrows, and the caller
     * owns the returned file.
     */
    @SneakyThrows
    public File extractSpecificFile(String fileNameToExtract) {
        File tmpFile = FileHelper.createTempFileInWorkspace(FilenameUtils.getExtension(fileNameToExtract));
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(fileNameToExtract);
            try (BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry))) {
                Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return tmpFile;
    }

    /**
     *
     * @param destination A directory.
     * @return Files which couldn't extract properly
     */
    @SneakyThrows
    public List<File> extractAll(BreezeProgress pManager, Path destination, boolean overwrite) {
        // The group maximum counts all entries, and the loop steps the group once per entry,
        // skipped and directory entries included, so the two totals match.
        int groupIndex = pManager.setGroupMaximumAndReset(getNumberOfFiles());
        ArrayList<File> corruptedFiles = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(file)) {
            byte[] b = new byte[8192];

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(destination.toFile(),  entry.getName());
                // Entries whose names lead outside the destination are skipped
                boolean insideDestination = entryDestination.toPath().toAbsolutePath().normalize()
                        .startsWith(destination.toAbsolutePath().normalize());
                // With overwrite false an existing target is left as it is, and the entry then
                // only advances the group step.
                if (insideDestination && (overwrite || !entryDestination.exists())) {
                    if (entry.isDirectory()) {
                        entryDestination.mkdirs();
                    } else {
                        // Parent folders are created here because directory entries for this file
                        // may come later in the archive or be absent.
                        entryDestination.getParentFile().mkdirs();
                        // The inner progress is measured in bytes of the uncompressed entry size,
                        // to match incStep(len).
                        pManager.setMaximumAndReset((int) entry.getSize());
                        BufferedInputStream fis = new BufferedInputStream(zipFile.getInputStream(entry));
                        try {
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryDestination), b.length)) {
                                int len = 0;
                                while ((len = fis.read(b)) > 0) {
									bos.write(b, 0, len);
									pManager.incStep(len);
                                }
                            }
                        } catch(ZipException e) {
                            // A ZipException while reading marks this entry as corrupted and the
                            // loop moves on to the next entry. Any other IO error ends the whole
                            // call.
                            corruptedFiles.add(entryDestination);
                        } finally {
                            // Closing in finally releases the entry stream on both the normal and
                            // the corrupted path.
                            fis.close();
                        }
                    }
                }
                pManager.incStepGroup(groupIndex);
            }
        }

        return corruptedFiles;
    }

    public List<File> extractAllShowWarning(BreezeFrame frame, BreezeProgress pManager, Path destination, boolean overwrite, String requiredFileName, int folderDepth) {
        ArrayList<File> validFiles = new ArrayList<>();
        // Extraction only happens when at least one entry matches requiredFileName at folderDepth;
        // otherwise nothing is written and an empty list is returned.
        List<String> validEntries = getValidFileEntries(file, requiredFileName, folderDepth);

        if (validEntries.size() > 0) {
            // A fresh manager on the same archive does the extraction and leaves this instance's
            // queue untouched.
            List<File> corruptedFiles = new ZipManager(file).extractAll(pManager, destination, overwrite);

            if (!corruptedFiles.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("There was a problem extracting these files:");
                sb.append("\n");
                for (File file : corruptedFiles) {
                    sb.append("\n");
                    sb.append(file);
                }
                // The warning lists each failed target path on its own line. Extraction is already
                // finished, and the required files are still collected afterwards.
                BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(),
                    AbstractBreezeDialog.MessageType.WARNING_OPTION, "Warning", sb.toString(), null, null);
            }

            for (String validEntry : validEntries) {
                File validFile = new File(destination.toFile(),  validEntry);
                // Only entries present on disk are returned, and with overwrite false a file that
                // existed before extraction also counts.
                if (validFile.exists()) {
                    validFiles.add(validFile);
                }
            }
        }
        return validFiles;
    }

    /**
     * Counts all entries, directories included, to size the extraction progress group.
     */
    private int getNumberOfFiles() {
        int files = 0;
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                files++;
                entries.nextElement();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return files;
    }

    public static List<String> getValidFileEntries(File file, String requiredFileName, int folderDepth) {
        var validEntries = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {

                    // Check correct directory depth.
                    String entryName = entry.getName();
                    // Depth is the number of name parts: "proj/data/model.xml" has depth 3, and a
                    // required file at the root has depth 1.
                    String[] split = entryName.split("/");
                    int depth = split.length;

                    // endsWith is a suffix match, so "oldmodel.xml" also matches a required name
                    // of "model.xml".
                    if (entryName.endsWith(requiredFileName) && depth == folderDepth) {
                        validEntries.add(entryName);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return validEntries;
    }

	/**
	 * Lists the distinct first-level subfolder names under a top-level folder, in the order first
	 * seen. For folder "a", entries "a/b/c.txt" and "a/b/" yield just "b", while "x/a/b/" does not
	 * match.
	 */
	public static List<String> getSubdirectoriesInFolder(File file, String folderName) {
		List<String> subdirectories = new ArrayList<>();

		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();

				// The length check skips the folder's own entry, "a/".
				if (entryName.startsWith(folderName + "/") && entryName.length() > (folderName + "/").length()) {
					int startIndex = (folderName + "/").length();
					int endIndex = entryName.indexOf("/", startIndex);
					// An entry directly in the folder has no further "/", so it is a plain file and
					// not listed.
					if (endIndex != -1) {
						String subdirectory = entryName.substring(startIndex, endIndex);
						// The contains check keeps each name once, since many entries share the
						// same subfolder.
						if (!subdirectories.contains(subdirectory)) {
							subdirectories.add(subdirectory);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return subdirectories;
	}

	/**
	 * Pairs a source file with the entry name it is written under in the archive.
	 */
	private static class EntryPath {
        private final File file;
        private final String path;

        public EntryPath(File file, String path) {
            this.file = file;
            this.path = path;
        }

        public File getFile() {
            return file;
        }

        public String getPath() {
            return path;
        }
    }
}
