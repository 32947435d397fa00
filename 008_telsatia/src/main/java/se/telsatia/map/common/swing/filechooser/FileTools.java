package se.telsatia.map.common.swing.filechooser;

import java.io.File;

/**
 * File name helpers; an extension is the text after the last dot of the name, without the dot.
 */
public class FileTools {

    /**
     * @return the extension of the name, or "" when it has none
     */
    public static String getExtension(String name) {
        String fileName = new File(name).getName();
        int index = fileName.lastIndexOf('.');
        // Only the name part is looked at, so "/a.b/c" gives "". "a." gives "" and ".profile"
        // gives "profile".
        return index < 0 ? "" : fileName.substring(index + 1);
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * @return true when the file has one of the extensions, in any case
     */
    public static boolean hasExtension(File file, String... extensions) {
        String extension = getExtension(file);
        for (String candidate : extensions) {
            if (extension.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name without folder and extension, e.g. "data" for "/a/data.csv"
     */
    public static String getBaseName(String name) {
        String fileName = new File(name).getName();
        int index = fileName.lastIndexOf('.');
        // ".profile" gives "", because the dot is taken as the start of the extension.
        return index < 0 ? fileName : fileName.substring(0, index);
    }

    /**
     * @return the file in the same folder with its extension replaced
     */
    public static File withExtension(File file, String extension) {
        // A bare name has no parent folder, and the result is then a bare name too.
        return new File(file.getParentFile(), getBaseName(file.getName()) + "." + extension);
    }
}
