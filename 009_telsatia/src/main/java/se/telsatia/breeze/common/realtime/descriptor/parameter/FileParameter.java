/*
 * Makes the folder parameter select files: the dialog starts in the workspace folder, filters for
 * txt and csv, and does not switch to directories-only mode. A File value is stored as its
 * absolute path. ExtensionFilter is a Swing file filter that matches a list of extensions without
 * regard to letter case.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Parameter which stores filename
 */
public class FileParameter extends FolderParameter {

	public FileParameter(final String name, final String label, final String category, final String description) {
		super(name, label, category, description);
	}

	@Override
	public void customizeDialog(final jopensaveDialog dialog) {
		dialog.setCurrentDirectory(getDefaultFolder());
		// super.customizeDialog is not called, so files can be chosen and not only folders.
		dialog.addExtension(new String[] { "txt", "csv" }, "CSV and txt files");
	}

	@Override
	public boolean setValue(final Object value) {
		if (value instanceof final File f) {
			super.setValue(f.getAbsolutePath());
			return true;
		}
		// Values other than File are handled by the text parameter.
		return super.setValue(value);
	}

	public static class ExtensionFilter extends FileFilter {
		public String[] ext;
		public String description;
		public byte exttype;
		public Object object;

		public ExtensionFilter(final String ext, final String description) {
			// One extension, type 0, and no attached object.
			this(new String[] { ext }, description, (byte) 0, null);
		}

		public ExtensionFilter(final String[] ext, final String description, final byte exttype, final Object object) {
			for (int i = 0; i < ext.length; i++) {
				// Lowercases the caller's array in place; the array is stored, not copied.
				ext[i] = ext[i].toLowerCase();
			}
			this.exttype = exttype;
			this.ext = ext;
			this.description = description;
			this.object = object;
		}

		@Override
		public boolean accept(final File file) {
			if (file.isDirectory()) {
				// Directories are accepted so the user can move through folders.
				return true;
			}
			final String extension = FileHelper.getFileExtension(file);
			for (final String s : this.ext) {
				if (extension.equalsIgnoreCase(s)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return this.description;
		}

		/**
		 * i must be from 0 to getNumberOfExtensions() - 1.
		 */
		public String getExtension(final int i) {
			return this.ext[i];
		}

		public byte getExtType() {
			return this.exttype;
		}

		public int getNumberOfExtensions() {
			return this.ext.length;
		}

		public boolean hasExtension(final File file) {
			final String extension = FileHelper.getFileExtension(file);
			// Unlike accept, directories get no special case, and a file without an extension
			// never matches.
			if (extension.length() > 0) {
				for (final String s : this.ext) {
					if (extension.equalsIgnoreCase(s)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return this.description;
		}
	}
}
