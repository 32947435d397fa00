/*
 * Stores a path that may contain constants, resolved against the workflow by
 * FileHelper.getFileUsingConstants. The file dialog shows only directories and starts in the
 * current workspace folder.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.io.File;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Parameter which stores folder names (automatic builds a file selection dialog
 * for a text parameter)
 */
public class FolderParameter extends TextParameter {

	public FolderParameter(final String name, final String label, final String category, final String description) {
		super(name, label, category, description);
	}

	public File getFile(final Workflow workflow) {
		return FileHelper.getFileUsingConstants(workflow, getValueStr());
	}

	public boolean exists(final Workflow workflow) {
		final File f = getFile(workflow);
		// False when the path cannot be resolved or does not exist on disk.
		return f != null && f.exists();
	}

	public void customizeDialog(final jopensaveDialog dialog) {
		dialog.setCurrentDirectory(getDefaultFolder());
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}

	/**
	 * Null when no workspace is set. FileParameter also uses this as its dialog start.
	 */
	protected File getDefaultFolder() {
		final WorkspaceManager.Workspace p = BreezeProperties.getWorkspace();
		if (p != null) {
			return p.getFolder();
		}
		return null;
	}
}
