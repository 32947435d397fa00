/*
 * Parses and lists reference recordings whose file names start with a "yyyyMMdd_HHmmss" timestamp
 * and whose parent folder is named after a ReferenceType. The File constructor throws
 * NoReferenceFileException when the name or folder does not fit, and isReferenceFile turns that
 * into the yes/no filter used by getReferenceFiles. The static lookups resolve folders of the form
 * workspace/Data/Runtime/References/<type name>, keep only files with a "raw" extension and order
 * them by newest modification time. ReferenceFiles picks the newest Dark, White and WhiteIntensity
 * file together.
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

public class ReferenceFile {

    /**
     * One shared pattern both parses names and formats new names, so a file named by the second
     * constructor parses back to the same date in the first.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private final File file;
    private final String fileName;
    private final String fileExt;
    private final SpectralReference.ReferenceType type;
    private final Date date;

    public ReferenceFile(File file) {
        this.file = file;
        try {
            fileName = FileHelper.getFileName(file);
            fileExt = FileHelper.getFileExtension(file);
            // Limit to "yyyymmdd_HHmmss"
            String[] splitName=fileName.split("_");
            // Only the first two underscore-separated parts are kept, e.g. "A_B_C" gives "A_B". A
            // name with no underscore fails on splitName[1], and the catch below turns that into
            // NoReferenceFileException.
            date = parseDate(splitName[0] + "_" +splitName[1]);
            // The type comes from the enclosing folder's name, not from the file name.
            type = parseType(file.getParentFile().getName());
        }
        catch (Exception e) {
            // Do not handle this file
            throw new NoReferenceFileException(e);
        }
    }

    /**
     * Describes a file that is about to be written rather than one read from disk. An unknown type
     * name throws NoReferenceFileException directly from parseType, since there is no wrapping
     * catch here.
     */
    public ReferenceFile(File targetFolder, Date date, String referenceTypeName) {
        this.date = date;
        fileName = sdf.format(date);
        fileExt = "raw";
        file = new File(targetFolder, fileName + "." + fileExt);
        type = parseType(referenceTypeName);
    }

    /**
     * An unparsable timestamp is logged and replaced by the current time, so a bad date alone
     * never rejects a file; only the split and the type lookup do.
     */
    private static Date parseDate(String date) {
        try {
            return sdf.parse(date);
        }
        catch (Exception e) {
            Logg.error("Cannot parse date: " + date);
            return new Date();
        }
    }

    /**
     * Case-insensitive match against the enum constant names, e.g. "darkafter" gives DarkAfter.
     */
    private SpectralReference.ReferenceType parseType(String rawType) {
        for(SpectralReference.ReferenceType type:SpectralReference.ReferenceType.values()) {
            if(rawType.equalsIgnoreCase(type.name())){
                return type;
            }
        }
        throw new NoReferenceFileException("No valid reference file name");
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public Date getDate() {
        return date;
    }

    public boolean fileNameContains(String text) {
        return fileName.contains(text);
    }

    public SpectralReference.ReferenceType getType() {
        return type;
    }

    /**
     * Builds a full instance only to see whether construction throws; the instance is discarded,
     * so accepted files are parsed again by the caller.
     */
    public static boolean isReferenceFile(File file) {
        try {
            new ReferenceFile(file);
            return true;
        }
        catch (ReferenceFile.NoReferenceFileException e) {
        }
        return false;
    }

    public static ReferenceFiles getLastDarkAndWhiteReferencesFromWorkspace(File workspaceFolder) {
        return new ReferenceFiles(getReferencesFolder(workspaceFolder));
    }

    private static File getReferencesFolder(File workspaceFolder) {
        return new File(workspaceFolder, "Data/Runtime/References");
    }

    /**
     * Returns null when the type folder is missing, empty or holds no qualifying file. "Last"
     * means most recently modified, because the list is sorted newest first.
     */
    public static ReferenceFile getLastReferenceFile(File referenceFolder, SpectralReference.ReferenceType type) {
        final List<ReferenceFile> files = getReferenceFiles(getReferenceFolder(referenceFolder, type));
        return files.isEmpty() ? null : files.getFirst();
    }

    private static File getReferenceFolder(File referenceFolder, SpectralReference.ReferenceType type) {
        return new File(referenceFolder, type.name());
    }

    public static List<ReferenceFile> getReferenceFilesFromWorkspace(File workspaceFolder, SpectralReference.ReferenceType type) {
        return getReferenceFiles(getReferenceFolder(getReferencesFolder(workspaceFolder), type));
    }

    private static List<ReferenceFile> getReferenceFiles(File folder) {
        List<ReferenceFile> result = new ArrayList<>();
        final File[] files = folder.listFiles();
        if (files != null) {
            // Newest lastModified comes first, which is what getLastReferenceFile relies on when
            // it takes the first element.
            Arrays.sort(files, Comparator.comparing(File::lastModified).reversed());
            for(File file: files) {
                if (file.isFile() && isReferenceFile(file)) {
                    // A plain file that cannot be parsed is skipped rather than aborting the
                    // whole listing.
                    final ReferenceFile referenceFile = new ReferenceFile(file);
                    // Case-insensitive, so ".RAW" is accepted; other extensions such as ".png" are
                    // dropped.
                    if (referenceFile.getFileExt().equalsIgnoreCase("raw")) {
                        result.add(referenceFile);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each field is null when no matching file exists for that type.
     */
    public static class ReferenceFiles {
        public final ReferenceFile dark;
        public final ReferenceFile white;
        public final ReferenceFile whiteintensity;

        public ReferenceFiles(File referenceFolder) {
            dark = getLastReferenceFile(referenceFolder, SpectralReference.ReferenceType.Dark);
            white = getLastReferenceFile(referenceFolder, SpectralReference.ReferenceType.White);
            whiteintensity = getLastReferenceFile(referenceFolder, SpectralReference.ReferenceType.WhiteIntensity);
        }
    }

    /**
     * Unchecked, so the constructors can throw it without declaring it.
     */
    public static class NoReferenceFileException extends RuntimeException {

        public NoReferenceFileException(Exception e) {
            super(e);
        }

        public NoReferenceFileException(String text) {
            super(text);
        }
    }
}
