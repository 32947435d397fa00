package se.telsatia.map.common.swing.filechooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and files with one of its extensions ("" accepts files without extension). It can carry a type and an object, e.g.
 * the import format the extensions belong to.
 */
public class ExtensionFilter extends FileFilter {
    public String[] ext;
    public String description;
    public byte exttype;
    public Object object;

    /**
     * A single extension, with type 0 and no attached object.
     */
    public ExtensionFilter(final String ext, final String description) {
        this(new String[] { ext }, description, (byte) 0, null);
    }

    public ExtensionFilter(final String[] ext, final String description, final byte exttype, final Object object) {
        // Copied into a new array, so later changes to the caller's array do not reach the filter.
        this.ext = new String[ext.length];
        for (int i = 0; i < ext.length; i++) {
            // Stored in lower case; the matching in FileTools ignores case in any case.
            this.ext[i] = ext[i].toLowerCase();
        }
        this.description = description;
        this.exttype = exttype;
        this.object = object;
    }

    @Override
    public boolean accept(final File file) {
        // Folders are always accepted, so the user can browse into them.
        return file.isDirectory() || FileTools.hasExtension(file, ext);
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getExtension(final int i) {
        return ext[i];
    }

    public byte getExtType() {
        return exttype;
    }

    public int getNumberOfExtensions() {
        return ext.length;
    }

    /**
     * A file without extension matches no filter.
     */
    public boolean hasExtension(final File file) {
        final String extension = FileTools.getExtension(file);
        // The empty check keeps a "" entry from matching here, so files without an extension match
        // no filter.
        return !extension.isEmpty() && FileTools.hasExtension(file, ext);
    }

    @Override
    public String toString() {
        return description;
    }
}
